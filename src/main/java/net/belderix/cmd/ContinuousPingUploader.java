/*
 * Turns each serialized continuous-ping batch into a single-command report carrying the spec's
 * host, count, wait and upload period. It then uploads that report with the owning CmdRunner's
 * URL, app id and sign.
 */
package net.belderix.cmd;

import com.netease.LSMediaCapture.lsLogUtil;

import org.json.JSONArray;
import org.json.JSONObject;

public class ContinuousPingUploader implements ContinuousPing.ResultListener{
	public final CmdRunner pingTask;
	public final CommandSpec spec;

	public ContinuousPingUploader(CmdRunner pingTask, CommandSpec spec) {
		this.pingTask = pingTask;
		this.spec = spec;
	}


	/**
	 * Called on a pool thread for each batch, so calls can overlap. Errors in building or
	 * uploading are logged, and that batch is not retried.
	 */
	public void onResult(String ans) {
		try {
			JSONObject cmdReport = new JSONObject();
			JSONObject paramObj = new JSONObject();
			paramObj.put("host", spec.target);
			paramObj.put("count", spec.count);
			paramObj.put("wait", spec.wait);
			paramObj.put("upload_period", spec.uploadPeriod);
			cmdReport.put("cmdName", spec.cmdName);
			cmdReport.put("params", paramObj);
			// The whole batch is stored here as JSON text inside a string, not as a nested object.
			cmdReport.put("result", ans);
			lsLogUtil.instance().i("CmdManager", "upload ContinuousPing result \n" + cmdReport);

			JSONArray array = new JSONArray();
			array.put(cmdReport);
			ResultUploader.reportCmdResult(pingTask.uploadUrl, pingTask.uploadAppId, pingTask.uploadSign, array);

		}catch (Exception e){
			lsLogUtil.instance().e("CmdManager", "build or send CmdContinuousPing result error", e);
		}

	}
}
