/*
 * Runs the folder browser in one of two modes, chosen by the intent: plain listing, or picking a
 * destination for a move. Each time a folder opens, a new ExplorerFragment replaces the one in
 * fragment_container and receives the folder id and the mode. The menus and the selection toolbar
 * act on whatever fragment currently sits there, which they look up through currentFragment. The
 * favourites bar and the search result both send folder ids back into openFolder. In move mode,
 * moveHere writes the shown folder as the new parent of the collected file ids and then closes the
 * activity.
 */
package jp.sn.alonesoft.tabnote2.activity

import android.content.Intent
import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import android.view.View

import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.AppCompatTextView
import androidx.appcompat.widget.Toolbar

import jp.sn.alonesoft.tabnote2.R
import jp.sn.alonesoft.tabnote2.constant.MyConst
import jp.sn.alonesoft.tabnote2.dataclass.FileData
import jp.sn.alonesoft.tabnote2.db.MySOH
import jp.sn.alonesoft.tabnote2.fragment.ExplorerFragment
import jp.sn.alonesoft.tabnote2.listener.FolderArrayListener
import jp.sn.alonesoft.tabnote2.myview.FavoriteBar
import jp.sn.alonesoft.tabnote2.util.MyUtil
import jp.sn.alonesoft.tabnote2.util.SPUtil
import jp.sn.alonesoft.tabnote2.util.SQLUtil

/**
 * The explorer: folders in ExplorerFragment, the favourites bar, the options menu and, during
 * multi-select, the selection toolbar. Started with BUNDLE_EXPLORER_FLG = EXPLORER_MOVE it picks
 * the folder that the files of BUNDLE_MOVE_FOLDER_ID_LIST are moved into.
 */
class ExplorerActivity : AppCompatActivity(), FolderArrayListener {

    companion object {
        private const val REQUEST_CODE_SEARCH = 102
    }

    /**
     * Read from the intent in onCreate. It is copied into every fragment's arguments and decides
     * which options-menu group is visible.
     */
    var explorerFlg = MyConst.EXPLORER_LIST
    /**
     * Stays null when the intent carries no BUNDLE_CHILD_FOLDER_ID_LIST.
     */
    var moveFolderChildIdList: ArrayList<Int>? = null
    /**
     * The ids to move, from BUNDLE_MOVE_FOLDER_ID_LIST. moveHere treats null as an empty list.
     */
    private var moveFileIdList: ArrayList<Int>? = null

    /**
     * Assigned in onCreate; reading it before then throws UninitializedPropertyAccessException.
     */
    lateinit var backgroundMenu: View
    lateinit var actionModeTitle: AppCompatTextView
    private lateinit var toolbar: Toolbar
    /**
     * Carries the multi-select actions. switchToolbar keeps exactly one of the two toolbars
     * visible.
     */
    private lateinit var toolbarSelect: Toolbar

    private lateinit var favoriteBar: FavoriteBar

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_explorer)

        // Read before any fragment exists, because openFolder below copies explorerFlg into the
        // first fragment's arguments.
        explorerFlg = intent.getIntExtra(MyConst.BUNDLE_EXPLORER_FLG, MyConst.EXPLORER_LIST)
        moveFolderChildIdList = intent.getIntegerArrayListExtra(MyConst.BUNDLE_CHILD_FOLDER_ID_LIST)
        moveFileIdList = intent.getIntegerArrayListExtra(MyConst.BUNDLE_MOVE_FOLDER_ID_LIST)

        toolbar = findViewById(R.id.toolbar)
        setSupportActionBar(toolbar)
        toolbarSelect = findViewById(R.id.toolbar_select)
        // This toolbar is not the support action bar, so its menu is inflated here and its clicks
        // go to onSelectMenuItemClick instead of onOptionsItemSelected.
        toolbarSelect.inflateMenu(R.menu.menu_explorer_select)
        toolbarSelect.setOnMenuItemClickListener { onSelectMenuItemClick(it.itemId) }
        actionModeTitle = findViewById(R.id.text_action_mode_title)
        backgroundMenu = findViewById(R.id.background_menu)

        // Must follow setContentView, because FavoriteBar looks up its views in this activity's
        // layout.
        favoriteBar = FavoriteBar(this, this)

        // On recreation the fragment manager restores the shown folder and its back stack. A fresh
        // start opens the first folder without a back-stack entry, so Back from it leaves the
        // activity.
        if (savedInstanceState == null) {
            openFolder(intent.getIntExtra(MyConst.BUNDLE_OPEN_FOLDER_ID, MySOH.FILE_ID_HOME), false)
        }
        // Runs on every creation, including after recreation, so the bar reflects the current
        // favourites.
        updateFavoriteList()
    }

    /**
     * Returns null while the container holds no ExplorerFragment, for example before the first
     * commit has executed, since commit is asynchronous.
     */
    private fun currentFragment() =
        supportFragmentManager.findFragmentById(R.id.fragment_container) as? ExplorerFragment

    /**
     * Always builds a new fragment. With addToBackStack true, Back pops back to the previous
     * folder's fragment.
     */
    private fun openFolder(folderId: Int, addToBackStack: Boolean) {
        val fragment = ExplorerFragment()
        fragment.arguments = Bundle().apply {
            putInt(MyConst.BUNDLE_OPENED_FOLDER_ID, folderId)
            putInt(MyConst.BUNDLE_EXPLORER_FLG, explorerFlg)
        }
        val transaction = supportFragmentManager.beginTransaction().replace(R.id.fragment_container, fragment)
        if (addToBackStack) transaction.addToBackStack(null)
        transaction.commit()
    }

    fun updateFavoriteList() {
        favoriteBar.update()
    }

    /**
     * A tap on a favourite opens that folder.
     */
    override fun onFolderTitleClickListener(position: Int, itemData: FileData) {
        openFolder(itemData._id, true)
    }

    /**
     * Shows the selection toolbar while the fragment is in multi-select, the normal one otherwise.
     */
    fun switchToolbar() {
        // A missing fragment counts as not selecting, so the normal toolbar shows.
        val selecting = currentFragment()?.multiSelect == true
        toolbar.visibility = if (selecting) View.GONE else View.VISIBLE
        toolbarSelect.visibility = if (selecting) View.VISIBLE else View.GONE
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.menu_explorer, menu)
        // With EXPLORER_MOVE only group_explorer_move is visible; in any other mode only
        // group_explorer_list is visible.
        val moving = explorerFlg == MyConst.EXPLORER_MOVE
        menu.setGroupVisible(R.id.group_explorer_list, !moving)
        menu.setGroupVisible(R.id.group_explorer_move, moving)
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // Without a fragment nothing is handled here, not even settings or cancel; every item
        // falls through to the superclass.
        val fragment = currentFragment() ?: return super.onOptionsItemSelected(item)
        when (item.itemId) {
            R.id.menu_add_folder -> fragment.showFileEditDialog(null, MySOH.FILE_KIND_FOLDER)
            R.id.menu_add_note -> fragment.showFileEditDialog(null, MySOH.FILE_KIND_NOTE)
            R.id.menu_add_check_list -> fragment.showFileEditDialog(null, MySOH.FILE_KIND_CHECK)
            R.id.menu_sort -> fragment.showSortDialog()
            R.id.menu_list_grid -> fragment.changeListLayout()
            // The chosen folder comes back in onActivityResult under REQUEST_CODE_SEARCH.
            R.id.menu_search -> startActivityForResult(Intent(this, SearchActivity::class.java), REQUEST_CODE_SEARCH)
            R.id.menu_settings -> startActivity(Intent(this, SettingsActivity::class.java))
            R.id.menu_move_here -> moveHere(fragment)
            // Cancelling a move just closes the activity and leaves every file where it was.
            R.id.menu_move_cancel -> finish()
            else -> return super.onOptionsItemSelected(item)
        }
        return true
    }

    /**
     * Moves the files into the shown folder, unless it is one of the moved folders or inside one.
     */
    private fun moveHere(fragment: ExplorerFragment) {
        // The toast refuses the move but the activity stays open, so the user can choose another
        // folder.
        if (fragment.isChildFolder()) {
            MyUtil.showMessageToast(this, R.string.message_cannot_move_here)
            return
        }
        // fragment.folderId is the folder currently shown; it becomes the new parent of every
        // listed id.
        SQLUtil.updateOyaFolder(this, moveFileIdList ?: ArrayList(), fragment.folderId)
        finish()
    }

    private fun onSelectMenuItemClick(itemId: Int): Boolean {
        val fragment = currentFragment() ?: return false
        // Copied, so later changes to the adapter's selection do not alter the list handed to the
        // fragment.
        val selected = ArrayList(fragment.fileListAdapter.selectedValues)
        when (itemId) {
            R.id.menu_select_delete -> {
                // When the preference turns the confirmation off, the files are deleted at once.
                if (SPUtil.isShowDeleteItemDialog(this)) fragment.showDeleteConfDialog(selected)
                else fragment.deleteFile(selected)
            }
            R.id.menu_select_move -> fragment.moveFile(selected)
            R.id.menu_select_output_text -> fragment.outputText(selected)
            // Unknown ids return false, leaving them unhandled.
            R.id.menu_select_cancel -> fragment.cancelActionMode()
            else -> return false
        }
        return true
    }

    @Deprecated("Deprecated in Java")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // The search screen returns the folder to show: a chosen folder, or a file's parent.
        if (requestCode == REQUEST_CODE_SEARCH && resultCode == RESULT_OK && data != null) {
            // Opened onto the back stack, so Back returns to the folder shown before the search. A
            // missing extra opens home.
            openFolder(data.getIntExtra(MyConst.BUNDLE_FILE_ID, MySOH.FILE_ID_HOME), true)
        }
    }
}
