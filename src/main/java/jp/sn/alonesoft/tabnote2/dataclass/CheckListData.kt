package jp.sn.alonesoft.tabnote2.dataclass

import java.io.Serializable

/**
 * Serializable checklist content, made of an id, a list of entries and oyaId, and usable wherever
 * ContentsData is expected.
 */
data class CheckListData(
    var _id: Int,
    var checkItemData: ArrayList<CheckItemData>,
    var oyaId: Int
) : ContentsData(), Serializable
