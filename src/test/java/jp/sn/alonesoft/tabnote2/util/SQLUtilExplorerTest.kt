/*
 * Pins down SQLUtil rules: sorting, parent chains, moving, subtree collection and deletion,
 * cloning, text export, and favourites. The note and checkList helpers create a file row and then
 * save its body through saveEditNote, as the editors would. Each test builds its own tree of files
 * with createFile and compares the file names the queries return.
 */
package jp.sn.alonesoft.tabnote2.util

import jp.sn.alonesoft.tabnote2.AppTestBase
import jp.sn.alonesoft.tabnote2.dataclass.CheckItemData
import jp.sn.alonesoft.tabnote2.dataclass.CheckListData
import jp.sn.alonesoft.tabnote2.dataclass.FileData
import jp.sn.alonesoft.tabnote2.dataclass.NoteData
import org.junit.Assert.assertEquals
import org.junit.Test

/** The SQLUtil rules the explorer rests on. */
class SQLUtilExplorerTest : AppTestBase() {

    /**
     * createFile is relied on to make an empty note row, whose _id is reused so that the save
     * updates it; the !! throws if there is none.
     */
    private fun note(name: String, body: String, oyaId: Int = -1) = createFile(1, name, oyaId).also {
        SQLUtil.saveEditNote(context, NoteData(SQLUtil.getNoteData(context, it._id)!!._id, it._id, body), it)
    }

    /**
     * Each pair becomes a CheckItemData holding the text and its check flag.
     */
    private fun checkList(name: String, oyaId: Int = -1, vararg items: Pair<String, Int>) = createFile(2, name, oyaId).also {
        SQLUtil.saveEditNote(context, CheckListData(it._id, ArrayList(items.map { (t, c) -> CheckItemData(t, c) }), it._id), it)
    }

    private fun names(files: List<FileData>) = files.map { it.fileName }
    private fun items(file: FileData) = SQLUtil.getCheckListItemData(context, file._id).checkItemData.map { it.textBody to it.checkFlg }

    @Test
    fun getFileList_sixOrders_kindsStayGrouped_onlyDirectChildren() {
        val box = createFile(0, "box")
        // Inserts straight through createFileData so that creation and update times can be chosen;
        // the remaining fields are zero or empty.
        fun file(kind: Int, name: String, created: Long, updated: Long) =
            SQLUtil.createFileData(context, FileData(0, box._id, kind, name, created, updated, 0, 0, "", 0, 0))
        // Times are chosen so the orders differ. By creation b100 < c200 < a300 gives "bca", and
        // by update a400 < c500 < b600 gives "acb". That is why each of those strings appears
        // twice among the six orders.
        file(1, "b", 100, 600); file(1, "a", 300, 400); file(1, "c", 200, 500)
        // "deeper" sits inside folder z, so it must not appear in box's list; the checklist is the
        // oldest file.
        createFile(1, "deeper", file(0, "z", 900, 900)._id); file(2, "list", 50, 50)
        createFile(1, "elsewhere")

        listOf("abc", "cba", "bca", "acb", "acb", "bca").forEachIndexed { order, notes ->
            SPUtil.setSortOrderNum(context, order)
            // Folder z stays first and checklist "list" stays last under every order, though z is
            // newest and last by name. So grouping by kind comes before sorting.
            assertEquals("order $order", listOf("z") + notes.map { "$it" } + "list", names(SQLUtil.getFileList(context, box._id)))
        }
    }

    @Test
    fun getFolderArray_givesTheParentsUpToHome_nearestFirst_updateOyaFolderMovesOnlyListedFiles() {
        val a = createFile(0, "A")
        val b = createFile(0, "B", a._id)
        val c = createFile(0, "C", b._id)
        // The chain excludes the file itself and runs nearest parent first; a top-level folder
        // gives an empty list.
        assertEquals(listOf("B", "A"), names(SQLUtil.getFolderArray(context, c)))
        assertEquals(listOf("C", "B", "A"), names(SQLUtil.getFolderArray(context, createFile(1, "in C", c._id))))
        assertEquals(emptyList<String>(), names(SQLUtil.getFolderArray(context, a)))

        val n = createFile(1, "n", b._id)
        // Only C and n move under A. B stays, and C takes its child "in C" with it.
        SQLUtil.updateOyaFolder(context, arrayListOf(c._id, n._id), a._id)
        assertEquals(listOf("B", "C", "n"), names(SQLUtil.getFileList(context, a._id)))
        assertEquals(listOf("A"), names(SQLUtil.getFolderArray(context, SQLUtil.getFileData(context, c._id)!!)))
        assertEquals(listOf("in C"), names(SQLUtil.getFileList(context, c._id)))
    }

    @Test
    fun getChildFolderData_reachesEveryLevel_deleteFileListRemovesRowsAndContents() {
        val top = createFile(0, "top")
        val n1 = note("n1", "one", top._id)
        val mid = createFile(0, "mid", top._id)
        val c1 = checkList("c1", mid._id, "x" to 0)
        val n2 = note("n2", "two", createFile(0, "low", mid._id)._id)
        val loose = createFile(1, "loose")

        // The test expects the selected files plus every descendant at all depths, in exactly this
        // order.
        assertEquals(listOf("loose", "n1", "top", "c1", "mid", "n2", "low"), names(SQLUtil.getChildFolderData(context, arrayListOf(top, loose))))

        // Deleting the collected subtree is expected to remove the note bodies and checklist items
        // too, leaving only "loose".
        SQLUtil.deleteFileList(context, SQLUtil.getChildFolderData(context, arrayListOf(top)))
        assertEquals(listOf("loose"), names(SQLUtil.getSearchFileList(context)))
        assertEquals(listOf(null, null), listOf(SQLUtil.getNoteData(context, n1._id), SQLUtil.getNoteData(context, n2._id)))
        assertEquals(emptyList<Any>(), items(c1))
    }

    @Test
    fun makeClone_copiesNotesAndCheckListsIntoTheSameFolder_skipsFolders() {
        val box = createFile(0, "box")
        val memo = note("memo", "<b>hi</b>", box._id)
        val todo = checkList("todo", box._id, "milk" to 1, "eggs" to 0)
        SQLUtil.makeClone(context, arrayListOf(memo, todo, createFile(0, "sub", box._id)))

        val inBox = SQLUtil.getFileList(context, box._id)
        assertEquals(listOf("sub", "memo", "memo", "todo", "todo"), names(inBox))
        val (memoCopy, todoCopy) = inBox.filter { it._id > todo._id + 1 }
        // A copy keeps the original's color and creation time.
        assertEquals(memo.color to memo.createTime, memoCopy.color to memoCopy.createTime)
        assertEquals("<b>hi</b>", SQLUtil.getNoteData(context, memoCopy._id)!!.textBody)
        assertEquals(listOf("milk" to 1, "eggs" to 0), items(todoCopy))
    }

    @Test
    fun getOutputText_noteAsPlainText_checkListAsMarkedLines_folderEmpty() {
        val memo = note("memo", "Line <b>one</b><br>two")
        val todo = checkList("todo", -1, "milk" to 1, "eggs" to 0)
        // Results follow the input order. A ticked item becomes "[X]" and an unticked one "[ ]".
        // An empty checklist and a folder give "". Note HTML loses its tags, and <br> becomes a
        // newline.
        assertEquals(listOf("[X] milk\n[ ] eggs\n", "", "", "Line one\ntwo"),
            SQLUtil.getOutputTextList(context, arrayListOf(todo, checkList("empty"), createFile(0, "folder"), memo)))
    }

    @Test
    fun favourites_listHoldsTheFlaggedFilesFoldersFirst_untilUnregistered() {
        val memo = createFile(1, "memo")
        val work = createFile(0, "work")
        createFile(0, "plain")
        // The note is registered first, yet the folder is expected to head the list.
        SQLUtil.registerFavorite(context, memo, 0); SQLUtil.registerFavorite(context, work, 0)
        assertEquals(listOf("work", "memo"), names(SQLUtil.getFavoriteList(context)))
        SQLUtil.unregisterFavorite(context, work)
        assertEquals(listOf("memo"), names(SQLUtil.getFavoriteList(context)))
    }
}
