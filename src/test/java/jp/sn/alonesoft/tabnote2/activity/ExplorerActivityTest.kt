/*
 * Launches ExplorerActivity over files stored through createFile and tests it through its UI. The
 * areas covered are folder navigation, creating files, the per-item menu, favourites,
 * multi-select, move mode, the sort and layout settings, and the hand-off to search and settings.
 * Results are read both from the database and from the names the ExplorerFragment currently lists.
 * Extension members on ExplorerActivity find the fragment, the action bar title and a file row,
 * and each action helper idles the main looper after its click so dialogs and posted work exist
 * before the next step. Dialog helpers take the latest dialog, find the first ListView in its
 * window, and click rows built from that list's adapter.
 */
package jp.sn.alonesoft.tabnote2.activity

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.view.View
import android.view.ViewGroup
import android.widget.ListView
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.Toolbar
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import jp.sn.alonesoft.tabnote2.AppTestBase
import jp.sn.alonesoft.tabnote2.R
import jp.sn.alonesoft.tabnote2.constant.MyConst
import jp.sn.alonesoft.tabnote2.dataclass.FileData
import jp.sn.alonesoft.tabnote2.dataclass.NoteData
import jp.sn.alonesoft.tabnote2.fragment.ExplorerFragment
import jp.sn.alonesoft.tabnote2.util.MyColorUtil
import jp.sn.alonesoft.tabnote2.util.MyFileUtil
import jp.sn.alonesoft.tabnote2.util.SPUtil
import jp.sn.alonesoft.tabnote2.util.SQLUtil
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowToast
import java.io.File

/** The explorer (and its starts of the search and the settings), driven through ExplorerActivity. */
class ExplorerActivityTest : AppTestBase() {

    /**
     * Called after nearly every action, so dialogs, toasts and list updates posted by the click
     * have run.
     */
    private fun idle() = ShadowLooper.idleMainLooper()

    /**
     * The default intent opens the normal explorer. The move test passes the intent the first
     * explorer started, to open move mode.
     */
    private fun launch(intent: Intent = Intent(context, ExplorerActivity::class.java)) =
        Robolectric.buildActivity(ExplorerActivity::class.java, intent).setup().get().also { idle() }

    /**
     * The cast fails if fragment_container holds anything other than an ExplorerFragment.
     */
    private val ExplorerActivity.fragment get() = supportFragmentManager.findFragmentById(R.id.fragment_container) as ExplorerFragment
    private val ExplorerActivity.barTitle get() = supportActionBar!!.title.toString()
    /**
     * The names of the files the fragment currently lists, in display order.
     */
    private val ExplorerActivity.shown get() = fragment.fileListValues.map { it.fileName }
    /**
     * Grid mode is detected from the type of the file list's layout manager.
     */
    private val ExplorerActivity.isGrid get() = findViewById<RecyclerView>(R.id.file_recycler).layoutManager is GridLayoutManager

    /**
     * Lays the list out at 1920 square before the lookup, because holders exist only for laid-out
     * positions.
     */
    private fun row(recycler: RecyclerView, i: Int): View {
        val size = View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY)
        recycler.measure(size, size); recycler.layout(0, 0, 1920, 1920)
        return recycler.findViewHolderForAdapterPosition(i)!!.itemView
    }

    private fun ExplorerActivity.fileRow(i: Int) = row(findViewById(R.id.file_recycler), i)
    private fun ExplorerActivity.tap(i: Int) { fileRow(i).performClick(); idle() }
    private fun ExplorerActivity.longPress(i: Int) { fileRow(i).performLongClick(); idle() }
    private fun ExplorerActivity.rowButton(i: Int, id: Int) { fileRow(i).findViewById<View>(id).performClick(); idle() }
    private fun ExplorerActivity.menu(id: Int) { shadowOf(this).clickMenuItem(id); idle() }
    /**
     * The select toolbar's items are not part of the options menu, so they are fired through
     * performIdentifierAction on that toolbar's own menu.
     */
    private fun ExplorerActivity.selectMenu(id: Int) { findViewById<Toolbar>(R.id.toolbar_select).menu.performIdentifierAction(id, 0); idle() }
    private fun ExplorerActivity.back() { onBackPressed(); idle() }
    /**
     * Opens the row's menu dialog and clicks [entry]. With andIdle false, posted work stays
     * pending so a test can check the screen while that work is queued.
     */
    private fun ExplorerActivity.itemMenu(i: Int, entry: Int, andIdle: Boolean = true) { rowButton(i, R.id.button_menu); clickDialogRow(entry, andIdle) }

    private fun dialog() = ShadowDialog.getLatestDialog() as AlertDialog
    private fun ok() { dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick(); idle() }

    /**
     * Returns the first ListView found depth first. The adapter type is not checked, so the dialog
     * must hold only one list.
     */
    private fun findList(v: View): ListView? =
        v as? ListView ?: (v as? ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { findList(g.getChildAt(it)) } }

    /** The ListView of dialog_menu_layout in the shown dialog, and its row [i]. */
    private fun dialogList() = findList(dialog().window!!.decorView)!!
    private fun dialogRow(i: Int): View = dialogList().let { it.adapter.getView(i, null, it) }

    private fun clickDialogRow(i: Int, andIdle: Boolean = true) {
        // Clicks the row using a view built fresh from the adapter, so the click works whether or
        // not the dialog's list has laid out its children.
        dialogList().performItemClick(dialogRow(i), i, i.toLong())
        if (andIdle) idle()
    }

    /** The file edit dialog: name, the swatch at [swatch] of color_recycler, OK. */
    private fun fillEditDialog(name: String, swatch: Int? = null) {
        // Sets the name text directly. Choosing a swatch is optional; without one the dialog keeps
        // its default colour.
        dialog().findViewById<TextView>(R.id.edit_title)!!.text = name
        if (swatch != null) row(dialog().findViewById(R.id.color_recycler)!!, swatch).performClick()
        ok()
    }

    /**
     * Returns null once the file has been deleted, which the delete test relies on.
     */
    private fun db(file: FileData) = SQLUtil.getFileData(context, file._id)

    /**
     * Two taps go Home, then A, then B. The path bar lists the ancestors but not the open folder,
     * and tapping its second entry opens A.
     */
    @Test
    fun opensFolders_pathBarEntriesOpen_backGoesUp() {
        val a = createFile(0, "A")
        val b = createFile(0, "B", a._id)
        createFile(1, "inB", b._id)
        val activity = launch()
        assertEquals("Home" to listOf("A"), activity.barTitle to activity.shown)

        activity.tap(0); activity.tap(0)
        assertEquals("B" to listOf("inB"), activity.barTitle to activity.shown)
        val path = activity.findViewById<RecyclerView>(R.id.folder_recycler)
        assertEquals(listOf("Home", "A"), (0 until path.adapter!!.itemCount).map { row(path, it).findViewById<TextView>(R.id.text_folder_title).text.toString() })
        row(path, 1).performClick(); idle()
        assertEquals("A" to listOf("B"), activity.barTitle to activity.shown)

        // Back follows the order of visits, not the folder tree. After jumping from B to A through
        // the path bar, the first back returns to B, then to A, then to Home.
        assertEquals(listOf("B", "A", "Home"), List(3) { activity.back(); activity.barTitle })
        assertEquals(listOf("A"), activity.shown)
    }

    /**
     * An empty name gives "New note", and a file made without choosing a swatch gets entry 0 of
     * the colour list.
     */
    @Test
    fun createsFolderNoteAndCheckList_withNameAndColour_emptyNameGivesDefault() {
        val colors = MyColorUtil.getFileColorList(context)
        val activity = launch()
        activity.menu(R.id.menu_add_folder); fillEditDialog("Work", swatch = 2)
        activity.menu(R.id.menu_add_note); fillEditDialog("")
        activity.menu(R.id.menu_add_check_list); fillEditDialog("Shopping", swatch = 4)

        assertEquals(listOf("Work", "New note", "Shopping"), activity.shown)
        // Parent id -1 lists the top level, which matches createFile's default oyaId. The stored
        // order follows creation.
        val stored = SQLUtil.getFileList(context, -1)
        assertEquals(listOf(0, 1, 2), stored.map { it.fileKind })
        assertEquals(listOf(colors[2], colors[0], colors[4]), stored.map { it.color })
    }

    @Test
    fun itemMenu_renameRecolour_clone_share_writeTextFile() {
        shadowOf(context).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE)
        val colors = MyColorUtil.getFileColorList(context)
        val memo = createFile(1, "Memo")
        // Reuses the existing note row's id, so the body is stored against the memo before the
        // explorer loads.
        SQLUtil.saveEditNote(context, NoteData(SQLUtil.getNoteData(context, memo._id)!!._id, memo._id, "Milk<br>Eggs"), memo)
        val activity = launch()

        // Item menu entry 0 opens the same edit dialog used for creating, so a rename and recolour
        // take one OK.
        activity.itemMenu(0, 0)
        fillEditDialog("Groceries", swatch = 5)
        assertEquals("Groceries" to colors[5], db(memo)!!.let { it.fileName to it.color })

        // Entry 2 clones the file. The clone has the same name and colour and a copy of the note
        // body; the single call below picks it out as the file whose id differs from the memo's.
        activity.itemMenu(0, 2)
        val files = SQLUtil.getFileList(context, -1)
        assertEquals(listOf("Groceries" to colors[5], "Groceries" to colors[5]), files.map { it.fileName to it.color })
        assertEquals("Milk<br>Eggs", SQLUtil.getNoteData(context, files.single { it._id != memo._id }._id)!!.textBody)
        assertEquals(2, activity.shown.size)

        activity.itemMenu(0, 3)
        val sent = shadowOf(activity).nextStartedActivity
        // Entry 3 shares the body as plain text, with <br> turned into a newline.
        assertEquals(listOf(Intent.ACTION_SEND, "text/plain", "Milk\nEggs"), listOf(sent.action, sent.type, sent.getStringExtra(Intent.EXTRA_TEXT)))

        // Entry 4 writes a text file. backgroundMenu shows while the work is queued and hides once
        // the looper has run it.
        activity.itemMenu(0, 4, andIdle = false)
        assertEquals(View.VISIBLE, activity.backgroundMenu.visibility)   // while it runs
        idle()
        assertEquals(View.GONE, activity.backgroundMenu.visibility)
        // The text file is named after the file, with .txt added, and placed in the application
        // folder.
        assertEquals("Milk\nEggs", File(MyFileUtil.getApplicationFolder(context), "Groceries.txt").readText())
    }

    /**
     * Deleting a folder removes its whole subtree, including the contents of a note two levels
     * down. A sibling at the top level is left alone.
     */
    @Test
    fun itemMenu_deletesFolderWithAllBelow_confirmUntilNotShownAgain() {
        val folder = createFile(0, "Old")
        val sub = createFile(0, "Sub", folder._id)
        val inner = createFile(1, "Inner", sub._id)
        val keep = createFile(1, "Keep")
        val activity = launch()

        activity.itemMenu(0, 1)
        // Ticking "not show again" before OK turns the confirmation off in SPUtil, so the next
        // delete skips the dialog.
        dialog().findViewById<View>(R.id.check_not_show_again)!!.performClick()
        ok()
        assertEquals(listOf(null, null, null, null), listOf(db(folder), db(sub), db(inner), SQLUtil.getNoteData(context, inner._id)))
        assertFalse(SPUtil.isShowDeleteItemDialog(context))
        assertEquals(listOf("Keep"), activity.shown)

        activity.itemMenu(0, 1)   // now at once
        assertNull(db(keep))
        assertEquals(emptyList<String>(), activity.shown)
    }

    @Test
    fun tappingNoteOrCheckList_marksItEditing_andItIsATab() {
        val memo = createFile(1, "Memo")
        val todo = createFile(2, "Todo")
        val activity = launch()
        activity.tap(1); activity.tap(0)

        assertEquals(listOf(1, 1), listOf(db(memo)!!.editingFlg, db(todo)!!.editingFlg))
        // Row 0 is Memo; its editing mark becomes visible once the file is open.
        assertEquals(View.VISIBLE, activity.fileRow(0).findViewById<View>(R.id.image_editing).visibility)
        assertEquals(listOf("Todo", "Memo"), SQLUtil.getTabFileData(context).map { it.fileName })
    }

    /**
     * Each tap on the star toggles favoriteFlg. The favourite bar and its area follow the flag,
     * and tapping a bar entry opens that folder.
     */
    @Test
    fun starSetsAndClearsFavourite_barFollows_tapOpensFolder() {
        val work = createFile(0, "Work")
        createFile(1, "In work", work._id)
        val activity = launch()
        val bar = activity.findViewById<RecyclerView>(R.id.favorite_recycler)
        val area = activity.findViewById<View>(R.id.favorite_area)

        activity.rowButton(0, R.id.button_favorite)
        assertEquals(listOf(1, View.VISIBLE, "Work"), listOf(db(work)!!.favoriteFlg, area.visibility, row(bar, 0).findViewById<TextView>(R.id.text_folder_title).text.toString()))

        activity.rowButton(0, R.id.button_favorite)
        // Clearing the only favourite empties the bar and hides its area entirely.
        assertEquals(listOf(0, 0, View.GONE), listOf(db(work)!!.favoriteFlg, bar.adapter!!.itemCount, area.visibility))

        activity.rowButton(0, R.id.button_favorite)
        row(bar, 0).performClick(); idle()
        assertEquals("Work" to listOf("In work"), activity.barTitle to activity.shown)
    }

    /**
     * A long press starts multi-select, and the title shows the selected count against the total.
     * Each later tap toggles one row.
     */
    @Test
    fun multiSelect_titleFollowsTaps_writeTextDeleteCancelEndIt() {
        shadowOf(context).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE)
        listOf("A", "B", "C").forEach { createFile(1, it) }
        val activity = launch()
        val title = activity.findViewById<TextView>(R.id.text_action_mode_title)
        val selectBar = activity.findViewById<View>(R.id.toolbar_select)
        val ended = { !activity.fragment.multiSelect && selectBar.visibility == View.GONE && activity.findViewById<View>(R.id.toolbar).visibility == View.VISIBLE }

        activity.longPress(0)
        assertEquals(View.VISIBLE to "1 /3", selectBar.visibility to title.text.toString())
        activity.tap(1); assertEquals("2 /3", title.text.toString())
        activity.tap(1); assertEquals("1 /3", title.text.toString())
        // Deselecting the last selected row ends multi-select: the flag clears, the select bar
        // hides and the normal toolbar returns.
        activity.tap(0); assertTrue(ended())

        // Cancel also ends the mode and empties the adapter's selection.
        activity.longPress(1); activity.selectMenu(R.id.menu_select_cancel)
        assertTrue(ended() && activity.fragment.fileListAdapter.selectedValues.isEmpty())

        activity.longPress(0); activity.tap(2)
        activity.selectMenu(R.id.menu_select_output_text)
        // Only the selected A and C are written out; B is not.
        assertEquals(listOf(true, false, true), listOf("A", "B", "C").map { File(MyFileUtil.getApplicationFolder(context), "$it.txt").exists() })

        // Delete asks for confirmation and removes only A and C. The mode then ends with B left in
        // both the database and the list.
        activity.selectMenu(R.id.menu_select_delete); ok()
        assertEquals(listOf("B") to listOf("B"), SQLUtil.getFileList(context, -1).map { it.fileName } to activity.shown)
        assertTrue(ended())
    }

    /**
     * The move explorer refuses the folder being moved and every folder below it. Moving into
     * another folder carries a moved folder's subtree along.
     */
    @Test
    fun moveMode_refusesMovedFolderAndItsSubtree_movesIntoChosenFolder() {
        val dest = createFile(0, "Dest")
        val moved = createFile(0, "Moved")
        val sub = createFile(0, "Sub", moved._id)
        val memo = createFile(1, "Memo")
        val list = launch()
        list.longPress(1); list.tap(2)                           // "Moved" and "Memo"
        list.selectMenu(R.id.menu_select_move)

        val intent = shadowOf(list).nextStartedActivity
        // The intent carries move mode, the ids being moved, and the moved folders together with
        // every folder below them. The latter two lists are the targets refused below.
        assertEquals(listOf(MyConst.EXPLORER_MOVE, listOf(moved._id, memo._id), listOf(moved._id, sub._id)), listOf(intent.getIntExtra(MyConst.BUNDLE_EXPLORER_FLG, -9),
            intent.getIntegerArrayListExtra(MyConst.BUNDLE_MOVE_FOLDER_ID_LIST), intent.getIntegerArrayListExtra(MyConst.BUNDLE_CHILD_FOLDER_ID_LIST)))
        val move = launch(intent)

        // In move mode the list is Dest, Moved, Memo, and tapping or opening the menu of the note
        // at row 2 does nothing.
        move.tap(2); move.rowButton(2, R.id.button_menu)           // a note is neither opened nor menued
        assertEquals(0, db(memo)!!.editingFlg)
        assertNull(ShadowDialog.getLatestDialog())

        // Moving into a folder being moved shows message_cannot_move_here.
        move.tap(1); move.menu(R.id.menu_move_here)              // into "Moved": refused
        assertEquals(context.getString(R.string.message_cannot_move_here), ShadowToast.getTextOfLatestToast())
        move.tap(0); move.menu(R.id.menu_move_here)              // "Sub" below it: refused
        // After both refusals Moved still sits at the top level, and the move explorer stays open.
        assertEquals(-1 to false, db(moved)!!.oyaId to move.isFinishing)

        // Two backs return from Sub to Home, and row 0 there is Dest.
        move.back(); move.back(); move.tap(0)                    // "Dest"
        move.menu(R.id.menu_move_here)
        // Sub keeps Moved as its parent, so it travels along inside Moved. Finishing the move also
        // closes the move explorer.
        assertEquals(listOf(dest._id, dest._id, moved._id), listOf(db(moved)!!.oyaId, db(memo)!!.oyaId, db(sub)!!.oyaId))
        assertTrue(move.isFinishing)
    }

    /**
     * Name order is the default. Row 3 of the sort dialog orders by creation time, newest first,
     * so a (3000), c (2000), b (1000). The sort order and the grid choice are stored and read
     * again by a new launch.
     */
    @Test
    fun sortOrderAndListGrid_applyAndAreKept() {
        createFile(1, "b", time = 1000); createFile(1, "a", time = 3000); createFile(1, "c", time = 2000)
        val marked = { i: Int -> dialogRow(i).findViewById<View>(R.id.image_menu_icon).visibility == View.VISIBLE }
        val activity = launch()
        assertEquals(listOf("a", "b", "c"), activity.shown)

        activity.menu(R.id.menu_sort)
        // The dialog has six sort options, and only the current one shows its mark icon.
        assertEquals(listOf(true, false, false, false, false, false), (0 until 6).map(marked))
        clickDialogRow(3)                                        // created, newest first
        assertEquals(3 to listOf("a", "c", "b"), SPUtil.getSortOrderNum(context) to activity.shown)
        activity.menu(R.id.menu_list_grid)
        assertTrue(activity.isGrid)

        // A fresh launch reads both stored settings and restores them.
        val again = launch()
        assertEquals(listOf("a", "c", "b"), again.shown)
        assertTrue(again.isGrid)
        again.menu(R.id.menu_sort)
        assertTrue(marked(3))
        again.menu(R.id.menu_list_grid)
        // Toggling the layout again stores 0 and returns to a list.
        assertEquals(0 to false, SPUtil.getListGridId(context) to again.isGrid)
    }

    /**
     * Search is started for a result. Returning a file id through RESULT_OK makes the explorer
     * open that folder.
     */
    @Test
    fun startsSearchForAFolderToOpen_andSettings() {
        val found = createFile(0, "Found")
        val activity = launch()

        activity.menu(R.id.menu_search)
        val search = shadowOf(activity).nextStartedActivityForResult
        assertEquals(SearchActivity::class.java.name, search.intent.component!!.className)
        shadowOf(activity).receiveResult(search.intent, Activity.RESULT_OK, Intent().putExtra(MyConst.BUNDLE_FILE_ID, found._id)); idle()
        assertEquals("Found" to found._id, activity.barTitle to activity.fragment.folderId)

        activity.menu(R.id.menu_settings)
        assertEquals(SettingsActivity::class.java.name, shadowOf(activity).nextStartedActivity.component!!.className)
    }
}
