/*
 * Edits one checklist note chosen by a file id argument: onCreate loads the note record and its
 * items, and the view shows the items in a RecyclerView with drag reordering, a title field and
 * dialogs to add, edit and delete items. Every edit writes a new time into fileData.updateTime.
 * onPause compares that time with the one kept in originalFileData, saves the note when they
 * differ, and then refreshes the widgets if one of them shows this file. The item list is a single
 * mutable list shared with the adapter, so every change is made on it in place and then reported
 * to the adapter.
 */
package jp.sn.alonesoft.tabnote2.fragment

import android.content.Context
import android.content.DialogInterface
import android.os.Build
import android.os.Bundle
import android.os.VibrationEffect
import android.os.Vibrator
import android.text.Editable
import android.text.TextWatcher
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.Button
import android.widget.ListView
import android.widget.RadioGroup

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.AppCompatEditText
import androidx.appcompat.widget.AppCompatImageButton
import androidx.appcompat.widget.AppCompatRadioButton
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.ItemTouchHelper
import androidx.recyclerview.widget.RecyclerView

import com.google.android.material.floatingactionbutton.FloatingActionButton

import java.util.Collections

import jp.sn.alonesoft.tabnote2.R
import jp.sn.alonesoft.tabnote2.activity.LONG_TAP_PATTERN
import jp.sn.alonesoft.tabnote2.adapter.CheckListAdapter
import jp.sn.alonesoft.tabnote2.adapter.DialogMenuAdapter
import jp.sn.alonesoft.tabnote2.adapter.WrapContentLinearLayoutManager
import jp.sn.alonesoft.tabnote2.constant.MyConst
import jp.sn.alonesoft.tabnote2.dataclass.CheckItemData
import jp.sn.alonesoft.tabnote2.dataclass.CheckListData
import jp.sn.alonesoft.tabnote2.dataclass.DialogMenuData
import jp.sn.alonesoft.tabnote2.dataclass.FileData
import jp.sn.alonesoft.tabnote2.db.MySOH
import jp.sn.alonesoft.tabnote2.listener.CheckItemListener
import jp.sn.alonesoft.tabnote2.util.MyUtil
import jp.sn.alonesoft.tabnote2.util.SQLUtil

/**
 * Implements CheckItemListener so that CheckListAdapter, which receives this fragment as its
 * listener, can report row clicks and menu-button clicks back to it.
 */
class EditCheckListFragment : Fragment(), CheckItemListener {

    private lateinit var fileData: FileData
    /**
     * Holds the last saved time. Only its updateTime is read, in onPause, and it is moved forward
     * after each save.
     */
    private lateinit var originalFileData: FileData
    /**
     * checkItemData here is the same list object given to the adapter, so code that changes items
     * must change this list and never replace it.
     */
    private lateinit var checkListData: CheckListData
    private lateinit var recyclerView: RecyclerView
    private lateinit var adapter: CheckListAdapter
    private lateinit var buttonAdd: FloatingActionButton
    private lateinit var buttonBack: AppCompatImageButton
    private lateinit var editTitle: AppCompatEditText
    private lateinit var vibrator: Vibrator
    /**
     * The menu dialog that is currently open, or null when none is open. The dismiss listener and
     * the item click handler both reset it.
     */
    private var showDialog: AlertDialog? = null


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val fileId: Int? = arguments?.getInt(MyConst.BUNDLE_FILE_ID)
        // The fragment needs a BUNDLE_FILE_ID argument, and the file must exist. If getFileData
        // returns null, onCreate throws, and if there are no arguments, fileId!! fails.
        fileData = SQLUtil.getFileData(context!!, fileId!!) ?: throw Exception()
        // A separate object, so later edits to fileData do not change the saved time used for the
        // dirty check.
        originalFileData = fileData.copy()
        checkListData = SQLUtil.getCheckListItemData(context!!, fileId)
        vibrator = context!!.getSystemService(Context.VIBRATOR_SERVICE) as Vibrator

    }


    override fun onCreateView(
            inflater: LayoutInflater, container: ViewGroup?,
            savedInstanceState: Bundle?
    ): View? {
        val v: View = inflater.inflate(R.layout.fragment_check_list, container, false)

        buttonAdd = v.findViewById(R.id.fab_add_check_item)
        buttonAdd.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View) {
                showAddCheckListItemDialog(null, fileData)
            }
        })

        recyclerView = v.findViewById(R.id.check_recycler)
        recyclerView.layoutManager = WrapContentLinearLayoutManager(context, RecyclerView.VERTICAL, false)
        // The adapter is given checkListData.checkItemData itself, not a copy, so swaps, inserts
        // and removals on that list show up once the adapter is notified.
        adapter = CheckListAdapter(context!!, checkListData.checkItemData, false,this)
        recyclerView.adapter = adapter

        buttonBack = v.findViewById(R.id.button_back)
        buttonBack.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View) {
                activity?.finish()
            }
        })

        editTitle = v.findViewById(R.id.edit_title)
        // The text is set before the watcher is added, so filling in the stored name does not mark
        // the note as changed.
        editTitle.setText(fileData.fileName)
        editTitle.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(p0: Editable?) {
            }

            override fun beforeTextChanged(p0: CharSequence?, p1: Int, p2: Int, p3: Int) {
            }

            // Each keystroke copies the title into fileData and stamps updateTime, which marks the
            // note to be saved on the next onPause.
            override fun onTextChanged(p0: CharSequence?, p1: Int, p2: Int, p3: Int) {
                fileData.updateTime = System.currentTimeMillis()
                fileData.fileName = p0.toString()
            }
        })

        // The ItemTouchHelper is also added as an item decoration (see below), so a nonzero count
        // means a helper is already attached and a second one is not added.
        if (recyclerView.itemDecorationCount == 0) {
            val callback = object : ItemTouchHelper.Callback() {
                override fun getMovementFlags(p0: RecyclerView, p1: RecyclerView.ViewHolder): Int {
                    // Only vertical dragging is allowed. No swipe directions are set, and
                    // isItemViewSwipeEnabled returns false.
                    return ItemTouchHelper.Callback.makeFlag(ItemTouchHelper.ACTION_STATE_DRAG,
                            ItemTouchHelper.DOWN or ItemTouchHelper.UP)
                }

                override fun onMove(
                        p0: RecyclerView,
                        p1: RecyclerView.ViewHolder,
                        p2: RecyclerView.ViewHolder
                ): Boolean {
                    Log.d("aaaa", "オンムーブ")
                    // ItemTouchHelper calls this each time the dragged row passes another row. For
                    // example, a drag from row 0 to row 2 that arrives as moves 0→1 and then 1→2
                    // swaps the list entries twice, so the dragged item ends at index 2 and the
                    // other two each move up one place.
                    val fromPos = p1.adapterPosition
                    val toPos = p2.adapterPosition

                    // swap data item
                    Collections.swap(checkListData.checkItemData, fromPos, toPos)
                    // swap move view items
                    p0.adapter?.notifyItemMoved(fromPos, toPos)

                    return true
                }

                override fun onSwiped(p0: RecyclerView.ViewHolder, p1: Int) {
                    Log.d("aaaa", "オンスワイプ")
                }

                // This vibrates every time ItemTouchHelper asks the question, then keeps the
                // default answer, so a long press still starts a drag.
                override fun isLongPressDragEnabled(): Boolean {
                    // VibrationEffect exists only from API 26. Older devices use the deprecated
                    // pattern call. In both calls, -1 means the pattern plays once and does not
                    // repeat.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                        vibrator.vibrate(
                                VibrationEffect.createWaveform(
                                        LONG_TAP_PATTERN,
                                        -1
                                )
                        )
                    } else {
                        @Suppress("DEPRECATION")
                        vibrator.vibrate(LONG_TAP_PATTERN, -1)
                    }
                    return super.isLongPressDragEnabled()
                }

                override fun isItemViewSwipeEnabled(): Boolean = false

                // Called when a drag or press ends. It rebinds all rows and stamps updateTime, so
                // the new order is saved on pause even if no move happened.
                override fun clearView(
                        p0: RecyclerView,
                        p1: RecyclerView.ViewHolder
                ) {
                    super.clearView(p0, p1)
                    Log.d("aaaa", "クリアビュー")
                    p0.adapter?.notifyDataSetChanged()

                    fileData.updateTime = System.currentTimeMillis()

                }



            }
            // attachToRecyclerView sets up the touch handling. Adding the helper as a decoration
            // is what the itemDecorationCount guard above checks for.
            ItemTouchHelper(callback).run {
                attachToRecyclerView(recyclerView)
                recyclerView.addItemDecoration(this)
            }
        }

        return v

    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
    }

    /**
     * Reloads the items from the database each time the fragment starts. Because onPause saves
     * changed data first, coming back shows the stored order.
     */
    override fun onStart() {
        super.onStart()
        updateList()

    }

    override fun onPause() {
        super.onPause()
        // An empty title is replaced with the default new-list name whether or not anything else
        // changed.
        if(fileData.fileName.isEmpty()){
            fileData.fileName = getString(R.string.text_new_check_list)
        }

        // Any edit writes a new time into fileData.updateTime, so a difference from the stored
        // time means there are unsaved changes.
        if(originalFileData.updateTime != fileData.updateTime){
            Log.d("aaa", "チェックリスト保存")
            fileData.updateTime = System.currentTimeMillis()

            SQLUtil.saveEditNote(context!!, checkListData, fileData)
            // Moving the stored time forward means a later pause with no new edits does not save
            // again.
            originalFileData.updateTime = fileData.updateTime

            //ウィジェットのアップデート
            val ids: ArrayList<Int> = MyUtil.getWidgetFileIdList(context!!)
            // The widget refresh runs only when this file's id is in the list returned by
            // getWidgetFileIdList.
            if(ids.contains(fileData._id)){
                //ウィジットのアップデート実施
                MyUtil.updateWidget(context!!)
            }
        }
    }

    //リストを更新
    private fun updateList(){
        // The list is emptied in place and then refilled, because the adapter keeps a reference to
        // this exact list object.
        while(checkListData.checkItemData.size > 0){
            checkListData.checkItemData.removeAt(0)
        }
        val storedData: CheckListData = SQLUtil.getCheckListItemData(context!!, fileData._id)
        checkListData.checkItemData.addAll(storedData.checkItemData)
        adapter.notifyDataSetChanged()

    }

    /**
     * Builds a menu with two entries, edit and delete. A click is matched to an action by
     * comparing its title with the same string resources.
     */
    private fun showCheckListMenuDialog(contentsData: CheckListData, itemPosition: Int, itemData: CheckItemData) {
        val builder = AlertDialog.Builder(context!!)
        builder.setTitle(R.string.dialog_title_menu)
        // the layout root is the list itself
        val listView: ListView = LayoutInflater.from(context)
                .inflate(R.layout.dialog_menu_layout, null) as ListView
        builder.setView(listView)

        //アイテムリスト作成
        val menuList: ArrayList<DialogMenuData> = ArrayList()
        var resId: Int
        var menuTitle: String


        //アイテムを編集
        run {
            menuTitle = context!!.getString(R.string.dialog_title_edit_check_list_item)
            resId = R.drawable.ic_edit_black_24dp
            val menuItem = DialogMenuData(menuTitle, resId)
            menuList.add(menuItem)
        }

        //アイテムを削除
        run {
            menuTitle = context!!.getString(R.string.text_delete)
            resId = R.drawable.ic_delete_black_24dp
            val menuItem = DialogMenuData(menuTitle, resId)
            menuList.add(menuItem)
        }

        val adapter = DialogMenuAdapter(context, menuList)
        adapter.setDisplayIcon(true)
        listView.adapter = adapter

        //項目をクリック
        listView.onItemClickListener = object : AdapterView.OnItemClickListener {
            override fun onItemClick(p0: AdapterView<*>, p1: View?, position: Int, p3: Long) {
                //開いているダイアログを閉じる
                if(showDialog != null){
                    showDialog!!.dismiss()
                }
                showDialog = null

                val item = p0.getItemAtPosition(position) as DialogMenuData
                menuTitle = item.menuTitle
                // Because the action is chosen by comparing titles, the edit and delete strings
                // must be different from each other.
                if(menuTitle == context!!.getString(R.string.dialog_title_edit_check_list_item)){
                    //アイテムを編集
                    showEditCheckListTextDialog(itemPosition, itemData)
                }
                else if(menuTitle == context!!.getString(R.string.text_delete)){
                    //アイテムを削除
                    val index: Int = contentsData.checkItemData.indexOf(itemData)


                    contentsData.checkItemData.removeAt(index)
                    recyclerView.adapter?.notifyItemRemoved(index)
                    fileData.updateTime = System.currentTimeMillis()
                }

                //ダイアログを閉じる
                if(showDialog != null){
                    showDialog!!.dismiss()
                }
                showDialog = null
            }
        }

        // ダイアログが閉じられる際に呼ばれるリスナーを登録します。
        builder.setOnDismissListener(object : DialogInterface.OnDismissListener {
            override fun onDismiss(p0: DialogInterface?) {
                showDialog = null
            }})

        builder.setPositiveButton(R.string.dialog_button_close, null)
        // The reference is kept so that the item click handler can close this dialog.
        showDialog = builder.show()

    }

    /**
     * Reuses the add-item layout and hides its position radio group, because editing keeps the
     * item where it is.
     */
    private fun showEditCheckListTextDialog(itemPosition: Int, itemData: CheckItemData){
        val builder = AlertDialog.Builder(context!!)
        val view: View = LayoutInflater.from(context)
                .inflate(R.layout.dialog_edit_check_item, null)
        builder.setTitle(R.string.dialog_title_edit_check_list_item)
        builder.setView(view)

        val editTitle: AppCompatEditText = view.findViewById(R.id.edit_check_item_title)
        editTitle.setText(itemData.textBody)
        val groupPosition: RadioGroup = view.findViewById(R.id.group_position)
        groupPosition.visibility = View.GONE

        builder.setPositiveButton(R.string.dialog_button_ok, object : DialogInterface.OnClickListener {
            override fun onClick(p0: DialogInterface?, p1: Int) {
                // Changes the item object in place. itemPosition is the row that was reported when
                // the menu was opened.
                itemData.textBody = editTitle.text.toString()
                recyclerView.adapter?.notifyItemChanged(itemPosition)
                fileData.updateTime = System.currentTimeMillis()

            }})
        builder.setNegativeButton(R.string.dialog_button_cancel, null)
        builder.show()
    }

    /**
     * addIndex is shared by the radio listeners and both buttons and lives as long as this dialog.
     * Only a null checkItemData leads to an insert, and the one caller passes null together with
     * fileData.
     */
    private fun showAddCheckListItemDialog(checkItemData: CheckItemData?, itemData: FileData){
        var addIndex = 0
        val builder = AlertDialog.Builder(context!!)
        val view: View = LayoutInflater.from(context)
                .inflate(R.layout.dialog_edit_check_item, null)
        builder.setTitle(R.string.dialog_title_add_check_list_item)
        builder.setView(view)

        val editTitle: AppCompatEditText = view.findViewById(R.id.edit_check_item_title)
        val radioAddTop: AppCompatRadioButton = view.findViewById(R.id.radio_add_top)
        val radioAddBottom: AppCompatRadioButton = view.findViewById(R.id.radio_add_bottom)
        radioAddTop.setOnCheckedChangeListener { buttonView, isChecked ->
            if(isChecked){
                addIndex = 0
            }
        }
        radioAddBottom.setOnCheckedChangeListener { buttonView, isChecked ->
            if(isChecked){
                // The size is read at the moment the radio button is checked. For example, with 3
                // items, the next item goes in at index 3, which is the end of the list.
                addIndex = checkListData.checkItemData.size
            }
        }
        // Checking the button here runs the listener above, so by default addIndex starts at the
        // current size.
        radioAddBottom.isChecked = true

        builder.setPositiveButton(R.string.dialog_button_ok, object : DialogInterface.OnClickListener {
            override fun onClick(p0: DialogInterface?, p1: Int) {
                //追加
                if(editTitle.text?.isNotEmpty() == true){
                    if(checkItemData == null){
                        val newItemData = CheckItemData(editTitle.text.toString(), MySOH.CHECK_OFF)
                        checkListData.checkItemData.add(addIndex, newItemData)
                        fileData.updateTime = System.currentTimeMillis()

                        adapter.notifyItemInserted(addIndex)
                    }
                    itemData.updateTime = System.currentTimeMillis()

                }

            }})
        builder.setNegativeButton(R.string.dialog_button_cancel, null)
        // The listener is null here and is replaced after show(), so pressing this button adds an
        // item without closing the dialog.
        builder.setNeutralButton(R.string.dialog_button_check_item_next, null)
        val alertDialog: AlertDialog = builder.show()

        // getButton returns the button only after show() has built the dialog.
        val neutralButton: Button = alertDialog.getButton((DialogInterface.BUTTON_NEUTRAL))
        neutralButton.setOnClickListener(object : View.OnClickListener{
            override fun onClick(p0: View?) {
                if(editTitle.text?.isNotEmpty() == true){
                    //追加
                    if(checkItemData == null){
                        val newItemData = CheckItemData(editTitle.text.toString(), MySOH.CHECK_OFF)
                        checkListData.checkItemData.add(addIndex, newItemData)
                        fileData.updateTime = System.currentTimeMillis()

                        adapter.notifyItemInserted(addIndex)
                    }
                    itemData.updateTime = System.currentTimeMillis()
                    //ここも数値用意しておいて、追加したあと1つずらす
                    addIndex++
                    editTitle.setText("")
                }

            }
        })


    }

    private fun execAddItem(){
    }

    /**
     * Adapter callback for a row click: it redraws row p and stamps updateTime, so the change is
     * saved on pause.
     */
    override fun onItemClickListener(p: Int, itemData: CheckItemData) {
        recyclerView.adapter?.notifyItemChanged(p)
        fileData.updateTime = System.currentTimeMillis()
    }

    /**
     * Adapter callback for a row's menu button: it opens the edit/delete menu for that item.
     */
    override fun onMenuButtonClickListener(p: Int, itemData: CheckItemData) {
        showCheckListMenuDialog(checkListData, p, itemData)
    }


}
