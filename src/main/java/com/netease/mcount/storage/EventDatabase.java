/*
 * Stores analytics events in SQLite, with one instance and one open connection per app key and
 * channel pair. getInstance hands out the shared instance, and each data method is synchronized on
 * it, so inserts, reads and deletes on one database do not interleave. Events go in through
 * insertEvent and come out oldest first through getEvents. They are removed by row id, by key, by
 * age or all at once, and trimEvents bounds the table. Database errors go to SdkUtils.handleError
 * and are swallowed, so callers get empty lists, zero counts or silent no-ops.
 */
package com.netease.mcount.storage;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.CursorWrapper;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import com.netease.mcount.event.Event;
import com.netease.mcount.util.SdkUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class EventDatabase {
    private SQLiteDatabase db;
    private String appKey;
    private String channel;

    /**
     * Keyed by SdkUtils.joinKey(appKey, channel). No entry is ever removed, so each database stays
     * open once created.
     */
    private static final Map<String, EventDatabase> instances = new ConcurrentHashMap<String, EventDatabase>();

    private EventDatabase(Context context, String appKey, String channel) {
        this.appKey = appKey;
        this.channel = channel;
        // The application context keeps the cached instance from holding on to a shorter-lived
        // context.
        Context ctx = context.getApplicationContext() == null ? context : context.getApplicationContext();
        db = new DatabaseHelper(ctx, appKey, channel).getWritableDatabase();
    }

    /**
     * Uses double-checked creation: the lock is taken only on a miss, and the second check stops
     * two threads from opening the same database twice. The context is used only when a key is
     * first created.
     */
    public static EventDatabase getInstance(Context context, String appKey, String channel) {
        String key = SdkUtils.joinKey(appKey, channel);

        if (!instances.containsKey(key)) {
            synchronized (instances) {
                if (!instances.containsKey(key)) {
                    EventDatabase database = new EventDatabase(context, appKey, channel);
                    instances.put(key, database);
                }
            }
        }
        return instances.get(key);
    }

    /**
     * Deletes only strictly older rows; rows at exactly this timestamp are kept.
     */
    public synchronized void deleteEventsBefore(long timestamp) {
        SdkUtils.logWithTag(appKey, channel, "DatabaseManager: deleteEventsBefore: timestamp=" + timestamp);
        try {
            String where = "timestamp < ?";
            String args[] = { String.valueOf(timestamp) };
            int deletedSize = db.delete("event_table", where, args);
            SdkUtils.logWithTag(appKey, channel, "DatabaseManager: deleteEventsBefore: deleted size=" + deletedSize);
        } catch (Exception e) {
            SdkUtils.handleError(e);
        }
    }

    /**
     * Returns 0 on error, which trimEvents treats as within the limit.
     */
    public synchronized long getEventCount() {
        try {
            SQLiteStatement statement = db.compileStatement("select count(*) from event_table");
            return statement.simpleQueryForLong();
        } catch (Exception e) {
            SdkUtils.handleError(e);
            return 0;
        }
    }

    /**
     * Above the limit, it reads the timestamp at zero-based offset maxSize in timestamp order and
     * deletes rows older than that. For example, rows at 10, 20, 30, 40, 50 with maxSize 2 give
     * offset 2, which is 30, so 10 and 20 are deleted and three remain.
     */
    public synchronized void trimEvents(long maxSize) {
        long count = getEventCount();

        // 如果没有达到最大数量，直接删除所有
        if (count <= maxSize) {
            clearEvents();
            return;
        }
        long timestamp = 0;
        String getOlderestSql = String.format("select timestamp from event_table order by timestamp limit %s,1",
                String.valueOf(maxSize));
        try {
            timestamp = db.compileStatement(getOlderestSql).simpleQueryForLong();
        } catch (Exception e) {
            SdkUtils.handleError(e);
            return;
        }
        deleteEventsBefore(timestamp);
    }

    /**
     * Returns up to maxSize events, oldest timestamp first. On an error it returns the events read
     * so far, possibly none.
     */
    public synchronized List<Event> getEvents(long maxSize) {
        List<Event> events = new ArrayList<Event>();

        Cursor cursor = null;
        try {
            cursor = db.rawQuery("select * from event_table order by timestamp limit ?",
                    new String[] { String.valueOf(maxSize) });
            // On an empty result isAfterLast is already true, so the loop is skipped.
            cursor.moveToFirst();

            while (!cursor.isAfterLast()) {
                EventCursor eventCursor = new EventCursor(cursor);
                Event event = eventCursor.readEvent();

                events.add(event);

                cursor.moveToNext();
            }
        } catch (Exception e) {
            SdkUtils.handleError(e);
        } finally {
            if (cursor != null)
                cursor.close();
        }

        return events;
    }

    /**
     * Matches rows by the id that readEvent fills from the table. A failure on one row is logged,
     * and the remaining events are still deleted.
     */
    public synchronized void deleteEvents(List<Event> events) {
        SdkUtils.logWithTag(appKey, channel, "DatabaseManager: deleteEvents: size=" + events.size());
        for (Event event : events) {
            String eventId = event.getEventId();
            String where = "id = ?";
            String args[] = { eventId };
            try {
                db.delete("event_table", where, args);
            } catch (Exception e) {
                SdkUtils.handleError(e);
            }
        }
    }

    public synchronized void deleteEventsByKey(String eventKey) {
        String where = "ev_key = ?";
        String args[] = { eventKey };
        try {
            db.delete("event_table", where, args);
        } catch (Exception e) {
            SdkUtils.handleError(e);
        }
    }

    /**
     * On failure the error is logged and the event is not stored.
     */
    public synchronized void insertEvent(Event event) {
        ContentValues values = toContentValues(event);
        try {
            db.insert("event_table", null, values);
        } catch (Exception e) {
            SdkUtils.handleError(e);
        }
    }

    /**
     * Also removes the table's sqlite_sequence row, so autoincrement ids start again from 1.
     */
    public synchronized void clearEvents() {
        SdkUtils.logWithTag(appKey, channel, "DatabaseManager: deleteAllEvents");
        try {
            int deletedSize = db.delete("event_table", null, null);
            String sql = String.format("delete from sqlite_sequence where name = '%s'", "event_table");
            db.execSQL(sql);
            SdkUtils.logWithTag(appKey, channel, "DatabaseManager: deleteAllEvents: deleted size=" + deletedSize);
        } catch (Exception e) {
            SdkUtils.handleError(e);
        }
    }

    private static class EventCursor extends CursorWrapper {

        public EventCursor(Cursor cursor) {
            super(cursor);
        }

        /**
         * Maps each column by name and reads the integer id as a string. A segmentation string
         * that fails to parse is logged and leaves the JSON object null.
         */
        public Event readEvent() {
            String eventId = getString(getColumnIndex("id"));
            String eventKey = getString(getColumnIndex("ev_key"));
            long timestamp = getLong(getColumnIndex("timestamp"));
            String carrier = getString(getColumnIndex("carrier"));
            String networkType = getString(getColumnIndex("network_type"));
            String vpn = getString(getColumnIndex("vpn"));
            long installTime = getLong(getColumnIndex("install_time"));
            String segmentation = getString(getColumnIndex("segmentation"));
            JSONObject obj = null;
            try {
                obj = new JSONObject(segmentation);
            } catch (JSONException e) {
                SdkUtils.handleError(e);
            }

            return new Event(eventId, eventKey, timestamp, carrier, networkType, vpn, installTime, obj);
        }
    }

    /**
     * Stores segmentation as its JSON text, which readEvent parses back into a JSONObject.
     */
    private static ContentValues toContentValues(Event event) {
        ContentValues values = new ContentValues();
        values.put("id", event.getEventId());
        values.put("ev_key", event.getEventKey());
        values.put("timestamp", event.getTimestamp());
        values.put("carrier", event.getCarrier());
        values.put("network_type", event.getNetworkType());
        values.put("vpn", event.getVpn());
        values.put("install_time", event.getInstallTime());
        values.put("segmentation", event.getSegmentation().toString());
        return values;
    }
}
