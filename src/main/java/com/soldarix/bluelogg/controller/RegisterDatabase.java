/*
 * Stores each measurement record in its own SQLite table and keeps the related photo, voice and
 * map files in a per-device folder on external storage. saveRecord writes an Observation as rows
 * made of a DESCRIPTION key and up to four text columns. loadRecord reads those rows back in table
 * order and rebuilds the Observation step by step. Table names follow buildTableName (model,
 * serial, station id and timestamp joined by underscores), and listRegisterTables and dropTable
 * split names on that pattern to recover the fields. The constructor calls prepareDirectory, which
 * sets the root, data and temp folders that the file helpers depend on.
 */
package com.soldarix.bluelogg.controller;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.Environment;
import android.util.Log;

import com.soldarix.DeviceIdentity;
import com.soldarix.bluelogg.extended.ExtendedRecord;
import com.soldarix.device.control.DeviceController;
import com.soldarix.device.control.Measurement;
import com.soldarix.device.control.Observation;
import com.soldarix.measure.CurrentReading;
import com.soldarix.measure.MinutesValue;
import com.soldarix.measure.SecondsValue;
import com.sourcetronic.remote.R;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Objects;

@SuppressWarnings("ALL")
public class RegisterDatabase extends SQLiteOpenHelper
{
    private final String logTag = "Database";
    /**
     * Every folder path is built from this external storage root; prepareDirectory adds the
     * company folder and then the device folder below it.
     */
    private String baseFolder = Environment.getExternalStorageDirectory().toString();
    /**
     * Suffixes appended to serial_timestamp by photoFile, audioFile and snapshotFile; deleteFiles
     * matches on the part before them.
     */
    private String photoExtension = ".jpg";
    private String voiceAnnotationExtension = "_annotation.3gp";
    private String mapSnapshotExtension = "_map_snapshot.jpg";
    /**
     * These stay null when prepareDirectory finds storage unmounted, and getDataDirectory and
     * getChartDirectory dereference them, so those two need prepareDirectory to have succeeded.
     */
    private File root;
    private File data;
    private File temp;

    public RegisterDatabase(Context context, String deviceName)
    {
        // Each device gets its own database file at version 1. The helper creates no tables
        // itself, because saveRecord makes every record table.
        super(context, DatabaseFileNames.fileName(deviceName), null, 1);
        prepareDirectory(context, deviceName);
    }

    public abstract static class DatabaseFileNames
    {
        /**
         * For example, device name X gives X_REGISTERS.db.
         */
        public static String fileName(String deviceName){return deviceName + "_REGISTERS.db";}
    }

    /**
     * Record tables are created one at a time in saveRecord, so a new database starts with no
     * tables.
     */
    @Override
    public void onCreate(SQLiteDatabase database)
    {

    }

    /**
     * Called only when the version passed to super rises above the stored one; here that version
     * is fixed at 1.
     */
    @Override
    public void onUpgrade(SQLiteDatabase database, int oldVersion, int newVersion)
    {

    }

    /*
        -------------------------------------------------------------------------------------------
        PUBLIC SPACE
        -------------------------------------------------------------------------------------------
    */

    public Observation loadRecord(String recordName)
    {
        // Any parse or SQL failure, including a table that does not exist, is logged and turns
        // into a null result. A table with no SERIAL row also returns null.
        try
        {
            // result stays null until a SERIAL row follows a MODEL row, so the rows must arrive in
            // the order saveRecord writes them.
            Observation result = null;
            DeviceIdentity transport = null;
            // The interval config and the value for DAI and PI come on separate rows. They are
            // gathered here and copied into the result only when the value row is read.
            SecondsValue dai = new SecondsValue();
            MinutesValue pi = new MinutesValue();

            // A table name cannot be passed as a bound parameter, so it is quoted instead; a name
            // that starts with a digit then still forms a valid identifier.
            String query = "SELECT * FROM " + quoteIdentifier(recordName);

            SQLiteDatabase db = this.getReadableDatabase();
            Cursor cursor = db.rawQuery(query, null);
            if(cursor.moveToFirst())
            {
                while(!cursor.isAfterLast())
                {
                    // Column positions match the CREATE TABLE in saveRecord: DESCRIPTION first,
                    // then COL_A to COL_D.
                    String dataType = cursor.getString(0);
                    String valueA = cursor.getString(1);
                    String valueB = cursor.getString(2);
                    String valueC = cursor.getString(3);
                    String valueD = cursor.getString(4);

                    int id;
                    // Two-step mapping: the key string becomes an id first. Unknown keys get -1,
                    // which no case in the second switch handles, so those rows are skipped. A
                    // null DESCRIPTION throws on the string switch and ends in the catch.
                    switch (dataType)
                    {
                        case "MODEL" : id = 0; break;
                        case "SERIAL" : id = 1; break;
                        case "FIRMWARE" : id = 2; break;
                        case "HARDWARE" : id = 3; break;
                        case "TEST_NUMBER" : id = 4; break;
                        case "DATE" : id = 5; break;
                        case "OP_MODE" : id = 6; break;
                        case "DAI_CONFIG" : id = 7; break;
                        case "DAI" : id = 8; break;
                        case "PI_CONFIG" : id = 9; break;
                        case "PI" : id = 10; break;
                        case "SVT" : id = 11; break;
                        case "CAPACITANCE" : id = 12; break;
                        case "DD" : id = 13; break;
                        case "GPS_LATITUDE" : id = 14; break;
                        case "GPS_LONGITUDE" : id = 15; break;
                        case "GPS_ALTITUDE" : id = 16; break;
                        case "GPS_ACCURACY" : id = 17; break;
                        case "RESULT" : id = 18; break;
                        case "IDD" : id = 19; break;
                        default: id = -1;
                    }

                    switch (id)
                    {
                        // A later MODEL row replaces transport, but result keeps the identity it
                        // was built with.
                        case 0: transport = new DeviceIdentity(valueA); break;
                        // SERIAL is the row that creates the Observation. Without an earlier MODEL
                        // row it is ignored, and every later setter is then skipped.
                        case 1: if (transport != null){ transport.setSerial(valueA); result = new Observation(transport); } break;
                        case 2: if (result != null){ result.getTransport().setFirmware(Integer.parseInt(valueA)); } break;
                        case 3: if (result != null){ result.getTransport().setHardware(Integer.parseInt(valueA)); } break;
                        case 4: if (result != null){ result.setStationId(Integer.parseInt(valueA)); } break;
                        // DATE holds epoch milliseconds as text, as saveRecord writes it.
                        case 5: if (result != null){ Date date = new Date(); date.setTime(Long.parseLong(valueA)); result.setTimestamp(date); } break;
                        case 6: if (result != null){ result.setCount(Integer.parseInt(valueA)); } break;
                        // Config rows update the local holder even while result is still null.
                        case 7: dai.setFirstInterval(Integer.parseInt(valueA)); dai.setSecondInterval(Integer.parseInt(valueB)); break;
                        // The copy happens here, so DAI_CONFIG must come before DAI for the
                        // intervals to be included; saveRecord writes them in that order.
                        case 8: dai.setValue(Double.parseDouble(valueA)); if(result != null){ result.copyPressureSummary(dai); } break;
                        case 9: pi.setFirstInterval(Integer.parseInt(valueA)); pi.setSecondInterval(Integer.parseInt(valueB)); break;
                        case 10: pi.setValue(Double.parseDouble(valueA)); if(result != null){ result.copyWindSummary(pi); } break;
                        case 11: if (result != null){ result.setMinimum(Double.parseDouble(valueA)); } break;
                        case 12: if (result != null){ result.setOffset(Integer.parseInt(valueA)); } break;
                        case 13: if (result != null){ result.setMaximum(Double.parseDouble(valueA)); } break;
                        case 14: if (result != null){ result.setLatitude(Double.parseDouble(valueA)); } break;
                        case 15: if (result != null){ result.setLongitude(Double.parseDouble(valueA)); } break;
                        case 16: if (result != null){ result.setAltitude(Double.parseDouble(valueA)); } break;
                        case 17: if (result != null){ result.setAccuracy(Double.parseDouble(valueA)); } break;
                        case 18:
                        {
                            // Each RESULT row becomes a new sample, appended in row order: COL_A
                            // is range, COL_B resistance, COL_C voltage and COL_D current.
                            Measurement measurement = new Measurement();
                            measurement.setRange(Integer.parseInt(valueA));
                            measurement.setResistance(Double.parseDouble(valueB));
                            measurement.setVoltage(Integer.parseInt(valueC));
                            measurement.setCurrent(Double.parseDouble(valueD));
                            if(result != null){ result.addSample(measurement); }
                        }
                        break;

                        case 19:
                        {
                            // Each IDD row adds one reading: COL_A is time and COL_B is current.
                            CurrentReading reading = new CurrentReading();
                            reading.setTime(Integer.parseInt(valueA));
                            reading.setCurrent(Double.parseDouble(valueB));
                            if(result != null){ result.addLevel(reading); }
                        }
                        break;
                    }

                    cursor.moveToNext();
                }
            }

            cursor.close();
            return result;
        }catch (Exception ex)
        {
            Log.e("Database", ex.toString());
            return null;
        }
    }

    public File photoFile(String serial, long timestamp)
    {
        // For example, serial S9 and timestamp 12345 give S9_12345.jpg in the data folder;
        // deleteFiles finds it through the S9_12345 part.
        String fileName = serial + "_" + timestamp + photoExtension;
        return new File(this.data, fileName);
    }

    public List<ExtendedRecord> listRegisterTables(DeviceController controller)
    {
        // Any failure, such as a matching table whose name has fewer than four parts or a fourth
        // part that is not a number, makes the whole list null instead of skipping that one table.
        try
        {
            List<ExtendedRecord> result = new ArrayList<>();

            String query = "SELECT name FROM sqlite_master " +
                    "WHERE type='table' " +
                    "AND name LIKE ?";

            SQLiteDatabase db = this.getReadableDatabase();
            // The serial can appear anywhere in the name, so tables whose serial contains this one
            // as a substring are returned too.
            Cursor cursor = db.rawQuery(query, new String[]{"%" + controller.getDevice().getSerial() + "%"});
            if(cursor.moveToFirst())
            {
                while(!cursor.isAfterLast())
                {
                    String tableName = cursor.getString(0);
                    // Excludes metadata tables such as Android's android_metadata, which
                    // sqlite_master lists alongside the record tables.
                    if(!tableName.contains("metadata"))
                    {
                        ExtendedRecord record = new ExtendedRecord();

                        // Splits on the buildTableName layout: for AB12_S9_3_12345, model is AB12,
                        // serial is S9, test number is 3 and timestamp is 12345. An underscore
                        // inside the serial would shift these indexes.
                        String[] data = tableName.split("_");
                        record.tableName = tableName;
                        record.model = data[0];
                        record.serial = data[1];
                        record.testNumber = data[2];

                        long timestamp = Long.parseLong(data[3]);
                        Date date = new Date(timestamp);
                        // The date text uses the controller's pattern in the device's default
                        // locale.
                        record.date = new SimpleDateFormat(controller.getDateFormatter(), Locale.getDefault()).format(date);

                        result.add(record);
                    }

                    cursor.moveToNext();
                }
            }

            cursor.close();
            return result;
        }catch (Exception ex)
        {
            return null;
        }
    }

    public void saveRecord(Observation measuringResult)
    {
        // The unquoted name is needed for the sqlite_master lookup, and the quoted one for the SQL
        // text and the inserts.
        String registerName = buildTableName(measuringResult);
        String tableName = quoteIdentifier(registerName);

        SQLiteDatabase db = this.getWritableDatabase();
        Cursor cursor = db.rawQuery("SELECT * FROM sqlite_master WHERE type='table' AND name=?;", new String[]{registerName});
        // A record already stored under the same model, serial, station id and timestamp is left
        // as it is, so saving it twice adds nothing.
        if(cursor.getCount() > 0){ cursor.close(); return; }
        cursor.close();

        // MAKE RECORD TABLE
        String registerTable = "CREATE TABLE " + tableName + " " +
                "(" +
                    "DESCRIPTION TEXT," +
                    "COL_A TEXT," +
                    "COL_B TEXT," +
                    "COL_C TEXT," +
                    "COL_D TEXT " +
                ")";

        // The table is created inside the transaction, so a failure while inserting rows rolls it
        // back and a later save of this record can try again.
        db.beginTransaction();
        try
        {
        db.execSQL(registerTable);


        // MODEL
        ContentValues modelRow = new ContentValues();
        // MODEL and SERIAL go first because loadRecord creates the Observation only when it reads
        // SERIAL after MODEL.
        modelRow.put("DESCRIPTION", "MODEL");
        modelRow.put("COL_A", measuringResult.getTransport().getModel());
        // The table has no key or unique column, so CONFLICT_REPLACE never finds a conflict and
        // each call inserts a new row.
        db.insertWithOnConflict(tableName, null, modelRow, SQLiteDatabase.CONFLICT_REPLACE);


        // SERIAL
        ContentValues serialRow = new ContentValues();
        serialRow.put("DESCRIPTION", "SERIAL");
        serialRow.put("COL_A", measuringResult.getTransport().getSerial());
        db.insertWithOnConflict(tableName, null, serialRow, SQLiteDatabase.CONFLICT_REPLACE);


        // FIRMWARE
        ContentValues firmRow = new ContentValues();
        firmRow.put("DESCRIPTION", "FIRMWARE");
        firmRow.put("COL_A", measuringResult.getTransport().getFirmware());
        db.insertWithOnConflict(tableName, null, firmRow, SQLiteDatabase.CONFLICT_REPLACE);


        // HARDWARE
        ContentValues hardRow = new ContentValues();
        hardRow.put("DESCRIPTION", "HARDWARE");
        hardRow.put("COL_A", measuringResult.getTransport().getHardware());
        db.insertWithOnConflict(tableName, null, hardRow, SQLiteDatabase.CONFLICT_REPLACE);


        // TEST NUMBER
        ContentValues numberRow = new ContentValues();
        numberRow.put("DESCRIPTION", "TEST_NUMBER");
        numberRow.put("COL_A", measuringResult.getStationId());
        db.insertWithOnConflict(tableName, null, numberRow, SQLiteDatabase.CONFLICT_REPLACE);


        // DATE
        ContentValues dateRow = new ContentValues();
        dateRow.put("DESCRIPTION", "DATE");
        // Stored as epoch milliseconds in text; loadRecord parses it back with Long.parseLong.
        dateRow.put("COL_A", measuringResult.getTimestamp().getTime() + "");
        db.insertWithOnConflict(tableName, null, dateRow, SQLiteDatabase.CONFLICT_REPLACE);


        // OP_MODE
        ContentValues opModeRow = new ContentValues();
        opModeRow.put("DESCRIPTION", "OP_MODE");
        opModeRow.put("COL_A", measuringResult.getCount());
        db.insertWithOnConflict(tableName, null, opModeRow, SQLiteDatabase.CONFLICT_REPLACE);


        // DAI
        SecondsValue dai = new SecondsValue();
        MinutesValue pi = new MinutesValue();
        // Only the intervals are copied here; the summary values go into the separate DAI and PI
        // rows below.
        dai.setFirstInterval(measuringResult.getPressureSummary().getFirstInterval());
        dai.setSecondInterval(measuringResult.getPressureSummary().getSecondInterval());
        pi.setFirstInterval(measuringResult.getWindSummary().getFirstInterval());
        pi.setSecondInterval(measuringResult.getWindSummary().getSecondInterval());

        ContentValues daiConfigRow = new ContentValues();
        // Config rows are written before the value rows, because loadRecord copies each summary at
        // the moment it reads DAI or PI.
        daiConfigRow.put("DESCRIPTION", "DAI_CONFIG");
        daiConfigRow.put("COL_A", dai.getFirstInterval());
        daiConfigRow.put("COL_B", dai.getSecondInterval());
        db.insertWithOnConflict(tableName, null, daiConfigRow, SQLiteDatabase.CONFLICT_REPLACE);

        // PI
        ContentValues piConfigRow = new ContentValues();
        piConfigRow.put("DESCRIPTION", "PI_CONFIG");
        piConfigRow.put("COL_A", pi.getFirstInterval());
        piConfigRow.put("COL_B", pi.getSecondInterval());
        db.insertWithOnConflict(tableName, null, piConfigRow, SQLiteDatabase.CONFLICT_REPLACE);

        ContentValues daiRow = new ContentValues();
        daiRow.put("DESCRIPTION", "DAI");
        daiRow.put("COL_A", measuringResult.getPressureSummary().getValue());
        db.insertWithOnConflict(tableName, null, daiRow, SQLiteDatabase.CONFLICT_REPLACE);

        ContentValues piRow = new ContentValues();
        piRow.put("DESCRIPTION", "PI");
        piRow.put("COL_A", measuringResult.getWindSummary().getValue());
        db.insertWithOnConflict(tableName, null, piRow, SQLiteDatabase.CONFLICT_REPLACE);


        // CAPACITANCE
        ContentValues capacitanceRow = new ContentValues();
        capacitanceRow.put("DESCRIPTION", "CAPACITANCE");
        // The CAPACITANCE row carries getOffset, and loadRecord reads it back with
        // Integer.parseInt into setOffset.
        capacitanceRow.put("COL_A", measuringResult.getOffset());
        db.insertWithOnConflict(tableName, null, capacitanceRow, SQLiteDatabase.CONFLICT_REPLACE);


        // DD
        if(measuringResult.getMaximum() >= 0.0)
        {
            // A negative maximum writes no DD row, so loadRecord never calls setMaximum for that
            // record.
            ContentValues ddRow = new ContentValues();
            ddRow.put("DESCRIPTION", "DD");
            ddRow.put("COL_A", measuringResult.getMaximum());
            db.insertWithOnConflict(tableName, null, ddRow, SQLiteDatabase.CONFLICT_REPLACE);
        }


        // SVT
        ContentValues svtRow = new ContentValues();
        svtRow.put("DESCRIPTION", "SVT");
        svtRow.put("COL_A", measuringResult.getMinimum());
        db.insertWithOnConflict(tableName, null, svtRow, SQLiteDatabase.CONFLICT_REPLACE);


        // GPS
        ContentValues accuracyRow = new ContentValues();
        accuracyRow.put("DESCRIPTION", "GPS_ACCURACY");
        // GPS values are stored as their string form here, while saveGpsData stores them as
        // numbers; loadRecord parses both with Double.parseDouble.
        accuracyRow.put("COL_A", measuringResult.getAccuracy() + "");
        db.insertWithOnConflict(tableName, null, accuracyRow, SQLiteDatabase.CONFLICT_REPLACE);

        ContentValues altitudeRow = new ContentValues();
        altitudeRow.put("DESCRIPTION", "GPS_ALTITUDE");
        altitudeRow.put("COL_A", measuringResult.getAltitude() + "");
        db.insertWithOnConflict(tableName, null, altitudeRow, SQLiteDatabase.CONFLICT_REPLACE);

        ContentValues latitudeRow = new ContentValues();
        latitudeRow.put("DESCRIPTION", "GPS_LATITUDE");
        latitudeRow.put("COL_A", measuringResult.getLatitude() + "");
        db.insertWithOnConflict(tableName, null, latitudeRow, SQLiteDatabase.CONFLICT_REPLACE);

        ContentValues longitudeRow = new ContentValues();
        longitudeRow.put("DESCRIPTION", "GPS_LONGITUDE");
        longitudeRow.put("COL_A", measuringResult.getLongitude() + "");
        db.insertWithOnConflict(tableName, null, longitudeRow, SQLiteDatabase.CONFLICT_REPLACE);


        // RESULT
        for(Measurement sample : measuringResult.getSamples())
        {
            // One RESULT row per sample, in list order; loadRecord adds them back in the order it
            // reads them.
            ContentValues resultRow = new ContentValues();
            resultRow.put("DESCRIPTION", "RESULT");
            resultRow.put("COL_A", sample.getRange());
            resultRow.put("COL_B", sample.getResistance());
            resultRow.put("COL_C", sample.getVoltage());
            resultRow.put("COL_D", sample.getCurrent());
            db.insertWithOnConflict(tableName, null, resultRow, SQLiteDatabase.CONFLICT_REPLACE);
        }


        // IDD
        if(measuringResult.getLevels() != null)
        {
            for(CurrentReading reading : measuringResult.getLevels())
            {
                // Levels are optional: a null list writes no IDD rows.
                ContentValues currentReadingRow = new ContentValues();
                currentReadingRow.put("DESCRIPTION", "IDD");
                currentReadingRow.put("COL_A", reading.getTime());
                currentReadingRow.put("COL_B", reading.getCurrent());
                db.insertWithOnConflict(tableName, null, currentReadingRow, SQLiteDatabase.CONFLICT_REPLACE);
            }
        }


        // endTransaction always runs; an exception rolls the transaction back before it
        // propagates.
        db.setTransactionSuccessful();
        }
        finally
        {
            db.endTransaction();
        }
    }

    public void deleteFiles(String deviceSerial, String date)
    {
        // Deletes every file in the data folder whose name contains serial_date. That covers the
        // photo, voice and map files that photoFile, audioFile and snapshotFile name for the
        // record. Nothing happens when the folder was never set or cannot be listed, and the
        // result of each delete is not checked.
        if(this.data != null)
        {
            if(this.data.listFiles() != null)
            {
                for(File file : Objects.requireNonNull(this.data.listFiles()))
                {
                    String name = file.getName();
                    if(name.contains(deviceSerial + "_" + date)){ file.delete(); }
                }
            }
        }
    }

    public boolean isStorageMounted()
    {
        // Only the MEDIA_MOUNTED state counts, so read-only media returns false.
        String state = Environment.getExternalStorageState();
        return Environment.MEDIA_MOUNTED.equals(state);
    }




    /*
        -------------------------------------------------------------------------------------------
        SUPPORT METHODS
        -------------------------------------------------------------------------------------------
    */
    public boolean prepareDirectory(Context context, String rootName)
    {
        // When storage is not mounted, the fields are left unset and false is returned.
        if(isStorageMounted())
        {
            this.root = new File(this.baseFolder + "/" + context.getResources().getString(R.string.company));
            // mkdir creates one level only, so the company folder must exist before the device
            // folder, and the device folder before temp.
            if(!this.root.exists()){ this.root.mkdir(); }

            this.data = new File(this.baseFolder + "/" + context.getResources().getString(R.string.company) + "/" + rootName);
            this.temp = new File(this.data + "/temp");

            if(!this.data.exists()){ this.data.mkdir(); }
            if(!this.temp.exists()){ this.temp.mkdir(); }

            // Returns true when the device folder exists, even if creating temp failed.
            return this.data.exists();
        }else{ return false; }
    }

    public File getDataDirectory()
    {
        // Creates the folders again if they were removed after prepareDirectory; it relies on that
        // call having set root and data.
        if(!this.root.exists()){ this.root.mkdir(); }
        if(!this.data.exists()){ this.data.mkdir(); }

        return this.data;
    }

    public File audioFile(String serial, long timestamp)
    {
        // Uses the same serial_timestamp naming as photoFile, so deleteFiles removes it together
        // with the photo.
        String fileName = serial + "_" + timestamp + this.voiceAnnotationExtension;
        return new File(this.data, fileName);
    }

    public void saveGpsData(Observation measuringResult)
    {
        try
        {
            // Writes into the table that saveRecord made for the same record. If that table does
            // not exist, the insert throws and the error is only logged.
            String tableName = quoteIdentifier(buildTableName(measuringResult));
            SQLiteDatabase db = this.getWritableDatabase();
            db.beginTransaction();
            try {

            // GPS

            ContentValues latitudeRow = new ContentValues();
            // The table has no unique column, so these four rows are added next to the ones
            // saveRecord wrote instead of replacing them; loadRecord calls the matching setter for
            // each GPS row it reads.
            latitudeRow.put("DESCRIPTION", "GPS_LATITUDE");
            latitudeRow.put("COL_A", measuringResult.getLatitude());
            db.insertWithOnConflict(tableName, null, latitudeRow, SQLiteDatabase.CONFLICT_REPLACE);


            ContentValues longitudeRow = new ContentValues();
            longitudeRow.put("DESCRIPTION", "GPS_LONGITUDE");
            longitudeRow.put("COL_A", measuringResult.getLongitude());
            db.insertWithOnConflict(tableName, null, longitudeRow, SQLiteDatabase.CONFLICT_REPLACE);


            ContentValues altitudeRow = new ContentValues();
            altitudeRow.put("DESCRIPTION", "GPS_ALTITUDE");
            altitudeRow.put("COL_A", measuringResult.getAltitude());
            db.insertWithOnConflict(tableName, null, altitudeRow, SQLiteDatabase.CONFLICT_REPLACE);


            ContentValues accuracyRow = new ContentValues();
            accuracyRow.put("DESCRIPTION", "GPS_ACCURACY");
            accuracyRow.put("COL_A", measuringResult.getAccuracy());
            db.insertWithOnConflict(tableName, null, accuracyRow, SQLiteDatabase.CONFLICT_REPLACE);


            db.setTransactionSuccessful();
            } finally {
                db.endTransaction();
            }
        }catch (Exception ex)
        {
            Log.e(this.logTag, ex.toString());
        }
    }

    public void dropTable(String name)
    {
        SQLiteDatabase db = this.getWritableDatabase();
        // IF EXISTS turns dropping an unknown table into a no-op.
        db.execSQL("DROP TABLE IF EXISTS " + quoteIdentifier(name));

        // Parts 1 and 3 of the buildTableName layout are the serial and the timestamp, which the
        // record's media files share as a prefix. A name with fewer than four parts throws here,
        // after the table has already been dropped.
        String[] partialDate = name.split("_");
        deleteFiles(partialDate[1], partialDate[3]);
    }

    public Observation reloadRecord(Observation measuringResult)
    {
        // Rebuilds the table name from the observation's identity and reads a fresh Observation,
        // so the argument itself is not changed.
        String tableName = buildTableName(measuringResult);
        return loadRecord(tableName);
    }

    public File getChartDirectory()
    {
        // Returns the temp subfolder, creating the chain again from root down, because mkdir needs
        // each parent to exist first.
        if(!this.root.exists()){ this.root.mkdir(); }
        if(!this.data.exists()){ this.data.mkdir(); }
        if(!this.temp.exists()){ this.temp.mkdir(); }
        return this.temp;
    }

    public File snapshotFile(String serial, long timestamp)
    {
        // For serial S9 and timestamp 12345 this is S9_12345_map_snapshot.jpg.
        String fileName = serial + "_" + timestamp + this.mapSnapshotExtension;
        return new File(this.data, fileName);
    }

    private static String quoteIdentifier(String name)
    {
        // Doubles any embedded double quote and wraps the name, so a"b becomes "a""b" and cannot
        // end the identifier early.
        return "\"" + name.replace("\"", "\"\"") + "\"";
    }

    /**
     * Hyphens are removed from the model so that the underscore split in listRegisterTables and
     * dropTable finds four parts: model AB-12, serial S9, station id 3 and time 12345 give
     * AB12_S9_3_12345.
     */
    private String buildTableName(Observation measuringResult)
    {
        // <MODEL>_<SERIAL>_<NUMBER>_<DATE>
        return measuringResult.getTransport().getModel().replaceAll("-", "") + "_" +
                measuringResult.getTransport().getSerial() + "_" +
                measuringResult.getStationId() + "_" +
                measuringResult.getTimestamp().getTime();
    }
}
