/*
 * Binds a caller-owned list of CheckItemData to checklist rows. On a tap the adapter changes the
 * item's checkFlg itself but never refreshes the row, so the check box and the strike-through only
 * change once the listener's side notifies the adapter. A tap on the menu button passes the row
 * position and the item through unchanged.
 */
package jp.sn.alonesoft.tabnote2.adapter

import android.content.Context
import android.graphics.Paint
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.appcompat.widget.AppCompatCheckBox
import androidx.appcompat.widget.AppCompatImageButton
import androidx.appcompat.widget.AppCompatTextView
import androidx.recyclerview.widget.RecyclerView

import java.util.ArrayList

import jp.sn.alonesoft.tabnote2.R
import jp.sn.alonesoft.tabnote2.dataclass.CheckItemData
import jp.sn.alonesoft.tabnote2.db.MySOH
import jp.sn.alonesoft.tabnote2.listener.CheckItemListener

/**
 * Checklist rows: check mark, text (struck through when ticked) and a menu button. A tap on the
 * row flips checkFlg between 0 and 1 and reports the row; the caller rebinds it. isPagerFlg is
 * true on the main screen's pager and false in the editors.
 */
class CheckListAdapter(
    private val context: Context,
    private val items: ArrayList<CheckItemData>,
    private val isPagerFlg: Boolean,
    private val listener: CheckItemListener
) : RecyclerView.Adapter<CheckListAdapter.ViewHolder>() {

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.item_check_list, parent, false)
        return ViewHolder(view)
    }

    /**
     * Reads the shared list live, so its owner must notify the adapter after changing it.
     */
    override fun getItemCount(): Int = items.size

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val item = items[position]
        // Any checkFlg other than CHECK_ON shows as unchecked.
        val checked = item.checkFlg == MySOH.CHECK_ON

        holder.checkMark.isChecked = checked
        holder.textItem.text = item.textBody
        // The flag is cleared as well as set, because a recycled view may still carry the
        // strike-through of its previous row.
        holder.textItem.paintFlags = if (checked) {
            holder.textItem.paintFlags or Paint.STRIKE_THRU_TEXT_FLAG
        } else {
            holder.textItem.paintFlags and Paint.STRIKE_THRU_TEXT_FLAG.inv()
        }

        holder.base.setOnClickListener {
            // Flipped in place on the shared item, so the caller's list already holds the new
            // value when the listener runs.
            item.checkFlg = if (item.checkFlg == MySOH.CHECK_ON) MySOH.CHECK_OFF else MySOH.CHECK_ON
            // adapterPosition is read at tap time, so a row that moved since binding reports where
            // it is now. It can be NO_POSITION while a layout is pending.
            listener.onItemClickListener(holder.adapterPosition, item)
        }
        holder.buttonMenu.setOnClickListener {
            listener.onMenuButtonClickListener(holder.adapterPosition, item)
        }
    }

    class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        /**
         * The whole row is the tap target for toggling.
         */
        val base: View = itemView
        val checkMark: AppCompatCheckBox = itemView.findViewById(R.id.check_item_mark)
        val textItem: AppCompatTextView = itemView.findViewById(R.id.text_check_item)
        val buttonMenu: AppCompatImageButton = itemView.findViewById(R.id.button_check_item_menu)
    }
}
