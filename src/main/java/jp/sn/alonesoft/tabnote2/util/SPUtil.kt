/*
 * Reads and writes the app's settings in the default shared preferences, with a getter and setter
 * pair for each value. Each value has a fixed key and a default that is returned when nothing has
 * been stored. Every accessor opens the preferences again through getSp, and every setter takes
 * its own editor from getEditor and calls apply. A write is therefore visible to later reads at
 * once, while the disk write happens in the background. Some keys are constants here and others
 * come from string resources, and widget bindings use one key per widget id.
 */
package jp.sn.alonesoft.tabnote2.util

import android.content.Context
import android.content.SharedPreferences
import android.preference.PreferenceManager

import jp.sn.alonesoft.tabnote2.R
import jp.sn.alonesoft.tabnote2.constant.MyConst
import jp.sn.alonesoft.tabnote2.db.MySOH

/**
 * Has no state, and every member lives in the companion object, so callers use it without an
 * instance.
 */
class SPUtil {

    companion object {

        /**
         * Reads return -1 until setLastFolderId has stored a value.
         */
        private const val KEY_LAST_FOLDER_ID = "KEY_LAST_FOLDER_ID"
        fun getLastFolderId(context: Context): Int {
            return getSp(context).getInt(KEY_LAST_FOLDER_ID, -1)
        }

        fun setLastFolderId(context: Context, folderId: Int) {
            getEditor(context).run {
                putInt(KEY_LAST_FOLDER_ID, folderId)
                apply()
            }
        }

        /**
         * Uses the same -1 default as the last folder id until setShowTabFileId has run.
         */
        private const val KEY_SHOW_TAB_FILE_ID = "KEY_SHOW_TAB_FILE_ID"
        fun getShowTabFileId(context: Context): Int {
            return getSp(context).getInt(KEY_SHOW_TAB_FILE_ID, -1)
        }

        fun setShowTabFileId(context: Context, fileId: Int) {
            getEditor(context).run {
                putInt(KEY_SHOW_TAB_FILE_ID, fileId)
                apply()
            }
        }

        /**
         * Defaults to LIST_GRID_ID_LIST, and the setter stores any int as given without checking
         * it against the LIST_GRID_ID constants.
         */
        private const val KEY_LIST_GRID = "KEY_LIST_GRID"
        fun getListGridId(context: Context): Int {
            return getSp(context).getInt(KEY_LIST_GRID, LIST_GRID_ID_LIST)
        }

        fun setListGridId(context: Context, id: Int) {
            getEditor(context).run {
                putInt(KEY_LIST_GRID, id)
                apply()
            }
        }

        /**
         * Reads return MyConst.EDITOR_TEXT_MODE_NORMAL until a mode has been saved.
         */
        private const val KEY_EDITOR_TEXT_MODE = "KEY_EDITOR_TEXT_MODE"
        fun getEditorTextMode(context: Context): Int {
            return getSp(context).getInt(KEY_EDITOR_TEXT_MODE, MyConst.EDITOR_TEXT_MODE_NORMAL)
        }

        fun setEditorTextMode(context: Context, textMode: Int) {
            getEditor(context).run {
                putInt(KEY_EDITOR_TEXT_MODE, textMode)
                apply()
            }
        }

        /**
         * Each widget has its own key, formed from the prefix followed by the widget id, so widget
         * 7 is stored under the prefix plus "7". A widget with no key reads as
         * MySOH.INVALID_FILE_ID.
         */
        fun getWidgetFileId(context: Context, widgetId: Int): Int {
            return getSp(context).getInt(MyConst.PREF_PREFIX_KEY + widgetId, MySOH.INVALID_FILE_ID)
        }

        fun setWidgetFileId(context: Context, widgetId: Int, fileId: Int) {
            getEditor(context).run {
                putInt(MyConst.PREF_PREFIX_KEY + widgetId, fileId)
                apply()
            }
        }

        /**
         * Removes the key outright, so a later read for this widget id returns
         * MySOH.INVALID_FILE_ID again.
         */
        fun removeWidgetFileId(context: Context, widgetId: Int) {
            getEditor(context).run {
                remove(MyConst.PREF_PREFIX_KEY + widgetId)
                apply()
            }
        }

        /**
         * Stores whatever position the caller passes, and reads give 0 before any write.
         */
        private const val KEY_SORT_ORDER_NUM = "KEY_SORT_ORDER_NUM"
        fun getSortOrderNum(context: Context): Int {
            return getSp(context).getInt(KEY_SORT_ORDER_NUM, 0)
        }

        fun setSortOrderNum(context: Context, position: Int) {
            getEditor(context).run {
                putInt(KEY_SORT_ORDER_NUM, position)
                apply()
            }
        }

        /**
         * The key comes from a string resource and the value defaults to true, so the close
         * confirmation counts as on until false is saved under that key.
         */
        fun isShowCloseDialog(context: Context): Boolean {
            return getSp(context).getBoolean(context.getString(R.string.common_preference_key_show_close_conf_dialog), true)
        }

        fun setShowCloseDialog(context: Context, bool: Boolean) {
            getEditor(context).run {
                putBoolean(context.getString(R.string.common_preference_key_show_close_conf_dialog), bool)
                apply()
            }
        }

        /**
         * Reads true until setInitLaunchv1_0 stores false, so a launch before that write can be
         * detected.
         */
        private const val KEY_INIT_LAUNCH_V1_0 = "KEY_INIT_LAUNCH_V1_0"
        fun isInitLaunchv1_0(context: Context): Boolean {
            return getSp(context).getBoolean(KEY_INIT_LAUNCH_V1_0, true)
        }

        fun setInitLaunchv1_0(context: Context, bool: Boolean) {
            getEditor(context).run {
                putBoolean(KEY_INIT_LAUNCH_V1_0, bool)
                apply()
            }
        }

        /**
         * Uses the same resource-key pattern as the close dialog, and also defaults to true.
         */
        fun isShowDeleteItemDialog(context: Context): Boolean {
            return getSp(context).getBoolean(context.getString(R.string.common_preference_key_show_delete_item_conf_dialog), true)
        }

        fun setShowDeleteItemDialog(context: Context, bool: Boolean) {
            getEditor(context).run {
                putBoolean(context.getString(R.string.common_preference_key_show_delete_item_conf_dialog), bool)
                apply()
            }
        }

        fun getTheme(context: Context): Int {
            getSp(context)
            return 0
        }

        fun getPrevTheme(context: Context): Int {
            getSp(context)
            return 0
        }

        private const val KEY_PREV_THEME: String = "key_prev_theme"
        fun setPrevTheme(context: Context, theme: Int) {
            getSp(context).edit()
                    .putInt(KEY_PREV_THEME, theme)
                    .apply()
        }

        /**
         * Reads give false until setRecreate(true) runs, and the flag stays set until
         * setRecreate(false) is called.
         */
        private const val KEY_IS_RECREATE_FLG: String = "key_is_recreate_flg"
        fun setRecreate(context: Context, flg: Boolean) {
            getSp(context).edit()
                    .putBoolean(KEY_IS_RECREATE_FLG, flg)
                    .apply()
        }

        fun isRecreate(context: Context): Boolean {
            return getSp(context).getBoolean(KEY_IS_RECREATE_FLG, false)
        }

        /**
         * The stored value is inverted against 9, so the default 5 gives 4 and a stored 2 gives 7.
         * A higher stored setting yields a lower returned number.
         */
        fun getSwipeSensitive(context: Context): Int {
            return 9 - getSp(context).getInt(context.getString(R.string.common_preference_key_title_swipe_sensitive), 5)
        }

        /**
         * Matches the stored string against each resource value in turn, so a stored small value
         * gives 14. The middle value is also the default, and any string that matches none of the
         * five falls to 18, the same as middle.
         */
        fun getEditorTextSize(context: Context): Int {
            val string = getSp(context).getString(context.getString(R.string.common_preference_key_editor_text_size), context.getString(R.string.preference_value_editor_text_size_middle))

            return when (string) {
                context.getString(R.string.preference_value_editor_text_size_very_small) -> { 12 }
                context.getString(R.string.preference_value_editor_text_size_small) -> { 14 }
                context.getString(R.string.preference_value_editor_text_size_middle) -> { 18 }
                context.getString(R.string.preference_value_editor_text_size_large) -> { 22 }
                context.getString(R.string.preference_value_editor_text_size_very_large) -> { 26 }
                else -> { 18 }
            }
        }

        /**
         * Uses the same resource matching as the text size. Only the bottom value gives
         * TAB_POSITION_BOTTOM, and every other stored string, or none, gives TAB_POSITION_TOP.
         */
        fun getTabPosition(context: Context): Int {
            val string = getSp(context).getString(
                    context.getString(R.string.common_key_tab_position), context.getString(R.string.common_key_tab_position_top))

            return when (string) {
                context.getString(R.string.common_key_tab_position_top) -> { TAB_POSITION_TOP }
                context.getString(R.string.common_key_tab_position_bottom) -> { TAB_POSITION_BOTTOM }
                else -> { TAB_POSITION_TOP }
            }
        }

        /**
         * Every accessor goes through here, so all keys above share the one default preferences
         * file.
         */
        private fun getSp(context: Context): SharedPreferences {
            return PreferenceManager.getDefaultSharedPreferences(context)
        }

        /**
         * Returns a new editor on each call, so each setter applies its own change alone.
         */
        private fun getEditor(context: Context): SharedPreferences.Editor {
            return getSp(context).edit()
        }
    }
}
