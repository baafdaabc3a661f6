/*
 * Drives the note editor and the checklist editor through Robolectric activity controllers, then
 * checks through SQLUtil reads what they store when the user leaves. The checks cover the note
 * body as HTML, the file's name, update time and plain-text preview, the checklist items with
 * their order and ticks, and the text shown by a widget bound to the file. The helpers follow a
 * fixed sequence for each step: lay out a RecyclerView before fetching a row, click a view, then
 * idle the main looper so posted clicks and dialogs have run. Menu rows are clicked through the
 * DialogMenuAdapter ListView found inside the dialog's window. The SQLUtil save and read path and
 * RichEditor's HTML round trip are also tested directly, with no activity.
 */
package jp.sn.alonesoft.tabnote2.activity

import android.app.Activity
import android.appwidget.AppWidgetManager
import android.content.ContentValues
import android.content.Intent
import android.graphics.Paint
import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.EditText
import android.widget.ListView
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.ItemTouchHelper
import androidx.recyclerview.widget.RecyclerView
import jp.sn.alonesoft.tabnote2.AppTestBase
import jp.sn.alonesoft.tabnote2.R
import jp.sn.alonesoft.tabnote2.adapter.DialogMenuAdapter
import jp.sn.alonesoft.tabnote2.constant.MyConst
import jp.sn.alonesoft.tabnote2.dataclass.CheckItemData
import jp.sn.alonesoft.tabnote2.db.DBInstance
import jp.sn.alonesoft.tabnote2.myview.MyRichView
import jp.sn.alonesoft.tabnote2.myview.RichEditor
import jp.sn.alonesoft.tabnote2.util.SPUtil
import jp.sn.alonesoft.tabnote2.util.SQLUtil
import jp.sn.alonesoft.tabnote2.widget.NewAppWidget
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLooper

/** The note editor and the checklist editor, with the saves and the widget refresh they drive. */
class EditorsTest : AppTestBase() {

    /**
     * Puts the file id in the BUNDLE_FILE_ID extra and runs setup(), so the activity is created,
     * started and resumed before any view is touched.
     */
    private fun <T : Activity> open(cls: Class<T>, fileId: Int) =
        Robolectric.buildActivity(cls, Intent(context, cls).putExtra(MyConst.BUNDLE_FILE_ID, fileId)).setup()

    /**
     * Creates a widget on the shadow AppWidgetManager with the app's widget layout and binds it to
     * the file through SPUtil. The returned id is what widgetText reads back after a save.
     */
    private fun placeWidget(fileId: Int): Int {
        val id = shadowOf(AppWidgetManager.getInstance(context)).createWidget(NewAppWidget::class.java, R.layout.new_app_widget)
        SPUtil.setWidgetFileId(context, id, fileId)
        return id
    }

    /**
     * Reads appwidget_text from the view the shadow manager holds for the widget, so it shows
     * whatever the app last pushed to that widget.
     */
    private fun widgetText(widgetId: Int): String = shadowOf(AppWidgetManager.getInstance(context))
        .getViewFor(widgetId).findViewById<TextView>(R.id.appwidget_text).text.toString()

    /**
     * View holders exist only after layout, so the list is measured and laid out at a fixed 1080
     * by 1080 before the lookup. A position that does not fit in that area has no holder and fails
     * the !!.
     */
    private fun row(recycler: RecyclerView, i: Int): RecyclerView.ViewHolder {
        val exactly = View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY)
        recycler.measure(exactly, exactly)
        recycler.layout(0, 0, 1080, 1080)
        return recycler.findViewHolderForAdapterPosition(i)!!
    }

    /**
     * Each row is rendered as text:checked:struck, so one list comparison covers the text, the
     * checkbox and the strike-through together; a ticked item B gives "B:true:true".
     */
    private fun rows(recycler: RecyclerView) = (0 until recycler.adapter!!.itemCount).map {
        val v = row(recycler, it).itemView
        val text = v.findViewById<TextView>(R.id.text_check_item)
        val struck = text.paintFlags and Paint.STRIKE_THRU_TEXT_FLAG != 0
        "${text.text}:${v.findViewById<CheckBox>(R.id.check_item_mark).isChecked}:$struck"
    }

    /** Taps as a user does: AlertDialog buttons report their click through a posted message. */
    private fun tap(view: View) {
        view.performClick()
        ShadowLooper.idleMainLooper()
    }

    /**
     * Idles first, so a dialog shown from a posted message already exists, then takes the most
     * recent dialog. The cast fails if that dialog is not an AlertDialog.
     */
    private fun latestDialog(): AlertDialog {
        ShadowLooper.idleMainLooper()
        return ShadowDialog.getLatestDialog() as AlertDialog
    }

    /**
     * Builds the row's view from the adapter instead of relying on laid-out children, clicks it as
     * item [position], then idles so the chosen action runs.
     */
    private fun pickMenu(dialog: AlertDialog, position: Int) {
        val list = findMenuList(dialog.window!!.decorView)!!
        list.performItemClick(list.adapter.getView(position, null, list), position, position.toLong())
        ShadowLooper.idleMainLooper()
    }

    /**
     * Searches the view tree depth first for the first ListView backed by DialogMenuAdapter. Other
     * ListViews are passed over, and null comes back if none is found.
     */
    private fun findMenuList(v: View): ListView? = when {
        v is ListView && v.adapter is DialogMenuAdapter -> v
        v is ViewGroup -> (0 until v.childCount).firstNotNullOfOrNull { findMenuList(v.getChildAt(it)) }
        else -> null
    }

    /**
     * Edits title and body, then leaves through the back button. Every place the save reaches is
     * checked: the note row, the file row, the widget, and a fresh editor on the same id.
     */
    @Test
    fun noteEditorSavesTitleBodyAndPreviewOnLeavingAndRefreshesItsWidget() {
        val note = createFile(1, "Memo", time = 1000L)
        val widgetId = placeWidget(note._id)
        val editor = open(EditNoteActivity::class.java, note._id)
        val activity = editor.get()

        activity.findViewById<EditText>(R.id.edit_title).setText("Shopping")
        activity.findViewById<MyRichView>(R.id.rich_view).content.setText("Buy milk\nand eggs")
        activity.findViewById<View>(R.id.button_back).performClick()
        assertTrue(activity.isFinishing)
        // Runs the activity through to destroy and idles, so any save or widget update made during
        // teardown has happened before the reads.
        editor.pause().stop().destroy()
        ShadowLooper.idleMainLooper()

        // The newline typed into the text is stored as <br> plus a newline, inside a single ltr
        // paragraph.
        val body = "<p dir=\"ltr\">Buy milk<br>\nand eggs</p>\n"
        assertEquals(body, SQLUtil.getNoteData(context, note._id)!!.textBody)
        val file = SQLUtil.getFileData(context, note._id)!!
        assertEquals("Shopping", file.fileName)
        // The file was created at time 1000, so a larger update time shows the save stamped it
        // again.
        assertTrue(file.updateTime > 1000L)
        // In the preview, tags are dropped, the line break becomes a space, and a space follows
        // the closing paragraph.
        assertEquals("Buy milk and eggs ", file.textBody)
        // The widget shows the same text with real line breaks and a trailing newline after the
        // paragraph.
        assertEquals("Buy milk\nand eggs\n", widgetText(widgetId))

        val again = open(EditNoteActivity::class.java, note._id).get()
        assertEquals("Shopping", again.findViewById<EditText>(R.id.edit_title).text.toString())
        val shown = again.findViewById<MyRichView>(R.id.rich_view).content
        assertEquals(body, shown.getHtml())
        // The shown text may end in newlines from the paragraph, so they are trimmed before
        // comparing.
        assertEquals("Buy milk\nand eggs", shown.text.toString().trimEnd('\n'))
    }

    /**
     * An emptied title is not kept empty: the file takes the text_new_note string. Back alone sets
     * the activity finishing.
     */
    @Test
    fun noteEditorStoresAnEmptyTitleAsTheDefaultNameAndBackFinishes() {
        val note = createFile(1, "Memo")
        val editor = open(EditNoteActivity::class.java, note._id)

        editor.get().findViewById<EditText>(R.id.edit_title).setText("")
        editor.get().onBackPressed()
        assertTrue(editor.get().isFinishing)
        // Only pause is driven, and the default name is already stored afterwards, so the save has
        // run by the time pause returns.
        editor.pause()

        assertEquals(context.getString(R.string.text_new_note), SQLUtil.getFileData(context, note._id)!!.fileName)
    }

    /**
     * Builds a list through the add dialog, ticks, edits, deletes and drags items, renames the
     * list, then pauses. Both the screen and the stored data are checked at each stage.
     */
    @Test
    fun checklistEditorSavesAddedTickedEditedDeletedAndDraggedItemsOnLeaving() {
        val checklist = createFile(2, "Todo", time = 1000L)
        val widgetId = placeWidget(checklist._id)
        val editor = open(EditCheckListActivity::class.java, checklist._id)
        val activity = editor.get()
        val recycler = activity.findViewById<RecyclerView>(R.id.check_recycler)
        val fab = activity.findViewById<View>(R.id.fab_add_check_item)

        // "B" at the bottom (the default), then "A" at the top
        tap(fab)
        // Each tap on the add button opens a new dialog, so the latest one is fetched again every
        // time.
        var dialog = latestDialog()
        dialog.findViewById<EditText>(R.id.edit_check_item_title)!!.setText("B")
        tap(dialog.getButton(AlertDialog.BUTTON_POSITIVE))
        tap(fab)
        dialog = latestDialog()
        // The top radio must be chosen before OK. Without it, A would go below B by default.
        tap(dialog.findViewById(R.id.radio_add_top)!!)
        dialog.findViewById<EditText>(R.id.edit_check_item_title)!!.setText("A")
        tap(dialog.getButton(AlertDialog.BUTTON_POSITIVE))
        // "C" and "D" in a row with Next; Next on empty text adds nothing
        tap(fab)
        dialog = latestDialog()
        val input = dialog.findViewById<EditText>(R.id.edit_check_item_title)!!
        val next = dialog.getButton(AlertDialog.BUTTON_NEUTRAL)
        input.setText("C")
        tap(next)
        // Next adds the item and clears the input, so the same dialog stays open for the following
        // item.
        assertEquals("", input.text.toString())
        // Next on empty text adds nothing; the row list checked below has no blank entry.
        tap(next)
        input.setText("D")
        tap(next)
        assertTrue(dialog.isShowing)
        // Next never closes the dialog; Cancel closes it and keeps the items already added.
        tap(dialog.getButton(AlertDialog.BUTTON_NEGATIVE))
        // A is above B because of the top radio. C and D follow B in the order they were added.
        assertEquals(listOf("A:false:false", "B:false:false", "C:false:false", "D:false:false"), rows(recycler))

        // tick B, edit C, delete A
        tap(row(recycler, 1).itemView)
        // The row's menu button opens a menu: entry 0 opens an edit dialog for that item, while
        // entry 1 (below) deletes it with no further dialog.
        tap(row(recycler, 2).itemView.findViewById(R.id.button_check_item_menu))
        pickMenu(latestDialog(), 0)
        dialog = latestDialog()
        dialog.findViewById<EditText>(R.id.edit_check_item_title)!!.setText("C2")
        tap(dialog.getButton(AlertDialog.BUTTON_POSITIVE))
        tap(row(recycler, 0).itemView.findViewById(R.id.button_check_item_menu))
        pickMenu(latestDialog(), 1)
        // Ticking B both checks its box and strikes its text. Deleting A moves the rest up one
        // place.
        assertEquals(listOf("B:true:true", "C2:false:false", "D:false:false"), rows(recycler))

        // drag D from the bottom to the top, one step at a time as ItemTouchHelper does
        val helper = (0 until recycler.itemDecorationCount).map { recycler.getItemDecorationAt(it) }.filterIsInstance<ItemTouchHelper>().first()
        // ItemTouchHelper keeps its callback in the private field mCallback, read here by
        // reflection. The drag is driven through onMove and clearView rather than touch events.
        val callback = ItemTouchHelper::class.java.getDeclaredField("mCallback").apply { isAccessible = true }.get(helper) as ItemTouchHelper.Callback
        // The holders are taken before the moves, and d stays the same holder through both onMove
        // calls as it rises.
        val (b, c2, d) = (0..2).map { row(recycler, it) }
        callback.onMove(recycler, d, c2)
        callback.onMove(recycler, d, b)
        // clearView ends the drag; after idling, the list shows D at the top.
        callback.clearView(recycler, d)
        ShadowLooper.idleMainLooper()
        assertEquals(listOf("D:false:false", "B:true:true", "C2:false:false"), rows(recycler))

        activity.findViewById<EditText>(R.id.edit_title).setText("Groceries")
        // Pausing the editor triggers the save; the idle lets any posted widget update run.
        editor.pause()
        ShadowLooper.idleMainLooper()

        // A tick is stored as 1, and the stored order is the dragged order, not the order of
        // creation.
        assertEquals(listOf(CheckItemData("D", 0), CheckItemData("B", 1), CheckItemData("C2", 0)),
            SQLUtil.getCheckListItemData(context, checklist._id).checkItemData)
        val file = SQLUtil.getFileData(context, checklist._id)!!
        assertEquals("Groceries", file.fileName)
        assertTrue(file.updateTime > 1000L)
        // In the stored preview each item gets the same prefix and a trailing <br>, and only
        // ticked items are wrapped in strike. The widget shows the same items on plain lines with
        // no marking.
        assertEquals("・D<br><strike>・B</strike><br>・C2<br>", file.textBody)
        assertEquals("・D\n・B\n・C2\n", widgetText(widgetId))
    }

    /**
     * Calls SQLUtil directly. Note and file rows are saved together, a checklist save replaces all
     * earlier items, and items are read back by order_num.
     */
    @Test
    fun saveEditNoteStoresNoteAndChecklistWithPreviewsAndItemsComeBackInOrder() {
        val note = createFile(1, "Memo")
        val noteData = SQLUtil.getNoteData(context, note._id)!!
        noteData.textBody = "<p>First &amp; <b>bold</b></p><p>Second<br>line</p>"
        // Saves the contents and a copy of the file row with a new name and time in one call,
        // which returns true.
        assertTrue(SQLUtil.saveEditNote(context, noteData, note.copy(fileName = "Renamed", updateTime = 5000L)))
        assertEquals(noteData, SQLUtil.getNoteData(context, note._id))
        SQLUtil.getFileData(context, note._id)!!.run {
            // The preview decodes &amp; and drops tags, and each paragraph end and <br> becomes a
            // space.
            assertEquals(listOf("Renamed", 5000L, "First & bold Second line "), listOf(fileName, updateTime, textBody))
        }

        // a checklist is rewritten whole: the second save replaces the first one's items
        val checklist = createFile(2, "Todo")
        // The item list comes back mutable, so the test fills it and saves the same object.
        val items = SQLUtil.getCheckListItemData(context, checklist._id)
        items.checkItemData.addAll(listOf(CheckItemData("old", 0), CheckItemData("gone", 1)))
        SQLUtil.saveEditNote(context, items, checklist)
        items.checkItemData.clear()
        items.checkItemData.addAll(listOf(CheckItemData("x", 1), CheckItemData("y", 0), CheckItemData("z", 1)))
        // After the second save only x, y and z remain; "old" and "gone" from the first save are
        // gone.
        assertTrue(SQLUtil.saveEditNote(context, items, checklist))
        assertEquals(items.checkItemData, SQLUtil.getCheckListItemData(context, checklist._id).checkItemData)
        assertEquals("<strike>・x</strike><br>・y<br><strike>・z</strike><br>", SQLUtil.getFileData(context, checklist._id)!!.textBody)

        // items are read by order_num, not by row id, and only the checklist's own
        val other = createFile(2, "Other")
        // The rows are inserted with order_num the reverse of their insert order. A read by row id
        // would return "second" first, so the assertion can tell the two apart.
        listOf("second" to 1, "first" to 0).forEach { (text, order) ->
            DBInstance.getDb(context).insert("check_table", null, ContentValues().apply {
                put("oya_id", other._id); put("text_body", text); put("is_checked", 0); put("order_num", order)
            })
        }
        // Only the rows of this checklist come back, in order_num order.
        assertEquals(listOf(CheckItemData("first", 0), CheckItemData("second", 0)), SQLUtil.getCheckListItemData(context, other._id).checkItemData)
    }

    /**
     * setHtml fills the editor without calling the listener. A later edit calls it once, with the
     * whole document as HTML.
     */
    @Test
    fun richEditorShowsHtmlSilentlyAndReportsEachEditAsHtml() {
        val editor = RichEditor(context)
        val reported = mutableListOf<String>()
        editor.setOnTextChangeListener { reported.add(it) }

        editor.setHtml("<p dir=\"ltr\"><b>Bold</b> and <i>plain</i></p>\n")
        assertEquals(emptyList<String>(), reported)
        assertEquals("Bold and plain", editor.text.toString())
        assertEquals("<p dir=\"ltr\"><b>Bold</b> and <i>plain</i></p>\n", editor.getHtml())

        // Offset 14 is the end of "Bold and plain", so "!" lands after the italic span and outside
        // it, as the reported HTML shows.
        editor.text!!.insert(14, "!")
        assertEquals(listOf("<p dir=\"ltr\"><b>Bold</b> and <i>plain</i>!</p>\n"), reported)
    }
}
