package stub;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;
import com.google.gson.annotations.SerializedName;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.InetAddress;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.logging.Level;
import java.util.logging.Logger;

import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.ResponseBody;
import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import okhttp3.ws.WebSocket;
import okhttp3.ws.WebSocketListener;
import okio.Buffer;

/**
 * A stand-in for the app's server (the security service API, the push token API, the icon file
 * host and the live socket) for runs and tests on this machine. It answers from the model in
 * stub-model.json on the class path and records what the app sent.
 */
public class StubServer {
    private static final String NOT_LOGGED_IN = "{\"success\":false,\"error\":\"Not logged in\"}";

    private static StubServer shared;

    private final MockWebServer server = new MockWebServer();
    private final Gson gson = new Gson();
    private final List<WebSocket> sockets = new CopyOnWriteArrayList<>();

    private final Map<String, List<String>> devices = new LinkedHashMap<>();
    private final List<String[]> pushTokens = new ArrayList<>();
    private final Map<String, List<String>> shortcuts = new LinkedHashMap<>();
    private final List<String> reacts = new ArrayList<>();
    private final List<String> paths = new ArrayList<>();
    private Model model;

    private StubServer() {
        reset();
    }

    /**
     * Starts the server the first time and points service.url and icons.url at it.
     */
    public static synchronized StubServer shared() {
        if (shared == null) {
            Logger.getLogger(MockWebServer.class.getName()).setLevel(Level.WARNING);
            final StubServer stub = new StubServer();
            stub.server.setDispatcher(new Dispatcher() {
                @Override
                public MockResponse dispatch(RecordedRequest request) {
                    return stub.answer(request);
                }
            });
            try {
                stub.server.start(InetAddress.getByName("127.0.0.1"), 0);
            } catch (IOException e) {
                throw new IllegalStateException("The stub server did not start", e);
            }
            System.setProperty("service.url", stub.url());
            System.setProperty("icons.url", stub.url());
            shared = stub;
        }
        return shared;
    }

    /**
     * Reloads the model from stub-model.json and forgets what was recorded.
     */
    public synchronized void reset() {
        InputStream in = StubServer.class.getClassLoader().getResourceAsStream("stub-model.json");
        try {
            model = gson.fromJson(new InputStreamReader(in, "UTF-8"), Model.class);
            in.close();
        } catch (IOException e) {
            throw new IllegalStateException("stub-model.json could not be read", e);
        }
        devices.clear();
        pushTokens.clear();
        shortcuts.clear();
        reacts.clear();
        paths.clear();
    }

    public String url() {
        return "http://127.0.0.1:" + server.getPort() + "/";
    }

    public String socketUrl() {
        return "ws://127.0.0.1:" + server.getPort() + "/socket";
    }

    /** Device id to the parameters it last registered with. */
    public synchronized Map<String, List<String>> devices() {
        return new LinkedHashMap<>(devices);
    }

    /** Each token update as [token, old token]. */
    public synchronized List<String[]> pushTokens() {
        return new ArrayList<>(pushTokens);
    }

    /** Device id to the shortcut ids it last synced. */
    public synchronized Map<String, List<String>> shortcuts() {
        return new LinkedHashMap<>(shortcuts);
    }

    /** Each react command as "systemId/areaId". */
    public synchronized List<String> reacts() {
        return new ArrayList<>(reacts);
    }

    /** Every request path, without the query and with one leading slash. */
    public synchronized List<String> paths() {
        return new ArrayList<>(paths);
    }

    public int socketCount() {
        return sockets.size();
    }

    public synchronized boolean isOn(int id) {
        Item item = item(id);
        if (item == null) {
            throw new IllegalArgumentException("No switch or PGM " + id);
        }
        return item.on;
    }

    /**
     * Changes a switch or PGM as if from elsewhere and tells the open sockets.
     */
    public synchronized void setOn(int id, boolean on) {
        Item item = item(id);
        if (item == null) {
            throw new IllegalArgumentException("No switch or PGM " + id);
        }
        item.on = on;
        sendState(item);
    }

    /** The area's state, or null for an unknown area. */
    public synchronized String areaState(int id) {
        Area area = area(id);
        return area == null ? null : area.state;
    }

    public static void main(String[] args) throws InterruptedException {
        final StubServer stub = shared();
        System.out.println("Stub server: " + stub.url());
        System.out.println("Socket: " + stub.socketUrl());
        System.out.println("Run the app with -Dservice.url=" + stub.url() + " -Dicons.url=" + stub.url());
        Runtime.getRuntime().addShutdownHook(new Thread() {
            @Override
            public void run() {
                System.out.println("Paths: " + stub.paths());
                System.out.println("Devices: " + stub.devices());
                for (String[] pair : stub.pushTokens()) {
                    System.out.println("Push token: " + pair[0] + " (old " + pair[1] + ")");
                }
                System.out.println("Shortcuts: " + stub.shortcuts());
                System.out.println("Reacts: " + stub.reacts());
            }
        });
        Thread.currentThread().join();
    }

    private synchronized MockResponse answer(RecordedRequest request) {
        String full = request.getPath();
        int q = full.indexOf('?');
        String path = (q < 0 ? full : full.substring(0, q)).replaceFirst("^/+", "/");
        Map<String, List<String>> query = query(q < 0 ? "" : full.substring(q + 1));
        paths.add(path);

        if (path.equals("/socket")) {
            return new MockResponse().withWebSocketUpgrade(new SocketListener());
        }
        if (path.endsWith(".png")) {
            return iconFile(path.substring(path.lastIndexOf('/') + 1));
        }
        String cookie = request.getHeader("Cookie");
        boolean session = cookie != null && cookie.contains("session=");
        if (!session && (path.startsWith("/api/") || path.startsWith("/system/"))) {
            return json(path.equals("/api/get-switch-pgm-list")
                    ? "{\"success\":false,\"logged_in\":false}" : NOT_LOGGED_IN);
        }

        switch (path) {
            case "/api/get-translation":
                return translations(values(query, "key[]"));
            case "/api/set-id":
                devices.put(first(query, "device_id"), values(query, "parameters[]"));
                return ok();
            case "/api/notifications/update-token":
                pushTokens.add(new String[] {first(query, "device_token"), first(query, "device_old_token")});
                return ok();
            case "/api/sync-shortcuts":
                shortcuts.put(first(query, "device_id"), values(query, "shortcuts[]"));
                return ok();
            case "/api/get-switch-icons":
                return icons(values(query, "numbers[]"));
            case "/api/get-switch-pgm-list":
                return switchList();
            case "/api/get-switch-status":
                return status(first(query, "item_id"), "switch");
            case "/api/get-pgm-status":
                return status(first(query, "pgm_id"), "pgm");
            case "/api/set-area-status":
                return setAreaStatus(first(query, "area_id"), first(query, "pin"), first(query, "new_state"));
            default:
                break;
        }
        String[] parts = path.split("/");
        if (parts.length == 6 && parts[1].equals("system") && parts[2].equals("view")) {
            if (parts[4].equals("pgm") && parts[5].equals("status")) {
                return setSwitchStatus(parts[3], first(query, "id"), first(query, "state"));
            }
            if (parts[4].equals("react")) {
                if (area(number(parts[5])) == null) {
                    return error("Unknown area");
                }
                reacts.add(parts[3] + "/" + parts[5]);
                return ok();
            }
        }
        return new MockResponse().setResponseCode(404);
    }

    private MockResponse translations(List<String> keys) {
        JsonObject texts = new JsonObject();
        for (String key : keys) {
            if (model.translations.containsKey(key)) {
                texts.addProperty(key, model.translations.get(key));
            }
        }
        JsonObject reply = success();
        reply.add("translations", texts);
        return json(reply.toString());
    }

    private MockResponse icons(List<String> known) {
        JsonObject icons = new JsonObject();
        JsonArray numbers = new JsonArray();
        for (Map.Entry<String, Map<String, String>> icon : model.icons.entrySet()) {
            if (!known.contains(icon.getKey())) {
                icons.add(icon.getKey(), gson.toJsonTree(icon.getValue()));
                numbers.add(new JsonPrimitive(Integer.parseInt(icon.getKey())));
            }
        }
        JsonObject reply = success();
        reply.add("icons", numbers.size() == 0 ? new JsonArray() : icons);
        reply.add("numbers", numbers);
        return json(reply.toString());
    }

    private MockResponse iconFile(String name) {
        InputStream in = StubServer.class.getClassLoader().getResourceAsStream("icons/" + name);
        if (in == null) {
            return new MockResponse().setResponseCode(404);
        }
        try {
            Buffer png = new Buffer().readFrom(in);
            in.close();
            return new MockResponse().setHeader("Content-Type", "image/png").setBody(png);
        } catch (IOException e) {
            return new MockResponse().setResponseCode(500);
        }
    }

    private MockResponse switchList() {
        JsonArray switches = new JsonArray();
        for (Item item : model.switches) {
            JsonObject json = describe(new JsonObject(), item);
            json.addProperty("id", item.id);
            json.addProperty("type", item.type);
            switches.add(json);
        }
        JsonObject reply = success();
        reply.add("switches", switches);
        return json(reply.toString());
    }

    private MockResponse status(String id, String type) {
        Item item = item(number(id));
        if (item == null || !item.type.equals(type)) {
            return error("Unknown " + type);
        }
        JsonObject reply = describe(success(), item);
        reply.addProperty("pgm_id", item.id);
        return json(reply.toString());
    }

    /** Adds the state, name, icon and system that the list and the status replies both carry. */
    private static JsonObject describe(JsonObject json, Item item) {
        json.addProperty("system_id", item.systemId);
        json.addProperty("name", item.name);
        json.addProperty("icon", String.valueOf(item.icon));
        json.addProperty("on", item.on);
        json.addProperty("enabled", item.enabled);
        return json;
    }

    private MockResponse setSwitchStatus(String systemId, String id, String state) {
        Item item = item(number(id));
        if (item == null || !String.valueOf(item.systemId).equals(systemId)) {
            return error("Unknown switch");
        }
        item.on = "1".equals(state);
        sendState(item);
        return ok();
    }

    private MockResponse setAreaStatus(String id, String pin, String newState) {
        Area area = area(number(id));
        if (area == null || newState == null) {
            return error("Unknown area");
        }
        if (!area.pin.equals(pin)) {
            return json("{\"success\":false,\"error\":\"Wrong PIN\",\"failed_zones\":[]}");
        }
        if (!newState.equals("0") && !area.failingZones.isEmpty()) {
            JsonObject reply = new JsonObject();
            reply.addProperty("success", false);
            reply.add("failed_zones", gson.toJsonTree(area.failingZones));
            return json(reply.toString());
        }
        area.state = newState;
        JsonObject message = new JsonObject();
        message.addProperty("area_id", area.id);
        message.addProperty("state", area.state);
        send(message);
        return ok();
    }

    private void sendState(Item item) {
        JsonObject message = new JsonObject();
        message.addProperty("id", item.id);
        message.addProperty("on", item.on);
        send(message);
    }

    private void send(JsonObject message) {
        for (WebSocket socket : sockets) {
            try {
                socket.sendMessage(RequestBody.create(WebSocket.TEXT, message.toString()));
            } catch (IOException | IllegalStateException e) {
                sockets.remove(socket);
            }
        }
    }

    private Item item(Integer id) {
        for (Item item : model.switches) {
            if (id != null && item.id == id) {
                return item;
            }
        }
        return null;
    }

    private Area area(Integer id) {
        for (Area area : model.areas) {
            if (id != null && area.id == id) {
                return area;
            }
        }
        return null;
    }

    private static Integer number(String text) {
        try {
            return Integer.valueOf(text);
        } catch (NumberFormatException e) {
            return null;
        }
    }

    private static Map<String, List<String>> query(String query) {
        Map<String, List<String>> values = new LinkedHashMap<>();
        for (String pair : query.split("&")) {
            if (pair.isEmpty()) {
                continue;
            }
            int eq = pair.indexOf('=');
            String name = decode(eq < 0 ? pair : pair.substring(0, eq));
            if (!values.containsKey(name)) {
                values.put(name, new ArrayList<String>());
            }
            values.get(name).add(eq < 0 ? "" : decode(pair.substring(eq + 1)));
        }
        return values;
    }

    private static String decode(String text) {
        try {
            return URLDecoder.decode(text, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new AssertionError(e);
        }
    }

    private static List<String> values(Map<String, List<String>> query, String name) {
        List<String> values = query.get(name);
        return values == null ? Collections.<String>emptyList() : values;
    }

    private static String first(Map<String, List<String>> query, String name) {
        List<String> values = query.get(name);
        return values == null ? null : values.get(0);
    }

    private static JsonObject success() {
        JsonObject reply = new JsonObject();
        reply.addProperty("success", true);
        return reply;
    }

    private static MockResponse ok() {
        return json("{\"success\":true}");
    }

    private static MockResponse error(String text) {
        JsonObject reply = new JsonObject();
        reply.addProperty("success", false);
        reply.addProperty("error", text);
        return json(reply.toString());
    }

    private static MockResponse json(String body) {
        return new MockResponse().setHeader("Content-Type", "application/json").setBody(body);
    }

    /** Keeps the server side of one socket while it is open. */
    private class SocketListener implements WebSocketListener {
        private WebSocket socket;

        @Override
        public void onOpen(WebSocket webSocket, Response response) {
            socket = webSocket;
            sockets.add(webSocket);
        }

        @Override
        public void onMessage(ResponseBody message) throws IOException {
            message.close();
        }

        @Override
        public void onPong(Buffer payload) {
        }

        @Override
        public void onClose(int code, String reason) {
            sockets.remove(socket);
        }

        @Override
        public void onFailure(IOException e, Response response) {
            sockets.remove(socket);
        }
    }

    private static class Model {
        List<Item> switches;
        List<Area> areas;
        Map<String, String> translations;
        Map<String, Map<String, String>> icons;
    }

    private static class Item {
        int id;
        @SerializedName("system_id")
        int systemId;
        String name;
        int icon;
        boolean on;
        boolean enabled;
        String type;
    }

    private static class Area {
        int id;
        String pin;
        String state;
        @SerializedName("failing_zones")
        List<String> failingZones;
    }
}
