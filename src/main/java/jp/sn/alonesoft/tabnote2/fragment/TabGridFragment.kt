/*
 * Shows open notes as a three-column grid of cells that can be dragged to reorder them, and lets
 * each cell be opened, closed or deleted. The list values is handed to TabGridAdapter, and every
 * change to it here is followed by a notify call on that adapter. The list is refilled from
 * SQLUtil in onStart, and its current order is written back through SQLUtil.saveTabOrder in
 * onPause. The adapter reports cell taps through the TabGridListener methods. These lead to
 * SPUtil, to the confirmation or menu dialogs, and finally to closeNote or deleteFile, which
 * update the database and the list together.
 */
package jp.sn.alonesoft.tabnote2.fragment

import android.content.Context
import android.content.DialogInterface
import android.os.Build
import android.os.Bundle
import android.os.VibrationEffect
import android.os.Vibrator
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.ListView

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.AppCompatCheckBox
import androidx.appcompat.widget.AppCompatTextView
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.ItemTouchHelper
import androidx.recyclerview.widget.RecyclerView

import java.util.Collections

import jp.sn.alonesoft.tabnote2.R
import jp.sn.alonesoft.tabnote2.activity.LONG_TAP_PATTERN
import jp.sn.alonesoft.tabnote2.adapter.DialogMenuAdapter
import jp.sn.alonesoft.tabnote2.adapter.SpacesItemDecoration
import jp.sn.alonesoft.tabnote2.adapter.TabGridAdapter
import jp.sn.alonesoft.tabnote2.constant.MyConst
import jp.sn.alonesoft.tabnote2.dataclass.DialogMenuData
import jp.sn.alonesoft.tabnote2.dataclass.FileData
import jp.sn.alonesoft.tabnote2.listener.TabGridListener
import jp.sn.alonesoft.tabnote2.util.SPUtil
import jp.sn.alonesoft.tabnote2.util.SQLUtil

/**
 * Implements TabGridListener itself and passes this to the adapter, so the adapter's cell
 * callbacks are handled by the methods at the bottom of this class.
 */
class TabGridFragment : Fragment(), TabGridListener {
    /**
     * Holds the menu dialog opened by showMenuDialog while it is on screen, and is null otherwise;
     * the item click and the dismiss listener reset it.
     */
    private var showDialog: AlertDialog? = null

    // RecyclerView
    private lateinit var recyclerView: RecyclerView

    // リストアダプタ
    private lateinit var adapter: TabGridAdapter

    // データ配列
    private val values = ArrayList<FileData>()

    // バイブレータ
    private lateinit var vibrator: Vibrator

    /**
     * Sets up the lateinit vibrator, recyclerView and adapter, so updateList (called from onStart)
     * relies on this having run first.
     */
    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        val layout = inflater.inflate(R.layout.fragment_tab_grid, container, false)

        // activity!! throws if the fragment is not attached; the vibrator is used only by the
        // long-press handler below.
        vibrator = activity!!.getSystemService(Context.VIBRATOR_SERVICE) as Vibrator

        // Recycler Viewインスタンスを取得
        recyclerView = layout.findViewById(R.id.recycler_view)

        // アダプタを作成
        adapter = TabGridAdapter(context!!, values, this)

        // 作成したアダプタをRecycler Viewに登録
        recyclerView.adapter = adapter

        // レイアウトマネージャーを作成
        // コンストラクタの引数は、(Context, スパン数)
        recyclerView.layoutManager = GridLayoutManager(context, 3)

        // The first argument 3 matches the span count of the GridLayoutManager above, so the
        // spacing is computed per column of the same grid.
        recyclerView.addItemDecoration(SpacesItemDecoration(3, MyConst.FILE_GRID_SPACE_SIZE, false))

        // ItemTouchHelperの動作定義を作成
        val callback = object: ItemTouchHelper.Callback() {
            /**
             * スワイプやドラッグの操作の種類を設定
             * @param recyclerView RecyclerView
             * @param viewHolder ViewHolder
             */
            override fun getMovementFlags(recyclerView: RecyclerView, viewHolder: RecyclerView.ViewHolder): Int {
                // Cells in a grid can move sideways as well as up and down, so dragging is allowed
                // in all four directions, while a swipe value of 0 turns swiping off.
                val drag = ItemTouchHelper.UP or ItemTouchHelper.DOWN or ItemTouchHelper.START or ItemTouchHelper.END
                val swipe = 0

                // makeFlag shifts each direction set into the bits of its action state, and OR-ing
                // both gives ItemTouchHelper the full movement mask.
                return makeFlag(ItemTouchHelper.ACTION_STATE_DRAG, drag) or makeFlag(ItemTouchHelper.ACTION_STATE_SWIPE, swipe)
            }

            /**
             * ドラッグ時に動かす
             * @param recyclerView RecyclerView
             * @param viewHolder ViewHolder
             * @param target ViewHolder
             */
            override fun onMove(recyclerView: RecyclerView, viewHolder: RecyclerView.ViewHolder, target: RecyclerView.ViewHolder): Boolean {
                Log.d("aaaa", "オンムーブ")
                // adapterPosition gives the current index in values, which already reflects
                // earlier moves in the same drag.
                val fromPos = viewHolder.adapterPosition
                val toPos = target.adapterPosition

                // Swapping adjacent pairs moves the dragged item to toPos and shifts the items in
                // between by one, instead of exchanging just two items. For example, with
                // [A,B,C,D] and 0→2: swap(0,1) gives [B,A,C,D], then swap(1,2) gives [B,C,A,D].
                // With 3→1: swap(3,2) gives [A,B,D,C], then swap(2,1) gives [A,D,B,C]. When
                // fromPos equals toPos, the downTo range is empty and nothing changes.
                if(fromPos < toPos) {
                    for(i in fromPos until toPos) {
                        Collections.swap(values, i, i + 1)
                    }
                } else if(fromPos >= toPos) {
                    for(i in fromPos downTo toPos + 1) {
                        Collections.swap(values, i, i - 1)
                    }
                }

                // notifyItemMoved animates only this one move; returning true tells
                // ItemTouchHelper that the move was applied.
                recyclerView.adapter?.notifyItemMoved(fromPos, toPos)
                return true
            }

            override fun clearView(recyclerView: RecyclerView, viewHolder: RecyclerView.ViewHolder) {
                super.clearView(recyclerView, viewHolder)
                Log.d("aaaa", "クリアビュー")
                // Called when the drag ends; rebinding every cell makes each one show the item now
                // stored at its position.
                recyclerView.adapter?.notifyDataSetChanged()
            }

            /**
             * ロングタップを開始したときに呼ばれる
             */
            override fun isLongPressDragEnabled(): Boolean {
                // バイブ実行
                if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    // A repeat index of -1 plays LONG_TAP_PATTERN once without looping.
                    vibrator.vibrate(VibrationEffect.createWaveform(LONG_TAP_PATTERN, -1))
                } else {
                    // Below API 26, the older overload takes the same pattern and repeat index.
                    vibrator.vibrate(LONG_TAP_PATTERN, -1)
                }

                // ItemTouchHelper reads this flag only on a long press on a draggable cell, right
                // before the drag starts, so the vibration marks the start of the drag.
                return super.isLongPressDragEnabled()
            }

            /**
             * スワイプ時に行う動作
             * @param viewHolder ViewHolder
             * @param direction スワイプ方向
             */
            override fun onSwiped(viewHolder: RecyclerView.ViewHolder, direction: Int) {
                Log.d("aaaa", "オンスワイプ")
            }

            // With swiping disabled, onSwiped above is not triggered by user gestures.
            override fun isItemViewSwipeEnabled(): Boolean {
                // スワイプを有効にしないのでfalse
                return false
            }
        }

        // ItemTouchHelperを作成
        val helper = ItemTouchHelper(callback)
        // ItemTouchHelperをRecycler Viewに適応
        helper.attachToRecyclerView(recyclerView)

        // Recycler Viewに対してドラッグ処理を追加
        recyclerView.addItemDecoration(helper)

        // The ItemTouchHelper stays attached to recyclerView for as long as this layout lives.
        return layout
    }

    /**********************************************************************************************/
    /*
     * ライフサイクルイベント
     */
    /**********************************************************************************************/
    override fun onStart() {
        // Runs on every return to the screen.
        super.onStart()

        // Reloading from the database replaces the in-memory order; because onPause saves the
        // order first, a drag made before a pause is kept.
        updateList()
    }

    override fun onPause() {
        super.onPause()

        // Runs on every pause, so the dragged order stored in values is written out before the
        // fragment leaves the screen.
        SQLUtil.saveTabOrder(context!!, values)
    }

    /**********************************************************************************************/
    /*
     * ノートリスト更新
     */
    /**********************************************************************************************/
    fun updateList() {
        // Empties the list in place rather than replacing it, because values is a val and the same
        // list object was given to the adapter.
        while(values.size > 0) {
            values.removeAt(0)
        }

        values.addAll(SQLUtil.getTabFileData(context!!))

        // A full refresh is used because both the size and the contents may have changed.
        adapter.notifyDataSetChanged()
    }

    /**********************************************************************************************/
    /*
     * ノートを閉じる処理
     */
    /**********************************************************************************************/
    private fun showCloseConfDialog(item: FileData) {
        // With an empty list there is nothing to close, so no dialog is shown.
        if(values.size == 0) return

        // ダイアログ作成
        val dialog = AlertDialog.Builder(context!!)

        // ダイアルログタイトル
        dialog.setTitle(R.string.dialog_title_confirm)

        // 確認メッセージレイアウトを読み込む
        val layout: View = LayoutInflater.from(context!!).inflate(R.layout.dialog_show_again_message, null)

        // ダイアログにレイアウトを設定
        dialog.setView(layout)

        // 確認メッセージ
        layout.findViewById<AppCompatTextView>(R.id.text_message).setText(R.string.message_close_selected_note)

        // 再表示しないチェックボックス
        val checkBox = layout.findViewById<AppCompatCheckBox>(R.id.check_not_show_again)
        // 初期状態:OFF
        checkBox.isChecked = false

        // OKボタン
        dialog.setPositiveButton(R.string.dialog_button_ok, object : DialogInterface.OnClickListener {
            // The checkbox is read at click time, so only OK with the box ticked clears the flag;
            // Cancel leaves it on and the dialog will appear again.
            override fun onClick(di: DialogInterface?, i: Int) {
                // ノートを閉じる処理
                closeNote(item)

                // 「メッセージを再表示しない」がチェックONならオプション情報を上書き
                if(checkBox.isChecked) {
                    SPUtil.setShowCloseDialog(context!!, false)
                }
            }
        })

        // キャンセルボタン
        dialog.setNegativeButton(R.string.dialog_button_cancel, null)

        dialog.show()
    }

    /**
     * Closes the note in the database first, then removes the first entry equal to item from the
     * grid.
     */
    private fun closeNote(item: FileData) {
        if(values.size == 0) return

        SQLUtil.closeNotes(context!!, item)

        var pos = -1
        // == calls equals, so the first entry equal to item is the one removed.
        for((index, value) in values.withIndex()) {
            if(value == item) {
                pos = index
                break
            }
        }

        // Removing by index keeps the list change and the position given to notifyItemRemoved the
        // same.
        values.removeAt(pos)
        adapter.notifyItemRemoved(pos)
    }

    /**********************************************************************************************/
    /*
     * コンテキストメニューダイアログ
     */
    /**********************************************************************************************/
    private fun showMenuDialog(itemFileData: FileData) {
        // The menu holds a single delete entry; the Close button only dismisses it.
        val dialog = AlertDialog.Builder(activity!!)

        dialog.setTitle(R.string.dialog_title_menu)

        val listView = LayoutInflater.from(activity!!).inflate(R.layout.dialog_menu_layout, null) as ListView
        dialog.setView(listView)

        // メニューリスト作成
        val listData = ArrayList<DialogMenuData>()
        // This title string is also what onItemClick compares against to pick the action, so both
        // places must use the same resource.
        listData.add(DialogMenuData(resources.getString(R.string.menu_delete), R.drawable.ic_delete_black_24dp))

        val adapter = DialogMenuAdapter(activity!!, listData)
        adapter.setDisplayIcon(true)
        listView.adapter = adapter

        listView.onItemClickListener = object :AdapterView.OnItemClickListener {
            override fun onItemClick(
                parent: AdapterView<*>,
                view: View,
                position: Int,
                id: Long
            ) {
                // 既にダイアログが表示されていたら閉じる
                showDialog?.dismiss()
                // The menu is dismissed before the chosen action runs, so any confirmation dialog
                // is shown on its own.
                showDialog = null

                val item = parent.getItemAtPosition(position) as DialogMenuData

                // The action is chosen by title text, not by position.
                when (item.menuTitle) {
                    getString(R.string.menu_delete) -> {
                        // The stored flag decides whether deletion asks first; once it has been
                        // cleared, deletion runs at once.
                        if (SPUtil.isShowDeleteItemDialog(context!!)) {
                            // 確認ダイアログを表示
                            showDeleteConfDialog(itemFileData)
                        } else {
                            // ファイル削除処理
                            deleteFile(itemFileData)
                        }
                    }
                }

                showDialog?.dismiss()
                showDialog = null
            }
        }

        // Also clears the reference when the menu is closed with the Close button or back, so
        // showDialog never points to a closed dialog.
        dialog.setOnDismissListener(object : DialogInterface.OnDismissListener {
            override fun onDismiss(di: DialogInterface?) {
                showDialog = null
            }
        })

        // 閉じるボタン
        dialog.setPositiveButton(R.string.dialog_button_close, null)

        // ダイアログ表示
        showDialog = dialog.show()
    }

    /**********************************************************************************************/
    /*
     * ノート削除の処理
     */
    /**********************************************************************************************/
    private fun showDeleteConfDialog(item: FileData) {
        // ダイアログ作成
        val dialog = AlertDialog.Builder(context!!)

        // ダイアルログタイトル
        dialog.setTitle(R.string.text_delete)

        // 確認メッセージレイアウトを読み込む
        val layout: View = LayoutInflater.from(context!!).inflate(R.layout.dialog_show_again_message, null)

        // ダイアログにレイアウトを設定
        dialog.setView(layout)

        // 確認メッセージ
        layout.findViewById<AppCompatTextView>(R.id.text_message).setText(R.string.message_confirm_delete)

        // 再表示しないチェックボックス
        val checkBox = layout.findViewById<AppCompatCheckBox>(R.id.check_not_show_again)
        // 初期状態:OFF
        checkBox.isChecked = false

        // OKボタン
        dialog.setPositiveButton(R.string.dialog_button_ok, object : DialogInterface.OnClickListener {
            // Mirrors the close confirmation: delete first, then clear the flag only if the box is
            // ticked.
            override fun onClick(di: DialogInterface?, i: Int) {
                // ファイル削除処理
                deleteFile(item)

                // 「メッセージを再表示しない」がチェックONならオプション情報を上書き
                if(checkBox.isChecked) {
                    SPUtil.setShowDeleteItemDialog(context!!, false)
                }
            }
        })

        // キャンセルボタン
        dialog.setNegativeButton(R.string.dialog_button_cancel, null)

        dialog.show()
    }

    /**
     * The index is found before the database call; the database delete runs even when item is not
     * in the list, but the list and adapter change only when it was found.
     */
    private fun deleteFile(item: FileData) {
        var index = -1
        for((pos, value) in values.withIndex()) {
            if(item == value) {
                index = pos

                break
            }
        }

        // deleteFileList takes a list, so the single item is wrapped in one.
        SQLUtil.deleteFileList(context!!, arrayListOf(item))

        if(index != -1) {
            // remove(item) drops the first equal entry, which is the same one the loop found, so
            // index matches what was removed.
            values.remove(item)

            adapter.notifyItemRemoved(index)
        }
    }

    /**********************************************************************************************/
    /*
     * タブグリッドリスナー
     */
    /**********************************************************************************************/
    override fun onItemClickListener(p: Int, itemData: FileData) {
        // クリックしたタブのファイルIDを保存
        SPUtil.setShowTabFileId(context!!, itemData._id)

        // 本体のアクティビティ終了
        activity?.finish()
    }

    /**
     * The cell's position p is not used; the menu acts on itemData alone.
     */
    override fun onMenuButtonListener(p: Int, itemData: FileData) {
        showMenuDialog(itemData)
    }

    override fun onCloseButtonListener(p: Int, itemData: FileData) {
        // Asks for confirmation only while the close-dialog flag is on; once the "do not show
        // again" box is ticked, taps close the note directly.
        if(SPUtil.isShowCloseDialog(context!!)) {
            showCloseConfDialog(itemData)
        } else {
            closeNote(itemData)
        }
    }
}
