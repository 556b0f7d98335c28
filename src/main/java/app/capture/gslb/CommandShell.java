package app.capture.gslb;

import com.netease.LSMediaCapture.lsMediaCapture;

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

	/**
	 * The preset for a quality: its size, 15 fps and its bitrate (bits per second); isHigh gives
	 * 25 fps at half as much bitrate again. Every preset is within validateVideoPara's ranges.
	 */
	public static lsMediaCapture.VideoPara getVideoPara(lsMediaCapture.VideoQuality quality, boolean isHigh) {
		lsMediaCapture.VideoPara para = new lsMediaCapture.VideoPara();
		switch (quality) {
			case LOW:
				para.setWidth(352);
				para.setHeight(288);
				para.setBitrate(300000);
				break;
			case MEDIUM:
				para.setWidth(480);
				para.setHeight(360);
				para.setBitrate(500000);
				break;
			case HIGH:
				para.setWidth(640);
				para.setHeight(480);
				para.setBitrate(800000);
				break;
			case SUPER:
				para.setWidth(960);
				para.setHeight(540);
				para.setBitrate(1200000);
				break;
			case SUPER_HIGH:
			default:
				para.setWidth(1280);
				para.setHeight(720);
				para.setBitrate(1500000);
				break;
		}
		para.setFps(isHigh ? 25 : 15);
		if (isHigh) {
			para.setBitrate(para.getBitrate() * 3 / 2);
		}
		return para;
	}
}
