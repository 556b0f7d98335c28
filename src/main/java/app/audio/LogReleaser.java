/*
 * Thread that sends the logger's current log when a non-empty "url" is configured, then closes the
 * logger's database and drops its helper.
 */
package app.audio;

import app.audio.db.DbHelper;

import android.database.sqlite.SQLiteDatabase;

import com.netease.LSMediaCapture.lsLogUtil;

public class LogReleaser extends Thread {

	public final lsLogUtil logger;

	public LogReleaser(lsLogUtil lsLogUtil, String threadName) {
		super(threadName);
		this.logger = lsLogUtil;
	}

	@Override
	public void run() {
		if (!"".equals(this.logger.jsonObject.optString("url"))) {
			this.logger.sendSDKLog(this.logger.jsonObject, this.logger.mCurrentFileName, this.logger.mCurrentSqlId);
		}
		if (this.logger.mDbHelper != null) {
			DbHelper dbHelper = this.logger.mDbHelper;
			SQLiteDatabase database = dbHelper.database;
			if (database != null) {
				database.close();
				dbHelper.database = null;
			}
			// From here on mDbHelper is null, so later code must not expect the helper to exist.
			this.logger.mDbHelper = null;
		}
	}
}
