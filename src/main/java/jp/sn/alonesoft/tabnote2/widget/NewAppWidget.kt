/*
 * Draws a home-screen widget that shows one stored file, with the file's name in a coloured title
 * bar, its body as text, and a tap that opens the file. The widget-to-file binding lives in SPUtil
 * under a per-widget key. onUpdate reads that binding for each widget id and passes it to
 * updateAppWidget. updateAppWidget writes the binding back, loads the file and note through
 * SQLUtil, builds RemoteViews and hands them to the AppWidgetManager. onDeleted removes the
 * binding when a widget goes away.
 */
package jp.sn.alonesoft.tabnote2.widget

import android.app.PendingIntent
import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProvider
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.os.Build
import android.text.Html
import android.text.Spanned
import android.util.Log
import android.widget.RemoteViews

import jp.sn.alonesoft.tabnote2.R
import jp.sn.alonesoft.tabnote2.activity.EditCheckListActivity
import jp.sn.alonesoft.tabnote2.activity.EditNoteActivity
import jp.sn.alonesoft.tabnote2.activity.MainActivity
import jp.sn.alonesoft.tabnote2.constant.MyConst
import jp.sn.alonesoft.tabnote2.dataclass.FileData
import jp.sn.alonesoft.tabnote2.dataclass.NoteData
import jp.sn.alonesoft.tabnote2.db.MySOH
import jp.sn.alonesoft.tabnote2.util.SPUtil
import jp.sn.alonesoft.tabnote2.util.SQLUtil

class NewAppWidget : AppWidgetProvider() {
    override fun onUpdate(context: Context, appWidgetManager: AppWidgetManager, appWidgetIds: IntArray) {
        // There may be multiple widgets active, so update all of them
        for (appWidgetId in appWidgetIds) {
            // A widget with no stored binding gets MySOH.INVALID_FILE_ID, which is passed on
            // unchanged.
            val fileId = SPUtil.getWidgetFileId(context, appWidgetId)
            updateAppWidget(context, appWidgetManager, appWidgetId, fileId)
        }
    }

    override fun onDeleted(context: Context, appWidgetIds: IntArray) {
        // When the user deletes the widget, delete the preference associated with it.
        for (appWidgetId in appWidgetIds) {
            Log.d("widget", "deleted widgetId = $appWidgetId")
            // Dropping the key leaves no binding behind for a widget id that no longer exists.
            SPUtil.removeWidgetFileId(context, appWidgetId)
        }
    }

    override fun onEnabled(context: Context) {}
    override fun onDisabled(context: Context) {}

    companion object {
        internal fun updateAppWidget(context: Context, appWidgetManager: AppWidgetManager, appWidgetId: Int, fileId: Int) {
            // Saves the binding before drawing, so later onUpdate calls reuse this file id even
            // when the lookup below finds nothing.
            SPUtil.setWidgetFileId(context, appWidgetId, fileId)

            // Null when SQLUtil finds no file for the id, and that case leads to the missing-file
            // text, the default title colours and no tap action below.
            val target: FileData? = SQLUtil.getFileData(context, fileId)

            // Kind 2 is a check list whose body is stored in the file itself; other kinds read the note body
            val out: CharSequence = if (target?.textBody != null) {
                if (target.fileKind == MySOH.FILE_KIND_CHECK) {
                    // Only the one-argument fromHtml exists before Android N, and from N on the
                    // compact mode flag is passed.
                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
                        @Suppress("DEPRECATION")
                        Html.fromHtml(target.textBody)
                    } else {
                        Html.fromHtml(target.textBody, Html.FROM_HTML_MODE_COMPACT)
                    }
                } else {
                    // The note body is looked up by the file's id. A missing note gives an empty
                    // body.
                    val noteData: NoteData? = SQLUtil.getNoteData(context, target._id)
                    val spanned: Spanned? = if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
                        @Suppress("DEPRECATION")
                        Html.fromHtml(noteData?.textBody ?: "")
                    } else {
                        Html.fromHtml(noteData?.textBody ?: "", Html.FROM_HTML_MODE_COMPACT)
                    }
                    spanned ?: ""
                }
            } else {
                // Reached when the file is missing or its own textBody is null. A note file
                // therefore also needs a non-null textBody before its note body is read.
                context.getString(R.string.widget_deleted)
            }

            // Construct the RemoteViews object
            val views = RemoteViews(context.packageName, R.layout.new_app_widget)
            
            // Without a file, the title is empty and its background is black.
            views.setTextViewText(R.id.appwidget_title, target?.fileName ?: "")
            views.setTextColor(R.id.appwidget_title, Color.WHITE)
            views.setInt(R.id.appwidget_title, "setBackgroundColor", target?.color ?: Color.BLACK)
            
            // Only check lists keep the Spanned result, so their HTML formatting shows. Note text
            // goes through toString, which drops the spans and leaves plain text.
            if (target != null && target.fileKind == MySOH.FILE_KIND_CHECK) {
                views.setTextViewText(R.id.appwidget_text, out)
            } else {
                views.setTextViewText(R.id.appwidget_text, out.toString())
            }
            views.setTextColor(R.id.appwidget_text, Color.BLACK)
            views.setInt(R.id.appwidget_text, "setBackgroundColor", Color.WHITE)

            val mainPendingIntent: PendingIntent
            // When no file is found, no click intent is set on these views.
            if (target != null) {
                val intent: Intent

                // Notes and check lists open their editor with the file id in the extras and start
                // a new, cleared task. Any other kind opens MainActivity with no extras or flags.
                if (target.fileKind == MySOH.FILE_KIND_NOTE) {
                    intent = Intent(context, EditNoteActivity::class.java)
                    intent.putExtra(MyConst.BUNDLE_FILE_ID, fileId)
                    intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
                } else if (target.fileKind == MySOH.FILE_KIND_CHECK) {
                    intent = Intent(context, EditCheckListActivity::class.java)
                    intent.putExtra(MyConst.BUNDLE_FILE_ID, fileId)
                    intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
                } else {
                    intent = Intent(context, MainActivity::class.java)
                }

                // The widget id serves as the request code, so each widget gets its own
                // PendingIntent. FLAG_CANCEL_CURRENT drops any earlier one for that id, so the new
                // extras take effect.
                mainPendingIntent = PendingIntent.getActivity(context, appWidgetId, intent, PendingIntent.FLAG_CANCEL_CURRENT)
                views.setOnClickPendingIntent(R.id.appwidget_text, mainPendingIntent)
            }

            // Instruct the widget manager to update the widget
            appWidgetManager.updateAppWidget(appWidgetId, views)
        }
    }
}
