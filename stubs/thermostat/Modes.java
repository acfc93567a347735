package thermostat;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Part of the thermostat stand-in: the answer to "Get Modes", the modes each of the four zones
 * offers (1, then one mode bit mask a zone, 0 for a zone it does not have) and VZ, one bit a zone
 * it has.
 */
public class Modes implements Thermostat.Answer {
    @Override
    public JSONObject answer(Thermostat t, JSONObject request) throws JSONException {
        JSONArray modes = new JSONArray().put(1);
        for (int z = 0; z < 4; z++) {
            modes.put(z < t.zones.size() ? t.zones.get(z).modes : 0);
        }
        return Thermostat.response("Modes").put("modes", modes).put("VZ", (1 << t.zones.size()) - 1);
    }
}
