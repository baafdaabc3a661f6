/*
 * Shows a fixed list of colour ints as swatches and keeps the current choice in selectedColor. A
 * tap stores the colour, rebinds every swatch so the check mark moves, and then hands the colour
 * to the listener.
 */
package jp.sn.alonesoft.tabnote2.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.appcompat.widget.AppCompatImageView
import androidx.recyclerview.widget.RecyclerView

import java.util.ArrayList

import jp.sn.alonesoft.tabnote2.R
import jp.sn.alonesoft.tabnote2.listener.ColorPickerListener

/**
 * A row of colour swatches; the chosen one carries a check mark. A tap selects the colour and
 * reports it to the listener.
 */
class ColorPickerAdapter(
    private val context: Context,
    private val colors: ArrayList<Int>,
    private var selectedColor: Int,
    private val listener: ColorPickerListener
) : RecyclerView.Adapter<ColorPickerAdapter.ViewHolder>() {

    /**
     * Starts as the constructor value and follows each tap afterwards.
     */
    fun getSelectedColor(): Int = selectedColor

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.item_color_picker, parent, false)
        return ViewHolder(view)
    }

    override fun getItemCount(): Int = colors.size

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val color = colors[position]
        holder.swatch.setBackgroundColor(color)
        // Matched by value, so duplicate colours in the list are all marked. If the starting
        // colour is not in the list, no swatch is marked.
        holder.imageSelected.visibility = if (color == selectedColor) View.VISIBLE else View.INVISIBLE

        holder.base.setOnClickListener {
            selectedColor = color
            // Every row is rebound, because the previously marked swatch must hide its check as
            // well.
            notifyDataSetChanged()
            listener.onItemClickListener(color)
        }
    }

    class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val base: View = itemView
        val swatch: View = itemView.findViewById(R.id.view_color_swatch)
        val imageSelected: AppCompatImageView = itemView.findViewById(R.id.image_color_selected)
    }
}
