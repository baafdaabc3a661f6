/*
 * Holds the app's shared constants in one companion object, so each is a compile-time value read
 * as MyConst.NAME with no instance: editor text modes, bundle keys, HTML and plain-text fragments,
 * file naming pieces and store links.
 */
package jp.sn.alonesoft.tabnote2.constant

class MyConst {
    companion object {
        const val BLANK = ""
        /**
         * The four editor text modes take distinct values 0 to 3, so a new mode needs a value not
         * already used.
         */
        const val EDITOR_TEXT_MODE_NORMAL = 0
        const val EDITOR_TEXT_MODE_BOLD = 1
        const val EDITOR_TEXT_MODE_COLOR = 2
        const val EDITOR_TEXT_MODE_MARKER = 3

        const val PREF_PREFIX_KEY = "appwidget_"

        const val BUNDLE_OPENED_FOLDER_ID = "BUNDLE_OPENED_FOLDER_ID"
        const val BUNDLE_OPEN_FOLDER_ID = "BUNDLE_OPEN_FOLDER_ID"
        const val BUNDLE_FILE_ID = "BUNDLE_FILE_ID"
        const val BUNDLE_FILE_DATA = "BUNDLE_FILE_DATA"
        const val BUNDLE_NOTE_DATA = "BUNDLE_NOTE_DATA"
        const val BUNDLE_CHECKLIST_DATA = "BUNDLE_NOTE_DATA"
        const val BUNDLE_MOVE_FOLDER_ID_LIST = "BUNDLE_MOVE_FOLDER_ID_LIST"
        const val BUNDLE_CHILD_FOLDER_ID_LIST = "BUNDLE_CHILD_FOLDER_ID_LIST"
        const val BUNDLE_WIDGET_CLICK_FILE_ID = "BUNDLE_WIDGET_CLICK_FILE_ID"
        const val BUNDLE_EXPLORER_FLG = "BUNDLE_EXPLORER_FLG"

        const val HTML_LINE_BREAK = "<br>"

        /**
         * Format templates with one %s slot; for example, String.format(HTML_BOLD, "abc") gives
         * <b>abc</b>.
         */
        const val HTML_STRIKE = "<strike>%s</strike>"
        const val HTML_BOLD = "<b>%s</b>"

        const val LINE_BREAK = "\n"

        /**
         * Two single quotes, which is SQL's literal for an empty string, unlike BLANK, which is
         * Kotlin's own empty string.
         */
        const val SQL_BLANK = "''"

        const val TEXT_CHECKED = "[X]"
        const val TEXT_UNCHECKED = "[ ]"

        const val TEXT_FILE_EXTENSION = ".txt"

        const val SAVE_FILE_NAME = "-colortabnote.backup"
        const val FILE_GRID_SPACE_SIZE = 8
        const val EXPLORER_LIST = 0
        const val EXPLORER_MOVE = 1


        const val APP_URL = "market://details?id=jp.sn.alonesoft.tabnote2"
        const val DEVELOPER_PAGE = "http://play.google.com/store/apps/dev?id=0000000000000000000"

        const val TEN = "\u30fb"
        const val SPACE = " "
        const val SLASH = "/"
        const val THREE_READER = "..."
        const val HTML_STRIKE_START = "<strike>"
        const val HTML_STRIKE_END = "</strike>"
    }
}
