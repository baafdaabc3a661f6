/*
 * Exercises the home-screen widget through Robolectric's AppWidgetManager shadow. placeWidget
 * creates a widget, and configure opens NewAppWidgetConfigureActivity for its id. Tapping rows
 * there walks folders and picks a file, whose id is stored per widget in SPUtil. widgetView reads
 * the views the provider last pushed, so checks see the note text, checklist strikes, and
 * deleted-file text after each refresh. Other tests trigger refreshes by saving on the main screen
 * and by the launcher's delete broadcast.
 */
package jp.sn.alonesoft.tabnote2.widget

import android.app.Activity
import android.appwidget.AppWidgetManager
import android.content.ComponentName
import android.content.Intent
import android.graphics.drawable.ColorDrawable
import android.text.Spanned
import android.text.style.StrikethroughSpan
import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager2.widget.ViewPager2
import jp.sn.alonesoft.tabnote2.AppTestBase
import jp.sn.alonesoft.tabnote2.R
import jp.sn.alonesoft.tabnote2.activity.EditCheckListActivity
import jp.sn.alonesoft.tabnote2.activity.EditNoteActivity
import jp.sn.alonesoft.tabnote2.activity.MainActivity
import jp.sn.alonesoft.tabnote2.dataclass.CheckItemData
import jp.sn.alonesoft.tabnote2.dataclass.CheckListData
import jp.sn.alonesoft.tabnote2.dataclass.FileData
import jp.sn.alonesoft.tabnote2.db.DBInstance
import jp.sn.alonesoft.tabnote2.util.SPUtil
import jp.sn.alonesoft.tabnote2.util.SQLUtil
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowToast

/** The home-screen widget, its configure screen and its refreshes. */
class NewAppWidgetTest : AppTestBase() {

    /**
     * A getter, so each use asks AppWidgetManager for the instance tied to the current context.
     */
    private val manager get() = AppWidgetManager.getInstance(context)

    @Test
    fun pickedNoteIsShownOnTheWidgetTappingItOpensTheEditorAndASecondWidgetCannotTakeIt() {
        val notes = createFile(0, "Notes")
        val memo = note("Memo", "Call <b>Bob</b>", notes._id)
        val widgetId = placeWidget()
        val configure = configure(widgetId)
        assertEquals(listOf("Notes"), names(configure))
        // Tapping the folder row opens it; idling lets the list and action bar title update before
        // they are read.
        row(configure, 0).performClick()
        ShadowLooper.idleMainLooper()
        assertEquals("Notes", configure.supportActionBar!!.title)
        assertEquals(listOf("Memo"), names(configure))
        row(configure, 0).performClick()

        // The picked note's id is stored under this widget's id.
        assertEquals(memo._id, SPUtil.getWidgetFileId(context, widgetId))
        assertEquals(Activity.RESULT_OK, shadowOf(configure).resultCode)
        assertEquals(widgetId, shadowOf(configure).resultIntent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, -1))
        assertTrue(configure.isFinishing)

        val title = widgetView(widgetId, R.id.appwidget_title)
        assertEquals("Memo" to memo.color, title.text.toString() to (title.background as ColorDrawable).color)
        // The stored HTML is shown as plain text, so "Call <b>Bob</b>" reads "Call Bob".
        assertEquals("Call Bob", widgetView(widgetId, R.id.appwidget_text).text.toString())
        widgetView(widgetId, R.id.appwidget_text).performClick()
        val opened = shadowOf(context).nextStartedActivity
        // The widget's click intent must open the note editor with the file id in BUNDLE_FILE_ID.
        assertEquals(EditNoteActivity::class.java.name to memo._id, opened.component!!.className to opened.getIntExtra("BUNDLE_FILE_ID", -1))
        // Only the note body row is removed while the file row stays, so the refresh below finds
        // the file but no text.
        DBInstance.getDb(context).delete("note_table", "oya_id = ?", arrayOf(memo._id.toString()))
        NewAppWidget.updateAppWidget(context, manager, widgetId, memo._id)   // a note whose body row is gone
        assertEquals("", widgetView(widgetId, R.id.appwidget_text).text.toString())

        val second = placeWidget()
        val refusing = configure(second)
        row(refusing, 0).performClick()
        ShadowLooper.idleMainLooper()
        row(refusing, 0).performClick()
        assertEquals(context.getString(R.string.message_widget_already_exists), ShadowToast.getTextOfLatestToast())
        // -1 means no file is stored for the second widget.
        assertEquals(-1, SPUtil.getWidgetFileId(context, second))
        assertEquals(Activity.RESULT_CANCELED, shadowOf(refusing).resultCode)
        // A refused pick leaves the configure screen open and its result canceled.
        assertFalse(refusing.isFinishing)
    }

    @Test
    fun configureScreenOpensFoldersGoesBackAndKeepsFavourites() {
        val work = createFile(0, "Work")
        createFile(0, "Drafts", work._id)
        createFile(1, "Plan", work._id)
        createFile(2, "Todo")
        val configure = configure(placeWidget())
        val favouriteArea = configure.findViewById<View>(R.id.favorite_area)
        assertEquals(listOf("Work", "Todo"), names(configure))
        // The favourite area stays hidden while no favourites exist.
        assertEquals(View.GONE, favouriteArea.visibility)
        row(configure, 0).performClick()
        ShadowLooper.idleMainLooper()
        assertEquals(listOf("Drafts", "Plan"), names(configure))
        // Back from inside Work returns to the top level instead of leaving the screen.
        configure.onBackPressed()
        ShadowLooper.idleMainLooper()
        assertEquals(listOf("Work", "Todo"), names(configure))

        // Tapping the row's favourite button registers Work and reveals the favourite area at
        // once.
        row(configure, 0).findViewById<View>(R.id.button_favorite).performClick()
        assertEquals(listOf(work._id), SQLUtil.getFavoriteList(context).map { it._id })
        assertEquals(View.VISIBLE, favouriteArea.visibility)
        val favourite = item(configure.findViewById(R.id.favorite_recycler), 0)
        assertEquals("Work", favourite.findViewById<TextView>(R.id.text_folder_title).text.toString())
        // Tapping a favourite opens that folder, as tapping its row would.
        favourite.performClick()
        ShadowLooper.idleMainLooper()
        assertEquals("Work", configure.supportActionBar!!.title)
        assertEquals(listOf("Drafts", "Plan"), names(configure))
    }

    @Test
    fun checklistShowsTickedItemsStruckAndOpensItsEditorAndDeletedFileSaysSo() {
        val todo = checklist("Todo", CheckItemData("milk", 1), CheckItemData("eggs", 0))
        val widgetId = placeWidget()
        row(configure(widgetId), 0).performClick()
        val text = widgetView(widgetId, R.id.appwidget_text)
        // Each item becomes a "・"-prefixed line ending in a newline, and only the ticked item is
        // struck.
        assertEquals("・milk\n・eggs\n", text.text.toString())
        assertEquals(listOf("・milk"), struck(text))
        text.performClick()
        val opened = shadowOf(context).nextStartedActivity
        assertEquals(EditCheckListActivity::class.java.name to todo._id, opened.component!!.className to opened.getIntExtra("BUNDLE_FILE_ID", -1))

        // Deleting the file refreshes the widget once the looper runs: the deleted message
        // replaces the text and the title is cleared.
        SQLUtil.deleteFileList(context, arrayListOf(todo))
        ShadowLooper.idleMainLooper()
        assertEquals(context.getString(R.string.widget_deleted), widgetView(widgetId, R.id.appwidget_text).text.toString())
        assertEquals("", widgetView(widgetId, R.id.appwidget_title).text.toString())
    }

    @Test
    fun savingOnMainScreenRefreshesWidgetAndRemovedWidgetForgetsItsFile() {
        note("Memo", "old")
        val todo = checklist("Todo", CheckItemData("milk", 0))
        val memoWidget = placeWidget()
        row(configure(memoWidget), 0).performClick()
        val todoWidget = placeWidget()
        row(configure(todoWidget), 1).performClick()

        SQLUtil.openNotes(context, arrayListOf(todo))   // ticked on the main screen, saved when it pauses
        val main = Robolectric.buildActivity(MainActivity::class.java).setup()
        // ViewPager2's first child is its inner RecyclerView, and item 0 there is the checklist
        // page.
        val page = item(main.get().findViewById<ViewPager2>(R.id.editor_pager).getChildAt(0) as RecyclerView, 0)
        item(page.findViewById(R.id.check_recycler), 0).performClick()
        // Pausing main saves the tick, and the widget text is expected to be refreshed with milk
        // struck.
        main.pause()
        ShadowLooper.idleMainLooper()
        assertEquals(listOf("・milk"), struck(widgetView(todoWidget, R.id.appwidget_text)))

        // the launcher removes a widget
        context.sendBroadcast(Intent(context, NewAppWidget::class.java).setAction(AppWidgetManager.ACTION_APPWIDGET_DELETED)
            .putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, memoWidget))
        ShadowLooper.idleMainLooper()
        assertEquals(-1 to todo._id, SPUtil.getWidgetFileId(context, memoWidget) to SPUtil.getWidgetFileId(context, todoWidget))
    }

    private fun note(name: String, html: String, oyaId: Int = -1): FileData {
        val file = createFile(1, name, oyaId)
        // Loads the note row that createFile made and saves it back with the new HTML body.
        SQLUtil.saveEditNote(context, SQLUtil.getNoteData(context, file._id)!!.apply { textBody = html }, file)
        return file
    }

    private fun checklist(name: String, vararg items: CheckItemData): FileData {
        val file = createFile(2, name)
        SQLUtil.saveEditNote(context, CheckListData(file._id, arrayListOf(*items), file._id), file)
        return file
    }

    /** The launcher's part: a new widget of this provider (createWidget runs its onUpdate). */
    private fun placeWidget(): Int = shadowOf(manager).createWidget(NewAppWidget::class.java, R.layout.new_app_widget)

    private fun configure(widgetId: Int): NewAppWidgetConfigureActivity {
        val intent = Intent(AppWidgetManager.ACTION_APPWIDGET_CONFIGURE)
            .setComponent(ComponentName(context, NewAppWidgetConfigureActivity::class.java))
            .putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId)
        return Robolectric.buildActivity(NewAppWidgetConfigureActivity::class.java, intent).setup().get()
    }

    /**
     * Reads the view Robolectric built from the widget's latest RemoteViews.
     */
    private fun widgetView(widgetId: Int, id: Int): TextView = shadowOf(manager).getViewFor(widgetId).findViewById(id)

    private fun item(recycler: RecyclerView, i: Int): View {
        // Measures and lays out at 1080 by 1920 so holders are bound; otherwise the !! below
        // throws.
        recycler.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY))
        recycler.layout(0, 0, 1080, 1920)
        return recycler.findViewHolderForAdapterPosition(i)!!.itemView
    }

    private fun row(configure: NewAppWidgetConfigureActivity, i: Int) = item(configure.findViewById(R.id.file_recycler), i)

    private fun names(configure: NewAppWidgetConfigureActivity): List<String> =
        (0 until configure.findViewById<RecyclerView>(R.id.file_recycler).adapter!!.itemCount)
            .map { row(configure, it).findViewById<TextView>(R.id.text_file_name).text.toString() }

    /**
     * Collects the text under each StrikethroughSpan; the cast fails if the widget text is not
     * Spanned.
     */
    private fun struck(text: TextView): List<String> {
        val spanned = text.text as Spanned
        return spanned.getSpans(0, spanned.length, StrikethroughSpan::class.java).map { spanned.subSequence(spanned.getSpanStart(it), spanned.getSpanEnd(it)).toString() }
    }
}
