package app.capture.gslb;

import android.text.TextUtils;

import com.netease.LSMediaCapture.Proxy.GslbOutParam;
import com.netease.LSMediaCapture.lsLogUtil;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Picks the push server out of the GSLB reply's rtmpservers.
 */
public class ServerChooser {

	public static class ServerCandidate {
		public String url;
		public int priority;
		public GslbOutParam.CND_TYPE cndType = GslbOutParam.CND_TYPE.SERVER_AUTO;
		public GslbOutParam.SourceType sourceType = GslbOutParam.SourceType.unknown;
		/** the chosen server as JSON, filled by chooseServer */
		public JSONObject json;
	}

	/**
	 * The candidate with a URL and the smallest priority number (1 comes first); among equals, the
	 * first listed. Null when no candidate has a URL.
	 */
	public ServerCandidate chooseServer(List<ServerCandidate> candidates) {
		ServerCandidate chosen = null;
		for (ServerCandidate candidate : candidates) {
			if (!TextUtils.isEmpty(candidate.url) && (chosen == null || candidate.priority < chosen.priority)) {
				chosen = candidate;
			}
		}
		if (chosen == null) {
			lsLogUtil.instance().w(GslbManager.TAG, "no server with a url among " + candidates.size());
			return null;
		}
		try {
			chosen.json = new JSONObject().put("url", chosen.url).put("priority", chosen.priority)
					.put("cdnType", chosen.cndType.name()).put("sourceType", chosen.sourceType.name());
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return chosen;
	}
}
