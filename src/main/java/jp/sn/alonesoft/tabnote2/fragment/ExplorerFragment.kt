/*
 * Shows one folder's contents as a list or a 3-column grid, with a breadcrumb row of its parent
 * folders, and carries out item actions through SQLUtil. onCreate reads the folder ID from the
 * arguments. onStart loads that folder's row, or builds a home folder, then updateList and
 * updateFolderArrayList rebuild both recycler views from the database. Adapter callbacks drive
 * opening folders through fragment transactions, marking notes as being edited, multi-select, lock
 * and favorite toggles, and a per-item menu. Most item actions run only while the hosting
 * ExplorerActivity's explorerFlg is EXPLORER_LIST. Text export goes through a permission check and
 * a coroutine on the main dispatcher.
 */
package jp.sn.alonesoft.tabnote2.fragment

import android.Manifest
import android.annotation.SuppressLint
import android.content.DialogInterface
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.PorterDuff
import android.os.Bundle
import android.util.Log
import android.util.TypedValue
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.animation.Animation
import android.view.animation.AnimationUtils
import android.widget.AdapterView
import android.widget.ListView

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.AppCompatCheckBox
import androidx.appcompat.widget.AppCompatEditText
import androidx.appcompat.widget.AppCompatImageButton
import androidx.appcompat.widget.AppCompatTextView
import androidx.core.content.ContextCompat
import androidx.core.text.HtmlCompat
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView

import java.io.File

import jp.sn.alonesoft.tabnote2.R
import jp.sn.alonesoft.tabnote2.activity.ExplorerActivity
import jp.sn.alonesoft.tabnote2.adapter.ColorPickerAdapter
import jp.sn.alonesoft.tabnote2.adapter.DialogMenuAdapter
import jp.sn.alonesoft.tabnote2.adapter.FileListAdapter
import jp.sn.alonesoft.tabnote2.adapter.FolderArrayAdapter
import jp.sn.alonesoft.tabnote2.adapter.SpacesItemDecoration
import jp.sn.alonesoft.tabnote2.adapter.WrapContentLinearLayoutManager
import jp.sn.alonesoft.tabnote2.constant.MyConst
import jp.sn.alonesoft.tabnote2.dataclass.DialogMenuData
import jp.sn.alonesoft.tabnote2.dataclass.FileData
import jp.sn.alonesoft.tabnote2.db.MySOH
import jp.sn.alonesoft.tabnote2.listener.ColorPickerListener
import jp.sn.alonesoft.tabnote2.listener.FileListListener
import jp.sn.alonesoft.tabnote2.listener.FolderArrayListener
import jp.sn.alonesoft.tabnote2.util.LIST_GRID_ID_GRID_3
import jp.sn.alonesoft.tabnote2.util.LIST_GRID_ID_LIST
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
 * checkPermission and onRequestPermissionsResult both use this code to route back to
 * outputTextFile.
 */
const val REQUEST_CODE_OUTPUT_TEXT_FILE = 101

class ExplorerFragment : Fragment(), FileListListener, FolderArrayListener {

    private lateinit var folderArrayRecycler: RecyclerView
    private lateinit var fileListRecycler: RecyclerView
    private lateinit var folderArrayAdapter: FolderArrayAdapter
    /**
     * updateList replaces this adapter every time it runs, so any reference kept from before a
     * refresh points at a detached adapter.
     */
    lateinit var fileListAdapter: FileListAdapter

    private lateinit var folderData: FileData
    /**
     * These are the backing lists handed to the adapters. They are cleared and refilled in place,
     * so each adapter keeps the same list object.
     */
    private val folderArrayValues = ArrayList<FileData>()
    val fileListValues = ArrayList<FileData>()

    private var explorerFlg = MyConst.EXPLORER_LIST

    /**
     * Holds the menu or sort dialog that is currently open, so a list click can dismiss it. The
     * dismiss listeners set it back to null.
     */
    private var showDialog: AlertDialog? = null

    private var animFavoriteOn: Animation? = null
    private var animFavoriteOff: Animation? = null

    //フォルダ、ファイルの管理番号
    var folderId = MySOH.FILE_ID_HOME

    /**
     * True while items are being multi-selected. It turns off when the last selected item is
     * removed, on cancelActionMode, or on a second long press.
     */
    var multiSelect = false

    //非同期処理
    var job: Job? = null
    /**
     * Keeps the export targets across the asynchronous permission request, because
     * onRequestPermissionsResult receives only the request code.
     */
    internal val tempSaveFileDataList = ArrayList<FileData>()

    //アイテム間の余白
    private val spaceDecoration = SpacesItemDecoration(3,MyConst.FILE_GRID_SPACE_SIZE,false)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        if (arguments != null) {
            // getInt returns 0 for a missing key, so fragments created by openFolder, which only
            // put the folder ID, always get explorerFlg 0 (EXPLORER_LIST).
            folderId = arguments!!.getInt(MyConst.BUNDLE_OPENED_FOLDER_ID)
            explorerFlg = arguments!!.getInt(MyConst.BUNDLE_EXPLORER_FLG)
        }

        //アニメーションの用意
        animFavoriteOn = AnimationUtils.loadAnimation(activity!!, R.anim.favorite_set_on)
        animFavoriteOff = AnimationUtils.loadAnimation(activity!!, R.anim.favorite_set_off)

    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {

        val view = inflater.inflate(R.layout.fragment_explorer, container, false)

        //フォルダリスト
        folderArrayRecycler = view.findViewById(R.id.folder_recycler)
        // The breadcrumb row scrolls horizontally. Its adapter shares folderArrayValues, which
        // updateFolderArrayList fills.
        folderArrayRecycler.layoutManager = WrapContentLinearLayoutManager(context!!, RecyclerView.HORIZONTAL,false)
        folderArrayAdapter = FolderArrayAdapter(context!!, folderArrayValues, this)
        folderArrayRecycler.adapter = folderArrayAdapter

        //ファイルリスト
        fileListRecycler = view.findViewById(R.id.file_recycler)


        // The flag is true for any saved layout other than LIST_GRID_ID_LIST. onStart replaces
        // this adapter through updateList before the list is first filled.
        fileListAdapter = FileListAdapter(context!!,fileListValues ,this,
                SPUtil.getListGridId(context!!) !=LIST_GRID_ID_LIST)
        fileListRecycler.adapter = fileListAdapter

        return view
    }

    override fun onStart() {
        super.onStart()

        // This runs in onStart, so returning to this fragment from the back stack or from another
        // activity reloads from the database. If the folder row is not found, the fragment pops
        // itself and skips the refresh. A folderId of FILE_ID_HOME is not queried; a home folder
        // row is built in memory instead.
        if (folderId != MySOH.FILE_ID_HOME) {
            //フォルダIDからフォルダ内容取得
            val files = SQLUtil.getFileData(context!!, folderId)
            if (files == null){
                fragmentManager?.popBackStack()
                return
            }
            folderData = files
        } else {
            //フォルダID = -1 は最上位のフォルダ
            folderData = getHomeFolderData()
        }

        (activity as? ExplorerActivity)?.run {
            supportActionBar?.title = folderData.fileName
        }

        //リストの初期化と更新
        updateList()

        //フォルダ階層の経路更新
        updateFolderArrayList()

    }

    override fun onStop() {
        super.onStop()

        // Leaving the screen ends multi-select, so the selection and action toolbar do not carry
        // over.
        if (multiSelect) cancelActionMode()
    }

    override fun onDestroy() {
        super.onDestroy()
        // Cancels any text export still held in job.
        job?.cancel()
    }

    //===================================
    //RecyclerViewの更新
    private fun updateList() {

        // Despite its name, this is true for any saved layout other than LIST_GRID_ID_LIST, which
        // is the grid case.
        val listMode = SPUtil.getListGridId(context!!) !=LIST_GRID_ID_LIST

        //アダプターの再設置
        fileListAdapter = FileListAdapter(context!!,fileListValues, this, listMode)
        // The old adapter is detached before the new one is attached, so views bound by the old
        // one are dropped.
        fileListRecycler.adapter = null
        fileListRecycler.adapter = fileListAdapter

        //装飾を一旦リセット
        while (fileListRecycler.itemDecorationCount > 0) fileListRecycler.removeItemDecorationAt(0)

        //リストレイアウトの再設置
        val manager = when(SPUtil.getListGridId(context!!)) {
            // All decorations were removed just before this, so switching to the grid adds the
            // shared spaceDecoration exactly once, and the list layout gets none.
            LIST_GRID_ID_GRID_3 -> {
                //for grid
                //各アイテムの間隔
                fileListRecycler.addItemDecoration(spaceDecoration)

                // The three columns match the 3 given to SpacesItemDecoration.
                GridLayoutManager(activity, 3)
            }
            else -> {
                //for component_list
                WrapContentLinearLayoutManager(context, RecyclerView.VERTICAL,false)
            }
        }
        fileListRecycler.layoutManager = manager

        fileListValues.clear()
        // The data is reloaded after the new adapter and layout manager are in place, then one
        // full notify redraws everything.
        fileListValues.addAll(SQLUtil.getFileList(context!!,folderId))

        fileListAdapter.notifyDataSetChanged()
    }


    //===================================
    //フォルダの配列更新
    private fun updateFolderArrayList() {

        folderArrayValues.clear()

        if (folderId != MySOH.FILE_ID_HOME) {
            // The list from getFolderArray is reversed, and home is put at index 0. If it lists C,
            // B, A from the current folder upward, the breadcrumb reads Home, A, B, C. At the home
            // folder no entries are added.
            val array = SQLUtil.getFolderArray(context!!, folderData).reversed()
            folderArrayValues.addAll(array)
            //最上位のフォルダを挿入
            folderArrayValues.add(0, getHomeFolderData())

            folderArrayAdapter.notifyDataSetChanged()
        }

    }



    //=======================================
    //ファイル・フォルダ作成用ダイアログ
    fun showFileEditDialog(fileData: FileData?, fileKind: Int) {

        // True means create mode: a new row is built from the dialog. False means the passed item
        // is edited in place.
        val dialogFlg = fileData == null

        val builder = AlertDialog.Builder(context!!)

        val view = LayoutInflater.from(context!!).inflate(R.layout.dialog_edit_folder, null)

        builder.setView(view)

        builder.setTitle(
                if (dialogFlg) getString(R.string.dialog_title_add_check_list_item) else getString(R.string.dialog_title_edit_check_list_item))


        val colorRecycler = view.findViewById<RecyclerView>(R.id.color_recycler)

        // New items start with file_color_1, and existing items start with their own color.
        val color = fileData?.color ?: MyColorUtil.getColorFromResources(context!!, R.color.file_color_1)

        val colorList = MyColorUtil.getFileColorList(context!!)

        // The chosen color is not taken from this listener. It is read with getSelectedColor when
        // OK is pressed.
        val colorAdapter = ColorPickerAdapter(context!!, colorList,color, object : ColorPickerListener {
                    override fun onItemClickListener(selectColor: Int) {
                    }
                })

        val folderTitle = view.findViewById<AppCompatEditText>(R.id.edit_title)

        fileData?.run {
            folderTitle.setText(fileName)
        }

        colorRecycler.layoutManager = WrapContentLinearLayoutManager(context!!, RecyclerView.HORIZONTAL,false)
        colorRecycler.adapter = colorAdapter

        builder.setPositiveButton(R.string.dialog_button_ok) { di: DialogInterface, _: Int ->
            val now = System.currentTimeMillis()
            if (fileData == null) {
                //新規作成

                //新しいファイルを作成
                val newFile = when(fileKind) {
                    // A blank title falls back to a default name for the item's kind. Any fileKind
                    // other than folder or note becomes a check list, created inside the current
                    // folder.
                    MySOH.FILE_KIND_FOLDER -> FileData(0,folderId,MySOH.FILE_KIND_FOLDER,
                    if (folderTitle.text.toString().isEmpty()) getString(R.string.text_new_folder) else folderTitle.text.toString(),
                            now,now,colorAdapter.getSelectedColor(),MySOH.EDIT_LOCK_OFF,"",MySOH.FAVORITE_OFF,0)
                    MySOH.FILE_KIND_NOTE -> FileData(0,folderId,MySOH.FILE_KIND_NOTE,
                            if (folderTitle.text.toString().isEmpty()) getString(R.string.text_new_note) else folderTitle.text.toString(),
                            now,now,colorAdapter.getSelectedColor(),MySOH.EDIT_LOCK_OFF,"",MySOH.FAVORITE_OFF,0)
                    else -> FileData(0,folderId,MySOH.FILE_KIND_CHECK,
                            if (folderTitle.text.toString().isEmpty()) getString(R.string.text_new_check_list) else folderTitle.text.toString(),
                            now,now,colorAdapter.getSelectedColor(),MySOH.EDIT_LOCK_OFF,"",MySOH.FAVORITE_OFF,0)
                }

                //データベースに登録
                SQLUtil.createFileData(context!!, newFile)

            } else {
                //最終更新日を変更しない

                //更新
                fileData.run {
                    // Only the name and color change on the passed object, which is the same
                    // instance held in fileListValues. The activity's favorite list is then
                    // refreshed so it shows the new values.
                    fileName = folderTitle.text.toString()
                    this.color = colorAdapter.getSelectedColor()
                }

                //SQLiteを更新
                SQLUtil.updateFileData(context!!, fileData)

                //エクスプローラーの表示を更新
                (activity as? ExplorerActivity)?.updateFavoriteList()
            }

            // Both branches end by reloading the list from the database.
            updateList()

        }

        builder.setNegativeButton(R.string.dialog_button_cancel,null)

        builder.show()

    }

    //============================================
    //最上位のフォルダ設定
    private fun getHomeFolderData() = FileData(MySOH.FILE_ID_HOME,folderId,MySOH.FILE_KIND_FOLDER,
            getString(R.string.text_home_folder_name), System.currentTimeMillis(), System.currentTimeMillis(),-1,MySOH.EDIT_LOCK_OFF,"",MySOH.FAVORITE_OFF,0)

    //=====================================
    //フォルダを開く
    private fun openFolder(itemData: FileData) {
        // The new fragment replaces this one on the back stack, so Back returns here, and onStart
        // reloads this folder.
        val ft = fragmentManager?.beginTransaction()
        val newFragment = ExplorerFragment()

        val bundle = Bundle()
        bundle.putInt(MyConst.BUNDLE_OPENED_FOLDER_ID, itemData._id)
        newFragment.arguments = bundle

        ft?.replace(R.id.fragment_container, newFragment)
        ft?.addToBackStack(null)
        ft?.commit()
    }


    //==============================================================================================
    //ノートを開く

    private fun openNotes(notes: ArrayList<FileData>) {

        //編集中フラグをONにする
        SQLUtil.openNotes(context!!,notes)

        // After the database update, the same objects get EDIT_FLG_ON in memory, so their rows
        // redraw without a reload. Items not in the current list give index -1 and are skipped.
        notes.forEachIndexed{ _, itemData ->
            //編集中フラグをON
            itemData.editingFlg = MySOH.EDIT_FLG_ON

            val pt = fileListValues.indexOf(itemData)
            if (pt != -1) fileListAdapter.notifyItemChanged(pt)
        }

    }

    //===================================================================================
    //FileListListener
    override fun onItemClickListener(position: Int, itemData: FileData) {
        // In multi-select, a tap toggles membership. When the set becomes empty, selection mode
        // ends and the toolbar switches back, without calling cancelActionMode.
        if (multiSelect) {
            if (fileListAdapter.selectedValues.contains(itemData))fileListAdapter.selectedValues.remove(itemData)
            else fileListAdapter.selectedValues.add(itemData)
            fileListAdapter.notifyItemChanged(position)
            setActionToolbarTitle()

            //adapterの選択リストが空だったら
            if (fileListAdapter.selectedValues.isEmpty()) {
                multiSelect = false
                (activity as? ExplorerActivity)?.switchToolbar()
            }

        } else {
            // Folders open in any mode, which allows browsing while choosing a move destination.
            // Notes and check lists act only in list mode.
            when(itemData.fileKind) {
                MySOH.FILE_KIND_FOLDER -> {
                    //フォルダを開く
                    openFolder(itemData)
                }
                MySOH.FILE_KIND_NOTE -> {
                    //ノートを開く
                    if (!isListMode()) return
                    val itemList = ArrayList<FileData>()
                    itemList.add(itemData)
                    openNotes(itemList)

                }
                MySOH.FILE_KIND_CHECK -> {
                    //チェックリストを開く
                    if (!isListMode()) return
                    val itemList = ArrayList<FileData>()
                    itemList.add(itemData)
                    openNotes(itemList)
                }
            }
        }
    }

    override fun onItemLongClickListener(position: Int, itemData: FileData) {

        // Long presses do nothing unless the activity is in list mode.
        if (!isListMode()) return

        //アクションモードの状態を入れ替え
        multiSelect = !multiSelect
        // A long press while already multi-selecting ends selection entirely and clears every
        // selected item, rather than toggling the pressed one.
        if (multiSelect) {
            //選択状態の切り替え
            if (fileListAdapter.selectedValues.contains(itemData))fileListAdapter.selectedValues.remove(itemData)
            else fileListAdapter.selectedValues.add(itemData)
            fileListAdapter.notifyItemChanged(position)

            //アクションタイトル変更
            setActionToolbarTitle()

        } else {
            //多重選択リセット
            cancelActionMode()
        }

        (activity as? ExplorerActivity)?.switchToolbar()
    }

    //ActionModeのキャンセル
    fun cancelActionMode() {
        // Resets the flag, the toolbar and the whole selection, then redraws every row so the
        // selection marks disappear.
        multiSelect = false
        (activity as? ExplorerActivity)?.switchToolbar()
        fileListAdapter.selectedValues.clear()
        fileListAdapter.notifyDataSetChanged()
    }

    //ActionModeの選択項目数を表すタイトル変更
    @SuppressLint("SetTextI18n")
    private fun setActionToolbarTitle() {
        (activity as? ExplorerActivity)?.run {
            // With 2 of 10 items selected, the text "2 /10" is put into MyConst.HTML_BOLD and
            // rendered as HTML.
            actionModeTitle.text = HtmlCompat.fromHtml(String.format(MyConst.HTML_BOLD,
                    "${fileListAdapter.selectedValues.size} /${fileListValues.size}"), HtmlCompat.FROM_HTML_MODE_COMPACT)
        }
    }

    override fun onLockButtonClickListener(v: View, itemData: FileData) {
        // Lock toggling has no mode check. The state is flipped first, and the animation and icon
        // are then chosen from the new state before it is stored.
        itemData.editLock = if (itemData.editLock == MySOH.EDIT_LOCK_OFF) MySOH.EDIT_LOCK_ON else MySOH.EDIT_LOCK_OFF

        val btn = v as AppCompatImageButton

        if (itemData.editLock == MySOH.EDIT_LOCK_OFF) {
            //ON -> OFF
            btn.startAnimation(animFavoriteOff)
            btn.setImageResource(R.drawable.ic_lock_open_black_24dp)

        } else {
            //OFF -> ON
            btn.startAnimation(animFavoriteOn)
            btn.setImageResource(R.drawable.ic_lock_black_24dp)
        }

        //更新
        SQLUtil.updateLock(context!!, itemData)

        val pt = fileListValues.indexOf(itemData)
        if (pt != -1) fileListAdapter.notifyItemChanged(pt)

    }

    //=====================================
    //ファイルリストListener
    override fun onFavButtonClickListener(v: View, itemData: FileData) {

        // Favorites toggle only in list mode. The star color comes from theme attributes, so it
        // follows the current theme.
        if (!isListMode()) return

        val btn = v as AppCompatImageButton

        if (itemData.favoriteFlg == MySOH.FAVORITE_ON) {
            //ON -> OFF

            val typedValue = TypedValue()
            context!!.theme.resolveAttribute(R.attr.customFileListButtonColor, typedValue, true)
            btn.setColorFilter(typedValue.data, PorterDuff.Mode.SRC_IN)

            v.startAnimation(animFavoriteOff)
            btn.setImageResource(R.drawable.ic_star_border_black_24dp)

            //お気に入り外す
            itemData.favoriteFlg = MySOH.FAVORITE_OFF
            // The in-memory flag is changed along with the database, so the row's next bind shows
            // the same state without a reload.
            SQLUtil.unregisterFavorite(context!!, itemData)

        } else {
            //OFF -> ON
            val typedValue = TypedValue()
            context!!.theme.resolveAttribute(R.attr.customFileListFavoriteColor, typedValue, true)
            btn.setColorFilter(typedValue.data, PorterDuff.Mode.SRC_IN)


            v.startAnimation(animFavoriteOn)
            btn.setImageResource(R.drawable.ic_star_black_24dp)

            //お気に入りに登録
            itemData.favoriteFlg = MySOH.FAVORITE_ON
             SQLUtil.registerFavorite (context!!, itemData, 0)
        }

        (activity as? ExplorerActivity)?.updateFavoriteList()
    }

    override fun onMenuButtonClickListener(v: View, itemData: FileData) {
        // The per-item menu is not offered while multi-selecting.
        if (!isListMode() || multiSelect) return

        val builder = AlertDialog.Builder(activity!!)

        //タイトル部分
        builder.setTitle(R.string.dialog_title_menu)

        //リスト部分
        val listView = LayoutInflater.from(activity!!).inflate(R.layout.dialog_menu_layout,null) as ListView
        builder.setView(listView)

        val menuList = ArrayList<DialogMenuData>()
        menuList.add(DialogMenuData(resources.getString(R.string.menu_change_title),R.drawable.ic_title_black_24dp))
        menuList.add(DialogMenuData(resources.getString(R.string.menu_delete),R.drawable.ic_delete_black_24dp))

        //ノートもチェックリストも
        //複製、送信、テキスト出力
        if (itemData.fileKind != MySOH.FILE_KIND_FOLDER){
            menuList.add(DialogMenuData(resources.getString(R.string.text_make_clone),R.drawable.ic_make_clone_black_24dp))
            menuList.add(DialogMenuData(resources.getString(R.string.text_share),R.drawable.ic_share_black_24dp))
            menuList.add(DialogMenuData(getString(R.string.menu_output_text_file),R.drawable.ic_file_download_black_24dp))
        }

        val adapter = DialogMenuAdapter(activity!!, menuList)
        adapter.setDisplayIcon(true)
        listView.adapter = adapter

        listView.onItemClickListener = object : AdapterView.OnItemClickListener {
            override fun onItemClick(parent: AdapterView<*>, clickedView: View, position: Int, id: Long) {
                // The menu closes before the chosen action runs, so a follow-up dialog is the only
                // one on screen.
                showDialog?.dismiss()
                showDialog = null

                val clickItem = parent.getItemAtPosition(position) as DialogMenuData
                // Actions are matched by the displayed title string, so each menu title must
                // differ from the others.
                when(clickItem.menuTitle) {
                    getString(R.string.menu_change_title) -> showFileEditDialog(itemData, itemData.fileKind)
                    // A confirmation dialog is shown first unless the user has turned it off
                    // through its checkbox.
                    getString(R.string.menu_delete) -> {
                        //削除
                        if (SPUtil.isShowDeleteItemDialog(context!!)) showDeleteConfDialog(arrayListOf(itemData))
                        else deleteFile(arrayListOf(itemData))
                    }
                    getString(R.string.text_make_clone) -> {
                        //クローン作成
                        val list = arrayListOf(itemData)
                        // The clone is written to the database, and updateList reloads so it
                        // appears in the list.
                        SQLUtil.makeClone(context!!, list)
                        updateList()
                    }
                    getString(R.string.text_share) -> {
                        //共有
                        shareText(itemData)
                    }
                    getString(R.string.menu_output_text_file) ->{
                        //テキストファイルに出力
                        val list = arrayListOf(itemData)
                        outputText(list)
                    }
                }

                showDialog?.dismiss()
                showDialog = null
            }
        }

        // This clears showDialog also when the dialog closes through the Close button or a tap
        // outside it.
        builder.setOnDismissListener(object : DialogInterface.OnDismissListener{
            override fun onDismiss(di: DialogInterface) {
                showDialog = null
            }
        })

        builder.setPositiveButton(R.string.dialog_button_close,null)
        showDialog = builder.show()

    }

    override fun onFolderTitleClickListener(position: Int, itemData: FileData) {
        // Only folder entries react. The home entry has _id FILE_ID_HOME, so the new fragment's
        // folderId is FILE_ID_HOME, and its onStart builds the home folder instead of querying.
        val folderFlg: Boolean = itemData.fileKind == MySOH.FILE_KIND_FOLDER

        if (folderFlg) {
            //フォルダを開く
            openFolder(itemData)
        }
    }

    //=====================================
    //ファイル削除確認
    fun showDeleteConfDialog(fileList: ArrayList<FileData>) {
        val builder = AlertDialog.Builder(context!!)

        //タイトル部分
        builder.setTitle(R.string.text_delete)

        //メッセージ部分
        val view = LayoutInflater.from(context!!).inflate(R.layout.dialog_show_again_message,null) as ViewGroup
        builder.setView(view)

        //メッセージ
        view.findViewById<AppCompatTextView>(R.id.text_message).setText(R.string.message_confirm_delete)

        //次回から表示しない
        val showAgainCheck = view.findViewById<AppCompatCheckBox>(R.id.check_not_show_again)
        // The box starts unchecked each time. Checking it and pressing OK stores a setting so
        // later deletes skip this dialog.
        showAgainCheck.isChecked = false

        builder.setPositiveButton(R.string.dialog_button_ok) { _, _ ->

            deleteFile(fileList)

            //次回から表示しないチェックが○だった時
            if (showAgainCheck.isChecked) SPUtil.setShowDeleteItemDialog(context!!,false)
        }
        builder.setNegativeButton(R.string.dialog_button_cancel,null)

        builder.show()
    }

    //=====================================
    //ファイル移動
    fun moveFile(fileList: ArrayList<FileData>) {
        //フォルダの子を取得

        //移動対象のフォルダの子を判別するリスト
        //この中にあるIDとカレントフォルダIDでダメだったらそのフォルダを移動先には出さない
        //フォルダIDを取得してリストに入れる
        val folderList = ArrayList<Int>().apply {
            // Of the rows getChildFolderData returns for the moved items, only folders are kept.
            // isChildFolder uses their IDs to reject them as destinations.
            SQLUtil.getChildFolderData(context!!, fileList).forEach {
                if (it.fileKind == MySOH.FILE_KIND_FOLDER) add(it._id)
            }
        }
        //移動するファイルのIDを取得
        val idList = ArrayList<Int>().apply {
            fileList.forEach {
                add(it._id)
            }
        }

        // A new ExplorerActivity opens in move mode, starting at the current folder and carrying
        // the moved IDs and the excluded folder IDs.
        val intent = Intent(context!!, ExplorerActivity::class.java)
        // EXPLORER_MOVE is passed as BUNDLE_EXPLORER_FLG, and the item handlers here check the
        // activity's explorerFlg against EXPLORER_LIST.
        intent.putExtra(MyConst.BUNDLE_EXPLORER_FLG,MyConst.EXPLORER_MOVE)

        //移動フラグのフォルダの子フォルダのフォルダID一覧を渡す
        intent.putIntegerArrayListExtra(MyConst.BUNDLE_CHILD_FOLDER_ID_LIST,folderList)
        //移動対象のファイルID一覧を渡す
        intent.putIntegerArrayListExtra(MyConst.BUNDLE_MOVE_FOLDER_ID_LIST,idList)
        intent.putExtra(MyConst.BUNDLE_OPEN_FOLDER_ID,folderId)

        startActivity(intent)

    }

    //=====================================
    //ファイル削除
    fun deleteFile(fileList: ArrayList<FileData>) {
        //削除するファイルに含まれる子ファイルを削除リストに追加
        val deleteChildList = SQLUtil.getChildFolderData(context!!, fileList)
        //SQLから削除
        SQLUtil.deleteFileList(context!!, deleteChildList)

        //お気に入り更新
        fileListAdapter.selectedValues.clear()
        (activity as? ExplorerActivity)?.updateFavoriteList()
        // deleteFileList receives the whole list getChildFolderData returns for the chosen items.
        // The selection, the favorites and the file list are then refreshed.
        updateList()

        // This resets the toolbar when the delete came from multi-select.
        if (multiSelect) cancelActionMode()
    }

    //================================================
    //リストアイテムがクリックできるかチェック
    private fun isListMode() = (getExplorerActivity()?.explorerFlg == MyConst.EXPLORER_LIST)

    //エクスプローラーとして開かれたか否かでアクティビティを取得
    internal fun getExplorerActivity() = activity as? ExplorerActivity

    //=======================================
    //移動先の選択時、移動対象の親フォルダを選択しないようにチェック
    fun isChildFolder() = getExplorerActivity()?.moveFolderChildIdList?.contains(folderId) == true

    //======================================
    //テキスト出力
    //=======================================
    //メモデータをテキストファイルに出力
    fun outputText(fileList: ArrayList<FileData>) {
        // The targets are copied before the permission check, because the export may continue only
        // after the permission result arrives.
        tempSaveFileDataList.clear()
        tempSaveFileDataList.addAll(fileList)
        checkPermission(REQUEST_CODE_OUTPUT_TEXT_FILE)
    }

    /**
     * If permission is already granted, the export runs immediately. Otherwise it is requested,
     * and the flow resumes in onRequestPermissionsResult. Other request codes do nothing.
     */
    private fun checkPermission(requestCode: Int) {
        //パーミッションのチェック
        val permission = ContextCompat.checkSelfPermission(context!!, Manifest.permission.WRITE_EXTERNAL_STORAGE)

        if (PackageManager.PERMISSION_GRANTED == permission) {
            //すでに許可をもらっていた

            //要求したメソッド
            when (requestCode) {
                REQUEST_CODE_OUTPUT_TEXT_FILE -> {outputTextFile()}
            }

        } else {

            //requestCodeは任意の数字を定義
            requestPermissions(arrayOf(
                    Manifest.permission.WRITE_EXTERNAL_STORAGE),
                    requestCode
            )
        }
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {


        // An empty result array, such as from a cancelled request, is handled as a denial and
        // shows the toast.
        if (grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) { //  allowed
            when (requestCode) {
                REQUEST_CODE_OUTPUT_TEXT_FILE -> {
                    outputTextFile()
                }
            }
        } else { //  denied
            //トーストで通知
            val message = getString(R.string.message_plz_grant_permissions)
            MyUtil.showMessageToast(context!!, message)
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        Log.d("aiueo", "requestCode:" + requestCode)
    }

    //==============================================================================================
    //非同期処理でテキスト出力
    private fun outputTextFile() {
        //実行中の処理のキャンセル
        job?.apply {
            // A still-running export is cancelled before a new one starts.
            if (isActive) {
                cancel()
                Log.d("コルーチン","キャンセル")
            }
        }

        // The launched coroutine runs in its own scope rather than as a child, so runBlocking
        // returns as soon as launch returns and does not wait for the export.
        runBlocking {

            activity?.runOnUiThread {
                //バックグラウンドメニューの表示
                getExplorerActivity()?.backgroundMenu?.visibility = View.VISIBLE
            }

            // The job is stored so a later export or onDestroy can cancel it. It runs on the main
            // dispatcher.
            job = CoroutineScope(Dispatchers.Main).launch{
                try {
                    // The texts are paired with the items by index: items[i] is written to the
                    // i-th file. For notes named A and B, it writes A and B plus
                    // TEXT_FILE_EXTENSION into the app folder. createNewFile leaves an existing
                    // file in place, and writeText overwrites its contents.
                    val items = SQLUtil.getOutputTextList(context!!, tempSaveFileDataList)

                    val outputFolder = MyFileUtil.getApplicationFolder(context!!)

                    //テキストファイルの作成と内容の出力
                    tempSaveFileDataList.forEachIndexed { i, fileData ->
                        val saveFile = File(outputFolder, fileData.fileName + MyConst.TEXT_FILE_EXTENSION)
                        saveFile.createNewFile()
                        saveFile.writeText(items[i])
                    }

                    val baseMessage = getString(R.string.message_text_output_successfully)
                    val message = String.format(baseMessage, MyFileUtil.getApplicationFolder(context!!))
                    MyUtil.showMessageToast(context!!,message)
                } catch (e:Exception) {
                    // Any exception stops the remaining files and shows the failure toast instead
                    // of the success one, while the finally block always hides the background menu
                    // again.
                    e.printStackTrace()
                    MyUtil.showMessageToast(context!!, getString(R.string.message_text_output_failed))
                } finally {
                    //バックグラウンドメニューの非表示
                    getExplorerActivity()?.backgroundMenu?.visibility = View.GONE
                }
            }
        }

    }

    //===========================================================================
    //テキスト共有
    fun shareText(fileData: FileData) {
        // The item's text is sent with an ACTION_SEND text/plain intent.
        val text = SQLUtil.getOutputText(context!!, fileData)
        val sendIntent = Intent().apply {
            action = Intent.ACTION_SEND
            type = "text/plain"
            putExtra(Intent.EXTRA_TEXT, text)
        }
        context!!.startActivity(sendIntent)
    }

    //======================================================================================
    //レイアウトの変更
    fun changeListLayout() {

        //どちらかに変更して保存
        when(SPUtil.getListGridId(context!!)) {
            LIST_GRID_ID_LIST -> SPUtil.setListGridId(context!!, LIST_GRID_ID_GRID_3)
            LIST_GRID_ID_GRID_3 -> SPUtil.setListGridId(context!!, LIST_GRID_ID_LIST)
        }
        updateList()
    }

    //========================================================================================
    //並び替え用ダイアログ設定
    fun showSortDialog() {

        val builder = AlertDialog.Builder(activity!!)

        //タイトル部分
        builder.setTitle(R.string.menu_sort)

        //リスト部分
        val listView = LayoutInflater.from(activity!!).inflate(R.layout.dialog_menu_layout,null) as ListView
        builder.setView(listView)

        val menuList = ArrayList<DialogMenuData>()
        // The tapped position is saved as the sort number, so these six entries must stay in this
        // order: 0 is title ascending through 5 is update time descending. Reordering them changes
        // the meaning of stored values.
        menuList.add(DialogMenuData(resources.getString(R.string.sort_title_asc)))
        menuList.add(DialogMenuData(resources.getString(R.string.sort_title_desc)))
        menuList.add(DialogMenuData(resources.getString(R.string.sort_create_asc)))
        menuList.add(DialogMenuData(resources.getString(R.string.sort_create_desc)))
        menuList.add(DialogMenuData(resources.getString(R.string.sort_update_asc)))
        menuList.add(DialogMenuData(resources.getString(R.string.sort_update_desc)))

        // The saved sort number is passed to the adapter along with the entries.
        val adapter = DialogMenuAdapter(activity!!, menuList, SPUtil.getSortOrderNum(context!!))
        adapter.setDisplayIcon(true)
        listView.adapter = adapter

        listView.onItemClickListener = object : AdapterView.OnItemClickListener {
            override fun onItemClick(parent: AdapterView<*>, clickedView: View, position: Int, id: Long) {
                showDialog?.dismiss()
                showDialog = null

                //IDで判断してきりわけ
                SPUtil.setSortOrderNum(context!!, position)

                // The list is reloaded from the database after the sort number is saved.
                updateList()
            }
        }

        builder.setOnDismissListener(object : DialogInterface.OnDismissListener{
            override fun onDismiss(di: DialogInterface) {
                showDialog = null
            }
        })

        builder.setPositiveButton(R.string.dialog_button_close,null)
        showDialog = builder.show()
    }

}
