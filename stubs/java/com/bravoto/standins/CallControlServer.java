/*
 * Stand-in for the call-control API, a server that commands the building's devices (PMU and group
 * calls, call refusal, video devices). It commands nothing: it accepts the requests of devices of
 * its installation, gives each dialled group call an id, and describes the installation's blocks.
 */
package com.bravoto.standins;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.concurrent.atomic.AtomicLong;

final class CallControlServer extends JsonServer {
    private final Installation installation;
    private final AtomicLong groupCalls = new AtomicLong(100);

    CallControlServer(Installation installation) {
        this.installation = installation;
    }

    @Override
    Reply handle(String method, String path, String query, String authorization, JSONObject body) throws JSONException {
        if ("GET".equals(method) && path.equals("/installations/" + installation.id + "/blocks/")) {
            JSONObject home = new JSONObject().put("home", installation.home).put("apartments", installation.apartments);
            JSONObject block = new JSONObject().put("block", installation.block).put("homes", new JSONArray().put(home));
            return new Reply(200, new JSONObject().put("blocks", new JSONArray().put(block)));
        }
        if (!"POST".equals(method)) return error(404, "Not found");
        if (body == null || !installation.id.equals(body.optString("installation"))) {
            return error(403, "Device of another installation");
        }
        switch (path) {
            case "/calls/pmu/":
            case "/calls/refuse/":
            case "/devices/video/start/":
                return new Reply(200, new JSONObject());
            case "/calls/group/join/":
                return body.optString("address").isEmpty() ? error(400, "address is required") : new Reply(200, new JSONObject());
            case "/calls/group/dial/":
                if (body.optString("address").isEmpty()) return error(400, "address is required");
                long id = groupCalls.incrementAndGet();
                return new Reply(200, new JSONObject().put("linphone_id", id).put("address", "sip:group" + id + "@127.0.0.1"));
            default:
                return error(404, "Not found");
        }
    }
}
