/*
 * Resolves the app's folder under the root of external storage and creates it on first use.
 */
package jp.sn.alonesoft.tabnote2.util

import android.content.Context
import android.os.Environment

import java.io.File

import jp.sn.alonesoft.tabnote2.R

class MyFileUtil {
    companion object {
        /**
         * アプリのフォルダを取得
         * @return アプリのフォルダ
         */
        fun getApplicationFolder(context: Context): File {
            // The path is the external storage root, a separator, and the folder name from a
            // string resource. The same File is returned whether the folder already existed or was
            // just created.
            val file = File(Environment.getExternalStorageDirectory().absolutePath + File.separator + context.getString(R.string.app_folder_name))
            if (!file.exists()) {
                file.mkdirs()
            }
            return file
        }

        /**
         * アプリのフォルダを作成
         */
        fun makeApplicationFolder(context: Context) {
            // Called only to create the folder as a side effect, so the returned File is
            // discarded.
            getApplicationFolder(context)
        }
    }
}
