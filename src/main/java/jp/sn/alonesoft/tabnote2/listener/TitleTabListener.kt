package jp.sn.alonesoft.tabnote2.listener

import jp.sn.alonesoft.tabnote2.dataclass.FileData

/**
 * Tab selection callback; note the data comes before the position here.
 */
interface TitleTabListener {
    /**
     * タブが選択された場合の処理
     * @param itemData 選択されたタブの情報
     * @param position 選択された位置
     */
    fun onTabClickListener(itemData: FileData, position: Int)
}
