package thermostat;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Part of the thermostat stand-in: the answer to "Change". Each key of "Changes" goes to the
 * named zone when that zone holds the key (mode, set points, fans), else to the system state
 * (power, the shown zone, alert limits, schedule flags, WiFi network, ...); the next status
 * shows it.
 */
public class Change implements Thermostat.Answer {
    /** Per model, firmware up to 1.0.5: first puts a Change's keys in the state's terms (e.g. a fan for the zone's mode). */
    public static final Map<Integer, Thermostat.Answer> OLD = new HashMap<>();

    @Override
    public JSONObject answer(Thermostat t, JSONObject request) throws JSONException {
        Thermostat.Answer old = t.atLeast("1.0.6") ? null : OLD.get(t.model());
        if (old != null) {
            old.answer(t, request);
        }
        JSONObject changes = request.optJSONObject("Changes");
        if (changes != null) {
            int number = changes.optInt("zone");
            Thermostat.Zone zone = number < t.zones.size() ? t.zones.get(number) : null;
            for (Iterator<String> keys = changes.keys(); keys.hasNext(); ) {
                String key = keys.next();
                if (zone != null && zone.values.containsKey(key)) {
                    zone.values.put(key, changes.getInt(key));
                } else {
                    t.system.put(key, changes.get(key));
                }
            }
        }
        Schedule.write(t, request);
        return Thermostat.response("OK");
    }
}
