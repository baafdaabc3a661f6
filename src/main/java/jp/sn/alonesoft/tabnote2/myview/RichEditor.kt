package jp.sn.alonesoft.tabnote2.myview

import android.content.Context
import android.text.Editable
import android.text.TextWatcher
import android.util.AttributeSet
import android.util.TypedValue
import android.view.Gravity

import androidx.appcompat.widget.AppCompatEditText
import androidx.core.text.HtmlCompat

/**
 * The note body editor: an EditText whose content is stored as HTML. setHtml shows stored HTML
 * without reporting a change; every later edit reports the whole content as HTML.
 */
class RichEditor @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) :
    AppCompatEditText(context, attrs) {

    fun interface OnTextChangeListener {
        fun onTextChange(text: String)
    }

    private var onTextChangeListener: OnTextChangeListener? = null
    /**
     * True only while setHtml runs, so its own setText is not reported as an edit.
     */
    private var settingHtml = false

    init {
        gravity = Gravity.TOP or Gravity.START
        // With no background, the EditText's default underline is not drawn.
        background = null
        addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
            override fun afterTextChanged(s: Editable?) {
                // Each edit converts the whole content to HTML, so the cost grows with the note's
                // length.
                if (!settingHtml) onTextChangeListener?.onTextChange(getHtml())
            }
        })
    }

    fun setOnTextChangeListener(listener: OnTextChangeListener) {
        onTextChangeListener = listener
    }

    fun setHtml(html: String) {
        // The flag is raised before setText, because setText calls the watcher right away.
        settingHtml = true
        // The closing paragraph's line breaks are dropped, so that opening and saving a note
        // gives back the same HTML.
        setText(HtmlCompat.fromHtml(html, HtmlCompat.FROM_HTML_MODE_LEGACY).trimEnd('\n'))
        settingHtml = false
    }

    /**
     * With this flag, each line is written as its own paragraph.
     */
    fun getHtml(): String = HtmlCompat.toHtml(editableText, HtmlCompat.TO_HTML_PARAGRAPH_LINES_CONSECUTIVE)

    fun setEditorFontSize(size: Int): RichEditor {
        setTextSize(TypedValue.COMPLEX_UNIT_SP, size.toFloat())
        return this
    }

    /**
     * The padding is given in dp.
     */
    fun setEditorPadding(left: Int, top: Int, right: Int, bottom: Int): RichEditor {
        // Example: density 2.0 and 8 dp gives 16 px; fractions are cut off by toInt.
        val density = resources.displayMetrics.density
        setPadding((left * density).toInt(), (top * density).toInt(), (right * density).toInt(), (bottom * density).toInt())
        return this
    }

    fun setEditorBackgroundColor(color: Int): RichEditor {
        setBackgroundColor(color)
        return this
    }

    fun setEditorFontColor(color: Int): RichEditor {
        setTextColor(color)
        return this
    }

    /**
     * Only focus, cursor and long-press are switched; the text stays shown as it is.
     */
    fun setInputEnabled(enabled: Boolean) {
        isFocusable = enabled
        isFocusableInTouchMode = enabled
        isCursorVisible = enabled
        isLongClickable = enabled
    }
}
