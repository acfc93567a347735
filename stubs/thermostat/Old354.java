package thermostat;

import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Part of the thermostat stand-in: "Get Status" of the 354 with firmware up to 1.0.5, as
 * Coleman_8000ZC_354 parses it: the outside temperature, away limits, clock flags, cooling (CF, bit
 * a zone) and heating (HF, bit 4 up) flags, and a 12-value array a zone (ambient, system
 * configuration, faceplate, auto, cool and heat set points, mode, fan, last mode and fan on,
 * schedule set point, faults). Its modes are 0 off, 1 fan only, 2 cool, 3 gas, 4 electric, 5 auto.
 */
public class Old354 implements Thermostat.Answer {
    @Override
    public JSONObject answer(Thermostat t, JSONObject request) throws JSONException {
        JSONObject zones = new JSONObject();
        int cooling = 0, heating = 0;
        for (int z = 0; z < t.zones.size(); z++) {
            Thermostat.Zone zone = t.zones.get(z);
            Map<String, Integer> v = zone.values;
            cooling |= (v.get("flags") & 1) << z;
            heating |= (v.get("flags") >> 1 & 1) << z + 4;
            if (v.get("mode") != 0) {
                v.put("lastMode", v.get("mode"));
                v.put("lastFan", Old350.value(zone, "fan", 3));
            }
            zones.put(String.valueOf(z), new JSONArray().put(v.get("ambient")).put(Old350.value(zone, "config", 1)).put(t.number("faceplate"))
                    .put(Old350.value(zone, "auto_sp", 72)).put(v.get("cool_sp")).put(v.get("heat_sp")).put(v.get("mode"))
                    .put(Old350.value(zone, "fan", 3)).put(Old350.value(zone, "lastMode", 0)).put(Old350.value(zone, "lastFan", 0))
                    .put(Old350.value(zone, "sched_sp", 72)).put(v.get("fault")));
        }
        return Old350.away(t).put("AZ", t.number("zone")).put("parmFlags", Old350.parmFlags(t)).put("statusFlags", t.number("statusFlags"))
                .put("outside", t.zones.get(0).values.get("outside")).put("CF", cooling).put("HF", heating).put("status", zones);
    }
}
