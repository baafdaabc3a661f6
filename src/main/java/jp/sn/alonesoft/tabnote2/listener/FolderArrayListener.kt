package jp.sn.alonesoft.tabnote2.listener

import jp.sn.alonesoft.tabnote2.dataclass.FileData

/**
 * Notified when the title of a folder item is tapped, with position and data.
 */
interface FolderArrayListener {
    /**
     * フォルダアイテムのタイトルがクリックされた処理
     * @param position 現在選択されている位置
     * @param itemData 指定のデータ
     */
    fun onFolderTitleClickListener(position: Int, itemData: FileData)
}
