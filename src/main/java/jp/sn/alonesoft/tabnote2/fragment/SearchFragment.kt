/*
 * Shows the notes and folders stored in the database as a list that can be searched, and acts on
 * the item the user picks. updateList reloads fileListValues through SQLUtil, and filterList
 * passes the query from the hosting SearchActivity's search box to the adapter's filter. Tapping a
 * folder, or "open parent folder" in an item's menu, sends a file id back to the caller through
 * the activity result and finishes the activity. Tapping a note opens it and marks it as being
 * edited. The per-item menu dialog offers rename and colour, delete (with an optional
 * confirmation), clone, share and text export. Text export keeps the chosen items in
 * tempSaveFileDataList until storage permission is granted, then writes the files in a coroutine.
 */
package jp.sn.alonesoft.tabnote2.fragment

import android.Manifest
import android.app.Activity
import android.content.DialogInterface
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.Filterable
import android.widget.LinearLayout
import android.widget.ListView
import android.widget.RelativeLayout
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.AppCompatCheckBox
import androidx.appcompat.widget.AppCompatEditText
import androidx.appcompat.widget.AppCompatTextView
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.RecyclerView
import java.io.File
import jp.sn.alonesoft.tabnote2.R
import jp.sn.alonesoft.tabnote2.activity.SearchActivity
import jp.sn.alonesoft.tabnote2.adapter.ColorPickerAdapter
import jp.sn.alonesoft.tabnote2.adapter.DialogMenuAdapter
import jp.sn.alonesoft.tabnote2.adapter.SearchFileListAdapter
import jp.sn.alonesoft.tabnote2.adapter.WrapContentLinearLayoutManager
import jp.sn.alonesoft.tabnote2.constant.MyConst
import jp.sn.alonesoft.tabnote2.dataclass.DialogMenuData
import jp.sn.alonesoft.tabnote2.dataclass.FileData
import jp.sn.alonesoft.tabnote2.db.MySOH
import jp.sn.alonesoft.tabnote2.listener.ColorPickerListener
import jp.sn.alonesoft.tabnote2.listener.SearchFileListListener
import jp.sn.alonesoft.tabnote2.util.MyColorUtil
import jp.sn.alonesoft.tabnote2.util.MyFileUtil
import jp.sn.alonesoft.tabnote2.util.MyUtil
import jp.sn.alonesoft.tabnote2.util.SPUtil
import jp.sn.alonesoft.tabnote2.util.SQLUtil
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking

/**
 * Passed as the SearchFileListListener of its own adapter, so row taps and menu-button taps come
 * back to this fragment.
 */
class SearchFragment : Fragment() ,SearchFileListListener {
    /**
     * Made visible when the search word is empty or the filter reports zero items, and hidden when
     * a non-empty query is applied.
     */
    private lateinit var areaMessage: RelativeLayout

    lateinit var fileListAdapter: SearchFileListAdapter

    /**
     * Filled in place rather than reassigned, because this same list object is handed to the
     * adapter in onCreateView.
     */
    val fileListValues = ArrayList<FileData>()
    private lateinit var fileListRecycler: RecyclerView

    /**
     * Keeps the export selection across the permission request, because outputTextFile reads it
     * only after checkPermission or onRequestPermissionsResult runs.
     */
    private val tempSaveFileDataList = ArrayList<FileData>()

    /**
     * Holds the most recent export coroutine, so that a new export can cancel one that is still
     * active.
     */
    var job: Job? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
            savedInstanceState: Bundle?
    ): View? {
        val rootView = inflater.inflate(R.layout.fragment_search, container, false)
        fileListRecycler = rootView.findViewById(R.id.file_recycler)

        // context!! throws if the fragment is not attached; the fragment itself is passed as the
        // listener.
        fileListAdapter = SearchFileListAdapter(context!!, fileListValues, this)
        fileListRecycler.adapter = fileListAdapter
        fileListRecycler.layoutManager = WrapContentLinearLayoutManager(context, LinearLayout.VERTICAL, false)

        areaMessage = rootView.findViewById(R.id.message_area)

        return rootView
    }


    override fun onStart() {
        super.onStart()
        // Runs on every start, so changes made while another screen was showing appear when the
        // user returns.
        updateList()
    }

    /**
     * リスト更新
     */
    fun updateList() {
        // Empties the shared list one element at a time, then refills it from the database.
        while (fileListValues.size > 0) {
            fileListValues.removeAt(0)
        }
        fileListValues.addAll(SQLUtil.getSearchFileList(context!!))
        // The filter is cleared and all rows redrawn; the current search word is then applied
        // again below, so the visible rows match the search box once more.
        fileListAdapter.clearFilter()
        fileListAdapter.notifyDataSetChanged()

        // Throws ClassCastException if the hosting activity is not a SearchActivity.
        val activity = activity as SearchActivity
        val filter = fileListRecycler.adapter as Filterable
        val fileFilter = filter.filter

        if (fileFilter is SearchFileListAdapter.FileFilter) {
            // Nothing happens if the adapter's filter is not a FileFilter; otherwise the message
            // shows, or the current search text is filtered again.
            if (fileFilter.getSize() == 0 || activity.editSearchWord.text?.length == 0) {
                areaMessage.visibility = View.VISIBLE
            } else
                filterList(activity.editSearchWord.text.toString())
        }
    }

    override fun onItemClickListener(position: Int, itemData: FileData) {
        // Folders go back to the caller as a result; every other kind is opened as a note.
        if (itemData.fileKind == MySOH.FILE_KIND_FOLDER) {
            openFolder(itemData)
        } else {
            openNotes(arrayListOf(itemData))
        }
    }

    /**
     * フォルダを開く
     * @param itemData
     */
    private fun openFolder(itemData: FileData) {
        // The caller reads the id under BUNDLE_FILE_ID from the result intent once this activity
        // finishes.
        val intent = Intent()
        intent.putExtra(MyConst.BUNDLE_FILE_ID, itemData._id)
        activity?.setResult(Activity.RESULT_OK, intent)

        activity?.finish()
    }

    /**
     * ノートを開く
     * @param notes
     */
    private fun openNotes(notes: ArrayList<FileData>) {
        // Each passed object gets the editing flag, and every list row with the same _id is
        // redrawn; for example, one note that matches rows 2 and 5 refreshes both.
        SQLUtil.openNotes(context!!, notes)
        notes.forEach {data->
            data.editingFlg = MySOH.EDIT_FLG_ON
            fileListValues.forEachIndexed { index, _data ->
                if (_data._id == data._id) {
                    fileListAdapter.notifyItemChanged(index)
                }
            }
        }
    }

    /**
     * メニュー表示
     * @param position
     * @param itemData
     */
    override fun onMenuButtonClickListener(position: Int, itemData: FileData) {
        // A folder's menu has three entries (rename, delete, open parent); any other kind also
        // gets clone, share and export, for six entries.
        val builder = AlertDialog.Builder(activity!!)
        builder.setTitle(R.string.dialog_title_menu)
        val menuLayout = LayoutInflater.from(activity).inflate(R.layout.dialog_menu_layout, null) as ListView
        builder.setView(menuLayout)

        val menuList = arrayListOf(
            DialogMenuData(resources.getString(R.string.menu_change_title), R.drawable.ic_title_black_24dp),
            DialogMenuData(resources.getString(R.string.menu_delete), R.drawable.ic_delete_black_24dp))

        if (itemData.fileKind != MySOH.FILE_KIND_FOLDER)
            menuList.add(DialogMenuData(resources.getString(R.string.text_make_clone), R.drawable.ic_make_clone_black_24dp))
        if (itemData.fileKind != MySOH.FILE_KIND_FOLDER)
            menuList.add(DialogMenuData(resources.getString(R.string.text_share), R.drawable.ic_share_black_24dp))
        if (itemData.fileKind != MySOH.FILE_KIND_FOLDER)
            menuList.add(DialogMenuData(resources.getString(R.string.menu_output_text_file), R.drawable.ic_file_download_black_24dp))

        menuList.add(DialogMenuData(resources.getString(R.string.menu_open_parent_folder), R.drawable.ic_folder_open_black_24dp))

        val menuAdapter = DialogMenuAdapter(activity, menuList)
        menuAdapter.setDisplayIcon(true)
        menuLayout.adapter = menuAdapter

        // The handler matches on the selected entry's title text, so the when branches must use
        // the same string resources as menuList above.
        menuLayout.onItemClickListener = AdapterView.OnItemClickListener { parent, _, pos, id ->
            showDialog?.dismiss()
            showDialog = null
            val selectedItem = parent.getItemAtPosition(pos) as DialogMenuData
            when (selectedItem.menuTitle) {
                getString(R.string.menu_change_title) -> {
                    showFileEditDialog(itemData, itemData.fileKind)
                }
                getString(R.string.menu_delete) -> {
                    // A saved preference decides whether deletion is confirmed first or done at
                    // once.
                    if (SPUtil.isShowDeleteItemDialog(context!!)) {
                        showDeleteConfDialog(itemData)
                    } else {
                        deleteFile(arrayListOf(itemData))
                    }
                }
                getString(R.string.text_make_clone) -> {
                    SQLUtil.makeClone(context!!, arrayListOf(itemData))
                    // Reloaded so the new copy appears; the current search word is applied again
                    // inside updateList.
                    updateList()
                }
                getString(R.string.text_share) -> {
                    shareText(itemData)
                }
                getString(R.string.menu_output_text_file) -> {
                    outputText(arrayListOf(itemData))
                }
                getString(R.string.menu_open_parent_folder) -> {
                    val intent = Intent()
                    // Uses the same key as openFolder, so the caller handles the parent id just as
                    // it handles an opened folder.
                    intent.putExtra(MyConst.BUNDLE_FILE_ID, itemData.oyaId)
                    activity?.setResult(Activity.RESULT_OK, intent)

                    activity?.finish()
                }
            }
            showDialog?.dismiss()
            showDialog = null
        }

        // Clears the reference however the dialog closes, including the Close button or a tap
        // outside it.
        builder.setOnDismissListener {
            showDialog = null
        }

        builder.setPositiveButton(R.string.dialog_button_close, null)
        // Stored so the item-click handler above can dismiss the dialog.
        showDialog = builder.show()
    }

    /**
     * ファイル編集ダイアログ表示
     * @param fileKind
     */
    fun showFileEditDialog(fileData: FileData, fileKind: Int) {
        // Used for both folders and notes: the same name field and colour picker edit any
        // FileData.
        val builder = AlertDialog.Builder(context!!)
        val inflater = LayoutInflater.from(context!!)
        val dialogLayout = inflater.inflate(R.layout.dialog_edit_folder, null)
        builder.setView(dialogLayout)

        // タイトル
        builder.setTitle(getString(R.string.dialog_title_edit_folder))

        // 色指定
        val colorListRecycler = dialogLayout.findViewById<RecyclerView>(R.id.color_recycler)

        // The picker starts on the file's current colour; the choice is read from
        // colorAdapter.getSelectedColor() when OK is pressed, so the click listener can stay empty.
        val selectedColor = fileData.color

        val colorAdapter = ColorPickerAdapter(context!!, MyColorUtil.getFileColorList(context!!), selectedColor, object : ColorPickerListener {
            override fun onItemClickListener(color: Int) {
            }
        })

        colorListRecycler.layoutManager = WrapContentLinearLayoutManager(context!!, LinearLayout.HORIZONTAL, false)
        colorListRecycler.adapter = colorAdapter

        val editName = dialogLayout.findViewById<AppCompatEditText>(R.id.edit_title)
        editName.setText(fileData.fileName)

        // OK writes the new name and colour into the passed object itself, saves it and reloads
        // the list; an empty name is saved unchanged. Cancel changes nothing.
        builder.setPositiveButton(R.string.dialog_button_ok) { _: DialogInterface, _: Int ->
            fileData.fileName = editName.text.toString()
            fileData.color = colorAdapter.getSelectedColor()
            SQLUtil.updateFileData(context!!, fileData)

            updateList()
        }
        builder.setNegativeButton(R.string.dialog_button_cancel, null)

        builder.show()
    }

    /**
     * 削除確認ダイアログ表示
     * @param fileData
     */
    private fun showDeleteConfDialog(fileData: FileData) {
        val builder = AlertDialog.Builder(context!!)

        builder.setTitle(R.string.text_delete)

        val dialogLayout = LayoutInflater.from(context!!).inflate(R.layout.dialog_show_again_message, null) as ViewGroup
        builder.setView(dialogLayout)

        // メッセージ
        val textMessage = dialogLayout.findViewById<AppCompatTextView>(R.id.text_message)
        textMessage.setText(R.string.message_confirm_delete)

        // 次回から表示しないチェック
        val notShowAgainCheck = dialogLayout.findViewById<AppCompatCheckBox>(R.id.check_not_show_again)
        // Starts unchecked every time, whatever was chosen before.
        notShowAgainCheck.isChecked = false

        // The "don't show again" choice is saved only when the user confirms with OK; cancelling
        // ignores the checkbox.
        builder.setPositiveButton(R.string.dialog_button_ok) { _: DialogInterface, _: Int ->
            deleteFile(arrayListOf(fileData))

            if (notShowAgainCheck.isChecked)
                SPUtil.setShowDeleteItemDialog(context!!, false)
        }
        builder.setNegativeButton(R.string.dialog_button_cancel, null)

        builder.show()
    }

    /**
     * ファイル削除
     * @param fileList
     */
    private fun deleteFile(fileList: ArrayList<FileData>) {
        // The chosen items and everything inside the chosen folders are removed from the database
        // and from the list.
        val folderList = SQLUtil.getChildFolderData(context!!, fileList)
        SQLUtil.deleteFileList(context!!, folderList)

        // Rows are removed one by one through the adapter rather than by reloading, covering the
        // chosen items and their descendants alike.
        folderList.forEach {
            fileListAdapter.deleteData(it)
        }
    }

    /**
     * 共有
     * @param fileData
     */
    fun shareText(fileData: FileData) {
        // The shared text comes from SQLUtil for this single item and is offered to any app that
        // accepts plain text through ACTION_SEND.
        val text = SQLUtil.getOutputText(context!!, fileData)

        val intent = Intent(Intent.ACTION_SEND)
        intent.type = "text/plain"
        intent.putExtra(Intent.EXTRA_TEXT, text)

        context!!.startActivity(intent)
    }

    /**
     * ファイル出力
     * @param fileList
     */
    fun outputText(fileList: ArrayList<FileData>) {
        // Replaces any earlier selection, so only the latest request is exported.
        tempSaveFileDataList.clear()
        tempSaveFileDataList.addAll(fileList)
        checkPermission(REQUEST_CODE_OUTPUT_TEXT_FILE)
    }

    /**
     * パーミッション確認
     * @param requestCode
     */
    private fun checkPermission(requestCode: Int) {
        // If permission is already granted, the export runs now; otherwise the system prompt is
        // shown and onRequestPermissionsResult continues with the same request code.
        val permission = ContextCompat.checkSelfPermission(context!!, Manifest.permission.WRITE_EXTERNAL_STORAGE)
        if (permission == PackageManager.PERMISSION_GRANTED) {
                // すでに許可してるとき
            when(requestCode) {
                REQUEST_CODE_OUTPUT_TEXT_FILE -> {
                    outputTextFile()
                }
            }
        } else {
            requestPermissions(arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE), requestCode)
        }
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        // Only the first result is checked, since only one permission is requested; an empty array
        // (an interrupted request) counts as a denial.
        if (grantResults.size > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            // 許可されたとき
            when(requestCode) {
                REQUEST_CODE_OUTPUT_TEXT_FILE -> {
                    outputTextFile()
                }
            }
        } else {
            // 拒否されたとき
            MyUtil.showMessageToast(context!!, getString(R.string.message_plz_grant_permissions))
        }
    }

    /**
     * テキスト出力
     */
    private fun outputTextFile() {
        job?.let {
            if (it.isActive) {
                it.cancel()
                Log.d("コルーチン", "キャンセル")
            }
        }

        // launch starts a coroutine in a separate scope and returns at once, so runBlocking does
        // not wait for the writes; the body runs later on the main thread.
        runBlocking {
            job = CoroutineScope(Dispatchers.Main).launch {
                // 例外で失敗したときは完了メッセージを出さない
                var outputFailed = false
                try {
                    // Texts are matched to items by index, so text i belongs to item i of
                    // tempSaveFileDataList.
                    val textList = SQLUtil.getOutputTextList(context!!, tempSaveFileDataList)
                    val destDir = MyFileUtil.getApplicationFolder(context!!)

                    tempSaveFileDataList.forEachIndexed {index, item ->
                        val destFile = File(destDir, item.fileName + MyConst.TEXT_FILE_EXTENSION)
                        destFile.createNewFile()
                        val text = textList[index]
                        destFile.writeText(text)
                    }
                } catch (e: Exception) {
                    e.printStackTrace()
                    outputFailed = true
                    MyUtil.showMessageToast(context!!, getString(R.string.message_text_output_failed))
                } finally {
                    if (!outputFailed) {
                        val messageBase = getString(R.string.message_text_output_successfully)
                        // The success message is formatted with the app folder's path, so the user
                        // sees where the files went.
                        MyUtil.showMessageToast(context!!, String.format(messageBase, MyFileUtil.getApplicationFolder(context!!)))
                    }
                }
            }
        }
    }

    /**
     * The open item-menu dialog, or null when none is showing.
     */
    private var showDialog: AlertDialog? = null

    /**
     * リストをフィルタリング
     * @param query
     */
    fun filterList(query: String) {
        Log.d("aaaa", "filterList")
        Log.d("aaaa", "フィルター: ${query}")
        // Returns without filtering when the fragment is detached.
        if (activity == null)
            return

        // Run on the UI thread because it touches views and the adapter; when already on that
        // thread, runOnUiThread runs the block at once.
        activity!!.runOnUiThread {
            if (fileListRecycler.adapter == null)
                return@runOnUiThread
            val filter = (fileListRecycler.adapter as Filterable).filter
            // The query is lowercased before filtering; below, the message area depends only on
            // whether the query is empty, not on how many items match.
            filter.filter(query.toLowerCase())

            if (filter is SearchFileListAdapter.FileFilter) {
                if (query.length == 0) {
                    areaMessage.visibility = View.VISIBLE
                } else {
                    areaMessage.visibility = View.GONE
                }
            }
        }
    }
}
