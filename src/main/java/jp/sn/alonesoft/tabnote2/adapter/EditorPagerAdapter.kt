/*
 * Drives a RecyclerView pager in which each page shows the contents of one FileData, found in
 * contentsMap by the file's _id. getItemViewType picks a layout from the contents type, and
 * onCreateViewHolder inflates the matching holder. onBindViewHolder fills that holder. For a
 * NoteData it sets up a MyRichView; for a CheckListData it builds a nested list with
 * CheckListAdapter. Callbacks and the AlertDialogs that edit, delete or add check items write
 * straight into the shared NoteData, CheckListData and FileData objects. Note text changes, item
 * clicks and additions also set the owning FileData's updateTime to the current time in
 * milliseconds.
 */
package jp.sn.alonesoft.tabnote2.adapter

import android.content.Context
import android.content.DialogInterface
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.ListView
import android.widget.TextView

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.AppCompatEditText
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.google.android.material.floatingactionbutton.FloatingActionButton

import java.util.ArrayList
import java.util.HashMap

import jp.sn.alonesoft.tabnote2.R
import jp.sn.alonesoft.tabnote2.constant.MyConst
import jp.sn.alonesoft.tabnote2.dataclass.CheckItemData
import jp.sn.alonesoft.tabnote2.dataclass.CheckListData
import jp.sn.alonesoft.tabnote2.dataclass.ContentsData
import jp.sn.alonesoft.tabnote2.dataclass.DialogMenuData
import jp.sn.alonesoft.tabnote2.dataclass.FileData
import jp.sn.alonesoft.tabnote2.dataclass.NoteData
import jp.sn.alonesoft.tabnote2.db.MySOH
import jp.sn.alonesoft.tabnote2.listener.CheckItemListener
import jp.sn.alonesoft.tabnote2.listener.EditFileListener
import jp.sn.alonesoft.tabnote2.myview.MyRichView
import jp.sn.alonesoft.tabnote2.myview.RichEditor
import jp.sn.alonesoft.tabnote2.util.MyColorUtil
import jp.sn.alonesoft.tabnote2.util.SPUtil

/**
 * The adapter keeps the caller's list and map rather than copies of them. Pages index values by
 * position, so any change made to values from outside needs a matching notify call on this
 * adapter.
 */
class EditorPagerAdapter(private val context: Context
                         , private val values: ArrayList<FileData>
                         , private val contentsMap: HashMap<Int, ContentsData>
                         , private val listener: EditFileListener) : RecyclerView.Adapter<EditorPagerAdapter.ViewHolder>() {

    private var textMode = MyConst.EDITOR_TEXT_MODE_NORMAL
    /**
     * These are the two view-type codes shared by getItemViewType and onCreateViewHolder. Any code
     * other than viewTypeNote produces a check-list holder.
     */
    private val viewTypeNote = 0
    private val viewTypeCheck = 1

    private var itemPosition = -1

    /**
     * Only a NoteData entry gives the note type. A CheckListData entry, or no entry at all for the
     * _id, gives the check type. For example, with values [A(_id=3), B(_id=7)] and contentsMap {3:
     * NoteData, 7: CheckListData}, the types are 0 and 1.
     */
    override fun getItemViewType(position: Int): Int {
        return if (contentsMap[values[position]._id] is NoteData) viewTypeNote else viewTypeCheck
    }

    /**
     * ViewHolderのコンテインクラス
     *
     */
    open class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView)

    /**
     * NoteのViewHolderです
     *
     */
    class ViewHolderNote(itemView: View) : ViewHolder(itemView) {
        val base: View = itemView
        /** メモエディタです*/
        val richView = itemView.findViewById<MyRichView>(R.id.rich_view)
        /** デバッグ用途のPreviewビューです(通常は非表示)*/
        val preview = itemView.findViewById<TextView>(R.id.text_debug_preview)
        val buttonAdd = itemView.findViewById<FloatingActionButton>(R.id.fab_add_check_item)
    }

    /**
     *リスト表示のViewHolderです
     */
    class ViewHolderCheck(itemView: View) : ViewHolder(itemView) {
        val base: View = itemView
        /** チェックリスト編集時のRecyclerView*/
        val recyclerView = itemView.findViewById<RecyclerView>(R.id.check_recycler)
        val buttonAdd = itemView.findViewById<FloatingActionButton>(R.id.fab_add_check_item)
    }

    /**
     * The view is inflated with attachToRoot false because the RecyclerView attaches it itself.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        Log.d("aaa","onCreateViewHolder")
        return if (viewType == viewTypeNote) {
            val view =  LayoutInflater.from(parent.context).inflate(R.layout.item_editor_pager_note, parent, false)
            ViewHolderNote(view)
        }else {
            val view =  LayoutInflater.from(parent.context).inflate(R.layout.item_editor_pager_check, parent, false)
            ViewHolderCheck(view)
        }
    }

    override fun getItemCount(): Int {
        return values.size
    }

    /**
     * The holder type was chosen from the contents type in getItemViewType. If contentsData is
     * null, or its type no longer matches the holder, neither branch runs and nothing is bound.
     */
    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        Log.d("aaa","onBindViewHolder")
        val itemData = values[position]

        val contentsData = contentsMap[itemData._id]

        textMode = SPUtil.getEditorTextMode(context)

        if (contentsData is NoteData && holder is ViewHolderNote) {
            Log.d("aaa","onBindViewHolder：Note")
            // Font size is read from preferences on every bind, so a changed setting shows up when
            // pages are rebound.
            holder.richView.content.setEditorFontSize(SPUtil.getEditorTextSize(context))
                    .setEditorPadding(4, 0, 4, 0)
            holder.richView.content.setHtml(contentsData.textBody)
            holder.richView.cancelButton.setText(context.getString(R.string.dialog_button_cancel))
            holder.richView.confirmButton.setText(context.getString(R.string.dialog_button_ok))
            // The rich view's own confirm and cancel area is hidden, although its button labels
            // are still set above.
            holder.richView.buttonArea.visibility = View.GONE

            // Every text change is written back into the shared NoteData and the debug preview,
            // and it marks the file as updated.
            holder.richView.content.setOnTextChangeListener(object : RichEditor.OnTextChangeListener {
                override fun onTextChange(s: String) {
                    contentsData.textBody = s
                    holder.preview.text = s
                    itemData.updateTime = System.currentTimeMillis()
                }
            })
            // Input is turned off after the listener is attached. The background comes from the
            // light-theme editor colour resource.
            holder.richView.content.setInputEnabled(false)
            holder.richView.content.setEditorBackgroundColor(MyColorUtil.getColorFromResources(
                    context,
                    R.color.theme_light_editor_default_background)
            )


            // The preview stays hidden but is kept in sync with the note's HTML body.
            holder.preview.visibility = View.GONE
            holder.preview.text = contentsData.textBody
        } else if (contentsData is CheckListData && holder is ViewHolderCheck) {
            // Holders are reused across pages, so the layout manager and adapter are cleared and
            // rebuilt. This stops a recycled holder from keeping the previous page's list.
            holder.recyclerView.layoutManager = null
            holder.recyclerView.layoutManager = WrapContentLinearLayoutManager(context, LinearLayoutManager.VERTICAL, false)
            holder.recyclerView.adapter = null

            // The nested adapter gets this list's checkItemData and true as its third argument.
            // Its callbacks close over this holder, contentsData and itemData.
            val checkListAdapter = CheckListAdapter(context
                    , contentsData.checkItemData
                    , true, object : CheckItemListener {
                override fun onMenuButtonClickListener(position: Int, itemData: CheckItemData) {
                    // メニュー表示
                    showCheckListMenuDialog(holder, contentsData, position, itemData)
                }

                // Only the clicked row is redrawn, then the file's updateTime is refreshed.
                override fun onItemClickListener(position: Int, checkItemData: CheckItemData) {
                    holder.recyclerView.adapter?.notifyItemChanged(position)
                    itemData.updateTime = System.currentTimeMillis()
                }
            })

            holder.recyclerView.adapter = checkListAdapter

            holder.buttonAdd.setOnClickListener(object : View.OnClickListener{
                override fun onClick(v: View?) {
                    // The dialog does not block; its OK handler adds the item and refreshes the list.
                    showAddCheckListItemDialog(contentsData, null, itemData, checkListAdapter)
                }
            })
            // The button is hidden right after its click listener is set, so the add dialog opens
            // only if the button is made visible somewhere else.
            holder.buttonAdd.visibility = View.GONE
        }
    }

    override fun onDetachedFromRecyclerView(recyclerView: RecyclerView) {
        super.onDetachedFromRecyclerView(recyclerView)
        Log.d("aaa","onDetachedFromRecyclerView")
    }

    override fun onViewRecycled(holder: ViewHolder) {
        super.onViewRecycled(holder)
    }

    override fun onAttachedToRecyclerView(recyclerView: RecyclerView) {
        super.onAttachedToRecyclerView(recyclerView)
        Log.d("aaa","onAttachedToRecyclerView")
    }

    /**
     * Shows a two-entry menu, edit and delete, for one check item. The item's position at the time
     * of the click is passed on to the edit dialog.
     */
    private fun showCheckListMenuDialog(holder: ViewHolder
                                        , contentsData: CheckListData
                                        , position: Int
                                        , itemData: CheckItemData) {
        val builder = AlertDialog.Builder(context)
        builder.setTitle(R.string.dialog_title_menu)
        val view = LayoutInflater.from(context).inflate(R.layout.dialog_menu_layout, null) as ListView
        builder.setView(view)

        val menuList = ArrayList<DialogMenuData>()
        menuList.add(DialogMenuData(context.getString(R.string.dialog_title_edit_check_list_item), R.drawable.ic_edit_black_24dp))
        menuList.add(DialogMenuData(context.getString(R.string.text_delete), R.drawable.ic_delete_black_24dp))
        val menuAdapter = DialogMenuAdapter(context, menuList)
        menuAdapter.setDisplayIcon(true)
        view.adapter = menuAdapter
        view.onItemClickListener = object : AdapterView.OnItemClickListener {
            override fun onItemClick(parent: AdapterView<*>?, clickedView: View?, menuPosition: Int, id: Long) {
                showDialog?.dismiss()
                showDialog = null

                // Entries are told apart by comparing the displayed title with the string
                // resources, not by menuPosition. If the two titles were equal, edit would always
                // win.
                val item = parent?.getItemAtPosition(menuPosition) as DialogMenuData
                val itemTitle = item.menuTitle

                if (itemTitle == context.getString(R.string.dialog_title_edit_check_list_item)) {
                    showEditCheckListTextDialog(holder, position, itemData)
                } else if (itemTitle == context.getString(R.string.text_delete)) {
                    // indexOf uses equals, so if several items are equal, the first match is the
                    // one removed.
                    val index = contentsData.checkItemData.indexOf(itemData)
                    contentsData.checkItemData.removeAt(index)

                    if (holder is EditorPagerAdapter.ViewHolderCheck) {
                        // notifyItemRemoved uses the index just removed, so the nested list
                        // animates only that row.
                        holder.recyclerView.adapter?.notifyItemRemoved(index)
                    }
                }

                showDialog?.dismiss()
                showDialog = null
            }
        }

        // Only one menu dialog is tracked; the field is cleared when the new dialog closes.
        builder.setOnDismissListener(object : DialogInterface.OnDismissListener{
            override fun onDismiss(dialog: DialogInterface?) {
                showDialog = null
            }
        })

        // builder.show() returns the dialog, which is stored so the item click handler can close
        // the menu.
        showDialog = builder.show()

    }

    /**
     * This holds the menu dialog currently open. It is set in showCheckListMenuDialog and cleared
     * on item click and on dismiss.
     */
    private var showDialog: AlertDialog? = null

    /**
     * チェックリストアイテムの編集ダイアログ
     */
    private fun showEditCheckListTextDialog(holder: ViewHolder, position: Int, itemData: CheckItemData) {
        val builder = AlertDialog.Builder(context)
        val view = LayoutInflater.from(context).inflate(R.layout.dialog_edit_check_item, null)

        builder.setTitle(R.string.dialog_title_edit_check_list_item)
        builder.setView(view)

        val text = view.findViewById<AppCompatEditText>(R.id.edit_check_item_title)

        // The field is prefilled with the current text, so pressing OK without typing keeps the
        // text unchanged.
        text.setText(itemData.textBody)

        builder.setPositiveButton(R.string.dialog_button_ok, object : DialogInterface.OnClickListener{
            override fun onClick(dialog: DialogInterface?, which: Int) {
                itemData.textBody = text.text.toString()
                if (holder is ViewHolderCheck) {
                    holder.recyclerView.adapter?.notifyItemChanged(position)
                }
            }
        })

        // A null listener means cancel only closes the dialog, leaving itemData untouched.
        builder.setNegativeButton(R.string.dialog_button_cancel, null)
        builder.show()
    }


    /**
     * チェックリストアイテムの追加
     */
    private fun showAddCheckListItemDialog(contentsData: CheckListData
                                           , checkItemData: CheckItemData?
                                           , itemData: FileData
                                           , checkListAdapter: CheckListAdapter) {
        val builder = AlertDialog.Builder(context)
        val view = LayoutInflater.from(context).inflate(R.layout.dialog_edit_check_item, null)

        builder.setTitle(R.string.dialog_title_add_check_list_item)
        builder.setView(view)

        val text = view.findViewById<AppCompatEditText>(R.id.edit_check_item_title)

        builder.setPositiveButton(R.string.dialog_button_ok, object : DialogInterface.OnClickListener{
            override fun onClick(dialog: DialogInterface?, which: Int) {
                if (checkItemData == null) {
                    val title = text.text.toString()
                    // A new item always starts in the MySOH.CHECK_OFF state at the end of the
                    // list, followed by a full refresh of the nested adapter.
                    val checkData = CheckItemData(title, MySOH.CHECK_OFF)
                    contentsData.checkItemData.add(checkData)
                    checkListAdapter.notifyDataSetChanged()
                }
                // updateTime is set whenever OK is pressed, even when checkItemData is not null
                // and nothing is added.
                itemData.updateTime = System.currentTimeMillis()
            }
        })

        builder.show()
    }
}
