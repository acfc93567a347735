package thermostat;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Part of the thermostat stand-in: its schedule. "Get Schedule" with a "Day" answers that day's
 * events from {@link Thermostat#schedule} (EVNT, one [time, heatSP, coolSP, (zones<<4)|mode, fan]
 * array an event; a day never written has four disabled events at zone 0's settings). Without a
 * day, as the oldest firmware, it answers each zone's four setbacks [time, temperature] from the
 * system state's "setBacks" (four disabled ones at the zone's heat set point until the app writes
 * them). {@link #write} keeps the schedule a Change carries: a day's flat "data", or "setBacks".
 */
public class Schedule implements Thermostat.Answer {
    @Override
    public JSONObject answer(Thermostat t, JSONObject request) throws JSONException {
        if (request.has("Day")) {
            int day = request.getInt("Day");
            JSONObject events = t.schedule.get(day);
            if (events == null) {
                Thermostat.Zone zone = t.zones.get(0);
                JSONArray event = new JSONArray(new int[]{0x80, zone.values.get("heat_sp"), zone.values.get("cool_sp"), 0x10 | zone.values.get("mode"), 1});
                events = new JSONObject().put("0", event).put("1", event).put("2", event).put("3", event);
            }
            return Thermostat.response("Schedule").put("DAY", day).put("EVNT", events);
        }
        Object setBacks = t.system.get("setBacks");
        if (setBacks == null) {
            JSONObject zones = new JSONObject();
            for (int z = 0; z < t.zones.size(); z++) {
                int heat = t.zones.get(z).values.get("heat_sp");
                zones.put(String.valueOf(z), new JSONArray(new int[]{0x80, heat, 0x80, heat, 0x80, heat, 0x80, heat}));
            }
            setBacks = zones;
        }
        return Thermostat.response("Schedule").put("setBacks", setBacks);
    }

    /** Keeps the schedule a Change carries, if any. */
    static void write(Thermostat t, JSONObject change) throws JSONException {
        JSONArray data = change.optJSONArray("data");
        if (data != null) {
            JSONObject events = new JSONObject();
            for (int i = 0; i + 5 <= data.length(); i += 5) {
                events.put(String.valueOf(i / 5), new JSONArray().put(data.getInt(i)).put(data.getInt(i + 1))
                        .put(data.getInt(i + 2)).put(data.getInt(i + 3)).put(data.getInt(i + 4)));
            }
            t.schedule.put(change.getInt("day"), events);
        }
        if (change.has("setBacks")) {
            t.system.put("setBacks", change.getJSONObject("setBacks"));
        }
    }
}
