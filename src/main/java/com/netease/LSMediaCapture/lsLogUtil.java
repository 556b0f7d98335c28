package com.netease.LSMediaCapture;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.util.Log;

import app.audio.LogCleaner;
import app.audio.LogReleaser;
import app.audio.SqlLogSender;
import app.audio.db.DbHelper;
import app.audio.db.SqlLogRecord;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.OutputStream;
import java.io.Writer;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.json.JSONObject;

/**
 * The SDK log. Every line goes to Android's log; once init has started it on a folder, it goes to
 * the current log file too. Each file is recorded with its upload details, sent by unInit, or by
 * the next init when a run ended without one.
 */
public class lsLogUtil {

    /**
     * Starts every log file's name; LogCleaner reads the date that follows it, from character 17.
     */
    public static final String FILE_TAG = "NeteaseLiveStream";

    /**
     * Created on first use by instance(), under the class lock.
     */
    public static lsLogUtil sInstance;

    /**
     * SimpleDateFormat is not thread-safe; each is used only inside synchronized methods.
     */
    public final SimpleDateFormat formatter_file_name = new SimpleDateFormat("yyyy-MM-dd_HH-mm-ss", Locale.US);
    public final SimpleDateFormat formatter_line = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.US);

    /**
     * The current file's upload details; "url" is where logs go.
     */
    public JSONObject jsonObject = new JSONObject();
    public String mCurrentFileName;
    /**
     * -1 until init has recorded the current file.
     */
    public long mCurrentSqlId = -1;
    public DbHelper mDbHelper;
    public Writer writer;

    public static synchronized lsLogUtil instance() {
        if (sInstance == null) {
            sInstance = new lsLogUtil();
        }
        return sInstance;
    }

    /**
     * Opens a new log file in logDir and records it with uploadInfo, then deletes the week-old files
     * and sends the files that earlier runs left recorded.
     */
    public synchronized void init(Context context, String logDir, JSONObject uploadInfo) {
        // A second init closes the previous file first, so only one writer is ever open.
        closeFile();
        new File(logDir).mkdirs();
        this.jsonObject = uploadInfo != null ? uploadInfo : new JSONObject();
        // FILE_TAG is 17 characters, so the time starts at character 17 as LogCleaner expects; two
        // inits in one second share a name, and FileWriter appends.
        this.mCurrentFileName = new File(logDir, FILE_TAG + formatter_file_name.format(new Date()) + ".log").getPath();
        try {
            // If opening fails, writer stays null and lines go only to Android's log.
            this.writer = new FileWriter(this.mCurrentFileName, true);
        } catch (IOException e) {
            Log.e(FILE_TAG, "open log file failed: " + this.mCurrentFileName, e);
        }

        if (this.mDbHelper == null) {
            this.mDbHelper = new DbHelper(context);
        }
        // Records are read before this run's record is inserted, so the file just opened is never
        // sent as pending.
        List<SqlLogRecord> pendingLogs = new ArrayList<>();
        Cursor cursor = this.mDbHelper.database.query(DbHelper.TABLE, new String[]{"id", "json", "file_name"}, null, null, null, null, "id");
        while (cursor.moveToNext()) {
            pendingLogs.add(new SqlLogRecord(cursor.getString(1), cursor.getString(2), cursor.getLong(0)));
        }
        cursor.close();
        ContentValues values = new ContentValues();
        values.put("json", this.jsonObject.toString());
        values.put("file_name", this.mCurrentFileName);
        // insert returns -1 on failure, leaving mCurrentSqlId at -1.
        this.mCurrentSqlId = this.mDbHelper.database.insert(DbHelper.TABLE, null, values);

        // Both run on their own threads, so init returns without waiting for cleanup or uploads.
        new LogCleaner(this, logDir).start();
        new SqlLogSender(this, "sendSqlLog_thread", pendingLogs).start();
    }

    /**
     * Closes the current file; LogReleaser then sends it and closes the database.
     */
    public synchronized void unInit() {
        // Closed before LogReleaser starts, so no line is added to the file while it is sent.
        closeFile();
        new LogReleaser(this, "releaseLog_thread").start();
    }

    /**
     * Posts the file to json's "url" and deletes its record once the server answers 200.
     */
    public void sendSDKLog(JSONObject json, String fileName, long sqlId) {
        // Not synchronized: the upload holds no lock, and only deleteSql takes it.
        HttpURLConnection conn = null;
        try {
            // The whole file is read into memory first; a missing file or a json without "url"
            // ends in the catch and keeps the record.
            byte[] body = Files.readAllBytes(new File(fileName).toPath());
            conn = (HttpURLConnection) new URL(json.getString("url")).openConnection();
            conn.setRequestMethod("POST");
            conn.setDoOutput(true);
            conn.setConnectTimeout(10000);
            conn.setReadTimeout(10000);
            conn.setRequestProperty("Content-Type", "text/plain;charset=utf-8");
            conn.setRequestProperty("fileName", new File(fileName).getName());
            OutputStream os = conn.getOutputStream();
            os.write(body);
            os.close();
            int code = conn.getResponseCode();
            if (code == HttpURLConnection.HTTP_OK) {
                // Only a 200 removes the record; any other code or exception leaves it for the
                // next init.
                deleteSql(sqlId);
                i(FILE_TAG, "send sdk log success: " + fileName);
            } else {
                e(FILE_TAG, "send sdk log failed code: " + code);
            }
        } catch (Exception e) {
            w(FILE_TAG, "send sdk log failed: " + fileName, e);
        } finally {
            if (conn != null) {
                conn.disconnect();
            }
        }
    }

    public synchronized void deleteSql(long sqlId) {
        // Does nothing before init has created the database helper.
        if (this.mDbHelper != null && this.mDbHelper.database != null) {
            this.mDbHelper.database.delete(DbHelper.TABLE, "id = ?", new String[]{String.valueOf(sqlId)});
        }
    }

    public void i(String tag, String msg) {
        Log.i(tag, msg);
        write("I", tag, msg, null);
    }

    public void w(String tag, String msg) {
        Log.w(tag, msg);
        write("W", tag, msg, null);
    }

    public void w(String tag, String msg, Throwable tr) {
        Log.w(tag, msg, tr);
        write("W", tag, msg, tr);
    }

    public void e(String tag, String msg) {
        Log.e(tag, msg);
        write("E", tag, msg, null);
    }

    public void e(String tag, String msg, Throwable tr) {
        Log.e(tag, msg, tr);
        write("E", tag, msg, tr);
    }

    public synchronized void write(String level, String tag, String msg, Throwable tr) {
        // Without a file, before init or after closeFile, the line goes only to Android's log.
        if (this.writer == null) {
            return;
        }
        try {
            this.writer.write(formatter_line.format(new Date()) + " " + level + "/" + tag + ": " + msg + "\n");
            if (tr != null) {
                this.writer.write(Log.getStackTraceString(tr) + "\n");
            }
            // Flushed after each line, so the file on disk is complete up to the last call.
            this.writer.flush();
        } catch (IOException e) {
            Log.e(FILE_TAG, "write log file failed", e);
        }
    }

    public synchronized void closeFile() {
        if (this.writer != null) {
            try {
                this.writer.close();
            } catch (IOException e) {
                Log.e(FILE_TAG, "close log file failed", e);
            }
            // null marks the file closed, so a second closeFile does nothing and write stops.
            this.writer = null;
        }
    }
}
