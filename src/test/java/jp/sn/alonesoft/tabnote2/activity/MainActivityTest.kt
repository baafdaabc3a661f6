/*
 * Drives MainActivity, the tabbed viewer of open files, through its UI and through the SQLUtil tab
 * functions it reads. The title reads as position/count followed by the name. Other areas covered
 * are adding files at chosen positions, showing a tab by tap, swipe or widget intent, drag
 * reordering, closing, the edit button, and checklist pages that save on page change and on pause.
 * Before launch, files are opened as tabs with SQLUtil.openNotes, and SPUtil holds the shown tab
 * id, the close-dialog setting and the first-launch flag the activity reads. Helpers click a view
 * and then idle the main looper. Dialogs are reached as the latest AlertDialog, and menu rows are
 * clicked through the first ListView in the dialog's window.
 */
package jp.sn.alonesoft.tabnote2.activity

import android.app.Dialog
import android.content.Intent
import android.graphics.Paint
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.EditText
import android.widget.ListView
import android.widget.RadioButton
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.ItemTouchHelper
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager2.widget.ViewPager2
import jp.sn.alonesoft.tabnote2.AppTestBase
import jp.sn.alonesoft.tabnote2.R
import jp.sn.alonesoft.tabnote2.adapter.EditorPagerAdapterBackup
import jp.sn.alonesoft.tabnote2.constant.MyConst
import jp.sn.alonesoft.tabnote2.dataclass.CheckItemData
import jp.sn.alonesoft.tabnote2.dataclass.CheckListData
import jp.sn.alonesoft.tabnote2.dataclass.ContentsData
import jp.sn.alonesoft.tabnote2.dataclass.FileData
import jp.sn.alonesoft.tabnote2.dataclass.NoteData
import jp.sn.alonesoft.tabnote2.util.MyColorUtil
import jp.sn.alonesoft.tabnote2.util.SPUtil
import jp.sn.alonesoft.tabnote2.util.SQLUtil
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowToast
import java.time.Duration

class MainActivityTest : AppTestBase() {

    // Files made before the test, so files the app creates now are the newest ones.
    private fun file(kind: Int, name: String) = createFile(kind, name, time = 1_000L)

    /**
     * Opened files are appended after the existing tabs; sqlTabs shows that a file already open
     * keeps its place.
     */
    private fun openTabs(vararg files: FileData) = SQLUtil.openNotes(context, arrayListOf(*files))

    /**
     * A null intent starts the activity the default way; tests pass a launcher or widget intent
     * instead when the path depends on it.
     */
    private fun launch(intent: Intent? = null): ActivityController<MainActivity> =
        Robolectric.buildActivity(MainActivity::class.java, intent).setup().also { ShadowLooper.idleMainLooper() }

    /**
     * The title reads position/count and the name, as in "2/3 B", and is empty when no tab is
     * open.
     */
    private fun MainActivity.title() = findViewById<TextView>(R.id.text_title).text.toString()
    private fun MainActivity.tabs() = findViewById<RecyclerView>(R.id.tab_recycler_view)
    private fun MainActivity.pager() = findViewById<ViewPager2>(R.id.editor_pager)
    private fun MainActivity.click(id: Int) { findViewById<View>(id).performClick(); ShadowLooper.idleMainLooper() }
    private fun MainActivity.tapTab(i: Int) { tabs().findViewHolderForAdapterPosition(i)!!.itemView.performClick(); ShadowLooper.idleMainLooper() }
    private fun MainActivity.tabNames() = (0 until tabs().adapter!!.itemCount).map {
        tabs().findViewHolderForAdapterPosition(it)!!.itemView.findViewById<TextView>(R.id.text_tab_title).text.toString()
    }
    /**
     * The tab ids stored in the database, in tab order. This shows what was saved, independent of
     * the screen.
     */
    private fun tabIds() = SQLUtil.getTabFileData(context).map { it._id }

    private fun dialog() = ShadowDialog.getLatestDialog() as AlertDialog
    private fun ok(d: AlertDialog) { d.getButton(AlertDialog.BUTTON_POSITIVE).performClick(); ShadowLooper.idleMainLooper() }
    private fun listIn(v: View): ListView? = v as? ListView ?: (v as? ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { listIn(g.getChildAt(it)) } }
    /**
     * Clicks a laid-out child when one exists, otherwise a view built from the adapter, so the
     * call works before or after the list lays out.
     */
    private fun chooseMenu(d: Dialog, i: Int) {
        val list = listIn(d.window!!.decorView)!!
        list.performItemClick(list.getChildAt(i) ?: list.adapter.getView(i, null, list), i, i.toLong())
        ShadowLooper.idleMainLooper()
    }

    /** Add button -> note (0) / checklist (1) -> title, optional colour row, position radio -> OK. */
    private fun MainActivity.add(menu: Int, title: String, radio: Int, colorRow: Int = -1) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1)) // the user takes a moment
        click(R.id.button_add_note)
        chooseMenu(dialog(), menu)
        val d = dialog()
        d.findViewById<EditText>(R.id.edit_title)!!.setText(title)
        // The colour row is picked only when asked for. Otherwise the new file keeps the dialog's
        // default colour, which addPositions checks to be file_color_1.
        if (colorRow >= 0) d.findViewById<RecyclerView>(R.id.color_recycler)!!.findViewHolderForAdapterPosition(colorRow)!!.itemView.performClick()
        d.findViewById<RadioButton>(radio)!!.performClick()
        ok(d)
    }

    /**
     * The tutorial starts only while the first-launch flag is true. The first launch clears the
     * flag, so the second starts nothing.
     */
    @Test
    fun launcherShowsOpenTabs_andTutorialOnlyOnFirstLaunch() {
        val a = file(1, "A"); val b = file(2, "B")
        openTabs(a, b)
        SPUtil.setInitLaunchv1_0(context, true)
        val launcher = context.packageManager.getLaunchIntentForPackage(context.packageName)!!

        val first = launch(Intent(launcher)).get()
        assertEquals(listOf("A", "B"), first.tabNames())
        assertEquals(2, first.pager().adapter!!.itemCount)
        // No shown tab is stored, so the first tab is shown.
        assertEquals("1/2 A", first.title())
        assertEquals(TutorialActivity::class.java.name, shadowOf(first).nextStartedActivity.component!!.className)

        val second = launch(Intent(launcher)).get()
        assertEquals(listOf("A", "B"), second.tabNames())
        assertNull(shadowOf(second).nextStartedActivity)
    }

    /**
     * With A shown, the tab-back radio places the new note right after A. The new note then
     * becomes the shown tab and its editor opens.
     */
    @Test
    fun addNoteAfterShownTab_withTitleAndColour_opensEditor() {
        val a = file(1, "A"); val b = file(1, "B")
        openTabs(a, b)
        val act = launch().get()

        act.add(0, "Memo", R.id.radio_add_tab_back, colorRow = 3)

        val tabs = SQLUtil.getTabFileData(context)
        assertEquals(listOf("A", "Memo", "B"), tabs.map { it.fileName })
        val memo = tabs[1]
        assertEquals(1, memo.fileKind)
        assertEquals(MyColorUtil.getFileColorList(context)[3], memo.color)
        assertEquals(listOf("A", "Memo", "B"), act.tabNames())
        assertEquals("2/3 Memo", act.title())
        // The new tab's id is stored as the shown tab, so it is also the tab shown on the next
        // launch.
        assertEquals(memo._id, SPUtil.getShowTabFileId(context))
        val started = shadowOf(act).nextStartedActivity
        assertEquals(EditNoteActivity::class.java.name, started.component!!.className)
        assertEquals(memo._id, started.getIntExtra(MyConst.BUNDLE_FILE_ID, -1))
    }

    /**
     * With B shown, each radio places a new file differently: front goes before the shown tab,
     * back goes after it, start goes first and end goes last. Each new file becomes the shown tab,
     * so later positions are relative to the newest addition.
     */
    @Test
    fun addPositions_startFrontBackEnd_andDefaultNames() {
        val a = file(1, "A"); val b = file(1, "B"); val c = file(1, "C")
        openTabs(a, b, c)
        SPUtil.setShowTabFileId(context, b._id)
        val act = launch().get()

        act.add(1, "", R.id.radio_add_tab_front)   // before B -> shown
        // An empty title gives "New checklist".
        assertEquals(listOf("A", "New checklist", "B", "C"), SQLUtil.getTabFileData(context).map { it.fileName })
        val started = shadowOf(act).nextStartedActivity
        assertEquals(EditCheckListActivity::class.java.name, started.component!!.className)
        assertEquals(SQLUtil.getTabFileData(context)[1]._id, started.getIntExtra(MyConst.BUNDLE_FILE_ID, -1))
        assertEquals(MyColorUtil.getColorFromResources(context, R.color.file_color_1), SQLUtil.getTabFileData(context)[1].color)

        // After the front add, the new checklist is the shown tab, so "back" places the new note
        // right after it.
        act.add(0, "", R.id.radio_add_tab_back)    // after the shown new checklist
        act.add(0, "S", R.id.radio_add_start)
        act.add(1, "E", R.id.radio_add_end)
        assertEquals(listOf("S", "A", "New checklist", "New note", "B", "C", "E"), SQLUtil.getTabFileData(context).map { it.fileName })
        assertEquals(listOf(1, 1, 2, 1, 1, 1, 2), SQLUtil.getTabFileData(context).map { it.fileKind })
        // E was added last, so it is shown at the end: 7/7.
        assertEquals("7/7 E", act.title())
    }

    /**
     * A tap or a swipe both change the shown tab and store its id. The id is read again after the
     * activity is destroyed and launched anew.
     */
    @Test
    fun tapOrSwipeShowsTab_andShownTabComesBack() {
        val a = file(1, "A"); val b = file(1, "B"); val c = file(2, "C")
        openTabs(a, b, c)
        val ctl = launch(); val act = ctl.get()

        act.tapTab(2)
        assertEquals("3/3 C", act.title())
        assertEquals(2, act.pager().currentItem)
        act.pager().setCurrentItem(1, true)
        ShadowLooper.idleMainLooper()
        assertEquals("2/3 B", act.title())
        assertEquals(b._id, SPUtil.getShowTabFileId(context))

        ctl.pause().stop().destroy()
        val again = launch().get()
        assertEquals("2/3 B", again.title())
        assertEquals(1, again.pager().currentItem)
    }

    /**
     * Reads the ItemTouchHelper's private callback by reflection and drives the drag through
     * onMove and clearView. The new order is checked on screen, in the database, and after a
     * relaunch.
     */
    @Test
    fun dragReordersTabs_andOrderComesBack() {
        val a = file(1, "A"); val b = file(1, "B"); val c = file(1, "C")
        openTabs(a, b, c)
        val ctl = launch(); val act = ctl.get()
        val rv = act.tabs()
        val helper = (0 until rv.itemDecorationCount).map { rv.getItemDecorationAt(it) }.filterIsInstance<ItemTouchHelper>().first()
        val callback = ItemTouchHelper::class.java.getDeclaredField("mCallback").apply { isAccessible = true }.get(helper) as ItemTouchHelper.Callback
        val dragged = rv.findViewHolderForAdapterPosition(0)!!

        // A long press drags the shown tab A past B and C, one neighbour at a time.
        callback.onMove(rv, dragged, rv.findViewHolderForAdapterPosition(1)!!)
        callback.onMove(rv, dragged, rv.findViewHolderForAdapterPosition(2)!!)
        callback.clearView(rv, dragged)
        ShadowLooper.idleMainLooper()

        // The new order is already in the database right after clearView, before any pause.
        assertEquals(listOf(b._id, c._id, a._id), tabIds())
        assertEquals(listOf("B", "C", "A"), act.tabNames())
        // A stays the shown tab and is now at position 3.
        assertEquals("3/3 A", act.title())

        ctl.pause().stop().destroy()
        val again = launch().get()
        assertEquals(listOf("B", "C", "A"), again.tabNames())
        assertEquals("3/3 A", again.title())
    }

    /**
     * Closing removes the tab and clears editingFlg, but the file stays in the folder list.
     * Ticking "not show again" skips the confirmation the next time.
     */
    @Test
    fun closeWithConfirm_thenWithoutOnceTurnedOff_fileStays() {
        val a = file(1, "A"); val b = file(1, "B"); val c = file(1, "C")
        openTabs(a, b, c)
        SPUtil.setShowTabFileId(context, b._id)
        val act = launch().get()

        act.click(R.id.button_close)
        val d = dialog()
        d.findViewById<CheckBox>(R.id.check_not_show_again)!!.performClick()
        ok(d)
        assertEquals(listOf(a._id, c._id), tabIds())
        assertEquals(listOf("A", "C"), act.tabNames())
        // B was the middle tab, so its left neighbour A is shown.
        assertEquals("1/2 A", act.title())
        assertFalse(SPUtil.isShowCloseDialog(context))
        val closed = SQLUtil.getFileData(context, b._id)!!
        assertEquals(0, closed.editingFlg)
        assertTrue(SQLUtil.getFileList(context, -1).any { it._id == b._id })

        act.click(R.id.button_close) // no dialog any more: A goes at once
        // The latest dialog is still the first one, which proves no new confirmation was shown.
        assertTrue(d === ShadowDialog.getLatestDialog())
        assertEquals(listOf(c._id), tabIds())
        assertEquals("1/1 C", act.title())
        assertEquals(0, SQLUtil.getFileData(context, a._id)!!.editingFlg)
    }

    /**
     * Closing the shown tab moves to its left neighbour, or to the new first tab when the closed
     * one was first. Closing the last tab leaves no tab at all.
     */
    @Test
    fun closeChoosesLeftNeighbour_orFirst_andEmptyAfterLast() {
        val a = file(1, "A"); val b = file(1, "B"); val c = file(1, "C")
        openTabs(a, b, c)
        SPUtil.setShowCloseDialog(context, false)
        SPUtil.setShowTabFileId(context, c._id)
        val act = launch().get()

        act.click(R.id.button_close)               // last tab -> its left neighbour
        assertEquals("2/2 B", act.title())
        assertEquals(b._id, SPUtil.getShowTabFileId(context))
        act.tapTab(0)
        act.click(R.id.button_close)               // first tab -> the next one, now first
        assertEquals("1/1 B", act.title())
        assertEquals(b._id, SPUtil.getShowTabFileId(context))
        act.click(R.id.button_close)               // only tab -> nothing open
        assertEquals("", act.title())
        assertEquals(0, act.pager().adapter!!.itemCount)
        assertEquals(emptyList<Int>(), tabIds())
        act.click(R.id.fab_edit)
        // With no tab open, the edit button starts nothing.
        assertNull(shadowOf(act).nextStartedActivity)
    }

    /**
     * The edit button opens the editor matching the shown file's kind and passes that file's id.
     */
    @Test
    fun fabOpensEditorOfShownTab() {
        val a = file(1, "A"); val b = file(2, "B")
        openTabs(a, b)
        val act = launch().get()

        act.click(R.id.fab_edit)
        var started = shadowOf(act).nextStartedActivity
        assertEquals(EditNoteActivity::class.java.name, started.component!!.className)
        assertEquals(a._id, started.getIntExtra(MyConst.BUNDLE_FILE_ID, -1))

        act.tapTab(1)
        act.click(R.id.fab_edit)
        started = shadowOf(act).nextStartedActivity
        assertEquals(EditCheckListActivity::class.java.name, started.component!!.className)
        assertEquals(b._id, started.getIntExtra(MyConst.BUNDLE_FILE_ID, -1))
    }

    /**
     * On a checklist page, ticks and edits stay on screen until the page changes or the activity
     * pauses, and then they are saved.
     */
    @Test
    fun checklistPage_tickEditDelete_savedOnPageChangeAndPause() {
        val list = file(2, "List"); val note = file(1, "Note")
        SQLUtil.saveEditNote(context, CheckListData(list._id, arrayListOf(CheckItemData("milk", 0), CheckItemData("eggs", 0), CheckItemData("bread", 0)), list._id), list)
        openTabs(list, note)
        val ctl = launch(); val act = ctl.get()
        // ViewPager2's first child is its inner RecyclerView. The holder at currentItem is the
        // page, and it holds that page's own check_recycler.
        fun checks() = (act.pager().getChildAt(0) as RecyclerView).findViewHolderForAdapterPosition(act.pager().currentItem)!!
            .itemView.findViewById<RecyclerView>(R.id.check_recycler)
        fun row(i: Int) = checks().findViewHolderForAdapterPosition(i)!!.itemView

        row(0).performClick()                                   // tick milk
        ShadowLooper.idleMainLooper()
        assertTrue(row(0).findViewById<CheckBox>(R.id.check_item_mark).isChecked)
        assertTrue(row(0).findViewById<TextView>(R.id.text_check_item).paintFlags and Paint.STRIKE_THRU_TEXT_FLAG != 0)
        row(1).findViewById<View>(R.id.button_check_item_menu).performClick()
        ShadowLooper.idleMainLooper()
        chooseMenu(dialog(), 0)                                 // edit text
        val edit = dialog()
        edit.findViewById<EditText>(R.id.edit_check_item_title)!!.setText("brown eggs")
        ok(edit)
        row(2).findViewById<View>(R.id.button_check_item_menu).performClick()
        ShadowLooper.idleMainLooper()
        chooseMenu(dialog(), 1)                                 // delete bread
        assertEquals(listOf("milk", "brown eggs"), (0 until checks().adapter!!.itemCount).map { row(it).findViewById<TextView>(R.id.text_check_item).text.toString() })
        // The database still holds the three items from before, so these edits are only on screen
        // so far.
        assertEquals(3, SQLUtil.getCheckListItemData(context, list._id).checkItemData.size) // not saved yet

        act.pager().setCurrentItem(1, true)
        ShadowLooper.idleMainLooper()
        // Turning to the note page saves the list and refreshes its preview.
        assertEquals(listOf(CheckItemData("milk", 1), CheckItemData("brown eggs", 0)), SQLUtil.getCheckListItemData(context, list._id).checkItemData)
        assertEquals("<strike>・milk</strike><br>・brown eggs<br>", SQLUtil.getFileData(context, list._id)!!.textBody)

        act.tapTab(0)
        row(0).performClick()                                   // untick milk, then the app pauses
        ctl.pause()
        // Pausing saves the untick without any page change.
        assertEquals(listOf(CheckItemData("milk", 0), CheckItemData("brown eggs", 0)), SQLUtil.getCheckListItemData(context, list._id).checkItemData)
    }

    /**
     * Checks the backup pager adapter. It knows its pages by file id, its checklist page adds
     * items through the same dialog, and the rows survive recreation of the activity.
     */
    @Test
    fun fragmentChecklistPage_keptByFileId_addShowsItem_survivesRecreation() {
        file(1, "Other"); val list = file(2, "List")            // ids that are not positions
        val ctl = launch()
        val pages = EditorPagerAdapterBackup(arrayListOf(list), hashMapOf<Int, ContentsData>(list._id to CheckListData(list._id, arrayListOf(CheckItemData("milk", 0)), list._id)), ctl.get())
        // containsItem is keyed by the file id, not by position.
        assertTrue(pages.containsItem(list._id.toLong()))
        // The page fragment is added straight to the content view under a tag, so it can be found
        // again after recreation.
        ctl.get().supportFragmentManager.beginTransaction().add(android.R.id.content, pages.createFragment(0), "page").commitNow()
        fun page() = ctl.get().supportFragmentManager.findFragmentByTag("page")!!.requireView()
        // Rows are read from the list's laid-out children rather than from view holders.
        fun rows() = page().findViewById<RecyclerView>(R.id.recycler_check).let { r -> (0 until r.childCount).map { r.getChildAt(it).findViewById<TextView>(R.id.text_check_item).text.toString() } }

        page().findViewById<View>(R.id.fab_add_check_item).performClick()
        ShadowLooper.idleMainLooper()
        dialog().findViewById<EditText>(R.id.edit_check_item_title)!!.setText("eggs")
        ok(dialog())
        assertEquals(listOf("milk", "eggs"), rows())
        ctl.recreate()
        ShadowLooper.idleMainLooper()
        // After recreate the page is found again by its tag and still lists the added "eggs".
        assertEquals(listOf("milk", "eggs"), rows())
    }

    /**
     * A widget click extra opens that file as a new tab at the end and shows it. This works both
     * at creation and through onNewIntent while the app is stopped.
     */
    @Test
    fun widgetClickOpensFileAsShownTab_onCreateAndOnNewIntent() {
        val a = file(1, "A"); val b = file(1, "B"); val c = file(2, "C")
        openTabs(a)
        val ctl = launch(Intent(context, MainActivity::class.java).putExtra(MyConst.BUNDLE_WIDGET_CLICK_FILE_ID, b._id))
        val act = ctl.get()
        assertEquals(listOf("A", "B"), act.tabNames())
        assertEquals("2/2 B", act.title())

        // The app is in the background when its widget is tapped again.
        ctl.pause().stop()
        // The new intent is delivered while the activity is stopped. Its tab appears only after
        // restart and resume.
        ctl.newIntent(Intent(context, MainActivity::class.java).putExtra(MyConst.BUNDLE_WIDGET_CLICK_FILE_ID, c._id))
        ctl.restart().resume()
        ShadowLooper.idleMainLooper()
        assertEquals(listOf(a._id, b._id, c._id), tabIds())
        assertEquals(listOf("A", "B", "C"), act.tabNames())
        assertEquals("3/3 C", act.title())
    }

    /**
     * The bold button stores text mode 1 and the normal button stores 0.
     */
    @Test
    fun textModeButtons_andDebugToast() {
        val a = file(1, "A"); val b = file(1, "B"); val c = file(1, "C")
        openTabs(a, b, c)
        val act = launch().get()

        act.click(R.id.button_bold)
        assertEquals(1, SPUtil.getEditorTextMode(context))
        act.click(R.id.button_normal)
        assertEquals(0, SPUtil.getEditorTextMode(context))
        act.tapTab(2)
        act.click(R.id.button_debug)
        assertEquals("currentItem:21", ShadowToast.getTextOfLatestToast()) // page 2, then the pager's offscreen limit 1
    }

    /**
     * Tests the SQLUtil tab functions without the activity. openNotes numbers tabs from 1,
     * saveTabOrder renumbers from 0, and closing then reopening puts a tab at the end. The folder
     * is never a tab.
     */
    @Test
    fun sqlTabs_openCloseSaveOrderAndRead() {
        val a = file(1, "A"); val b = file(2, "B"); val c = file(1, "C"); file(0, "Folder")
        openTabs(a, b)
        openTabs(SQLUtil.getFileData(context, a._id)!!, c)   // A already open keeps its place
        assertEquals(listOf(a._id to 1, b._id to 2, c._id to 3), SQLUtil.getTabFileData(context).map { it._id to it.tabOrder })

        // Renumbers the tabs from 0 in the order of the list passed in.
        SQLUtil.saveTabOrder(context, arrayListOf(c, a, b))
        assertEquals(listOf(c._id to 0, a._id to 1, b._id to 2), SQLUtil.getTabFileData(context).map { it._id to it.tabOrder })

        // closeNotes removes the tab and clears editingFlg, but keeps the file.
        SQLUtil.closeNotes(context, a)
        assertEquals(listOf(c._id, b._id), tabIds())
        assertEquals(0, SQLUtil.getFileData(context, a._id)!!.editingFlg)
        openTabs(a)                                           // reopened at the end
        assertEquals(listOf(c._id, b._id, a._id), tabIds())
    }

    /**
     * createFileForEditing stores the file as an open tab with the given tab order and returns its
     * contents. A note's body is taken from the FileData's textBody, and a checklist starts empty.
     * The passed FileData receives its new id, since the test reads it back by note._id.
     */
    @Test
    fun sqlCreateFileForEditing_noteAndChecklist() {
        file(1, "Old")
        val note = FileData(0, -1, 1, "N", 5_000L, 5_000L, 7, 0, "<b>hi</b>", 0, 0, 1, 4)
        val noteContents = SQLUtil.createFileForEditing(context, note, 4) as NoteData
        val stored = SQLUtil.getFileData(context, note._id)!!
        // The stored row keeps the kind and colour given, and its editingFlg and tab order match
        // the call.
        assertEquals(listOf("N", 1, 7, 1, 4), listOf(stored.fileName, stored.fileKind, stored.color, stored.editingFlg, stored.tabOrder))
        assertEquals(NoteData(noteContents._id, note._id, "<b>hi</b>"), noteContents)
        assertEquals(noteContents, SQLUtil.getNoteData(context, note._id))

        val check = FileData(0, -1, 2, "L", 6_000L, 6_000L, 7, 0, "", 0, 0, 1, 0)
        val checkContents = SQLUtil.createFileForEditing(context, check, 0)
        assertEquals(CheckListData(check._id, arrayListOf(), check._id), checkContents)
        // The checklist has tab order 0 and the note 4, so the checklist comes first. "Old" was
        // never opened, so it is not a tab.
        assertEquals(listOf(check._id, note._id), tabIds())
    }
}
