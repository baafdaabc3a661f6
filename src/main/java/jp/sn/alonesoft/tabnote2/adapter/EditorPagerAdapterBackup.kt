/*
 * Serves as the ViewPager2 adapter that gives each entry of fileList its own editor page, keyed by
 * the file's `_id` rather than its position. createFragment looks up that id in contentsMap and
 * picks the fragment type from the runtime type of the content found there. getItemId and
 * containsItem together let FragmentStateAdapter match saved fragments to files after the list
 * changes.
 */
package jp.sn.alonesoft.tabnote2.adapter

import android.util.Log

import androidx.fragment.app.Fragment
import androidx.viewpager2.adapter.FragmentStateAdapter

import java.util.ArrayList
import java.util.HashMap

import jp.sn.alonesoft.tabnote2.activity.MainActivity
import jp.sn.alonesoft.tabnote2.dataclass.CheckListData
import jp.sn.alonesoft.tabnote2.dataclass.ContentsData
import jp.sn.alonesoft.tabnote2.dataclass.FileData
import jp.sn.alonesoft.tabnote2.dataclass.NoteData
import jp.sn.alonesoft.tabnote2.fragment.PagerCheckListFragment
import jp.sn.alonesoft.tabnote2.fragment.PagerEditorFragment

class EditorPagerAdapterBackup (private val fileList: ArrayList<FileData>, private val contentsMap: HashMap<Int, ContentsData>, private val mainActivity: MainActivity) : FragmentStateAdapter(mainActivity) {
    override fun getItemCount(): Int {
        return fileList.size
    }

    override fun createFragment(position: Int): Fragment {
        Log.d("EditorPagerAdapter", "createFragment")

        // The page type follows the content object, not the file entry: NoteData opens
        // PagerEditorFragment and CheckListData opens PagerCheckListFragment, each given both the
        // file entry and its content.
        return when(val content = contentsMap[fileList[position]._id]) {
            is NoteData -> PagerEditorFragment.getInstance(fileList[position], content)
            is CheckListData -> PagerCheckListFragment.getInstance(fileList[position], content)
            else -> PagerEditorFragment.getInstance(fileList[position], content as NoteData)
        }
    }

    /**
     * The stable id is the file's `_id` widened to Long, so a page keeps its fragment state when
     * files are reordered or inserted before it.
     */
    override fun getItemId(position: Int): Long {
        Log.d("EditorPagerAdapter", "getItemId:${fileList[position]._id}")
        return fileList[position]._id.toLong()
    }

    override fun containsItem(itemId: Long): Boolean {
        // The ids are file _ids, not positions, so they are looked up in fileList.
        return fileList.any { it._id.toLong() == itemId }
    }
}
