package thermostat;

import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Part of the thermostat stand-in: "Get Status" of the older firmware (up to 1.0.5) of models 355
 * (Coleman 9000ZC), 356 (Coleman two-stage), 357 (Dometic CCC1) and 359 (Dometic), each in the
 * layout its control screen parses. A zone's mode and fan are numbered as that model numbers them,
 * its "config" is the model's equipment setting (357: the DIP switches, 359: the equipment bits).
 * The keys these models change that a zone lacks (fan, auto_sp, sched_sp, stg_en) are added to
 * each zone here, so their Changes land in the zone; away limits, clockFlags, power and the
 * generator start (ags; "agsFitted" when a 357 has one) are system-wide. A zone keeps its last
 * running mode and fan, and calls for cooling or heating when its mode and temperature ask for it,
 * which the status flags show.
 */
public class Old355to359 implements Thermostat.Answer {
    /** What each mode of a model does: c cools, h heats, a both around auto_sp, A both between the auto pair. */
    private static final Map<Integer, String> MODES = Map.of(355, "--chha", 356, "--chhAA", 357, "-hh-ch", 359, "-chhh-AAAA");
    private final int model;

    private Old355to359(int model) {
        this.model = model;
    }

    static void register() {
        for (int model : MODES.keySet()) {
            Status.OLD.put(model, new Old355to359(model));
        }
    }

    @Override
    public JSONObject answer(Thermostat t, JSONObject request) throws JSONException {
        boolean on = Old350.on(t);
        JSONObject zones = new JSONObject();
        int cf = 0, hf = 0;
        for (int z = 0; z < t.zones.size(); z++) {
            Map<String, Integer> v = t.zones.get(z).values;
            Object[] start = {"fan", model == 357 || model == 359 ? 3 : 1, "auto_sp", 72, "sched_sp", 72, "stg_en", 0,
                    "config", model == 359 ? 0x0D : model == 357 ? 0x24 : 3, "lastMode", 0, "lastFan", 0};
            for (int i = 0; i < start.length; i += 2) {
                v.putIfAbsent((String) start[i], (Integer) start[i + 1]);
            }
            int mode = v.get("mode"), ambient = v.get("ambient");
            if (mode != 0) {
                v.put("lastMode", mode);
                v.put("lastFan", v.get("fan"));
            }
            String modes = MODES.get(model);
            char kind = on && mode < modes.length() ? modes.charAt(mode) : '-';
            boolean cooling = "caA".indexOf(kind) >= 0
                    && ambient > v.get(kind == 'a' ? "auto_sp" : kind == 'A' ? "autoCool_sp" : "cool_sp");
            boolean heating = "haA".indexOf(kind) >= 0
                    && ambient < v.get(kind == 'a' ? "auto_sp" : kind == 'A' ? "autoHeat_sp" : "heat_sp");
            boolean gas = model == 356 ? mode == 3 || mode == 6 : model == 357 ? mode == 1 : mode == 4 || mode == 6;
            cf |= cooling ? 1 << z : 0;
            hf |= heating ? 1 << (z + 4) : 0;
            int[] status;
            if (model == 355) {
                status = new int[] {ambient, v.get("config"), t.number("faceplate"), v.get("auto_sp"), v.get("cool_sp"),
                        v.get("heat_sp"), mode, v.get("fan"), v.get("lastMode"), v.get("lastFan"), v.get("sched_sp")};
            } else if (model == 356) {   // outputs: bit 0 compressor, 2 heat pump, 3 gas low
                status = new int[] {v.get("config"), ambient, v.get("autoCool_sp"), v.get("autoHeat_sp"), v.get("cool_sp"),
                        v.get("heat_sp"), mode, v.get("fan"), v.get("lastMode"), (cooling ? 1 : 0) | (heating ? gas ? 8 : 4 : 0),
                        v.get("fault")};
            } else if (model == 357) {   // activity: bit 0 second stage, 1 furnace, 2 fan, 3 cycle; 5 and 6 are not read
                int stage = (v.get("config") & 8) != 0 && v.get("stg_en") != 0 && (cooling || heating) ? 1 : 0;
                int activity = stage | (heating && gas ? 2 : 0) | (mode != 0 ? 4 : 0) | (cooling || heating ? 8 : 0);
                status = new int[] {v.get("config"), v.get("stg_en"), activity, ambient, v.get("outside"), 0, 0,
                        v.get("cool_sp"), v.get("heat_sp"), mode, v.get("fan"), v.get("sched_sp")};
            } else {                     // state: 3 fan, 4 compressor, 8 furnace, 16 heat pump or strip
                int state = (mode != 0 ? 3 : 0) | (cooling ? 4 : 0) | (heating ? gas ? 8 : 16 : 0);
                status = new int[] {v.get("config"), state, v.get("fault"), ambient, v.get("autoCool_sp"), v.get("autoHeat_sp"),
                        v.get("cool_sp"), v.get("heat_sp"), mode, v.get("fan")};
            }
            zones.put(String.valueOf(z), new JSONArray(status));
        }
        int flags = (on ? 8 : 0) | (t.number("ags") != 0 ? 0x10 : 0) | (t.number("agsFitted") != 0 ? 0x20 : 0);
        JSONObject answer = (model == 359 ? Old350.header(t) : Old350.away(t)).put("AZ", t.number("zone"))
                .put("parmFlags", model == 357 || model == 359 ? flags : 0).put("statusFlags", t.number("push") != 0 ? 1 : 0)
                .put("status", zones);
        int outside = t.zones.get(0).values.get("outside");
        return model == 355 ? answer.put("CF", cf).put("HF", hf).put("OAT", outside) : answer.put("outside", outside);
    }
}
