package jp.sn.alonesoft.tabnote2.listener

import android.view.View

import jp.sn.alonesoft.tabnote2.dataclass.FileData

/**
 * Row callbacks for the file list. The button callbacks pass the tapped view, not a position, so a
 * popup can be anchored to it.
 */
interface FileListListener {
    /**
     * fragment_file_list_item.xmlのCardViewのクリックイベントがタッチされた場合の処理
     * @param position 現在位置
     * @param itemData アイテムデータ
     */
    fun onItemClickListener(position: Int, itemData: FileData)

    /**
     * fragment_file_list_item.xmlのCardViewの長押しされた場合の処理
     * @param data 長押しされたItemデータ
     * @param position 長押しされたItemの選択位置
     */
    fun onItemLongClickListener(position: Int, data: FileData)

    /**
     * ファイルの色ボタンをクリックの処理
     */
    fun onFavButtonClickListener(view: View, itemData: FileData)


    /**
     * ロックボタンがクリックされた場合の処理
     */
    fun onLockButtonClickListener(view: View, itemData: FileData)

    /**
     * メニューボタンがクリックされた場合の処理
     * @param view 選択したメニューボタンのview
     * @param itemData 操作するデータ
     */
    fun onMenuButtonClickListener(view: View, itemData: FileData)
}
