/*
 * Stand-in for DynamoDB: the item operations the SDK's DynamoDBMapper sends for load, save and
 * delete (GetItem, UpdateItem, PutItem, DeleteItem), on tables kept in memory. The tables, their
 * hash keys and first rows (User_Accounts, Updates, BetaUpdates) come from cloud.json.
 */
package cloud;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.HashMap;
import java.util.Map;

final class Dynamo {
    private final Map<String, String> hashKeys = new HashMap<>();
    private final Map<String, Map<String, JsonObject>> tables = new HashMap<>();

    Dynamo(JsonObject seed) {
        for (String table : seed.keySet()) {
            JsonObject t = seed.getAsJsonObject(table);
            hashKeys.put(table, Cloud.string(t, "hashKey"));
            tables.put(table, new HashMap<>());
            for (JsonElement item : t.getAsJsonArray("items")) {
                tables.get(table).put(key(table, item.getAsJsonObject()), item.getAsJsonObject());
            }
        }
    }

    synchronized JsonObject handle(String action, JsonObject in) {
        String table = Cloud.string(in, "TableName");
        Map<String, JsonObject> items = tables.get(table);
        if (items == null) {
            throw new Cloud.Fault("ResourceNotFoundException", "Requested resource not found");
        }
        JsonObject out = new JsonObject();
        switch (action) {
            case "GetItem": {
                JsonObject item = items.get(key(table, in.getAsJsonObject("Key")));
                if (item != null) {
                    out.add("Item", item);
                }
                return out;
            }
            case "PutItem": {
                JsonObject item = in.getAsJsonObject("Item");
                items.put(key(table, item), item);
                return out;
            }
            case "UpdateItem": {
                String key = key(table, in.getAsJsonObject("Key"));
                JsonObject item = items.containsKey(key) ? items.get(key) : in.getAsJsonObject("Key").deepCopy();
                JsonObject updates = in.has("AttributeUpdates") ? in.getAsJsonObject("AttributeUpdates") : new JsonObject();
                for (String name : updates.keySet()) {
                    JsonObject update = updates.getAsJsonObject(name);
                    // Every Action but DELETE stores the Value, so ADD replaces the value where
                    // DynamoDB would add to a number or set. DELETE drops the whole attribute even
                    // when a Value names set elements to take out.
                    if ("DELETE".equals(Cloud.string(update, "Action"))) {
                        item.remove(name);
                    } else {
                        item.add(name, update.get("Value"));
                    }
                }
                items.put(key, item);
                // Only ALL_NEW returns attributes; DynamoDB also answers ALL_OLD, UPDATED_OLD and
                // UPDATED_NEW.
                if ("ALL_NEW".equals(Cloud.string(in, "ReturnValues"))) {
                    out.add("Attributes", item);
                }
                return out;
            }
            case "DeleteItem":
                items.remove(key(table, in.getAsJsonObject("Key")));
                return out;
            default:
                throw new Cloud.Fault("UnknownOperationException", "The action " + action + " is not valid for this endpoint.");
        }
    }

    private String key(String table, JsonObject item) {
        JsonElement value = item.get(hashKeys.get(table));
        if (value == null) {
            throw new Cloud.Fault("ValidationException", "The provided key element does not match the schema");
        }
        return value.toString();
    }
}
