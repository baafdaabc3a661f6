/*
 * Lets the user browse folders and pick a note for a home-screen widget while the widget is being
 * configured. Each opened folder is a new instance of this fragment pushed onto the back stack,
 * with its folder id taken from the arguments in onCreate. onStart then reloads the file list from
 * the database and rebuilds the breadcrumb row of parent folders. Clicking a folder opens it,
 * while clicking a note or check item hands it to NewAppWidgetConfigureActivity unless some
 * existing widget already stores that item's id.
 */
package jp.sn.alonesoft.tabnote2.fragment

import android.appwidget.AppWidgetManager
import android.content.ComponentName
import android.graphics.PorterDuff
import android.os.Bundle
import android.util.TypedValue
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.animation.Animation
import android.view.animation.AnimationUtils

import androidx.appcompat.widget.AppCompatImageButton
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView

import jp.sn.alonesoft.tabnote2.R
import jp.sn.alonesoft.tabnote2.adapter.FolderArrayAdapter
import jp.sn.alonesoft.tabnote2.adapter.SpacesItemDecoration
import jp.sn.alonesoft.tabnote2.adapter.WidgetSelectAdapter
import jp.sn.alonesoft.tabnote2.adapter.WrapContentLinearLayoutManager
import jp.sn.alonesoft.tabnote2.constant.MyConst
import jp.sn.alonesoft.tabnote2.dataclass.FileData
import jp.sn.alonesoft.tabnote2.db.MySOH
import jp.sn.alonesoft.tabnote2.listener.FileListListener
import jp.sn.alonesoft.tabnote2.listener.FolderArrayListener
import jp.sn.alonesoft.tabnote2.util.LIST_GRID_ID_GRID_3
import jp.sn.alonesoft.tabnote2.util.LIST_GRID_ID_LIST
import jp.sn.alonesoft.tabnote2.util.MyUtil
import jp.sn.alonesoft.tabnote2.util.SPUtil
import jp.sn.alonesoft.tabnote2.util.SQLUtil
import jp.sn.alonesoft.tabnote2.widget.NewAppWidget
import jp.sn.alonesoft.tabnote2.widget.NewAppWidgetConfigureActivity

class NewAppWidgetConfigureFragment : Fragment(), FileListListener, FolderArrayListener {
    /**
     * Stays at the home id unless the arguments carry another one. Bundle.getInt yields 0 for a
     * missing key, and openFolder passes only the folder id, so explorerFlg in pushed instances
     * reads as 0.
     */
    var folderId = MySOH.FILE_ID_HOME
    /**
     * The folder being shown; it supplies the action bar title and is the starting point for
     * SQLUtil.getFolderArray.
     */
    private lateinit var folderData: FileData
    private lateinit var folderArrayRecycler: RecyclerView
    /**
     * Breadcrumb entries, filled by updateFolderArrayList with the home placeholder at index 0.
     */
    private val folderArrayValues = ArrayList<FileData>()
    private lateinit var folderArrayAdapter: FolderArrayAdapter
    lateinit var fileListAdapter: WidgetSelectAdapter
    /**
     * One list instance is shared with every adapter built here, so it is cleared and refilled in
     * place and never reassigned.
     */
    val fileListValues = ArrayList<FileData>()
    private var explorerFlg = MyConst.EXPLORER_LIST
    /**
     * A single decoration instance, added only in three-column grid mode and removed on every
     * updateList call.
     */
    private val spaceDecoration = SpacesItemDecoration(3, MyConst.FILE_GRID_SPACE_SIZE, false)
    private lateinit var animFavoriteOn: Animation
    private lateinit var animFavoriteOff: Animation
    private lateinit var fileListRecycler: RecyclerView

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        arguments?.let {
            folderId = it.getInt(MyConst.BUNDLE_OPENED_FOLDER_ID)
            explorerFlg = it.getInt(MyConst.BUNDLE_EXPLORER_FLG)

        }

        // At the home folder nothing is read from the database; a placeholder FileData is built
        // instead. A folder that no longer exists falls back to the home folder.
        if (folderId != MySOH.FILE_ID_HOME) {
            // folderId is reset before getHomeFolderData runs because the placeholder copies the
            // current folderId into its second field.
            folderData = SQLUtil.getFileData(context!!, folderId) ?: run { folderId = MySOH.FILE_ID_HOME; getHomeFolderData() }
        } else {
            folderData = getHomeFolderData()
        }

        // Loaded once here and reused on every favorite toggle.
        animFavoriteOn = AnimationUtils.loadAnimation(activity!!, R.anim.favorite_set_on)
        animFavoriteOff = AnimationUtils.loadAnimation(activity!!, R.anim.favorite_set_off)
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Inflate the layout for this fragment
        val view = inflater.inflate(R.layout.fragment_new_app_widget_config, container, false)

        folderArrayRecycler = view.findViewById(R.id.folder_recycler)
        // The breadcrumb scrolls horizontally.
        folderArrayRecycler.layoutManager = WrapContentLinearLayoutManager(context!!, RecyclerView.HORIZONTAL, false)
        folderArrayAdapter = FolderArrayAdapter(context!!, folderArrayValues, this)
        folderArrayRecycler.adapter = folderArrayAdapter

        fileListRecycler = view.findViewById(R.id.file_recycler)

        // The grid flag is true for any setting other than LIST_GRID_ID_LIST; onStart replaces
        // this adapter through updateList.
        fileListAdapter = WidgetSelectAdapter(
            context!!,
            fileListValues,
            this@NewAppWidgetConfigureFragment,
            SPUtil.getListGridId(context!!) != LIST_GRID_ID_LIST
        )
        fileListRecycler.adapter = fileListAdapter

        return view
    }

    override fun onStart() {
        super.onStart()

        // The title is set only when the host is NewAppWidgetConfigureActivity.
        if (activity is NewAppWidgetConfigureActivity) {
            (activity as NewAppWidgetConfigureActivity).supportActionBar?.title = folderData.fileName
        }

        // Runs on every start, including a return from a subfolder through Back, so the list picks
        // up database changes; it depends on the views created in onCreateView.
        updateList()
        updateFolderArrayList()
    }

    private fun updateList() {
        val boolGrid = SPUtil.getListGridId(context!!) != LIST_GRID_ID_LIST
        // A new adapter is built on each call so that a changed list/grid setting takes effect.
        fileListAdapter = WidgetSelectAdapter(
            context!!,
            fileListValues,
            this@NewAppWidgetConfigureFragment,
            boolGrid
        )
        fileListRecycler.adapter = null
        fileListRecycler.adapter = fileListAdapter

        // Every decoration is removed first; otherwise each onStart in grid mode would add the
        // spacing again.
        while (fileListRecycler.itemDecorationCount > 0) {
            fileListRecycler.removeItemDecorationAt(0)
        }

        // Any setting id other than LIST and GRID_3 gets the vertical list layout.
        fileListRecycler.layoutManager = when (SPUtil.getListGridId(context!!)) {
            LIST_GRID_ID_LIST ->
                WrapContentLinearLayoutManager(context, RecyclerView.VERTICAL, false)

            LIST_GRID_ID_GRID_3 -> {
                fileListRecycler.addItemDecoration(spaceDecoration)
                GridLayoutManager(activity, 3)
            }

            else ->
                WrapContentLinearLayoutManager(context, RecyclerView.VERTICAL, false)
        }

        // Emptied in place because the adapter holds this same list reference.
        while (fileListValues.size > 0) {
            fileListValues.removeAt(0)
        }

        fileListValues.addAll(SQLUtil.getFileList(context!!, folderId))
        fileListAdapter.notifyDataSetChanged()
    }

    private fun updateFolderArrayList() {
        while (folderArrayValues.size > 0) {
            folderArrayValues.removeAt(0)
        }

        // At the home folder the breadcrumb stays empty.
        if (folderId != MySOH.FILE_ID_HOME) {
            val list = SQLUtil.getFolderArray(context!!, folderData).reversed()
            folderArrayValues.addAll(list)

            // If getFolderArray returns [C, B, A], the reversed list is [A, B, C] and the row
            // shows Home, A, B, C.
            folderArrayValues.add(0, getHomeFolderData())
            folderArrayAdapter.notifyDataSetChanged()
        }
    }

    /**
     * Builds a new placeholder on each call with the current time as both timestamps, without
     * reading the database.
     */
    private fun getHomeFolderData(): FileData {
        return FileData(
            MySOH.FILE_ID_HOME,
            folderId,
            MySOH.FILE_KIND_FOLDER,
            getString(R.string.text_home_folder_name),
            System.currentTimeMillis(),
            System.currentTimeMillis(),
            -1,
            MySOH.EDIT_LOCK_OFF,
            "",
            MySOH.FAVORITE_OFF,
            0
        )
    }

    /**
     * replace plus addToBackStack means Back restores this folder, whose onStart then reloads it;
     * if fragmentManager is null, the safe calls make this a no-op.
     */
    private fun openFolder(itemData: FileData) {
        val transaction = fragmentManager?.beginTransaction()
        val fragment = NewAppWidgetConfigureFragment()
        val bundle = Bundle()
        bundle.putInt(MyConst.BUNDLE_OPENED_FOLDER_ID, itemData._id)
        fragment.arguments = bundle
        transaction?.replace(R.id.fragment_container, fragment)
        transaction?.addToBackStack(null)
        transaction?.commit()
    }

    override fun onItemClickListener(p: Int, itemData: FileData) {
        when (itemData.fileKind) {
            MySOH.FILE_KIND_FOLDER -> openFolder(itemData)

            else -> {
                (activity as NewAppWidgetConfigureActivity).let {
                    // Collects the ids of all placed NewAppWidget instances so each one's stored
                    // file id can be checked.
                    val appWidgetManager = AppWidgetManager.getInstance(it.application)
                    val widgetIds = appWidgetManager.getAppWidgetIds(
                        ComponentName(it.application, NewAppWidget::class.java)
                    )

                    // A note that already has a widget cannot be selected again
                    for (item: Int in widgetIds) {
                        val widgetFileId = SPUtil.getWidgetFileId(context!!, item)
                        // Widgets with INVALID_FILE_ID never match. The return exits the whole
                        // handler, so noteClick is not reached.
                        if (widgetFileId != MySOH.INVALID_FILE_ID && itemData._id == widgetFileId) {
                            MyUtil.showMessageToast(it, R.string.message_widget_already_exists)
                            return
                        }
                    }

                    // Only note and check kinds go to the activity; any other kind does nothing.
                    when (itemData.fileKind) {
                        MySOH.FILE_KIND_NOTE -> it.noteClick(itemData)
                        MySOH.FILE_KIND_CHECK -> it.noteClick(itemData)
                    }
                }
            }
        }
    }

    /**
     * Long clicks, the lock button, the menu button and folder title clicks are ignored on this
     * screen.
     */
    override fun onItemLongClickListener(p: Int, itemData: FileData) {

    }

    override fun onLockButtonClickListener(v: View, itemData: FileData) {

    }

    override fun onMenuButtonClickListener(v: View, itemData: FileData) {

    }

    override fun onFavButtonClickListener(v: View, itemData: FileData) {
        // The clicked view must be an AppCompatImageButton, or the cast throws.
        val button = v as AppCompatImageButton

        // The row's tint, animation and icon switch first, then the in-memory flag, so rebinding
        // this item shows the new state before the database call.
        if (itemData.favoriteFlg == MySOH.FAVORITE_ON) {
            val typedValue = TypedValue()
            context!!.theme.resolveAttribute(R.attr.customFileListButtonColor, typedValue, true)
            button.setColorFilter(typedValue.data, PorterDuff.Mode.SRC_IN)
            v.startAnimation(animFavoriteOff)
            button.setImageResource(R.drawable.ic_star_border_black_24dp)
            itemData.favoriteFlg = MySOH.FAVORITE_OFF
            SQLUtil.unregisterFavorite(context!!, itemData)
        } else {
            val typedValue = TypedValue()
            context!!.theme.resolveAttribute(R.attr.customFileListFavoriteColor, typedValue, true)
            button.setColorFilter(typedValue.data, PorterDuff.Mode.SRC_IN)
            v.startAnimation(animFavoriteOn)
            button.setImageResource(R.drawable.ic_star_black_24dp)
            itemData.favoriteFlg = MySOH.FAVORITE_ON
            SQLUtil.registerFavorite(context!!, itemData, 0)
        }

        // Lets the host activity refresh its favorite list after the change is saved.
        if (activity is NewAppWidgetConfigureActivity) {
            (activity as NewAppWidgetConfigureActivity).updateFavoriteList()
        }
    }

    override fun onFolderTitleClickListener(p: Int, itemData: FileData) {
    }
}
