// Stand-in replacement for an Elasticsearch server: serves, on in-memory indices, only the HTTP calls the archive
// module's Jest client makes (version, index exists/create/delete, mapping, search_after by FId, bulk, cat indices).
package kd.bos.elasticsearch.server;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

public class EsServer {

    private static class EsIndex {
        JsonObject mappings = new JsonObject();
        final TreeMap<Long, JsonObject> docs = new TreeMap<>();
    }

    /** Requests are served one at a time on the server's own thread. */
    private final Map<String, EsIndex> indices = new TreeMap<>();
    private HttpServer server;

    public static void main(String[] args) throws IOException {
        EsServer es = start(Integer.parseInt(args[0]));
        System.out.println("Elasticsearch stand-in listening on port " + es.getPort());
    }

    public static EsServer start(int port) throws IOException {
        EsServer es = new EsServer();
        es.server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        es.server.createContext("/", es::handle);
        es.server.start();
        return es;
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange ex) throws IOException {
        try {
            String method = ex.getRequestMethod();
            String[] p = ex.getRequestURI().getRawPath().substring(1).split("/");
            for (int i = 0; i < p.length; i++) {
                p[i] = URLDecoder.decode(p[i], StandardCharsets.UTF_8);
            }
            String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            route(ex, method, p, body);
        } catch (RuntimeException e) {
            send(ex, 500, error("exception", String.valueOf(e), 500));
        }
    }

    private void route(HttpExchange ex, String method, String[] p, String body) throws IOException {
        String name = p[0];
        EsIndex index = indices.get(name);
        String last = p[p.length - 1];
        if (name.isEmpty()) {
            // Only version.number, fixed at 7.10.2; Elasticsearch's root reply also gives name,
            // cluster_name, cluster_uuid and tagline.
            send(ex, 200, "{\"version\":{\"number\":\"7.10.2\"}}");
        } else if (name.equals("_cat")) {
            String prefix = p.length > 2 ? p[2].replace("*", "") : "";
            JsonArray arr = new JsonArray();
            indices.forEach((indexName, esIndex) -> {
                if (indexName.startsWith(prefix)) {
                    JsonObject o = new JsonObject();
                    o.addProperty("index", indexName);
                    o.addProperty("docs.count", String.valueOf(esIndex.docs.size()));
                    arr.add(o);
                }
            });
            // Always JSON with only index and docs.count, while Elasticsearch's _cat gives plain
            // text unless format=json is asked.
            send(ex, 200, arr.toString());
        } else if (last.equals("_bulk")) {
            bulk(ex, indices.computeIfAbsent(name, n -> new EsIndex()), body);
        } else if (method.equals("PUT")) {
            if (index != null) {
                send(ex, 400, error("resource_already_exists_exception", "index [" + name + "] already exists", 400));
                return;
            }
            index = new EsIndex();
            if (!body.isEmpty()) {
                JsonElement m = JsonParser.parseString(body).getAsJsonObject().get("mappings");
                if (m != null && m.isJsonObject()) {
                    index.mappings = m.getAsJsonObject();
                }
            }
            indices.put(name, index);
            send(ex, 200, "{\"acknowledged\":true,\"shards_acknowledged\":true,\"index\":\"" + name + "\"}");
        } else if (index == null) {
            send(ex, 404, method.equals("HEAD") ? null : error("index_not_found_exception", "no such index [" + name + "]", 404));
        } else if (method.equals("HEAD")) {
            send(ex, 200, null);
        } else if (method.equals("DELETE")) {
            indices.remove(name);
            send(ex, 200, "{\"acknowledged\":true}");
        } else if (last.equals("_mapping")) {
            JsonObject o = new JsonObject();
            JsonObject m = new JsonObject();
            m.add("mappings", index.mappings);
            o.add(name, m);
            send(ex, 200, o.toString());
        } else if (last.equals("_search")) {
            search(ex, index, body);
        } else {
            send(ex, 400, error("illegal_argument_exception", "unsupported request " + method + " " + ex.getRequestURI(), 400));
        }
    }

    private void search(HttpExchange ex, EsIndex index, String body) throws IOException {
        // Reads only size from the query string and the first search_after value; the body's query
        // and sort are ignored, hits come in ascending FId order without _id or total, and a
        // missing size gives 500 where Elasticsearch defaults to 10.
        int size = Integer.parseInt(ex.getRequestURI().getRawQuery().replaceAll(".*\\bsize=(\\d+).*", "$1"));
        long after = JsonParser.parseString(body).getAsJsonObject().getAsJsonArray("search_after").get(0).getAsLong();
        JsonArray hits = new JsonArray();
        for (JsonObject source : index.docs.tailMap(after, false).values()) {
            if (hits.size() >= size) {
                break;
            }
            JsonObject hit = new JsonObject();
            hit.add("_source", source);
            hits.add(hit);
        }
        JsonObject h = new JsonObject();
        h.add("hits", hits);
        JsonObject res = new JsonObject();
        res.add("hits", h);
        send(ex, 200, res.toString());
    }

    private void bulk(HttpExchange ex, EsIndex index, String body) throws IOException {
        JsonArray items = new JsonArray();
        List<String> lines = new ArrayList<>();
        for (String line : body.split("\n")) {
            if (!line.isBlank()) {
                lines.add(line);
            }
        }
        // Action lines go unread: each second line is stored under its FId and reported as index
        // with 201, unlike Elasticsearch, which honours delete and update actions and answers 200
        // for a replaced document.
        for (int i = 0; i + 1 < lines.size(); i += 2) {
            JsonObject source = JsonParser.parseString(lines.get(i + 1)).getAsJsonObject();
            index.docs.put(source.get("FId").getAsLong(), source);
            JsonObject r = new JsonObject();
            r.add("_id", source.get("FId"));
            r.addProperty("status", 201);
            JsonObject item = new JsonObject();
            item.add("index", r);
            items.add(item);
        }
        JsonObject res = new JsonObject();
        res.addProperty("took", 0);
        res.addProperty("errors", false);
        res.add("items", items);
        send(ex, 200, res.toString());
    }

    private static String error(String type, String reason, int status) {
        JsonObject cause = new JsonObject();
        cause.addProperty("type", type);
        cause.addProperty("reason", reason);
        JsonObject o = new JsonObject();
        o.add("error", cause);
        o.addProperty("status", status);
        return o.toString();
    }

    private static void send(HttpExchange ex, int status, String body) throws IOException {
        if (body == null) {
            ex.sendResponseHeaders(status, -1);
            ex.close();
            return;
        }
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json; charset=UTF-8");
        ex.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(bytes);
        }
    }
}
