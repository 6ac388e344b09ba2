/*
 * Stores AppInfo records in one SQLite table through a process-wide singleton. Each data method
 * calls openDatabase first and close afterwards. A shared counter opens the writable database on
 * the first open and closes it only when the count returns to zero, so overlapping callers share
 * one connection. The name goes in user_name, the package name in full_name, and the checked flag
 * in profile_url as 1 or 0. getAllApps maps rows back into AppInfo objects.
 */
package com.dalralin.microphoneblockerantispyware.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.dalralin.microphoneblockerantispyware.f.AppInfo;

import java.util.ArrayList;
import java.util.concurrent.atomic.AtomicInteger;

public class AppInfoDatabase {
    /**
     * Created lazily by getInstance; later calls keep the first context and ignore their argument.
     */
    private static AppInfoDatabase instance;
    private Context context;
    /**
     * Counts openDatabase calls not yet matched by close: 0 to 1 opens the database, falling back
     * to 0 closes it.
     */
    private AtomicInteger openCount = new AtomicInteger();
    private OpenHelper openHelper;
    /**
     * Shared connection used by every query method; it is open only while openCount is above zero.
     */
    private SQLiteDatabase database;

    private AppInfoDatabase(Context ctx) {
        this.openHelper = new OpenHelper(ctx);
        context = ctx;
    }

    /**
     * Synchronized so two threads cannot each build an instance.
     */
    public static synchronized AppInfoDatabase getInstance(Context ctx) {
        if (instance == null) {
            instance = new AppInfoDatabase(ctx);
        }
        return instance;
    }

    /**
     * Removes every row whose full_name matches and returns how many went, 0 if none; a null
     * argument becomes the text "null" through String.valueOf.
     */
    public int deleteByFullName(String fullName) {
        openDatabase();

        int rowAffected = database.delete("table_app_info", "full_name = ?", new String[]{String.valueOf(fullName)});

        close();
        return rowAffected;
    }


    /**
     * Each call must match an earlier openDatabase, or the count and the real connection state
     * drift apart.
     */
    public synchronized void close() {
        if (openCount.decrementAndGet() == 0) {
            database.close();
        }
    }

    /**
     * Returns the new rowid, or -1 if SQLite rejects the row; the table has no unique constraint,
     * so the same package can be inserted twice.
     */
    public long insertApp(AppInfo appInfo) {
        openDatabase();

        ContentValues insertValues = new ContentValues();

        insertValues.put("user_name", appInfo.getName());
        insertValues.put("full_name", appInfo.getPackageName());
        insertValues.put("profile_url", appInfo.isChecked() ? 1 : 0);


        long rowInserted = database.insert("table_app_info", null, insertValues);
        close();

        return rowInserted;
    }

    /**
     * Example: the first call takes the count 0 to 1 and opens the database; a nested call takes
     * it to 2 and reuses the same connection.
     */
    public synchronized SQLiteDatabase openDatabase() {
        if (openCount.incrementAndGet() == 1) {
            database = openHelper.getWritableDatabase();
        }
        return database;
    }

    /**
     * Gets the count by fetching every row and reading the cursor's row count.
     */
    public int countApps() {
        openDatabase();

        String query = "SELECT  * FROM table_app_info";
        Cursor cursor = database.rawQuery(query, null);
        int appCount = cursor.getCount();
        cursor.close();
        close();

        return appCount;
    }

    /**
     * If reading throws, the rows collected so far are returned, and the finally block still
     * balances the open.
     */
    public ArrayList<AppInfo> getAllApps() {
        openDatabase();

        ArrayList<AppInfo> list = new ArrayList<>();

        try {
            AppInfo appInfo;
            String query = "SELECT  * FROM table_app_info";
            Cursor cursor = database.rawQuery(query, null);
            if (cursor.moveToFirst()) {
                do {
                    appInfo = new AppInfo();
                    // rowid is the table's autoincrement primary key, so ids are unique per row.
                    appInfo.setId(cursor.getInt(cursor.getColumnIndex("rowid")));
                    appInfo.setPackageName(cursor.getString(cursor.getColumnIndex("full_name")));
                    appInfo.setName(cursor.getString(cursor.getColumnIndex("user_name")));
                    // Only the value 1 reads as checked; any other stored value reads as
                    // unchecked.
                    int isChecked = cursor.getInt(cursor.getColumnIndex("profile_url"));
                    appInfo.setChecked(isChecked == 1);
                    list.add(appInfo);
                }
                while (cursor.moveToNext());
            }

            cursor.close();
        } catch (Exception ex) {
            ex.printStackTrace();
        } finally {
            close();

        }

        return list;
    }


    /**
     * Creates the version-1 table the first time the database file is opened.
     */
    private static class OpenHelper extends SQLiteOpenHelper {
        OpenHelper(Context ctx) {
            super(ctx, "db_exampledevmicrophoneblocker", null, 1);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            String CREATE_TABLE = "create table table_app_info( rowid integer primary key autoincrement,"
                    + "user_name text not null,"
                    + "full_name text not null,"
                    + "profile_url integer not null"
                    + ");";

            db.execSQL(CREATE_TABLE);
        }

        /**
         * Does nothing, so raising the version would leave the existing table unchanged.
         */
        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

        }
    }
}
