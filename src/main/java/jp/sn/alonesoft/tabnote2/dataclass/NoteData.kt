package jp.sn.alonesoft.tabnote2.dataclass

import java.io.Serializable

/**
 * Serializable note content, made of an id, oyaId and a text body, and a ContentsData subtype.
 */
data class NoteData(
    var _id: Int,
    var oyaId: Int,
    var textBody: String
) : ContentsData(), Serializable
