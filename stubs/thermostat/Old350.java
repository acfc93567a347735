package thermostat;

import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Part of the thermostat stand-in: "Get Status" of the 350, 351 and 352 with firmware up to 1.0.5,
 * as Dometic_CCC2_350 and Dometic_SZ_351 parse it: a 12-value array a zone (installed equipment,
 * run flags, faults, ambient, outside, rh, auto, cool and heat set points, mode, fan, schedule set
 * point) and the away limits and clock flags beside it. Each screen's own mode and fan numbers are
 * kept as they come; the keys this format adds to a zone are put in it at their start values, so a
 * Change lands there. Also the helpers of the other older formats.
 */
public class Old350 implements Thermostat.Answer {
    @Override
    public JSONObject answer(Thermostat t, JSONObject request) throws JSONException {
        boolean dometic350 = t.model() == 350;
        JSONObject zones = new JSONObject();
        for (int z = 0; z < t.zones.size(); z++) {
            Thermostat.Zone zone = t.zones.get(z);
            Map<String, Integer> v = zone.values;
            zones.put(String.valueOf(z), new JSONArray().put(value(zone, "config", dometic350 ? 0x0A : 0x02)).put(v.get("flags"))
                    .put(v.get("fault")).put(v.get("ambient")).put(v.get("outside")).put(v.get("rh_sp")).put(value(zone, "auto_sp", 72))
                    .put(v.get("cool_sp")).put(v.get("heat_sp")).put(v.get("mode")).put(value(zone, "fan", dometic350 ? 192 : 255))
                    .put(value(zone, "sched_sp", 72)));
        }
        return away(t).put("AZ", t.number("zone")).put("parmFlags", parmFlags(t)).put("statusFlags", t.number("statusFlags"))
                .put("status", zones);
    }

    /** The zone's value, first set to the start value when the zone has none. */
    static int value(Thermostat.Zone zone, String key, int start) {
        return zone.values.computeIfAbsent(key, k -> start);
    }

    /** A system value, first set to the start value when there is none. */
    static int system(Thermostat t, String key, int start) {
        t.system.putIfAbsent(key, start);
        return t.number(key);
    }

    /** Switched on: power "On" (as the older screens send it) or a number not 0. */
    static boolean on(Thermostat t) {
        Object power = t.system.get("power");
        return "On".equals(power) || power instanceof Number && ((Number) power).intValue() != 0;
    }

    /** Bit 3 system power, bit 6 Aqua-Hot. */
    static int parmFlags(Thermostat t) {
        return (on(t) ? 0x08 : 0) | (t.number("aqua") != 0 ? 0x40 : 0);
    }

    /** The status with the revision, alert limits and clock flags (bit 0 away, bit 1 schedule). */
    static JSONObject header(Thermostat t) throws JSONException {
        return Thermostat.response("Status").put("REV", t.revision).put("alertUL", t.number("alertUL")).put("alertLL", t.number("alertLL"))
                .put("clockFlags", t.number("clockFlags"));
    }

    /** The header with the away limits. */
    static JSONObject away(Thermostat t) throws JSONException {
        return header(t).put("awayUL", system(t, "awayUL", 85)).put("awayLL", system(t, "awayLL", 55));
    }
}
