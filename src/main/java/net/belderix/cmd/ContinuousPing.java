/*
 * Pings one host repeatedly, one ping process per step, and turns each reply line into an entry
 * holding its sequence number and round-trip time. Entries collect in a JSON object along with the
 * start time and the resolved address. Each time the upload period has elapsed, or at the last
 * index, the batch is serialized and handed to the listener on a cached thread pool, so uploads do
 * not delay the next ping. The pool is shut down at the end without waiting for queued uploads to
 * finish.
 */
package net.belderix.cmd;

import com.netease.LSMediaCapture.lsLogUtil;

import java.util.List;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import app.capture.gslb.CommandShell;

import org.json.JSONArray;
import org.json.JSONObject;

public class ContinuousPing {

		public interface ResultListener {
			void onResult(String ans);
		}

		/**
		 * Allows only letters, digits, '.', '_', ':' and '-', and the first character must be a
		 * letter, digit or colon, because the host is placed inside a shell command string.
		 */
		private static final Pattern HOST_PATTERN = Pattern.compile("[A-Za-z0-9:][A-Za-z0-9._:-]*");

		private static boolean isValidHost(String domain) {
			return domain != null && HOST_PATTERN.matcher(domain).matches();
		}

		public boolean startPing(String domain, double wait_interval, int ping_count, int upload_period, ResultListener listener){
			if (!isValidHost(domain)) {
				lsLogUtil.instance().i("CmdContinuousPing", "invalid host: " + domain);
				return false;
			}
			// Clamps the wait to at least 0.2 seconds. For example, a wait of 0.1 becomes 0.2,
			// giving a 200 ms sleep between pings.
			double interval = wait_interval;
			interval = interval < 0.2 ? 0.2 : interval;

			ExecutorService cachedThreadPool = null;
			try {
				JSONObject results = new JSONObject();
				JSONArray datas = new JSONArray();
				long startTime = System.currentTimeMillis();
				results.put("startTime", startTime);
				cachedThreadPool = Executors.newCachedThreadPool();
				for (int i = 0; i < ping_count; ++i) {
					// One ping per iteration, interval seconds apart, with a 1-second deadline; a null
					// output skips that sequence number entirely, so no entry is added for it.
					if (i > 0) {
						Thread.sleep((long) (interval * 1000));
					}
					// The %.1f format rounds the interval to one decimal, so 1.27 becomes "1.3",
					// and -w 1 limits each ping process to one second.
					final List<String> lines = CommandShell.execShell(String.format(Locale.US, "ping -c 1 -i %.1f -w %d  %s", interval, 1, domain));
					if (null == lines) {
						continue;
					}

					String result = null;
					for (final String line : lines) {
						if (line.contains("PING") && i == 0) {
							final Pattern pWeb = Pattern.compile(
									"(?<=\\()([\\d]+\\.)+[\\d]+(?=\\))");
							final Matcher mWeb = pWeb.matcher(line);
							String host = null;
							while (mWeb.find()) {
								host = mWeb.group();
								host = host.trim();
							}
							results.put("host", host);
						}

						if (line.contains("icmp_seq")) {
							result = line;
							break;
						}
					}
					JSONObject info = new JSONObject();
					// The sequence number comes from the loop index, not from the ping output.
					info.put("icmp_seq", i+1);

					if (null == result) {
						lsLogUtil.instance().i("CmdContinuousPing", "result == null");
						// A run with output but no icmp_seq line is recorded as time 1 instead of
						// a parsed value.
						info.put("time", 1);
					}
					else {

						final Pattern timePattern = Pattern.compile(
								"(?<==)([\\.0-9\\s]+)(?=ms)");
						final Matcher timeMatcher = timePattern.matcher(result);
						String time = null;
						// Keeps the last "=...ms" match, so with "ttl=53 time=12.3 ms" time is
						// "12.3".
						while (timeMatcher.find()) {
							time = timeMatcher.group().trim();
						}

						info.put("time", time);
					}
					datas.put(info);

					long nowtime = System.currentTimeMillis();
					// For example, with upload_period 10 and 10,500 ms elapsed, the batch is
					// flushed. The results object keeps its first startTime and host, so every
					// payload repeats them with a fresh datas array.
					if (((nowtime - startTime) >= upload_period * 1000) || i == (ping_count - 1)) {
						results.put("datas", datas);
						datas = new JSONArray();
						final String payload = results.toString();
						cachedThreadPool.execute(new UploadTask(this, listener, payload));
						startTime = nowtime;
					}
				}
			} catch (Exception e) {
				lsLogUtil.instance().e("CmdContinuousPing", "CmdContinuousPing failed", e);
				return false;
			}
			finally {
				if (cachedThreadPool != null){
					// shutdown lets uploads already queued finish but returns at once, so
					// startPing can return while uploads are still running.
					cachedThreadPool.shutdown();
					lsLogUtil.instance().i("CmdContinuousPing", "CmdContinuousPing finish cachedThreadPool.shutdown");
				}
			}
			return true;
		}
}
