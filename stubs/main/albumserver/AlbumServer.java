// Stand-in for the album server that CameraActivity and ProjectActivity talk to: its four
// endpoints, on 127.0.0.1, answering {"code":200,"msg":...,"data":...}. Folders come from
// folders.tsv beside this class (id, folderName, parent). A request without the right X-Dts-Token
// gets code 401 (HTTP status 200, so the clients read the msg).
// From the command line: java albumserver.AlbumServer [port] [token]; it prints each record it
// receives on one line and runs until killed.
package albumserver;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.serializer.SerializerFeature;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

public class AlbumServer {

    public static final String TOKEN_HEADER = "X-Dts-Token";
    public static final String DOC_TYPE = "photoAlbum";

    private final HttpServer server;
    private final String token;
    private final String rootId;
    private final List<String[]> folders;
    private final List<JSONObject> records = new ArrayList<>();
    private final AtomicInteger requestCount = new AtomicInteger();
    private final SecureRandom random = new SecureRandom();
    private volatile long keyLifetimeSeconds = 1800;

    private AlbumServer(HttpServer server, String token, List<String[]> folders) throws IOException {
        this.server = server;
        this.token = token;
        this.folders = folders;
        String root = null;
        for (String[] folder : folders) {
            if (folder[2].isEmpty() || "0".equals(folder[2])) {
                root = folder[0];
            }
        }
        if (root == null) {
            throw new IOException("folders.tsv has no root row");
        }
        this.rootId = root;
    }

    /** Starts on 127.0.0.1:port (0: any free port) with the token that requests must carry. */
    public static AlbumServer start(int port, String token) throws IOException {
        List<String[]> folders = loadFolders();
        HttpServer httpServer = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0);
        final AlbumServer albumServer = new AlbumServer(httpServer, token, folders);
        httpServer.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                albumServer.handle(exchange);
            }
        });
        httpServer.start();
        return albumServer;
    }

    public int port() {
        return server.getAddress().getPort();
    }

    public String baseUrl() {
        return "http://127.0.0.1:" + port();
    }

    /** The photoAlbum records received, in order. */
    public List<JSONObject> records() {
        synchronized (records) {
            return new ArrayList<>(records);
        }
    }

    /** Every request received, answered or not. */
    public int requestCount() {
        return requestCount.get();
    }

    /** How long new temporary keys hold; negative gives keys that have already expired. */
    public void setKeyLifetimeSeconds(long seconds) {
        this.keyLifetimeSeconds = seconds;
    }

    public void stop() {
        server.stop(0);
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
        String token = args.length > 1 ? args[1] : "test-token";
        AlbumServer albumServer = start(port, token);
        System.out.println("album server on " + albumServer.baseUrl() + ", token " + token);
    }

    private void handle(HttpExchange exchange) throws IOException {
        requestCount.incrementAndGet();
        try {
            String method = exchange.getRequestMethod();
            String path = exchange.getRequestURI().getPath();
            Map<String, String> query = parseQuery(exchange.getRequestURI().getRawQuery());
            byte[] body = readAll(exchange.getRequestBody());

            boolean known = path.equals("/common/getOssTemporaryKey") || path.equals("/document/getCompanyId")
                    || path.equals("/floder/list") || path.equals("/photoAlbum");
            if (!known) {
                send(exchange, 404, reply(404, "not found: " + path, null));
                return;
            }
            String expectedMethod = path.equals("/photoAlbum") ? "POST" : "GET";
            if (!expectedMethod.equals(method)) {
                send(exchange, 405, reply(405, "method not allowed: " + method, null));
                return;
            }
            if (token == null || !token.equals(exchange.getRequestHeaders().getFirst(TOKEN_HEADER))) {
                send(exchange, 200, reply(401, "token无效，请重新登录", null));
                return;
            }
            JSONObject reply;
            if (path.equals("/common/getOssTemporaryKey")) {
                reply = temporaryKey();
            } else if (path.equals("/document/getCompanyId")) {
                reply = DOC_TYPE.equals(query.get("docType"))
                        ? reply(200, "操作成功", rootId)
                        : reply(400, "不支持的docType", null);
            } else if (path.equals("/floder/list")) {
                reply = folderList(query);
            } else {
                reply = addPhoto(new String(body, StandardCharsets.UTF_8));
            }
            send(exchange, 200, reply);
        } catch (RuntimeException e) {
            send(exchange, 500, reply(500, "server error: " + e, null));
        } finally {
            exchange.close();
        }
    }

    private JSONObject temporaryKey() {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        long now = System.currentTimeMillis();
        JSONObject data = new JSONObject(true);
        data.put("tmpSecretId", "AKID" + randomHex(16));
        data.put("tmpSecretKey", randomHex(16));
        data.put("sessionToken", randomHex(32));
        data.put("startTime", format.format(new Date(now)));
        data.put("expiredTime", format.format(new Date(now + keyLifetimeSeconds * 1000)));
        return reply(200, "操作成功", data);
    }

    private JSONObject folderList(Map<String, String> query) {
        if (!DOC_TYPE.equals(query.get("folderType"))) {
            return reply(400, "不支持的folderType", null);
        }
        String parentId = query.get("parentId");
        if (parentId == null || parentId.isEmpty()) {
            parentId = rootId;
        }
        JSONArray data = new JSONArray();
        for (String[] folder : folders) {
            if (folder[2].equals(parentId)) {
                JSONObject item = new JSONObject(true);
                item.put("id", folder[0]);
                item.put("folderName", folder[1]);
                data.add(item);
            }
        }
        return reply(200, "操作成功", data);
    }

    private JSONObject addPhoto(String body) {
        JSONObject record;
        try {
            record = JSON.parseObject(body);
        } catch (RuntimeException e) {
            return reply(400, "数据格式错误", null);
        }
        if (record == null) {
            return reply(400, "数据为空", null);
        }
        synchronized (records) {
            records.add(record);
        }
        System.out.println(record.toJSONString());
        return reply(200, "操作成功", null);
    }

    private static JSONObject reply(int code, String msg, Object data) {
        JSONObject reply = new JSONObject(true);
        reply.put("code", code);
        reply.put("msg", msg);
        reply.put("data", data);
        return reply;
    }

    private static void send(HttpExchange exchange, int status, JSONObject reply) throws IOException {
        byte[] bytes = JSON.toJSONString(reply, SerializerFeature.WriteMapNullValue)
                .getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json;charset=utf-8");
        exchange.sendResponseHeaders(status, bytes.length);
        OutputStream out = exchange.getResponseBody();
        out.write(bytes);
        out.close();
    }

    private String randomHex(int bytes) {
        byte[] b = new byte[bytes];
        random.nextBytes(b);
        StringBuilder hex = new StringBuilder();
        for (byte x : b) {
            hex.append(String.format("%02x", x));
        }
        return hex.toString();
    }

    private static Map<String, String> parseQuery(String rawQuery) {
        Map<String, String> query = new HashMap<>();
        if (rawQuery == null) {
            return query;
        }
        try {
            for (String pair : rawQuery.split("&")) {
                int eq = pair.indexOf('=');
                String key = eq < 0 ? pair : pair.substring(0, eq);
                String value = eq < 0 ? "" : pair.substring(eq + 1);
                query.put(URLDecoder.decode(key, "UTF-8"), URLDecoder.decode(value, "UTF-8"));
            }
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        return query;
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        int n;
        while ((n = in.read(buffer)) != -1) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }

    /** Rows of id, folderName, parent; lines starting with '#' are comments. */
    private static List<String[]> loadFolders() throws IOException {
        InputStream in = AlbumServer.class.getResourceAsStream("folders.tsv");
        if (in == null) {
            throw new IOException("folders.tsv is not on the class path");
        }
        List<String[]> folders = new ArrayList<>();
        BufferedReader reader = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8));
        try {
            String line;
            while ((line = reader.readLine()) != null) {
                if (line.trim().isEmpty() || line.startsWith("#")) {
                    continue;
                }
                String[] cells = line.split("\t", -1);
                folders.add(new String[]{cells[0].trim(), cells[1].trim(), cells.length > 2 ? cells[2].trim() : ""});
            }
        } finally {
            reader.close();
        }
        return folders;
    }
}
