package jp.sn.alonesoft.tabnote2.myview

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.LinearLayout
import android.widget.PopupWindow

import androidx.appcompat.widget.AppCompatButton

/**
 * The note editor view: the RichEditor [content] above a [buttonArea] with a cancel and a confirm
 * button, which belongs to the popup window while one is open and is hidden otherwise.
 */
class MyRichView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) :
    LinearLayout(context, attrs) {

    val content = RichEditor(context)
    val buttonArea = LinearLayout(context)
    val cancelButton = AppCompatButton(context)
    val confirmButton = AppCompatButton(context)
    var mPopupWindow: PopupWindow? = null

    init {
        orientation = VERTICAL
        // Height 0 with weight 1: the editor takes whatever space buttonArea leaves.
        addView(content, LayoutParams(LayoutParams.MATCH_PARENT, 0, 1f))

        buttonArea.orientation = HORIZONTAL
        buttonArea.addView(cancelButton, LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f))
        buttonArea.addView(confirmButton, LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f))
        // Hidden until a popup shows it; clearPopupButton hides it again.
        buttonArea.visibility = View.GONE
        addView(buttonArea, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT))

        // Both buttons only close the popup here.
        cancelButton.setOnClickListener { closePopupWindow() }
        confirmButton.setOnClickListener { closePopupWindow() }
    }

    fun closePopupWindow() {
        mPopupWindow?.dismiss()
        // Cleared after dismiss, so a second close does nothing.
        mPopupWindow = null
    }

    /**
     * Only hides the buttons; an open popup stays open.
     */
    fun clearPopupButton() {
        buttonArea.visibility = View.GONE
    }
}
