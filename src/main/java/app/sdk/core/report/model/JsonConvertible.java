package app.sdk.core.report.model;

import org.json.JSONObject;

/**
 * A record that reports itself as a JSON object.
 */
public interface JsonConvertible {
    /**
     * Returns the record's fields as one JSON object for the report.
     */
    JSONObject convertToJsonObject();
}
