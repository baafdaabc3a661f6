/*
 * Shows a note's HTML body in a rich-text editor and copies every change back into the NoteData,
 * mirrors it in a preview TextView and stamps the FileData's update time. getInstance puts both
 * objects in the arguments and onCreate casts them back. onCreateView only finds the views, and
 * onViewCreated configures the editor, relying on richView having been set in onCreateView. Typing
 * is allowed only when the file's edit lock is off.
 */
package jp.sn.alonesoft.tabnote2.fragment

import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.fragment.app.Fragment
import jp.sn.alonesoft.tabnote2.R
import jp.sn.alonesoft.tabnote2.constant.MyConst
import jp.sn.alonesoft.tabnote2.dataclass.FileData
import jp.sn.alonesoft.tabnote2.dataclass.NoteData
import jp.sn.alonesoft.tabnote2.db.MySOH
import jp.sn.alonesoft.tabnote2.myview.MyRichView
import jp.sn.alonesoft.tabnote2.myview.RichEditor

class PagerEditorFragment : Fragment() {

    private lateinit var fileData: FileData
    private lateinit var richView: MyRichView
    private lateinit var noteData: NoteData
    private lateinit var preview: TextView

    companion object {
        fun getInstance(fileData: FileData, noteData: NoteData): Fragment {

            Log.d("PagerEditorFragment", "getInstance : " + fileData._id.toString())

            val fragment = PagerEditorFragment()

            val bundle = Bundle()
            bundle.putSerializable(MyConst.BUNDLE_NOTE_DATA, noteData)
            bundle.putSerializable(MyConst.BUNDLE_FILE_DATA, fileData)
            fragment.arguments = bundle

            return fragment
        }
    }

    override
    fun onCreate(savedInstanceState: Bundle?) {
        Log.d("PagerEditorFragment", "onCreate")

        super.onCreate(savedInstanceState)

        // Like the next line, this cast throws when the argument is absent or of another type, so
        // the fragment has to be created through getInstance.
        fileData = arguments?.getSerializable(MyConst.BUNDLE_FILE_DATA) as FileData

        noteData = arguments?.getSerializable(MyConst.BUNDLE_NOTE_DATA) as NoteData
    }

    override
    fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {

        Log.d("PagerEditorFragment", "onCreateView")

        val view = inflater.inflate(R.layout.fragment_pager_editor, container, false)
        richView = view.findViewById<MyRichView>(R.id.rich_view)

        preview = view.findViewById<TextView>(R.id.text_debug_preview)

        return view
    }


    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        Log.d("PagerEditorFragment", "onViewCreated")
        super.onViewCreated(view, savedInstanceState)

        richView.content.setEditorFontSize(18)
            .setEditorPadding(4, 0, 4, 0)


        richView.content.setHtml(noteData.textBody)

        // The editor's own buttons are relabelled with the dialog Cancel and OK strings; context!!
        // holds because the fragment is attached once onViewCreated runs.
        richView.cancelButton.text = context!!.getString(R.string.dialog_button_cancel)
        richView.confirmButton.text = context!!.getString(R.string.dialog_button_ok)


        richView.content.setOnTextChangeListener(object : RichEditor.OnTextChangeListener {
            override fun onTextChange(text: String) {
                // Each change replaces the whole body with the editor's current text and resets
                // updateTime; these fields change only in memory here, and nothing in this class
                // saves them.
                noteData.textBody = text
                preview.text = text

                // ファイルのタイムスタンプ更新
                fileData.updateTime = System.currentTimeMillis()
            }
        })

        // Any editLock value other than EDIT_LOCK_OFF disables input, while the note is still
        // loaded and displayed.
        if (fileData.editLock == MySOH.EDIT_LOCK_OFF) {
            richView.content.setInputEnabled(true)
        } else {
            richView.content.setInputEnabled(false)
        }
    }

    override fun onResume() {
        super.onResume()
        Log.d("PagerEditorFragment", "onResume")
    }


    override fun onGetLayoutInflater(savedInstanceState: Bundle?): LayoutInflater {
        Log.d("PagerEditorFragment", "onGetLayoutInflater")
        return super.onGetLayoutInflater(savedInstanceState)
    }

    /**
     * Like the other log-only overrides below onViewCreated, this adds nothing to outState and
     * defers to Fragment.
     */
    override fun onSaveInstanceState(outState: Bundle) {
        Log.d("PagerEditorFragment", "onSaveInstanceState")
        super.onSaveInstanceState(outState)
    }

    override fun onViewStateRestored(savedInstanceState: Bundle?) {
        Log.d("PagerEditorFragment", "onViewStateRestored")
        super.onViewStateRestored(savedInstanceState)
    }
}
