/*
 * Both paths run through handle, which checks the HTTP method and then the Bearer header before
 * building a body. An HttpError keeps its own status, and any other exception, such as a missing
 * JSON field, becomes 400. Every reply is JSON sent with its exact byte length.
 */
package app.astra.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;

/**
 * Stand-in for the remote chat provider, which can't be reached here: a small HTTP server on
 * 127.0.0.1 with the two calls that IoNetApiManager makes, in the shapes it reads.
 * GET /models lists the models it was started with; POST /chat/completions answers with the last
 * "user" message's content, echoed, in place of a language model. A Bearer token other than its
 * key gets 401, a model it does not serve 404, both with an error body.
 */
public final class AiServerStub {

    private final HttpServer server;
    private final String key;
    private final List<String> models;

    public AiServerStub(String key, String... models) throws IOException {
        this.key = key;
        this.models = Arrays.asList(models);
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/v1/models", ex -> handle(ex, "GET", () -> {
            JSONArray data = new JSONArray();
            for (String m : this.models) data.put(new JSONObject().put("id", m));
            return new JSONObject().put("data", data);
        }));
        server.createContext("/v1/chat/completions", ex -> handle(ex, "POST", () -> {
            JSONObject body = new JSONObject(read(ex.getRequestBody()));
            String model = body.getString("model");
            if (!this.models.contains(model)) throw new HttpError(404, "Model not found: " + model);
            JSONArray messages = body.getJSONArray("messages");
            String last = "";
            for (int i = 0; i < messages.length(); i++) {
                JSONObject m = messages.getJSONObject(i);
                if ("user".equals(m.getString("role"))) last = m.getString("content");
            }
            JSONObject message = new JSONObject().put("role", "assistant").put("content", last);
            return new JSONObject().put("model", model)
                    .put("choices", new JSONArray().put(new JSONObject().put("index", 0).put("message", message)));
        }));
        server.start();
    }

    /** The base URL to give IoNetApiManager.setBaseUrl. */
    public String baseUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/v1";
    }

    public void stop() {
        server.stop(0);
    }

    private interface Answer {
        JSONObject get() throws Exception;
    }

    private static final class HttpError extends Exception {
        final int code;

        HttpError(int code, String message) {
            super(message);
            this.code = code;
        }
    }

    private void handle(HttpExchange ex, String method, Answer answer) throws IOException {
        int code = 200;
        JSONObject out;
        try {
            if (!method.equals(ex.getRequestMethod())) throw new HttpError(405, "Method not allowed");
            if (!("Bearer " + key).equals(ex.getRequestHeaders().getFirst("Authorization"))) {
                throw new HttpError(401, "Invalid API key");
            }
            out = answer.get();
        } catch (HttpError e) {
            code = e.code;
            out = error(e.getMessage());
        } catch (Exception e) {
            code = 400;
            out = error("Bad request: " + e.getMessage());
        }
        byte[] bytes = out.toString().getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json");
        ex.sendResponseHeaders(code, bytes.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(bytes);
        }
    }

    private static JSONObject error(String message) {
        try {
            return new JSONObject().put("error", new JSONObject().put("message", message));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static String read(InputStream in) throws IOException {
        return new String(in.readAllBytes(), StandardCharsets.UTF_8);
    }
}
