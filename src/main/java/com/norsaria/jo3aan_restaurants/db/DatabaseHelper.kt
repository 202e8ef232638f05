/*
 * Keeps a one-table SQLite database of id/state rows behind a process-wide helper that getHelper
 * returns. getStatic, addStatic and deleteStatic share one writable handle kept in the companion
 * object. getStatic and deleteStatic open it only when it is still unset, while addStatic reopens
 * it on every call. onCreate builds the table from StaticValue's schema, and onUpgrade drops and
 * rebuilds it, so raising DATABASE_VERSION erases all stored rows. getStatic returns just the
 * first row read, or null when there is none.
 */
package com.norsaria.jo3aan_restaurants.db

import android.content.ContentValues
import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper
import android.util.Log

class DatabaseHelper(val context: Context) :
    SQLiteOpenHelper(context, DATABASE_NAME, null, DATABASE_VERSION) {


    override fun onCreate(db: SQLiteDatabase) {
        Log.e("hessati", "db created")
        db.execSQL(StaticValue.CREATE_TABLE)
    }

    override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {
        Log.e("ma3aak", "db upgrade")
        // Drop older table if existed
        db.execSQL("DROP TABLE IF EXISTS " + StaticValue.TABLE_NAME)

        // Create tables again
        onCreate(db)
    }

    //getStatic
    fun getStatic(): StaticValue? {
        // Every row is collected here, but only the first is returned at the end.
        val items = ArrayList<StaticValue>()
        if (db_writableDatabase == null) {
            db_writableDatabase = this.writableDatabase
        }
        val selectQuery = "SELECT  * FROM " + StaticValue.TABLE_NAME + " "
        val cursor = db_writableDatabase?.rawQuery(selectQuery, null)
        if (cursor == null) {
            return null
        } else {
            try {
                if (cursor.moveToFirst()) {
                    do {

                        val static = StaticValue()
                        static.id = cursor.getString(cursor.getColumnIndex(StaticValue.c_id))
                        // State is stored as text, and only exactly "1" reads as true; "0", "true"
                        // or null all give false.
                        static.state = cursor.getString(cursor.getColumnIndex(StaticValue.c_state)) == "1"


                        items.add(static)

                    } while (cursor.moveToNext())
                }
                SQLiteDatabase.releaseMemory()

            } catch (th: Throwable) {
                Log.e("cursor errors : ", th.message.toString())
            }

        }

        cursor.close()
        // With several rows, which one comes first depends on SQLite's row order, since the query
        // has no ORDER BY.
        return items.firstOrNull()
    }

    //addStatic
    fun addStatic(id: String, state: String) {
        db_writableDatabase = this.writableDatabase

        val values = ContentValues()
        values.put(StaticValue.c_id, id)
        values.put(StaticValue.c_state, state)

        // An id already in the table breaks the primary key; insert then returns -1 instead of
        // throwing, and the existing row stays unchanged.
        db_writableDatabase?.insert(StaticValue.TABLE_NAME, null, values)
        SQLiteDatabase.releaseMemory()
    }

    //deleteStatic
    fun deleteStatic() {
        if (db_writableDatabase == null) {
            db_writableDatabase = writableDatabase
        }
        // Removes every row, so a later getStatic returns null until addStatic runs again.
        db_writableDatabase?.execSQL("delete from " + StaticValue.TABLE_NAME)
        SQLiteDatabase.releaseMemory()
    }


    companion object {

        private val DATABASE_VERSION = 2
        private val DATABASE_NAME = "hessati_db"

        var db_writableDatabase: SQLiteDatabase? = null
        private var instance: DatabaseHelper? = null

        /**
         * Synchronized so two threads making their first call at the same time still share one
         * instance.
         */
        @Synchronized
        fun getHelper(context: Context): DatabaseHelper {
            if (instance == null)
                instance = DatabaseHelper(context)
            return instance!!
        }
    }

}
