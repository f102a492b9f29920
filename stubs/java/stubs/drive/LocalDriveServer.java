// Stand-in for Google Drive (REST API v3), for running the app's Drive sync on a host without Google:
// a small local HTTP server that keeps files (id, name, description, mimeType, modifiedTime, body) of
// the appDataFolder space in memory and serves what the app's Drive v3 client calls:
// list with q and paging, resumable create, update by X-HTTP-Method-Override: PATCH, download with
// alt=media, delete, and Drive's JSON error bodies. Any "Authorization: Bearer ..." is accepted.
// Point the app at it with the system property net.dalbetro.android.mynotes.driveRootUrl
// (app.drive.sync.GoogleDriveUtils.ROOT_URL_PROPERTY) set to getRootUrl().
// Run alone: java -cp <classes+deps> stubs.drive.LocalDriveServer [port]
package stubs.drive;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.time.OffsetDateTime;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.zip.GZIPInputStream;

/**
 * Serves an in-memory imitation of Drive's files API over loopback HTTP: handle checks the Bearer
 * header and any set failure, route dispatches by path and method, and synchronized operations
 * change the shared file and upload-session maps. A resumable upload takes two requests:
 * startUpload stores the metadata under a session id returned in the Location header, then a PUT
 * carrying that upload_id creates or updates the file through finishUpload.
 */
public class LocalDriveServer {
    public static final String APP_DATA_FOLDER = "appDataFolder";

    /** One stored file. */
    public static final class StoredFile {
        public final String id;
        public String name;
        public String description;
        public String mimeType;
        public long modifiedTime;
        public byte[] body = new byte[0];

        StoredFile(String id) {
            this.id = id;
        }

        public String getBodyText() {
            return new String(body, StandardCharsets.UTF_8);
        }
    }

    /** A resumable upload: metadata sent, body awaited; fileId is null for a create. */
    private static final class Session {
        final String fileId;
        final JsonObject metadata;

        Session(String fileId, JsonObject metadata) {
            this.fileId = fileId;
            this.metadata = metadata;
        }
    }

    private static final class DriveError extends Exception {
        final int code;
        final String reason;

        DriveError(int code, String reason, String message) {
            super(message);
            this.code = code;
            this.reason = reason;
        }
    }

    private final HttpServer server;
    private final ExecutorService executor;
    private final Map<String, StoredFile> files = new LinkedHashMap<>();
    private final Map<String, Session> sessions = new HashMap<>();
    private long lastModifiedTime;
    private int lastId;
    private int lastSessionId;
    private volatile int failureCode;

    private LocalDriveServer(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        executor = Executors.newCachedThreadPool(runnable -> {
            Thread thread = new Thread(runnable, "LocalDriveServer");
            thread.setDaemon(true);
            return thread;
        });
        server.setExecutor(executor);
        server.createContext("/", this::handle);
    }

    /** Starts a server on the loopback address; port 0 takes a free port. */
    public static LocalDriveServer start(int port) throws IOException {
        LocalDriveServer driveServer = new LocalDriveServer(port);
        driveServer.server.start();
        return driveServer;
    }

    public static void main(String[] args) throws IOException {
        LocalDriveServer driveServer = start(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
        System.out.println("Local Drive server at " + driveServer.getRootUrl());
        System.out.println("App setting: -Dnet.dalbetro.android.mynotes.driveRootUrl=" + driveServer.getRootUrl());
    }

    public String getRootUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    public void stop() {
        server.stop(0);
        executor.shutdownNow();
    }

    /** While code is not 0, every request is answered with that error (as Drive's JSON error body). */
    public void setFailure(int code) {
        failureCode = code;
    }

    /** A copy of the stored files, in creation order. */
    public synchronized List<StoredFile> getFiles() {
        return new ArrayList<>(files.values());
    }

    public synchronized void clear() {
        files.clear();
        sessions.clear();
    }

    private void handle(HttpExchange exchange) throws IOException {
        try {
            String method = exchange.getRequestMethod().toUpperCase(Locale.US);
            String override = exchange.getRequestHeaders().getFirst("X-HTTP-Method-Override");
            byte[] body = readBody(exchange);
            Map<String, String> params = parseForm(exchange.getRequestURI().getRawQuery());
            if ("POST".equals(method) && override != null) {
                method = override.toUpperCase(Locale.US);
                String contentType = exchange.getRequestHeaders().getFirst("Content-Type");
                if (contentType != null && contentType.startsWith("application/x-www-form-urlencoded")) {
                    params.putAll(parseForm(new String(body, StandardCharsets.UTF_8)));
                    body = new byte[0];
                }
            }
            String authorization = exchange.getRequestHeaders().getFirst("Authorization");
            if (authorization == null || !authorization.startsWith("Bearer ")) {
                throw new DriveError(401, "required", "Login Required.");
            }
            if (failureCode != 0) {
                throw new DriveError(failureCode, failureCode >= 500 ? "backendError" : "failure",
                        "Failure set on the local Drive server.");
            }
            route(exchange, method, exchange.getRequestURI().getPath(), params, body);
        } catch (DriveError e) {
            sendError(exchange, e);
        } catch (RuntimeException e) {
            sendError(exchange, new DriveError(400, "badRequest", String.valueOf(e.getMessage())));
        } finally {
            exchange.close();
        }
    }

    private void route(HttpExchange exchange, String method, String path, Map<String, String> params, byte[] body)
            throws IOException, DriveError {
        final String files = "/drive/v3/files";
        final String uploads = "/upload/drive/v3/files";
        if (path.equals(files) && method.equals("GET")) {
            sendJson(exchange, 200, list(params));
        } else if (path.equals(files) && method.equals("POST")) {
            sendJson(exchange, 200, toJson(create(parseJson(body), new byte[0])));
        } else if (path.startsWith(files + "/")) {
            String id = path.substring(files.length() + 1);
            if (method.equals("GET") && "media".equals(params.get("alt"))) {
                download(exchange, id);
            } else if (method.equals("GET")) {
                sendJson(exchange, 200, toJson(find(id)));
            } else if (method.equals("PATCH")) {
                sendJson(exchange, 200, toJson(update(id, parseJson(body), null)));
            } else if (method.equals("DELETE")) {
                delete(id);
                exchange.sendResponseHeaders(204, -1);
            } else {
                throw new DriveError(405, "methodNotAllowed", "Method not allowed: " + method);
            }
        } else if (path.equals(uploads) || path.startsWith(uploads + "/")) {
            String id = path.equals(uploads) ? null : path.substring(uploads.length() + 1);
            if (params.containsKey("upload_id") && method.equals("PUT")) {
                sendJson(exchange, 200, toJson(finishUpload(params.get("upload_id"), body)));
            } else if ("resumable".equals(params.get("uploadType"))
                    && (id == null ? method.equals("POST") : method.equals("PATCH"))) {
                if (id != null) {
                    find(id);
                }
                String sessionId = startUpload(id, parseJson(body));
                exchange.getResponseHeaders().set("Location", getRootUrl() + path.substring(1)
                        + "?uploadType=resumable&upload_id=" + sessionId);
                exchange.sendResponseHeaders(200, -1);
            } else {
                // Only resumable uploads are served, while Drive also accepts uploadType media and
                // multipart.
                throw new DriveError(400, "invalid", "Only resumable uploads are served.");
            }
        } else {
            throw new DriveError(404, "notFound", "Not Found: " + path);
        }
    }

    // ---- Drive operations ------------------------------------------------------------------

    private synchronized JsonObject list(Map<String, String> params) throws DriveError {
        String spaces = params.get("spaces");
        List<StoredFile> matches = new ArrayList<>();
        if (spaces != null && spaces.contains(APP_DATA_FOLDER)) {
            Query query = new Query(params.get("q"));
            for (StoredFile file : files.values()) {
                if (query.matches(file)) {
                    matches.add(file);
                }
            }
        }
        int pageSize = parseInt(params.get("pageSize"), 100, "pageSize");
        pageSize = Math.max(1, Math.min(pageSize, 1000));
        int start = parseInt(params.get("pageToken"), 0, "pageToken");
        JsonArray page = new JsonArray();
        for (int i = start; i < Math.min(matches.size(), start + pageSize); i++) {
            page.add(toJson(matches.get(i)));
        }
        // The fields parameter is never read, so every file carries name, mimeType, description
        // and modifiedTime, while Drive returns only the requested fields.
        JsonObject result = new JsonObject();
        result.addProperty("kind", "drive#fileList");
        if (start + pageSize < matches.size()) {
            // Page tokens here are plain offsets into the match list, where Drive's are opaque
            // strings.
            result.addProperty("nextPageToken", String.valueOf(start + pageSize));
        }
        result.add("files", page);
        return result;
    }

    private synchronized StoredFile create(JsonObject metadata, byte[] body) throws DriveError {
        JsonArray parents = metadata.has("parents") ? metadata.getAsJsonArray("parents") : new JsonArray();
        boolean inAppData = false;
        for (JsonElement parent : parents) {
            inAppData |= APP_DATA_FOLDER.equals(parent.getAsString());
        }
        // Files whose parents lack appDataFolder are refused with 403, where Drive would place
        // them in My Drive or the named folder.
        if (!inAppData) {
            throw new DriveError(403, "insufficientScopes", "Only the appDataFolder space is served.");
        }
        StoredFile file = new StoredFile("local" + (++lastId));
        file.name = metadata.has("name") ? metadata.get("name").getAsString() : "Untitled";
        applyMetadata(file, metadata, body);
        files.put(file.id, file);
        return file;
    }

    private synchronized StoredFile update(String id, JsonObject metadata, byte[] body) throws DriveError {
        StoredFile file = find(id);
        if (metadata.has("name")) {
            file.name = metadata.get("name").getAsString();
        }
        applyMetadata(file, metadata, body);
        return file;
    }

    /**
     * A modifiedTime sent in the metadata is ignored, while Drive lets the client set it.
     */
    private void applyMetadata(StoredFile file, JsonObject metadata, byte[] body) {
        if (metadata.has("description")) {
            file.description = metadata.get("description").isJsonNull() ? null : metadata.get("description").getAsString();
        }
        if (metadata.has("mimeType")) {
            file.mimeType = metadata.get("mimeType").getAsString();
        }
        if (body != null) {
            file.body = body;
        }
        // Each change gets its own, later time, as listings compare times.
        lastModifiedTime = Math.max(System.currentTimeMillis(), lastModifiedTime + 1);
        file.modifiedTime = lastModifiedTime;
    }

    private synchronized String startUpload(String fileId, JsonObject metadata) {
        String sessionId = "session" + (++lastSessionId);
        sessions.put(sessionId, new Session(fileId, metadata));
        return sessionId;
    }

    private synchronized StoredFile finishUpload(String sessionId, byte[] body) throws DriveError {
        Session session = sessions.remove(sessionId);
        if (session == null) {
            throw new DriveError(404, "notFound", "Upload session not found: " + sessionId);
        }
        return session.fileId == null ? create(session.metadata, body) : update(session.fileId, session.metadata, body);
    }

    private void download(HttpExchange exchange, String id) throws IOException, DriveError {
        byte[] body;
        String mimeType;
        synchronized (this) {
            StoredFile file = find(id);
            body = file.body;
            mimeType = file.mimeType;
        }
        exchange.getResponseHeaders().set("Content-Type", mimeType != null ? mimeType : "application/octet-stream");
        String range = exchange.getRequestHeaders().getFirst("Range");
        // Any Range header gets the whole body as 206 with a full Content-Range, whatever range
        // was asked, where Drive serves only the requested bytes.
        if (range != null && body.length > 0) {
            exchange.getResponseHeaders().set("Content-Range", "bytes 0-" + (body.length - 1) + "/" + body.length);
            exchange.sendResponseHeaders(206, body.length);
        } else {
            exchange.sendResponseHeaders(200, body.length == 0 ? -1 : body.length);
        }
        if (body.length > 0) {
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        }
    }

    private synchronized void delete(String id) throws DriveError {
        find(id);
        files.remove(id);
    }

    private StoredFile find(String id) throws DriveError {
        StoredFile file = files.get(id);
        if (file == null) {
            throw new DriveError(404, "notFound", "File not found: " + id + ".");
        }
        return file;
    }

    // ---- q: name/mimeType/modifiedTime comparisons, 'x' in parents, trashed, and/or/not, () ---

    private static final class Query {
        private final List<String> tokens = new ArrayList<>();
        private int pos;
        private StoredFile file;

        Query(String q) throws DriveError {
            String text = q == null ? "" : q;
            int i = 0;
            while (i < text.length()) {
                char c = text.charAt(i);
                if (Character.isWhitespace(c)) {
                    i++;
                } else if (c == '\'') {
                    StringBuilder value = new StringBuilder("'");
                    i++;
                    while (i < text.length() && text.charAt(i) != '\'') {
                        if (text.charAt(i) == '\\' && i + 1 < text.length()) {
                            i++;
                        }
                        value.append(text.charAt(i++));
                    }
                    if (i >= text.length()) {
                        throw invalid();
                    }
                    i++;
                    tokens.add(value.toString());
                } else if ("()".indexOf(c) >= 0) {
                    tokens.add(String.valueOf(c));
                    i++;
                } else if ("=!<>".indexOf(c) >= 0) {
                    int end = i + 1;
                    if (end < text.length() && text.charAt(end) == '=') {
                        end++;
                    }
                    tokens.add(text.substring(i, end));
                    i = end;
                } else {
                    int end = i;
                    while (end < text.length() && !Character.isWhitespace(text.charAt(end))
                            && "()=!<>'".indexOf(text.charAt(end)) < 0) {
                        end++;
                    }
                    tokens.add(text.substring(i, end));
                    i = end;
                }
            }
            if (!tokens.isEmpty()) {
                // Parsed once on an empty file, so a malformed q fails before any file is read.
                file = new StoredFile("");
                file.name = "";
                pos = 0;
                orExpr();
                if (pos != tokens.size()) {
                    throw invalid();
                }
            }
        }

        boolean matches(StoredFile candidate) throws DriveError {
            if (tokens.isEmpty()) {
                return true;
            }
            file = candidate;
            pos = 0;
            return orExpr();
        }

        private boolean orExpr() throws DriveError {
            boolean result = andExpr();
            while (pos < tokens.size() && tokens.get(pos).equalsIgnoreCase("or")) {
                pos++;
                result |= andExpr();
            }
            return result;
        }

        private boolean andExpr() throws DriveError {
            boolean result = unary();
            while (pos < tokens.size() && tokens.get(pos).equalsIgnoreCase("and")) {
                pos++;
                result &= unary();
            }
            return result;
        }

        private boolean unary() throws DriveError {
            String token = next();
            if (token.equalsIgnoreCase("not")) {
                return !unary();
            }
            if (token.equals("(")) {
                boolean result = orExpr();
                if (!next().equals(")")) {
                    throw invalid();
                }
                return result;
            }
            if (token.startsWith("'")) {
                // 'value' in parents
                if (!next().equalsIgnoreCase("in") || !next().equals("parents")) {
                    throw invalid();
                }
                // No parents are stored, so 'appDataFolder' in parents is true for every file and
                // any other id false, where Drive checks the file's real parents.
                return token.substring(1).equals(APP_DATA_FOLDER);
            }
            String operator = next();
            String value = next();
            switch (token) {
                case "name":
                case "mimeType": {
                    String actual = token.equals("name") ? file.name : file.mimeType;
                    String expected = unquote(value);
                    if (operator.equals("=")) {
                        return expected.equals(actual);
                    } else if (operator.equals("!=")) {
                        return !expected.equals(actual);
                    } else if (operator.equalsIgnoreCase("contains")) {
                        return actual != null && actual.contains(expected);
                    }
                    throw invalid();
                }
                case "modifiedTime": {
                    long expected;
                    try {
                        expected = OffsetDateTime.parse(unquote(value)).toInstant().toEpochMilli();
                    } catch (RuntimeException e) {
                        throw invalid();
                    }
                    int compared = Long.compare(file.modifiedTime, expected);
                    switch (operator) {
                        case "=": return compared == 0;
                        case "!=": return compared != 0;
                        case ">": return compared > 0;
                        case ">=": return compared >= 0;
                        case "<": return compared < 0;
                        case "<=": return compared <= 0;
                        default: throw invalid();
                    }
                }
                case "trashed":
                    if (!operator.equals("=") && !operator.equals("!=")) {
                        throw invalid();
                    }
                    // No trashed state is kept, unlike Drive: trashed = false and trashed != true
                    // match every file, trashed = true and trashed != false none.
                    return operator.equals("=") == value.equals("false");
                // Only name, mimeType, modifiedTime, trashed and 'x' in parents are known; other
                // Drive query terms such as fullText or properties give 400 here.
                default:
                    throw invalid();
            }
        }

        private String next() throws DriveError {
            if (pos >= tokens.size()) {
                throw invalid();
            }
            return tokens.get(pos++);
        }

        private String unquote(String value) throws DriveError {
            if (!value.startsWith("'")) {
                throw invalid();
            }
            return value.substring(1);
        }

        private static DriveError invalid() {
            return new DriveError(400, "invalid", "Invalid Value");
        }
    }

    // ---- HTTP helpers ----------------------------------------------------------------------

    private static int parseInt(String value, int defaultValue, String name) throws DriveError {
        if (value == null || value.isEmpty()) {
            return defaultValue;
        }
        try {
            return Integer.parseInt(value);
        } catch (NumberFormatException e) {
            throw new DriveError(400, "invalid", "Invalid " + name + ".");
        }
    }

    private static byte[] readBody(HttpExchange exchange) throws IOException {
        InputStream in = exchange.getRequestBody();
        if ("gzip".equalsIgnoreCase(exchange.getRequestHeaders().getFirst("Content-Encoding"))) {
            in = new GZIPInputStream(in);
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        int n;
        while ((n = in.read(buffer)) > 0) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }

    private static Map<String, String> parseForm(String raw) {
        Map<String, String> params = new HashMap<>();
        if (raw == null || raw.isEmpty()) {
            return params;
        }
        for (String pair : raw.split("&")) {
            int eq = pair.indexOf('=');
            String key = eq < 0 ? pair : pair.substring(0, eq);
            String value = eq < 0 ? "" : pair.substring(eq + 1);
            params.put(URLDecoder.decode(key, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
        }
        return params;
    }

    private static JsonObject parseJson(byte[] body) throws DriveError {
        if (body.length == 0) {
            return new JsonObject();
        }
        try {
            return JsonParser.parseString(new String(body, StandardCharsets.UTF_8)).getAsJsonObject();
        } catch (RuntimeException e) {
            throw new DriveError(400, "parseError", "Parse Error");
        }
    }

    private static JsonObject toJson(StoredFile file) {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        JsonObject json = new JsonObject();
        json.addProperty("kind", "drive#file");
        json.addProperty("id", file.id);
        json.addProperty("name", file.name);
        if (file.mimeType != null) {
            json.addProperty("mimeType", file.mimeType);
        }
        if (file.description != null) {
            json.addProperty("description", file.description);
        }
        json.addProperty("modifiedTime", format.format(new Date(file.modifiedTime)));
        return json;
    }

    private static void sendJson(HttpExchange exchange, int code, JsonObject json) throws IOException {
        byte[] bytes = json.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=UTF-8");
        exchange.sendResponseHeaders(code, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private static void sendError(HttpExchange exchange, DriveError error) throws IOException {
        JsonObject detail = new JsonObject();
        detail.addProperty("domain", "global");
        detail.addProperty("reason", error.reason);
        detail.addProperty("message", error.getMessage());
        JsonArray errors = new JsonArray();
        errors.add(detail);
        JsonObject body = new JsonObject();
        body.addProperty("code", error.code);
        body.addProperty("message", error.getMessage());
        body.add("errors", errors);
        JsonObject json = new JsonObject();
        json.add("error", body);
        sendJson(exchange, error.code, json);
    }
}
