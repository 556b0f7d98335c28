/*
 * Asks a remote server-selection service where to push a stream and fills GslbOutParam results for
 * the caller. requestGslb builds the JSON request, starts it via connectImpl while holding lock,
 * and waits. GslbCallback receives the reply and calls parseResponse, which writes outParam or
 * appends to outParams, then sets responded and notifies lock. The fields are shared between the
 * waiting caller and the HTTP thread, so results are complete only after requestGslb returns, and
 * only if a reply was parsed in time.
 */
package app.capture.gslb;

import app.audio.net.HttpRequest;
import app.audio.net.HttpTask;
import app.audio.config.ServerUrls;
import app.capture.gslb.ServerChooser.ServerCandidate;
import app.util.text.TextBuilder;

import android.os.Build;
import android.text.TextUtils;

import com.netease.LSMediaCapture.Proxy.GslbOutParam;
import com.netease.LSMediaCapture.lsLogUtil;

import java.net.URI;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GslbManager {

	static final String TAG = "GslbManager";

	public static final String GSLB_URL = ServerUrls.GSLB_URL;

	public static final String GSLB_BACKUP_URL = ServerUrls.GSLB_BACKUP_URL;

	/**
	 * Zero-length array used only as a monitor: requestGslb waits on it, and both the parse path
	 * and a failed backup request notify it.
	 */
	public final byte[] lock = new byte[0];

	/**
	 * Single-server result; in list mode it still receives gslbTime, serverTime and the shared
	 * sdkParam.
	 */
	public GslbOutParam outParam;

	/**
	 * Set true by parseResponse when it finishes, or by requestGslb once its wait ends.
	 * requestGslb reads it to tell a parsed reply from a timeout.
	 */
	public AtomicBoolean responded = new AtomicBoolean(false);

	/**
	 * When non-null, parseResponse appends one entry per returned server instead of choosing one.
	 */
	public List<GslbOutParam> outParams = null;

	/**
	 * Sends one POST to httpReq on a new thread and returns at once. The callback keeps httpReq,
	 * the flag, the source and the body, so an error can repeat the request on the backup URL. The
	 * domain header carries the host of sourceUrl and is left out when sourceUrl is empty, has no
	 * host or cannot be parsed.
	 */
	public final void connectImpl(final boolean goDirectRequest, final String sourceUrl, final String httpReq, final String para) {

		lsLogUtil.instance().i(TAG, "Connecting to gslb: " + httpReq + "  source url: " + sourceUrl + " goDirect: " + goDirectRequest);
		final long startTime = System.currentTimeMillis();
		HttpRequest httpRequest = new HttpRequest("POST", httpReq, para, new GslbCallback(this, httpReq, goDirectRequest, sourceUrl, para, startTime));
		if (goDirectRequest) {
			httpRequest.headers.put("GoDirect", "true");
		}
		String domain = "";
		if (!TextUtils.isEmpty(sourceUrl)) {
			try {
				URI uri = URI.create(sourceUrl);
				String host = uri.getHost();
				if (host != null) {
					domain = host;
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		if (!TextUtils.isEmpty(domain)) {
			httpRequest.headers.put("domain", domain);
		}
		new Thread(new HttpTask(httpRequest)).start();
	}

	/**
	 * Blocks the calling thread for up to 6500 ms. outParam.pushUrl starts as pushUrl, so it survives
	 * when the response picks no server.
	 */
	public void requestGslb(boolean goDirectRequest, String pushUrl, List<GslbOutParam> paramsOut, GslbOutParam firstOutParam, String networkState) {
		// outParam and outParams are replaced on every call; a null paramsOut selects
		// single-server mode.
		this.outParam = firstOutParam;
		this.outParams = paramsOut;
		this.outParam.pushUrl = pushUrl;

		JSONObject params = new JSONObject();
		JSONObject sdkParams = new JSONObject();
		try {
			sdkParams.put("domainUrl", pushUrl);
			sdkParams.put("sdk_type", 0);
			// "v3.4.0" becomes "340" once the dots and the v are removed.
			sdkParams.put("sdk_version", "v3.4.0".replace(".", "").replace("v", ""));
			// Maps the network name to a code: WIFI 1, 2G 2, 3G 3, 4G 4, anything else 0.
			// networkState must not be null.
			int network = 0;
			if (networkState.contentEquals("WIFI")) {
				network = 1;
			} else if (networkState.contentEquals("2G")) {
				network = 2;
			} else if (networkState.contentEquals("3G")) {
				network = 3;
			} else if (networkState.contentEquals("4G")) {
				network = 4;
			}
			sdkParams.put("network", network);
			sdkParams.put("platform", 2);
			sdkParams.put("sys_version", android.os.Build.VERSION.SDK_INT);
			sdkParams.put("device_id", android.os.Build.MODEL);
		} catch (JSONException e) {
			e.printStackTrace();
		}

		try {
			params.put("pushUrl", pushUrl);
			params.put("sdkParas", sdkParams);
			params.put("version", "v3.4.0-android");
		} catch (JSONException e) {
			e.printStackTrace();
		}

		// blocks until the response has been handled or the timeout passes
		try {
			synchronized (this.lock) {
				// Sent while the lock is held, so the reply's notify cannot come before the wait.
				connectImpl(goDirectRequest, pushUrl, GSLB_URL, params.toString());
				lsLogUtil.instance().i(TAG, "gslb request wait");
				// The 6500 ms limit covers the primary request and any backup retry together.
				this.lock.wait(6500L);
				// getAndSet also marks the wait as over. False here means nothing was parsed in
				// time, including the case where both URLs failed.
				if (!this.responded.getAndSet(true)) {
					lsLogUtil.instance().i(TAG, "gslb request wait timeout: 6500");
				} else {
					lsLogUtil.instance().i(TAG, "gslb request success.  pushUrl: " + this.outParam.pushUrl);
				}
			}
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Static entry points that give GslbCallback the manager's parser, connector, monitor and
	 * result object.
	 */
	public static void handleResponse(GslbManager manager, String responseText) {
		manager.parseResponse(responseText);
	}

	public static void connectOn(GslbManager manager, boolean goDirectRequest, String sourceUrl, String httpReq, String para) {
		manager.connectImpl(goDirectRequest, sourceUrl, httpReq, para);
	}

	public static byte[] getLock(GslbManager manager) {
		return manager.lock;
	}

	public static GslbOutParam getOutParam(GslbManager manager) {
		return manager.outParam;
	}

	/**
	 * Builds one candidate per entry, with its url and a priority of 1 when none is given, and
	 * lets ServerChooser pick. Every known type sets SERVER_AUTO and differs only in sourceType;
	 * unknown types leave both at the candidate's defaults. parseResponse treats a null result as
	 * "none chosen".
	 */
	public final ServerCandidate parseServers(JSONArray servers) {
		int length = servers.length();
		List<ServerCandidate> candidates = new ArrayList<>();
		for (int i = 0; i < length; i++) {
			ServerCandidate argument = new ServerCandidate();
			// A non-object entry yields null, and the next call throws; parseResponse's catch
			// turns that into a logged error and a notify.
			JSONObject server = servers.optJSONObject(i);
			String url = server.optString("url");
			String type = server.optString("type");
			int priority = server.optInt("priority", 1);
			argument.url = url;
			argument.priority = priority;
			if ("CNC".equals(type)) {
				argument.cndType = GslbOutParam.CND_TYPE.SERVER_AUTO;
				argument.sourceType = GslbOutParam.SourceType.ws;
			} else if ("dnion".equals(type)) {
				argument.cndType = GslbOutParam.CND_TYPE.SERVER_AUTO;
				argument.sourceType = GslbOutParam.SourceType.dnlive;
			} else if ("CNC_resolved".equals(type)) {
				argument.cndType = GslbOutParam.CND_TYPE.SERVER_AUTO;
				argument.sourceType = GslbOutParam.SourceType.ws;
			} else if ("dnion_resolved".equals(type)) {
				argument.cndType = GslbOutParam.CND_TYPE.SERVER_AUTO;
				argument.sourceType = GslbOutParam.SourceType.dnlive;
			} else if ("netease".equals(type)) {
				argument.cndType = GslbOutParam.CND_TYPE.SERVER_AUTO;
				argument.sourceType = GslbOutParam.SourceType.netease;
			}
			candidates.add(argument);
		}

		return new ServerChooser().chooseServer(candidates);
	}

	/**
	 * Runs on the HTTP thread. Each branch, including a thrown exception, ends by setting
	 * responded and notifying lock, so any reply handled within the wait releases requestGslb
	 * early.
	 */
	public final void parseResponse(String responseText) {
		lsLogUtil.instance().i(TAG, "gslb response: " + responseText);
		try {
			JSONObject responseJson = new JSONObject(responseText);
			JSONObject backCdnJson = responseJson.optJSONObject("cdnserver");
			JSONArray servers = responseJson.optJSONArray("rtmpservers");
			JSONObject sdkParams = responseJson.optJSONObject("sdkParasRet");

			// optJSONObject gives null when sdkParasRet is missing or not an object, and that null
			// is passed on.
			this.outParam.sdkParam = CommandShell.parseSdkParam(sdkParams);
			// The server "time" is stored only when the round trip took at most 200 ms; otherwise
			// serverTime is left untouched.
			if (this.outParam.gslbTime <= 200L) {
				this.outParam.serverTime = responseJson.optLong("time", 0L);
			}
			if (servers != null) {
				// With no list, one server goes into outParam. If none is chosen, cdnserver is
				// used and backupCdn set true. If cdnserver is also absent, outParam.pushUrl keeps the app's
				// push URL.
				if (this.outParams == null) {
					ServerCandidate argument = parseServers(servers);
					if (argument == null) {
						if (backCdnJson != null) {
							String backUrl = backCdnJson.optString("url");
							String backType = backCdnJson.optString("type");
							this.outParam.pushUrl = backUrl;
							// Marks that the fallback server, not a chosen candidate, is in use.
							this.outParam.backupCdn = true;
							lsLogUtil.instance().w(TAG, "use back cdn: " + backUrl);
							if ("CNC".equals(backType)) {
								this.outParam.cdnType = GslbOutParam.CND_TYPE.SERVER_AUTO;
								this.outParam.sourceType = GslbOutParam.SourceType.ws;
							} else if ("dnion".equals(backType)) {
								this.outParam.cdnType = GslbOutParam.CND_TYPE.SERVER_AUTO;
								this.outParam.sourceType = GslbOutParam.SourceType.dnlive;
							} else if ("CNC_resolved".equals(backType)) {
								this.outParam.cdnType = GslbOutParam.CND_TYPE.SERVER_AUTO;
								this.outParam.sourceType = GslbOutParam.SourceType.ws;
							} else if ("dnion_resolved".equals(backType)) {
								this.outParam.cdnType = GslbOutParam.CND_TYPE.SERVER_AUTO;
								this.outParam.sourceType = GslbOutParam.SourceType.dnlive;
							} else if ("netease".equals(backType)) {
								this.outParam.cdnType = GslbOutParam.CND_TYPE.SERVER_AUTO;
								this.outParam.sourceType = GslbOutParam.SourceType.netease;
							}
						} else {
							lsLogUtil.instance().w(TAG, "sdk choose null and back cdn is null so use app set url: " + this.outParam.pushUrl);
						}
					} else {
						this.outParam.pushUrl = argument.url;
						this.outParam.cdnType = argument.cndType;
						this.outParam.sourceType = argument.sourceType;

						this.outParam.chosenServer = argument.json;
					}

					synchronized (this.lock) {
						this.responded.set(true);
						this.lock.notify();
					}
				} else {
					// In list mode, one GslbOutParam is added per server, all sharing outParam.sdkParam.
					// "CNC" and "dnion" set unresolved true while the "_resolved" types do not, and unknown
					// types leave cdnType unset.
					int length = servers.length();
					for (int i = 0; i < length; i++) {
						JSONObject server = servers.optJSONObject(i);
						String url = server.optString("url");
						String type = server.optString("type");
						String region = server.optString("region");
						GslbOutParam param = new GslbOutParam();
						param.pushUrl = url;
						param.sdkParam = this.outParam.sdkParam;
						param.region = region;
						if (type.equals("CNC")) {
							param.cdnType = GslbOutParam.CND_TYPE.WANGSU;
							param.unresolved = true;
						} else if (type.equals("dnion")) {
							param.cdnType = GslbOutParam.CND_TYPE.DILIAN;
							param.unresolved = true;
						} else if (type.equals("CNC_resolved")) {
							param.cdnType = GslbOutParam.CND_TYPE.WANGSU;
						} else if (type.equals("dnion_resolved")) {
							param.cdnType = GslbOutParam.CND_TYPE.DILIAN;
						} else if (type.equals("netease")) {
							param.cdnType = GslbOutParam.CND_TYPE.NETEASE;
							param.sourceType = GslbOutParam.SourceType.netease;
						}
						// Appended in response order, after whatever paramsOut already held.
						this.outParams.add(param);
					}
					synchronized (this.lock) {
						this.responded.set(true);
						this.lock.notify();
					}
				}
			} else {
				// The waiter is still released. outParam.pushUrl keeps the app's URL, but sdkParam
				// and serverTime have already been written.
				lsLogUtil.instance().e(TAG, "parse gslb error: rtmpservers null");
				synchronized (this.lock) {
					lsLogUtil.instance().i(TAG, "gslb onHttpComplete notify");
					this.responded.set(true);
					this.lock.notify();
				}
			}
		} catch (Exception e) {
			// Results written before the failure, such as list entries already appended, stay in
			// place.
			lsLogUtil.instance().e(TAG, TextBuilder.start("parse gslb error: ").append(e.toString()).toString());
			synchronized (this.lock) {
				lsLogUtil.instance().i(TAG, "gslb onHttpComplete notify");
				this.responded.set(true);
				this.lock.notify();
			}
		}
	}

}
