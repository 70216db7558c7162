/*
 * Opens the SQLite database for one app key and channel pair at schema version 2. The database is
 * named by Base64-encoding the joined key, and the event_table that EventDatabase reads and writes
 * is created on first open.
 */
package com.netease.mcount.storage;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.netease.mcount.util.SdkUtils;

public class DatabaseHelper extends SQLiteOpenHelper {
    /**
     * Column names match those EventDatabase uses in toContentValues and readEvent. Because id is
     * autoincrement, SQLite keeps a sqlite_sequence entry for this table.
     */
    private final String createSql = "create table event_table(id integer primary key autoincrement, ev_key varchar, "
            + "timestamp long, carrier varchar, network_type varchar, vpn varchar, install_time long, segmentation varchar)";

    public DatabaseHelper(Context context, String appKey, String channel) {
        super(context, SdkUtils.base64Encode(SdkUtils.joinKey(appKey, channel)), null, 2);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL(createSql);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

    }

}
