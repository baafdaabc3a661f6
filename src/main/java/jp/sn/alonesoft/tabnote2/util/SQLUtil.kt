/*
 * Stores and loads a note app's folders, notes and checklists in an SQLite database reached
 * through DBInstance.getDb. Each folder, note or checklist is one file_table row, and its oya_id
 * holds the _id of its parent folder. Note bodies live in note_table and checklist items in
 * check_table, and their oya_id points back at the owning file_table row. Read functions map
 * cursor rows into FileData, NoteData, CheckListData and CheckItemData, and write functions build
 * ContentValues for insert, update or delete, some inside a transaction. Files are opened as tabs
 * by openNotes, which sets editing_flg and tab_order; they are loaded with getTabFileData and
 * getEditingNotes, saved with saveEditNote, and renumbered or closed with saveTabOrder and
 * closeNotes.
 */
package jp.sn.alonesoft.tabnote2.util

import android.content.ContentValues
import android.content.Context
import android.os.Build
import android.text.Html
import android.text.TextUtils
import jp.sn.alonesoft.tabnote2.R
import jp.sn.alonesoft.tabnote2.constant.MyConst
import jp.sn.alonesoft.tabnote2.dataclass.CheckItemData
import jp.sn.alonesoft.tabnote2.dataclass.CheckListData
import jp.sn.alonesoft.tabnote2.dataclass.ContentsData
import jp.sn.alonesoft.tabnote2.dataclass.FileData
import jp.sn.alonesoft.tabnote2.dataclass.NoteData
import jp.sn.alonesoft.tabnote2.db.DBInstance
import jp.sn.alonesoft.tabnote2.db.MySOH

/**
 * Holds no state of its own: every function sits in the companion object and takes a Context to
 * reach the shared database and, in some functions, string resources or saved preferences.
 */
class SQLUtil {

    companion object {

        // id を指定して file 情報を取得する
        fun getFileData(context: Context, fileId: Int): FileData? {
            // The filter is on _id with a limit of "1", so at most one row comes back; the loop
            // returns on that first row, and an id with no row falls through to null. The two time
            // columns use getColumnIndexOrThrow, which throws when the column is missing, while
            // the others use getColumnIndex.
            DBInstance.getDb(context).query("file_table", arrayOf("_id", "oya_id", "text_body", "create_time", "update_time", "file_kind", "file_name", "color", "edit_lock", "favorite_flg", "order_num", "editing_flg", "tab_order"), "_id = ? ", arrayOf(fileId.toString()), null, null, null, "1").use {
                while (it.moveToNext()) {
                    val id =
                        it.getInt(it.getColumnIndex("_id"))
                    val oyaId =
                        it.getInt(it.getColumnIndex("oya_id"))
                    val textBody =
                        it.getString(it.getColumnIndex("text_body"))
                    val createTime =
                        it.getLong(it.getColumnIndexOrThrow("create_time"))
                    val updateTime =
                        it.getLong(it.getColumnIndexOrThrow("update_time"))
                    val fileKind =
                        it.getInt(it.getColumnIndex("file_kind"))
                    val fileName =
                        it.getString(it.getColumnIndex("file_name"))
                    val color =
                        it.getInt(it.getColumnIndex("color"))
                    val editLock =
                        it.getInt(it.getColumnIndex("edit_lock"))
                    val favoriteFlg =
                        it.getInt(it.getColumnIndex("favorite_flg"))
                    val orderNum =
                        it.getInt(it.getColumnIndex("order_num"))
                    val editingFlg =
                        it.getInt(it.getColumnIndex("editing_flg"))
                    val tabOrder =
                        it.getInt(it.getColumnIndex("tab_order"))
                    // The constructor order differs from the column order read above: kind and
                    // name come before the times, and textBody sits between editLock and
                    // favoriteFlg. Every mapping block in this file follows this order, so a
                    // change to FileData's parameters must be mirrored in each of them.
                    return FileData(
                        id,
                        oyaId,
                        fileKind,
                        fileName,
                        createTime,
                        updateTime,
                        color,
                        editLock,
                        textBody,
                        favoriteFlg,
                        orderNum,
                        editingFlg,
                        tabOrder
                    )
                }
            }
            return null
        }


        // 指定したフォルダのファイルリストを取得する
        fun getFileList(context: Context, fileId: Int): ArrayList<FileData> {
            val list =
                arrayListOf<FileData>()
            // The saved sort setting picks the ORDER BY clause, and file_kind asc is always the
            // first key, so entries are grouped by kind before the chosen key applies. For
            // example, setting 3 gives "file_kind asc, create_time desc", newest first within each
            // kind; any value outside 0 to 5 falls back to the same clause as 0.
            val sort = when (SPUtil.getSortOrderNum(context)) {
                0 -> {
                    "file_kind asc, file_name asc" // filename-asc(ファイル種別＋ファイル名)
                }
                1 -> {
                    "file_kind asc, file_name desc" // filename-desc(ファイル種別＋ファイル名 降順)
                }
                2 -> {
                    "file_kind asc, create_time asc" // created-asc(ファイル種別＋作成日時)
                }
                3 -> {
                    "file_kind asc, create_time desc" // created-desc(ファイル種別＋作成日時 降順)
                }
                4 -> {
                    "file_kind asc, update_time asc" // edited-asc(ファイル種別＋更新日時)
                }
                5 -> {
                    "file_kind asc, update_time desc" // edited-desc(ファイル種別＋更新日時 降順)
                }
                else -> {
                    "file_kind asc, file_name asc" // filename-asc(ファイル種別＋ファイル名)
                }
            }
            // Selects rows whose oya_id equals fileId, so only the direct children of that folder
            // come back; files inside its subfolders are not included.
            DBInstance.getDb(context)
                .query(
                    "file_table", arrayOf(
                        "_id",
                        "oya_id",
                        "text_body",
                        "create_time",
                        "update_time",
                        "file_kind",
                        "file_name",
                        "color",
                        "edit_lock",
                        "favorite_flg",
                        "order_num", "tab_order", "editing_flg"
                    ),
                    "oya_id = ? ",
                    arrayOf(fileId.toString()),
                    null,
                    null,
                    sort
                )
                .use {
                    // Each matching row becomes one FileData in sort order; a folder with no
                    // children yields an empty list, never null.
                    while (it.moveToNext()) {
                        val id =
                            it.getInt(it.getColumnIndex("_id"))
                        val oyaId =
                            it.getInt(it.getColumnIndex("oya_id"))
                        val textBody =
                            it.getString(it.getColumnIndex("text_body"))
                        val createTime =
                            it.getLong(it.getColumnIndexOrThrow("create_time"))
                        val updateTime =
                            it.getLong(it.getColumnIndexOrThrow("update_time"))
                        val fileKind =
                            it.getInt(it.getColumnIndex("file_kind"))
                        val fileName =
                            it.getString(it.getColumnIndex("file_name"))
                        val color =
                            it.getInt(it.getColumnIndex("color"))
                        val editLock =
                            it.getInt(it.getColumnIndex("edit_lock"))
                        val favoriteFlg =
                            it.getInt(it.getColumnIndex("favorite_flg"))
                        val orderNum =
                            it.getInt(it.getColumnIndex("order_num"))
                        val editingFlg =
                            it.getInt(it.getColumnIndex("editing_flg"))
                        val tabOrder =
                            it.getInt(it.getColumnIndex("tab_order"))

                        list.add(
                            FileData(
                                id,
                                oyaId,
                                fileKind,
                                fileName,
                                createTime,
                                updateTime,
                                color,
                                editLock,
                                textBody,
                                favoriteFlg,
                                orderNum,
                                editingFlg,
                                tabOrder
                            )
                        )
                    }
                }

            return list
        }


        // メモデータを取得する
        fun getNoteData(context: Context, fileId: Int): NoteData? {
            // The note row is found by its owning file's id in oya_id, not by the note's own _id.
            // Only the first matching row is used, and a file with no note row gives null.
            DBInstance.getDb(context)
                .query(
                    "note_table", arrayOf(
                        "_id", "text_body", "oya_id"
                    ), "oya_id = ? ", arrayOf(fileId.toString()), null, null, null
                )
                .use { cursor ->
                    while (cursor.moveToNext()) {
                        val id =
                            cursor.getInt(cursor.getColumnIndex("_id"))
                        val textBody =
                            cursor.getString(cursor.getColumnIndex("text_body"))
                        val oyaId =
                            cursor.getInt(cursor.getColumnIndex("oya_id"))
                        return NoteData(
                            id,
                            oyaId,
                            textBody
                        )
                    }
                }
            return null
        }


        // チェックリストのアイテムデータを取得する
        fun getCheckListItemData(context: Context, fileId: Int): CheckListData {
            // Items are sorted by order_num, the list index that saveEditNote writes, so list
            // position here matches the saved order.
            DBInstance.getDb(context)
                .query(
                    "check_table", arrayOf(
                        "_id", "text_body", "oya_id", "is_checked", "order_num"
                    ), "oya_id = ? ", arrayOf(fileId.toString()), null, null, "order_num asc "
                )
                .use { cursor ->
                    val list =
                        arrayListOf<CheckItemData>()
                    while (cursor.moveToNext()) {
                        // Only the text and check flag are carried into CheckItemData; the row's
                        // _id and order_num are not kept.
                        val textBody =
                            cursor.getString(cursor.getColumnIndex("text_body"))
                        val checkFlg =
                            cursor.getInt(cursor.getColumnIndex("is_checked"))

                        list.add(
                            CheckItemData(
                                textBody, checkFlg
                            )
                        )
                    }

                    // A CheckListData is returned even when no rows match, holding an empty list.
                    // fileId fills both id arguments, as in every place this file builds a
                    // CheckListData.
                    return CheckListData(fileId, list, fileId)
                }
        }


        // 検索用ファイルリストを取得する
        fun getSearchFileList(context: Context): ArrayList<FileData> {
            val list =
                arrayListOf<FileData>()
            // Uses the same mapping from sort setting to ORDER BY clause as getFileList, with the
            // same fallback for values outside 0 to 5.
            val sort = when (SPUtil.getSortOrderNum(context)) {
                0 -> {
                    "file_kind asc, file_name asc" // filename-asc(ファイル種別＋ファイル名)
                }
                1 -> {
                    "file_kind asc, file_name desc" // filename-desc(ファイル種別＋ファイル名 降順)
                }
                2 -> {
                    "file_kind asc, create_time asc" // created-asc(ファイル種別＋作成日時)
                }
                3 -> {
                    "file_kind asc, create_time desc" // created-desc(ファイル種別＋作成日時 降順)
                }
                4 -> {
                    "file_kind asc, update_time asc" // edited-asc(ファイル種別＋更新日時)
                }
                5 -> {
                    "file_kind asc, update_time desc" // edited-desc(ファイル種別＋更新日時 降順)
                }
                else -> {
                    "file_kind asc, file_name asc" // filename-asc(ファイル種別＋ファイル名)
                }
            }
            // No selection is passed, so every row of file_table comes back regardless of which
            // folder it sits in.
            DBInstance.getDb(context)
                .query(
                    "file_table", arrayOf(
                        "_id",
                        "oya_id",
                        "text_body",
                        "create_time",
                        "update_time",
                        "file_kind",
                        "file_name",
                        "color",
                        "edit_lock",
                        "favorite_flg",
                        "order_num", "editing_flg", "tab_order"
                    ),
                    null,
                    null, null, null,
                    sort
                )
                .use {
                    while (it.moveToNext()) {
                        val id =
                            it.getInt(it.getColumnIndex("_id"))
                        val oyaId =
                            it.getInt(it.getColumnIndex("oya_id"))
                        val textBody =
                            it.getString(it.getColumnIndex("text_body"))
                        val createTime =
                            it.getLong(it.getColumnIndexOrThrow("create_time"))
                        val updateTime =
                            it.getLong(it.getColumnIndexOrThrow("update_time"))
                        val fileKind =
                            it.getInt(it.getColumnIndex("file_kind"))
                        val fileName =
                            it.getString(it.getColumnIndex("file_name"))
                        val color =
                            it.getInt(it.getColumnIndex("color"))
                        val editLock =
                            it.getInt(it.getColumnIndex("edit_lock"))
                        val favoriteFlg =
                            it.getInt(it.getColumnIndex("favorite_flg"))
                        val orderNum =
                            it.getInt(it.getColumnIndex("order_num"))
                        val editingFlg =
                            it.getInt(it.getColumnIndex("editing_flg"))
                        val tabOrder =
                            it.getInt(it.getColumnIndex("tab_order"))

                        list.add(
                            FileData(
                                id,
                                oyaId,
                                fileKind,
                                fileName,
                                createTime,
                                updateTime,
                                color,
                                editLock,
                                textBody,
                                favoriteFlg,
                                orderNum,
                                editingFlg,
                                tabOrder
                            )
                        )
                    }
                }

            return list
        }


        // 新規ファイルデータを作成する
        fun createFileData(context: Context, fileData: FileData): FileData {
            // file_table に登録
            val cont = ContentValues()
            // The copy keeps the caller's fileData unchanged; the default name and the new _id are
            // set only on the returned object.
            val newFileData = fileData.copy()

            val fileName = fileData.fileName

            // With a non-empty name the given name is stored as is.
            if (fileName.isEmpty()) {
                // ファイル名が空の場合、ファイル種別に応じたデフォルト名を設定する
                val name = when (fileData.fileKind) {
                    MySOH.FILE_KIND_FOLDER -> {
                        context.getString(R.string.text_new_folder)
                    }

                    MySOH.FILE_KIND_NOTE -> {
                        context.getString(R.string.text_new_note)
                    }

                    MySOH.FILE_KIND_CHECK -> {
                        context.getString(R.string.text_new_check_list)
                    }

                    else -> {
                        // Any other kind keeps the empty name unchanged.
                        fileName
                    }
                }

                newFileData.fileName = name
            }

            // Only these eight columns are written, and the name comes from newFileData so a
            // default applies. favorite_flg, order_num, editing_flg and tab_order are not set by
            // this insert.
            cont.put("file_kind", fileData.fileKind)
            cont.put("file_name", newFileData.fileName)
            cont.put("create_time", fileData.createTime)
            cont.put("update_time", fileData.updateTime)
            cont.put("color", fileData.color)
            cont.put("edit_lock", fileData.editLock)
            cont.put("oya_id", fileData.oyaId)
            cont.put("text_body", fileData.textBody)

            DBInstance.getDb(context).insert("file_table", null, cont)

            // 作成された id を取得してセットする
            DBInstance.getDb(context)
                .query(
                    "file_table", arrayOf("_id"),
                    null,
                    null, null, null,
                    "_id desc ", "1"
                )
                .use {
                    // The row with the highest _id is taken as the one just inserted and its id is
                    // written into newFileData. If no row comes back, newFileData keeps the _id
                    // copied from fileData.
                    while (it.moveToNext()) {
                        newFileData._id = it.getInt(it.getColumnIndex("_id"))
                    }
                }
            // ノートの場合 note_table に登録する
            if (newFileData.fileKind == MySOH.FILE_KIND_NOTE) {
                // A note gets an empty note_table row keyed to the new file id, so later lookups
                // by oya_id, such as getNoteData or the text copy in makeClone, find a row to read
                // or update. Checklists get no row here because their items are stored one per row
                // in check_table.
                val noteCont = ContentValues()
                noteCont.put("oya_id", newFileData._id)
                DBInstance.getDb(context).insert("note_table", null, noteCont)
            }
            return newFileData
        }


        // ファイルデータを更新する
        fun updateFileData(context: Context, fileData: FileData) {
            // file_table に更新
            val cont = ContentValues()
            // The transaction wraps one update. If anything throws, the exception is printed,
            // setTransactionSuccessful is skipped, and endTransaction in finally rolls the change
            // back.
            val db = DBInstance.getDb(context)
            try {
                db.beginTransaction() // トランザクション開始

                // An empty name is replaced on the caller's own fileData object, so the caller
                // sees the default name after the call; a kind other than folder, note or
                // checklist is given an empty string.
                if (fileData.fileName.isEmpty()) {
                    // ファイル名が空の場合、ファイル種別に応じたデフォルト名を設定する
                    val name = when (fileData.fileKind) {
                        MySOH.FILE_KIND_FOLDER -> {
                            context.getString(R.string.text_new_folder)
                        }

                        MySOH.FILE_KIND_NOTE -> {
                            context.getString(R.string.text_new_note)
                        }

                        MySOH.FILE_KIND_CHECK -> {
                            context.getString(R.string.text_new_check_list)
                        }

                        else -> {
                            ""
                        }
                    }

                    fileData.fileName = name
                }
                // Only file_name and color are written; the other FileData fields are not stored
                // by this function.
                cont.put("file_name", fileData.fileName)
                cont.put("color", fileData.color)
                db.update("file_table", cont, "_id = ? ", arrayOf(fileData._id.toString()))

                db.setTransactionSuccessful() // トランザクション成功
            } catch (e: Exception) {
                e.printStackTrace()
            } finally {
                db.endTransaction() // トランザクション終了
            }
        }


        // フォルダの構成（階層）を表示する配列を作成して、返す
        fun getFolderArray(context: Context, folderData: FileData): ArrayList<FileData> {
            // Builds the chain of folders above folderData, nearest parent first, by fetching the
            // row whose _id is the current oyaId and then moving oyaId to that row's own parent.
            // folderData itself is not in the result. For example, for folder C inside B inside A,
            // where A's oya_id matches no row, the loop fetches B, then A, then gets no row and
            // stops, returning [B, A].
            val arr = arrayListOf<FileData>()

            // 親フォルダから順にたどる
            var oyaId = folderData.oyaId

            var looping = true
            while (looping) {
                DBInstance.getDb(context)
                    .query(
                        "file_table", arrayOf(
                            "_id", "oya_id", "text_body", "create_time", "update_time", "file_kind", "file_name", "color", "edit_lock", "favorite_flg", "order_num", "editing_flg", "tab_order"
                        ), "_id = ? ", arrayOf(oyaId.toString()), null, null, "file_kind asc", "1"
                    )
                    .use { cursor ->
                        if (cursor.count == 0) {
                            // A parent id with no row ends the walk, and the folders collected so
                            // far are returned.
                            looping = false
                        }
                        while (cursor.moveToNext()) {
                            val id =
                                cursor.getInt(cursor.getColumnIndex("_id"))
                            // Reassigning oyaId here is what moves the walk one level up for the
                            // next pass.
                            oyaId =
                                cursor.getInt(cursor.getColumnIndex("oya_id"))
                            val textBody =
                                cursor.getString(cursor.getColumnIndex("text_body"))
                            val createTime =
                                cursor.getLong(cursor.getColumnIndexOrThrow("create_time"))
                            val updateTime =
                                cursor.getLong(cursor.getColumnIndexOrThrow("update_time"))
                            val fileKind =
                                cursor.getInt(cursor.getColumnIndex("file_kind"))
                            val fileName =
                                cursor.getString(cursor.getColumnIndex("file_name"))
                            val color =
                                cursor.getInt(cursor.getColumnIndex("color"))
                            val editLock =
                                cursor.getInt(cursor.getColumnIndex("edit_lock"))
                            val favoriteFlg =
                                cursor.getInt(cursor.getColumnIndex("favorite_flg"))
                            val orderNum =
                                cursor.getInt(cursor.getColumnIndex("order_num"))
                            val editingFlg =
                                cursor.getInt(cursor.getColumnIndex("editing_flg"))
                            val tabOrder =
                                cursor.getInt(cursor.getColumnIndex("tab_order"))

                            arr.add(
                                FileData(
                                    id,
                                    oyaId,
                                    fileKind,
                                    fileName,
                                    createTime,
                                    updateTime,
                                    color,
                                    editLock,
                                    textBody,
                                    favoriteFlg,
                                    orderNum,
                                    editingFlg,
                                    tabOrder
                                )
                            )
                        }
                    }
            }
            return arr
        }


        // フォルダに属するファイルをすべて取得する
        fun getChildFolderData(context: Context, fileList: ArrayList<FileData>): ArrayList<FileData> {
            // 返却データ（フォルダ以外とたどり終えたフォルダ）
            val list = arrayListOf<FileData>()
            // 未処理のフォルダ
            val folderList = arrayListOf<FileData>()

            // 引数で渡された fileData を順番に処理する
            for (data in fileList) {
                // Input entries are split: folders wait in folderList to have their contents read,
                // and everything else goes straight to the result.
                if (data.fileKind == MySOH.FILE_KIND_FOLDER) {
                    // フォルダ
                    folderList.add(data)
                } else {
                    // フォルダ以外
                    list.add(data)
                }
            }

            // フォルダに属するファイルがなくなるまで繰り返す
            while (folderList.size > 0) {
                // Always expands the folder at the head of the queue. Its direct children are read
                // by oya_id; subfolders are appended to the queue and other files to the result,
                // so the whole subtree is visited breadth first. For example, input [F1 folder,
                // N1], where F1 holds N2 and folder F2 and F2 holds C1, ends as [N1, N2, F1, C1,
                // F2].
                val folderData = folderList[0]
                DBInstance.getDb(context)
                    .query(
                        "file_table", arrayOf(
                            "_id", "oya_id", "text_body", "create_time", "update_time", "file_kind", "file_name", "color", "edit_lock", "favorite_flg", "order_num", "editing_flg", "tab_order"
                        ), "oya_id = ? ", arrayOf(folderData._id.toString()), null, null, null
                    )
                    .use {
                        while (it.moveToNext()) {
                            val id =
                                it.getInt(it.getColumnIndex("_id"))
                            val oyaId =
                                it.getInt(it.getColumnIndex("oya_id"))
                            val textBody =
                                it.getString(it.getColumnIndex("text_body"))
                            val createTime =
                                it.getLong(it.getColumnIndexOrThrow("create_time"))
                            val updateTime =
                                it.getLong(it.getColumnIndexOrThrow("update_time"))
                            val fileKind =
                                it.getInt(it.getColumnIndex("file_kind"))
                            val fileName =
                                it.getString(it.getColumnIndex("file_name"))
                            val color =
                                it.getInt(it.getColumnIndex("color"))
                            val editLock =
                                it.getInt(it.getColumnIndex("edit_lock"))
                            val favoriteFlg =
                                it.getInt(it.getColumnIndex("favorite_flg"))
                            val orderNum =
                                it.getInt(it.getColumnIndex("order_num"))
                            val editingFlg =
                                it.getInt(it.getColumnIndex("editing_flg"))
                            val tabOrder =
                                it.getInt(it.getColumnIndex("tab_order"))

                            val data = FileData(
                                id,
                                oyaId,
                                fileKind,
                                fileName,
                                createTime,
                                updateTime,
                                color,
                                editLock,
                                textBody,
                                favoriteFlg,
                                orderNum,
                                editingFlg,
                                tabOrder
                            )

                            // Subfolders found here join the end of folderList, so they are
                            // expanded after every folder already waiting.
                            if (data.fileKind == MySOH.FILE_KIND_FOLDER) {
                                // フォルダ
                                folderList.add(data)
                            } else {
                                // フォルダ以外
                                list.add(data)
                            }
                        }
                    }
                // 処理したフォルダ自身を返却データに追加する
                list.add(folderData)
                // 現在処理をしたフォルダを folderList から削除する
                folderList.remove(folderData)
            }

            // Each folder appears after its own direct children, and folders from the input list
            // are included in the result as well.
            return list
        }


        // 引数のファイルリストのデータをまとめて削除する
        fun deleteFileList(context: Context, fileList: ArrayList<FileData>) {

            // The list of file ids shown by the widget is read once, before any row is deleted.
            val widgetIdList = MyUtil.getWidgetFileIdList(context)

            val db = DBInstance.getDb(context)

            try {
                db.beginTransaction() // トランザクション開始

                // All deletions share one transaction. If any step throws, the exception is
                // printed and the transaction ends without success, so none of this call's deletes
                // are kept.
                for (data in fileList) {
                    // file_table から該当ファイルを削除
                    db.delete("file_table", "_id = ?", arrayOf(data._id.toString()))

                    // ノートかチェックリストによって、note_table or check_table から該当データを削除
                    if (data.fileKind == MySOH.FILE_KIND_NOTE) {
                        // A note's body is removed from note_table by the file id it belongs to.
                        db.delete("note_table", "oya_id = ?", arrayOf(data._id.toString()))
                    } else {
                        // Any kind other than a note, folders included, runs the check_table
                        // delete; for a file with no item rows it removes nothing.
                        db.delete("check_table", "oya_id = ?", arrayOf(data._id.toString()))
                    }

                    // ウィジェットに表示されていたファイルの場合はウィジェットを更新する
                    if (widgetIdList.contains(data._id)) {
                        // updateWidget runs once for each matching file, inside the transaction
                        // and before the deletions are committed.
                        MyUtil.updateWidget(context)
                    }
                }

                db.setTransactionSuccessful() // トランザクション成功
            } catch (e: Exception) {
                // 例外処理
                e.printStackTrace()
            } finally {
                db.endTransaction() // トランザクション終了
            }
        }


        // 編集対象のものとして開く
        fun openNotes(context: Context, notes: ArrayList<FileData>) {
            val db = DBInstance.getDb(context)
            // The starting number is the largest tab_order in the whole table, not only among open
            // files, and stays 0 when the table is empty.
            var lastTabNum = 0
            // 現在開いているファイルの tab_order の最大値を取得
            db.query(
                "file_table",
                arrayOf("tab_order"),
                null,
                null,
                null,
                null,
                "tab_order desc ", "1"
            ).use { cursor ->
                while (cursor.moveToNext()) {
                    lastTabNum = cursor.getInt(cursor.getColumnIndex("tab_order"))
                }
            }

            // Each note not already flagged as editing gets the next number, so new tabs go after
            // all existing ones. For example, with a highest tab_order of 3 and notes [A off, B
            // on, C off], A gets 4, C gets 5 and B is left alone. The check reads editingFlg from
            // the passed object, not from the stored row.
            for (note in notes) {
                if (note.editingFlg == MySOH.EDIT_FLG_ON) {
                    continue
                }
                lastTabNum++
                val cont = ContentValues()
                cont.put("editing_flg", MySOH.EDIT_FLG_ON)
                cont.put("tab_order", lastTabNum)
                // Each update is a separate statement, with no transaction around the loop.
                db.update("file_table", cont, "_id = ? ", arrayOf(note._id.toString()))
            }

        }


        // 編集対象ではなくす
        fun closeNotes(context: Context, fileData: FileData) {
            // Only editing_flg is cleared; tab_order is left as stored, so the numbers of the
            // remaining tabs can have gaps until saveTabOrder rewrites them.
            val cont = ContentValues()
            cont.put("editing_flg", MySOH.EDIT_FLG_OFF)
            DBInstance.getDb(context).update("file_table", cont, "_id = ? ", arrayOf(fileData._id.toString()))
        }


        // create for editing
        fun createFileForEditing(context: Context, fileData: FileData, tabOrder: Int): ContentsData? {
            // Unlike createFileData, every field is stored as given, including editing_flg,
            // favorite_flg and the supplied tabOrder, and order_num is fixed at 0. An empty name
            // is not replaced with a default here.
            val db = DBInstance.getDb(context)

            // fileData をそのまま保存する
            val cont = ContentValues()
            cont.put("file_kind", fileData.fileKind)
            cont.put("file_name", fileData.fileName)
            cont.put("create_time", fileData.createTime)
            cont.put("update_time", fileData.updateTime)
            cont.put("color", fileData.color)
            cont.put("edit_lock", fileData.editLock)
            cont.put("oya_id", fileData.oyaId)
            cont.put("text_body", fileData.textBody)
            cont.put("tab_order", tabOrder)
            cont.put("editing_flg", fileData.editingFlg)
            cont.put("favorite_flg", fileData.favoriteFlg)
            cont.put("order_num", 0)

            db.insert("file_table", null, cont)

            // The new id is read from the row with the latest create_time, so this finds the
            // inserted row only when fileData.createTime is later than that of every existing row.
            // With no rows at all the id stays INVALID_FILE_ID.
            var fileId = MySOH.INVALID_FILE_ID
            db.query(
                "file_table",
                arrayOf("_id"),
                null,
                null,
                null,
                null,
                "create_time desc ", "1"
            ).use { cursor ->
                while (cursor.moveToNext()) {
                    fileId = cursor.getInt(cursor.getColumnIndex("_id"))
                }
            }

            // The caller's fileData is updated in place with the new id, which the note and
            // checklist branches below use.
            fileData._id = fileId

            // A note gets a note_table row holding the initial text, and that row is read back so
            // the returned NoteData carries the note row's own _id. A checklist returns an empty
            // CheckListData without touching check_table, and any other kind returns null.
            if (fileData.fileKind == MySOH.FILE_KIND_NOTE) {
                // ノートの場合は note_table にも追加する
                val noteCont = ContentValues()
                noteCont.put("oya_id", fileId)
                noteCont.put("text_body", fileData.textBody)

                db.insert("note_table", null, noteCont)

                DBInstance.getDb(context)
                    .query(
                        "note_table", arrayOf(
                            "_id", "text_body", "oya_id"
                        ), "oya_id = ? ", arrayOf(fileData._id.toString()), null, null, null
                    )
                    .use { cursor ->
                        while (cursor.moveToNext()) {
                            val id =
                                cursor.getInt(cursor.getColumnIndex("_id"))
                            val textBody =
                                cursor.getString(cursor.getColumnIndex("text_body"))
                            val oyaId =
                                cursor.getInt(cursor.getColumnIndex("oya_id"))
                            return NoteData(
                                id,
                                oyaId,
                                textBody
                            )
                        }
                    }
            } else if (fileData.fileKind == MySOH.FILE_KIND_CHECK) {
                return CheckListData(fileData._id, arrayListOf(), fileData._id)
            }
            return null
        }


        // 作業中のファイルデータを取得する
        fun getTabFileData(context: Context): ArrayList<FileData> {
            val list = arrayListOf<FileData>()

            // Returns only files flagged as editing, sorted by tab_order, which is the order
            // openNotes and saveTabOrder assign.
            DBInstance.getDb(context)
                .query(
                    "file_table", arrayOf(
                        "_id",
                        "oya_id",
                        "text_body",
                        "create_time",
                        "update_time",
                        "file_kind",
                        "file_name",
                        "color",
                        "edit_lock", "editing_flg", "tab_order"
                    ),
                    "editing_flg = ? ",
                    arrayOf(MySOH.EDIT_FLG_ON.toString()),
                    null,
                    null,
                    "tab_order asc"
                )
                .use {
                    while (it.moveToNext()) {
                        val id =
                            it.getInt(it.getColumnIndex("_id"))
                        val oyaId =
                            it.getInt(it.getColumnIndex("oya_id"))
                        val textBody =
                            it.getString(it.getColumnIndex("text_body"))
                        val createTime =
                            it.getLong(it.getColumnIndexOrThrow("create_time"))
                        val updateTime =
                            it.getLong(it.getColumnIndexOrThrow("update_time"))
                        val fileKind =
                            it.getInt(it.getColumnIndex("file_kind"))
                        val fileName =
                            it.getString(it.getColumnIndex("file_name"))
                        val color =
                            it.getInt(it.getColumnIndex("color"))
                        val editLock =
                            it.getInt(it.getColumnIndex("edit_lock"))
                        val editingFlg =
                            it.getInt(it.getColumnIndex("editing_flg"))
                        val tabOrder =
                            it.getInt(it.getColumnIndex("tab_order"))

                        // favorite_flg and order_num are not selected, so every entry gets
                        // FAVORITE_OFF and 0 whatever is stored; code that needs those values must
                        // read the file through another query.
                        list.add(
                            FileData(
                                id,
                                oyaId,
                                fileKind,
                                fileName,
                                createTime,
                                updateTime,
                                color,
                                editLock,
                                textBody,
                                MySOH.FAVORITE_OFF,
                                0,
                                editingFlg,
                                tabOrder
                            )
                        )
                    }
                }

            return list
        }


        // 編集対象となっているノートのデータを取得する
        fun getEditingNotes(context: Context, fileList: ArrayList<FileData>): ArrayList<ContentsData> {
            // Builds content objects in the order of fileList, with one database query per file.
            val list = arrayListOf<ContentsData>()
            val db = DBInstance.getDb(context)

            for (data in fileList) {
                // A note adds one NoteData for each note_table row it owns, normally one.
                if (data.fileKind == MySOH.FILE_KIND_NOTE) {
                    db.query(
                        "note_table", arrayOf(
                            "_id", "text_body", "oya_id"
                        ), "oya_id = ? ", arrayOf(data._id.toString()), null, null, null
                    )
                        .use { cursor ->
                            while (cursor.moveToNext()) {
                                val id =
                                    cursor.getInt(cursor.getColumnIndex("_id"))
                                val textBody =
                                    cursor.getString(cursor.getColumnIndex("text_body"))
                                val oyaId =
                                    cursor.getInt(cursor.getColumnIndex("oya_id"))
                                val noteData =
                                    NoteData(id, oyaId, textBody)
                                list.add(noteData)
                            }
                        }
                } else {
                    // Every kind that is not a note, folders included, yields a CheckListData,
                    // empty when it has no items. A note with no note_table row adds nothing, so
                    // the result can be shorter than fileList and indexes may no longer line up.
                    db.query(
                        "check_table", arrayOf(
                            "_id", "text_body", "oya_id", "is_checked", "order_num"
                        ), "oya_id = ? ", arrayOf(data._id.toString()), null, null, "order_num asc "
                    )
                        .use { cursor ->
                            val checkList =
                                arrayListOf<CheckItemData>()
                            while (cursor.moveToNext()) {
                                val textBody =
                                    cursor.getString(cursor.getColumnIndex("text_body"))
                                val checkFlg =
                                    cursor.getInt(cursor.getColumnIndex("is_checked"))
                                checkList.add(
                                    CheckItemData(
                                        textBody, checkFlg
                                    )
                                )
                            }
                            list.add(
                                CheckListData(
                                    data._id, checkList, data._id
                                )
                            )
                        }
                }
            }
            return list
        }


        // 変更した内容を保存する
        fun saveEditNote(context: Context, noteData: ContentsData?, fileData: FileData): Boolean {
            // All writes share one transaction. On any exception the method returns false and
            // finally ends the transaction without success, which rolls back every write of this
            // call. A null noteData updates only the file name and time.
            val db = DBInstance.getDb(context)

            try {
                db.beginTransaction() // トランザクション開始

                val cont = ContentValues()
                cont.put("file_name", fileData.fileName)
                cont.put("update_time", fileData.updateTime)
                // Only file_name and update_time are taken from fileData here.
                db.update("file_table", cont, "_id = ? ", arrayOf(fileData._id.toString()))
                if (noteData is NoteData) {
                    val noteCont = ContentValues()
                    noteCont.put("text_body", noteData.textBody)

                    // The note row is addressed by its own _id, while the preview below goes to
                    // file_table by oyaId, the id of the owning file.
                    db.update("note_table", noteCont, "_id = ? ", arrayOf(noteData._id.toString()))

                    // Html.fromHtml with a mode flag exists from API 24 (N), and older versions
                    // use the single-argument form; either way the stored note text is parsed as
                    // HTML and reduced to plain text.
                    val contentsStr = if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
                        Html.fromHtml(noteData.textBody).toString()
                    } else {
                        Html.fromHtml(
                            noteData.textBody,
                            Html.FROM_HTML_MODE_COMPACT
                        ).toString()
                    }

                    val fileCont = ContentValues()
                    // file_table.text_body holds a plain-text preview with each MyConst.LINE_BREAK
                    // replaced by MyConst.SPACE, stored apart from the full note text kept in
                    // note_table.
                    fileCont.put("text_body", contentsStr.replace(MyConst.LINE_BREAK, MyConst.SPACE))

                    db.update("file_table", fileCont, "_id = ? ", arrayOf(noteData.oyaId.toString()))

                } else if (noteData is CheckListData) {
                    // チェックリストの場合はチェックアイテムを一度全消しして、追加しなおし
                    db.delete("check_table", "oya_id = ? ", arrayOf(noteData._id.toString()))

                    // Items are deleted by noteData._id and reinserted with oya_id set to
                    // noteData._id, while the preview updates file_table by noteData.oyaId; both
                    // hold the file id for any CheckListData built in this file.
                    val sb = StringBuffer()
                    // order_num is rewritten from the list index, so items are renumbered 0, 1, 2
                    // and so on in their current list order, whatever values they had before.
                    for (data in noteData.checkItemData.withIndex()) {
                        val cont = ContentValues()
                        val checkText = data.value.textBody
                        cont.put("text_body", checkText)
                        cont.put("is_checked", data.value.checkFlg)
                        cont.put("order_num", data.index)
                        cont.put("oya_id", noteData._id)

                        // The preview gets one HTML line per item: MyConst.TEN before the escaped
                        // text, checked items wrapped by formatting MyConst.HTML_STRIKE, and
                        // MyConst.HTML_LINE_BREAK after each line.
                        if (data.value.checkFlg == MySOH.CHECK_ON) {
                            // Both branches escape the markup characters; escapeHtml here also
                            // encodes non-ASCII text.
                            sb.append(MyConst.HTML_STRIKE.format(MyConst.TEN + Html.escapeHtml(data.value.textBody)))
                        } else {
                            sb.append(MyConst.TEN + TextUtils.htmlEncode(data.value.textBody))
                        }
                        sb.append(MyConst.HTML_LINE_BREAK)

                        db.insert("check_table", null, cont)
                    }

                    // The file row's text_body receives the HTML built above as the checklist
                    // preview.
                    val preCont = ContentValues()
                    preCont.put("text_body", sb.toString())
                    db.update("file_table", preCont, "_id = ? ", arrayOf(noteData.oyaId.toString()))
                }

                db.setTransactionSuccessful() // トランザクション成功
            } catch (e: Exception) {
                return false
            } finally {
                db.endTransaction() // トランザクション終了
            }
            return true
        }


        // 現在のタブ順を保存する
        fun saveTabOrder(context: Context, fileList: ArrayList<FileData>) {
            // Sets tab_order from list position starting at 0, with one update per file and no
            // transaction; files not in the list keep their stored value. For example, [C, A]
            // gives C 0 and A 1.
            for (tab in fileList.withIndex()) {
                val cont = ContentValues()
                cont.put("tab_order", tab.index)
                DBInstance.getDb(context).update("file_table", cont, "_id = ? ", arrayOf(tab.value._id.toString()))
            }
        }


        // お気に入りのリストを取得する
        fun getFavoriteList(context: Context): ArrayList<FileData> {
            val list = arrayListOf<FileData>()

            // Sorted only by file_kind, so the order of files within one kind is not fixed by the
            // query.
            DBInstance.getDb(context)
                .query(
                    "file_table", arrayOf(
                        "_id",
                        "oya_id",
                        "text_body",
                        "create_time",
                        "update_time",
                        "file_kind",
                        "file_name",
                        "color",
                        "edit_lock",
                        "favorite_flg",
                        "order_num", "editing_flg", "tab_order"
                    ),
                    "favorite_flg = ? ",
                    arrayOf(MySOH.FAVORITE_ON.toString()),
                    null,
                    null,
                    "file_kind asc"
                )
                .use {
                    while (it.moveToNext()) {
                        val id =
                            it.getInt(it.getColumnIndex("_id"))
                        val oyaId =
                            it.getInt(it.getColumnIndex("oya_id"))
                        val textBody =
                            it.getString(it.getColumnIndex("text_body"))
                        val createTime =
                            it.getLong(it.getColumnIndexOrThrow("create_time"))
                        val updateTime =
                            it.getLong(it.getColumnIndexOrThrow("update_time"))
                        val fileKind =
                            it.getInt(it.getColumnIndex("file_kind"))
                        val fileName =
                            it.getString(it.getColumnIndex("file_name"))
                        val color =
                            it.getInt(it.getColumnIndex("color"))
                        val editLock =
                            it.getInt(it.getColumnIndex("edit_lock"))
                        val favoriteFlg =
                            it.getInt(it.getColumnIndex("favorite_flg"))
                        val orderNum =
                            it.getInt(it.getColumnIndex("order_num"))
                        val editingFlg =
                            it.getInt(it.getColumnIndex("editing_flg"))
                        val tabOrder =
                            it.getInt(it.getColumnIndex("tab_order"))

                        list.add(
                            FileData(
                                id,
                                oyaId,
                                fileKind,
                                fileName,
                                createTime,
                                updateTime,
                                color,
                                editLock,
                                textBody,
                                favoriteFlg,
                                orderNum,
                                editingFlg,
                                tabOrder
                            )
                        )
                    }
                }

            return list
        }


        // お気に入り登録する
        fun registerFavorite(context: Context, fileData: FileData, tabOrder: Int) {
            val cont = ContentValues()
            // Only favorite_flg changes on the row with fileData's id.
            cont.put("favorite_flg", MySOH.FAVORITE_ON)
            DBInstance.getDb(context).update("file_table", cont, "_id = ? ", arrayOf(fileData._id.toString()))
        }


        // お気に入りを解除する
        fun unregisterFavorite(context: Context, fileData: FileData) {
            val cont = ContentValues()
            // Only favorite_flg changes; the file's other columns, including its parent, stay as
            // they are.
            cont.put("favorite_flg", MySOH.FAVORITE_OFF)
            DBInstance.getDb(context).update("file_table", cont, "_id = ? ", arrayOf(fileData._id.toString()))
        }


        // 親フォルダを更新する
        fun updateOyaFolder(context: Context, fileIdList: ArrayList<Int>, oyaFolderId: Int) {
            // Moves every listed file under oyaFolderId by rewriting oya_id inside one
            // transaction. An exception is discarded without logging and the transaction rolls
            // back, so either every move applies or none does. Only the listed rows change; their
            // own children keep pointing at them and so move along with them.
            val db = DBInstance.getDb(context)

            try {
                db.beginTransaction() // トランザクション開始

                for (fileId in fileIdList) {
                    val cont = ContentValues()
                    cont.put("oya_id", oyaFolderId)
                    db.update("file_table", cont, "_id = ? ", arrayOf(fileId.toString()))
                }

                db.setTransactionSuccessful() // トランザクション成功
            } catch (e: Exception) {
                // 例外処理
            } finally {
                db.endTransaction() // トランザクション終了
            }
        }


        // 書き出し用データを取得する
        fun getOutputText(context: Context, fileData: FileData): String {
            val db = DBInstance.getDb(context)
            // A note returns its first note_table row passed through MyUtil.replaceHtmlTag, or an
            // empty string when it has none. A checklist returns one line per item, and any other
            // kind, such as a folder, returns an empty string.
            if (fileData.fileKind == MySOH.FILE_KIND_NOTE) {
                db.query(
                    "note_table", arrayOf(
                        "_id", "text_body", "oya_id"
                    ), "oya_id = ? ", arrayOf(fileData._id.toString()), null, null, null
                )
                    .use { cursor ->
                        while (cursor.moveToNext()) {
                            val id =
                                cursor.getInt(cursor.getColumnIndex("_id"))
                            val textBody =
                                cursor.getString(cursor.getColumnIndex("text_body"))
                            val oyaId =
                                cursor.getInt(cursor.getColumnIndex("oya_id"))
                            return MyUtil.replaceHtmlTag(textBody)
                        }
                    }
                return ""
            } else if (fileData.fileKind == MySOH.FILE_KIND_CHECK) {
                db.query(
                    "check_table", arrayOf(
                        "_id", "text_body", "oya_id", "is_checked", "order_num"
                    ), "oya_id = ? ", arrayOf(fileData._id.toString()), null, null, "order_num asc "
                )
                    .use { cursor ->
                        val sb = StringBuffer()
                        // A checklist with no item rows returns an empty string.
                        while (cursor.moveToNext()) {
                            val id =
                                cursor.getInt(cursor.getColumnIndex("_id"))
                            val textBody =
                                cursor.getString(cursor.getColumnIndex("text_body"))
                            val oyaId =
                                cursor.getInt(cursor.getColumnIndex("oya_id"))
                            val checkFlg =
                                cursor.getInt(cursor.getColumnIndex("is_checked"))
                            val orderNum =
                                cursor.getInt(cursor.getColumnIndex("order_num"))
                            // Each line is a checked or unchecked marker, a space, the item text
                            // as stored and MyConst.LINE_BREAK, in order_num order; unlike the
                            // preview in saveEditNote, no HTML escaping is applied.
                            if (checkFlg == MySOH.CHECK_ON) {
                                sb.append(MyConst.TEXT_CHECKED)
                            } else {
                                sb.append(MyConst.TEXT_UNCHECKED)
                            }
                            sb.append(MyConst.SPACE)
                            sb.append(textBody)
                            sb.append(MyConst.LINE_BREAK)
                        }
                        return sb.toString()
                    }
            }
            return ""
        }


        // 複製を作成する
        fun makeClone(context: Context, fileList: ArrayList<FileData>) {
            // Each note or checklist in the list is duplicated into a new file row through
            // createFileData, which copies the source's name, parent, times, color, lock and
            // text_body. Folders and other kinds match neither branch and are not copied.
            val db = DBInstance.getDb(context)

            for (data in fileList) {
                if (data.fileKind == MySOH.FILE_KIND_NOTE) {
                    // ノートの場合
                    val newData = createFileData(context, data)
                    // note_table を取得する
                    db.query(
                        "note_table", arrayOf(
                            "_id", "text_body", "oya_id"
                        ), "oya_id = ? ", arrayOf(data._id.toString()), null, null, null
                    )
                        .use { cursor ->
                            while (cursor.moveToNext()) {
                                val id =
                                    cursor.getInt(cursor.getColumnIndex("_id"))
                                val textBody =
                                    cursor.getString(cursor.getColumnIndex("text_body"))
                                val oyaId =
                                    cursor.getInt(cursor.getColumnIndex("oya_id"))

                                val noteData =
                                    NoteData(id, oyaId, textBody)


                                val noteCont = ContentValues()
                                noteCont.put("text_body", textBody)
                                // createFileData has already made an empty note row for the copy,
                                // so the source text is written into that row by updating on the
                                // new file's id rather than inserting a second row.
                                db.update("note_table", noteCont, "oya_id = ? ", arrayOf(newData._id.toString()))
                            }
                        }
                } else if (data.fileKind == MySOH.FILE_KIND_CHECK) {
                    // チェックリストの場合
                    val newData = createFileData(context, data)
                    // check_table を取得する
                    db.query(
                        "check_table", arrayOf(
                            "_id", "text_body", "oya_id", "is_checked", "order_num"
                        ), "oya_id = ? ", arrayOf(data._id.toString()), null, null, "order_num asc "
                    ).use { cursor ->
                        while (cursor.moveToNext()) {
                            val id =
                                cursor.getInt(cursor.getColumnIndex("_id"))
                            val textBody =
                                cursor.getString(cursor.getColumnIndex("text_body"))
                            val oyaId =
                                cursor.getInt(cursor.getColumnIndex("oya_id"))
                            val checkFlg =
                                cursor.getInt(cursor.getColumnIndex("is_checked"))
                            val orderNum =
                                cursor.getInt(cursor.getColumnIndex("order_num"))

                            // Each item is copied with its original order_num and check flag and
                            // attached to the new file's id, so the copy shows the items in the
                            // same order.
                            val cont = ContentValues()
                            cont.put("text_body", textBody)
                            cont.put("oya_id", newData._id)
                            cont.put("is_checked", checkFlg)
                            cont.put("order_num", orderNum)

                            db.insert("check_table", null, cont)
                        }
                    }
                }
            }
        }


        // 編集ロックの値を更新する
        fun updateLock(context: Context, fileData: FileData) {
            val cont = ContentValues()
            // Writes only edit_lock, taken from fileData, to the row with fileData's id.
            cont.put("edit_lock", fileData.editLock)
            DBInstance.getDb(context).update("file_table", cont, "_id = ? ", arrayOf(fileData._id.toString()))
        }


        // 指定リストのテキストを取得する
        fun getOutputTextList(context: Context, fileList: ArrayList<FileData>): ArrayList<String> {
            // Holds one string per input file in input order, built by getOutputText, so folders
            // contribute an empty string.
            val list = arrayListOf<String>()

            for (data in fileList) {
                list.add(getOutputText(context, data))
            }
            return list
        }


        fun updateFileWidget(context: Context, fileId: Int, widgetFlg: Int) {

        }

    }

}
