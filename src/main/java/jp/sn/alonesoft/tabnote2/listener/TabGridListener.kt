package jp.sn.alonesoft.tabnote2.listener

import jp.sn.alonesoft.tabnote2.dataclass.FileData

/**
 * グリッドselectfragmentのボタンイベントリスナー
 */
interface TabGridListener {

    /**
     * タイトルがタッチされたときのイベント
     */
    fun onItemClickListener(position: Int, itemData: FileData)

    /**
     * メニューボタンがタッチされたときのイベント
     */
    fun onMenuButtonListener(position: Int, itemData: FileData)

    /**
     * 閉じるボタンがクリックされたときのイベント
     */
    fun onCloseButtonListener(position: Int, itemData: FileData)
}
