/*
 * Stores each test session in its own SQLite table, named "ID" plus the session's millisecond
 * timestamp, as rows keyed by a DESCRIPTION tag, and keeps a FILE_LIST table with one index row
 * per saved session under that same timestamp. saveTest writes the session table and then calls
 * saveFileEntry for the index row. loadTest maps the tagged rows back onto a TestSession,
 * getFileList formats the index for display, and deleteTest removes the table, the index row and
 * related files together. The class also manages a company/subject/temp directory tree on external
 * storage and builds per-session file names from the subject id and timestamp.
 */
package com.soldarix.bluelogg.chart;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.Environment;
import android.util.Log;

import com.soldarix.b.session.Measurement;
import com.soldarix.b.session.TestSession;
import com.soldarix.b.session.ValueFormatter;
import com.sourcetronic.remote.R;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Observer;

/**
 * Encapsulate database access
 */
public final class DatabaseHelper extends SQLiteOpenHelper {

    /**
     * Tag used for every error this class logs.
     */
    private String logTag = "Database";
    /**
     * Used only by getFileList, to turn stored millisecond dates into display text.
     */
    private ValueFormatter formatter;

    /**
     * companyDir is the external root plus the company string resource, sessionDir is a child
     * named after the subject name, and tempDir is "temp" inside sessionDir; all stay null if
     * storage was not mounted when the constructor ran.
     */
    private File companyDir, sessionDir, tempDir;
    /**
     * Read once, when the object is built.
     */
    private String externalRoot = Environment.getExternalStorageDirectory().toString();
    /**
     * Copied into every TestSession that loadTest creates.
     */
    private String subjectName;
    private String subjectId;

    /**
     * initDirectories runs before the fields are set, using the name argument directly.
     * createFileListTable opens a writable database, so building this object touches disk. Version
     * 2 is passed, but onCreate and onUpgrade do nothing, so every table is created on demand.
     */
    public DatabaseHelper(Context context, String name, String id, String dbName) {
        super(context, dbName, null, 2);
        initDirectories(context, name);
        this.subjectName = name;
        this.subjectId = id;
        createFileListTable();
        formatter = new ValueFormatter();
    }

    /**
     * FILE_ID holds the same millisecond timestamp that names a session's table, which is how
     * deleteTest links the two. IF NOT EXISTS makes repeated construction harmless.
     */
    private void createFileListTable() {
        getWritableDatabase().execSQL("CREATE TABLE IF NOT EXISTS FILE_LIST (\n" +
                "\tFILE_ID INTEGER PRIMARY KEY, \n" +
                "\tGLOVE_SERIAL TEXT   , \n" +
                "\tTEST_NUMBER REAL   , \n" +
                "\tDATE INTEGER  \n" +
                ");");
    }

    /**
     * Deletes every file in sessionDir whose name contains subjectId_value, which covers the
     * image, annotation and map snapshot names built below; for example, subject "A7" with value
     * "1700" matches "A7_1700.jpg" and "A7_1700_annotation.3gp".
     */
    private void deleteFilesMatching(String subjectId, String value) {
        // listFiles returns null when the directory is missing or unreadable; returning early
        // avoids a NullPointerException in the loop.
        if(sessionDir.listFiles() == null){
            return;
        }
        for (File f : sessionDir.listFiles()) {
            if (f.getName().contains(subjectId + "_" + value)) {
                f.delete();
            }
        }
    }

    /**
     * Intentionally empty, because the schema is built lazily by createFileListTable and saveTest.
     */
    @Override
    public void onCreate(SQLiteDatabase sqLiteDatabase) {
    }

    @Override
    public void onUpgrade(SQLiteDatabase sqLiteDatabase, int i, int i1) {
    }

    /**
     * Only MEDIA_MOUNTED counts; a read-only mount reports a different state and yields false.
     */
    private boolean isExternalStorageMounted() {
        String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            return true;
        }
        return false;
    }

    /**
     * Rebuilds a session from table "ID"+tableName. Each row's DESCRIPTION picks the setter that
     * receives COL_A, or COL_A to COL_D for MEASURE rows, and unknown tags are skipped. The
     * session is always returned: it is ready when its type is negative, and also when any query
     * or parse fails, in which case it holds only the rows read before the failure.
     */
    TestSession loadTest(Observer observer, long tableName, String gloveSerial) {
        TestSession session = new TestSession(observer, subjectName, subjectId);
        Cursor c = null;
        try {
            // Set from the arguments first, so these values survive a missing table; DATE and
            // GLOVE_SERIAL rows later overwrite them.
            session.setTimestamp(tableName);
            session.setGloveSerial(gloveSerial);
            // A missing table makes rawQuery throw, which lands in the catch below.
            c = getReadableDatabase().rawQuery("SELECT * FROM ID" + tableName, null);
            if (c.getCount() > 0 && c.moveToFirst()) {
                while (!c.isAfterLast()) {
                    // Column 0 is DESCRIPTION and columns 1 to 4 are COL_A to COL_D; COL_E is not
                    // read.
                    String description = c.getString(0);
                    String value0 = c.getString(1);
                    String value1 = c.getString(2);
                    String value2 = c.getString(3);
                    String value3 = c.getString(4);
                    switch (description) {
                        case "MODEL":
                            session.setModelName(value0);
                            break;
                        case "SERIAL":
                            session.setSerialNumber(value0);
                            break;
                        case "MEMORY_MAP":
                            // Values are stored as text, and parseInt on null would throw, so
                            // absent values leave the session field untouched.
                            if (value0 != null) {
                                session.setStatus(Integer.parseInt(value0));
                            }
                            break;
                        case "HARDWARE":
                            if (value0 != null) {
                                session.setMinorVersion(Integer.parseInt(value0));
                            }
                        case "FIRMWARE":
                            if (value0 != null) {
                                session.setPatchVersion(Integer.parseInt(value0));
                            }
                            break;
                        case "TEST_NUMBER":
                            // Unlike the cases above, there is no null check: a null or
                            // non-numeric value throws and sends control to the catch, so later
                            // rows are never read.
                            session.setType(Integer.parseInt(value0));
                            break;
                        case "DATE":
                            Date tmp = new Date();
                            // saveTest stores DATE as a millisecond count written as a string.
                            tmp.setTime(Long.parseLong(value0));
                            session.setTimestamp(tmp);
                            break;
                        case "OP_MODE":
                            session.setTestMode(Integer.parseInt(value0));
                            break;
                        case "GLOVE_SERIAL":
                            session.setGloveSerial(value0);
                            break;
                        case "GLOVE_CLASS":
                            session.setGloveClass(Integer.parseInt(value0));
                            break;
                        case "RESULT":
                            session.setResult(Integer.parseInt(value0));
                            break;
                        case "GPS_LATITUDE":
                            session.setLatitude(Double.parseDouble(value0));
                            break;
                        case "GPS_LONGITUDE":
                            session.setLongitude(Double.parseDouble(value0));
                            break;
                        case "GPS_ALTITUDE":
                            session.setAltitude(Double.parseDouble(value0));
                            break;
                        case "GPS_ACCURACY":
                            session.setAccuracy(Double.parseDouble(value0));
                            break;
                        // One MEASURE row per measurement, added to the session in the order the
                        // cursor returns them.
                        case "MEASURE":
                            Measurement m = new Measurement();
                            m.setCycleCount(Integer.parseInt(value0));
                            m.setLeakageCurrent(Double.parseDouble(value1));
                            m.setBreakdownVoltage(Double.parseDouble(value2));
                            m.setSampleIndex((Integer.parseInt(value3)));
                            session.addMeasurement(m);
                            break;
                    }
                    c.moveToNext();
                }
            }
            c.close();
            // A negative type marks the session ready; any other type marks it not ready, matching
            // what saveTest leaves after saving.
            if (session.getType() < 0) {
                session.setReady(true);
            } else {
                session.setReady(false);
            }
            return session;
        } catch (Exception e) {
            if (c != null) {
                c.close();
            }
            Log.e(logTag, "ERROR: " + e.getMessage());
            // Reached on any parse or query failure, with the session returned as it stood at that
            // point.
            session.setReady(true);
            return session;
        }
    }

    /**
     * Recreates the company and then the session directory if either was removed since
     * construction; mkdir makes one level, so the parent goes first.
     */
    public File getSessionDir() {
        if (!companyDir.exists()) {
            companyDir.mkdir();
        }
        if (!sessionDir.exists()) {
            sessionDir.mkdir();
        }
        return sessionDir;
    }

    /**
     * Builds the image path only; the file is not created, and sessionDir is used without the
     * existence checks of getSessionDir.
     */
    public File getImageFile(String subjectId, String tstamp) {
        String fileName = subjectId + "_" + tstamp + ".jpg";
        File toReturn = new File(sessionDir, fileName);
        return toReturn;
    }

    /**
     * Reads the index in ascending DATE order. An empty table gives an empty list, but any
     * exception, such as a failed parse or format, returns null, so callers must check for it.
     */
    List<FileRecord> getFileList(int formatStyleDate, int formatStyleTime) {

        try {
            List<FileRecord> result = new ArrayList<>();

            Cursor c = getReadableDatabase().rawQuery("SELECT * FROM FILE_LIST ORDER BY DATE ;", null);
            if (c.moveToFirst()) {
                FileRecord rId;
                while (!c.isAfterLast()) {

                    rId = new FileRecord();
                    rId.fileId = c.getLong(0);
                    rId.gloveSerial = c.getString(1);
                    rId.testNumber = c.getInt(2);
                    // saveFileEntry writes DATE as millis or 0; the value is read as a string and
                    // parsed, so 0 formats as the epoch.
                    long tmp = Long.parseLong(c.getString(3));
                    rId.formattedDate = formatter.formatDate(new Date(tmp), formatStyleDate, formatStyleTime);

                    result.add(rId);

                    c.moveToNext();
                }
            }
            c.close();
            return result;
        } catch (Exception e) {
            Log.e(logTag, e.getMessage());
            return null;
        }
    }

    /**
     * The timestamp comes from getTimestamp2 when it is above -1, otherwise from the current time,
     * and names table "ID"+timestamp. If that table already exists, the method returns without
     * writing anything, including the index row. Otherwise it creates the table, inserts every row
     * in one transaction, and then writes the FILE_LIST entry.
     */
    public void saveTest(TestSession test) {
        long timestamp;
        if (test.getTimestamp2() > -1) {
            timestamp = test.getTimestamp2();
        } else {
            timestamp = new Date().getTime();
        }

        String tableName = "ID" + timestamp;
        final SQLiteDatabase db = getWritableDatabase();
        // Checks sqlite_master to see whether the session table already exists.
        Cursor c = db.rawQuery("SELECT * FROM sqlite_master WHERE type='table' AND name='" + tableName + "';", null);
        int counter = c.getCount();
        c.close();
        if (counter > 0) {
            return;
        }
        // There are six text columns, and COL_E is never written. The table has no key, so each
        // insert below adds a new row.
        db.execSQL("CREATE TABLE " + tableName +
                " (DESCRIPTION TEXT," +
                "COL_A TEXT," +
                "COL_B TEXT," +
                "COL_C TEXT," +
                "COL_D TEXT," +
                "COL_E TEXT )");

        db.beginTransaction();
        ContentValues cv = new ContentValues();
        cv.put("DESCRIPTION", "MODEL");
        cv.put("COL_A", test.getModelName());
        db.insertWithOnConflict(tableName, null, cv, SQLiteDatabase.CONFLICT_REPLACE);
        cv = new ContentValues();
        cv.put("DESCRIPTION", "SERIAL");
        cv.put("COL_A", test.getSerialNumber());
        db.insertWithOnConflict(tableName, null, cv, SQLiteDatabase.CONFLICT_REPLACE);
        cv = new ContentValues();
        cv.put("DESCRIPTION", "MEMORY_MAP");
        // Integer values go into TEXT columns and are stored as text, which is why loadTest parses
        // them back with Integer.parseInt.
        cv.put("COL_A", test.getStatus());
        db.insertWithOnConflict(tableName, null, cv, SQLiteDatabase.CONFLICT_REPLACE);
        cv = new ContentValues();
        cv.put("DESCRIPTION", "HARDWARE");
        cv.put("COL_A", test.getMinorVersion());
        db.insertWithOnConflict(tableName, null, cv, SQLiteDatabase.CONFLICT_REPLACE);
        cv = new ContentValues();
        cv.put("DESCRIPTION", "FIRMWARE");
        cv.put("COL_A", test.getPatchVersion());
        db.insertWithOnConflict(tableName, null, cv, SQLiteDatabase.CONFLICT_REPLACE);
        cv = new ContentValues();
        cv.put("DESCRIPTION", "TEST_NUMBER");
        cv.put("COL_A", test.getType());
        db.insertWithOnConflict(tableName, null, cv, SQLiteDatabase.CONFLICT_REPLACE);
        cv = new ContentValues();
        cv.put("DESCRIPTION", "DATE");
        // Stored as a millisecond string that loadTest's DATE case reads with Long.parseLong.
        cv.put("COL_A", "" + test.getTimestamp().getTime());
        db.insertWithOnConflict(tableName, null, cv, SQLiteDatabase.CONFLICT_REPLACE);
        cv = new ContentValues();
        cv.put("DESCRIPTION", "OP_MODE");
        cv.put("COL_A", test.getTestMode());
        db.insertWithOnConflict(tableName, null, cv, SQLiteDatabase.CONFLICT_REPLACE);
        cv = new ContentValues();
        cv.put("DESCRIPTION", "GLOVE_SERIAL");
        cv.put("COL_A", test.getGloveSerial());
        db.insertWithOnConflict(tableName, null, cv, SQLiteDatabase.CONFLICT_REPLACE);
        cv = new ContentValues();
        cv.put("DESCRIPTION", "GLOVE_CLASS");
        cv.put("COL_A", test.getGloveClass());
        db.insertWithOnConflict(tableName, null, cv, SQLiteDatabase.CONFLICT_REPLACE);

        //GPS  DATA SERIALIZATION FOLLOWS
        cv = new ContentValues();
        cv.put("DESCRIPTION", "GPS_ACCURACY");
        // Concatenating with "" turns the double into a string that loadTest reads back with
        // Double.parseDouble.
        cv.put("COL_A", test.getAccuracy() + "");
        db.insertWithOnConflict(tableName, null, cv, SQLiteDatabase.CONFLICT_REPLACE);
        cv = new ContentValues();
        cv.put("DESCRIPTION", "GPS_ALTITUDE");
        cv.put("COL_A", test.getAltitude() + "");
        db.insertWithOnConflict(tableName, null, cv, SQLiteDatabase.CONFLICT_REPLACE);
        cv = new ContentValues();
        cv.put("DESCRIPTION", "GPS_LATITUDE");
        cv.put("COL_A", test.getLatitude() + "");
        db.insertWithOnConflict(tableName, null, cv, SQLiteDatabase.CONFLICT_REPLACE);
        cv = new ContentValues();
        cv.put("DESCRIPTION", "GPS_LONGITUDE");
        cv.put("COL_A", test.getLongitude() + "");
        db.insertWithOnConflict(tableName, null, cv, SQLiteDatabase.CONFLICT_REPLACE);

        cv = new ContentValues();
        cv.put("DESCRIPTION", "RESULT");
        cv.put("COL_A", test.getResult());
        db.insertWithOnConflict(tableName, null, cv, SQLiteDatabase.CONFLICT_REPLACE);

        // GPS DATA SERIALIZATION ENDS HERE
        for (Measurement measure : test.getMeasurements()) {
            cv = new ContentValues();
            cv.put("DESCRIPTION", "MEASURE");
            cv.put("COL_A", measure.getCycleCount());
            cv.put("COL_B", measure.getLeakageCurrent());
            cv.put("COL_C", measure.getBreakdownVoltage());
            cv.put("COL_D", measure.getSampleIndex());
            db.insertWithOnConflict(tableName, null, cv, SQLiteDatabase.CONFLICT_REPLACE);
        }
        db.setTransactionSuccessful();
        db.endTransaction();
        // Puts the chosen timestamp on the session before saveFileEntry, which again picks its
        // timestamp from getTimestamp2 or the current time.
        test.setTimestamp(timestamp);
        test.setReady(false);
        saveFileEntry(test);
    }

    /**
     * Drops the session table, deletes the index row whose FILE_ID equals the timestamp, and
     * removes matching files, in that order. Any exception is swallowed, so a failure in one step
     * silently skips the steps after it.
     */
    void deleteTest(String subjectId, long timestamp) {
        try {
            SQLiteDatabase db = getWritableDatabase();
            db.execSQL("DROP TABLE IF EXISTS ID" + timestamp);
            String whereClause = "FILE_ID=" + timestamp + "";
            db.delete("FILE_LIST", whereClause, null);
            deleteFilesMatching(subjectId, "" + timestamp);
        } catch (Exception e) {
            // Failures are ignored
        }
    }

    /**
     * Returns false and leaves the directory fields unset when storage is not mounted. It creates
     * each level with mkdir, parent first, because mkdir does not create missing parents, and
     * reports whether sessionDir exists at the end.
     */
    public boolean initDirectories(Context context, String name) {
        if (!isExternalStorageMounted()) {
            return false;
        }
        companyDir = new File(externalRoot + "/"
                + context.getResources().getString(R.string.company));
        if (!companyDir.exists()) {
            companyDir.mkdir();
        }
        sessionDir = new File(externalRoot + "/"
                + context.getResources().getString(R.string.company) + "/" + name);
        // Built by string concatenation on sessionDir's path.
        tempDir = new File(sessionDir + "/" + "temp");
        if (!sessionDir.exists()) {
            sessionDir.mkdir();
        }
        if (!tempDir.exists()) {
            tempDir.mkdir();
        }
        return sessionDir.exists();
    }

    /**
     * Works like getSessionDir but also recreates the temp directory, keeping the same
     * parent-first order.
     */
    File getTempDir() {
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
     * Builds the path for an audio annotation file; the file is not created here.
     */
    File getAnnotationFile(String subjectId, String tstamp) {
        String fileName = subjectId + "_" + tstamp + "_annotation.3gp";
        File toReturn = new File(sessionDir, fileName);
        return toReturn;
    }

    /**
     * Writes the index row: FILE_ID is the timestamp chosen by the same rule as saveTest,
     * TEST_NUMBER comes from getType, and DATE is the session time in millis, or 0 when there is
     * none. FILE_ID is the primary key, so CONFLICT_REPLACE overwrites an existing entry for the
     * same timestamp.
     */
    public void saveFileEntry(TestSession test) {
        long timestamp;
        if (test.getTimestamp2() > -1) {
            timestamp = test.getTimestamp2();
        } else {
            timestamp = new Date().getTime();
        }
        test.setTimestamp(timestamp);
        final SQLiteDatabase db = getWritableDatabase();
        db.beginTransaction();
        ContentValues cv2 = new ContentValues();
        cv2.put("FILE_ID", timestamp);
        cv2.put("GLOVE_SERIAL", test.getGloveSerial());
        cv2.put("TEST_NUMBER", test.getType());
        if (test.getTimestamp() != null) {
            cv2.put("DATE", test.getTimestamp().getTime());
        } else {
            cv2.put("DATE", 0);
        }
        db.insertWithOnConflict("FILE_LIST", null, cv2, SQLiteDatabase.CONFLICT_REPLACE);
        db.setTransactionSuccessful();
        db.endTransaction();
    }

    /**
     * Builds the path for a map snapshot image; the file is not created here.
     */
    File getMapSnapshotFile(String subjectId, String tstamp) {
        String fileName = subjectId + "_" + tstamp + "_map_snapshot.jpg";
        File toReturn = new File(sessionDir, fileName);
        return toReturn;
    }


    /**
     * SERIALIZE GPS DATA USING UNUSED TEXT FIELDS
     *
     * @param test A TestSession object awaiting GPS data serialization
     */
    void saveGpsData(TestSession test) {
        // Adds four GPS rows to table "ID"+getTimestamp2, storing the values as numbers rather
        // than strings. loadTest applies rows one at a time, so when a tag appears more than once,
        // the row the cursor returns last takes effect.
        String tableName;
        try {
            tableName = "ID" + test.getTimestamp2();
            SQLiteDatabase db = getWritableDatabase();
            db.beginTransaction();
            try {
            ContentValues cv = new ContentValues();

            cv.put("DESCRIPTION", "GPS_LATITUDE");
            cv.put("COL_A", test.getLatitude());
            db.insertWithOnConflict(tableName, null, cv, SQLiteDatabase.CONFLICT_REPLACE);

            cv = new ContentValues();
            cv.put("DESCRIPTION", "GPS_LONGITUDE");
            cv.put("COL_A", test.getLongitude());
            db.insertWithOnConflict(tableName, null, cv, SQLiteDatabase.CONFLICT_REPLACE);

            cv = new ContentValues();
            cv.put("DESCRIPTION", "GPS_ALTITUDE");
            cv.put("COL_A", test.getAltitude());
            db.insertWithOnConflict(tableName, null, cv, SQLiteDatabase.CONFLICT_REPLACE);

            cv = new ContentValues();
            cv.put("DESCRIPTION", "GPS_ACCURACY");
            cv.put("COL_A", test.getAccuracy());
            db.insertWithOnConflict(tableName, null, cv, SQLiteDatabase.CONFLICT_REPLACE);

            db.setTransactionSuccessful();
            } finally {
                // endTransaction runs even when an insert throws, so the transaction is always closed.
                db.endTransaction();
            }


        } catch (Exception e) {
            // Exceptions from opening the database or from the transaction are logged here and not
            // rethrown.
            Log.e(logTag, e.getMessage());
        }
    }
}
