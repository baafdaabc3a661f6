/*
 * Shows a RecyclerView list of folder names, one row per FileData entry, using a single layout.
 * Each row reports a tap to FolderArrayListener with the holder's current adapter position and the
 * bound entry. The adapter never changes values, so callers that edit that list must notify the
 * adapter themselves.
 */
package jp.sn.alonesoft.tabnote2.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.appcompat.widget.AppCompatTextView
import androidx.recyclerview.widget.RecyclerView

import java.util.ArrayList

import jp.sn.alonesoft.tabnote2.R
import jp.sn.alonesoft.tabnote2.dataclass.FileData
import jp.sn.alonesoft.tabnote2.listener.FolderArrayListener

class FolderArrayAdapter(private val context: Context, private val values: ArrayList<FileData>, private val listener: FolderArrayListener) : RecyclerView.Adapter<FolderArrayAdapter.ViewHolder>() {
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view = LayoutInflater.from(parent.context)
            .inflate(R.layout.item_folder_array, parent, false)
        return ViewHolder(view)
    }

    override fun getItemCount(): Int = values.size

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val item = values[position]

        holder.textFolderTitle.text = item.fileName

        // The position is read when the tap happens rather than when the row is bound, so it stays
        // correct after moves. During removal it may be RecyclerView.NO_POSITION (-1).
        holder.base.setOnClickListener {
            listener.onFolderTitleClickListener(holder.adapterPosition, item)
        }
    }

    class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val base: View = itemView
        val textFolderTitle: AppCompatTextView = itemView.findViewById(R.id.text_folder_title)
    }
}
