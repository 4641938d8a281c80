/*
 * Keeps a local SQLite table of inbox messages, one row per push id, and fills in each message's
 * body on demand. addAlert creates or refreshes a row with its alert text. A row only shows up in
 * getInboxMessage and getInboxMessageList once updateCustomContent has stored fetched content and
 * set complete=1. retrieveCustomContent ties these together: it answers from the table when the
 * row is complete, and otherwise asks TQPushContent for the content, stores it, then reads the row
 * back. Read state, custom sent statuses and deletions are kept per row, and the schema is built
 * by stepping through versions in createMigratedDatabase.
 */
package nornedex.android.sdk.push;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import nornedex.android.sdk.common.TQConnectionQueue;

/**
 * SQLite-backed store of inbox messages, keyed by push id. Every public method opens its own
 * database handle and closes it before returning. The helper shares one handle between threads,
 * and content requests call back on their own thread, so these methods are synchronized.
 */
public class TQInbox extends SQLiteOpenHelper {

	protected final String TAG = TQInbox.class.getSimpleName();

    private static final String DATABASE_NAME = "TQ1";
    /**
     * Raising this makes onUpgrade apply each migration case from the stored version plus one up
     * to this value.
     */
    private static final int DATABASE_VERSION = 1;

    private static final String TABLE_NAME = "TQINBOX";

    /**
     * Stored in the type column by ordinal (PUSH=0, HTML=1, LINK=2, TAG=3), so reordering or
     * inserting constants changes how existing rows are read back.
     */
    public static enum TQInboxMessageType {
        PUSH,
        HTML,
        LINK,
        TAG
    }

    /**
     * UNREAD and READ sit at indexes 0 and 1, so the read column's 0 or 1 maps straight onto them;
     * ALL is only a filter for counting and removing.
     */
    public static enum TQInboxMessageStatus {
        UNREAD,
        READ,
        ALL
    }

    public TQInbox(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        createDatabase(db);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        createMigratedDatabase(db, oldVersion, newVersion);
    }

    /**
     * Returns false without touching the database when pushId, alert or timestamp is null;
     * customAction may be null.
     */
    public synchronized boolean addAlert(String pushId, String alert,
                                         String timestamp, String customAction) {

        if (pushId == null) {
            Log.e(TAG, "Alert not added. Missing pushId parameter.");
            return false;
        } else if (alert == null) {
            Log.e(TAG, "Alert not added. Missing alert parameter.");
            return false;
        } else if (timestamp == null) {
            Log.e(TAG, "Alert not added. Missing timestamp parameter.");
            return false;
        }

        SQLiteDatabase db = this.getWritableDatabase();

        ContentValues values = new ContentValues();
        values.put("timestamp", timestamp);

        String query = String.format("SELECT * FROM %s WHERE id=?",
                TABLE_NAME);

        Cursor c = db.rawQuery(query, new String[] {pushId});

        boolean alertAdded = true;
        // An existing row only gets its timestamp refreshed and is flagged unread again; its
        // alert, action, content and complete flag are kept.
        if (c.getCount() > 0) {
            values.put("read", false);
            alertAdded = db.update(TABLE_NAME, values,
                    "id=?", new String[] {pushId}) > 0;
        } else {
            // A new row starts with complete=0 from the schema default, so it stays out of the
            // message list until its content is fetched.
            values.put("id", pushId);
            values.put("alert", alert);
            values.put("action", customAction);
            // insert returns the new row id, or -1 on failure, so a positive id means the row was
            // added.
            alertAdded = db.insert(TABLE_NAME, null, values) > 0;
        }

        c.close();
        db.close();

        return alertAdded;
    }

    @Deprecated
    public boolean addAlert(String pushId, String alert, String timestamp) {
        // Stores an empty string rather than null as the action.
        return addAlert(pushId, alert, timestamp, "");
    }

    public interface TQInboxCustomContentCallback {
        void onSuccess(TQInboxMessage message);
        void onError();
    }

    /**
     * A null pushId only logs and returns, and the callback is never called. A complete row is
     * answered at once on the calling thread. Otherwise the reply arrives later on TQPushContent's
     * worker thread, after this method has returned and closed its handle.
     */
    public synchronized void retrieveCustomContent(final String pushId,
                                                   final TQInboxCustomContentCallback callback) {

        if (pushId == null) {
            Log.e(TAG, "Cannot retrieve customContent. Missing pushId parameter.");
            return;
        }

        SQLiteDatabase db = this.getReadableDatabase();
        if (pushId == null) {
            callback.onError();
            return;
        }

        String query = String.format("SELECT id FROM %s WHERE id=? AND COMPLETE=1",
                TABLE_NAME);

        Cursor c = db.rawQuery(query, new String[] {pushId});
        boolean bSuccess = false;

        // A match means the content was fetched earlier, so no network request is made.
        if (c.moveToFirst()) {
            bSuccess = true;
        }

        if (bSuccess) {
            callback.onSuccess(this.getInboxMessage(pushId));
        } else {
            // The content request starts here, and this method returns without waiting for it.
            TQPushContent pushContent = new TQPushContent();
            pushContent.requestPushContent(pushId, new TQPushContentCallback() {
                @Override
                public void onSuccess(JSONArray result) {
                    // Content that does not parse is an error. getInboxMessage can still return
                    // null when no row has this id.
                    if (updateCustomContent(pushId, result))
                        callback.onSuccess(getInboxMessage(pushId));
                    else
                        callback.onError();
                }

                @Override
                public void onError() {
                    callback.onError();
                }
            });
        }

        c.close();
        db.close();
    }


    /**
     * During onCreate a new file reports version 0, so the loop in createMigratedDatabase runs
     * every step from 1 to DATABASE_VERSION.
     */
    private void createDatabase(SQLiteDatabase db) {

        int version = db.getVersion();
        createMigratedDatabase(db, version, DATABASE_VERSION);
    }

    private void createMigratedDatabase(SQLiteDatabase db, int oldVersion, int newVersion) {

        // Steps run in order, one per version; for example, going from 0 to 1 runs only case 1. A
        // version with no case leaves query null and does nothing.
        for ( int i = oldVersion + 1; i <= newVersion; i++ ) {

            Log.d(TAG, String.format("Upgrading database to version: %d", i));
            String query = null;


            switch (i) {
                case 1:
                    // read and complete hold 0 or 1, and the cursor reader parses read as an index
                    // into TQInboxMessageStatus. IF NOT EXISTS lets this step run on a file that
                    // already has the table.
                    query = String.format("CREATE TABLE IF NOT EXISTS %s (" +
                                    "id TEXT PRIMARY KEY, alert TEXT DEFAULT NULL, " +
                                    "content TEXT DEFAULT NULL, timestamp TEXT DEFAULT NULL, " +
                                    "type INTEGER DEFAULT 0, read BOOLEAN DEFAULT 0, " +
                                    "complete BOOLEAN DEFAULT 0, " +
                                    "customsentstatus TEXT DEFAULT NULL, action TEXT DEFAULT NULL" +
                                    "); ", TABLE_NAME);
                    break;
                default:
            }

            if (query != null)
                db.execSQL(query);
        }
    }

    /**
     * Only the first array element's "content" object is used. With no html, link or tag key, the
     * type is PUSH with null content. Either way the row is marked complete and unread. Returns
     * false when the content does not parse.
     */
    private synchronized boolean updateCustomContent(String pushId, JSONArray data) {
        try {
            // getJSONObject(0) throws on an empty array or a non-object first element, so such a
            // reply counts as unparsed and the row is left unchanged.
            JSONObject d = data.getJSONObject(0);
            JSONObject content = d.getJSONObject("content");

            TQInboxMessageType messageType = TQInboxMessageType.PUSH;
            String messageContent = null;
            JSONObject parsedContent = null;

            // Keys are checked in this order, so content holding both html and link becomes HTML.
            // A tag value must itself be an object, and it is stored as its JSON text.
            if (content.has("html")) {
                messageType = TQInboxMessageType.HTML;
                messageContent = content.getString("html");

            } else if (content.has("link")) {
                messageType = TQInboxMessageType.LINK;
                messageContent = content.getString("link");

            } else if (content.has("tag")) {
                messageType = TQInboxMessageType.TAG;
                parsedContent = content.getJSONObject("tag");
                messageContent = parsedContent.toString();
            }

            SQLiteDatabase db = this.getWritableDatabase();
            ContentValues values = new ContentValues();

            values.put("content", messageContent);
            values.put("type", messageType.ordinal());
            values.put("complete", true);
            values.put("read", false);

            // The update count is ignored, so true is returned even when no row has this id.
            db.update(TABLE_NAME, values, "id=?", new String[] {pushId});
            db.close();
            return true;

        } catch (JSONException e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Turns every row from the first onward into a message, and an empty cursor gives an empty
     * list. The cursor must carry all nine columns read below, as both callers' SELECT lists do.
     */
    private ArrayList<TQInboxMessage> getInboxMessagesFromCursor(Cursor c) {

        ArrayList<TQInboxMessage> messagesList = new ArrayList<TQInboxMessage>();

        if (c.moveToFirst()) {

            TQInboxMessage inboxMessage;
            Boolean continueSearchingForData = true;

            while (continueSearchingForData) {
                String id = c.getString(c.getColumnIndex("id"));
                String alert = c.getString(c.getColumnIndex("alert"));
                String content = c.getString(c.getColumnIndex("content"));

                // The stored ordinal indexes TQInboxMessageType, e.g. 3 gives TAG.
                TQInboxMessageType messageType =
                        TQInboxMessageType.values()[Integer.parseInt(c.getString(c.getColumnIndex("type")))];

                Boolean complete = (c.getInt(c.getColumnIndex("complete")) == 1);
                // read 0 gives UNREAD and read 1 gives READ.
                TQInboxMessageStatus status =
                        TQInboxMessageStatus.values()[Integer.parseInt(c.getString(c.getColumnIndex("read")))];
                String timestamp = c.getString(c.getColumnIndex("timestamp"));
                String customSentStatus = c.getString(c.getColumnIndex("customsentstatus"));
                String customAction = c.getString(c.getColumnIndex("action"));

                inboxMessage = new TQInboxMessage(id, alert, content,
                        messageType, status,
                        complete, timestamp,
                        customSentStatus, customAction);

                messagesList.add(inboxMessage);

                continueSearchingForData = c.moveToNext();
            }
        }

        return messagesList;
    }

    /**
     * Returns null for a null pushId, or when no complete row has this id. Since id is the primary
     * key, at most one row matches.
     */
    public synchronized TQInboxMessage getInboxMessage(String pushId) {

        if (pushId == null) {
            Log.e(TAG, "Cannot get inboxMessage. Missing pushId parameter.");
            return null;
        }

        SQLiteDatabase db = this.getReadableDatabase();

        String query = String.format("SELECT id, alert, " +
                        "content, type, complete, read, timestamp, customsentstatus, action" +
                        " FROM %s WHERE id=? AND COMPLETE=1",
                TABLE_NAME);

        Cursor c = db.rawQuery(query, new String[] {pushId});

        ArrayList<TQInboxMessage> messageList = getInboxMessagesFromCursor(c);

        TQInboxMessage message = null;

        if (!messageList.isEmpty()) {
            message = messageList.get(0);
        }

        c.close();
        db.close();

        return message;
    }

    public synchronized ArrayList<TQInboxMessage> getInboxMessageList() {

        SQLiteDatabase db = this.getReadableDatabase();

        // Only complete rows are listed. Timestamps compare as text, so "9" comes before "10" in
        // this descending order; values need the same width and format to sort by time.
        String query = String.format("SELECT id, alert, " +
                        "content, type, complete, read, timestamp, customsentstatus, action" +
                        " FROM %s WHERE id IS NOT NULL AND COMPLETE=1" +
                        " ORDER BY timestamp DESC",
                TABLE_NAME);

        Cursor c = db.rawQuery(query, null);

        ArrayList<TQInboxMessage> messageList = getInboxMessagesFromCursor(c);

        c.close();
        db.close();

        return messageList;
    }

    /**
     * Counts rows by read flag without checking complete, so ALL can exceed the size of
     * getInboxMessageList while rows await content. filter must not be null, because a switch on a
     * null enum throws.
     */
    public synchronized int getInboxMessageCount(TQInboxMessageStatus filter) {

        SQLiteDatabase db = this.getReadableDatabase();

        String query = String.format("SELECT COUNT(id) FROM %s ",
                TABLE_NAME);

        switch (filter) {
            case READ:
                query += "WHERE READ=1";
                break;
            case UNREAD:
                query += "WHERE READ=0";
                break;
            default:
        }

        Cursor c = db.rawQuery(query, null);

        int count = 0;

        if (c.moveToFirst()) {
            count = c.getInt(0);
        }

        c.close();
        db.close();

        return count;
    }

    /**
     * Returns the number of rows changed: 0 when the id is absent, and at most 1 since id is the
     * primary key.
     */
    public synchronized int markAsRead(String pushId) {

        if (pushId == null) {
            Log.e(TAG, "Not marked as read. Missing pushId parameter.");
            return 0;
        }

        SQLiteDatabase db = this.getWritableDatabase();

        ContentValues values = new ContentValues();
        values.put("read", true);

        int count = db.update(TABLE_NAME, values, "id=?", new String[] {pushId});

        db.close();

        return count;
    }

    /**
     * Returns 0 or 1 in the same way as markAsRead.
     */
    public synchronized int markAsUnread(String pushId) {

        if (pushId == null) {
            Log.e(TAG, "Not marked as unread. Missing pushId parameter.");
            return 0;
        }

        SQLiteDatabase db = this.getWritableDatabase();

        ContentValues values = new ContentValues();
        values.put("read", false);

        int count = db.update(TABLE_NAME, values, "id=?", new String[] {pushId});

        db.close();

        return count;
    }

    /**
     * True only when a row with this id existed and was deleted.
     */
    public synchronized boolean removeMessage(String pushId) {

        if (pushId == null) {
            Log.e(TAG, "Message not removed. Missing pushId parameter.");
            return false;
        }

        SQLiteDatabase db = this.getWritableDatabase();

        boolean messageRemoved = db.delete(TABLE_NAME, "id=?", new String[] {pushId}) > 0;

        db.close();

        return messageRemoved;
    }

    /**
     * Returns the number of rows deleted for the chosen read state.
     */
    public synchronized int removeMessages(TQInboxMessageStatus filter) {
        SQLiteDatabase db = this.getReadableDatabase();

        String[] params = null;
        String where = null;

        switch (filter) {
            case READ:
                params = new String[] {"1"};
                where = "READ=?";
                break;
            case UNREAD:
                params = new String[] {"0"};
                where = "READ=?";
                break;
            default:
                where = "1";
                break;
        }

        int count = db.delete(TABLE_NAME, where, params);

        db.close();

        return count;
    }

    /**
     * Appends to any row with this id, whether or not it is complete.
     */
    public synchronized boolean addCustomStatus(String pushId, String status) {

        if (pushId == null) {
            Log.e(TAG, "CustomStatus not added. Missing pushId parameter.");
            return false;
        } else if (status == null) {
            Log.e(TAG, "CustomStatus not added. Missing status parameter.");
            return false;
        }

        SQLiteDatabase db = this.getWritableDatabase();

        // Each call adds "," plus the status, so null becomes ",a" and then ",a,b"; TQInboxMessage
        // splits this back into a list. Matching no row is not an error, so true is still
        // returned.
        String query = String.format("UPDATE %s SET customsentstatus = " +
                        "COALESCE(customsentstatus, '') || ',' || ? WHERE id=?",
                        TABLE_NAME);

        try {
            db.execSQL(query, new Object[] {status, pushId});

        } catch (SQLException e) {
            e.printStackTrace();
            return false;

        } finally {
            db.close();
        }

        return true;
    }

    @Deprecated
    public static void addPushToConnectionQueue(Intent intent) {

        // Nothing is queued unless the intent's fromPush extra is true.
        Boolean fromPush = intent.getBooleanExtra("fromPush", false);

        if (fromPush) {
            // A missing pid extra gives the text "pid=null".
            String data = String.format("pid=%s", intent.getStringExtra("pid"));
            TQConnectionQueue.shared().addToQueue("campaigns/i", "mobile_opened", data);
        }
    }
}
