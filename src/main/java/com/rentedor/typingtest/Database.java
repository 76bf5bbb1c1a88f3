/*
 * Keeps the app's SQLite store of quotes, per-duration score records and an account row, shared
 * through one lazily built instance. When the database is first created, onCreate reads a raw text
 * resource of quotes into the quote table and reports percent progress to the Handler that load()
 * installs, so progress only arrives when creation happens inside load(). Each reading or writing
 * method opens the database, does its work and closes it again. The update methods first read any
 * existing row to choose between update and insert, and records are keyed by duration, one row per
 * duration.
 */
package com.rentedor.typingtest;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import java.io.BufferedReader;
import java.io.InputStreamReader;

public class Database extends SQLiteOpenHelper {

    private static final int DATABASE_VERSION = 1;
    private static final String DATABASE_NAME = "typingtest.db";
    private static final String QUOTE_TABLE = "quote";
    private static final String QUOTE_COLUMN = "quote";
    private static final String ACCOUNT_TABLE = "account";
    private static int progress;
    private static Database database;
    private static Object monitor = new Object();
    /**
     * Receiver for progress messages, set only while load() runs, so a creation triggered from
     * anywhere else reports nothing.
     */
    private static Handler handler;
    private Context context;
    private int prevId;
    
    /**
     * Returns the shared instance, creating it under the monitor lock so two concurrent first
     * calls can't build two; the first caller's Context is kept for later resource reads.
     */
    public static Database get(Context context) {
        synchronized(monitor) {
            if (database == null) {
                database = new Database(context);
            }
            return database;
        }
    }
    
    /**
     * Opening a writable database is what makes SQLiteOpenHelper run onCreate on a fresh install,
     * so the quote table is filled while the handler is set; the handle is closed at once because
     * only that side effect is wanted.
     */
    public static void load(Context context, Handler handler) {
        Database.handler = handler;
        System.out.println("GET DATABASE: load");
        Database database = Database.get(context);
        SQLiteDatabase db = database.getWritableDatabase();
        db.close();
        System.out.println("CLOSE DATABASE: load");
        Database.handler = null;
    }
    
    /**
     * Opens the file directly rather than through the helper, so onCreate doesn't run here, and
     * reports true while SQLite's user version is still 0, which holds until the helper has
     * created the database at version 1.
     */
    public static boolean needsLengthyUpdate(Context context) {
        SQLiteDatabase db = context.openOrCreateDatabase(DATABASE_NAME, Context.MODE_PRIVATE, null);
        int version = db.getVersion();
        db.close();
        return version == 0;
    }

    public Database(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
        this.context = context;
        prevId = -1;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        System.out.println("CREATING QUOTE TABLE");
        db.execSQL("CREATE TABLE "
                + QUOTE_TABLE
                + " (_id INTEGER PRIMARY KEY, "
                + QUOTE_COLUMN
                + " TEXT);");
        loadQuotes(db);
        
        System.out.println("CREATING RECORD TABLE");
        db.execSQL("CREATE TABLE record (data TEXT, userid INTEGER," +
                " username TEXT, score INTEGER, method TEXT, version TEXT, posted" +
                " BOOLEAN, website TEXT, duration INTEGER, settings TEXT);");
        
        System.out.println("CREATING ACCOUNT TABLE");
        db.execSQL("CREATE TABLE account (userid INTEGER, sessionid TEXT);");
    }
    
    /**
     * Expects the first line of the resource to be the quote count and each later line to be one
     * quote. A progress message goes out every numQuotes/100 lines, or every line when there are
     * fewer than 100 quotes; with 1000 quotes tick is 10, so the first report comes at i = 10 with
     * 100*10/1000+1 = 2. Any exception is printed and ends the load before the final 100 report.
     */
    private void loadQuotes(SQLiteDatabase db)  {
        BufferedReader in = null;
        try {
            in = new BufferedReader(
                    new InputStreamReader(
                            context.getResources().openRawResource(R.raw.english)));
            int numQuotes = Integer.parseInt(in.readLine());
            String quote;
            int i = 0;
            // One ContentValues is reused, and each put replaces the previous quote.
            ContentValues values = new ContentValues();
            long tick = numQuotes / 100;
            long prevTick = 0;
            while ((quote = in.readLine()) != null) {
                values.put(QUOTE_COLUMN, quote);
                db.insert(QUOTE_TABLE, null, values);
                
                // The +1 makes the first row report 1 and the last of 1000 rows report 99 + 1 =
                // 100.
                progress = 100 * i / numQuotes + 1;
                if (prevTick >= tick) {
                    notifyProgress(progress);
                    prevTick -= tick;
                }
                
                i++;
                prevTick++;
            }
            notifyProgress(100);
        }
        catch (Exception e) {
            e.printStackTrace();
        }
        finally {
            if (in != null)
                try{in.close();}catch(Exception e){e.printStackTrace();}
        }
    }
    
    /**
     * Packs the percentage under the "progress" key that Entrance's handler reads; does nothing
     * when no handler is installed.
     */
    private void notifyProgress(int progress) {
        if (Database.handler != null) {
            Message msg = Database.handler.obtainMessage();
            Bundle b = new Bundle();
            b.putInt("progress", progress);
            msg.setData(b);
            Database.handler.sendMessage(msg);
        }
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        
    }
    
    /**
     * Stores the record as the only row for its duration. getRecord, which opens and closes the
     * database itself, runs before the writable handle is taken, and the row is then updated in
     * place if one was found or inserted otherwise.
     */
    public void updateRecord(Record record) {
        System.out.println("updateRecord(" + record + ")");
        Record original = getRecord(record.duration);
        System.out.println("GET DATABASE: updateRecord");
        SQLiteDatabase db = getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put("data", record.data.encode());
        values.put("userid", record.userid);
        values.put("username", record.username);
        values.put("score", record.score);
        values.put("method", record.method);
        values.put("version", record.version);
        values.put("posted", record.posted);
        values.put("website", record.website);
        values.put("duration", record.duration);
        values.put("settings", record.settings);
        if (original != null) {
            // The duration is bound as a string, and SQLite converts it to a number when comparing
            // it against the INTEGER column.
            db.update("record", values, "duration=?", new String[] { "" + record.duration });
        }
        else {
            db.insert("record", null, values);
        }
        db.close();
        System.out.println("CLOSE DATABASE: updateRecord");
    }
    
    /**
     * Reads only the first account row, with session id then user id in SELECT order, and returns
     * null when the table is empty.
     */
    public Account getAccount() {
        System.out.println("GET DATABASE: getAccount");
        SQLiteDatabase db = getReadableDatabase();
        Cursor c = db.rawQuery("SELECT sessionid, userid from account", null);
        Account account = null;
        if (c != null) {
            if (c.moveToFirst()) {
                String sessionId = c.getString(0);
                int userid = c.getInt(1);
                account = new Account(sessionId, userid);
            }
            
            c.close();
        }
        db.close();
        System.out.println("CLOSE DATABASE: getAccount: " + account);
        return account;
    }
    
    /**
     * A stored user id of -1 marks an account that exists but isn't activated, the same case in
     * which postPendingRecords throws.
     */
    public boolean accountPending() {
        Account account = getAccount();
        return (account == null) ? false : account.userid == -1;
    }
    
    /**
     * True only when an account exists and at least one duration in TypingTest.DURATIONS has a
     * stored record not yet posted; the scan stops at the first such record.
     */
    public boolean recordsPending() {
        boolean pending = false;
        Account account = getAccount();
        if (account != null) {
            for (int duration : TypingTest.DURATIONS) {
                Record r = getRecord(duration);
                if (r != null && !r.posted) {
                    pending = true;
                    break;
                }
            }
        }
        return pending;
    }
    
    /**
     * Posts each unposted record, then rewrites it with updateRecord so whatever post changed is
     * stored. Without an account nothing happens, and an account with user id -1 throws before any
     * post. If a post throws, records already posted in this loop stay saved and the rest stay
     * pending.
     */
    public void postPendingRecords() throws Exception {
        Account account = getAccount();
        if (account != null) {
            if (account.userid == -1) {
                throw new Exception("Post highscore failed. Account not activated yet");
            }
            for (int duration : TypingTest.DURATIONS) {
                Record r = getRecord(duration);
                if (r != null && !r.posted) {
                    r.post(account);
                    updateRecord(r);
                }
            }
        }
    }
    
    public void updateAccount(Account account) {
        Account original = getAccount();
        System.out.println("GET DATABASE: updateAccount");
        SQLiteDatabase db = getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put("sessionid", account.sessionId);
        values.put("userid", account.userid);
        if (original != null) {
            // With no where clause every row is updated; the table keeps one row as long as rows
            // are added only by the insert below, which runs only when getAccount found none.
            db.update("account", values, null, null);
        }
        else {
            db.insert("account", null, values);
        }
        db.close();
        System.out.println("CLOSE DATABASE: updateAccount");
    }
    
    /**
     * Removes every account row, so getAccount then returns null and both pending checks report
     * false.
     */
    public void deleteAccount() {
        SQLiteDatabase db = getWritableDatabase();
        System.out.println("Delete account");
        db.delete("account", null, null);
        db.close();
    }
    
    /**
     * Builds a Record from the row with this duration, or returns null when there is none. The
     * duration is an int, so concatenating it into the SQL adds only digits. posted is read as
     * true for any nonzero value, and the duration passed in is used rather than read from the
     * row.
     */
    public Record getRecord(int duration) {
        System.out.println("GET DATABASE: getRecord");
        SQLiteDatabase db = getReadableDatabase();
        Cursor c = db.rawQuery("SELECT" +
                " data, userid, username, score, method, version, posted, website, settings" +
                " from record where duration = " + duration, null);
        Record record = null;
        if (c != null) {
            if (c.moveToFirst()) {
                record = new Record(
                        new RecordData(c.getString(0)),
                        c.getInt(1),
                        c.getString(2),
                        c.getInt(3),
                        c.getString(4),
                        c.getString(5),
                        c.getInt(6) != 0,
                        c.getString(7),
                        duration,
                        c.getString(8));
            }
            
            c.close();
        }
        db.close();
        
        System.out.println("getRecord(" + duration + ") -> " + record);
        System.out.println("CLOSE DATABASE: getRecord");
        return record;
    }
    
    /**
     * Picks a random quote and retries while the query returns the id given out last time, so that
     * consecutive calls differ whenever the table has more than one quote; prevId starts at -1, so
     * the first call accepts any row.
     */
    public String getRandomQuote() {
        // id and quote are the results columns selected by the query.
        int id = prevId;
        String quote = "Unable to load quote";
        int i = 0;
        
        System.out.println("GET DATABASE: getRandomQuote");
        SQLiteDatabase db = getReadableDatabase();
        do {
            Cursor c = db.rawQuery("SELECT _id, " + QUOTE_COLUMN +  " from " + QUOTE_TABLE + " ORDER BY RANDOM() LIMIT 1", null);
            if (c != null) {
                if (c.moveToFirst()) {
                    id = c.getInt(0);
                    quote = c.getString(1);
                }

                c.close();
            }
            
            // just ensure we don't get into an infinite loop for some odd reason
            i++;
        } while (id == prevId && i <= 10);
        // At most 11 queries run; on an empty table id never changes and the default text is
        // returned.
        prevId = id;
        
        db.close();
        System.out.println("CLOSE DATABASE: getRandomQuote");
        return quote;
    }
}
