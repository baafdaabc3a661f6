/*
 * Keeps one shared writable SQLiteDatabase from MySOH: getDb opens it lazily when absent or
 * closed, and release closes it and clears the reference so the next getDb reopens.
 */
package jp.sn.alonesoft.tabnote2.db

import android.content.Context
import android.database.sqlite.SQLiteDatabase

/**
 * SQLiteDatabaseのインスタンスを一つにするためsingleton
 */
object DBInstance {

    private var db : SQLiteDatabase? = null

    fun getDb(context: Context?) : SQLiteDatabase {
        //DBが無い又はオープンしていなかったら開く
        if(db == null || db?.isOpen == false){
            db = MySOH(context!!).writableDatabase
        }
        return db!!
    }


    fun release(){
        if(db != null && db?.isOpen == true) {
            db?.close()
            db = null
        }
    }
}
