/*
 * Detects a theme change by comparing two theme values held in SPUtil, and supplies the theme
 * style.
 */
package jp.sn.alonesoft.tabnote2.util

import android.content.Context

import jp.sn.alonesoft.tabnote2.R

class MyThemeUtil {
    companion object {
        /**
         * テーマが変更されたかどうかの判別
         * @return true 変更した false 変更してない
         */
        fun isChangeTheme(context: Context): Boolean {
            return SPUtil.getPrevTheme(context) !=
                    SPUtil.getTheme(context)
        }

        /**
         * テーマの取得
         * @return 現在のテーマ
         */
        fun getThemeResource(context: Context): Int {

            // Returns the same style whatever the context or the stored theme.
            return R.style.ThemeDefault
        }
    }
}
