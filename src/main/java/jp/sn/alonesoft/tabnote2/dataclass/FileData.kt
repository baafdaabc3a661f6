package jp.sn.alonesoft.tabnote2.dataclass

import java.io.Serializable

import jp.sn.alonesoft.tabnote2.db.MySOH

/**
 * Serializable record of one file's metadata and body. textBody, editingFlg and tabOrder default
 * to empty, MySOH.EDIT_FLG_OFF and 0, but favoriteFlg and order come after textBody with no
 * defaults, so leaving textBody out needs named arguments.
 */
data class FileData(
    var _id: Int,
    var oyaId: Int,
    var fileKind: Int,
    var fileName: String,
    var createTime: Long,
    var updateTime: Long,
    var color: Int,
    var editLock: Int,
    var textBody: String = "",
    var favoriteFlg: Int,
    var order: Int,
    var editingFlg: Int = MySOH.EDIT_FLG_OFF,
    var tabOrder: Int = 0
) : Serializable
