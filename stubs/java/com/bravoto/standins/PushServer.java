/*
 * Stand-in for the push-registration API, a cloud service these machines cannot reach. It keeps
 * the registered devices (their push tokens by app) and sends pushes to them through the push
 * cloud's stand-in (FirebaseMessagingService.deliver), noting which pushes the phones confirm.
 */
package com.bravoto.standins;

import com.google.firebase.messaging.FirebaseMessagingService;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

final class PushServer extends JsonServer {
    private final String authToken;
    private final Map<String, JSONObject> devices = new ConcurrentHashMap<>();
    private final Set<String> confirmed = ConcurrentHashMap.newKeySet();

    PushServer(String authToken) {
        this.authToken = authToken;
    }

    @Override
    Reply handle(String method, String path, String query, String authorization, JSONObject body) throws JSONException {
        if (!("Token " + authToken).equals(authorization)) return error(403, "Invalid token");
        String[] parts = path.replaceAll("^/|/$", "").split("/");
        if ("POST".equals(method) && path.equals("/devices/")) {
            if (body == null || body.optString("token").isEmpty() || body.optString("application").isEmpty()) {
                return error(400, "token and application are required");
            }
            String id = UUID.randomUUID().toString();
            devices.put(id, body.put("id", id));
            return new Reply(201, body);
        }
        if ("PUT".equals(method) && parts.length == 2 && parts[0].equals("devices")) {
            if (!devices.containsKey(parts[1])) return error(404, "No device " + parts[1]);
            if (body == null || body.optString("token").isEmpty()) return error(400, "token is required");
            devices.put(parts[1], body.put("id", parts[1]));
            return new Reply(200, body);
        }
        if ("GET".equals(method) && parts.length == 3 && parts[0].equals("devices") && parts[1].equals("endpoint")) {
            for (JSONObject device : devices.values()) {
                if (parts[2].equals(device.optString("hardware_id"))) {
                    return new Reply(200, new JSONObject().put("Attributes",
                            new JSONObject().put("Enabled", true).put("Token", device.getString("token"))));
                }
            }
            return error(404, "No endpoint for " + parts[2]);
        }
        if ("POST".equals(method) && path.equals("/pushes/confirm/")) {
            if (body == null || body.optString("push_id").isEmpty()) return error(400, "push_id is required");
            confirmed.add(body.getString("push_id"));
            return new Reply(200, new JSONObject().put("push_id", body.getString("push_id")).put("confirmed", true));
        }
        return error(404, "Not found");
    }

    /** Sends a push of the given category to every registered device; returns its id. */
    String push(String category, String message) {
        String id = UUID.randomUUID().toString();
        Map<String, String> data = new HashMap<>();
        data.put("push_id", id);
        data.put("message", message);
        data.put("extra_data", "{\"category\":\"" + category + "\"}");
        for (JSONObject device : devices.values()) {
            FirebaseMessagingService.deliver(device.optString("token"), data);
        }
        return id;
    }

    boolean isConfirmed(String pushId) {
        return confirmed.contains(pushId);
    }

    int deviceCount() {
        return devices.size();
    }
}
