package jp.sn.alonesoft.tabnote2.listener

/**
 * Receives the color the user picked, as a color int rather than a resource ID.
 */
interface ColorPickerListener {
    /**
     * 色が選択された場合の処理
     * @param color 選択された色
     */
    fun onItemClickListener(color: Int)
}
