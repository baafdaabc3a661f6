/*
 * Shows a list of FileData rows in a RecyclerView and lets the caller narrow it by a text search.
 * The adapter draws rows from the mutable values list. FileFilter keeps its own full list,
 * originalList, to search, and on each result it refills values with the matches. Because values
 * is overwritten by each filter pass, notify and deleteData update both lists, so later searches
 * stay consistent with the edits. Row taps and menu taps go to the SearchFileListListener with the
 * row's current position and its data.
 */
package jp.sn.alonesoft.tabnote2.adapter

import android.content.Context
import android.graphics.Color
import android.os.Build
import android.text.Html
import android.text.Spanned
import android.util.Log
import android.util.TypedValue
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Filter
import android.widget.Filterable

import androidx.appcompat.widget.AppCompatImageButton
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import androidx.recyclerview.widget.RecyclerView

import de.hdodenhof.circleimageview.CircleImageView

import java.util.Locale

import jp.sn.alonesoft.tabnote2.R
import jp.sn.alonesoft.tabnote2.constant.MyConst
import jp.sn.alonesoft.tabnote2.dataclass.FileData
import jp.sn.alonesoft.tabnote2.db.MySOH
import jp.sn.alonesoft.tabnote2.listener.SearchFileListListener

class SearchFileListAdapter(
    private val context: Context,
    private val values: ArrayList<FileData>,
    private val listener: SearchFileListListener
) :
    RecyclerView.Adapter<SearchFileListAdapter.ViewHolder>(), Filterable {

    /**
     * Created lazily by getFilter. Until then, notify, clearFilter and deleteData only touch
     * values.
     */
    private var _filter: FileFilter? = null
    private val favButtonColor = TypedValue()
    private val buttonColor = TypedValue()

    /**
     * Reads the two theme colour attributes into their TypedValue holders, resolving references so
     * the final values are stored.
     */
    init {
        context.theme.resolveAttribute(R.attr.customFileListButtonColor, buttonColor, true)
        context.theme.resolveAttribute(R.attr.customFileListFavoriteColor, favButtonColor, true)
    }

    //レイアウトを設定する
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        //inflaterオブジェクトを所得して、item_file_list.xmlを添付する。
        val inflater = LayoutInflater.from(parent.context)
        // attachToRoot is false because RecyclerView adds the row view itself.
        val view = inflater.inflate(R.layout.item_file_list, parent, false)
        return ViewHolder(view)
    }

    //getItemCountはリサイクラーが表示する個数を求めるメソッド
    override fun getItemCount(): Int {
        // After a search this is the number of matches, since publishResults refills values.
        return values.size
    }

    /**
     * Rows are recycled, so every branch sets each view's visibility explicitly. Otherwise a view
     * shown for an earlier item would stay visible.
     */
    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val itemData = values[position]
        holder.textFileName.text = itemData.fileName
        if (itemData.fileKind == MySOH.FILE_KIND_FOLDER) {
            holder.imageFolder.visibility = View.VISIBLE
            holder.imageFolder.setColorFilter(itemData.color)
        } else {
            holder.imageFolder.visibility = View.GONE
        }
        holder.fileBackground.visibility = View.GONE
        holder.checkedBackground.visibility = View.GONE
        if (itemData.fileKind == MySOH.FILE_KIND_NOTE) {
            holder.imageNote.visibility = View.VISIBLE
            holder.imageNote.setCircleBackgroundColor(itemData.color)
            holder.imageIcon.visibility = View.VISIBLE
            holder.imageIcon.setImageDrawable(context.getDrawable(R.drawable.ic_note_black_24dp))
        } else if (itemData.fileKind == MySOH.FILE_KIND_CHECK) {
            holder.imageEditing.visibility = View.VISIBLE
            holder.imageNote.visibility = View.VISIBLE
            holder.imageNote.setCircleBackgroundColor(itemData.color)
            holder.imageIcon.visibility = View.VISIBLE
            holder.imageIcon.setImageDrawable(context.getDrawable(R.drawable.ic_check_black_24dp))
        } else {
            holder.imageNote.visibility = View.GONE
            holder.imageIcon.visibility = View.GONE
            holder.imageEditing.visibility = View.GONE
        }

        if (itemData.editingFlg == MySOH.EDIT_FLG_ON) {
            holder.imageEditing.visibility = View.VISIBLE
        } else {
            holder.imageEditing.visibility = View.GONE
        }
        // Tints the note or check glyph white so it shows on the coloured circle set above.
        holder.imageIcon.setColorFilter(Color.WHITE)


        holder.favoriteButton.visibility = View.GONE
        holder.lockButton.visibility = View.GONE

        if (itemData.fileKind != MySOH.FILE_KIND_FOLDER) {
            holder.textBody.text = itemData.textBody
            holder.favoriteButton.visibility = View.GONE

            // Check-list bodies are stored as HTML and rendered as styled text. Other kinds show
            // the raw textBody.
            if (itemData.fileKind == MySOH.FILE_KIND_CHECK) {
                var largeText: Spanned
                // The two-argument fromHtml with a mode flag exists only from API 24 (N). Older
                // devices use the one-argument form.
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
                    largeText = Html.fromHtml(itemData.textBody)
                } else {
                    largeText = Html.fromHtml(
                        itemData.textBody,
                        Html.FROM_HTML_MODE_COMPACT
                    )
                }
                holder.textBody.text = largeText
            }
        } else {
            holder.textBody.text = ""
        }

        //タップ
        holder.base.setOnClickListener {
            // adapterPosition is read when the tap happens, so it reflects later inserts or
            // removals. itemData is the object captured at bind time.
            listener.onItemClickListener(holder.adapterPosition, itemData)
        }

        //メニューボタン
        holder.menuButton.setOnClickListener {
            listener.onMenuButtonClickListener(holder.adapterPosition, itemData)
        }

    }

    /**
     * Refreshes the visible row whose element equals fileData, and stops at the first match. It
     * then replaces the entry with the same _id in the filter's full list, so the next search sees
     * the new data.
     */
    fun notify(fileData: FileData) {
        for ((index, value) in values.withIndex()) {
            if (value == fileData) {
                notifyItemChanged(index)
                break
            }
        }

        _filter?.updateData(fileData)
    }

    /**
     * Resets the filter's full list to whatever values holds now, which after a search is only the
     * matches.
     */
    fun clearFilter() {
        _filter?.setOriginalList(values)
    }

    fun clearFilter(pOriginalList: List<FileData>) {
        _filter?.setOriginalList(pOriginalList)
    }

    /**
     * The filter is built once from the current values and is then reused, keeping its
     * originalList across searches.
     */
    override fun getFilter(): Filter? {
        if (_filter == null) {
            _filter = FileFilter(this, values)
        }
        return _filter
    }


    //レイアウトを設定したり、View上に配置されたWidgetのアプリ上の部品を取り出すクラス
    class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val base: View
        val imageCheck: View
        val imageFolder: AppCompatImageView
        val imageNote: CircleImageView
        val imageIcon: AppCompatImageView
        val imageEditing: AppCompatImageView
        val fileBackground: View
        val checkedBackground: View
        val textFileName: AppCompatTextView
        val textBody: AppCompatTextView

        val menuButton: AppCompatImageButton
        val favoriteButton: AppCompatImageButton
        val lockButton: AppCompatImageButton

        init {
            base = itemView
            imageFolder = base.findViewById(R.id.image_icon_folder)
            imageNote = base.findViewById(R.id.image_icon_note)
            imageCheck = base.findViewById(R.id.image_check)
            imageIcon = base.findViewById(R.id.image_icon)
            imageEditing = base.findViewById(R.id.image_editing)
            fileBackground = base.findViewById(R.id.file_background)
            checkedBackground = base.findViewById(R.id.checked_background)
            textFileName = base.findViewById(R.id.text_file_name)
            textBody = base.findViewById(R.id.text_body)

            menuButton = base.findViewById(R.id.button_menu)
            favoriteButton = base.findViewById(R.id.button_favorite)
            lockButton = base.findViewById(R.id.button_lock)
        }
    }

    /**
     * Inner class, so it can reach the outer values and _filter directly. It still receives the
     * adapter to call notifyDataSetChanged.
     */
    inner class FileFilter(private val adapter: SearchFileListAdapter, tempOriginal: List<FileData>) :
        Filter() {

        private val originalList = mutableListOf<FileData>()
        private val filteredValues = mutableListOf<FileData>()

        init {
            setOriginalList(tempOriginal)
        }

        /**
         * addAll stores references to the same FileData objects. Stripping the strike tags
         * therefore changes textBody on the objects the adapter also displays, so later searches
         * ignore the markup.
         */
        fun setOriginalList(originalList: List<FileData>) {
            this.originalList.clear()
            this.originalList.addAll(originalList)
            this.originalList.forEach{
                it.textBody = it.textBody.replace(MyConst.HTML_STRIKE_START, "")
                it.textBody = it.textBody.replace(MyConst.HTML_STRIKE_END, "")
            }
        }
        fun clearFilter() {
            _filter?.setOriginalList(values)
        }

        /**
         * Called off the main thread by Filter. A null or empty constraint returns the whole
         * originalList. Otherwise an item matches when its lowercased body or name contains the
         * constraint as given; the constraint itself is not lowercased.
         */
        override fun performFiltering(constraint: CharSequence?): FilterResults {
            filteredValues.clear()
            if (constraint != null && constraint.isNotEmpty()) {
                val count = originalList.size
                for (i in 0 until count) {
                    val data = originalList[i]
                    if (data.textBody.lowercase(Locale.getDefault()).contains(constraint) ||
                        data.fileName.lowercase(Locale.getDefault()).contains(constraint)) {
                        Log.d("aaa","追加：${data.textBody}")
                        filteredValues.add(data)
                    }
                }
            } else {
                filteredValues.addAll(originalList)
            }
            val results = FilterResults()
            results.count = filteredValues.size
            // results.values is the filteredValues list itself, which is cleared again on the next
            // pass.
            results.values = filteredValues
            return results
        }

        /**
         * Runs on the main thread. It copies the matches into values, the list getItemCount and
         * onBindViewHolder read, and then redraws every row.
         */
        override fun publishResults(constraint: CharSequence?, results: FilterResults?) {
            Log.d("publishResults", "results :" + results?.count)
            val matches: MutableList<FileData> = results?.values as MutableList<FileData>
            values.clear()
            values.addAll(matches)

            adapter.notifyDataSetChanged()
        }

        /**
         * Size of the latest filter result, not of the full list.
         */
        fun getSize(): Int {
            return filteredValues.size
        }

        /**
         * Matches by _id, not object equality, and removes only the first hit. An unknown id
         * leaves the list unchanged.
         */
        fun deleteData(pData: FileData) {
            for (i in 0 until originalList.size) {
                if (originalList[i]._id == pData._id) {
                    originalList.removeAt(i)
                    break
                }
            }
        }

        /**
         * Removes and re-inserts at the same index so the order of the full list is kept. For
         * example, replacing the item at index 3 leaves it at index 3.
         */
        fun updateData(pData: FileData) {
            for (i in 0 until originalList.size) {
                if (originalList[i]._id == pData._id) {
                    originalList.removeAt(i)
                    originalList.add(i, pData)
                    break
                }
            }
            adapter.notifyDataSetChanged()
        }
    }


    //データを削除する
    fun deleteData(itemData: FileData) {
        // Removes the shown row with a matching _id and animates just that position. It also drops
        // the same item from the filter's full list, so a later search cannot bring it back.
        for (i in 0 until values.size) {
            val fileData = values[i]
            if (fileData._id == itemData._id) {
                values.removeAt(i)
                notifyItemRemoved(i)
                _filter?.deleteData(fileData)
                break
            }
        }
    }
}
