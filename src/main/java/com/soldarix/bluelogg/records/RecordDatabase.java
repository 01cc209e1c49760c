package com.soldarix.bluelogg.records;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.Environment;
import android.util.Log;

import com.soldarix.meter.display.Measurement;
import com.soldarix.meter.display.Shot;
import com.soldarix.meter.display.Survey;
import com.sourcetronic.remote.R;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Objects;

/**
 * Opens the record database and keeps the per-model file directories; records map to Survey,
 * TESTS rows to Shot and MEASURES rows to Measurement.
 */
public final class RecordDatabase extends SQLiteOpenHelper {

    private String logTag = "Database";
    private String storagePath = Environment.getExternalStorageDirectory().toString();

    private File rootDir;
    private File recordDir;
    private File tempDir;

    private String fileNamePrefix;

    /**
     * constructor required by an SQLite Database
     * @param context the application context used to access resources
     */
    public RecordDatabase(Context context, String deviceModel, String filePrefix) {
        // Schema version 1 with empty onCreate and onUpgrade, so the tables are created by
        // createTables on every construction instead of by the helper callbacks.
        super(context, DatabaseNames.DATABASE_NAME, null, 1);
        // Tables are created before directories are prepared, so a storage failure does not
        // prevent database use; a failing SQL statement here throws out of the constructor.
        createTables();
        prepareDirectories(context, deviceModel);
        fileNamePrefix = filePrefix;
    }

    /**
     * create absent tables
     */
    private void createTables()
    {
        // Opening the writable database here also creates the database file on first use.
        SQLiteDatabase db = this.getWritableDatabase();

        // CREATE TABLE IF NOT EXISTS makes this safe to run on every start; an existing table
        // keeps its old columns even if this definition changes.
        db.execSQL("CREATE TABLE IF NOT EXISTS RECORDS (\n" +
                        "\tRECORD_ID INTEGER PRIMARY KEY AUTOINCREMENT, \n" +
                        "\tNAME TEXT   , \n" +
                        "\tDEVICE_ID INTEGER, \n" +
                        "\tMODEL TEXT   , \n" +
                        "\tSERIAL TEXT   , \n" +
                        "\tPREFFIX INTEGER, \n" +
                        "\tHARDWARE INTEGER, \n" +
                        "\tFIRMWARE INTEGER, \n" +
                        "\tLAST_CHANGE DATETIME, \n" +
                        "\tLONGITUDE REAL, \n" +
                        "\tLATITUDE REAL, \n" +
                        "\tALTITUDE REAL, \n" +
                        "\tACCURACY REAL  \n" +
                ");"
        );

        // The cursor reads in loadTests rely on this column order: TEST_ID, NUMBER, DATE, MODE,
        // HAS_TIMER, TIMER, HAS_BSG.
        db.execSQL("CREATE TABLE IF NOT EXISTS TESTS (\n" +
                        "\tTEST_ID INTEGER PRIMARY KEY AUTOINCREMENT, \n" +
                        "\tNUMBER INTEGER, \n" +
                        "\tDATE DATETIME, \n" +
                        "\tMODE INTEGER, \n" +
                        "\tHAS_TIMER INTEGER, \n" +
                        "\tTIMER INTEGER, \n" +
                        "\tHAS_BSG INTEGER, \n" +
                        "\tRECORD_ID INTEGER, \n" +
                        "\tFOREIGN KEY (RECORD_ID) " +
                        "\tREFERENCES RECORDS ( RECORD_ID) ON DELETE CASCADE );"
        );

        // The cursor reads in loadMeasures rely on this column order: MEASURE_ID, ELAPSED, OHM,
        // AMP, LOOP, STATUS.
        db.execSQL("CREATE TABLE IF NOT EXISTS MEASURES (\n" +
                        "\tMEASURE_ID INTEGER PRIMARY KEY AUTOINCREMENT, \n" +
                        "\tELAPSED INTEGER, \n" +
                        "\tOHM REAL, \n" +
                        "\tAMP REAL, \n" +
                        "\tLOOP REAL, \n" +
                        "\tSTATUS INTEGER, \n" +
                        "\tTEST_ID INTEGER, \n" +
                        "\tFOREIGN KEY (TEST_ID) " +
                        "\tREFERENCES TESTS ( TEST_ID) ON DELETE CASCADE );"
        );

        db.execSQL("PRAGMA foreign_keys=ON");
    }

    public void onCreate(SQLiteDatabase db)
    {
    }

    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion)
    {
    }


    /**
     * verify that the external storage is available for read and write
     * @return true if external storage is available
     */
    private boolean isStorageMounted(){
        return (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()));
    }


    /**
     * prepare directories for records files
     */
    public boolean prepareDirectories(Context context, String deviceModel){
        // When storage is not mounted the directory fields stay null, and getRecordDir, getTempDir
        // and the file getters depend on them.
        if(isStorageMounted()){
            rootDir = new File(storagePath + "/" + context.getResources().getString(R.string.company));
            if(!rootDir.exists()){
                rootDir.mkdir();
            }
            // Layout is <external storage>/<company string>/<model>/temp; mkdir creates only
            // one level, so rootDir must exist before recordDir.
            recordDir = new File(storagePath + "/" + context.getResources().getString(R.string.company) + "/" + deviceModel);
            tempDir = new File(recordDir + "/temp");
            if(!recordDir.exists()){
                recordDir.mkdir();
            }
            if(!tempDir.exists()){
                tempDir.mkdir();
            }
            // Success is judged by the model directory alone; a failed temp directory does not
            // make this return false.
            return recordDir.exists();
        } else {
            return false;
        }
    }


    /**
     * get the electrical test list of the specified record
     * @param recordId the registered record identification
     * @return an ArrayList of Shot
     */
    private ArrayList<Shot> loadTests(int recordId) {

        // Any failure, including a DATE that is not a number, makes the whole list null instead of
        // partially filled.
        try {

            ArrayList<Shot> tests = new ArrayList<>();
            Shot test;
            String sql = "SELECT * FROM TESTS WHERE RECORD_ID=?";
            String[] paramsSelect = { "" + recordId };

            SQLiteDatabase db = getReadableDatabase();
            Cursor tests_cursor = db.rawQuery(sql, paramsSelect);

            if (tests_cursor.moveToFirst()) {

                while (!tests_cursor.isAfterLast()) {

                    test = new Shot();

                    test.setId(tests_cursor.getInt(0));
                    test.setTestNumber(tests_cursor.getInt(1));
                    // DATE holds milliseconds since the epoch, as written by saveRecord; it is
                    // read as text and parsed, so a null DATE throws here.
                    long datemili = Long.parseLong(tests_cursor.getString(2));
                    test.setDate(new Date(datemili));
                    test.setMode(tests_cursor.getInt(3));
                    // Flags are stored as 1 or 0; any other value reads as false.
                    test.setTimerEnabled((tests_cursor.getInt(4)) == 1);
                    test.setTimer(tests_cursor.getInt(5));
                    test.setBsgEnabled((tests_cursor.getInt(6)) == 1);

                    tests.add(test);

                    tests_cursor.moveToNext();
                }
            }

            // Measures are loaded after the tests cursor is closed, so only one cursor is open at
            // a time.
            tests_cursor.close();

            for(Shot t: tests) {
                //load measures from table
                t.setReadings(loadMeasures(t.getId()));
            }

            return tests;

        } catch (Exception e) {
            return null;
        }
    }


    /**
     * get the measures of an electrical test
     * @param testId the electrical test identification
     * @return an ArrayList of Measurement
     */
    private ArrayList<Measurement> loadMeasures(int testId) {
        try {

            ArrayList<Measurement> measures = new ArrayList<Measurement>();
            Measurement meas;

            String sql = "SELECT * FROM MEASURES WHERE TEST_ID=?";
            String[] paramsSelect = { "" + testId };

            SQLiteDatabase db = getReadableDatabase();
            Cursor measures_cursor = db.rawQuery(sql, paramsSelect);

            if (measures_cursor.moveToFirst()) {

                while (!measures_cursor.isAfterLast()) {

                    meas = new Measurement();

                    // Column 0 is MEASURE_ID; saveRecord treats a negative id as "not yet
                    // stored", so this read makes the measurement count as stored.
                    meas.setId(measures_cursor.getInt(0));
                    meas.setElapsedSeconds(measures_cursor.getInt(1));
                    meas.setResistance(measures_cursor.getDouble(2));
                    meas.setCurrent(measures_cursor.getDouble(3));
                    meas.setLoopCurrent(measures_cursor.getDouble(4));
                    meas.setStatus(measures_cursor.getInt(5));

                    measures.add(meas);

                    measures_cursor.moveToNext();
                }

            }

            measures_cursor.close();

            return measures;

        } catch (Exception e) {
            return null;
        }
    }


    /**
     * get the summary data of registered surveys
     * @return an ArrayList of RecordSummary
     */
    List<RecordSummary> loadRecords() {

        try {

            RecordSummary sum;
            List<RecordSummary> list = new ArrayList<>();

            SQLiteDatabase db = getReadableDatabase();
            // Returns every record with no ordering clause, so list order is whatever SQLite
            // returns.
            Cursor query_cursor = db.query("RECORDS", new String[]{"RECORD_ID", "NAME", "LAST_CHANGE"}, null, null, null, null, null);

            if (query_cursor.moveToFirst()) {

                while (!query_cursor.isAfterLast()) {

                    int rec_id = query_cursor.getInt(0);
                    String surveyor = query_cursor.getString(1);
                    // LAST_CHANGE holds epoch milliseconds; a null or non-numeric value makes the
                    // whole load return null.
                    long datemili = Long.parseLong(query_cursor.getString(2));
                    Date last = new Date(datemili);

                    sum = new RecordSummary();
                    sum.id = rec_id;
                    sum.name = surveyor;
                    sum.lastChange = last;
                    list.add(sum);

                    query_cursor.moveToNext();
                }
            }

            query_cursor.close();

            return list;

        } catch (Exception e) {
            return null;
        }

    }


    /**
     * define the name of the SQLite database
     */
    public abstract static class DatabaseNames {
        /**
         * The file name is fixed when the class is first loaded, from the meter model and serial
         * at that time; a later change of meter does not switch databases in this
         * process.
         */
        static final String DATABASE_NAME = MainController.deviceModel + "_" + MainController.deviceSerial + "_REGISTERS.db";
    }


    /**
     * delete the record from the database
     * @param recordId the survey identification
     */
    void deleteRecord(int recordId) {
        try{
            SQLiteDatabase db = getWritableDatabase();
            // deleting all records in table TESTS / MEASURES is automatic if using ON DELETE CASCADE clause
            db.delete("RECORDS","RECORD_ID=?", new String[]{"" + recordId});
            // Files are removed even when no row matched the id.
            deleteRecordFiles(recordId);
        }catch (Exception ex){
            // requireNonNull throws if the exception has no message, and that exception escapes
            // this catch.
            Log.e(logTag,Objects.requireNonNull(ex.getMessage()));
        }

    }


    /**
     * persist a survey, inserting it when it has no id yet
     * @param surv the survey instance
     */
    void saveRecord(Survey surv) {

        SQLiteDatabase db = getWritableDatabase();
        // Record, test and measure inserts are committed together; if an exception escapes before
        // setTransactionSuccessful, the transaction is ended and rolled back.
        db.beginTransaction();
        try {

        ContentValues rcv = new ContentValues();

        // A positive code means the record already exists; only the timestamp and position fields
        // are rewritten, never the identity fields.
        if(surv.getCode() > 0){
            // ID means this is not a new entry
            rcv.put("LAST_CHANGE", (new Date()).getTime());
            rcv.put("LONGITUDE", surv.getLongitude());
            rcv.put("LATITUDE", surv.getLatitude());
            rcv.put("ALTITUDE", surv.getAltitude());
            rcv.put("ACCURACY", surv.getAccuracy());
            db.update("RECORDS",rcv,"RECORD_ID=?", new String[]{"" + surv.getCode()});
        } else{
            // no ID means we got a new entry
            rcv.put("NAME", surv.getSurveyor());
            rcv.put("DEVICE_ID", surv.getRank());
            rcv.put("MODEL", surv.getInstrument());
            rcv.put("SERIAL", surv.getRemark());
            rcv.put("PREFFIX", surv.getTripIndex());
            rcv.put("HARDWARE", surv.getUnit());
            rcv.put("FIRMWARE", surv.getMode());
            rcv.put("LAST_CHANGE", (new Date()).getTime());
            rcv.put("LONGITUDE", surv.getLongitude());
            rcv.put("LATITUDE", surv.getLatitude());
            rcv.put("ALTITUDE", surv.getAltitude());
            rcv.put("ACCURACY", surv.getAccuracy());
            // With CONFLICT_IGNORE a failed insert returns -1, which is stored as the code, and
            // the following tests are then written with RECORD_ID -1.
            int rec_id = (int) db.insertWithOnConflict("RECORDS", null, rcv, SQLiteDatabase.CONFLICT_IGNORE);
            surv.setCode(rec_id);
        }

        ArrayList<Shot> surv_tests = surv.getShots();

        for (Shot t: surv_tests) {

            // A negative id marks a shot not yet stored; stored shots are not updated,
            // but their new measurements are still inserted.
            if(t.getId() < 0){
                // no ID means this is a new Shot
                ContentValues tcv = new ContentValues();
                tcv.put("NUMBER", t.getTestNumber());
                tcv.put("DATE", t.getDate().getTime());
                tcv.put("MODE", t.getMode());
                tcv.put("HAS_TIMER", (t.isTimerEnabled() ? 1 : 0));
                tcv.put("TIMER", t.getTimer());
                tcv.put("HAS_BSG", (t.isBsgEnabled() ? 1 : 0));
                // Uses the code just set by an insert above, so new shots attach to a newly
                // created record.
                tcv.put("RECORD_ID", surv.getCode());
                int test_id = (int) db.insertWithOnConflict("TESTS", null, tcv, SQLiteDatabase.CONFLICT_IGNORE);
                t.setId(test_id);
            }

            ArrayList<Measurement> test_measures = t.getReadings();

            for ( Measurement m: test_measures) {

                if(m.getId() < 0){
                    // no ID means this is a new Measurement
                    ContentValues mcv = new ContentValues();
                    mcv.put("ELAPSED", m.getElapsedSeconds());
                    mcv.put("OHM", m.getResistance());
                    mcv.put("AMP", m.getCurrent());
                    mcv.put("LOOP", m.getLoopCurrent());
                    mcv.put("STATUS", m.getStatus());
                    // Relies on the shot id having been assigned above before its measures are
                    // inserted.
                    mcv.put("TEST_ID", t.getId());
                    // insert OR IGNORE a new measure
                    int measure_id = (int) db.insertWithOnConflict("MEASURES", null, mcv, SQLiteDatabase.CONFLICT_IGNORE);
                    // keep the generated primary key
                    m.setId(measure_id);
                }

            }

        }

        // Ending the transaction without this call rolls back every insert and update made since
        // beginTransaction.
        db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }

    }


    /**
     * fetch the stored record determined by recordId
     * @param recordId the survey identification
     * @return a Survey instance
     */
    Survey loadRecord(int recordId) {

        try{

            Survey record = new Survey();

            SQLiteDatabase db = getReadableDatabase();
            // query a single record from the RECORDS table - using the recordId parameter
            String qry = "SELECT * FROM RECORDS WHERE RECORD_ID=?";
            String[] paramsRecord = { "" + recordId };
            Cursor record_cursor = db.rawQuery(qry, paramsRecord);

            // If no row matches, the Survey keeps its default fields and is still returned with
            // shots loaded for its default code.
            if (record_cursor.moveToFirst()) {
                // assign attributes from the RECORDS table
                record.setCode(record_cursor.getInt(0));
                record.setSurveyor(record_cursor.getString(1));
                record.setRank(record_cursor.getInt(2));
                record.setInstrument(record_cursor.getString(3));
                record.setRemark(record_cursor.getString(4));
                record.setTripIndex(record_cursor.getInt(5));
                record.setUnit(record_cursor.getInt(6));
                record.setMode(record_cursor.getInt(7));
                // LAST_CHANGE is epoch milliseconds written by saveRecord.
                long datemili = Long.parseLong(record_cursor.getString(8));
                record.setDate(new Date(datemili));
                record.setLongitude(record_cursor.getDouble(9));
                record.setLatitude(record_cursor.getDouble(10));
                record.setAltitude(record_cursor.getDouble(11));
                record.setAccuracy(record_cursor.getDouble(12));
            }

            record_cursor.close();

            // assign collections to the record
            ArrayList<Shot> surv_tests = loadTests(record.getCode());
            record.setShots(surv_tests);

            return record;

        } catch (Exception e) {
            return null;
        }

    }


    /**
     * check if the record file directory exists or creates one
     * @return directory
     */
    public File getRecordDir() {
        // Throws NullPointerException when storage was not mounted during construction, since the
        // directories were never assigned.
        if(!rootDir.exists()){
            rootDir.mkdir();
        }
        if(!recordDir.exists()){
            recordDir.mkdir();
        }
        return recordDir;
    }


    /**
     * check if the temporary file directory exists or creates one
     * @return directory
     */
    File getTempDir() {
        if(!rootDir.exists()){
            rootDir.mkdir();
        }
        if(!recordDir.exists()){
            recordDir.mkdir();
        }
        if(!tempDir.exists()){
            tempDir.mkdir();
        }
        return tempDir;
    }


    /**
     * delete additional files of the record
     * @param recordId the survey id
     */
    private void deleteRecordFiles(int recordId) {

        // check if the file directory exists
        if (recordDir != null && recordDir.listFiles()!= null) {
            // delete files with same record id

            for (File f : Objects.requireNonNull(recordDir.listFiles())) {
                // Matching is by substring ending in "_", so record 1 does not match the files of
                // record 12, 13 and so on.
                if (f.getName().contains(fileNamePrefix + "_ID" + recordId + "_")) {
                    f.delete();
                }
            }
        }
    }


    /**
     * get file for photo
     * @param recordId the survey id
     * @return a File instance
     */
    public File getPhotoFile(int recordId) {
        // Name pattern <prefix>_ID<recordId>_.jpg, for example prefix "A" and id 7 give
        // "A_ID7_.jpg"; deleteRecordFiles finds it by the same "_ID" part.
        String name = fileNamePrefix + "_ID" + recordId + ("_.jpg");

        return new File(recordDir, name);
    }


    /**
     * get a file for annotation audio
     * @param recordId the survey id
     * @return a File instance
     */
    public File getAnnotationFile(int recordId) {
        String name = fileNamePrefix + "_ID" + recordId + ("_annotation.3gp");

        return new File(recordDir, name);
    }


    /**
     * get file for map snapshot
     * @param recordId the survey id
     * @return a File instance
     */
    public File getMapSnapshotFile(int recordId) {
        String fname = fileNamePrefix + "_ID" + recordId + ("__map_snapshot.jpg");

        return new File(recordDir, fname);
    }
}
