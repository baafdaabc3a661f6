/*
 * Shows a list of FileData entries in a RecyclerView, one row per entry, using either a list
 * layout or a grid layout for the whole adapter. Theme colors are read once in init, and
 * onBindViewHolder reads them to tint icons and text. onBindViewHolder sets the visibility, icons,
 * colors and body text of each row from the entry's file kind and flags. Clicks are passed on to
 * the FileListListener together with the FileData that was bound.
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

/**
 * isGridFlg is fixed for the adapter's lifetime, so every row uses the same layout and one
 * ViewHolder type is enough.
 */
class WidgetSelectAdapter(private val context: Context, private val values: ArrayList<FileData>, private val listener: FileListListener, private val isGridFlg: Boolean) : RecyclerView.Adapter<WidgetSelectAdapter.ViewHolder>() {

    /**
     * Each TypedValue is filled in init, and its data field is then used as a color int when
     * binding.
     */
    private val favButtonColor = TypedValue()
    private val buttonColor = TypedValue()
    private val titleTextColor = TypedValue()
    private val subTextColor = TypedValue()

    /**
     * This resolves against the theme of the passed context, so the colors follow that context's
     * theme rather than the parent's.
     */
    init {

        context.theme.resolveAttribute(R.attr.customFileListButtonColor, buttonColor, true)
        context.theme.resolveAttribute(R.attr.customFileListFavoriteColor, favButtonColor, true)
        context.theme.resolveAttribute(R.attr.customFileListTitleTextColor, titleTextColor, true)
        context.theme.resolveAttribute(R.attr.customFileListSampleTextColor, subTextColor, true)


    }


    /**
     * viewType is ignored, because the layout depends only on isGridFlg.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {

        val view = if (!isGridFlg) {
            LayoutInflater.from(parent.context).inflate(R.layout.item_file_list, parent, false)
        } else {
            LayoutInflater.from(parent.context).inflate(R.layout.item_file_grid, parent, false)
        }
        return ViewHolder(view)
    }

    override fun getItemCount(): Int {
        return values.size
    }

    /**
     * Each view is given an explicit state on every bind, so a recycled holder never shows the
     * previous item's icons or visibility.
     */
    override fun onBindViewHolder(holder: ViewHolder, position: Int) {

        val itemData = values[position]

        holder.textFileName.text = itemData.fileName
        // The menu, check and lock views stay hidden in this adapter whatever the item is.
        holder.menuButton.visibility = View.GONE
        holder.checked.visibility = View.GONE
        holder.imageCheck.visibility = View.GONE
        holder.lockButton.visibility = View.GONE

        if (itemData.fileKind == MySOH.FILE_KIND_FOLDER) {
            holder.imageFolder.visibility = View.VISIBLE
            holder.imageFolder.setColorFilter(itemData.color)

        } else {
            holder.imageFolder.visibility = View.GONE
        }

        if (itemData.editingFlg == MySOH.EDIT_FLG_ON) {
            holder.imageEditing.visibility = View.VISIBLE
        } else {
            holder.imageEditing.visibility = View.GONE
        }

        // Notes and checklists share the circular badge tinted with the item color and differ only
        // in the glyph drawn over it.
        if (itemData.fileKind == MySOH.FILE_KIND_NOTE) {
            holder.imageNote.visibility = View.VISIBLE
            holder.imageNote.setCircleBackgroundColor(itemData.color)
            holder.imageIcon.visibility = View.VISIBLE
            holder.imageIcon.setImageDrawable(context.getDrawable(R.drawable.ic_note_black_24dp))
        } else if (itemData.fileKind == MySOH.FILE_KIND_CHECK) {
            holder.imageNote.visibility = View.VISIBLE
            holder.imageNote.setCircleBackgroundColor(itemData.color)
            holder.imageIcon.visibility = View.VISIBLE
            holder.imageIcon.setImageDrawable(context.getDrawable(R.drawable.ic_check_black_24dp))

        } else {
            holder.imageNote.visibility = View.GONE
            holder.imageIcon.visibility = View.GONE
            // This overrides the editing state set above, so for a folder with editingFlg on, the
            // editing icon ends up hidden.
            holder.imageEditing.visibility = View.GONE
        }

        // Every branch sets each color, including the reset to TRANSPARENT and WHITE, because
        // recycled holders keep the colors of the previous item.
        if (isGridFlg) {
            holder.imageNote.setCircleBackgroundColor(Color.WHITE)
            holder.imageNote.setColorFilter(itemData.color)
            holder.fileBackground.setBackgroundColor(itemData.color)
            holder.textFileName.setTextColor(Color.WHITE)
            holder.textBody.setTextColor(Color.WHITE)
            holder.imageIcon.setColorFilter(itemData.color)
            holder.imageEditing.setColorFilter(Color.WHITE)
        } else {
            holder.fileBackground.setBackgroundColor(Color.TRANSPARENT)
            holder.textFileName.setTextColor(titleTextColor.data)
            holder.textBody.setTextColor(titleTextColor.data)
            holder.imageIcon.setColorFilter(Color.WHITE)
            holder.imageNote.setCircleBackgroundColor(itemData.color)
            holder.imageEditing.setColorFilter(titleTextColor.data)
        }

        // The star is chosen here, but the branches below hide it for notes and for every
        // non-folder kind, so only folders end up showing it.
        if (itemData.favoriteFlg == MySOH.FAVORITE_ON) {
            holder.favoriteButton.visibility = View.VISIBLE
            // SRC_IN keeps the star's shape and paints it fully in the resolved theme color.
            holder.favoriteButton.setColorFilter(favButtonColor.data, PorterDuff.Mode.SRC_IN)
            holder.favoriteButton.setImageResource(R.drawable.ic_star_black_24dp)
        } else {
            holder.favoriteButton.visibility = View.VISIBLE
            holder.favoriteButton.setColorFilter(buttonColor.data, PorterDuff.Mode.SRC_IN)
            holder.favoriteButton.setImageResource(R.drawable.ic_star_border_black_24dp)
        }

        when {
            // Folders show no body text, and an empty string clears any text left over from a
            // recycled holder.
            itemData.fileKind == MySOH.FILE_KIND_FOLDER -> holder.textBody.text = ""
            itemData.fileKind == MySOH.FILE_KIND_NOTE -> {
                holder.textBody.text = itemData.textBody
                holder.favoriteButton.visibility = View.GONE
            }
            else -> {
                holder.textBody.text = itemData.textBody
                holder.favoriteButton.visibility = View.GONE

                if (itemData.fileKind == MySOH.FILE_KIND_CHECK) {
                    // Checklist bodies are stored as HTML. On API 24 and later the compact mode is
                    // used, and older devices use the deprecated one-argument call.
                    val htmltext = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                        Html.fromHtml(itemData.textBody, Html.FROM_HTML_MODE_COMPACT)
                    } else {
                        Html.fromHtml(itemData.textBody)
                    }

                    holder.textBody.text = htmltext
                }

            }
        }
        // The position is read from adapterPosition when the click happens, so it reflects any
        // moves since binding. The item comes from the FileData captured at bind time.
        holder.base.setOnClickListener {
            listener.onItemClickListener(holder.adapterPosition, itemData)
        }
        // Returning true consumes the long press, so no normal click fires after it.
        holder.base.setOnLongClickListener {
            listener.onItemLongClickListener(holder.adapterPosition, itemData)
            true
        }

        holder.favoriteButton.setOnClickListener {
            listener.onFavButtonClickListener(it, itemData)

        }

        holder.menuButton.setOnClickListener {
            listener.onMenuButtonClickListener(it, itemData)

        }

    }

    /**
     * The views are looked up once per holder. Both item layouts must contain every one of these
     * IDs, because a missing ID would make findViewById return null for a non-null property.
     */
    class ViewHolder(val base: View) : RecyclerView.ViewHolder(base) {

        val imageFolder: AppCompatImageView = base.findViewById(R.id.image_icon_folder)
        val imageNote: CircleImageView = base.findViewById(R.id.image_icon_note)
        val textFileName: AppCompatTextView = base.findViewById(R.id.text_file_name)
        val textBody: AppCompatTextView = base.findViewById(R.id.text_body)
        val favoriteButton: AppCompatImageButton = base.findViewById(R.id.button_favorite)
        val menuButton: AppCompatImageButton = base.findViewById(R.id.button_menu)
        val checked: View = base.findViewById(R.id.checked_background)
        val lockButton: AppCompatImageButton = base.findViewById(R.id.button_lock)
        val fileBackground: View = base.findViewById(R.id.file_background)
        val imageCheck: View = base.findViewById(R.id.image_check)
        val imageIcon: AppCompatImageView = base.findViewById(R.id.image_icon)
        val imageEditing: AppCompatImageView = base.findViewById(R.id.image_editing)
    }

}
