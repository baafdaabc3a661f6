/*
 * Draws the tab strip from the shared list of open files and marks one tab as shown by comparing
 * each position with itemPosition. setItemPosition only stores the index, so the caller must
 * notify the adapter before the marking moves. A tab tap passes the file and its current position
 * to the listener.
 */
package jp.sn.alonesoft.tabnote2.adapter

import android.content.Context
import android.graphics.Typeface
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.appcompat.widget.AppCompatTextView
import androidx.recyclerview.widget.RecyclerView

import java.util.ArrayList

import jp.sn.alonesoft.tabnote2.R
import jp.sn.alonesoft.tabnote2.dataclass.FileData
import jp.sn.alonesoft.tabnote2.listener.TitleTabListener

/**
 * The tab bar of the main screen: one tab per open file, its name on the file's colour. The tab
 * at itemPosition is the shown one: bold and underlined, the others are dimmed.
 */
class TitleTabAdapter(
    private val context: Context,
    private val fileList: ArrayList<FileData>,
    private val listener: TitleTabListener
) : RecyclerView.Adapter<TitleTabAdapter.ViewHolder>() {

    /**
     * -1 marks no tab, and stays so until setItemPosition is first called.
     */
    private var itemPosition = -1

    fun setItemPosition(pos: Int) {
        // Nothing is redrawn here. For example, moving the mark from tab 1 to tab 3 needs both
        // rows rebound, and that is left to the caller.
        itemPosition = pos
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.item_title_tab, parent, false)
        return ViewHolder(view)
    }

    override fun getItemCount(): Int = fileList.size

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val item = fileList[position]
        val shown = position == itemPosition

        holder.textTitle.text = item.fileName
        holder.textTitle.setTypeface(null, if (shown) Typeface.BOLD else Typeface.NORMAL)
        holder.base.setBackgroundColor(item.color)
        // Alpha applies to the whole tab, text included.
        holder.base.alpha = if (shown) 1.0f else 0.6f
        // INVISIBLE rather than GONE keeps the indicator's space, so a tab keeps the same height
        // whether or not it is the shown one.
        holder.indicator.visibility = if (shown) View.VISIBLE else View.INVISIBLE

        holder.base.setOnClickListener {
            // The item comes first and the position second, the reverse of the other adapters'
            // listener calls.
            listener.onTabClickListener(item, holder.adapterPosition)
        }
    }

    class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val base: View = itemView
        val textTitle: AppCompatTextView = itemView.findViewById(R.id.text_tab_title)
        val indicator: View = itemView.findViewById(R.id.view_tab_indicator)
    }
}
