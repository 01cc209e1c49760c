/*
 * Stores measured objects, their tests and each test's measurements in three linked SQLite tables,
 * and keeps per-object files in a device folder on external storage. The constructor opens the
 * database, creates any missing table, then builds the folders. Tests point to an object through
 * OBJID and measurements to a test through INFOID; insertTest returns the INFOID that
 * insertMeasurement needs. Every read maps cursor columns by position, so column order in the
 * CREATE statements must match the indexes used in getAllObjects, getObject, getMeasurements and
 * getTests. Per-object file names are built from the zero-padded object id inside dataDir, which
 * initStorage sets.
 */
package com.soldarix.bluelogg.controller2;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.Environment;
import android.provider.BaseColumns;
import android.util.Log;

import com.soldarix.device.protocol.MeterState;
import com.soldarix.device.protocol.Reading;
import com.soldarix.device.protocol.Reading2;
import com.sourcetronic.remote.R;

import java.io.File;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Date;

public final class BlueLogDatabase extends SQLiteOpenHelper {

    /*
	 *  BlueLogDatabaseConfig
	 *  Model_Serial_REGISTERS.db
	 */
    public static abstract class DatabaseConfig implements BaseColumns
    {
        /**
         * For a model "A" and serial "123" this gives "A_123_REGISTERS.db", so each model and
         * serial pair gets its own database file.
         */
        final static String DATABASE_NAME = Mpk257Controller.deviceModel +
                                            "_"                          +
                                            Mpk257Controller.deviceSerial +
                                            "_REGISTERS.db";
    }

    /**
     * Inner, non-static class, so an instance can only be made through a BlueLogDatabase. It holds
     * one TABLE_OBJECTS row, with location values kept as text; the empty-string defaults stay in
     * place for any field the reader does not set.
     */
    public class ObjectRecord {

        private int     id;
        private String  name     = "";
        private String  model    = "";
        private String  serial   = "";
        private String  latitude = "";
        private String  longitude = "";
        private String  altitude = "";
        private String  accuracy = "";


        public String getSerial() {
            return serial;
        }

        public void setId(int id) {
            this.id = id;
        }

        public void setName(String name) {
            this.name = name;
        }

        public String getModel() {
            return model;
        }

        public void setModel(String model) {
            this.model = model;
        }

        public String getName() {
            return name;
        }

        public void setSerial(String serial) {
            this.serial = serial;
        }

        public int getId() {
            return id;
        }

        public void setLatitude(String latitude)  {
            this.latitude = latitude;
        }

        public String getLatitude() {
            return latitude;
        }

        public void setLongitude(String longitude) {
            this.longitude = longitude;
        }

        public String getLongitude() {
            return longitude;
        }

        public void   setAltitude(String altitude) {
            this.altitude = altitude;
        }

        public  String getAltitude() {
            return altitude;
        }

        void setAccuracy(String accuracy) {
            this.accuracy = accuracy;
        }

        String getAccuracy() {
            return accuracy;
        }
    }


    /**
     * Tag used for every error this class writes to the Android log.
     */
    private String  logTag          = "Database";
    private File    dataDir         = null;
    private File    tempDir         = null;
    private File    companyDir;
    /**
     * Resolved once, when the helper is built; initStorage builds every folder path from it.
     */
    private String  storageRoot     = Environment.getExternalStorageDirectory().toString();


    /**
     * File names follow prefix + six-digit id + suffix, so object 42 gets "OBJID_000042.jpg" for
     * its photo and "OBJID_000042_map_snapshot.jpg" for its snapshot.
     */
    private String  filePrefix      = "OBJID_";
    private String  photoSuffix     = ".jpg";
    private String  annotationSuffix= "_annotation.3gp";
    private String  reportSuffix    = "_report.pdf";
    private String  mapSnapshotSuffix= "_map_snapshot.jpg";

    /**
     * Pads to at least six digits: 42 becomes "000042", while 1234567 keeps all seven digits.
     */
    private DecimalFormat idFormat  = new DecimalFormat("000000");

    public BlueLogDatabase(Context context, String deviceModel) {
        // Schema version 2. Opening an older file runs onUpgrade before createTables. The file
        // name comes from the static device model and serial when DatabaseConfig is first loaded, so
        // later changes to those fields do not reach it.
        super(context, DatabaseConfig.DATABASE_NAME, null, 2);
        // createTables calls getWritableDatabase, which opens the file and runs any pending
        // onUpgrade before the existence checks run. Storage setup comes after, so the database is
        // ready even when storage is not mounted.
        createTables();
        initStorage(context, deviceModel);
    }

    private boolean isExternalStorageMounted() {
        String storageState = Environment.getExternalStorageState();

        // MEDIA_MOUNTED means the storage is present with read and write access. Any other state,
        // including read-only, makes initStorage stop early.
        return Environment.MEDIA_MOUNTED.equals(storageState);
    }

    /**
     * Left empty because createTables builds every table after each open, checking sqlite_master
     * first, so new and existing files take the same path.
     */
    @Override
    public void onCreate(SQLiteDatabase db) {
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

        Log.e(logTag, "onUpgrade");      
        // Files at version 1 lack the STATS column. Only files older than version 2 get it added,
        // and the new column starts as null on existing rows.
        if (oldVersion < 2 )
        {
	      	Log.e(logTag, "COLUNM ADDED");
        	db.execSQL("ALTER TABLE TABLE_MEASUREMENTS ADD COLUMN STATS  INTEGER;");
        }
    }

    /**
     * A table is created only when sqlite_master has no entry with its name. A table that already
     * exists is never changed here, so new columns for existing files have to be added in
     * onUpgrade.
     */
    private void createTables() {

        // CREATE OBJECTS TABLE
         String createObjectsTable           =
                "CREATE TABLE TABLE_OBJECTS ("                          +
                 "OBJID INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL,"  +
                 "NAME TEXT,"                                          +
                 "MODEL TEXT,"                                         +
                 "SERIAL TEXT,"                                        +
                 "LONGITUDE TEXT,"                                     +
                 "LATITUDE TEXT,"                                      +
                 "ALTITUDE TEXT,"                                      +
                 "ACCURACY TEXT"                                       +
                " )"
                 ;

    	SQLiteDatabase db = getWritableDatabase();

    	// Zero rows means the table is absent from this database file.
    	Cursor c = db.rawQuery("SELECT * FROM sqlite_master WHERE type='table' AND name='TABLE_OBJECTS';",null);

        if (c.getCount() == 0)
            db.execSQL(createObjectsTable);

        c.close();

        // CREATE INFO TABLE
        String createTestsInfoTable     =
                "CREATE TABLE TABLE_TESTS_INFO ("                                +
                        "INFOID INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL,"   +
                        "OBJID INTEGER,"                                        +
                        "DATE DATETIME,"                                        +
                        "NUMBER INTEGER,"                                       +
                        "TEMPERATURE_UNITY INTEGER,"                            +
                        "TEMPERATURE_CELCIUS INTEGER,"                          +
                        "METAL INTEGER"                                         +
                " )"        ;
        
        c = db.rawQuery("SELECT * FROM sqlite_master WHERE type='table' AND name='TABLE_TESTS_INFO';",null);
        
        if (c.getCount() == 0)
        	db.execSQL(createTestsInfoTable);
        
        c.close();

        // CREATE MEASUREMENTS TABLE
        String createMeasurementsTable   =
                "CREATE TABLE TABLE_MEASUREMENTS ("                              +
                        "MEASID INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL,"   +
                        "INFOID INTEGER,"                                       +
                        "ELAPSED INTEGER,"                                      +
                        "R DOUBLE,"                                             +
                        "RC DOUBLE,"                                            +
                        "I DOUBLE,"                                             +
                        "I_RANGE INTEGER,"                                      +
                        "TEMPERATURE_CELCIUS DOUBLE,"                           +
                        "STATS INTEGER"                                         +
                        " )"        ;

        c = db.rawQuery("SELECT * FROM sqlite_master WHERE type='table' AND name='TABLE_MEASUREMENTS';",null);
        
        if (c.getCount() == 0)
        	db.execSQL(createMeasurementsTable);
        
        c.close();
    }

    // insert an object
    void insertObject(String name, String model, String serial) {

        try {
            SQLiteDatabase db = getWritableDatabase();
            db.beginTransaction();

            ContentValues i = new ContentValues();

            i.put( "NAME", name);
            i.put( "MODEL", model);
            i.put( "SERIAL", serial);
            i.put( "LONGITUDE", "");
            i.put( "LATITUDE", "");
            i.put( "ALTITUDE", "");
            i.put( "ACCURACY", "");

            db.insertWithOnConflict("TABLE_OBJECTS",
                    null,
                    i,
                    SQLiteDatabase.CONFLICT_REPLACE);


            db.setTransactionSuccessful();
            db.endTransaction();

        } catch (Exception e) {
            Log.e(logTag, e.getMessage());
        }

    }

    /**
     * The id is put straight into the WHERE clause. If no row matches, nothing changes and no
     * error is raised.
     */
    void updateObjectName(int    id, String name) {

        try {
            SQLiteDatabase db = getWritableDatabase();
            db.beginTransaction();

            ContentValues i = new ContentValues();
            i.put("NAME", name);

            db.update("TABLE_OBJECTS",
                    i,
                    "OBJID=" + id, null);

            db.setTransactionSuccessful();
            db.endTransaction();

        } catch(Exception e) {
            Log.e(logTag, e.getMessage());
        }
    }

    /**
     * Arguments come in longitude-then-latitude order, which is the reverse of the TABLE_OBJECTS
     * column order. Callers must pass them in this order.
     */
    void updateObjectLocation(int id, String longitude, String latitude, String altitude, String accuracy)
    {

        try {
            SQLiteDatabase db = getWritableDatabase();
            db.beginTransaction();

            ContentValues i = new ContentValues();
            i.put("LONGITUDE", longitude);
            i.put("LATITUDE", latitude);
            i.put("ALTITUDE", altitude);
            i.put("ACCURACY", accuracy);

            db.update("TABLE_OBJECTS",
                    i,
                    "OBJID=" + id, null);

            db.setTransactionSuccessful();
            db.endTransaction();

        } catch(Exception e) {
            Log.e(logTag, e.getMessage());
        }    }

    // last id assigned in the objects table
    private int lastObjectId() {
        SQLiteDatabase db = getReadableDatabase();
        Cursor c          = db.rawQuery("SELECT seq FROM SQLITE_SEQUENCE WHERE name='TABLE_OBJECTS'",null);
        int id            = c.moveToFirst() ? c.getInt(0) : 0;

        c.close();

        return id;
    }

    /**
     * Returns false without touching any folder field when storage is unavailable, so dataDir
     * stays null in that case. The company folder name comes from the R.string.company resource.
     */
    public boolean initStorage(Context context, String deviceModel) {

        if (!isExternalStorageMounted())
            return false;

        companyDir = new File(storageRoot + "/" + context.getResources().getString(R.string.company) );
        if (!companyDir.exists()) {
            companyDir.mkdir();
        }

        // The device folder sits under the company folder, and temp sits inside the device folder.
        // They must be created in that order because mkdir does not create parent folders.
        dataDir = new File(storageRoot + "/" + context.getResources().getString(R.string.company) + "/" + deviceModel);
        // Nested inside the device folder, for example <root>/<company>/<model>/temp.
        tempDir = new File(dataDir   + "/temp");

        // Create needed folders
        if (!dataDir.exists())
            dataDir.mkdir();

        if (!tempDir.exists())
            tempDir.mkdir();

        // Check result
        if (dataDir.exists()  )
            return true;
        else
            return false;
    }

    /**
     * Builds an unsaved record whose id is predicted as the last sequence value plus one. With a
     * sequence of 7 it gets 8, which is what AUTOINCREMENT hands out next if no other insert comes
     * between. Nothing is written to the database here.
     */
    ObjectRecord createObject() {

        ObjectRecord o = new ObjectRecord();

        o.setId(lastObjectId() + 1);

        return o;

    }

    /**
     * The row is deleted first and then the files. An exception in either step is logged and stops
     * what remains of the method.
     */
    void deleteObject(int objectId) {

        try {
            SQLiteDatabase db = getWritableDatabase();

            db.delete("TABLE_OBJECTS", "OBJID=" + objectId, null);
            deleteObjectFiles(objectId);
        }
        catch (Exception e) {
            Log.e(logTag, e.getMessage());
        }
    }

    private void deleteObjectFiles(int objectId) {

        // A substring match on "OBJID_" plus the padded id catches every suffix variant of that
        // object's files, whatever the suffix. The temp folder name does not contain the prefix,
        // so it is skipped.
        for (File f : dataDir.listFiles()) {
            if (f.getName().contains(filePrefix + idFormat.format(objectId)))
                f.delete();
        }

    }
// photo

    public File getPhotoFile(int objectId) {

        // Only builds the path inside dataDir; it does not check that the file exists or create
        // it.
        String path = filePrefix + idFormat.format(objectId) + photoSuffix;

        return new File(dataDir, path);
    }

// annotation

    File getAnnotationFile(int objectId) {

        String path = filePrefix + idFormat.format(objectId) + annotationSuffix;

        return new File(dataDir, path);
    }

// snapshot

    File getMapSnapshotFile(int objectId) {

        String path = filePrefix + idFormat.format(objectId) + mapSnapshotSuffix;

        return new File(dataDir, path);
    }


    /**
     * Objects come back sorted by name. Indexes 0 to 7 follow the CREATE order: OBJID, NAME,
     * MODEL, SERIAL, LONGITUDE, LATITUDE, ALTITUDE, ACCURACY. Any exception yields an empty list
     * rather than null.
     */
    public ArrayList<ObjectRecord> getAllObjects() {

        try {

            ArrayList<ObjectRecord> al = new ArrayList<ObjectRecord>();

            SQLiteDatabase db = getReadableDatabase();
            Cursor c = db.rawQuery("SELECT * FROM TABLE_OBJECTS ORDER BY NAME ASC", null);

            if (c.moveToFirst()) {

                while (!c.isAfterLast()) {

                    ObjectRecord r = new ObjectRecord();

                    r.setId(c.getInt(0));
                    r.setName(c.getString(1));
                    r.setModel(c.getString(2));
                    r.setSerial(c.getString(3));
                    r.setLongitude(c.getString(4));
                    r.setLatitude(c.getString(5));
                    r.setAltitude(c.getString(6));
                    r.setAccuracy(c.getString(7));

                    al.add(r);

                    c.moveToNext();
                }
            }

            c.close();

            return al;

       } catch (Exception e) {
            return new ArrayList<ObjectRecord>();
        }

    }

    /**
     * When no row matches, a default record (id 0, empty strings) is returned. Null comes back
     * only when the query throws.
     */
    ObjectRecord getObject(int objectId) {

        try {
            SQLiteDatabase db = getReadableDatabase();
            Cursor c          = db.rawQuery("SELECT * FROM TABLE_OBJECTS WHERE OBJID=" + objectId ,
                                            null);
            ObjectRecord r    = new ObjectRecord();

            if (c.moveToFirst()) {

                r.setId(c.getInt(0));
                r.setName(c.getString(1));
                r.setModel(c.getString(2));
                r.setSerial(c.getString(3));
                r.setLongitude(c.getString(4));
                r.setLatitude(c.getString(5));
                r.setAltitude(c.getString(6));
                r.setAccuracy(c.getString(7));

            }

            c.close();

            return r;

        } catch (Exception e) {
            return null;
        }

    }

    /**
     * The id is assigned by MEASID AUTOINCREMENT. The inner finally always ends the transaction,
     * and it is rolled back when an exception skips setTransactionSuccessful.
     */
    void insertMeasurement(int infoId,  Reading m) {

        try {
            SQLiteDatabase db = getWritableDatabase();
            db.beginTransaction();
            try {

            ContentValues i = new ContentValues();

            i.put("INFOID",infoId);
            i.put("ELAPSED",m.getElapsedSeconds());
            // The R column stores the resistance and RC the compensated resistance. getMeasurements
            // reads them back in the same order, columns 3 and 4.
            i.put("R",m.getResistance());
            i.put("RC",m.getCompensatedResistance());
            i.put("I",m.getCurrent());
            i.put("I_RANGE",m.getCurrentRange());
            i.put("TEMPERATURE_CELCIUS",m.getTemperature());
            i.put("STATS",m.getSampleCount());

            db.insertWithOnConflict("TABLE_MEASUREMENTS",
                    null,
                    i,
                    SQLiteDatabase.CONFLICT_REPLACE);

            db.setTransactionSuccessful();
            } finally {
                db.endTransaction();
            }

        } catch (Exception e) {
            Log.e(logTag, e.getMessage());
        }

    }
    
    /**
     * Returns the new test's INFOID so measurements can be linked to it, or -1 when the insert
     * fails or no sequence row exists.
     */
    int insertTest(int objectId, Reading2 t) {

        int infoId = -1;

        try {
            SQLiteDatabase db = getWritableDatabase();
            db.beginTransaction();
            try {

            ContentValues i = new ContentValues();

            i.put("OBJID",                objectId);
            // Stored as milliseconds since the epoch; getTests rebuilds the Date from that long.
            i.put("DATE",                 t.getDate().getTime());
            i.put("NUMBER",               t.getCode());
            // The temperature unit, temperature reference and metal are written to
            // TEMPERATURE_UNITY, TEMPERATURE_CELCIUS and METAL. getTests reads them back by
            // position, columns 4 to 6.
            i.put("TEMPERATURE_UNITY",    t.getDetail().getTemperatureUnit());
            i.put("TEMPERATURE_CELCIUS",  t.getDetail().getTemperatureReference());
            i.put("METAL",                t.getDetail().getMetal());

            db.insertWithOnConflict("TABLE_TESTS_INFO",     // table name
                    null,                                   // nullColumnHack
                    i,                                      // values to insert
                    SQLiteDatabase.CONFLICT_REPLACE);       // strategy in case of 'id already exists'

            db.setTransactionSuccessful();
            } finally {
                db.endTransaction();
            }

            // Read after the transaction has committed. The sequence value is the row just
            // inserted as long as no other insert into TABLE_TESTS_INFO came in between.
            Cursor c = db.rawQuery("SELECT seq FROM SQLITE_SEQUENCE WHERE name='TABLE_TESTS_INFO'",
                    null);

            infoId  = c.moveToFirst() ? c.getInt(0) : -1;

            c.close();

        } catch (Exception e) {
            Log.e(logTag, e.getMessage());
        }

       return infoId;
    }

    // Reads
    ArrayList<Reading> getMeasurements(int infoId) {

        try {
            SQLiteDatabase db  = getReadableDatabase();
            Cursor c           = db.rawQuery("SELECT * FROM TABLE_MEASUREMENTS WHERE INFOID=" + infoId,
                                            null);
            ArrayList<Reading> m = new ArrayList<Reading>();

            if (c.moveToFirst()) {

                while (!c.isAfterLast()) {

                    Reading r = new Reading();

                    r.setIndex(c.getShort(1));
                    r.setElapsedSeconds(c.getShort(2));
                    r.setResistance(c.getDouble(3));
                    r.setCompensatedResistance(c.getDouble(4));
                    r.setCurrent(c.getDouble(5));
                    r.setCurrentRange(c.getShort(6));
                    r.setTemperature(c.getFloat(7));
                    // If reading STATS at column 8 throws, the sample count falls back to 0
                    // instead of dropping the whole list.
                    try {
                        r.setSampleCount(c.getInt(8));
                    }catch (Exception e) {
                	r.setSampleCount(0);
                    }
                    m.add(r);

                    c.moveToNext();
                }
            }

            c.close();

            return m;

        } catch (Exception e) {
            return null;
        }

    }

    /**
     * Looks up the object first so every Reading2 is built with its model and serial. If the
     * object row is missing, both stay as empty strings. Returns null on any exception.
     */
    ArrayList<Reading2> getTests(int objectId) {

        try {

            SQLiteDatabase db = getReadableDatabase();

            // Get Object props
            Cursor c = db.rawQuery("SELECT * FROM TABLE_OBJECTS WHERE OBJID=" + objectId, null);

            ObjectRecord o = new ObjectRecord();

            if (c.moveToFirst()) {

                o.setId(c.getInt(0));
                o.setName(c.getString(1));
                o.setModel(c.getString(2));
                o.setSerial(c.getString(3));

            }

            c.close();
            // Get infos'props
            ArrayList<Reading2> al = new ArrayList<Reading2>();

            c = db.rawQuery( "SELECT * FROM TABLE_TESTS_INFO WHERE OBJID=" + objectId,
                null);

            if (c.moveToFirst()) {

                while (!c.isAfterLast()) {
                    Reading2 t      = new Reading2(o.getModel(), o.getSerial());
                    MeterState  st   = new MeterState();

                    // The count field receives INFOID from column 0. Column 1, OBJID, is skipped
                    // because the query already filters on it.
                    t.setCount(c.getInt(0));

                    t.setDate(new Date(c.getLong(2)));
                    t.setCode(c.getShort(3));

                    // Columns 4 to 6 are TEMPERATURE_UNITY, TEMPERATURE_CELCIUS and METAL, read
                    // back as shorts into a new MeterState for each test.
                    st.setTemperatureUnit(c.getShort(4));
                    st.setTemperatureReference(c.getShort(5));
                    st.setMetal(c.getShort(6));

                    t.setDetail(st);

                    al.add(t);

                    c.moveToNext();
                }
            }

            c.close();
 
            return al;

        } catch (Exception e) {
            return null;
        }

    }



}
