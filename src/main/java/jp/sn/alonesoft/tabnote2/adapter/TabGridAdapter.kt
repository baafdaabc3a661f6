/*
 * Binds a list of open-tab FileData to grid cells. Each cell forwards three kinds of tap to
 * TabGridListener, each with the position and the item: on the cell, on its menu button and on its
 * close button. The adapter itself never changes the list, so removing a tab and notifying the
 * adapter are left to the listener's side.
 */
package jp.sn.alonesoft.tabnote2.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.appcompat.widget.AppCompatImageButton
import androidx.appcompat.widget.AppCompatTextView
import androidx.recyclerview.widget.RecyclerView

import java.util.ArrayList

import jp.sn.alonesoft.tabnote2.R
import jp.sn.alonesoft.tabnote2.dataclass.FileData
import jp.sn.alonesoft.tabnote2.listener.TabGridListener

/**
 * One cell per open tab: the file name on its colour, with a menu button and a close button.
 */
class TabGridAdapter(
    private val context: Context,
    private val values: ArrayList<FileData>,
    private val listener: TabGridListener
) : RecyclerView.Adapter<TabGridAdapter.ViewHolder>() {

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.item_tab_grid, parent, false)
        return ViewHolder(view)
    }

    /**
     * The list is read live; whoever edits it must notify the adapter.
     */
    override fun getItemCount(): Int = values.size

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val item = values[position]

        holder.textName.text = item.fileName
        // item.color is used directly as a colour int and fills the whole cell.
        holder.base.setBackgroundColor(item.color)

        // The listeners are set on every bind, so a recycled cell always reports its current item.
        holder.base.setOnClickListener {
            // adapterPosition is taken at tap time, so it stays correct after earlier cells are
            // removed, as long as the removal was notified.
            listener.onItemClickListener(holder.adapterPosition, item)
        }
        holder.buttonMenu.setOnClickListener {
            listener.onMenuButtonListener(holder.adapterPosition, item)
        }
        holder.buttonClose.setOnClickListener {
            listener.onCloseButtonListener(holder.adapterPosition, item)
        }
    }

    class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val base: View = itemView
        val textName: AppCompatTextView = itemView.findViewById(R.id.text_tab_name)
        val buttonMenu: AppCompatImageButton = itemView.findViewById(R.id.button_tab_menu)
        val buttonClose: AppCompatImageButton = itemView.findViewById(R.id.button_tab_close)
    }
}
