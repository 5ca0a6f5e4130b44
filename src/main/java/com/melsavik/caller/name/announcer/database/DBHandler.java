/*
 * SQLite helper for one table, time_date, whose rows hold a from/to time and a from/to date as
 * text under an integer id. Callers add a DateTimeModel, read all rows as models in reverse cursor
 * order, delete one row by the model's id, or count rows. The add and delete methods open a
 * writable database and close it before returning.
 */
package com.melsavik.caller.name.announcer.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.melsavik.caller.name.announcer.model.DateTimeModel;

import java.util.ArrayList;
import java.util.List;

public class DBHandler extends SQLiteOpenHelper {

    /**
     * Raising this number makes onUpgrade run on existing installs, which drops the table and
     * every saved row.
     */
    private static final int DATABASE_VERSION = 1;
    private static final String DATABASE_NAME = "FlashOnCall";


    private Context mContext;

    private static final String TABLE_TIME_DATE = "time_date";

    private static final String TIME_DATE_ID = "id";
    private static final String TIME_FROM = "timefrom";
    private static final String TIME_TO = "timeto";

    private static final String DATE_FROM = "datefrom";
    private static final String DATE_TO = "dateto";

    public DBHandler(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {

        // An INTEGER PRIMARY KEY column is SQLite's rowid alias, so inserts that omit id get one
        // assigned automatically.
        String CREATE_TABLE = "CREATE TABLE " + TABLE_TIME_DATE + "(" +
                TIME_DATE_ID + " INTEGER PRIMARY KEY," +
                TIME_FROM + " TEXT," +
                TIME_TO + " TEXT," +
                DATE_FROM + " TEXT," +
                DATE_TO + " TEXT" +
                ")";
        db.execSQL(CREATE_TABLE);
    }


    @Override
    public void onUpgrade(SQLiteDatabase db, int i, int i1) {
        // The upgrade keeps no data: the table is dropped and recreated empty.
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_TIME_DATE);
        onCreate(db);

    }

    // Adding new time
    public void addTimeDate(DateTimeModel model) {
        SQLiteDatabase db = this.getWritableDatabase();

        ContentValues values = new ContentValues();
        // The model's id is not written; SQLite assigns the id, so a value set on the model
        // beforehand is ignored.
        values.put(TIME_FROM, model.getTimeFrom());
        values.put(TIME_TO, model.getTimeTo());
        values.put(DATE_FROM, model.getDateFrom());
        values.put(DATE_TO, model.getDateTo());

        System.out.println("DATE: " + model.getDateFrom() + " TIME: " + model.getTimeFrom() + " ID: " + model.getId());

        db.insert(TABLE_TIME_DATE, null, values);
        db.close();
    }


    /**
     * Column indexes 0 to 4 rely on the CREATE TABLE column order. Reading starts at the last
     * cursor row and steps back, so the list comes out in the reverse of the query's order.
     */
    public List<DateTimeModel> getAllRows() {
        List<DateTimeModel> modelList = new ArrayList<DateTimeModel>();

        SQLiteDatabase db = this.getWritableDatabase();

        Cursor cursor = db.rawQuery("SELECT * FROM " + TABLE_TIME_DATE, null);

        // moveToLast returns false on an empty table, so the list is returned empty.
        if (cursor.moveToLast()) {

            do {
                DateTimeModel model = new DateTimeModel();
                // The integer id is read as text and parsed back to an int.
                model.setId(Integer.parseInt(cursor.getString(0)));
                model.setTimeFrom(cursor.getString(1));
                model.setTimeTo(cursor.getString(2));
                model.setDateFrom(cursor.getString(3));
                model.setDateTo(cursor.getString(4));

                modelList.add(model);
            } while (cursor.moveToPrevious());
        }
        cursor.close();

        return modelList;
    }

    public void deleteSingleRow(DateTimeModel model) {

        SQLiteDatabase db = this.getWritableDatabase();

        // Matches on the model's id only; if no row has that id, nothing is deleted.
        db.delete(TABLE_TIME_DATE, TIME_DATE_ID + " = ?", new String[]{String.valueOf(model.getId())});

        System.out.println("Item Deleted: " + String.valueOf(model.getId()));

        db.close();

    }

    public int getCountTimeDateRows() {
        SQLiteDatabase db = this.getWritableDatabase();
        Cursor cursor = db.rawQuery("SELECT * FROM " + TABLE_TIME_DATE, null);
        cursor.moveToFirst();
        cursor.close();
        return cursor.getCount();
    }
}
