/*
 * Runs the main screen: open notes and checklists appear as a row of title tabs and a swipeable
 * editor pager, with buttons to add, close, lock and edit the shown file. The tab adapter and the
 * pager adapter share fileList, which holds the tab order, and contentsMap, which holds content
 * keyed by file id. currentPage is the index into fileList that both views must agree on, so each
 * handler that changes the list also moves currentPage, notifies both adapters and, when the order
 * changes, saves the tab order. onStart reloads the tabs first and then their contents, because
 * contents are fetched for the loaded tab list. The shown file id is kept in preferences, so the
 * same tab is selected again after a reload, a widget tap or a close.
 */
package jp.sn.alonesoft.tabnote2.activity

import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.os.VibrationEffect
import android.os.Vibrator
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.animation.Animation
import android.view.animation.AnimationUtils
import android.widget.AdapterView
import android.widget.ImageButton
import android.widget.ListView
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.AppCompatCheckBox
import androidx.appcompat.widget.AppCompatEditText
import androidx.appcompat.widget.AppCompatImageButton
import androidx.appcompat.widget.AppCompatRadioButton
import androidx.appcompat.widget.AppCompatTextView
import androidx.core.text.HtmlCompat
import androidx.recyclerview.widget.ItemTouchHelper
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager2.widget.ViewPager2
import com.google.android.material.floatingactionbutton.FloatingActionButton
import jp.sn.alonesoft.tabnote2.R
import jp.sn.alonesoft.tabnote2.adapter.ColorPickerAdapter
import jp.sn.alonesoft.tabnote2.adapter.DialogMenuAdapter
import jp.sn.alonesoft.tabnote2.adapter.EditorPagerAdapter
import jp.sn.alonesoft.tabnote2.adapter.TitleTabAdapter
import jp.sn.alonesoft.tabnote2.adapter.WrapContentLinearLayoutManager
import jp.sn.alonesoft.tabnote2.constant.MyConst
import jp.sn.alonesoft.tabnote2.dataclass.CheckListData
import jp.sn.alonesoft.tabnote2.dataclass.ContentsData
import jp.sn.alonesoft.tabnote2.dataclass.DialogMenuData
import jp.sn.alonesoft.tabnote2.dataclass.FileData
import jp.sn.alonesoft.tabnote2.dataclass.NoteData
import jp.sn.alonesoft.tabnote2.db.MySOH
import jp.sn.alonesoft.tabnote2.listener.ColorPickerListener
import jp.sn.alonesoft.tabnote2.listener.EditFileListener
import jp.sn.alonesoft.tabnote2.listener.TitleTabListener
import jp.sn.alonesoft.tabnote2.util.MyColorUtil
import jp.sn.alonesoft.tabnote2.util.MyThemeUtil
import jp.sn.alonesoft.tabnote2.util.MyUtil
import jp.sn.alonesoft.tabnote2.util.SPUtil
import jp.sn.alonesoft.tabnote2.util.SQLUtil
import jp.sn.alonesoft.tabnote2.util.TAB_POSITION_TOP
import java.lang.reflect.Field
import java.util.ArrayList
import java.util.Collections
import java.util.HashMap

/**
 * Vibration pattern (off/on in ms) played when a long tap starts a drag.
 */
val LONG_TAP_PATTERN = longArrayOf(0, 50)

/**
 * Passed as the listener to both adapters, so page events and tab taps come back here and
 * currentPage stays in step with both views.
 */
class MainActivity : AppCompatActivity(),
    EditFileListener, TitleTabListener {

    private lateinit var buttonExplorer: ImageButton
    private lateinit var buttonEdit: FloatingActionButton
    private lateinit var buttonNormal: ImageButton
    private lateinit var buttonBold: ImageButton
    private lateinit var buttonDebug: ImageButton
    private lateinit var buttonLock: ImageButton
    private lateinit var buttonSave: ImageButton
    private lateinit var buttonAddNote: ImageButton
    private lateinit var buttonClose: AppCompatImageButton
    private lateinit var buttonTabGrid: ImageButton

    private lateinit var textTitle: AppCompatTextView

    private lateinit var vibrator: Vibrator

    private var modeTextEdit = 0
    // Holds the open note-or-checklist chooser so its item handler can dismiss it; the dismiss
    // listener resets it to null.
    private var showDialog: AlertDialog? = null

    private lateinit var animLockOn: Animation
    private lateinit var animLockOff: Animation

    private lateinit var viewPager: ViewPager2
    private lateinit var contentsAdapter: EditorPagerAdapter
    private lateinit var tabRecycler: RecyclerView

    // Open tabs in display order. Both adapters hold this same instance, so it is only changed in
    // place (cleared, refilled, inserted into, swapped) and never replaced.
    internal val fileList: ArrayList<FileData> = ArrayList()
    // Editing content for each open file, keyed by the file's _id; updateContentsList fills it
    // from each record's oyaId, so the two ids must match for a page to find its content.
    internal val contentsMap: HashMap<Int, ContentsData> = HashMap()
    private lateinit var tabAdapter: TitleTabAdapter

    // Index into fileList of the shown tab. It is -1 until updateTabList first runs, and
    // onPageSelected uses that value to ignore selections made before any tabs exist.
    internal var currentPage: Int = -1

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // The theme must be set before setContentView so the inflated views use it.
        setTheme(MyThemeUtil.getThemeResource(this))

        // The tab-position preference only picks the layout; both layouts must supply every view
        // id looked up below.
        val tabPosition = SPUtil.getTabPosition(this)
        if (tabPosition == TAB_POSITION_TOP) {
            setContentView(R.layout.activity_main)
        } else {
            setContentView(R.layout.activity_main_bottom_tab)
        }

        vibrator = getSystemService(Context.VIBRATOR_SERVICE) as Vibrator

        // A widget launch carries a file id. That file is opened as a tab and made the shown tab,
        // then the extra is overwritten with the invalid id so a recreate with the same intent
        // does not open it again.
        val widgetClickFileId = intent?.getIntExtra(MyConst.BUNDLE_WIDGET_CLICK_FILE_ID, MySOH.INVALID_FILE_ID)
        if (widgetClickFileId != null && widgetClickFileId != MySOH.INVALID_FILE_ID) {
            val fileData = SQLUtil.getFileData(this, widgetClickFileId)
            SQLUtil.openNotes(this, arrayListOf(fileData!!))
            SPUtil.setShowTabFileId(this, widgetClickFileId)

            // インテントを破棄する
            intent.putExtra(MyConst.BUNDLE_WIDGET_CLICK_FILE_ID, MySOH.INVALID_FILE_ID)
        }

        buttonEdit = findViewById(R.id.fab_edit)
        buttonEdit.setOnClickListener {
            // Guarded on a non-empty list because currentPage indexes fileList; the file kind
            // picks the editor activity, which receives only the file id.
            if (fileList.size > 0) {
                val data = fileList[currentPage]
                if (data.fileKind == MySOH.FILE_KIND_NOTE) {
                    // ノートの編集画面に移動する
                    val intent = Intent(this@MainActivity, EditNoteActivity::class.java)
                    intent.putExtra(MyConst.BUNDLE_FILE_ID, data._id)
                    startActivity(intent)
                } else {
                    // チェックリストの編集画面に移動する
                    val intent = Intent(this@MainActivity, EditCheckListActivity::class.java)
                    intent.putExtra(MyConst.BUNDLE_FILE_ID, data._id)
                    startActivity(intent)
                }
            }
        }

        animLockOn = AnimationUtils.loadAnimation(this, R.anim.favorite_set_on)
        animLockOff = AnimationUtils.loadAnimation(this, R.anim.favorite_set_off)

        textTitle = findViewById(R.id.text_title)
        buttonNormal = findViewById(R.id.button_normal)
        // The normal and bold buttons only store the text mode in preferences; nothing on this
        // screen is redrawn here.
        buttonNormal.setOnClickListener {
            SPUtil.setEditorTextMode(this@MainActivity, MyConst.EDITOR_TEXT_MODE_NORMAL)
        }
        buttonBold = findViewById(R.id.button_bold)
        buttonBold.setOnClickListener {
            SPUtil.setEditorTextMode(this@MainActivity, MyConst.EDITOR_TEXT_MODE_BOLD)
        }
        buttonExplorer = findViewById(R.id.button_explorer)
        buttonExplorer.setOnClickListener {
            val intent = Intent(this@MainActivity, ExplorerActivity::class.java)
            startActivity(intent)
        }
        buttonSave = findViewById(R.id.button_save)
        buttonSave.setOnClickListener {
        }
        buttonDebug = findViewById(R.id.button_debug)
        buttonDebug.setOnClickListener {
            showDebugDialog()
        }

        buttonAddNote = findViewById(R.id.button_add_note)
        buttonAddNote.setOnClickListener { showNoteChecklistSelectDialog() }

        buttonLock = findViewById(R.id.button_lock)
        buttonLock.setOnClickListener {
            if (fileList.size > 0) {
                changeLock()
            }
        }
        buttonLock.visibility = View.GONE

        buttonClose = findViewById(R.id.button_close)
        buttonClose.setOnClickListener {
            // A preference decides whether closing asks first; the confirmation dialog can switch
            // it off.
            if (SPUtil.isShowCloseDialog(this)) {
                showCloseConfDialog()
            } else {
                closeNote()
            }
        }

        buttonTabGrid = findViewById(R.id.button_tab_grid)
        buttonTabGrid.setOnClickListener {
            val intent = Intent(this@MainActivity, TabGridActivity::class.java)
            startActivity(intent)
        }

        viewPager = findViewById(R.id.editor_pager)
        // Keeps one page built on each side of the shown page.
        viewPager.offscreenPageLimit = 1

        tabRecycler = findViewById(R.id.tab_recycler_view)
        tabRecycler.layoutManager = WrapContentLinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false)

        // The pager adapter gets the same list and map instances, so changes made here appear
        // after a notify call.
        contentsAdapter = EditorPagerAdapter(this, fileList, contentsMap, this)

        // viewPager 内部の RecyclerView のタッチスロップをスワイプ感度の設定に合わせて拡大する
        val recyclerViewField: Field = ViewPager2::class.java.getDeclaredField("mRecyclerView")
        recyclerViewField.setAccessible(true)
        // getDeclaredField reads ViewPager2's private inner RecyclerView and its private
        // touch-slop field by name, and throws NoSuchFieldException if those names are not present
        // in the library in use.
        val recyclerView = recyclerViewField.get(viewPager) as RecyclerView
        val touchSlopField: Field = RecyclerView::class.java.getDeclaredField("mTouchSlop")
        touchSlopField.setAccessible(true)
        val touchSlop = touchSlopField.get(recyclerView) as Int
        // Multiplies the slop by the swipe-sensitivity setting, so a higher setting needs a longer
        // drag before a swipe starts; for example, a slop of 16 px with a setting of 2 becomes 32
        // px.
        touchSlopField.set(recyclerView, touchSlop * SPUtil.getSwipeSensitive(this))


        viewPager.adapter = contentsAdapter
        viewPager.registerOnPageChangeCallback(object : ViewPager2.OnPageChangeCallback() {
            override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {
                super.onPageScrolled(position, positionOffset, positionOffsetPixels)

                Log.d("aaa", "onPageScrolled $position , $positionOffset, $positionOffsetPixels")
            }
            // Runs on every page change, including those caused by setCurrentItem in this class.
            // Before currentPage moves, the page being left is saved if it is a checklist. Then
            // the tab highlight, the stored shown id, the lock icon, the tab scroll and the title
            // all follow the new position.
            override fun onPageSelected(position: Int) {
                super.onPageSelected(position)
                // タブがまだ作成されてない場合は何もしない
                if (currentPage == -1) return

                if (fileList.size == 0) return

                // 一つ前のアイテムがチェックリストの場合は保存する
                if (fileList[currentPage].fileKind == MySOH.FILE_KIND_CHECK) {
                    // currentPage still points at the previous page here, so the checklist being
                    // left is the one that gets saved.
                    SQLUtil.saveEditNote(applicationContext, contentsMap[fileList[currentPage]._id],
                        fileList[currentPage])
                }

                val prevPage = currentPage

                Log.d("aaa", "prevPage:$prevPage")

                currentPage = position
                Log.d("aaa", "page:$position")
                tabAdapter.setItemPosition(currentPage)
                tabAdapter.notifyDataSetChanged()

                // Posted so the pages are rebound after this callback returns, not while the pager
                // is still handling the selection.
                viewPager.post{ contentsAdapter.notifyDataSetChanged() }

                // Stored so the next updateTabList selects this tab again.
                SPUtil.setShowTabFileId(applicationContext, fileList[currentPage]._id)
                if (fileList[position].editLock == MySOH.EDIT_LOCK_OFF) {
                    buttonLock.setImageResource(R.drawable.ic_lock_open_black_24dp)
                } else {
                    buttonLock.setImageResource(R.drawable.ic_lock_black_24dp)
                }

                // Scrolls the tab row so the selected tab is on screen.
                tabRecycler.scrollToPosition(currentPage)

                setTitleText()
            }

            override fun onPageScrollStateChanged(state: Int) {
                super.onPageScrollStateChanged(state)
                Log.d("aaa", "スクロールステート: $state")
            }
        })

        // Takes the same fileList; the highlighted tab comes from setItemPosition, not from the
        // pager.
        tabAdapter = TitleTabAdapter(this, fileList, this)
        tabRecycler.adapter = tabAdapter

        // Lets tabs be reordered by long-press drag. fromPos and toPos hold the last step of the
        // move and are reset in clearView.
        val dragListener = object : ItemTouchHelper.Callback() {
            var fromPos: Int = -1
            var toPos: Int = -1

            override fun getMovementFlags(recyclerView: RecyclerView,
                                          viewHolder: RecyclerView.ViewHolder): Int
            {
                val dragFlags = ItemTouchHelper.START or ItemTouchHelper.END// 左右方向へのドラッグを許可
                // Only drag flags are returned, so no swipe direction is enabled and onSwiped is
                // not reached even though swiping is reported as enabled.
                return ItemTouchHelper.Callback.makeFlag(ItemTouchHelper.ACTION_STATE_DRAG, dragFlags)
            }

            override fun onMove(recyclerView: RecyclerView, viewHolder: RecyclerView.ViewHolder,
                                target: RecyclerView.ViewHolder): Boolean
            {
                Log.d("aaaa", "オンムーブ")
                // Each step swaps two tabs, and currentPage is moved so it keeps pointing at the
                // same file. For example, with currentPage 2, moving the tab at 1 to 2 makes it 1,
                // and moving the tab at 3 to 2 makes it 3. The pager is not rebound until the drag
                // ends.
                fromPos = viewHolder.adapterPosition
                toPos = target.adapterPosition

                if (currentPage == fromPos) {
                    currentPage = toPos
                } else {
                    if (fromPos < currentPage && currentPage <= toPos) {
                        currentPage--
                    } else if (fromPos > currentPage && currentPage >= toPos) {
                        currentPage++
                    }
                }

                Collections.swap(fileList, fromPos, toPos)
                tabAdapter.notifyItemMoved(fromPos, toPos)
                return true
            }

            override fun onSwiped(viewHolder: RecyclerView.ViewHolder, direction: Int) {
                Log.d("aaaa", "オンスワイプ")
            }

            override fun isLongPressDragEnabled(): Boolean {
                // ItemTouchHelper asks this when it handles a long press, so the short vibration
                // marks the start of a drag. API 26 and up use VibrationEffect, older versions use
                // the array overload, and -1 means the pattern plays once.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    vibrator.vibrate(VibrationEffect.createWaveform(LONG_TAP_PATTERN, -1))
                } else {
                    @Suppress("DEPRECATION")
                    vibrator.vibrate(LONG_TAP_PATTERN, -1)
                }

                return super.isLongPressDragEnabled()
            }

            override fun isItemViewSwipeEnabled(): Boolean {
                return true
            }

            // Called when the drag ends. The pager is rebound and jumps without animation to the
            // moved currentPage, and the new order is saved. Posting lets ItemTouchHelper finish
            // with the view first.
            override fun clearView(recyclerView: RecyclerView, viewHolder: RecyclerView.ViewHolder) {
                super.clearView(recyclerView, viewHolder)

                Log.d("aaaa", "ビュークリア")

                // 本体(ビューページャー)を更新する
                viewPager.post {
                    contentsAdapter.notifyDataSetChanged()
                    viewPager.setCurrentItem(currentPage, false)
                }

                SQLUtil.saveTabOrder(applicationContext, fileList)

                fromPos = -1
                toPos = -1
            }
        }
        val helper = ItemTouchHelper(dragListener)

        helper.attachToRecyclerView(tabRecycler)
        tabRecycler.addItemDecoration(helper)

        // 初回起動かどうかを判断する
        if (SPUtil.isInitLaunchv1_0(this)) {
            // 初回起動フラグをオフにして、チュートリアルを表示する
            SPUtil.setInitLaunchv1_0(this, false)
            val intent = Intent(this, TutorialActivity::class.java)
            startActivity(intent)
        }
    }

    // The widget path for an activity that already exists. It only writes to the database and
    // preferences; the tab row picks up the change the next time onStart runs updateTabList.
    override fun onNewIntent(intent: Intent?) {
        super.onNewIntent(intent)

        // ウィジェットから呼び出された場合は設定を行う
        val widgetClickFileId = intent?.getIntExtra(MyConst.BUNDLE_WIDGET_CLICK_FILE_ID, MySOH.INVALID_FILE_ID)
        if (widgetClickFileId != null && widgetClickFileId != MySOH.INVALID_FILE_ID) {
            val fileData = SQLUtil.getFileData(this, widgetClickFileId)
            SQLUtil.openNotes(this, arrayListOf(fileData!!))
            SPUtil.setShowTabFileId(this, widgetClickFileId)

            // インテントを破棄する
            intent?.putExtra(MyConst.BUNDLE_WIDGET_CLICK_FILE_ID, MySOH.INVALID_FILE_ID)
        }
    }

    override fun onStart() {
        super.onStart()

        // 設定で再起動フラグが立っている場合、再起動させる(フラグを元に戻す)
        if (SPUtil.isRecreate(this)) {
            SPUtil.setRecreate(this, false)
            recreate()
        }

        // Order matters: updateContentsList fetches content for the fileList that updateTabList
        // has just loaded.
        updateTabList()
        updateContentsList()

        if (fileList.size > 0) {
            // changeLockButton also plays the lock animation, so it runs each time the screen
            // starts.
            changeLockButton(fileList[currentPage])
        }

        setTitleText()
    }

    // Saves the shown checklist when the screen leaves the foreground, and refreshes widgets first
    // if that file is one of the widget files.
    override fun onPause() {
        super.onPause()

        // バックグラウンドに行く際に保存する
        if (fileList.size > 0) {
            if (fileList[currentPage].fileKind == MySOH.FILE_KIND_CHECK) {

                if (MyUtil.getWidgetFileIdList(this).contains(fileList[currentPage]._id)) {
                    MyUtil.updateWidget(this)
                }

                // データベースに保存
                SQLUtil.saveEditNote(applicationContext, contentsMap[fileList[currentPage]._id],
                    fileList[currentPage])
            }
        }
    }

    override fun onStop() {
        super.onStop()

    }

    // Rebuilds fileList in place from the database and selects the tab whose id was stored in
    // preferences. For example, a stored id 42 with ids [10, 42, 7] gives index 1. If the id is
    // not found, index 0 is used, even for an empty list, so currentPage is 0 rather than -1 after
    // the first load.
    private fun updateTabList() {

        while (fileList.size > 0) {
            fileList.removeAt(0)
        }

        fileList.addAll(SQLUtil.getTabFileData(this))

        // 保存されている表示中タブのIDからファイルを選択する
        val prevShowingTabId = SPUtil.getShowTabFileId(this)
        Log.d("aaaa", "Intent prevShowingTabId: $prevShowingTabId")

        var activeFileIndex = -1
        for ((i, fileData) in fileList.withIndex()) {
            if (fileData._id == prevShowingTabId) {
                activeFileIndex = i
                break
            }
        }
        if (activeFileIndex != -1) {
            currentPage = activeFileIndex
            // setCurrentItem fires onPageSelected when the position changes, and that handler
            // saves the previous checklist and updates the tab and title.
            viewPager.setCurrentItem(currentPage)
        } else {
            currentPage = 0
            viewPager.setCurrentItem(0)
        }

        tabAdapter.setItemPosition(currentPage)
        tabAdapter.notifyDataSetChanged()
    }

    // Refills contentsMap from the editing records for the current tabs, keyed by each record's
    // oyaId. Records that are neither NoteData nor CheckListData are skipped.
    private fun updateContentsList() {
        contentsMap.clear()

        val editingNotes = SQLUtil.getEditingNotes(this, fileList)
        for (data in editingNotes) {
            if (data is NoteData) {
                contentsMap[data.oyaId] = data
            } else if (data is CheckListData) {
                contentsMap[data.oyaId] = data
            }
        }

        contentsAdapter.notifyDataSetChanged()
    }

    // Shows currentPage and the offscreen limit joined with no separator; for example, page 2 with
    // limit 1 shows "currentItem:21".
    fun showDebugDialog() {

        val buffer = StringBuffer()
        buffer.append("currentItem:" + currentPage)
        buffer.append(viewPager.offscreenPageLimit)

        Toast.makeText(
            this,
            buffer.toString(),
            Toast.LENGTH_SHORT
        ).show()
    }

    /**
     * ノート、チェックリストのいずれかを選択するダイアログ
     */
    private fun showNoteChecklistSelectDialog() {
        // ダイアログを表示する
        val builder = AlertDialog.Builder(this)
        builder.setTitle(R.string.dialog_title_add_note)

        val dialogLayout = LayoutInflater.from(this).inflate(R.layout.dialog_menu_layout, null) as ListView
        builder.setView(dialogLayout)

        val list = ArrayList<DialogMenuData>()
        list.add(DialogMenuData(resources.getString(R.string.text_note), R.drawable.ic_note_black_24dp))
        list.add(DialogMenuData(resources.getString(R.string.text_check_list), R.drawable.ic_check_black_24dp))
        val menuAdapter = DialogMenuAdapter(this, list)
        menuAdapter.setDisplayIcon(true)

        dialogLayout.adapter = menuAdapter
        dialogLayout.onItemClickListener = AdapterView.OnItemClickListener { parent, _, position, _ ->
            // 一旦全てのダイアログを解除
            showDialog?.dismiss()
            showDialog = null

            val item = parent.getItemAtPosition(position) as DialogMenuData

            // 選択されたアイテムによって処理を切り替える
            when (item.menuTitle) {
                // ノート追加
                resources.getString(R.string.text_note) -> {
                    showAddNoteDialog(MySOH.FILE_KIND_NOTE)
                }
                // チェックリスト追加
                resources.getString(R.string.text_check_list) -> {
                    showAddNoteDialog(MySOH.FILE_KIND_CHECK)
                }
            }

            // 全てのダイアログを解除
            showDialog?.dismiss()
            showDialog = null
        }
        builder.setOnDismissListener {
            showDialog = null
        }
        // A null listener means the button just closes the dialog, which resets showDialog through
        // the dismiss listener.
        builder.setPositiveButton(R.string.dialog_button_close, null)
        showDialog = builder.show()
    }

    // Builds the new FileData with id 0 and the chosen title, color and position, creates it in
    // the database and, on success, inserts it as a tab and opens its editor. An empty title falls
    // back to the default name for the file kind.
    private fun showAddNoteDialog(fileKind: Int) {
        val builder = AlertDialog.Builder(this)

        val dialogLayout = LayoutInflater.from(this).inflate(R.layout.dialog_add_note_for_edit, null)
        builder.setView(dialogLayout)

        if (fileKind == MySOH.FILE_KIND_NOTE) {
            builder.setTitle(R.string.dialog_title_add_note)
        } else if (fileKind == MySOH.FILE_KIND_CHECK) {
            builder.setTitle(R.string.dialog_title_add_check_list)
        }

        // カラー設定選択
        val colorRecycler = dialogLayout.findViewById<RecyclerView>(R.id.color_recycler)
        // The first file color is preselected; the click listener below does nothing, because the
        // selection is read from the adapter when OK is pressed.
        val defaultColor = MyColorUtil.getColorFromResources(this, R.color.file_color_1)

        val colorAdapter = ColorPickerAdapter(this, MyColorUtil.getFileColorList(this), defaultColor,
            object : ColorPickerListener {
                override fun onItemClickListener(color: Int) {
                    // 特に何もしない
                }
            }
        )

        colorRecycler.layoutManager = WrapContentLinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false)
        colorRecycler.adapter = colorAdapter

        val editTitle = dialogLayout.findViewById<AppCompatEditText>(R.id.edit_title)

        val radioAddStart = dialogLayout.findViewById<AppCompatRadioButton>(R.id.radio_add_start)
        val radioAddTabFront = dialogLayout.findViewById<AppCompatRadioButton>(R.id.radio_add_tab_front)
        val radioAddTabBack = dialogLayout.findViewById<AppCompatRadioButton>(R.id.radio_add_tab_back)
        val radioAddEnd = dialogLayout.findViewById<AppCompatRadioButton>(R.id.radio_add_end)

        // Captured when the dialog is built, and used as both timestamps of the new file.
        val nowTime = System.currentTimeMillis()
        builder.setPositiveButton(R.string.dialog_button_ok) { _, _ ->

            val addOrder = when {
                radioAddStart.isChecked -> 0 // メインリストの先頭に追加
                radioAddTabFront.isChecked -> if (currentPage > 0) currentPage else 0 // タブの１つ前
                radioAddTabBack.isChecked -> if (currentPage < fileList.size) currentPage + 1 else currentPage // タブの１つ後
                radioAddEnd.isChecked -> fileList.size // メインリストの最後尾に追加
                else ->  0
            }

            val fileData = if (fileKind == MySOH.FILE_KIND_NOTE) {
                FileData(
                    0, MySOH.FILE_ID_HOME, MySOH.FILE_KIND_NOTE,
                    if (editTitle.text.toString().isEmpty()) getString(R.string.text_new_note) else editTitle.text.toString(),
                    nowTime,
                    nowTime,
                    colorAdapter.getSelectedColor(),
                    MySOH.EDIT_LOCK_OFF, "", MySOH.FAVORITE_OFF, 0, MySOH.EDIT_FLG_ON,
                    addOrder // タブの表示位置
                )
            } else {
                FileData(
                    0, MySOH.FILE_ID_HOME, MySOH.FILE_KIND_CHECK,
                    if (editTitle.text.toString().isEmpty()) getString(R.string.text_new_check_list) else editTitle.text.toString(),
                    nowTime,
                    nowTime,
                    colorAdapter.getSelectedColor(),
                    MySOH.EDIT_LOCK_OFF, "", MySOH.FAVORITE_OFF, 0, MySOH.EDIT_FLG_ON,
                    addOrder // タブの表示位置
                )
            }

            // データベースに保存して、新しく編集対象リストに追加した結果を受け取る
            val result = SQLUtil.createFileForEditing(applicationContext, fileData, addOrder)
            // A null result means the file was not created for editing; nothing is added and no
            // editor opens.
            if (result != null) {
                fileList.add(addOrder, fileData)
                // The map is keyed by fileData._id as read after createFileForEditing has run.
                contentsMap[fileData._id] = result

                contentsAdapter.notifyDataSetChanged()
                SQLUtil.saveTabOrder(applicationContext, fileList)

                viewPager.setCurrentItem(addOrder)

                // currentPage is read back from the pager instead of being set to addOrder, so it
                // matches the item the pager actually shows.
                currentPage = viewPager.currentItem
                tabAdapter.setItemPosition(viewPager.currentItem)
                tabAdapter.notifyDataSetChanged()

                // 追加の場合はすぐに編集画面を開くようにする
                if (fileData.fileKind == MySOH.FILE_KIND_NOTE) {
                    // ノートの編集画面に移動する
                    val intent = Intent(this@MainActivity, EditNoteActivity::class.java)
                    intent.putExtra(MyConst.BUNDLE_FILE_ID, fileData._id)
                    startActivity(intent)
                } else {
                    // チェックリストの編集画面に移動する
                    val intent = Intent(this@MainActivity, EditCheckListActivity::class.java)
                    intent.putExtra(MyConst.BUNDLE_FILE_ID, fileData._id)
                    startActivity(intent)
                }

                SPUtil.setShowTabFileId(applicationContext, fileData._id)
            }
        }
        builder.setNegativeButton(R.string.dialog_button_cancel, null)
        builder.show()
    }

    // Flips the lock flag of the shown file, updates the button, stores the flag and rebinds only
    // that page.
    private fun changeLock() {
        val data = fileList[currentPage]

        data.editLock = if (data.editLock == MySOH.EDIT_LOCK_OFF) MySOH.EDIT_LOCK_ON else MySOH.EDIT_LOCK_OFF
        changeLockButton(data)

        // データベースを更新し、アダプタへ変更を通知する
        SQLUtil.updateLock(this, data)
        contentsAdapter.notifyItemChanged(currentPage)
    }

    private fun changeLockButton(fileData: FileData) {
        if (fileData.editLock == MySOH.EDIT_LOCK_OFF) {
            buttonLock.startAnimation(animLockOff)
            buttonLock.setImageResource(R.drawable.ic_lock_open_black_24dp)
        } else {
            buttonLock.startAnimation(animLockOn)
            buttonLock.setImageResource(R.drawable.ic_lock_black_24dp)
        }
    }

    // Returns early when there is nothing to close. The "don't show again" box starts unchecked
    // each time and is only read when OK is pressed, so cancelling never turns off the
    // confirmation.
    private fun showCloseConfDialog() {

        if (fileList.size == 0) return

        val builder = AlertDialog.Builder(this)

        builder.setTitle(R.string.dialog_title_confirm)

        val dialogLayoutView = LayoutInflater.from(this).inflate(R.layout.dialog_show_again_message, null)
        builder.setView(dialogLayoutView)
        dialogLayoutView.findViewById<AppCompatTextView>(R.id.text_message).setText(R.string.message_close_selected_note)
        val showAgainCheck = dialogLayoutView.findViewById<AppCompatCheckBox>(R.id.check_not_show_again)
        showAgainCheck.isChecked = false

        builder.setPositiveButton(R.string.dialog_button_ok) { _, _ ->
            closeNote()

            // もう表示しないがチェックされている場合は設定を保存
            if (showAgainCheck.isChecked) {
                SPUtil.setShowCloseDialog(applicationContext, false)
            }

        }

        builder.setNegativeButton(R.string.dialog_button_cancel, null)
        builder.show()
    }

    // Saves and closes the shown file, then selects the tab to its left. For example, closing
    // index 2 of [A, B, C] shows B at 1, and closing index 0 shows the former B at 0. The tab
    // order is saved without the closed file.
    private fun closeNote() {

        if (fileList.size == 0) return

        val data = fileList[currentPage]

        // データベースに編集内容を保存
        SQLUtil.saveEditNote(applicationContext, contentsMap[data._id], fileList[currentPage])
        // データベース上でファイルを閉じる
        SQLUtil.closeNotes(applicationContext, data)

        // データを削除して画面を更新する

        // 削除によって選択するアイテムを決定する
        var active = -1
        for ((i, fileData) in fileList.withIndex()) {
            if (fileData == data) { // 表示中のファイルと一致するもの
                active = i
                break
            }
        }

        // 削除後に選択するアイテムのインデックスを設定する
        currentPage = if (active > 0) {
            active - 1
        } else {
            0
        }

        contentsMap.remove(data._id)
        fileList.remove(data)
        SQLUtil.saveTabOrder(applicationContext, fileList)

        tabAdapter.setItemPosition(currentPage)
        tabAdapter.notifyDataSetChanged()
        contentsAdapter.notifyDataSetChanged()
        viewPager.setCurrentItem(currentPage)

        // The shown id is only updated while tabs remain; with none left, the stored id is left
        // unchanged.
        if (fileList.size > 0) {
            SPUtil.setShowTabFileId(applicationContext, fileList[currentPage]._id)
        }

        setTitleText()
    }

    // Shows the 1-based position, the count and the file name inside the MyConst.HTML_BOLD format;
    // for example, currentPage 1 of 5 tabs gives "2/5 " followed by the name. The result is parsed
    // as HTML.
    internal fun setTitleText() {
        if (fileList.size == 0 || currentPage == -1) {
            textTitle.text = ""
        } else {
            val text = String.format(MyConst.HTML_BOLD, "${currentPage + 1}/${fileList.size} ${fileList[currentPage].fileName}")
            @Suppress("DEPRECATION")
            textTitle.text = HtmlCompat.fromHtml(text, HtmlCompat.FROM_HTML_MODE_COMPACT)
        }
    }

    override fun onChangePageListener(page: Int, itemData: FileData) {
        Log.d("aaa", "onChangePageListener")
        // Rebinds every page, posted so it runs after the adapter's current call returns.
        viewPager.post{ contentsAdapter.notifyDataSetChanged() }
    }

    override fun onTabClickListener(itemData: FileData, position: Int) {
        // Jumps without animation; onPageSelected then updates currentPage, the tabs and the
        // title.
        viewPager.setCurrentItem(position, false)
    }
}
