package thermostat;

import com.amazonaws.auth.AWSCredentialsProvider;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stand-in for an RV thermostat, a device that is not rebuilt here: the state the app reads and
 * changes, and the JSON answers computed from it (../shared/protocol.md). Set one up as any model
 * and firmware, e.g. {@code new Thermostat("350100200", "1.0.4.1", "secret")}: the serial's first
 * three digits are the model, the password is the account's (null pairs with the first one
 * written). {@link #switchOn()} switches it on in Bluetooth range of the phone ({@link Ble}),
 * {@link #online} switches it on with WiFi, on the cloud's MQTT broker ({@link Mqtt});
 * {@link #switchOff()} makes it stop answering.
 * <p>
 * Answers are per concern: {@link #answers} maps each request "Type" to its {@link Answer}
 * (Status, Config, Change here); another concern adds its own class and a line in the constructor.
 * Changes land in {@link #zones} when the zone holds that key, else in {@link #system}, so the
 * next status shows them.
 */
public class Thermostat {
    public interface Answer {
        JSONObject answer(Thermostat thermostat, JSONObject request) throws JSONException;
    }

    /** One zone: its values by the names Change uses, and its configuration (Get Config). */
    public static class Zone {
        public final Map<String, Integer> values = new LinkedHashMap<>();
        public int modes = 0x10F;                   // MAV, one bit a mode: off, fan only, cool, heat, auto
        public int[] limits = {60, 90, 50, 84};     // SPL: min cool, max cool, min heat, max heat
        public int[] fans = new int[16];            // FA, one fan configuration a mode

        public Zone() {
            Object[] start = {"autoHeat_sp", 68, "autoCool_sp", 76, "cool_sp", 74, "heat_sp", 68, "dry_sp", 74,
                    "rh_sp", 50, "fanOnly", 1, "coolFan", 1, "eleFan", 1, "autoFan", 1, "mode", 2, "gasFan", 1,
                    "ambient", 72, "outside", 85, "fault", 0, "flags", 0};
            for (int i = 0; i < start.length; i += 2) {
                values.put((String) start[i], (Integer) start[i + 1]);
            }
            Arrays.fill(fans, 1, 16, 0x23);   // off allowed, three speeds
        }
    }

    public final String type = "EasyTouch";
    public final String serial;
    public String revision;
    public String password;
    public final List<Zone> zones = new ArrayList<>();
    public final Map<String, Object> system = new HashMap<>();
    public final Map<Integer, JSONObject> schedule = new HashMap<>();    // by day: its events, as Get Schedule sends them
    public final List<String> ssids = new ArrayList<>();                // the WiFi networks it can see
    public final Map<String, Answer> answers = new HashMap<>();
    public final List<String> received = new ArrayList<>();             // the commands it was sent, in order
    boolean on;
    private Ble ble;

    public Thermostat(String serial, String revision, String password) {
        this.serial = serial;
        this.revision = revision;
        this.password = password;
        zones.add(new Zone());
        Object[] start = {"zone", 0, "power", 1, "alertUL", 100, "alertLL", 40, "weather", 255, "faceplate", 72};
        for (int i = 0; i < start.length; i += 2) {
            system.put((String) start[i], start[i + 1]);
        }
        answers.put("Get Status", new Status());
        answers.put("Get Config", new Config());
        answers.put("Change", new Change());
        answers.put("ExtraData", new ExtraData());
        answers.put("Get SSIDs", new Ssids());
        answers.put("UPDATE", new Update());
        answers.put("Get Schedule", new Schedule());
        answers.put("Get Modes", new Modes());
    }

    /** Its Bluetooth address, made from the serial. */
    public String address() {
        return "C4:4F:" + serial.substring(1, 9).replaceAll("(..)(?!$)", "$1:");
    }

    public int model() {
        return Integer.parseInt(serial.substring(0, 3));
    }

    /** True when the firmware revision is at least the given one, compared part by part. */
    public boolean atLeast(String revision) {
        String[] mine = this.revision.split("\\."), other = revision.split("\\.");
        for (int i = 0; i < Math.max(mine.length, other.length); i++) {
            int a = i < mine.length ? Integer.parseInt(mine[i]) : 0, b = i < other.length ? Integer.parseInt(other[i]) : 0;
            if (a != b) {
                return a > b;
            }
        }
        return true;
    }

    public int number(String key) {
        Object value = system.get(key);
        return value instanceof Number ? ((Number) value).intValue() : 0;
    }

    /** The reply to one command, or null when the thermostat does not answer it (its own replies). */
    public synchronized String reply(String command) {
        received.add(command);
        try {
            JSONObject request = new JSONObject(command);
            Answer answer = answers.get(request.optString("Type"));
            JSONObject reply = answer == null ? null : answer.answer(this, request);
            return reply == null ? null : reply.toString();
        } catch (JSONException e) {
            return null;
        }
    }

    static JSONObject response(String rt) throws JSONException {
        return new JSONObject().put("Type", "Response").put("RT", rt);
    }

    public void switchOn() {
        on = true;
        if (ble == null) {
            ble = new Ble(this);
        }
    }

    /** Switched on with WiFi: joins the cloud's MQTT broker, with a certificate made for these credentials. */
    public void online(AWSCredentialsProvider credentials, String endpoint) throws IOException {
        on = true;
        new Mqtt(this, credentials, endpoint);
    }

    public void switchOff() {
        on = false;
        if (ble != null) {
            ble.dropped();
        }
    }
}
