/*
 * Small static helpers for the UI and the home-screen widgets. They strip HTML to plain text,
 * share text through a send intent, and show short toasts. Widget IDs come from AppWidgetManager,
 * and getWidgetFileIdList maps them to file IDs through SPUtil. The update and delete helpers send
 * a broadcast with an explicit target, addressed to the NewAppWidget receiver, carrying all of its
 * current widget IDs.
 */
package jp.sn.alonesoft.tabnote2.util

import android.appwidget.AppWidgetManager
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.os.Build
import android.text.Html
import android.widget.Toast

import jp.sn.alonesoft.tabnote2.db.MySOH
import jp.sn.alonesoft.tabnote2.widget.NewAppWidget

class MyUtil {
    companion object {
        /**
         * HTMLタグの除去
         * @param htmlText 指定のHTMLテキスト
         * @return HTMLタグを除去した文字列
         */
        fun replaceHtmlTag(htmlText: String): String {
            // Below API 24 (N), only the one-argument fromHtml exists. From N onward, compact mode
            // is passed. Calling toString on the resulting Spanned drops the markup and keeps only
            // the text.
            return if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
                Html.fromHtml(htmlText).toString()
            } else {
                Html.fromHtml(htmlText, Html.FROM_HTML_MODE_COMPACT).toString()
            }
        }

        /**
         * テキストをシェアする
         * @param clipText シェアするテキスト
         */
        fun shareText(context: Context, clipText: String) {
            val intent = Intent(Intent.ACTION_SEND)

            // Sets the MIME type to plain text, so that apps which accept text can be chosen to
            // receive the share.
            intent.type = "text/plain" // MIMEタイプの設定

            // 投稿メッセージ
            intent.putExtra(Intent.EXTRA_TEXT, clipText)

            // The send intent is started directly, so the system decides how the receiving app is
            // picked.
            context.startActivity(intent)
        }

        /**
         * メッセージを表示する
         * @param messageId 表示文字列リソースID
         */
        fun showMessageToast(context: Context, messageId: Int) {
            // Resolves the resource ID to a string and hands off to the String overload.
            val message = context.getString(messageId)
            showMessageToast(context, message)
        }

        /**
         * メッセージを表示する
         * @param message 表示文字列
         */
        fun showMessageToast(context: Context, message: String) {
            Toast.makeText(context, message, Toast.LENGTH_SHORT).show()
        }

        /**
         * ウィジェットIDリストを取得
         * @return ウィジェットIDリスト
         */
        fun getWidgetIdList(context: Context): ArrayList<Int> {
            //ウィジットId群を取得
            val ids = AppWidgetManager.getInstance(context.applicationContext)
                .getAppWidgetIds(ComponentName(context.applicationContext, NewAppWidget::class.java))
            // Converts the IntArray into an ArrayList. The list is empty when no widget of this
            // provider is placed.
            return ids.toCollection(ArrayList())
        }

        /**
         * 利用中のファイルIDリストを取得
         * @return 利用中のファイルIDリスト
         */
        fun getWidgetFileIdList(context: Context): ArrayList<Int> {
            val widgetIdList = getWidgetIdList(context)
            val widgetFileIdList = ArrayList<Int>()
            for (item in widgetIdList) {
                // Looks up the file each widget shows, keyed by widget ID.
                val id = SPUtil.getWidgetFileId(context, item)
                // Widgets with no file assigned return INVALID_FILE_ID and are left out. If two
                // widgets show the same file, its ID appears twice.
                if (id != MySOH.INVALID_FILE_ID) {
                    widgetFileIdList.add(id)
                }
            }
            return widgetFileIdList
        }

        /**
         * ウィジェットの更新
         */
        fun updateWidget(context: Context) {
            //ウィジット更新呼び出し
            val intent = Intent(context, NewAppWidget::class.java)
            // The intent uses the standard update action and names NewAppWidget explicitly, so its
            // onUpdate runs for every ID in the extra.
            intent.action = AppWidgetManager.ACTION_APPWIDGET_UPDATE
            intent.putExtra(
                AppWidgetManager.EXTRA_APPWIDGET_IDS,
                AppWidgetManager.getInstance(context.applicationContext).getAppWidgetIds(
                    ComponentName(
                        context.applicationContext,
                        NewAppWidget::class.java
                    )
                )
            )
            context.sendBroadcast(intent)
        }

        /**
         * ウィジェットの削除
         */
        fun deleteWidget(context: Context) {
            val intent = Intent(context, NewAppWidget::class.java)
            // Same explicit broadcast, but with the deleted action, so the receiver handles every
            // current widget ID as deleted.
            intent.action = AppWidgetManager.ACTION_APPWIDGET_DELETED
            intent.putExtra(
                AppWidgetManager.EXTRA_APPWIDGET_IDS,
                AppWidgetManager.getInstance(context.applicationContext).getAppWidgetIds(
                    ComponentName(
                        context.applicationContext,
                        NewAppWidget::class.java
                    )
                )
            )
            context.sendBroadcast(intent)
        }
    }
}
