/*
 * Runs a list of network diagnostic commands on its own thread, builds one JSON report per
 * command, and uploads all the reports together in one array through ResultUploader. HTTP GET,
 * HTTP POST, traceroute and ping go through the shared NetworkProbe in list order. A continuous
 * ping is only remembered during the loop. It starts after the batch upload and blocks this thread
 * until it ends, and its batches are uploaded separately through ContinuousPingUploader with this
 * runner's upload URL, app id and sign.
 */
package net.belderix.cmd;

import com.netease.LSMediaCapture.lsLogUtil;

import org.json.JSONArray;
import org.json.JSONObject;

public class CmdRunner extends Thread {
	public final CommandSpec[] commands;
	public final NetworkProbe prober;
	public final NetworkProbe.ProbeListener callback;
	public final String uploadUrl;
	public final String uploadAppId;
	public final String uploadSign;

	public CmdRunner(NetworkProbe prober, String name, CommandSpec[] commands,
					 String uploadUrl, String uploadAppId, String uploadSign,
					 NetworkProbe.ProbeListener callback) {
		super(name);
		this.prober = prober;
		this.commands = commands;
		this.uploadUrl = uploadUrl;
		this.uploadAppId = uploadAppId;
		this.uploadSign = uploadSign;
		this.callback = callback;
	}

	@Override
	public void run(){
		// Holds the last CONTINUOUS_PING spec in the list, because a later one overwrites an
		// earlier one, so at most one continuous ping runs per runner.
		CommandSpec continuousCmd = null;
		try {
			JSONArray result = new JSONArray();
			for(CommandSpec spec: commands){
				// If one command throws, the error is logged, that command's report is dropped,
				// and the loop goes on with the next spec.
				try {
					JSONObject cmdReport = new JSONObject();
					cmdReport.put("cmdName", spec.cmdName);
					JSONObject paramObj = new JSONObject();
					switch (spec.type) {
						case HTTP_GET: {
							ProbeResult probResult = prober.executeGet(spec.target, spec.timeout);
							lsLogUtil.instance().i("CmdManager", "get result: \n" + probResult);
							paramObj.put("url", spec.target);
							paramObj.put("timeout", spec.timeout);
							cmdReport.put("cost", probResult.costMillis);
							cmdReport.put("success", probResult.success ? 1 : 0);
							cmdReport.put("error", probResult.errMsg);
						}
						break;
						case HTTP_POST: {
							ProbeResult probResult = prober.executePost(spec.target, spec.timeout, spec.fileSize, spec.chunkSize);
							lsLogUtil.instance().i("CmdManager", "post result: \n" + probResult);
							paramObj.put("url", spec.target);
							paramObj.put("timeout", spec.timeout);
							paramObj.put("fileSize", spec.fileSize);
							cmdReport.put("cost", probResult.costMillis);
							cmdReport.put("success", probResult.success ? 1 : 0);
							cmdReport.put("error", probResult.errMsg);
						}
						break;
						case TRACEROUTE: {
							// Traceroute and ping return raw text, which goes under "result",
							// while the HTTP cases report cost, a 0/1 success flag and an error
							// message.
							String ans = prober.executeTraceroute(spec.target);
							lsLogUtil.instance().i("CmdManager", "traceroute result: \n" + ans);
							paramObj.put("host", spec.target);
							cmdReport.put("result", ans);
						}
						break;
						case PING: {
							String ans = prober.executePing(spec.target, spec.wait, spec.count);
							lsLogUtil.instance().i("CmdManager", "ping result: \n" + ans);
							paramObj.put("host", spec.target);
							paramObj.put("count", spec.count);
							paramObj.put("wait", spec.wait);
							cmdReport.put("result", ans);
						}
						break;
						// This case still adds a report to the batch, holding only cmdName and
						// empty params, because its measurements are uploaded later on their own.
						case CONTINUOUS_PING: {
							continuousCmd = spec;
						}
						break;
					}
					cmdReport.put("params", paramObj);
					result.put(cmdReport);
				} catch (Exception e){
					lsLogUtil.instance().e("CmdManager","excute cmd error", e);
				}
			}

			// Sent before the continuous ping starts, so the batch is not held back for the whole
			// ping series.
			ResultUploader.reportCmdResult(uploadUrl, uploadAppId, uploadSign, result);

			// 单独上报ContinuousPing结果
			if (continuousCmd != null){
				new ContinuousPing().startPing(continuousCmd.target, continuousCmd.wait, continuousCmd.count, continuousCmd.uploadPeriod, new ContinuousPingUploader(this, continuousCmd));
			}
		} catch (Exception e){
			lsLogUtil.instance().e("CmdManager","build or send cmd result error", e);
		} finally {
			// Placed in finally so it fires even if building or uploading throws. When a
			// continuous ping ran, it fires only after startPing has returned.
			if (callback != null)
				callback.onFinish();
		}
	}
}
