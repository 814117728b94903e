// Stand-in for the Danshen backend: the HTTP and HTTPS server (routes index.php?r=ctl/action, UpYun form uploads,
// stored files). HTTPS on 443 uses the key in stubs/tls.p12 (-Djavax.net.ssl.keyStore); login and register take only it.
package stubserver;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsExchange;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Executors;

public final class StubServer {
    private static final Map<String, Handler> routes = new HashMap<>();
    private static HttpServer server;
    private static HttpsServer tls;

    public static synchronized void start() {
        if (server != null) {
            return;
        }
        UserRoutes.register();
        FeedRoutes.register();
        HuodongRoutes.register();
        System.setProperty("java.awt.headless", "true");
        int port = Integer.parseInt(System.getProperty("stub.port", "80"));
        String host = System.getProperty("stub.host", "127.0.0.1");
        try {
            server = HttpServer.create(new InetSocketAddress(host, port), 0);
            tls = HttpsServer.create(new InetSocketAddress(host, 443), 0);
            tls.setHttpsConfigurator(new HttpsConfigurator(javax.net.ssl.SSLContext.getDefault()));
        } catch (IOException | java.security.GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
        java.util.concurrent.Executor one = Executors.newSingleThreadExecutor();
        for (HttpServer s : new HttpServer[]{server, tls}) {
            s.createContext("/", StubServer::serve);
            s.setExecutor(one);
            s.start();
        }
    }

    static void route(String r, Handler h) {
        routes.put(r, h);
    }

    private static void serve(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getPath();
            String method = ex.getRequestMethod();
            byte[] body = readAll(ex.getRequestBody());
            if (path.equals("/index.php")) {
                Req q = new Req();
                parseForm(ex.getRequestURI().getRawQuery(), q.params);
                readBody(ex, body, q);
                if (String.valueOf(q.s("r")).matches("user/(login|register)") && !(ex instanceof HttpsExchange)) {
                    throw new IOException("credentials over plain HTTP");
                }
                send(ex, 200, answer(q).toString().getBytes(StandardCharsets.UTF_8), "application/json; charset=utf-8");
            } else if (method.equals("POST")) {
                Req q = new Req();
                readBody(ex, body, q);
                send(ex, 200, upload(q).toString().getBytes(StandardCharsets.UTF_8), "application/json; charset=utf-8");
            } else {
                // Everything from '!' onward is cut off and the stored original is served
                // unchanged, unlike UpYun, which treats the name after '!' as an image version and
                // returns that processed variant, such as a thumbnail.
                int bang = path.indexOf('!');
                if (bang >= 0) {
                    path = path.substring(0, bang);
                }
                byte[] f = Store.files.get(path);
                if (f == null) {
                    send(ex, 404, "not found".getBytes(StandardCharsets.UTF_8), "text/plain");
                } else {
                    send(ex, 200, f, path.endsWith(".png") ? "image/png" : "image/jpeg");
                }
            }
        } catch (Exception e) {
            send(ex, 500, String.valueOf(e).getBytes(StandardCharsets.UTF_8), "text/plain");
        } finally {
            ex.close();
        }
    }

    private static JsonObject answer(Req q) {
        JsonObject o;
        try {
            Handler h = routes.get(q.s("r"));
            if (h == null) {
                throw new Fail(1404, "接口不存在: " + q.s("r"));
            }
            Object res = h.handle(q);
            o = res instanceof JsonObject ? (JsonObject) res : Json.ok();
        } catch (Fail f) {
            o = new JsonObject();
            o.addProperty("return_code", f.code);
            o.addProperty("return_info", f.getMessage());
        } catch (Exception e) {
            o = new JsonObject();
            o.addProperty("return_code", 1500);
            o.addProperty("return_info", String.valueOf(e.getMessage()));
        }
        return o;
    }

    /** UpYun form API: policy (base64 JSON with save-key), signature, file */
    private static JsonObject upload(Req q) {
        JsonObject o = new JsonObject();
        // Only the policy's save-key is used and the signature parameter is never read, so every
        // upload with a policy and a file is stored, unlike UpYun, which rejects a form upload
        // whose signature does not match its policy.
        String policy = q.s("policy");
        byte[] file = q.files.get("file");
        if (policy == null || file == null) {
            o.addProperty("code", 400);
            o.addProperty("message", "missing policy or file");
            return o;
        }
        JsonObject p = JsonParser.parseString(new String(Base64.getDecoder().decode(policy.trim()), StandardCharsets.UTF_8)).getAsJsonObject();
        String key = p.get("save-key").getAsString();
        if (!key.startsWith("/")) {
            key = "/" + key;
        }
        Store.files.put(key, file);
        o.addProperty("code", 200);
        o.addProperty("message", "ok");
        o.addProperty("url", key);
        return o;
    }

    private static void readBody(HttpExchange ex, byte[] body, Req q) {
        String type = ex.getRequestHeaders().getFirst("Content-Type");
        if (type == null || body.length == 0) {
            return;
        }
        if (type.startsWith("multipart/")) {
            int b = type.indexOf("boundary=");
            String boundary = type.substring(b + 9).replace("\"", "");
            int semi = boundary.indexOf(';');
            if (semi >= 0) {
                boundary = boundary.substring(0, semi);
            }
            parseMultipart(body, boundary.trim(), q);
        } else {
            parseForm(new String(body, StandardCharsets.UTF_8), q.params);
        }
    }

    private static void parseForm(String s, Map<String, String> into) {
        if (s == null || s.isEmpty()) {
            return;
        }
        for (String pair : s.split("&")) {
            if (pair.isEmpty()) {
                continue;
            }
            int eq = pair.indexOf('=');
            try {
                String k = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), "UTF-8");
                String v = eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), "UTF-8");
                into.put(k, v);
            } catch (Exception e) {
                // skip a malformed pair
            }
        }
    }

    private static void parseMultipart(byte[] body, String boundary, Req q) {
        // ISO-8859-1 keeps one char per byte, so indexes match the bytes
        String all = new String(body, StandardCharsets.ISO_8859_1);
        String delim = "--" + boundary;
        int pos = all.indexOf(delim);
        while (pos >= 0) {
            int start = pos + delim.length();
            if (all.startsWith("--", start)) {
                break;
            }
            int headEnd = all.indexOf("\r\n\r\n", start);
            int next = all.indexOf("\r\n" + delim, start);
            if (headEnd < 0 || next < 0) {
                break;
            }
            String head = all.substring(start, headEnd);
            int n = head.indexOf("name=\"");
            if (n >= 0) {
                String name = head.substring(n + 6, head.indexOf('"', n + 6));
                byte[] data = new byte[next - headEnd - 4];
                System.arraycopy(body, headEnd + 4, data, 0, data.length);
                if (head.contains("filename=")) {
                    q.files.put(name, data);
                } else {
                    q.params.put(name, new String(data, StandardCharsets.UTF_8));
                }
            }
            pos = next + 2;
        }
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        int n;
        while ((n = in.read(buf)) > 0) {
            out.write(buf, 0, n);
        }
        return out.toByteArray();
    }

    private static void send(HttpExchange ex, int code, byte[] data, String type) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(code, data.length);
        OutputStream os = ex.getResponseBody();
        os.write(data);
        os.close();
    }
}
