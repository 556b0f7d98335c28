package app.audio.db;

/**
 * One log file recorded in the database with the upload details it was started with.
 */
public class SqlLogRecord {
    public final String json;
    public final String fileName;
    public final long sqlId;

    public SqlLogRecord(String json, String fileName, long sqlId) {
        this.json = json;
        this.fileName = fileName;
        this.sqlId = sqlId;
    }
}
