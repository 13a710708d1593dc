/*
 * Keeps a log of location fixes in place_table, and each public method opens a handle through
 * ImDao and closes it before returning. Records are written by buildLocationInfoValues and read
 * back by buildLocationInfo, which map the same fields to the same columns. No _id is copied into
 * MLocation, so the rows this class returns cannot be addressed for update or delete. Time-bounded
 * reads order by date, and latest-n reads order by insertion id, both newest first.
 */
package com.melvonix.exchange.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.melvonix.exchange.lbs.MLocation;

import java.util.ArrayList;
import java.util.List;

public class PlaceDao {

    private Context ctx;
    /**
     * Set on the first getInstance call; later calls ignore their context argument and reuse it.
     */
    private static PlaceDao instance;

    private PlaceDao(Context context) {
        ctx = context;
    }

    public static PlaceDao getInstance(Context context) {
        if (instance == null) {
            instance = new PlaceDao(context);
        }
        return instance;
    }

    /**
     * Returns fixes dated strictly after start, newest date first. An empty table, or a start at
     * or beyond every stored date, yields an empty list.
     */
    public List<MLocation> getLocations(long start) {
        String cmd = "select * from place_table where date > '" + start + "' order by date desc;";
        SQLiteDatabase database = ImDao.getInstance(ctx).openDB();
        Cursor cursor = database.rawQuery(cmd, null);
        List<MLocation> lists = new ArrayList<>();
        cursor.moveToFirst();
        while (!cursor.isAfterLast()) {
            lists.add(buildLocationInfo(cursor));
            cursor.moveToNext();
        }
        cursor.close();
        database.close();
        return lists;
    }

    /**
     * Returns the count most recently inserted rows in descending _id order. This can differ from
     * date order when an older fix is inserted later. Example: with _ids 1 to 10 and count 3, the
     * result holds rows 10, 9 and 8.
     */
    public List<MLocation> getLastLocation(int count) {
        String cmd = "select * from place_table order by _id desc limit " + count + ";";
        SQLiteDatabase database = ImDao.getInstance(ctx).openDB();
        Cursor cursor = database.rawQuery(cmd, null);
        List<MLocation> lists = new ArrayList<>();
        cursor.moveToFirst();
        while (!cursor.isAfterLast()) {
            lists.add(buildLocationInfo(cursor));
            cursor.moveToNext();
        }
        cursor.close();
        database.close();
        return lists;
    }


    /**
     * Returns null when the table is empty, so callers must check before using the result.
     */
    public MLocation getLastLocation() {
        List<MLocation> locations = getLastLocation(1);
        if (locations.size() > 0) {
            return locations.get(0);
        }
        return null;
    }

    /**
     * A null fix is ignored. The insert result is not checked, so a failed insert goes unnoticed.
     */
    public void addLocationInfo(MLocation info) {
        if (info != null) {
            SQLiteDatabase db = ImDao.getInstance(ctx).openDB();
            insertLocationInfoDB(db, info);
            db.close();
        }
    }

    /**
     * TODO 清除无用数据
     */
    private void cleanLitter() {

    }

    /**
     * 添加多条位置信息
     *
     * @param chatInfo
     */
    public void addLocationInfo(List<MLocation> chatInfo) {
        // Null or empty input returns before any database is opened.
        if (chatInfo == null || chatInfo.size() <= 0) {
            return;
        }
        SQLiteDatabase db = ImDao.getInstance(ctx).openDB();
        try {
            // All inserts share one transaction and commit together only when the loop completes.
            // Exceptions are printed and not rethrown.
            db.beginTransaction();
            for (MLocation info : chatInfo) {
                insertLocationInfoDB(db, info);
            }
            db.setTransactionSuccessful();
            if (db.inTransaction()) {
                db.endTransaction();
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // The handle is closed whether or not the inserts succeeded.
            if (db != null && db.isOpen()) {
                db.close();
            }
        }
    }

    /**
     * 往数据库中插入一条数据
     *
     * @param info
     */
    private void insertLocationInfoDB(SQLiteDatabase database, MLocation info) {
        ContentValues values = buildLocationInfoValues(info);
        database.insert("place_table", null, values);
    }

    /**
     * 转化数据库里面的值
     *
     * @param info
     * @return
     */
    private ContentValues buildLocationInfoValues(MLocation info) {
        // Street_number is stored as sn and Country_code as cn. buildLocationInfo must read the
        // same pairs.
        ContentValues values = new ContentValues();
        values.put("date", info.time);
        values.put("address", info.Address);
        values.put("lon", info.Longitude);
        values.put("lat", info.Latitude);
        values.put("region", info.Region);
        values.put("sn", info.Street_number);
        values.put("cn", info.Country_code);
        values.put("street", info.Street);
        values.put("city", info.City);
        values.put("city_code", info.CityCode);
        values.put("country", info.Country);
        values.put("radius", info.Radius);
        values.put("step_length", info.step_length);
        values.put("type", info.type);
        return values;
    }

    /**
     * 将位置记录转化为javabean
     *
     * @param cursor
     * @return
     */
    private MLocation buildLocationInfo(Cursor cursor) {
        MLocation info = new MLocation();
        // type is read back as a string, matching the string column mapping used on write.
        info.time = cursor.getLong(cursor.getColumnIndex("date"));
        info.Address = cursor.getString(cursor.getColumnIndex("address"));
        info.Longitude = cursor.getDouble(cursor.getColumnIndex("lon"));
        info.Latitude = cursor.getDouble(cursor.getColumnIndex("lat"));
        info.Region = cursor.getString(cursor.getColumnIndex("region"));
        info.Street_number = cursor.getString(cursor.getColumnIndex("sn"));
        info.Country_code = cursor.getString(cursor.getColumnIndex("cn"));
        info.Street = cursor.getString(cursor.getColumnIndex("street"));
        info.City = cursor.getString(cursor.getColumnIndex("city"));
        info.CityCode = cursor.getString(cursor.getColumnIndex("city_code"));
        info.Country = cursor.getString(cursor.getColumnIndex("country"));
        info.Radius = cursor.getFloat(cursor.getColumnIndex("radius"));
        info.step_length = cursor.getInt(cursor.getColumnIndex("step_length"));
        info.type = cursor.getString(cursor.getColumnIndex("type"));
        return info;
    }
}
