package app.capture.gslb;

/**
 * The SDK parameters that a GSLB reply gives in sdkParasRet.
 */
public class SdkParam {

	public int qosLevel;

	public boolean hardwareEncode;
}
