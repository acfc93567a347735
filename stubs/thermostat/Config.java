package thermostat;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Part of the thermostat stand-in: the answer to "Get Config", one zone's configuration (modes
 * offered, set point limits, one mode and one fan configuration a mode). A zone the thermostat
 * does not have answers without MAV.
 */
public class Config implements Thermostat.Answer {
    @Override
    public JSONObject answer(Thermostat t, JSONObject request) throws JSONException {
        int number = request.optInt("Zone");
        JSONObject config = new JSONObject().put("Zone", number);
        if (number < t.zones.size()) {
            Thermostat.Zone zone = t.zones.get(number);
            JSONArray modes = new JSONArray();
            for (int mode = 0; mode < 16; mode++) {
                modes.put((zone.modes >> mode) & 1);
            }
            config.put("MAV", zone.modes).put("SPL", new JSONArray(zone.limits)).put("MA", modes).put("FA", new JSONArray(zone.fans));
        }
        return Thermostat.response("Config").put("CFG", config);
    }
}
