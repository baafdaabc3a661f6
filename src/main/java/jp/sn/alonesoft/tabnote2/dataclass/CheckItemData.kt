package jp.sn.alonesoft.tabnote2.dataclass

import java.io.Serializable

/**
 * One serializable checklist entry, holding its text and an integer check flag.
 */
data class CheckItemData(
    var textBody: String,
    var checkFlg: Int
) : Serializable
