package thermostat;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Part of the thermostat stand-in: the answer to "Get SSIDs", its scan for WiFi networks. Action
 * 0 starts a scan ("START"); Action 1 gives what the last scan found, the count and the networks
 * it sees ({@link Thermostat#ssids}), or starts one when none was started. The network it is to
 * join comes as a Change of "SSID" and "PWD".
 */
public class Ssids implements Thermostat.Answer {
    @Override
    public JSONObject answer(Thermostat t, JSONObject request) throws JSONException {
        JSONObject reply = Thermostat.response("SSID");
        boolean scanned = t.system.put("scanned", 1) != null;
        if (request.optInt("Action") == 0 || !scanned) {
            return reply.put("START", 1);
        }
        return reply.put("count", t.ssids.size()).put("entries", new JSONObject().put("SSIDs", new JSONArray(t.ssids)));
    }
}
