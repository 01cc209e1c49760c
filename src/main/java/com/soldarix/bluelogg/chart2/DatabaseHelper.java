/*
 * Stores measurement records in SQLite, one table per record, and manages the folders on external
 * storage that hold files tied to a record. saveRecord builds a table name from model, serial,
 * type and timestamp, creates that table and writes one row per header field plus one MEASURE row
 * per sample; saveGpsData later appends location rows to the same table. loadRecord reverses this
 * by switching on each row's DESCRIPTION, listRecords finds tables by serial through sqlite_master
 * and splits their names back into fields, and dropTable removes a table along with files matching
 * its serial and time. The table name is the key shared by all these methods, so its
 * underscore-separated layout must stay in step with the code that splits it. The constructor sets
 * up the folders before any of the file path methods are used.
 */
package com.soldarix.bluelogg.chart2;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.Environment;
import android.util.Log;

import com.soldarix.bluelogg.extended.ExtendedRecord;
import com.soldarix.b.measurement.Observation;
import com.soldarix.b.measurement.Sample;
import com.soldarix.b.measurement.Settings2;
import com.soldarix.b.measurement.ValueFormatter;
import com.sourcetronic.remote.R;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Objects;

public final class DatabaseHelper extends SQLiteOpenHelper {


    /**
     * Passed to SQLiteOpenHelper; since onUpgrade does nothing, raising this number leaves
     * existing record tables as they are.
     */
    private static final int DATABASE_VERSION = 2;

    /**
     * Session folder under storage/company; set only by setupDirectories, and left null when
     * storage was not mounted at that time.
     */
    private File sessionDir;
    /**
     * The temp subfolder of sessionDir, which ensureDirectories returns.
     */
    private File tempDir;
    private File companyDir;
    // Logging tag
    private String logTag = "Database";
    // Path of the external storage directory
    private String storagePath = Environment.getExternalStorageDirectory().toString();
    /**
     * Turns the millisecond timestamps found in table names into display text in listRecords.
     */
    protected final ValueFormatter formatter;


    public DatabaseHelper(Context context, String sessionFolder, String databaseName) {
        // SQLiteOpenHelper opens the file lazily, so the database is not touched until a
        // get...Database call, while the folders are set up right away.
        super(context, databaseName, null, DATABASE_VERSION);
        // create session directory
        setupDirectories(context, sessionFolder);
        formatter = new ValueFormatter();
    }


    /**
     * Nothing to create here; each record gets its own table when it is saved.
     *
     * @param database the database.
     */
    @Override
    public void onCreate(SQLiteDatabase database) {
    }


    /**
     * No migration is done between versions.
     *
     * @param database   the database.
     * @param oldVersion the old version of the database.
     * @param newVersion the new version of the database.
     */
    @Override
    public void onUpgrade(SQLiteDatabase database, int oldVersion,
                          int newVersion) {

    }


    /**
     * Saves the record in {@code record} in the database.
     *
     * @param record the record.
     */
    public void saveRecord(Observation record) {

        SQLiteDatabase dataBase;
        Cursor cursor;
        int count;
        // Example: model "AB-12", serial "77", type 3 and a timestamp of 1000 ms give
        // mAB12_77_3_1000; the raw form is used for the sqlite_master lookup and the quoted form
        // in SQL text.
        String name = buildTableName(record);
        String tableName = quoteIdentifier(name);

        dataBase = getWritableDatabase();

        String sql = "SELECT * FROM sqlite_master WHERE type='table' AND name=?;";

        // The name is a bound parameter, so it needs no quoting here; a count above zero means
        // this record was saved before, and the method returns without writing, so a record is
        // written once and never updated.
        cursor = dataBase.rawQuery(sql, new String[]{name});
        count = cursor.getCount();
        cursor.close();

        // check if this register was previously stored in database
        if (count > 0) {
            return;
        }

        // Every column is TEXT, so numbers put into ContentValues are stored as text that
        // loadRecord parses back. No column is a key or unique, so CONFLICT_REPLACE finds nothing
        // to replace and each insert adds a new row.
        sql = "CREATE TABLE " + tableName + " (" +
                "DESCRIPTION" + " TEXT," +
                "COL_A" + " TEXT," +
                "COL_B" + " TEXT," +
                "COL_C" + " TEXT," +
                "COL_D" + " TEXT," +
                "COL_E" + " TEXT )";


        // The CREATE runs before beginTransaction, so it is not undone if the row inserts are
        // rolled back.
        dataBase.execSQL(sql);

        // Start the transaction.
        dataBase.beginTransaction();

        // Each header row holds a field name in DESCRIPTION and its value in COL_A; a fresh
        // ContentValues per row keeps the previous row's keys out of the next insert.
        ContentValues values = new ContentValues();

        values.put("DESCRIPTION", "MODEL");
        values.put("COL_A", record.getModelName());
        dataBase.insertWithOnConflict(tableName, null, values, SQLiteDatabase.CONFLICT_REPLACE);
        values = new ContentValues();

        values.put("DESCRIPTION", "SERIAL");
        values.put("COL_A", record.getSerialNumber());
        dataBase.insertWithOnConflict(tableName, null, values, SQLiteDatabase.CONFLICT_REPLACE);
        values = new ContentValues();

        values.put("DESCRIPTION", "MEMORY_MAP");
        values.put("COL_A", record.getCount());
        dataBase.insertWithOnConflict(tableName, null, values, SQLiteDatabase.CONFLICT_REPLACE);
        values = new ContentValues();

        values.put("DESCRIPTION", "HARDWARE");
        values.put("COL_A", record.getMinorVersion());
        dataBase.insertWithOnConflict(tableName, null, values, SQLiteDatabase.CONFLICT_REPLACE);
        values = new ContentValues();

        values.put("DESCRIPTION", "FIRMWARE");
        values.put("COL_A", record.getPatchVersion());
        dataBase.insertWithOnConflict(tableName, null, values, SQLiteDatabase.CONFLICT_REPLACE);
        values = new ContentValues();

        values.put("DESCRIPTION", "TEST_NUMBER");
        values.put("COL_A", record.getType());
        dataBase.insertWithOnConflict(tableName, null, values, SQLiteDatabase.CONFLICT_REPLACE);
        values = new ContentValues();

        values.put("DESCRIPTION", "TEST_NUMBER");
        values.put("COL_A", record.getType());
        dataBase.insertWithOnConflict(tableName, null, values, SQLiteDatabase.CONFLICT_REPLACE);
        values = new ContentValues();

        values.put("DESCRIPTION", "DATE");
        // Stored as millisecond text; the same number ends the table name, and loadRecord rebuilds
        // the Date from it.
        values.put("COL_A", "" + record.getTimestamp().getTime());
        dataBase.insertWithOnConflict(tableName, null, values, SQLiteDatabase.CONFLICT_REPLACE);
        values = new ContentValues();

        // Only the header's secondary value is kept, under OP_MODE; loadRecord puts it back
        // through setIndex and copyHeader.
        Settings2 settings = record.getHeader();

        values.put("DESCRIPTION", "OP_MODE");
        values.put("COL_A", settings.getSecondaryValue());
        dataBase.insertWithOnConflict(tableName, null, values, SQLiteDatabase.CONFLICT_REPLACE);
        values = new ContentValues();

        values.put("DESCRIPTION", "GPS_ACCURACY");
        // The "" + prefix turns the double into its Java text form, e.g. 2.5 becomes "2.5", which
        // Double.parseDouble reads back.
        values.put("COL_A", "" + record.getLastValue());
        dataBase.insertWithOnConflict(tableName, null, values, SQLiteDatabase.CONFLICT_REPLACE);
        values = new ContentValues();

        values.put("DESCRIPTION", "GPS_ALTITUDE");
        values.put("COL_A", "" + record.getAverageValue());
        dataBase.insertWithOnConflict(tableName, null, values, SQLiteDatabase.CONFLICT_REPLACE);
        values = new ContentValues();

        // latitude
        values.put("DESCRIPTION", "GPS_LATITUDE");
        values.put("COL_A", "" + record.getMinValue());
        dataBase.insertWithOnConflict(tableName, null, values, SQLiteDatabase.CONFLICT_REPLACE);
        values = new ContentValues();

        // longitude
        values.put("DESCRIPTION", "GPS_LONGITUDE");
        values.put("COL_A", "" + record.getMaxValue());
        dataBase.insertWithOnConflict(tableName, null, values, SQLiteDatabase.CONFLICT_REPLACE);
        values = new ContentValues();

        values.put("DESCRIPTION", "PI");
        values.put("COL_A", record.getLowOffset());
        dataBase.insertWithOnConflict(tableName, null, values, SQLiteDatabase.CONFLICT_REPLACE);
        values = new ContentValues();

        values.put("DESCRIPTION", "SVT");
        values.put("COL_A", record.getHighOffset());
        dataBase.insertWithOnConflict(tableName, null, values, SQLiteDatabase.CONFLICT_REPLACE);
        values = new ContentValues();

        values.put("DESCRIPTION", "RESULT");
        values.put("COL_A", record.getFlags());
        dataBase.insertWithOnConflict(tableName, null, values, SQLiteDatabase.CONFLICT_REPLACE);

        // One MEASURE row per sample using all five value columns; loadRecord adds samples back in
        // the order it reads the rows.
        for (Sample sample : record.getEntries()) {
            values = new ContentValues();
            values.put("DESCRIPTION", "MEASURE");
            values.put("COL_A", sample.getSampleCount());
            values.put("COL_B", sample.getRawValue());
            values.put("COL_C", sample.getRange());
            values.put("COL_D", sample.getMeasuredValue());
            values.put("COL_E", sample.getFlags());
            dataBase.insertWithOnConflict(tableName, null, values, SQLiteDatabase.CONFLICT_REPLACE);
        }

        // Mark the transaction successful.
        dataBase.setTransactionSuccessful();

        // End the transaction.
        dataBase.endTransaction();

    }

    /**
     * Appends four location rows to the table of a record saved earlier, found by the same name
     * rule, so the record must still have the model, serial, type and timestamp it had when
     * saveRecord ran. Rows are never replaced, so repeated calls add repeated rows, and loadRecord
     * keeps whichever of them it reads last.
     */
    void saveGpsData(Observation record) {

        String tableName;

        // Any failure, such as a missing table or a null model, is only logged, so the caller
        // cannot tell whether anything was written.
        try {
            tableName = quoteIdentifier(buildTableName(record));
            SQLiteDatabase dataBase = getWritableDatabase();
            // Start the transaction.
            dataBase.beginTransaction();
            try {


            // latitude
            ContentValues values = new ContentValues();
            values.put("DESCRIPTION", "GPS_LATITUDE");
            // Doubles go in as REAL values, and the TEXT column stores them as text that
            // Double.parseDouble can read back.
            values.put("COL_A", record.getMinValue());
            dataBase.insertWithOnConflict(tableName, null, values, SQLiteDatabase.CONFLICT_REPLACE);


            // longitude
            values = new ContentValues();
            values.put("DESCRIPTION", "GPS_LONGITUDE");
            values.put("COL_A", record.getMaxValue());
            dataBase.insertWithOnConflict(tableName, null, values, SQLiteDatabase.CONFLICT_REPLACE);


            // altitude
            values = new ContentValues();
            values.put("DESCRIPTION", "GPS_ALTITUDE");
            values.put("COL_A", record.getAverageValue());
            dataBase.insertWithOnConflict(tableName, null, values, SQLiteDatabase.CONFLICT_REPLACE);


            // accuracy
            values = new ContentValues();
            values.put("DESCRIPTION", "GPS_ACCURACY");
            values.put("COL_A", record.getLastValue());
            dataBase.insertWithOnConflict(tableName, null, values, SQLiteDatabase.CONFLICT_REPLACE);


            // Mark the transaction successful.
            dataBase.setTransactionSuccessful();
            } finally {
                // End the transaction, also when an insert throws.
                dataBase.endTransaction();
            }
        } catch (Exception e) {
            Log.e(logTag, e.toString());
        }
    }

    /**
     * Returns the record stored in the table {@code tableName}.
     *
     * @param tableName the tableName of the desired record.
     * @return the record, or null if it could not be read.
     */
    Observation loadRecord(String tableName) {
        try {

            Observation record = new Observation();
            Settings2 settings = new Settings2();

            SQLiteDatabase dataBase = getReadableDatabase();

            // The caller's name is quoted, so a name with spaces or quotes still forms one
            // identifier.
            Cursor cursor = dataBase.rawQuery("SELECT * FROM " + quoteIdentifier(tableName), null);
            if (cursor.moveToFirst()) {

                while (!cursor.isAfterLast()) {
                    // Columns are read by position, which follows the CREATE TABLE order:
                    // DESCRIPTION, then COL_A to COL_E.
                    String description = cursor.getString(0);
                    String value_A = cursor.getString(1);
                    String value_B = cursor.getString(2);
                    String value_C = cursor.getString(3);
                    String value_D = cursor.getString(4);
                    String value_E = cursor.getString(5);


                    switch (description) {
                        case "MODEL":
                            record.setModelName(value_A);
                            break;

                        case "MEMORY_MAP":
                            // MEMORY_MAP, HARDWARE and FIRMWARE skip a null value and keep the
                            // record's default; the other numeric cases parse directly, so a null
                            // there throws and the whole load returns null.
                            if (value_A != null) {
                                record.setCount(Integer.parseInt(value_A));
                            }
                            break;
                        case "SERIAL":
                            record.setSerialNumber(value_A);
                            break;
                        case "HARDWARE":
                            if (value_A != null) {
                                record.setMinorVersion(Integer.parseInt(value_A));
                            }
                            Log.e(logTag, "HARDWARE: " + record.getMinorVersion());
                            break;
                        case "FIRMWARE":
                            if (value_A != null) {
                                record.setPatchVersion(Integer.parseInt(value_A));
                            }
                            Log.e(logTag, "FIRMWARE: " + record.getPatchVersion());
                            break;
                        case "TEST_NUMBER":
                            record.setType((short) Integer.parseInt(value_A));
                            break;
                        case "OP_MODE":
                            // OP_MODE is the only field that goes through settings; copyHeader
                            // applies it to the record after every row has been read.
                            record.setIndex((Integer.parseInt(value_A)));
                            settings.setSecondaryValue(record.getIndex());

                            break;
                        case "DATE":
                            Date date = new Date();
                            // Restores the exact millisecond value that saveRecord wrote as text.
                            date.setTime(Long.parseLong(value_A));
                            record.setTimestamp(date);
                            break;

                        case "RESULT":
                            record.setFlags(Integer.parseInt(value_A));
                            break;

                        case "GPS_ALTITUDE":
                            record.setAverageValue(Double.parseDouble(value_A));
                            break;
                        case "GPS_LATITUDE":
                            record.setMinValue(Double.parseDouble(value_A));
                            break;
                        case "PI":
                            record.setLowOffset(Double.parseDouble(value_A));
                            break;
                        case "GPS_LONGITUDE":
                            record.setMaxValue(Double.parseDouble(value_A));
                            break;
                        case "GPS_ACCURACY":
                            record.setLastValue(Double.parseDouble(value_A));
                            break;

                        case "MEASURE":
                            // Each MEASURE row becomes a new Sample, and every one of its five
                            // columns must parse as a number.
                            Sample sample = new Sample();
                            sample.setSampleCount(Integer.parseInt(value_A));
                            sample.setRawValue(Double.parseDouble(value_B));
                            sample.setRange(Integer.parseInt(value_C));
                            sample.setMeasuredValue(Double.parseDouble(value_D));
                            sample.setFlags(Integer.parseInt(value_E));
                            record.addEntry(sample);
                            break;
                    }
                    cursor.moveToNext();
                }
            }
            record.copyHeader(settings);
            cursor.close();
            return record;
        } catch (Exception e) {
            // Any query or parse error ends the load here; callers must treat null as an
            // unreadable record.
            Log.e("TEST", e.toString());
        }
        return null;
    }

    /**
     * Drops one record's table, then deletes files in the session folder whose names contain its
     * serial and time. The split expects the buildTableName layout with no underscore inside a
     * field: for mAB12_77_3_1000, parts[1] is 77 and parts[3] is 1000, so names containing 77_1000
     * match. A name with fewer than four parts throws after the table is already dropped.
     */
    void dropTable(String tableName) {

        String sql;

        // Drop DB table.
        SQLiteDatabase dataBase = getWritableDatabase();

        // IF EXISTS makes a repeated call a no-op for the database, though the file deletion still
        // runs.
        sql = "DROP TABLE IF EXISTS " + quoteIdentifier(tableName);
        dataBase.execSQL(sql);

        String[] parts = tableName.split("_");
        deleteFilesMatching(parts[1], parts[3]);
    }

    /**
     * Deletes each file in sessionDir whose name contains serial_date anywhere; a failed delete is
     * not reported.
     */
    private void deleteFilesMatching(String serial, String date) {

        File[] imageList;
        imageList = sessionDir.listFiles();
        // listFiles gives null when the folder is missing or unreadable, and this return keeps the
        // loop from running on null.
        if (imageList == null) {
            return;
        }
        for (File aux : Objects.requireNonNull(sessionDir.listFiles())) {
            if (aux.getName().contains(serial + "_" + date))
                aux.delete();
        }
    }

    /**
     * Lists the records in the database.
     *
     * @return the list.
     */
    List<ExtendedRecord> listRecords(String serial, int dateFormat, int timeFormat) {
        try {
            List<ExtendedRecord> recordList = new ArrayList<>();
            ExtendedRecord record;
            Date date;
            SQLiteDatabase dataBase = getReadableDatabase();

            String sql = "SELECT name FROM sqlite_master WHERE type='table' AND name LIKE ?";


            // Query dataBase table.
            Cursor cursor = dataBase.rawQuery(sql, new String[]{"%" + serial + "%"});

            if (cursor.moveToFirst()) {

                while (!cursor.isAfterLast()) {
                    String[] pieces;
                    String tableName = cursor.getString(0);

                    // sqlite_master also lists the android_metadata table that Android keeps in
                    // every database; this check drops it, along with any other name containing
                    // the word.
                    if (!tableName.contains("metadata")) {

                        record = new ExtendedRecord();

                        pieces = tableName.split("_");

                        record.tableName = tableName;
                        // pieces[0] keeps the m prefix and the model without hyphens, so the model
                        // text shown is not the one originally saved.
                        record.model = pieces[0];
                        record.serial = pieces[1];
                        record.testNumber = pieces[2];

                        // The last piece is the millisecond timestamp; a non-numeric piece throws,
                        // and the whole list becomes null.
                        long dateInMillis = Long.parseLong(pieces[3]);

                        date = new Date(dateInMillis);

                        // dateFormat and timeFormat are passed through to ValueFormatter
                        // unchanged.
                        record.date = this.formatter.formatDate(date, dateFormat, timeFormat);

                        recordList.add(record);
                    }
                    cursor.moveToNext();
                }
            }
            cursor.close();
            return recordList;
        } catch (Exception e) {
        }
        return null;
    }

    /**
     * Builds storage/company/session and its temp subfolder, one mkdir per level with the parent
     * first, since mkdir creates only the last level. Returns false without setting any field when
     * storage is not mounted, and otherwise whether the session folder exists afterwards.
     */
    public boolean setupDirectories(Context context, String sessionFolder) {

        if (!isStorageMounted()) {
            return false;
        }
        // The company folder name comes from a string resource.
        companyDir = new File(storagePath + "/" + context.getResources().getString(R.string.company));
        if (!companyDir.exists()) {
            companyDir.mkdir();
        }
        sessionDir = new File(storagePath + "/" + context.getResources().getString(R.string.company) + "/" + sessionFolder);
        tempDir = new File(sessionDir + "/temp");

        if (!sessionDir.exists()) {
            sessionDir.mkdir();
        }

        if (!tempDir.exists()) {
            tempDir.mkdir();
        }

        return sessionDir.exists();
    }

    private boolean isStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * Recreates any of the three folders that was removed and returns the temp folder; it relies
     * on setupDirectories having set the fields, which happens only when storage was mounted.
     */
    File ensureDirectories() {
        if (!companyDir.exists()) {
            companyDir.mkdir();
        }

        if (!sessionDir.exists()) {
            sessionDir.mkdir();
        }
        if (!tempDir.exists()) {
            tempDir.mkdir();
        }
        return tempDir;
    }

    /**
     * Builds a path only and does not create the file; table mAB12_77_3_1000 with suffix 1 gives
     * mAB12_77_3_1000_1.jpg in the session folder.
     */
    public File getPhotoFile(String tableName, String sufix) {
        // contruct the file name
        String fileName = tableName + "_" + sufix + ".jpg";
        return new File(sessionDir, fileName);
    }

    /**
     * Same naming as getPhotoFile, with _map_snapshot.jpg after the suffix.
     */
    File getMapSnapshotFile(String tableName, String sufix) {
        // contruct the file name
        String fileName = tableName + "_" + sufix + "_map_snapshot.jpg";
        return new File(sessionDir, fileName);
    }

    /**
     * Same naming as getPhotoFile, with _annotation.3gp after the suffix.
     */
    File getAnnotationFile(String tableName, String sufix) {
        // contruct the file name
        String fileName = tableName + "_" + sufix + "_annotation.3gp";
        return new File(sessionDir, fileName);
    }

    /**
     * Builds the unquoted name shared by saving, loading, dropping and listing; hyphens are
     * removed from the model and an m is put in front, so AB-12 becomes mAB12. A null model or
     * timestamp throws here.
     */
    private String buildTableName(Observation record) {
        String model;
        String tableName;

        model = "m" + record.getModelName().replaceAll("-", "");
        tableName = model + "_" + record.getSerialNumber() + "_" + record.getType() + "_" + record.getTimestamp().getTime();

        return tableName;
    }

    /**
     * Wraps the name in double quotes and doubles any quote inside it, so a"b becomes "a""b" and
     * SQLite reads it as one identifier.
     */
    private static String quoteIdentifier(String name) {
        return "\"" + name.replace("\"", "\"\"") + "\"";
    }
}
