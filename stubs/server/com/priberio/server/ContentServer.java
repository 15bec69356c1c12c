/*
 * Stand-in for the maker's content server: answers a POST to any path ending in getData.php with
 * the content of the posted ID, from content.tsv beside it (ID, title, action, value1, value2).
 * Run (port 8080, Static_Var's default, unless one is given):
 *      mvn -q test-compile exec:java -Dexec.classpathScope=test -Dexec.mainClass=com.priberio.server.ContentServer
 */
package com.priberio.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class ContentServer {

    private static final String[] FIELDS = {"title", "action", "value1", "value2"};

    public static HttpServer start(int port) throws IOException {
        Map<String, String[]> content = new HashMap<>();
        try (BufferedReader data = new BufferedReader(new InputStreamReader(
                ContentServer.class.getResourceAsStream("content.tsv"), StandardCharsets.UTF_8))) {
            for (String line; (line = data.readLine()) != null; ) {
                String[] row = line.split("\t");
                if (!line.startsWith("#")) content.put(row[0], row);
            }
        }
        HttpServer server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
        server.createContext("/", exchange -> answer(exchange, content));
        server.start();
        return server;
    }

    private static void answer(HttpExchange exchange, Map<String, String[]> content) throws IOException {
        String path = exchange.getRequestURI().getPath();
        if (!path.endsWith("/getData.php")) {
            System.out.println(path + ": not found");
            exchange.sendResponseHeaders(404, -1);
            exchange.close();
            return;
        }
        try {
            JSONObject request = new JSONObject(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            String id = request.getString("ID");
            System.out.println(path + ": ID " + id + ", groupID " + request.optString("groupID")
                    + ", mode " + request.optString("mode"));
            String[] row = content.get(id);
            JSONObject reply = new JSONObject();
            reply.put("errorMessage", row == null ? "Unknown ID " + id : "");
            for (int i = 0; i < FIELDS.length; i++) reply.put(FIELDS[i], row == null ? "" : row[i + 1]);
            byte[] body = reply.toString().getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", "application/json; charset=UTF-8");
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        } catch (JSONException e) {
            throw new IOException(e);
        }
    }

    public static void main(String[] args) throws IOException {
        String port = args.length > 0 ? args[0] : "8080";
        start(Integer.parseInt(port));
        System.out.println("content server on http://localhost:" + port + "/");
    }
}
