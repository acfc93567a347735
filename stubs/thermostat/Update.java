package thermostat;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Part of the thermostat stand-in: the answer to "UPDATE", a firmware update from the web server
 * the request names. A request for this serial ("SerialCheckMode" Match) whose revision passes
 * the check ("RevCheckMode" Greater: newer than the running one) is installed: the thermostat
 * runs that revision from then on and keeps where it came from under "update".
 */
public class Update implements Thermostat.Answer {
    @Override
    public JSONObject answer(Thermostat t, JSONObject request) throws JSONException {
        String revision = request.getString("Revision");
        boolean serial = !request.optString("SerialCheckMode").equals("Match") || t.serial.equals(request.optString("Serial"));
        boolean newer = !request.optString("RevCheckMode").equals("Greater") || !t.atLeast(revision);
        if (serial && newer) {
            t.system.put("update", request.optString("Web Server") + ":" + request.optString("Port") + request.optString("Web URL"));
            t.revision = revision;
        }
        return Thermostat.response("UPDATE");
    }
}
