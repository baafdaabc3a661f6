/*
 * Wraps the favourites strip of the host activity's layout and shows the favourite folders in a
 * horizontal list. The list starts empty; update reloads it from SQLUtil.getFavoriteList, so
 * nothing appears until update is called.
 */
package jp.sn.alonesoft.tabnote2.myview

import android.view.View

import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.RecyclerView

import java.util.ArrayList

import jp.sn.alonesoft.tabnote2.R
import jp.sn.alonesoft.tabnote2.adapter.FolderArrayAdapter
import jp.sn.alonesoft.tabnote2.adapter.WrapContentLinearLayoutManager
import jp.sn.alonesoft.tabnote2.dataclass.FileData
import jp.sn.alonesoft.tabnote2.listener.FolderArrayListener
import jp.sn.alonesoft.tabnote2.util.SQLUtil

/**
 * The favourites bar of activity_explorer: the starred folders, hidden while there are none. A tap
 * on one goes to the listener.
 */
class FavoriteBar(private val activity: AppCompatActivity, listener: FolderArrayListener) {

    /**
     * The activity's layout must already contain favorite_area and favorite_recycler when this
     * object is built.
     */
    private val area: View = activity.findViewById(R.id.favorite_area)
    /**
     * Shared with the adapter; update refills this same list rather than replacing it.
     */
    private val values = ArrayList<FileData>()
    private val adapter = FolderArrayAdapter(activity, values, listener)

    init {
        activity.findViewById<RecyclerView>(R.id.favorite_recycler).let {
            it.layoutManager = WrapContentLinearLayoutManager(activity, RecyclerView.HORIZONTAL, false)
            it.adapter = adapter
        }
    }

    fun update() {
        // Cleared first, so repeated calls do not pile up duplicates.
        values.clear()
        values.addAll(SQLUtil.getFavoriteList(activity))
        adapter.notifyDataSetChanged()
        area.visibility = if (values.isEmpty()) View.GONE else View.VISIBLE
    }
}
