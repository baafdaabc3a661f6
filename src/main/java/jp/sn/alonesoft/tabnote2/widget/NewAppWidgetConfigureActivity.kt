/*
 * Lets the user choose what a home-screen widget shows. It reuses the explorer layout and its
 * favourites bar, and browses folders through NewAppWidgetConfigureFragment. The widget id from
 * the intent must be valid, or the screen closes at once. noteClick draws the widget and returns
 * RESULT_OK; any other way out leaves the result cancelled.
 */
package jp.sn.alonesoft.tabnote2.widget

import android.appwidget.AppWidgetManager
import android.content.Intent
import android.os.Bundle

import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar

import jp.sn.alonesoft.tabnote2.R
import jp.sn.alonesoft.tabnote2.constant.MyConst
import jp.sn.alonesoft.tabnote2.dataclass.FileData
import jp.sn.alonesoft.tabnote2.db.MySOH
import jp.sn.alonesoft.tabnote2.fragment.NewAppWidgetConfigureFragment
import jp.sn.alonesoft.tabnote2.listener.FolderArrayListener
import jp.sn.alonesoft.tabnote2.myview.FavoriteBar

/**
 * The widget's configure screen: folders and favourites to browse; the note or checklist picked
 * is set on the widget of the intent's EXTRA_APPWIDGET_ID.
 */
class NewAppWidgetConfigureActivity : AppCompatActivity(), FolderArrayListener {

    /**
     * Stays INVALID_APPWIDGET_ID only when the intent lacks the extra, and in that case the
     * activity finishes at once.
     */
    private var appWidgetId = AppWidgetManager.INVALID_APPWIDGET_ID

    private lateinit var favoriteBar: FavoriteBar

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Leaving without a choice cancels the widget placement.
        setResult(RESULT_CANCELED)
        setContentView(R.layout.activity_explorer)
        setSupportActionBar(findViewById<Toolbar>(R.id.toolbar))

        appWidgetId = intent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID)
        // The return skips the setup below, so favoriteBar is never initialised on this path.
        if (appWidgetId == AppWidgetManager.INVALID_APPWIDGET_ID) {
            finish()
            return
        }

        favoriteBar = FavoriteBar(this, this)

        if (savedInstanceState == null) {
            // Always starts at home, only on a fresh start, and without a back-stack entry.
            openFolder(MySOH.FILE_ID_HOME, false)
        }
        updateFavoriteList()
    }

    private fun openFolder(folderId: Int, addToBackStack: Boolean) {
        val fragment = NewAppWidgetConfigureFragment()
        // Unlike the explorer, the fragment gets only the folder id and no mode flag.
        fragment.arguments = Bundle().apply { putInt(MyConst.BUNDLE_OPENED_FOLDER_ID, folderId) }
        val transaction = supportFragmentManager.beginTransaction().replace(R.id.fragment_container, fragment)
        if (addToBackStack) transaction.addToBackStack(null)
        transaction.commit()
    }

    fun updateFavoriteList() {
        favoriteBar.update()
    }

    override fun onFolderTitleClickListener(position: Int, itemData: FileData) {
        // Goes onto the back stack, so Back returns to the folder shown before.
        openFolder(itemData._id, true)
    }

    /**
     * Shows the file on the widget and hands the widget id back to the launcher.
     */
    fun noteClick(fileData: FileData) {
        // The widget is drawn before the result is set, so it shows the file without waiting for
        // the launcher.
        NewAppWidget.updateAppWidget(this, AppWidgetManager.getInstance(this), appWidgetId, fileData._id)
        // The widget id goes back in the result intent together with RESULT_OK.
        setResult(RESULT_OK, Intent().putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId))
        finish()
    }
}
