package jp.sn.alonesoft.tabnote2.listener

import jp.sn.alonesoft.tabnote2.dataclass.FileData

/**
 * Callbacks for a search result row: a tap on the card or on its menu button.
 */
interface SearchFileListListener {
    /**
     * fragment_all_pickup_item.xmlのCardViewのクリックイベントがタッチされた場合の処理
     * @param position 現在位置
     * @param itemData アイテムデータ
     */
    fun onItemClickListener(position: Int, itemData: FileData)

    /**
     * メニューボタンがクリックされた場合の処理
     * @param position 現在位置
     * @param itemData 操作するデータ
     */
    fun onMenuButtonClickListener(position: Int, itemData: FileData)
}
