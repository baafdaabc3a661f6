package jp.sn.alonesoft.tabnote2.listener

import jp.sn.alonesoft.tabnote2.dataclass.CheckItemData

/**
 * Callbacks for a check item row; each gets the row position together with that row's data.
 */
interface CheckItemListener {
    /**
     * CheckItemがクリックされた場合の処理
     * @param position 現在位置
     * @param itemData アイテムデータ
     */
    fun onItemClickListener(position: Int, itemData: CheckItemData)

    /**
     * チェックアイテムのポップアップメニューボタンがクリックされた場合の処理
     * @param position 現在位置
     * @param itemData アイテムデータ
     */
    fun onMenuButtonClickListener(position: Int, itemData: CheckItemData)
}
