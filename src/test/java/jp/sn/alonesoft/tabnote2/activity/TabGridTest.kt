/*
 * Drives the tab grid screen through Robolectric and checks that its choices reach the stored tabs
 * and the main screen. openGrid seeds three open notes, starts MainActivity, taps its grid button,
 * and builds TabGridActivity from the intent that tap produced. The cell helpers measure and lay
 * out the grid's RecyclerView so that view holders exist to read and tap. backToMain destroys the
 * grid and resumes the same MainActivity, so each test can check the main screen's tabs and title
 * afterwards. openGrid must run before any other helper, because it is what sets main and grid.
 */
package jp.sn.alonesoft.tabnote2.activity

import android.graphics.drawable.ColorDrawable
import android.view.View
import android.view.ViewGroup
import android.widget.ListView
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.ItemTouchHelper
import androidx.recyclerview.widget.RecyclerView
import jp.sn.alonesoft.tabnote2.AppTestBase
import jp.sn.alonesoft.tabnote2.R
import jp.sn.alonesoft.tabnote2.adapter.DialogMenuAdapter
import jp.sn.alonesoft.tabnote2.dataclass.FileData
import jp.sn.alonesoft.tabnote2.util.SPUtil
import jp.sn.alonesoft.tabnote2.util.SQLUtil
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLooper

/** The tab grid, opened from the main screen's tab-grid button. */
class TabGridTest : AppTestBase() {

    /**
     * Both are lateinit and assigned only in openGrid, so reading them before it runs throws.
     */
    private lateinit var main: ActivityController<MainActivity>
    private lateinit var grid: ActivityController<TabGridActivity>

    /** Opens notes A, B, C as tabs (A shown), starts the main screen and from it the grid. */
    private fun openGrid(): List<FileData> {
        // The color grows by 0x40 per index (0x40, 0x80, 0xC0 above 0xff000000), so each cell's
        // background can be matched to one file.
        val files = listOf("A", "B", "C").mapIndexed { i, name -> createFile(1, name, color = 0xff000000.toInt() + 0x40 * (i + 1)) }
        SQLUtil.openNotes(context, ArrayList(files))
        SPUtil.setShowTabFileId(context, files[0]._id)
        main = Robolectric.buildActivity(MainActivity::class.java).setup()
        ShadowLooper.idleMainLooper()
        tap(main.get().findViewById(R.id.button_tab_grid))
        // Robolectric records a started activity instead of launching it, so the grid is built by
        // hand from this captured intent, keeping its extras.
        val intent = shadowOf(main.get()).nextStartedActivity
        assertEquals(TabGridActivity::class.java.name, intent.component!!.className)
        // Main is paused and stopped as if it went behind the grid, so backToMain can restart and
        // resume it.
        main.pause().stop()
        grid = Robolectric.buildActivity(TabGridActivity::class.java, intent).setup()
        ShadowLooper.idleMainLooper()
        return files
    }

    /** The grid is left (its pause saves the order) and the main screen comes back to the front. */
    private fun backToMain(): MainActivity {
        grid.pause().stop().destroy()
        // Restarting and resuming main makes it show whatever the grid saved while it paused.
        main.restart().resume()
        ShadowLooper.idleMainLooper()
        return main.get()
    }

    private fun tap(view: View) {
        view.performClick()
        ShadowLooper.idleMainLooper()
    }

    private fun laidOut(recycler: RecyclerView): RecyclerView {
        // Without a measure and layout pass the RecyclerView binds no holders,
        // findViewHolderForAdapterPosition returns null, and the callers' !! throws. The 1080 by
        // 1080 box has to fit every cell being read.
        val exactly = View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY)
        recycler.measure(exactly, exactly)
        recycler.layout(0, 0, 1080, 1080)
        return recycler
    }

    /**
     * The grid is laid out again on each call, so holders reflect deletions and moves made since
     * the last read.
     */
    private fun cell(i: Int): RecyclerView.ViewHolder =
        laidOut(grid.get().findViewById(R.id.recycler_view)).findViewHolderForAdapterPosition(i)!!

    private fun cellNames(): List<String> = (0 until grid.get().findViewById<RecyclerView>(R.id.recycler_view).adapter!!.itemCount)
        .map { cell(it).itemView.findViewById<TextView>(R.id.text_tab_name).text.toString() }

    private fun mainTabs(activity: MainActivity): List<String> {
        val tabs = laidOut(activity.findViewById(R.id.tab_recycler_view))
        return (0 until tabs.adapter!!.itemCount).map { tabs.findViewHolderForAdapterPosition(it)!!.itemView.findViewById<TextView>(R.id.text_tab_title).text.toString() }
    }

    private fun title(activity: MainActivity) = activity.findViewById<TextView>(R.id.text_title).text.toString()

    private fun latestDialog(): AlertDialog = ShadowDialog.getLatestDialog() as AlertDialog

    /**
     * Depth-first search of the dialog's view tree for the first ListView backed by
     * DialogMenuAdapter; returns null when there is none.
     */
    private fun findMenuList(v: View): ListView? = when {
        v is ListView && v.adapter is DialogMenuAdapter -> v
        v is ViewGroup -> (0 until v.childCount).firstNotNullOfOrNull { findMenuList(v.getChildAt(it)) }
        else -> null
    }

    private fun deleteFromMenu(i: Int) {
        tap(cell(i).itemView.findViewById(R.id.button_tab_menu))
        val list = findMenuList(latestDialog().window!!.decorView)!!
        // Clicks position 0, the entry this helper uses as delete, then idles the looper so any
        // confirmation dialog is shown.
        list.performItemClick(list.adapter.getView(0, null, list), 0, 0L)
        ShadowLooper.idleMainLooper()
    }

    @Test
    fun tappingACellClosesTheGridAndTheMainScreenShowsThatTab() {
        val files = openGrid()
        assertEquals(listOf("A", "B", "C"), cellNames())
        // Each cell's background must equal its file's color, in the same order.
        assertEquals(files.map { it.color }, (0..2).map { (cell(it).itemView.background as ColorDrawable).color })

        tap(cell(2).itemView)

        // Tapping a cell finishes the grid and stores the tapped file as the shown tab.
        assertTrue(grid.get().isFinishing)
        assertEquals(files[2]._id, SPUtil.getShowTabFileId(context))
        // The title is expected as position/count then name: C is the third of three tabs.
        assertEquals("3/3 C", title(backToMain()))
        // A brand-new MainActivity shows C too, so the choice is read back from storage, not only
        // from the resumed instance.
        assertEquals("3/3 C", title(Robolectric.buildActivity(MainActivity::class.java).setup().get()))
    }

    @Test
    fun closeButtonClosesTheTabAfterConfirmingOrAtOnceWhenTheConfirmationIsOff() {
        val files = openGrid()

        tap(cell(1).itemView.findViewById(R.id.button_tab_close))
        val confirm = latestDialog()
        assertEquals(context.getString(R.string.message_close_selected_note), confirm.findViewById<TextView>(R.id.text_message)!!.text.toString())
        tap(confirm.getButton(AlertDialog.BUTTON_POSITIVE))
        assertEquals(listOf("A", "C"), cellNames())

        SPUtil.setShowCloseDialog(context, false)
        tap(cell(0).itemView.findViewById(R.id.button_tab_close))
        // The latest dialog is still the earlier one, so no confirmation was shown with the
        // setting off.
        assertSame(confirm, latestDialog())
        assertEquals(listOf("C"), cellNames())

        assertEquals(listOf(files[2]._id), SQLUtil.getTabFileData(context).map { it._id })
        // Closed files keep their rows; only their editingFlg is expected to drop to 0.
        assertEquals(listOf(0, 0), files.take(2).map { SQLUtil.getFileData(context, it._id)!!.editingFlg })
        val mainScreen = backToMain()
        assertEquals(listOf("C"), mainTabs(mainScreen))
        assertEquals("1/1 C", title(mainScreen))
    }

    @Test
    fun menuDeleteRemovesTheFileAfterConfirmingOrAtOnceWhenTheConfirmationIsOff() {
        val files = openGrid()

        deleteFromMenu(1)
        tap(latestDialog().getButton(AlertDialog.BUTTON_POSITIVE))
        assertEquals(listOf("A", "C"), cellNames())
        assertNull(SQLUtil.getFileData(context, files[1]._id))
        assertNull(SQLUtil.getNoteData(context, files[1]._id))

        SPUtil.setShowDeleteItemDialog(context, false)
        // The count is taken first, so the check below proves only the menu dialog appeared.
        val shown = ShadowDialog.getShownDialogs().size
        deleteFromMenu(0)
        assertEquals(shown + 1, ShadowDialog.getShownDialogs().size) // only the menu, no confirmation
        assertEquals(listOf("C"), cellNames())
        assertNull(SQLUtil.getFileData(context, files[0]._id))
        assertNotNull(SQLUtil.getFileData(context, files[2]._id))
        assertEquals(listOf("C"), mainTabs(backToMain()))
    }

    @Test
    fun dragReordersTheCellsAndTheMainScreenShowsTheNewOrder() {
        openGrid()
        val recycler = laidOut(grid.get().findViewById(R.id.recycler_view))
        // ItemTouchHelper attaches itself as an item decoration, so it is found among them. Its
        // private mCallback is read by reflection so the drag can be driven without touch events.
        val helper = (0 until recycler.itemDecorationCount).map { recycler.getItemDecorationAt(it) }.filterIsInstance<ItemTouchHelper>().first()
        val callback = ItemTouchHelper::class.java.getDeclaredField("mCallback").apply { isAccessible = true }.get(helper) as ItemTouchHelper.Callback

        // A is dragged from the first cell past B to the last one
        val a = cell(0)
        // onMove from position 0 to 2 then clearView act as dragging A to the end and letting go,
        // giving B, C, A.
        callback.onMove(recycler, a, cell(2))
        callback.clearView(recycler, a)
        ShadowLooper.idleMainLooper()
        assertEquals(listOf("B", "C", "A"), cellNames())

        val mainScreen = backToMain()
        assertEquals(listOf("B", "C", "A"), mainTabs(mainScreen))
        // A was the shown tab and now sits third, so the title's position follows it to 3/3.
        assertEquals("3/3 A", title(mainScreen))
    }
}
