/*
 * Formats epoch milliseconds as date text, using patterns taken from string resources and the
 * device's default locale.
 */
package jp.sn.alonesoft.tabnote2.util

import android.content.Context

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

import jp.sn.alonesoft.tabnote2.R
import jp.sn.alonesoft.tabnote2.constant.MyConst

class MyDateUtil {
    companion object {
        /**
         * ミリ秒を日付の文字列に変換
         * @param dateLong 現在のミリ秒
         * @return 日付の文字列
         */
        fun longToDateString(context: Context, dateLong: Long): String {
            val date = Date(dateLong)
            // A new SimpleDateFormat is built on each call, so no formatter instance is shared
            // between threads.
            return SimpleDateFormat(context.getString(R.string.ymd_format), Locale.getDefault()).format(date)
        }

        /**
         * ミリ秒をファイル名の日付の文字列に変換
         * @param dateLong 現在のミリ秒
         * @return 日付の文字列
         */
        fun longToDateStringFileName(context: Context, dateLong: Long): String {
            val date = Date(dateLong)
            // The formatted date becomes the prefix, and MyConst.SAVE_FILE_NAME is appended
            // unchanged as the end of the file name.
            return SimpleDateFormat(
                context.getString(R.string.common_ymd_format),
                Locale.getDefault()
            ).format(date) + MyConst.SAVE_FILE_NAME
        }
    }
}
