/*
 * Holds one cell's lac, cid and signal strength as public mutable ints and turns them into a JSON
 * object or a readable string on demand.
 */
package app.cell;

import app.sdk.core.report.model.JsonConvertible;

import org.json.JSONException;
import org.json.JSONObject;

public class CellInfo implements JsonConvertible {

    public int lac;
    public int cid;
    public int strength;

    public CellInfo(int lac, int cid, int strength) {
        this.lac = lac;
        this.cid = cid;
        this.strength = strength;
    }

    /**
     * 转换为JSON对象
     *
     * @return json对象
     */
    @Override
    public JSONObject convertToJsonObject() {
        JSONObject result = new JSONObject();
        try {
            // The cid value goes out under the key "cell_id". A JSONException is only printed, so
            // the caller always gets an object back rather than an error.
            result.put("cell_id", cid);
            result.put("lac", lac);
            result.put("strength", strength);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return result;
    }

    @Override
    public String toString() {
        return "CellInfo{" +
            "lac=" + lac +
            ", cid=" + cid +
            ", strength=" + strength +
            '}';
    }
}
