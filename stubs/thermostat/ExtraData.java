package thermostat;

import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Part of the thermostat stand-in: the answer to "ExtraData", what a model's Info screen shows of
 * one zone, each model in its own keys and bits. The zone gives the outside and room temperatures
 * and its status flags (1 cycle running, 2 cooling, 4 heating, 8 electric heat override, 0x10
 * lockout); the system state gives the rest, as in {@link #START} until changed: a remote inside
 * sensor in use, the coil temperatures, the supply voltage in hundredths of a volt, gas assist (0
 * off, 1 enabled, 2 running), high heat (0 none, 1 available, 2 running), an electric heat
 * override offered, defrost and the start delay. A model without an Info screen does not answer.
 */
public class ExtraData implements Thermostat.Answer {
    static final Map<String, Integer> START = Map.of("remoteSensor", 0, "inCoil", 55, "outCoil", 95, "vdc", 1320,
            "gasAssist", 0, "highHeat", 0, "ehOverride", 0, "defrost", 0, "cycleDelay", 0);

    @Override
    public JSONObject answer(Thermostat t, JSONObject request) throws JSONException {
        int number = request.optInt("Zone");
        Map<String, Integer> zone = t.zones.get(number < t.zones.size() ? number : 0).values;
        int flags = zone.get("flags"), outside = zone.get("outside"), gas = value(t, "gasAssist"), high = value(t, "highHeat");
        boolean remote = value(t, "remoteSensor") != 0, lockout = (flags & 0x10) != 0, delay = value(t, "cycleDelay") != 0;
        JSONObject reply = Thermostat.response("ExtraData").put("Zone", number);
        switch (t.model()) {
            case 347:
                return reply.put("SS", bit(remote, 2)).put("OAT", outside).put("InCoil", value(t, "inCoil"))
                        .put("OutCoil", value(t, "outCoil")).put("VDC", value(t, "vdc"));
            case 350:
                return reply.put("SS", bit(value(t, "defrost") != 0, 1) | bit(remote, 2) | bit(value(t, "ehOverride") != 0, 4) | (flags & 0x18))
                        .put("Output", bit(delay, 0x20)).put("OAT", outside);
            case 351:
                return reply.put("FS", value(t, "inCoil")).put("OAT", outside).put("GCE", bit(gas > 0, 1))
                        .put("SS", bit(remote, 0x200) | bit(gas == 2, 1) | bit(lockout || value(t, "defrost") != 0, 2));
            case 352:
            case 359:
                return reply.put("OS", (flags & 7) | bit(gas == 2, 8) | bit(lockout, 0x10) | bit(delay, 0x40))
                        .put("SS", bit(!remote, 0x10) | bit(gas > 0, 0x20));
            case 354:
            case 355:
                return reply.put("SS", bit(high > 0, 1) | bit(gas > 0, 4) | bit(lockout, 8) | bit(gas == 2, 0x10)
                        | bit(high == 2, 0x80) | bit(!remote, 0x200));
            case 356:
                return reply.put("SS", (lockout ? 2 : (flags & 4) != 0 ? 1 : 8) | bit(!remote, 0x10))
                        .put("OS", (flags & 7) | bit(delay, 0x40));
            case 358:
                return reply.put("useFPS", bit(!remote, 1)).put("fPlate", t.number("faceplate")).put("RMSen", remote ? zone.get("ambient") : 255)
                        .put("InCoil", value(t, "inCoil")).put("OutCoil", value(t, "outCoil")).put("OAT", outside).put("Output", flags & 7);
            default:
                return null;
        }
    }

    private static int value(Thermostat t, String key) {
        return t.system.containsKey(key) ? t.number(key) : START.get(key);
    }

    private static int bit(boolean set, int bit) {
        return set ? bit : 0;
    }
}
