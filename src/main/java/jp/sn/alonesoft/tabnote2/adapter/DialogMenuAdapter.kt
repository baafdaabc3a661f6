/*
 * Supplies ListView rows from a list of DialogMenuData and reuses convertView. Icons stay hidden
 * until setDisplayIcon(true) is called. Once they are on, the selected row shows a check instead
 * of its own icon, and a row with iconResId 0 keeps a blank space.
 */
package jp.sn.alonesoft.tabnote2.adapter

import android.content.Context
import android.graphics.Typeface
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter

import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView

import java.util.ArrayList

import jp.sn.alonesoft.tabnote2.R
import jp.sn.alonesoft.tabnote2.dataclass.DialogMenuData

/**
 * Rows of icon + title for the ListView of dialog_menu_layout. The row at selectedPosition (the
 * current choice, e.g. the sort order) is marked with a check and bold text.
 */
class DialogMenuAdapter(
    private val context: Context?,
    private val list: ArrayList<DialogMenuData>,
    private val selectedPosition: Int = -1
) : BaseAdapter() {

    /**
     * Off by default; every getView call honours the current value.
     */
    private var displayIcon = false

    fun setDisplayIcon(flg: Boolean) {
        displayIcon = flg
        // Redraws the visible rows at once, so no new adapter is needed.
        notifyDataSetChanged()
    }

    override fun getCount(): Int = list.size

    override fun getItem(position: Int): DialogMenuData = list[position]

    /**
     * The position serves as the id; rows have no separate identity.
     */
    override fun getItemId(position: Int): Long = position.toLong()

    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
        // A null context falls back to the parent's context.
        val view = convertView ?: LayoutInflater.from(context ?: parent.context)
            .inflate(R.layout.item_dialog_menu, parent, false)
        val item = list[position]
        // The default of -1 matches no row, so no row is marked.
        val selected = position == selectedPosition

        val textTitle = view.findViewById<AppCompatTextView>(R.id.text_menu_title)
        textTitle.text = item.menuTitle
        // Set in both cases, because a reused view may still be bold from its previous row.
        textTitle.setTypeface(null, if (selected) Typeface.BOLD else Typeface.NORMAL)

        val imageIcon = view.findViewById<AppCompatImageView>(R.id.image_menu_icon)
        // For example, with selectedPosition 2, row 2 gets the check drawable even if its
        // iconResId is 0, while rows 0 and 1 keep their own icons.
        val iconResId = if (selected) R.drawable.ic_check_black_24dp else item.iconResId
        when {
            !displayIcon -> imageIcon.visibility = View.GONE
            // INVISIBLE rather than GONE keeps the titles aligned with rows that do show an icon.
            iconResId == 0 -> imageIcon.visibility = View.INVISIBLE
            else -> {
                imageIcon.visibility = View.VISIBLE
                imageIcon.setImageResource(iconResId)
            }
        }
        return view
    }
}
