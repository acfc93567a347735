package thermostat;

import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Part of the thermostat stand-in: "Get Status" of the 353 with firmware up to 1.0.5, as
 * Furrion_353 parses it: PRM (active zone, parameter, status, heating, cooling and auto flags, clock
 * flags) and a 16-value array a zone, each zone with its own power and light level. Its modes are
 * 0 auto, 1 cool, 2 heat, 3 fan only, 4 dry; {@link #CHANGE} puts the one fan the screen sends on
 * the fan of the zone's mode, and its auto_sp (the dry set point, as the screen says) on dry_sp.
 */
public class Old353 implements Thermostat.Answer {
    static final Thermostat.Answer CHANGE = (t, request) -> {
        JSONObject changes = request.optJSONObject("Changes");
        int number = changes == null ? -1 : changes.optInt("zone");
        if (number >= 0 && number < t.zones.size()) {
            if (changes.has("fan")) {
                int mode = changes.optInt("mode", t.zones.get(number).values.get("mode"));
                changes.put(mode == 1 ? "coolFan" : mode == 3 ? "fanOnly" : "gasFan", changes.remove("fan"));
            }
            if (changes.has("auto_sp")) {
                changes.put("dry_sp", changes.remove("auto_sp"));
            }
        }
        return null;
    };

    @Override
    public JSONObject answer(Thermostat t, JSONObject request) throws JSONException {
        JSONObject zones = new JSONObject();
        int heating = 0, cooling = 0;
        for (int z = 0; z < t.zones.size(); z++) {
            Thermostat.Zone zone = t.zones.get(z);
            Map<String, Integer> v = zone.values;
            cooling |= (v.get("flags") & 1) << z;
            heating |= (v.get("flags") >> 1 & 1) << z;
            zones.put(String.valueOf(z), new JSONArray().put(v.get("ambient")).put(Old350.value(zone, "config", 1)).put(t.number("faceplate"))
                    .put(v.get("cool_sp")).put(v.get("heat_sp")).put(v.get("mode")).put(v.get("coolFan")).put(v.get("autoHeat_sp"))
                    .put(v.get("autoCool_sp")).put(v.get("dry_sp")).put(Old350.value(zone, "light", 0) | Old350.value(zone, "power", 1) << 7)
                    .put(v.get("outside")).put(255).put(v.get("fault")).put(v.get("gasFan")).put(v.get("fanOnly")));
        }
        return Thermostat.response("Status").put("REV", t.revision).put("alertUL", t.number("alertUL")).put("alertLL", t.number("alertLL"))
                .put("PRM", new JSONArray().put(t.number("zone")).put(Old350.parmFlags(t)).put(t.number("statusFlags")).put(heating)
                        .put(cooling).put(0).put(t.number("clockFlags")))
                .put("status", zones);
    }
}
