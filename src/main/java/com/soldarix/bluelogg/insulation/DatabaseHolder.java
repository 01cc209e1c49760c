package com.soldarix.bluelogg.insulation;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * Holder for the SQLite helper of the application database, file DbApplication.db at schema
 * version 1.
 */
public final class DatabaseHolder {
	/** SQLite helper for the application database. */
    public class AppDatabaseHelper extends SQLiteOpenHelper
    {

        AppDatabaseHelper(final Context context) {

            // Version 1 with empty onCreate, onUpgrade and onDowngrade, so no table exists until
            // createTable is called.
            super(context, "DbApplication.db", null,1);
        }



        /**
         * Creates a table with a description column and four text columns.
         */
        void createTable(SQLiteDatabase _db2,String table) {
            // The table name is joined into the SQL text unquoted, so it must be a valid SQL
            // identifier.
            _db2.execSQL("CREATE TABLE " + table + " (DESCRIPTION TEXT,COL_A TEXT,COL_B TEXT,COL_C TEXT,COL_D TEXT )");
        }

        @Override
        public void onCreate(SQLiteDatabase _db) {

        }



        @Override
        public void onUpgrade(final SQLiteDatabase _upgdb, final int _oldv, final int _newv) {

        }



        @Override
        public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {

        }

        /**
         * simply Method to drop the table based on name
         */
        public void dropTable(SQLiteDatabase _dtable,String tablename) {
            // IF EXISTS lets dropping a table that is absent succeed without error.
            _dtable.execSQL("DROP TABLE IF EXISTS " + tablename);
        }
    }
}
