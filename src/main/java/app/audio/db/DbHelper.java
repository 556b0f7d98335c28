package app.audio.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * The SDK log's database: one row per log file, with the upload details it was started with.
 */
public class DbHelper extends SQLiteOpenHelper {

    public static final String TABLE = "sdk_log";

    public SQLiteDatabase database;

    public DbHelper(Context context) {
        super(context, "ls_sdk_log.db", null, 1);
        this.database = getWritableDatabase();
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE " + TABLE + " (id INTEGER PRIMARY KEY AUTOINCREMENT, json TEXT, file_name TEXT)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }
}
