/*
 * Holds the database name, table and column names, integer flag values and create-table statements
 * for the app's SQLite store, and builds the schema through SQLiteOpenHelper. When DB_NAME does
 * not exist yet, the helper calls onCreate, which runs the file, note and check table statements
 * and then adds their indexes. The create statements interpolate the same companion constants, so
 * renaming a constant renames that table or column in newly created databases only.
 */
package jp.sn.alonesoft.tabnote2.db

import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper

/**
 * A null CursorFactory gives the default cursor; the helper compares the version stored in the
 * file with DB_VERSION to decide between onCreate and onUpgrade.
 */
class MySOH(context: Context):SQLiteOpenHelper(context , DB_NAME , null , DB_VERSION) {

    companion object{
        /**
         * Raising this makes the helper call onUpgrade on existing databases instead of onCreate.
         */
        private const val DB_VERSION = 1

        //data base名
        const val DB_NAME = "snalonesofttabnote2.db"

        //テーブル
        const val TABLE_FILE = "file_table"
        const val TABLE_NOTE = "note_table"
        const val TABLE_CHECK = "check_table"
        const val TABLE_FAVORITE = "favorite_table"
        const val TABLE_TEMP_FILE = "temp_file_table"
        const val TABLE_TEMP_NOTE = "temp_note_table"
        const val TABLE_TEMP_CHECK = "temp_check_table"

        //共通
        const val COLUMN_ID = "_id"
        const val COLUMN_TEXT_BODY = "text_body"
        /**
         * Indexed on the note and check tables, so rows can be looked up by this value.
         */
        const val COLUMN_OYA_ID = "oya_id"
        const val COLUMN_ORDER_NUM = "order_num"
        const val FILE_ID_HOME = -1 //HOME画面時やファイル系テーブルにないオブジェクトを設定する時
        /**
         * Both ids share -1, so a comparison against one also matches the other; autoincrement ids
         * start at 1, so -1 never equals a stored row id.
         */
        const val INVALID_FILE_ID = -1 //ファイルに紐付かないとき

        //ファイルテーブルカラム
        const val COLUMN_FILE_KIND = "file_kind"
        const val COLUMN_FILE_NAME = "file_name"
        const val COLUMN_CREATE_TIME = "create_time"
        const val COLUMN_UPDATE_TIME = "update_time"
        const val COLUMN_COLOR = "color"
        const val COLUMN_EDIT_LOCK = "edit_lock"
        const val COLUMN_FAVORITE_FLG = "favorite_flg"
        const val COLUMN_EDITING_FLG = "editing_flg"
        const val COLUMN_TAB_ORDER_NUM = "tab_order"

        //チェックテーブルカラム
        const val COLUMN_IS_CHECKED = "is_checked"

        //ファイル種別
        const val FILE_KIND_FOLDER = 0
        /**
         * Stored in file_kind to tell the three kinds of rows in the file tables apart.
         */
        const val FILE_KIND_NOTE = 1
        const val FILE_KIND_CHECK = 2

        //お気に入り
        const val FAVORITE_ON = 1
        /**
         * These on and off pairs are stored as integers 1 and 0 because SQLite has no boolean
         * column type.
         */
        const val FAVORITE_OFF = 0

        //ウィジェット
        const val WIDGET_ON = 1
        const val WIDGET_OFF = 0

        //編集ロック
        const val EDIT_LOCK_ON = 1
        const val EDIT_LOCK_OFF = 0

        //編集フラグ
        const val EDIT_FLG_ON = 1
        const val EDIT_FLG_OFF = 0

        //チェック状態
        const val CHECK_ON = 1
        const val CHECK_OFF = 0

        /**
         * Newlines and indentation in the string are plain whitespace to SQLite; edit_lock and
         * editing_flg default to 0, which equals EDIT_LOCK_OFF and EDIT_FLG_OFF, so inserts that
         * omit them start unlocked and not editing.
         */
        private val createFileTable = "\n            create table $TABLE_FILE (\n            " +
                "$COLUMN_ID integer primary key autoincrement\n            " +
                ", $COLUMN_FILE_KIND integer\n            " +
                ", $COLUMN_FILE_NAME text　default ''\n            " +
                ", $COLUMN_CREATE_TIME integer\n            " +
                ", $COLUMN_UPDATE_TIME integer\n            " +
                ", $COLUMN_COLOR integer\n            " +
                ", $COLUMN_EDIT_LOCK integer default 0\n            " +
                ", $COLUMN_TEXT_BODY text default ''\n            " +
                ", $COLUMN_OYA_ID integer\n            " +
                ", $COLUMN_FAVORITE_FLG integer\n            " +
                ", $COLUMN_ORDER_NUM integer\n            " +
                ", $COLUMN_EDITING_FLG integer default 0\n            " +
                ", $COLUMN_TAB_ORDER_NUM integer\n            " +
                ")\n            "

        private val createNoteTable = "\n            create table $TABLE_NOTE (\n            " +
                "$COLUMN_ID integer primary key autoincrement\n            " +
                ", $COLUMN_OYA_ID integer\n            " +
                ", $COLUMN_TEXT_BODY text default ''\n            " +
                ")\n            "

        private val createCheckTable = "\n            create table $TABLE_CHECK (\n            " +
                "$COLUMN_ID integer primary key autoincrement\n            " +
                ", $COLUMN_OYA_ID integer\n            " +
                ", $COLUMN_TEXT_BODY text default ''\n            " +
                ", $COLUMN_IS_CHECKED integer\n            " +
                ", $COLUMN_ORDER_NUM integer\n            " +
                ")\n            "

        /**
         * Same layout as the file table but without favorite_flg, order_num and editing_flg.
         */
        private val createTempFileTable = "\n            create table $TABLE_TEMP_FILE (\n            " +
                "$COLUMN_ID integer primary key autoincrement\n            " +
                ", $COLUMN_FILE_KIND integer\n            " +
                ", $COLUMN_FILE_NAME text default ''\n            " +
                ", $COLUMN_CREATE_TIME integer\n            " +
                ", $COLUMN_UPDATE_TIME integer\n            " +
                ", $COLUMN_COLOR integer\n            " +
                ", $COLUMN_EDIT_LOCK integer default 0\n            " +
                ", $COLUMN_TEXT_BODY text default ''\n            " +
                ", $COLUMN_OYA_ID integer\n            " +
                ", $COLUMN_TAB_ORDER_NUM integer\n            " +
                ")\n            "

        /**
         * Here _id is a plain integer rather than a primary key, so it neither autoincrements nor
         * rejects repeated values; the temp check table below works the same way.
         */
        private val createTempNoteTable = "\n            create table $TABLE_TEMP_NOTE (\n            " +
                "$COLUMN_ID integer\n            " +
                ", $COLUMN_OYA_ID integer\n            " +
                ", $COLUMN_TEXT_BODY text default ''\n            " +
                ")\n            "

        private val createTempCheckTable = "\n            create table $TABLE_TEMP_CHECK (\n            " +
                "$COLUMN_ID integer \n            " +
                ", $COLUMN_OYA_ID integer\n            " +
                ", $COLUMN_TEXT_BODY text default ''\n            " +
                ", $COLUMN_IS_CHECKED integer\n            " +
                ", $COLUMN_ORDER_NUM integer\n            " +
                ")\n            "

        /**
         * Only an id and its order position, with no key or uniqueness on _id.
         */
        private val createFavoriteTable = "\n            create table $TABLE_FAVORITE (\n            " +
                "$COLUMN_ID integer\n            " +
                ", $COLUMN_ORDER_NUM integer\n            " +
                ")\n            "

    }

    /**
     * The helper runs this once, when the database file is first created; if db were null, every
     * ?. call would be skipped and no tables would exist.
     */
    override fun onCreate(db: SQLiteDatabase?) {
        //テーブルとインデックス作成
            db?.execSQL(createFileTable)
            db?.execSQL(createNoteTable)
            db?.execSQL(createCheckTable)
            db?.execSQL("create index ${TABLE_FILE}_idx on ${TABLE_FILE}($COLUMN_ID)")
            db?.execSQL("create index ${TABLE_NOTE}_idx on ${TABLE_NOTE}($COLUMN_OYA_ID)")
            // The composite index matches lookups that filter by oya_id and sort by order_num in
            // one pass.
            db?.execSQL("create index ${TABLE_CHECK}_idx on ${TABLE_CHECK}($COLUMN_OYA_ID , $COLUMN_ORDER_NUM)")
    }

    /**
     * Runs when DB_VERSION is higher than the stored version; with an empty body, existing tables
     * keep their current columns.
     */
    override fun onUpgrade(db: SQLiteDatabase?, oldVersion: Int, newVersion: Int) {
    }

}
