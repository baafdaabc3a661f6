/*
 * Edits one note's title and rich-text body, keeping the database rows in memory and writing them
 * back when the fragment pauses. onCreate either loads the FileData and NoteData for the file ID
 * argument and takes a snapshot copy, or restores all three objects from the saved state.
 * onCreateView wires the title field and the rich editor so that every change updates the
 * in-memory objects and stamps fileData.updateTime. onPause compares that stamp with the
 * snapshot's to decide whether to save, then refreshes widgets that show this file.
 */
package jp.sn.alonesoft.tabnote2.fragment

import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.widget.AppCompatEditText
import androidx.appcompat.widget.AppCompatImageButton
import androidx.fragment.app.Fragment
import jp.sn.alonesoft.tabnote2.R
import jp.sn.alonesoft.tabnote2.constant.MyConst
import jp.sn.alonesoft.tabnote2.dataclass.FileData
import jp.sn.alonesoft.tabnote2.dataclass.NoteData
import jp.sn.alonesoft.tabnote2.myview.MyRichView
import jp.sn.alonesoft.tabnote2.util.MyColorUtil
import jp.sn.alonesoft.tabnote2.util.MyUtil
import jp.sn.alonesoft.tabnote2.util.SPUtil
import jp.sn.alonesoft.tabnote2.util.SQLUtil

class EditNoteFragment : Fragment() {
	private lateinit var buttonBack: AppCompatImageButton
	private lateinit var editTitle: AppCompatEditText
	private lateinit var myRichView: MyRichView
	private lateinit var fileData: FileData
	/**
	 * Holds the updateTime of the last saved state. It is saved and restored along with the other
	 * two objects, so a recreated fragment can still tell whether edits are unsaved.
	 */
	private lateinit var originalFileData: FileData
	private lateinit var noteData: NoteData
	override fun onCreate(savedInstanceState: Bundle?) {
		super.onCreate(savedInstanceState)
		if (savedInstanceState == null) {
			val fileId: Int? = arguments?.getInt(MyConst.BUNDLE_FILE_ID)
			// The arguments must carry BUNDLE_FILE_ID. If either the file row or the note row is
			// not found, onCreate throws instead of continuing.
			fileData = SQLUtil.getFileData(requireContext(), fileId!!) ?: throw Exception()
			noteData = SQLUtil.getNoteData(requireContext(), fileId) ?: throw NullPointerException()
			// The copy is taken before any edit, so both objects start with the same updateTime,
			// and pausing without edits writes nothing.
			originalFileData = fileData.copy()
		} else {
			// After recreation the objects come back from onSaveInstanceState rather than the
			// database, so unsaved edits survive.
			fileData = savedInstanceState.getSerializable("fileData") as FileData
			noteData = savedInstanceState.getSerializable("noteData") as NoteData
			originalFileData = savedInstanceState.getSerializable("originalFileData") as FileData
		}
	}
	override fun onCreateView(
		inflater: LayoutInflater,
		container: ViewGroup?,
		savedInstanceState: Bundle?
	): View? {
		val root = inflater.inflate(R.layout.fragment_note, container, false)
		myRichView = root.findViewById(R.id.rich_view)
		myRichView.content
			.setEditorFontSize(SPUtil.getEditorTextSize(requireContext()))
			.setEditorPadding(4, 0, 4, 0)
			.setEditorBackgroundColor(
				MyColorUtil.getColorFromResources(
					requireContext(),
					R.color.edit_text_color_00
				)
			)
			.setEditorFontColor(
				MyColorUtil.getColorFromResources(
					requireContext(),
					R.color.edit_text_color_01
				)
			)

		myRichView.content.setHtml(noteData.textBody)

		myRichView.cancelButton.text = requireContext().getString(R.string.dialog_button_cancel)
		myRichView.confirmButton.text = requireContext().getString(R.string.dialog_button_ok)

		// Each body change stores the editor's HTML and bumps updateTime. The bump is what makes
		// onPause save.
		myRichView.content.setOnTextChangeListener {
			noteData.textBody = it
			fileData.updateTime = System.currentTimeMillis()
		}

		editTitle = root.findViewById(R.id.edit_title)
		editTitle.setText(fileData.fileName)
		// The watcher is attached after setText, so filling in the stored name does not count as
		// an edit.
		editTitle.addTextChangedListener(object : TextWatcher {
			override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
			override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
				fileData.updateTime = System.currentTimeMillis()
				fileData.fileName = s.toString()
			}
			override fun afterTextChanged(s: Editable?) {}
		})

		buttonBack = root.findViewById(R.id.button_back)
		buttonBack.setOnClickListener {
			activity?.finish()
		}
		return root
	}

	override fun onSaveInstanceState(outState: Bundle) {
		super.onSaveInstanceState(outState)
		outState.putSerializable("fileData", fileData)
		outState.putSerializable("originalFileData", originalFileData)
		outState.putSerializable("noteData", noteData)
	}

	override fun onPause() {
		super.onPause()
		// The default name is applied before the change check and does not touch updateTime. A
		// blank title alone therefore triggers no save.
		if (fileData.fileName.isEmpty()) {
			fileData.fileName = getString(R.string.text_new_note)
		}
		// Save only when something was edited since the last save
		if (originalFileData.updateTime != fileData.updateTime) {
			Log.d("aaa", "original: ${originalFileData.updateTime}, update: ${fileData.updateTime}")
			// Both stamps get the same fresh time, so the next onPause saves only if another edit
			// happens after this one.
			fileData.updateTime = System.currentTimeMillis()
			originalFileData.updateTime = fileData.updateTime
			// The widget file ID list is read first, and updateWidget runs only when this file's
			// _id is in it.
			val widgetFileIdList = MyUtil.getWidgetFileIdList(requireContext())
			SQLUtil.saveEditNote(requireContext(), noteData, fileData)
			if (widgetFileIdList.contains(fileData._id)) {
				MyUtil.updateWidget(requireContext())
			}
		}
	}


	/**
	 * If the rich view has a popup open, this closes it and returns true. Otherwise it returns
	 * false and changes nothing.
	 */
	fun isShowingPopupWindow(): Boolean {
		if (myRichView.mPopupWindow != null) {
			closePopupWindow()
			return true
		}
		return false
	}
	private fun closePopupWindow() {
		myRichView.closePopupWindow()
		myRichView.clearPopupButton()
	}
}
