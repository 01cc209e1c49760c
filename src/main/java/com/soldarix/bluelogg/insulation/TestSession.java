/*
 * Holds one test in memory and keeps it in SQLite as a table of its own named
 * model_serial_testNumber_date. In memory the test is a set of header strings, such as model,
 * serial, date, test number, index values and GPS fields, plus a list of four-string results.
 * Every header field is stored as one row tagged in DESCRIPTION with its value in COL_A, and every
 * result as a RESULT row. saveRecord fixes the table name and writes all rows, saveGpsData
 * rewrites only the GPS rows into that table, and loadRecord reads a table back into the fields.
 * listRecords builds list entries by splitting table names, and deleteRecord drops a table along
 * with its .jpg and .3gp files.
 */
package com.soldarix.bluelogg.insulation;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.soldarix.bluelogg.extended.ExtendedRecord;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class TestSession {
    /**
     * DESCRIPTION holds a row's tag; header rows put their value in COL_A, while RESULT rows use
     * COL_A to COL_D in TestResult order.
     */
    private static final String COLUMN_DESCRIPTION = "DESCRIPTION";
    private static final String COLUMN_VALUE_1 = "COL_A";
    private static final String COLUMN_VALUE_2 = "COL_B";
    private static final String COLUMN_VALUE_3 = "COL_C";
    private static final String COLUMN_VALUE_4 = "COL_D";

    private Context context;
    private Activity activity;
    private File resultsDir;

    private final String logTag = "MD10KVxTest";
    private String model = "";
    private String serial = "";
    private String date = "";
    private String testNumber = "";
    private String dai = "";            // Dielectric Absorption Index
    private String pi = "";             // Polarization Index
    private String svt = "";            // Step Voltage Test
    private String capacitance = "";
    private String gpsLatitude = "";
    private String gpsLongitude = "";
    private String gpsAltitude = "";
    private String gpsAccuracy = "";
    /**
     * Name of the table last written by saveRecord or read by loadRecord; empty means none. An
     * empty name makes saveGpsData a no-op, and deleteRecord compares against this name to spot
     * the open record.
     */
    private String tableName = "";

    private ArrayList<TestResult> results = new ArrayList<>();

    private DatabaseHolder.AppDatabaseHelper database;

    /**
     * deleteRecord later casts this activity to MD10KVx when the open record is removed.
     */
    TestSession(Activity activity) {
        this.context = activity.getApplicationContext();
        this.activity = activity;
        createResultsDir();
        // AppDatabaseHelper is an inner class, so it is created through a fresh DatabaseHolder
        // instance.
        database = (new DatabaseHolder()).new AppDatabaseHelper(context);
    }

    private void createResultsDir() {
        // The results directory under the app's internal files holds each record's .jpg and .3gp
        // files; mkdir creates only this last level.
        resultsDir = new File(context.getFilesDir() + "/" + "results");
        if (!resultsDir.exists()) {
            resultsDir.mkdir();
        }
    }

    public String getModel() { return model; }
    public void setModel(String model) {
        this.model = model; }

    void addResult(String testVoltage, String testTime, String resistance, String polarisationIndex) {
        results.add(new TestResult(testVoltage, testTime, resistance, polarisationIndex));
    }

    /**
     * Returns a new list holding the same TestResult objects, so adding or removing entries in it
     * leaves the session's list untouched.
     */
    public ArrayList<TestResult> getResults() {
        ArrayList<TestResult> rets = new ArrayList<>();
        for (TestResult testResult : results) {
            rets.add(testResult);
        }
        return rets;
    }

    public void setSerial(String serial) {
        this.serial = serial; }

    public String getSerial() {
        return serial; }

    void setDate(String date) {
        this.date = date; }

    String getDate() {
        return date; }

    void setTestNumber(String testNumber) {
        this.testNumber = testNumber; }

    /**
     * The date field is expected as year_month_day_time split by underscores; with pieces yyyy,
     * mm, dd and hhmm this gives "dd/mm/yyyy hh:mm". Any time piece that is not four characters is
     * read as one hour digit and two minute digits, so "930" becomes "9:30". With fewer than four
     * pieces the raw field is returned unchanged.
     */
    String getDisplayDateTime() {
        String[] cols = date.split("_");
        if (cols.length >= 4) {
            String date = cols[2] + "/" + cols[1] + "/" + cols[0];
            String time;
            if (cols[3].length() == 4) {
                time = cols[3].substring(0, 2) + ":" + cols[3].substring(2, 4);
            } else {
                time = cols[3].substring(0,1) + ":" + cols[3].substring(1, 3);
            }
            return date + " " + time;
        }
        return date;
    }

    public void setDai(String dai) {
        this.dai = dai; }

    /**
     * deleteRecord rebuilds the same base name from a table name, so the two must stay in step;
     * for example testNumber "7" and date "a_b_c_d" give "7abcd.jpg".
     */
    File getJpgFile() {
        // File name is testNumber plus date without underscores.
        return new File(resultsDir + "/" + testNumber + date.replace("_", "") + ".jpg");
    }

    public void setPi(String pi) {
        this.pi = pi; }

    File get3gpFile() {
        return new File(resultsDir + "/" + testNumber + date.replace("_", "") + ".3gp");
    }

    public void setSvt(String svt) {
        this.svt = svt; }

    String getTestNumber() { return testNumber; }

    void setCapacitance(String capacitance) {
        this.capacitance = capacitance; }

    public String getDai() { return dai; }

    public void setGpsLatitude(String gpsLatitude) {
        this.gpsLatitude = gpsLatitude; }

    public String getPi() { return pi; }

    public void setGpsLongitude(String gpsLongitude) {
        this.gpsLongitude = gpsLongitude; }

    public String getSvt() { return svt; }

    void setGpsAltitude(String gpsAltitude) {
        this.gpsAltitude = gpsAltitude; }

    public String getCapacitance() { return capacitance; }

    public void setGpsAccuracy(String gpsAccuracy) {
        this.gpsAccuracy = gpsAccuracy; }

    public String getGpsLatitude() { return gpsLatitude; }

    void deleteRecord(String rowName) {
        // For a record other than the open one, the file names are derived from the table name
        if (!rowName.equals(tableName)) {
            // A table name is model_serial_testNumber_date, so joining the pieces from index 2
            // onward drops model and serial and rebuilds testNumber plus the date without
            // underscores, e.g. "M_S_7_a_b_c_d" gives "7abcd". This only lines up when model and
            // serial contain no underscore.
            String[] cols = rowName.split("_");
            String name = "";
            for (int i = 2; i < cols.length; i++) {
                name += cols[i];
            }
            File file = new File(resultsDir + "/" + name + ".3gp");
            if (file.exists()) {
                file.delete();
            }
        } else {
            // For the open record the session's own fields give the same name directly.
            File file = get3gpFile();
            if (file.exists()) {
                file.delete();
            }
        }
        if (!rowName.equals(tableName)) {
            String[] cols = rowName.split("_");
            String name = "";
            for (int i = 2; i < cols.length; i++) {
                name += cols[i];
            }
            File file = new File(resultsDir + "/" + name + ".jpg");
            if (file.exists()) {
                file.delete();
            }
        } else {
            File file = getJpgFile();
            if (file.exists()) {
                file.delete();
            }
        }
        // The table is dropped after both media files, whatever the file deletes returned.
        SQLiteDatabase db = database.getWritableDatabase();
        database.dropTable(db, rowName);
        // Only removing the record that is currently loaded or saved asks the activity to reset
        // its screen; the session fields themselves are left as they were.
        if (rowName.equals(tableName)) {
            MD10KVx app = (MD10KVx)activity;
            app.resetUi();
        }
    }

    public String getGpsLongitude() { return gpsLongitude; }

    void loadRecord(String rowName) {
        try {
            // tableName is set before the query, so it names this table even if reading fails, and
            // later saveGpsData calls write to it.
            tableName = rowName;
            SQLiteDatabase db = database.getReadableDatabase();
            String query = "SELECT * FROM " + tableName;
            Cursor cursor = db.rawQuery(query, null);
            // Only the results are cleared; a header tag missing from the table leaves the
            // previous value of its field in place.
            results.clear();
            if (cursor.moveToFirst()) {
                while (!cursor.isAfterLast()) {
                    // Reads are positional and assume the table's columns run DESCRIPTION, then
                    // COL_A to COL_D, the columns saveRecord fills.
                    String description = cursor.getString(0);
                    String value0 = cursor.getString(1);
                    String value1 = cursor.getString(2);
                    String value2 = cursor.getString(3);
                    String value3 = cursor.getString(4);
                    if (description.equals("MODEL")) {
                        model = value0;
                    } else if (description.equals("SERIAL")) {
                        serial = value0;
                    } else if (description.equals("TEST_NUMBER")) {
                        testNumber = value0;
                    } else if (description.equals("DATE")) {
                        date = value0;
                    } else if (description.equals("DAI")) {
                        dai = value0;
                    } else if (description.equals("PI")) {
                        pi = value0;
                    } else if (description.equals("SVT")) {
                        svt = value0;
                    } else if (description.equals("CAPACITANCE")) {
                        capacitance = value0;
                    } else if (description.equals("GPS_LATITUDE")) {
                        gpsLatitude = value0;
                    } else if (description.equals("GPS_LONGITUDE")) {
                        gpsLongitude = value0;
                    } else if (description.equals("GPS_ALTITUDE")) {
                        gpsAltitude = value0;
                    } else if (description.equals("GPS_ACCURACY")) {
                        gpsAccuracy = value0;
                    } else if (description.equals("RESULT")) {
                        // RESULT rows are appended in cursor order, each carrying all four values.
                        results.add(new TestResult(value0, value1, value2, value3));
                    }
                    cursor.moveToNext();
                }
            }
            cursor.close();
        } catch(Exception e) {
            Log.e("TEST", e.toString());
        }
    }

    public String getGpsAltitude() { return gpsAltitude; }

    /**
     * The unit is added only to a non-empty value, so a missing altitude stays an empty string.
     */
    String getAltitudeText() {
        if (!gpsAltitude.equals("")) {
            return gpsAltitude + " m";
        }
        return gpsAltitude;
    }

    public String getGpsAccuracy() { return gpsAccuracy; }

    String getAccuracyText() {
        if (!gpsAccuracy.equals("")) {
            return "\u00B1" + gpsAccuracy + " m";
        }
        return gpsAccuracy;
    }

    List<ExtendedRecord> listRecords() {
        try {
            List<ExtendedRecord> records = new ArrayList<>();
            SQLiteDatabase db = database.getReadableDatabase();
            // sqlite_master lists every table in the database; names containing "metadata" are
            // skipped, such as Android's android_metadata table, and every other table is taken as
            // a saved record.
            String query = "SELECT name FROM sqlite_master WHERE type='table'";
            Cursor cursor = db.rawQuery(query, null);
            if (cursor.moveToFirst()) {
                while (!cursor.isAfterLast()) {
                    String recordName = cursor.getString(0);
                    if (!recordName.contains("metadata")) {
                        ExtendedRecord extendedRecord = new ExtendedRecord();
                        // Names are split as model, serial, test number, then the date's year,
                        // month, day and time, so at least seven pieces are needed;
                        // "M_S_7_yyyy_mm_dd_930" yields date "dd/mm/yyyy" and time "9:30".
                        String[] cols = recordName.split("_");
                        extendedRecord.tableName = recordName;
                        extendedRecord.model = cols[0];
                        extendedRecord.serial = cols[1];
                        extendedRecord.testNumber = cols[2];
                        extendedRecord.date = cols[5] + "/" + cols[4] + "/" + cols[3];
                        String time;
                        if (cols[6].length() == 4) {
                            time = cols[6].substring(0, 2) + ":" + cols[6].substring(2, 4);
                        }
                        else {
                            time = cols[6].substring(0,1) + ":" + cols[6].substring(1, 3);
                        }
                        extendedRecord.time = time;
                        records.add(extendedRecord);
                    }
                    cursor.moveToNext();
                }
            }
            cursor.close();
            return records;
        } catch(Exception e) {
            return null;
        }
    }

    /**
     * Model and serial are kept, so the next test starts with the same instrument identity;
     * tableName becomes empty, which disables saveGpsData until the next save or load.
     */
    void clear() {
        tableName = "";
        date = "";
        testNumber = "";
        dai = "";
        pi = "";
        svt = "";
        capacitance = "";
        gpsLatitude = "";
        gpsLongitude = "";
        gpsAltitude = "";
        gpsAccuracy = "";
        results.clear();
    }

    void saveGpsData() {
        try {
            // Without a saved or loaded table there is nowhere to write, so it returns silently.
            if (tableName.equals("")) { return; }
            SQLiteDatabase db = database.getWritableDatabase();
            db.beginTransaction();
            try {
            ContentValues cv;
            cv = new ContentValues();
            cv.put(COLUMN_DESCRIPTION, "GPS_LATITUDE");
            cv.put(COLUMN_VALUE_1, gpsLatitude);
            // CONFLICT_REPLACE replaces an existing row only when the insert breaks a uniqueness
            // constraint of the table; otherwise another row is added.
            db.insertWithOnConflict(
                    tableName, null, cv, SQLiteDatabase.CONFLICT_REPLACE);
            cv = new ContentValues();
            cv.put(COLUMN_DESCRIPTION, "GPS_LONGITUDE");
            cv.put(COLUMN_VALUE_1, gpsLongitude);
            db.insertWithOnConflict(
                    tableName, null, cv, SQLiteDatabase.CONFLICT_REPLACE);
            cv = new ContentValues();
            cv.put(COLUMN_DESCRIPTION, "GPS_ALTITUDE");
            cv.put(COLUMN_VALUE_1, gpsAltitude);
            db.insertWithOnConflict(
                    tableName, null, cv, SQLiteDatabase.CONFLICT_REPLACE);
            cv = new ContentValues();
            cv.put(COLUMN_DESCRIPTION, "GPS_ACCURACY");
            cv.put(COLUMN_VALUE_1, gpsAccuracy);
            db.insertWithOnConflict(
                    tableName, null, cv, SQLiteDatabase.CONFLICT_REPLACE);
            Log.e(logTag, "END SAVING");
            db.setTransactionSuccessful();
            } finally {
                // endTransaction runs even when an insert throws, so no transaction stays open on
                // this connection.
                db.endTransaction();
            }
        } catch (Exception e) {
            Log.e(logTag, e.toString());
        }
    }

    void saveRecord() {
        try {
            // The date already contains underscores, so the name splits into the seven pieces
            // listRecords and deleteRecord expect; model "M", serial "S", test "7" and date
            // "yyyy_mm_dd_930" give "M_S_7_yyyy_mm_dd_930".
            tableName = model + "_" + serial + "_" + testNumber + "_" + date;
            Log.e(logTag, "START SAVING");
            Log.e(logTag, tableName);
            SQLiteDatabase db = database.getWritableDatabase();
            // The table is created before the transaction starts; all row inserts below then run
            // inside one transaction.
            database.createTable(db, tableName);
            db.beginTransaction();
            ContentValues cv;
            cv = new ContentValues();
            cv.put(COLUMN_DESCRIPTION, "MODEL");
            cv.put(COLUMN_VALUE_1, model);
            db.insertWithOnConflict(
                    tableName, null, cv, SQLiteDatabase.CONFLICT_REPLACE);
            cv = new ContentValues();
            cv.put(COLUMN_DESCRIPTION, "SERIAL");
            cv.put(COLUMN_VALUE_1, serial);
            db.insertWithOnConflict(
                    tableName, null, cv, SQLiteDatabase.CONFLICT_REPLACE);
            cv = new ContentValues();
            cv.put(COLUMN_DESCRIPTION, "DATE");
            cv.put(COLUMN_VALUE_1, date);
            db.insertWithOnConflict(
                    tableName, null, cv, SQLiteDatabase.CONFLICT_REPLACE);
            cv = new ContentValues();
            cv.put(COLUMN_DESCRIPTION, "TEST_NUMBER");
            cv.put(COLUMN_VALUE_1, testNumber);
            db.insertWithOnConflict(
                    tableName, null, cv, SQLiteDatabase.CONFLICT_REPLACE);
            cv = new ContentValues();
            cv.put(COLUMN_DESCRIPTION, "DAI");
            cv.put(COLUMN_VALUE_1, dai);
            db.insertWithOnConflict(
                    tableName, null, cv, SQLiteDatabase.CONFLICT_REPLACE);
            cv = new ContentValues();
            cv.put(COLUMN_DESCRIPTION, "PI");
            cv.put(COLUMN_VALUE_1, pi);
            db.insertWithOnConflict(
                    tableName, null, cv, SQLiteDatabase.CONFLICT_REPLACE);
            cv = new ContentValues();
            cv.put(COLUMN_DESCRIPTION, "SVT");
            cv.put(COLUMN_VALUE_1, svt);
            db.insertWithOnConflict(
                    tableName, null, cv, SQLiteDatabase.CONFLICT_REPLACE);
            cv = new ContentValues();
            cv.put(COLUMN_DESCRIPTION, "CAPACITANCE");
            cv.put(COLUMN_VALUE_1, capacitance);
            db.insertWithOnConflict(
                    tableName, null, cv, SQLiteDatabase.CONFLICT_REPLACE);
            cv = new ContentValues();
            cv.put(COLUMN_DESCRIPTION, "GPS_LATITUDE");
            cv.put(COLUMN_VALUE_1, gpsLatitude);
            db.insertWithOnConflict(
                    tableName, null, cv, SQLiteDatabase.CONFLICT_REPLACE);
            cv = new ContentValues();
            cv.put(COLUMN_DESCRIPTION, "GPS_LONGITUDE");
            cv.put(COLUMN_VALUE_1, gpsLongitude);
            db.insertWithOnConflict(
                    tableName, null, cv, SQLiteDatabase.CONFLICT_REPLACE);
            cv = new ContentValues();
            cv.put(COLUMN_DESCRIPTION, "GPS_ALTITUDE");
            cv.put(COLUMN_VALUE_1, gpsAltitude);
            db.insertWithOnConflict(
                    tableName, null, cv, SQLiteDatabase.CONFLICT_REPLACE);
            cv = new ContentValues();
            cv.put(COLUMN_DESCRIPTION, "GPS_ACCURACY");
            cv.put(COLUMN_VALUE_1, gpsAccuracy);
            db.insertWithOnConflict(
                    tableName, null, cv, SQLiteDatabase.CONFLICT_REPLACE);
            // Each result becomes its own RESULT row with first to fourth in COL_A to COL_D, the
            // order loadRecord reads back.
            for (int i = 0, l = results.size(); i < l; ++i) {
                cv = new ContentValues();
                cv.put(COLUMN_DESCRIPTION, "RESULT");
                cv.put(COLUMN_VALUE_1, results.get(i).getFirst());
                cv.put(COLUMN_VALUE_2, results.get(i).getSecond());
                cv.put(COLUMN_VALUE_3, results.get(i).getThird());
                cv.put(COLUMN_VALUE_4, results.get(i).getFourth());
                db.insertWithOnConflict(
                        tableName, null, cv, SQLiteDatabase.CONFLICT_REPLACE);
            }
            Log.e(logTag, "END SAVING");
            // Marking success commits the inserts when endTransaction runs; it is reached only
            // when no insert threw.
            db.setTransactionSuccessful();
            db.endTransaction();
        } catch (Exception e) {
            Log.e(logTag, e.toString());
        }
    }

    /**
     * Four strings per measurement; addResult passes them as test voltage, test time, resistance
     * and polarisation index, while rows read from the database fill them from COL_A to COL_D.
     */
    public class TestResult {
        private String first;
        private String second;
        private String third;
        private String fourth;

        TestResult(String first, String second, String third, String fourth) {
            this.first = first;
            this.second = second;
            this.third = third;
            this.fourth = fourth;
        }

        public String getFirst() { return first; }
        public String getSecond() { return second; }
        public String getThird() { return third; }
        public String getFourth() { return fourth; }
    }
}
