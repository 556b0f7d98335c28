package app.cell;

import static org.junit.Assert.assertEquals;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CellInfoTest {

    @Test
    public void convertsToTheReportedJsonKeys() throws Exception {
        // The arguments are lac, cell id, strength: 4100 comes back under "lac" and 23021 under
        // "cell_id".
        JSONObject json = new CellInfo(4100, 23021, -85).convertToJsonObject();

        assertEquals(23021, json.getInt("cell_id"));
        assertEquals(4100, json.getInt("lac"));
        assertEquals(-85, json.getInt("strength"));
        // Exactly three keys, so no other field goes into the report.
        assertEquals(3, json.length());
    }
}
