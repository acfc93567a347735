package thermostat;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Part of the thermostat stand-in: the answer to "Get Status". The request's other keys (clock,
 * time zone, location, e-mail) are kept in the system state. Firmware above 1.0.5 answers with
 * REV, PRM, the alert limits and Z_sts, as U_Thermostat parses them; older firmware answers in
 * its model's own format, the answer kept in {@link #OLD} under the model number (below; a
 * model without one answers in the newer format, whose REV AddNewDevice reads).
 */
public class Status implements Thermostat.Answer {
    public static final Map<Integer, Thermostat.Answer> OLD = new HashMap<>();
    static {
        Old355to359.register();
    }
    /** The 16 values of a zone in Z_sts, in order. */
    static final String[] ZONE = {"autoHeat_sp", "autoCool_sp", "cool_sp", "heat_sp", "dry_sp", "rh_sp", "fanOnly",
            "coolFan", "eleFan", "autoFan", "mode", "gasFan", "ambient", "outside", "fault", "flags"};
    /** The PRM flag bits, from bit 0 up. */
    static final String[] FLAGS = {"wifi", "cloud", "push", "power", "Schedule", "aqua", "hA"};

    static {
        OLD.put(350, new Old350()); OLD.put(351, new Old350()); OLD.put(352, new Old350());
        OLD.put(353, new Old353()); OLD.put(354, new Old354());
        Change.OLD.put(353, Old353.CHANGE);
    }

    @Override
    public JSONObject answer(Thermostat t, JSONObject request) throws JSONException {
        for (Iterator<String> keys = request.keys(); keys.hasNext(); ) {
            String key = keys.next();
            if (!key.equals("Type") && !key.equals("Zone")) {
                t.system.put(key, request.get(key));
            }
        }
        Thermostat.Answer old = OLD.get(t.model());
        if (old != null && !t.atLeast("1.0.6")) {
            return old.answer(t, request);
        }
        int flags = 0;
        for (int i = 0; i < FLAGS.length; i++) {
            flags |= t.number(FLAGS[i]) != 0 ? 1 << i : 0;
        }
        flags ^= t.system.containsKey("hA") ? 0x40 : 0;    // the away settings bit: set by hA 0 (away), clear by hA 1 (home)
        JSONObject zones = new JSONObject();
        for (int z = 0; z < t.zones.size(); z++) {
            JSONArray values = new JSONArray();
            for (String key : ZONE) {
                values.put(t.zones.get(z).values.get(key));
            }
            zones.put(String.valueOf(z), values);
        }
        JSONObject status = Thermostat.response("Status").put("REV", t.revision)
                .put("PRM", new JSONArray().put(t.number("zone")).put(flags).put(t.number("weather")).put(t.number("faceplate")))
                .put("alertUL", t.number("alertUL")).put("alertLL", t.number("alertLL")).put("Z_sts", zones);
        return t.system.containsKey("hA") ? status.put("hA", t.number("hA")) : status;
    }
}
