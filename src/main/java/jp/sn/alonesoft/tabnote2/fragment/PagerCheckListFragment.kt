/*
 * Shows a check list's items in a vertical list whose rows can be dragged up or down to reorder
 * them, and a floating button opens a dialog that appends a new unchecked item. getInstance packs
 * the FileData and CheckListData into the arguments, onCreate unpacks them, and onCreateView
 * builds the adapter, the add button and the drag helper around them. Reordering and adding both
 * change checkListData.checkItemData in place and then tell the adapter which rows changed. Adding
 * also stamps fileData.updateTime, and nothing in this class writes either object to storage.
 */
package jp.sn.alonesoft.tabnote2.fragment

import android.content.DialogInterface
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.AppCompatEditText
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.ItemTouchHelper
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.recyclerview.widget.RecyclerView.ViewHolder
import com.google.android.material.floatingactionbutton.FloatingActionButton
import java.util.Collections
import jp.sn.alonesoft.tabnote2.R
import jp.sn.alonesoft.tabnote2.adapter.CheckListAdapter
import jp.sn.alonesoft.tabnote2.adapter.WrapContentLinearLayoutManager
import jp.sn.alonesoft.tabnote2.constant.MyConst
import jp.sn.alonesoft.tabnote2.dataclass.CheckItemData
import jp.sn.alonesoft.tabnote2.dataclass.CheckListData
import jp.sn.alonesoft.tabnote2.dataclass.FileData
import jp.sn.alonesoft.tabnote2.db.MySOH
import jp.sn.alonesoft.tabnote2.listener.CheckItemListener

class PagerCheckListFragment : Fragment() {

    private lateinit var fileData: FileData
    private lateinit var recyclerView: RecyclerView
    private lateinit var buttonAdd: FloatingActionButton
    private val values: ArrayList<CheckItemData> = arrayListOf()

    private lateinit var checkListData: CheckListData
    /**
     * Kept as a field so the dialog's OK handler, which runs outside onCreateView, can refresh the
     * list; it stays null until onCreateView has run, hence the safe call there.
     */
    private var adapter: CheckListAdapter? = null

    companion object {
        fun getInstance(fileData: FileData, checkListData: CheckListData): Fragment {
            Log.d("PagerCheckListFragment", "getInstance")
            val fragment = PagerCheckListFragment()
            val bundle = Bundle()
            // Both objects go through the arguments, so onCreate can restore them after the system
            // recreates the fragment. onCreate casts them back without a null check, so creating
            // the fragment some other way makes the cast throw.
            bundle.putSerializable(MyConst.BUNDLE_FILE_DATA, fileData)
            bundle.putSerializable(MyConst.BUNDLE_CHECKLIST_DATA, checkListData)
            fragment.arguments = bundle
            return fragment
        }
    }

    override
    fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        Log.d("PagerCheckListFragment", "onCreate")

        fileData = arguments?.getSerializable(MyConst.BUNDLE_FILE_DATA) as FileData
        checkListData = arguments?.getSerializable(MyConst.BUNDLE_CHECKLIST_DATA) as CheckListData
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        Log.d("PagerCheckListFragment", "onCreateView")

        val view = inflater.inflate(R.layout.fragment_pager_checklist, container, false)
        recyclerView = view.findViewById<RecyclerView>(R.id.recycler_check).apply {
            layoutManager = WrapContentLinearLayoutManager(this@PagerCheckListFragment.context, LinearLayoutManager.VERTICAL, false)
        }

        val listener = object : CheckItemListener {
            override fun onItemClickListener(position: Int, checkItemData: CheckItemData) {

            }

            override fun onMenuButtonClickListener(position: Int, itemData: CheckItemData) {

            }
        }

        // The adapter is built from checkListData.checkItemData, the list that onMove and the add
        // dialog later change before calling the notify methods; context!! holds here because
        // onCreateView runs only while the fragment is attached.
        val checkListAdapter = CheckListAdapter(context!!, checkListData.checkItemData, false, listener)
        recyclerView.adapter = checkListAdapter
        adapter = checkListAdapter

        buttonAdd = view.findViewById<FloatingActionButton>(R.id.fab_add_check_item).apply {
            setOnClickListener(object : View.OnClickListener {
                override fun onClick(v: View?) {

                    // The dialog does not block; its OK handler adds the item and refreshes the list.
                    showAddCheckListItemDialog(checkListData, null)
                }
            })
        }

        // Allows only vertical dragging: swiping is switched off and getMovementFlags gives no
        // swipe directions, so onSwiped is not reached.
        val callback = object : ItemTouchHelper.Callback() {
            override fun isItemViewSwipeEnabled(): Boolean {
                return false
            }

            override fun getMovementFlags(recyclerView: RecyclerView, viewHolder: ViewHolder): Int {
                val dragFlags: Int = ItemTouchHelper.UP or ItemTouchHelper.DOWN
                return ItemTouchHelper.Callback.makeFlag(ItemTouchHelper.ACTION_STATE_DRAG, dragFlags)
            }

            override fun onMove(
                    recyclerView: RecyclerView,
                    viewHolder: ViewHolder,
                    target: ViewHolder
            ): Boolean {
                Log.d("aaaa", "オンムーブ")
                val positionFrom = viewHolder.adapterPosition
                val positionTo = target.adapterPosition

                // For example, dragging the first row down past two others calls onMove with (0,
                // 1) and then (1, 2); the two swaps leave the item at index 2 and shift the other
                // two up by one.
                Collections.swap(checkListData.checkItemData, positionFrom, positionTo)
                // notifyItemMoved animates just the moved row instead of rebinding the whole list,
                // and returning true tells the helper the move was applied.
                checkListAdapter.notifyItemMoved(positionFrom, positionTo)
                return true
            }

            override fun onSwiped(viewHolder: ViewHolder, direction: Int) {
            }
        }

        val itemTouchHelper = ItemTouchHelper(callback)
        itemTouchHelper.attachToRecyclerView(recyclerView)
        recyclerView.addItemDecoration(itemTouchHelper)


        return view
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        Log.d("PagerCheckListFragment", "onViewCreated")
    }

    override fun onStart() {
        super.onStart()
    }

    /**
     * 編集用ダイアログ表示
     */
    private fun showAddCheckListItemDialog(contentsData: CheckListData, checkItemData: CheckItemData?) {

        val builder = AlertDialog.Builder(context!!)
        val inflater = LayoutInflater.from(context)

        // Inflating with a null parent means the root's layout_* attributes in the dialog layout
        // are not applied, so the dialog decides the view's size.
        val view = inflater.inflate(R.layout.dialog_edit_check_item, null)

        builder.setTitle(R.string.dialog_title_add_check_list_item)
        builder.setView(view)

        val editTitle = view.findViewById<AppCompatEditText>(R.id.edit_check_item_title)

        // Only the positive button is set, so closing the dialog any other way adds nothing and
        // leaves the timestamp alone.
        builder.setPositiveButton(
                R.string.dialog_button_ok,
                DialogInterface.OnClickListener { dialog, which ->
                    if (checkItemData == null) {

                        val name = editTitle.text.toString()
                        val item = CheckItemData(name, MySOH.CHECK_OFF)
                        contentsData.checkItemData.add(item)
                        // notifyDataSetChanged rebinds every row, even though only the last one is
                        // new.
                        adapter?.notifyDataSetChanged()
                    }

                    // ファイルのタイムスタンプ更新
                    fileData.updateTime = System.currentTimeMillis()

                })

        builder.show()

    }

    private fun updateCheckList() {
    }
}
