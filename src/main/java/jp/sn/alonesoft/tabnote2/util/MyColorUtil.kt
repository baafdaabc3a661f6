/*
 * Provides the colours a file can be tagged with and a helper that reads a colour resource as an
 * ARGB int on every API level. getFileColorList resolves each entry through getColorFromResources,
 * so both methods need a live Context, and the list is built again on each call.
 */
package jp.sn.alonesoft.tabnote2.util

import android.content.Context
import android.os.Build

import jp.sn.alonesoft.tabnote2.R

class MyColorUtil {
    companion object {
        /**
         * ファイルカラー設定リストの取得
         * @return ファイルカラー設定リスト
         */
        fun getFileColorList(context: Context): ArrayList<Int> {
            // Holds 15 colours in a fixed order: resources 1, 2, 5 to 10 and 12 to 18. A list
            // index is therefore not the resource's number; for example, index 2 holds
            // file_color_5 and index 8 holds file_color_12. Code that stores a colour by index
            // depends on this order staying the same.
            val list = ArrayList<Int>()
            list.add(
                getColorFromResources(
                    context,
                    R.color.file_color_1
                )
            )
            list.add(
                getColorFromResources(
                    context,
                    R.color.file_color_2
                )
            )
            list.add(
                getColorFromResources(
                    context,
                    R.color.file_color_5
                )
            )
            list.add(
                getColorFromResources(
                    context,
                    R.color.file_color_6
                )
            )
            list.add(
                getColorFromResources(
                    context,
                    R.color.file_color_7
                )
            )
            list.add(
                getColorFromResources(
                    context,
                    R.color.file_color_8
                )
            )
            list.add(
                getColorFromResources(
                    context,
                    R.color.file_color_9
                )
            )
            list.add(
                getColorFromResources(
                    context,
                    R.color.file_color_10
                )
            )
            list.add(
                getColorFromResources(
                    context,
                    R.color.file_color_12
                )
            )
            list.add(
                getColorFromResources(
                    context,
                    R.color.file_color_13
                )
            )
            list.add(
                getColorFromResources(
                    context,
                    R.color.file_color_14
                )
            )
            list.add(
                getColorFromResources(
                    context,
                    R.color.file_color_15
                )
            )
            list.add(
                getColorFromResources(
                    context,
                    R.color.file_color_16
                )
            )
            list.add(
                getColorFromResources(
                    context,
                    R.color.file_color_17
                )
            )
            list.add(
                getColorFromResources(
                    context,
                    R.color.file_color_18
                )
            )
            return list
        }

        /**
         * 色の取得
         * @param resId カラーリソースID
         * @return 指定のカラー
         */
        @Suppress("DEPRECATION")
        fun getColorFromResources(context: Context, resId: Int): Int {
            // From API 23 (M), Context.getColor resolves the colour against the context's theme.
            // Older versions only have Resources.getColor, which takes no theme. Both calls throw
            // Resources.NotFoundException if resId is not a colour resource.
            return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                //API23以上で非推奨になったメソッドを条件をつけて実行
                context.getColor(resId)
            } else {
                //API22以下でも動作するコード
                context.resources.getColor(resId)
            }
        }
    }
}
