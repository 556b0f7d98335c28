package app.capture.gslb;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class CommandShell {

	/**
	 * Runs one command line, split on blanks and started without a shell, and returns its output
	 * lines (standard error mixed in), or null when it can't run.
	 */
	public static List<String> execShell(String cmd) {
		try {
			Process process = new ProcessBuilder(cmd.trim().split("\\s+")).redirectErrorStream(true).start();
			List<String> lines = new ArrayList<>();
			BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream()));
			String line;
			while ((line = reader.readLine()) != null) {
				lines.add(line);
			}
			reader.close();
			process.waitFor();
			return lines;
		} catch (Exception e) {
			return null;
		}
	}

	/**
	 * The SDK parameters of a GSLB reply's sdkParasRet: "qosLevel" (2 when absent) and
	 * "hardwareEncode" (false when absent). Null in, null out.
	 */
	public static SdkParam parseSdkParam(JSONObject json) {
		if (json == null) {
			return null;
		}
		SdkParam param = new SdkParam();
		param.qosLevel = json.optInt("qosLevel", 2);
		param.hardwareEncode = json.optBoolean("hardwareEncode", false);
		return param;
	}
}
