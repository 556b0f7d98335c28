package app.audio.config;

/**
 * The back end's addresses. One setting gives their base: the system property "livestream.server"
 * (for example http://127.0.0.1:8080). It is read once, when this class loads.
 */
public class ServerUrls {

    public static final String BASE_URL = System.getProperty("livestream.server", "");

    public static final String GSLB_URL = BASE_URL + "/gslb";

    public static final String GSLB_BACKUP_URL = BASE_URL + "/gslb/backup";

    public static final String HEARTBEAT_URL = BASE_URL + "/heartbeat";

    public static final String closeHeartbeatUrl = BASE_URL + "/heartbeat/close";

    public static final String primaryUrl = BASE_URL + "/stats";

    public static final String primaryBackupUrl = BASE_URL + "/stats/backup";

    public static final String speedTestUrl = BASE_URL + "/speedtest";

    public static final String speedTestBackupUrl = BASE_URL + "/speedtest/backup";

    public static final String cmdResultUrl = BASE_URL + "/cmd/result";

    public static final String strategyUrl = BASE_URL + "/strategy";

    public static final String dataUrl = BASE_URL + "/data";
}
