package jp.sn.alonesoft.tabnote2.listener

import jp.sn.alonesoft.tabnote2.dataclass.FileData

/**
 * Notified when the active page changes, with the new position and its file data.
 */
interface EditFileListener {
    /**
     * アクティブページが変更された場合の処理
     * @param position 現在位置
     * @param itemData アイテムデータ
     */
    fun onChangePageListener(position: Int, itemData: FileData)
}
