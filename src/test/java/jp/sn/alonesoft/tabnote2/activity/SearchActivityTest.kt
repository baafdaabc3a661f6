/*
 * Drives the search screen under Robolectric over a small tree built before each test: two nested
 * folders, a note and a checklist inside them, and a top-level note. Each test starts
 * SearchActivity, types a word into its search field, waits out the list filter, then reads or
 * clicks the rows that the RecyclerView has laid out. Row menus are reached through each row's
 * menu button, and an entry is picked by its title. The filter is idled again after every menu
 * action, so the list reflects any rename, clone or delete. Results handed back to the explorer
 * are checked through the result code and the BUNDLE_FILE_ID extra.
 */
package jp.sn.alonesoft.tabnote2.activity

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.os.Environment
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.EditText
import android.widget.ListView
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.RecyclerView
import jp.sn.alonesoft.tabnote2.AppTestBase
import jp.sn.alonesoft.tabnote2.R
import jp.sn.alonesoft.tabnote2.dataclass.CheckItemData
import jp.sn.alonesoft.tabnote2.dataclass.CheckListData
import jp.sn.alonesoft.tabnote2.dataclass.DialogMenuData
import jp.sn.alonesoft.tabnote2.dataclass.FileData
import jp.sn.alonesoft.tabnote2.fragment.ExplorerFragment
import jp.sn.alonesoft.tabnote2.fragment.SearchFragment
import jp.sn.alonesoft.tabnote2.util.MyColorUtil
import jp.sn.alonesoft.tabnote2.util.SQLUtil
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowToast
import java.io.File

/** The search screen, as the explorer starts it and acts on its result. */
class SearchActivityTest : AppTestBase() {

    /**
     * Set in files() before each test; their _id values are what the assertions compare against.
     */
    private lateinit var work: FileData
    private lateinit var archive: FileData
    private lateinit var shopping: FileData
    private lateinit var todo: FileData

    @Before
    fun files() {
        work = createFile(0, "Work")
        archive = createFile(0, "Archive", work._id)
        shopping = createFile(1, "Shopping", archive._id)
        // The upper-case MILK lets the "Milk" search show that body matching ignores case.
        SQLUtil.saveEditNote(context, SQLUtil.getNoteData(context, shopping._id)!!.apply { textBody = "Buy MILK and bread" }, shopping)
        todo = createFile(2, "Todo", work._id)
        SQLUtil.saveEditNote(context, CheckListData(todo._id, arrayListOf(CheckItemData("milk", 1), CheckItemData("eggs", 0)), todo._id), todo)
        // Recipes has no parent and matches only by name; it is the one file left once Work is
        // deleted.
        createFile(1, "Recipes")
    }

    @Test
    fun explorerSearchReturnsTheTappedFolderAndTheExplorerOpensIt() {
        val explorer = Robolectric.buildActivity(ExplorerActivity::class.java).setup().get()
        shadowOf(explorer).clickMenuItem(R.id.menu_search)
        // The captured request is reused in receiveResult, so the explorer gets the result as if
        // the search screen had returned it.
        val started = shadowOf(explorer).nextStartedActivityForResult
        val search = start(started.intent)
        // The message area shows while the search word is empty and is hidden once a word filters
        // the list.
        assertEquals(View.VISIBLE, search.findViewById<View>(R.id.message_area).visibility)
        assertEquals(listOf("Archive"), type(search, "ARCH"))
        assertEquals(View.GONE, search.findViewById<View>(R.id.message_area).visibility)

        // Tapping a folder row ends the search with RESULT_OK and that folder's id instead of
        // opening a tab.
        row(search, 0).performClick()
        val result = shadowOf(search)
        assertEquals(Activity.RESULT_OK, result.resultCode)
        assertEquals(archive._id, result.resultIntent.getIntExtra("BUNDLE_FILE_ID", -1))
        assertTrue(search.isFinishing)

        shadowOf(explorer).receiveResult(started.intent, result.resultCode, result.resultIntent)
        // Idling lets the explorer's fragment switch run before folderId and the title are read.
        ShadowLooper.idleMainLooper()
        assertEquals(archive._id, (explorer.supportFragmentManager.findFragmentById(R.id.fragment_container) as ExplorerFragment).folderId)
        assertEquals("Archive", explorer.supportActionBar!!.title)
    }

    @Test
    fun filterMatchesNameOrBodyCaseFoldedIgnoringStrikeTags() {
        val search = start()
        assertEquals(listOf("Shopping", "Todo"), type(search, "Milk"))   // bodies: "MILK", a ticked "milk"
        assertEquals(listOf("Recipes"), type(search, "rec"))             // a name only
        assertEquals(listOf("Work", "Shopping", "Todo"), type(search, "o"))
        // Nothing matches "strike", so any markup stored with ticked items is left out of
        // matching.
        assertEquals(emptyList<String>(), type(search, "strike"))
        assertEquals(View.GONE, search.findViewById<View>(R.id.message_area).visibility)
        type(search, "")
        assertEquals(View.VISIBLE, search.findViewById<View>(R.id.message_area).visibility)
        (search.supportFragmentManager.findFragmentById(R.id.fragment_container) as SearchFragment).fileListAdapter.clearFilter(listOf(SQLUtil.getFileData(context, todo._id)!!))
        assertEquals(listOf("Todo"), type(search, "o"))                  // the list handed in
    }

    @Test
    fun tappingNoteOrChecklistOpensItAsTab() {
        val search = start()
        type(search, "milk")
        row(search, 0).performClick()
        row(search, 1).performClick()
        // Tabs open in the order the rows were tapped.
        assertEquals(listOf(shopping._id, todo._id), SQLUtil.getTabFileData(context).map { it._id })
        assertEquals(listOf(View.VISIBLE, View.VISIBLE), (0..1).map { row(search, it).findViewById<View>(R.id.image_editing).visibility })
    }

    @Test
    fun menuRenamesClonesAndDeletes() {
        val search = start()
        type(search, "o")                                   // Work, Shopping, Todo
        menu(search, 1, R.string.menu_change_title)
        val edit = ShadowDialog.getLatestDialog() as AlertDialog
        edit.findViewById<EditText>(R.id.edit_title)!!.setText("Groceries")
        // A RecyclerView inside a dialog has no view holders until it is measured and laid out, so
        // findViewHolderForAdapterPosition would return null.
        val colours = edit.findViewById<RecyclerView>(R.id.color_recycler)!!.also { layout(it) }
        // The colour at position 1 is expected to match entry 1 of getFileColorList.
        colours.findViewHolderForAdapterPosition(1)!!.itemView.performClick()
        edit.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        idleFilter()
        val renamed = SQLUtil.getFileData(context, shopping._id)!!
        assertEquals("Groceries" to MyColorUtil.getFileColorList(context)[1], renamed.fileName to renamed.color)

        menu(search, 2, R.string.text_make_clone)
        assertEquals(listOf("Work", "Groceries", "Todo", "Todo"), names(search))
        val clone = SQLUtil.getSearchFileList(context).last()
        // The clone carries the checklist items and their tick states.
        assertEquals(listOf(CheckItemData("milk", 1), CheckItemData("eggs", 0)), SQLUtil.getCheckListItemData(context, clone._id).checkItemData)
        assertEquals(emptyList<String>(), type(search, "strike"))   // the reloaded list too

        type(search, "o")
        menu(search, 0, R.string.menu_delete)               // the folder goes with all it holds
        val confirm = ShadowDialog.getLatestDialog() as AlertDialog
        // Ticking this box before confirming turns the confirmation off for the delete below.
        confirm.findViewById<CheckBox>(R.id.check_not_show_again)!!.isChecked = true
        confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        idleFilter()
        assertEquals(listOf("Recipes"), SQLUtil.getSearchFileList(context).map { it.fileName })
        assertFalse("Work" in names(search))

        type(search, "rec")
        menu(search, 0, R.string.menu_delete)               // now without asking
        // The latest dialog is the row menu, now closed; no confirmation dialog replaced it.
        assertFalse(ShadowDialog.getLatestDialog().isShowing)
        assertEquals(emptyList<FileData>(), SQLUtil.getSearchFileList(context))
    }

    @Test
    fun menuSharesWritesTextAndOpensParentFolder() {
        // The grant lets the text-file export write to external storage.
        shadowOf(context).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE)
        val search = start()
        type(search, "todo")
        menu(search, 0, R.string.text_share)
        val share = shadowOf(search).nextStartedActivity
        assertEquals(Intent.ACTION_SEND to "[X] milk\n[ ] eggs\n", share.action to share.getStringExtra(Intent.EXTRA_TEXT))

        menu(search, 0, R.string.menu_output_text_file)
        // The export goes to a TabNote folder in external storage, named after the file with .txt
        // added.
        val folder = File(Environment.getExternalStorageDirectory(), "TabNote")
        assertEquals("[X] milk\n[ ] eggs\n", File(folder, "Todo.txt").readText())
        assertEquals(search.getString(R.string.message_text_output_successfully, folder.path), ShadowToast.getTextOfLatestToast())

        menu(search, 0, R.string.menu_open_parent_folder)
        assertEquals(Activity.RESULT_OK, shadowOf(search).resultCode)
        assertEquals(work._id, shadowOf(search).resultIntent.getIntExtra("BUNDLE_FILE_ID", -1))
        assertTrue(search.isFinishing)
    }

    /**
     * With no intent, Robolectric builds a default one, as when the screen is opened directly.
     */
    private fun start(intent: Intent? = null) = Robolectric.buildActivity(SearchActivity::class.java, intent).setup().get()

    /**
     * Sets the word, waits for filtering and returns the row names in order.
     */
    private fun type(search: SearchActivity, word: String): List<String> {
        search.editSearchWord.setText(word)
        idleFilter()
        return names(search)
    }

    /** Filter.filter works on its own thread and publishes on the main looper. */
    private fun idleFilter() {
        // The main looper runs first to post the filter request, then the background loopers
        // compute the result, then the main looper again to publish it.
        ShadowLooper.idleMainLooper()
        ShadowLooper.getAllLoopers().filter { it != Looper.getMainLooper() }.forEach { shadowOf(it).idle() }
        ShadowLooper.idleMainLooper()
    }

    private fun layout(recycler: RecyclerView) {
        // An exact 1080 by 1920 size leaves room for every row, so each adapter position gets a
        // view holder.
        recycler.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY))
        recycler.layout(0, 0, 1080, 1920)
    }

    private fun row(search: SearchActivity, i: Int): View =
        search.findViewById<RecyclerView>(R.id.file_recycler).also { layout(it) }.findViewHolderForAdapterPosition(i)!!.itemView

    /**
     * The adapter's itemCount sets how many rows are read.
     */
    private fun names(search: SearchActivity) = (0 until search.findViewById<RecyclerView>(R.id.file_recycler).adapter!!.itemCount).map { row(search, it).findViewById<TextView>(R.id.text_file_name).text.toString() }

    /** The row's menu button, then the entry titled [title] in the ListView of dialog_menu_layout. */
    private fun menu(search: SearchActivity, i: Int, title: Int) {
        row(search, i).findViewById<View>(R.id.button_menu).performClick()
        // The dialog's custom frame holds the menu ListView as its first child.
        val list = ShadowDialog.getLatestDialog().findViewById<ViewGroup>(androidx.appcompat.R.id.custom)!!.getChildAt(0) as ListView
        // first() throws if no entry has the wanted title, failing the test.
        val pos = (0 until list.adapter.count).first { (list.adapter.getItem(it) as DialogMenuData).menuTitle == search.getString(title) }
        // getView builds a fresh row because the dialog's ListView is not laid out.
        list.performItemClick(list.adapter.getView(pos, null, list), pos, pos.toLong())
        idleFilter()
    }
}
