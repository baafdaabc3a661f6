/*
 * Binds FileData entries to rows of a RecyclerView, in either a list or a grid layout chosen once
 * at construction. The constructor resolves theme colours a single time, and each bind reuses them
 * to tint icons and text. Each bind sets the visibility of every toggled view, because recycled
 * holders still carry the previous row's state. Clicks, long clicks and button taps go to
 * FileListListener along with the bound item. The public selectedValues list drives the check
 * overlay: callers change it and then ask for a rebind.
 */
package jp.sn.alonesoft.tabnote2.adapter

import android.content.Context
import android.graphics.Color
import android.graphics.PorterDuff
import android.os.Build
import android.text.Html
import android.util.TypedValue
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.appcompat.widget.AppCompatImageButton
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import androidx.recyclerview.widget.RecyclerView

import de.hdodenhof.circleimageview.CircleImageView

import java.util.ArrayList

import jp.sn.alonesoft.tabnote2.R
import jp.sn.alonesoft.tabnote2.dataclass.FileData
import jp.sn.alonesoft.tabnote2.db.MySOH
import jp.sn.alonesoft.tabnote2.listener.FileListListener
import jp.sn.alonesoft.tabnote2.util.MyColorUtil

class FileListAdapter : RecyclerView.Adapter<FileListAdapter.ViewHolder> {

    private val context: Context
    private val values: ArrayList<FileData>
    private val listener: FileListListener
    private val isGridFlg: Boolean

    /**
     * Selection is tested with contains, so it relies on FileData equality; the adapter only reads
     * this list and never adds to or removes from it.
     */
    val selectedValues = ArrayList<FileData>()

    /**
     * These TypedValue holders are filled by resolveAttribute in the constructor, and their `data`
     * field is used directly as an ARGB colour int when binding.
     */
    private val favButtonColor = TypedValue()
    private val buttonColor = TypedValue()
    private val titleTextColor = TypedValue()
    private val subTextColor = TypedValue()

    /**
     * This flag is set only through the five-argument constructor and stays fixed for the
     * adapter's lifetime.
     */
    private var isShowMenuButton = true

    constructor(context: Context, values: ArrayList<FileData>, listener: FileListListener, isGridFlg: Boolean) {
        this.context = context
        this.values = values
        this.listener = listener
        this.isGridFlg = isGridFlg

        context.theme.resolveAttribute(R.attr.customFileListButtonColor, buttonColor, true)
        context.theme.resolveAttribute(R.attr.customFileListFavoriteColor, favButtonColor, true)
        context.theme.resolveAttribute(R.attr.customFileListTitleTextColor, titleTextColor, true)
        context.theme.resolveAttribute(R.attr.customFileListSampleTextColor, subTextColor, true)
    }

    /**
     * Runs the main constructor first, so the theme colours are resolved before the menu flag is
     * overridden.
     */
    constructor(context: Context, values: ArrayList<FileData>, listener: FileListListener, isGridFlg: Boolean, isShowMenu: Boolean) : this(context, values, listener, isGridFlg) {
        this.isShowMenuButton = isShowMenu
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        // Both layouts must contain every view id the ViewHolder looks up, because the same holder
        // class serves either layout.
        val view = if(!isGridFlg) {
            LayoutInflater.from(parent.context)
                .inflate(R.layout.item_file_list, parent, false)
        } else {
            LayoutInflater.from(parent.context)
                .inflate(R.layout.item_file_grid, parent, false)
        }
        return ViewHolder(view)
    }

    override fun getItemCount(): Int = values.size

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val item = values[position]

        holder.textFileName.text = item.fileName

        // fileKind: 0 = folder, 1 = note, 2 = check list
        if(item.fileKind == MySOH.FILE_KIND_FOLDER) {
            holder.imageFolder.visibility = View.VISIBLE
            holder.imageFolder.setColorFilter(item.color)
        } else {
            holder.imageFolder.visibility = View.GONE
        }

        // A folder turns this editing indicator off again in the else branch below, so it only
        // appears on notes and check lists.
        if(item.editingFlg == MySOH.EDIT_FLG_ON) {
            holder.imageEditing.visibility = View.VISIBLE
        } else {
            holder.imageEditing.visibility = View.GONE
        }

        if(item.fileKind == MySOH.FILE_KIND_NOTE) {
            holder.imageNote.visibility = View.VISIBLE
            holder.imageNote.setCircleBackgroundColor(item.color)
            holder.imageIcon.visibility = View.VISIBLE
            holder.imageIcon.setImageDrawable(context.getDrawable(R.drawable.ic_note_black_24dp))
        } else if(item.fileKind == MySOH.FILE_KIND_CHECK) {
            holder.imageNote.visibility = View.VISIBLE
            holder.imageNote.setCircleBackgroundColor(item.color)
            holder.imageIcon.visibility = View.VISIBLE
            holder.imageIcon.setImageDrawable(context.getDrawable(R.drawable.ic_check_black_24dp))
        } else {
            holder.imageNote.visibility = View.GONE
            holder.imageIcon.visibility = View.GONE
            holder.imageEditing.visibility = View.GONE
        }

        // Grid mode reverses the colours: the item colour fills the tile background, text turns
        // white, and the note circle becomes white with the item colour as the icon tint. List
        // mode keeps a transparent background, themed text and a circle in the item colour. Both
        // branches set every property so a recycled holder never keeps the other mode's look.
        if (isGridFlg) {
            holder.imageNote.setCircleBackgroundColor(Color.WHITE)
            holder.imageNote.setColorFilter(item.color)
            holder.fileBackground.setBackgroundColor(item.color)
            holder.textFileName.setTextColor(Color.WHITE)
            holder.textBody.setTextColor(Color.WHITE)
            val color = MyColorUtil.getColorFromResources(context, R.color.grid_list_button_color)
            holder.menuButton.setColorFilter(color)
            holder.imageIcon.setColorFilter(item.color)
            holder.imageEditing.setColorFilter(Color.WHITE)
        } else {
            holder.fileBackground.setBackgroundColor(Color.TRANSPARENT)
            holder.textFileName.setTextColor(titleTextColor.data)
            holder.textBody.setTextColor(titleTextColor.data)
            val color = MyColorUtil.getColorFromResources(context, R.color.list_button_color)
            holder.menuButton.setColorFilter(color)
            holder.imageIcon.setColorFilter(Color.WHITE)
            holder.imageNote.setCircleBackgroundColor(item.color)
            holder.imageEditing.setColorFilter(titleTextColor.data)
        }

        // The lock button is hidden on every row, although its click listener is still attached
        // below.
        holder.lockButton.visibility = View.GONE

        // The star is made visible and tinted (filled with the favourite colour, or outlined with
        // the plain button colour). The next block then hides it for every non-folder, so it only
        // shows on folders.
        if (item.favoriteFlg == MySOH.FAVORITE_ON) {
            holder.favoriteButton.visibility = View.VISIBLE
            holder.favoriteButton.setColorFilter(favButtonColor.data, PorterDuff.Mode.SRC_IN)
            holder.favoriteButton.setImageResource(R.drawable.ic_star_black_24dp)
        } else {
            holder.favoriteButton.visibility = View.VISIBLE
            holder.favoriteButton.setColorFilter(buttonColor.data, PorterDuff.Mode.SRC_IN)
            holder.favoriteButton.setImageResource(R.drawable.ic_star_border_black_24dp)
        }

        // Notes show their body as plain text. Check lists replace that body with a version parsed
        // as HTML, and the single-argument fromHtml is used below API 24 (N), where the mode flag
        // does not exist.
        if(item.fileKind != MySOH.FILE_KIND_FOLDER) {
            holder.textBody.text = item.textBody
            holder.favoriteButton.visibility = View.GONE
            if (item.fileKind == MySOH.FILE_KIND_CHECK) {
                val text = if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
                        Html.fromHtml(item.textBody)
                    } else {
                        Html.fromHtml(item.textBody, Html.FROM_HTML_MODE_COMPACT)
                    }
                holder.textBody.text = text
            }
        } else {
            // A folder's body is cleared so that text left from a recycled note row does not show.
            holder.textBody.text = ""
        }

        // The lambdas capture the bound item, but the position is read from the holder when the
        // click happens, so it reflects later moves. It can be RecyclerView.NO_POSITION (-1) if
        // the row is being removed.
        holder.base.setOnClickListener {
            listener.onItemClickListener(holder.adapterPosition, item)
        }
        holder.base.setOnLongClickListener {
            listener.onItemLongClickListener(holder.adapterPosition, item)
            true
        }
        holder.lockButton.setOnClickListener {
            listener.onLockButtonClickListener(it, item)
        }
        holder.favoriteButton.setOnClickListener {
            listener.onFavButtonClickListener(it, item)
        }
        holder.menuButton.setOnClickListener {
            listener.onMenuButtonClickListener(it, item)
        }

        // The selection background and check mark are always shown or hidden together.
        if(selectedValues.contains(item)) {
            holder.checked.visibility = View.VISIBLE
            holder.imageCheck.visibility = View.VISIBLE
        } else {
            holder.imageCheck.visibility = View.GONE
            holder.checked.visibility = View.GONE
        }

        // The menu button is only ever hidden here and never made visible again. This holds
        // because the flag cannot change after construction.
        if(!isShowMenuButton) {
            holder.menuButton.visibility = View.GONE
        }
    }

    class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val base: View = itemView
        val imageFolder: AppCompatImageView = itemView.findViewById(R.id.image_icon_folder)
        val imageNote: CircleImageView = itemView.findViewById(R.id.image_icon_note)
        val textFileName: AppCompatTextView = itemView.findViewById(R.id.text_file_name)
        val textBody: AppCompatTextView = itemView.findViewById(R.id.text_body)
        val favoriteButton: AppCompatImageButton = itemView.findViewById(R.id.button_favorite)
        val menuButton: AppCompatImageButton = itemView.findViewById(R.id.button_menu)
        val checked: View = itemView.findViewById(R.id.checked_background)
        val lockButton: AppCompatImageButton = itemView.findViewById(R.id.button_lock)
        val fileBackground: View = itemView.findViewById(R.id.file_background)
        val imageCheck: View = itemView.findViewById(R.id.image_check)
        val imageIcon: AppCompatImageView = itemView.findViewById(R.id.image_icon)
        val imageEditing: AppCompatImageView = itemView.findViewById(R.id.image_editing)
    }
}
