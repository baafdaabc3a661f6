package jp.sn.alonesoft.tabnote2.dataclass

/**
 * One row of a menu dialog: its title and, optionally, the drawable shown before it (0 = none).
 */
data class DialogMenuData(
    var menuTitle: String,
    var iconResId: Int = 0
)
