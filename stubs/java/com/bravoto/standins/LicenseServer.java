/*
 * Stand-in for the licence server (authorization and check of licence codes), which cannot be had
 * here. It knows no licence, so it refuses every request, as the real one refuses unknown codes:
 * a request without its fields is wrong data (400), any other is not found (404).
 */
package com.bravoto.standins;

import org.json.JSONObject;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

final class LicenseServer extends JsonServer {
    /** The bodies of the requests, oldest first. */
    final List<JSONObject> requests = new CopyOnWriteArrayList<>();

    @Override
    Reply handle(String method, String path, String query, String authorization, JSONObject body) {
        if (body != null) requests.add(body);
        if ("POST".equals(method) && "/authorize/".equals(path)) {
            if (body == null || body.optString("license_code").isEmpty() || body.optString("email").isEmpty()) {
                return error(400, "Wrong data: licence code and e-mail are required");
            }
            return error(404, "License " + body.optString("license_code") + " not found");
        }
        if ("PATCH".equals(method) && "/check/".equals(path)) {
            if (body == null || body.optString("mobile_token").isEmpty()) {
                return error(404, "License not found for this device");
            }
            return error(404, "License not found for installation " + body.optString("installation_number"));
        }
        return error(404, "Not found");
    }
}
