/*
 * Thread that retries a batch of stored log records. Each record whose log still exists is sent
 * with its JSON and row id; each record whose log is gone has its row deleted.
 */
package app.audio;

import app.audio.db.SqlLogRecord;

import com.netease.LSMediaCapture.lsLogUtil;

import java.io.File;
import java.util.Iterator;
import java.util.List;

import org.json.JSONObject;

public class SqlLogSender extends Thread {

	public final lsLogUtil logger;

	public final List pendingLogs;

	public SqlLogSender(lsLogUtil lsLogUtil, String threadName, List pendingLogs) {
		super(threadName);
		this.logger = lsLogUtil;
		this.pendingLogs = pendingLogs;
	}

	@Override
	public void run() {
		try {
			Iterator iterator = this.pendingLogs.iterator();
			while (iterator.hasNext()) {
				// Every element must be a SqlLogRecord. A bad JSON string or a failed send is
				// printed and skipped, so the rest of the batch still runs.
				SqlLogRecord item = (SqlLogRecord) iterator.next();
				try {
					JSONObject json = new JSONObject(item.json);
					File logFile  = new File(item.fileName);
					if (logFile.exists()) {
						this.logger.sendSDKLog(json, item.fileName, item.sqlId);
					} else {
						this.logger.deleteSql(item.sqlId);
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
