/*
 * STAND-IN for the Dropbox API v2 servers (api.dropboxapi.com, content.dropboxapi.com), which can't be
 * reached from here. It keeps the files in a local folder (Dropbox path /a/b = file <folder>/a/b) and
 * answers over plain HTTP the routes the app calls through dropbox-core-sdk 4.0.1, as the SDK writes
 * and reads them: 2/files/upload, 2/files/download (Dropbox-API-Arg / Dropbox-API-Result headers),
 * 2/files/delete, 2/files/delete_v2, 2/files/get_metadata (JSON bodies), errors as 409 with the
 * route's error union. Upload modes add/overwrite/update and autorename work as Dropbox documents them.
 * The account's space can be set (space(bytes)): an upload past it fails with insufficient_space.
 * Not kept: revisions history, deleted entries, client_modified (both dates are the file's time).
 * The SDK's https requests are sent here by stubs/java/standin/https/Handler.java
 * (-Djava.protocol.handler.pkgs=standin and -Dstandin.https.<host>=http://localhost:<port>).
 *
 * Try:   java stubs/java/standin/dropbox/DropboxStandIn.java [port, 8765] [folder, dropbox-standin]
 * Tests: standin.dropbox.DropboxStandInRule, or new DropboxStandIn(0, folder).start() / url() / stop().
 */
package standin.dropbox;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.concurrent.atomic.AtomicLong;

public class DropboxStandIn {
    /** The hosts this stand-in answers for. */
    public static final String[] HOSTS = {"api.dropboxapi.com", "content.dropboxapi.com"};

    private final File root;
    private final HttpServer server;
    private final AtomicLong requestIds = new AtomicLong();
    private volatile long space = Long.MAX_VALUE;

    public DropboxStandIn(int port, File folder) throws IOException {
        root = folder.getAbsoluteFile();
        server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
        server.createContext("/", this::handle);
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8765;
        File folder = new File(args.length > 1 ? args[1] : "dropbox-standin");
        DropboxStandIn standIn = new DropboxStandIn(port, folder).start();
        System.out.println("Dropbox stand-in on " + standIn.url() + ", files in " + standIn.root);
    }

    public DropboxStandIn start() {
        root.mkdirs();
        server.start();
        return this;
    }

    public void stop() {
        server.stop(0);
    }

    public String url() {
        return "http://localhost:" + server.getAddress().getPort();
    }

    /** The account's space in bytes: an upload that would need more fails with insufficient_space. */
    public DropboxStandIn space(long bytes) {
        space = bytes;
        return this;
    }

    /** An answer other than 200: status, and the JSON error union (409) or a text (others). */
    private static class Failure extends Exception {
        final int status;
        final String body;

        Failure(int status, String body) {
            super(body);
            this.status = status;
            this.body = body;
        }

        /** 409 with the route's error, e.g. tags ("path", "not_found") = {".tag":"path","path":{".tag":"not_found"}}. */
        static Failure route(String outer, String inner) {
            String error = "{\".tag\":\"" + outer + "\",\"" + outer + "\":{\".tag\":\"" + inner + "\"}}";
            return new Failure(409, "{\"error_summary\":\"" + outer + "/" + inner + "/\",\"error\":" + error + "}");
        }
    }

    private void handle(HttpExchange ex) throws IOException {
        String route = ex.getRequestURI().getPath();
        try {
            String auth = ex.getRequestHeaders().getFirst("Authorization");
            if (!"POST".equals(ex.getRequestMethod()) || !route.startsWith("/2/files/")) {
                throw new Failure(404, "Unknown API function: " + route);
            }
            // Any non-empty bearer token is accepted here, while Dropbox answers 401 with
            // invalid_access_token for a token it does not know; only a missing or empty
            // Authorization header gets this 400 text.
            if (auth == null || !auth.startsWith("Bearer ") || auth.trim().length() <= "Bearer".length()) {
                throw new Failure(400, "Error in call to API function \"" + route.substring(3)
                        + "\": Must provide HTTP header \"Authorization\".");
            }
            switch (route) {
                case "/2/files/upload":
                    upload(ex, arg(ex, ex.getRequestHeaders().getFirst("Dropbox-API-Arg")));
                    break;
                case "/2/files/download":
                    download(ex, arg(ex, ex.getRequestHeaders().getFirst("Dropbox-API-Arg")));
                    break;
                case "/2/files/delete":
                    json(ex, delete(arg(ex, body(ex))));
                    break;
                case "/2/files/delete_v2":
                    json(ex, "{\"metadata\":" + delete(arg(ex, body(ex))) + "}");
                    break;
                case "/2/files/get_metadata":
                    json(ex, getMetadata(arg(ex, body(ex))));
                    break;
                default:
                    throw new Failure(404, "Unknown API function: " + route);
            }
        } catch (Failure f) {
            send(ex, f.status, f.status == 409 ? "application/json" : "text/plain; charset=utf-8",
                    f.body.getBytes(StandardCharsets.UTF_8));
        } catch (RuntimeException e) {
            send(ex, 500, "text/plain; charset=utf-8", e.toString().getBytes(StandardCharsets.UTF_8));
        } finally {
            ex.close();
        }
    }

    // ---- routes

    private void upload(HttpExchange ex, Map<String, Object> arg) throws IOException, Failure {
        byte[] data = ex.getRequestBody().readAllBytes();
        Object mode = arg.getOrDefault("mode", "add");
        String modeTag = mode instanceof Map ? (String) ((Map<?, ?>) mode).get(".tag") : (String) mode;
        File f = file(arg, null);
        if (f == null) {
            throw writeFailure("{\".tag\":\"malformed_path\"}", "malformed_path");
        }
        for (File p = f.getParentFile(); !p.equals(root); p = p.getParentFile()) {
            if (p.isFile()) {
                throw writeFailure(conflict("file_ancestor"), "conflict/file_ancestor");
            }
        }
        boolean overwrite = "overwrite".equals(modeTag)
                || ("update".equals(modeTag) && f.isFile() && rev(f).equals(((Map<?, ?>) mode).get("update")));
        if (f.exists() && !overwrite) {
            if (f.isFile() && Arrays.equals(Files.readAllBytes(f.toPath()), data)) {
                json(ex, metadata(f, false)); // the same content again is no conflict
                return;
            }
            if (!Boolean.TRUE.equals(arg.get("autorename"))) {
                String kind = f.isDirectory() ? "folder" : "file";
                throw writeFailure(conflict(kind), "conflict/" + kind);
            }
            f = freeName(f);
        }
        if (used(root) - (f.isFile() ? f.length() : 0) + data.length > space) {
            throw writeFailure("{\".tag\":\"insufficient_space\"}", "insufficient_space");
        }
        f.getParentFile().mkdirs();
        Files.write(f.toPath(), data);
        json(ex, metadata(f, false));
    }

    private void download(HttpExchange ex, Map<String, Object> arg) throws IOException, Failure {
        File f = file(arg, "path");
        if (f.isDirectory()) {
            throw Failure.route("path", "not_file");
        }
        ex.getResponseHeaders().add("Dropbox-API-Result", metadata(f, false));
        send(ex, 200, "application/octet-stream", Files.readAllBytes(f.toPath()));
    }

    private String delete(Map<String, Object> arg) throws IOException, Failure {
        File f = file(arg, "path_lookup");
        String metadata = metadata(f, true);
        deleteTree(f);
        return metadata;
    }

    private String getMetadata(Map<String, Object> arg) throws Failure {
        return metadata(file(arg, "path"), true);
    }

    // ---- files

    /**
     * The file of the argument's "path". With a lookup error tag (as the route names it) the file
     * must exist, else that route's malformed_path / not_found; without one, null when malformed.
     */
    private File file(Map<String, Object> arg, String lookupTag) throws Failure {
        Object p = arg.get("path");
        String path = p instanceof String ? (String) p : "";
        boolean malformed = !path.startsWith("/") || path.endsWith("/") || path.contains("//")
                || ("/" + path + "/").contains("/../") || ("/" + path + "/").contains("/./");
        // The Dropbox path maps straight onto the local file system, so on a case-sensitive one
        // "/A.txt" and "/a.txt" are two different files here, while Dropbox looks paths up
        // case-insensitively and finds the same file for both.
        File f = malformed ? null : new File(root, path.substring(1));
        if (lookupTag != null && f == null) {
            throw Failure.route(lookupTag, "malformed_path");
        }
        if (lookupTag != null && !f.exists()) {
            throw Failure.route(lookupTag, "not_found");
        }
        return f;
    }

    private static File freeName(File f) {
        String name = f.getName();
        int dot = name.lastIndexOf('.');
        String base = dot > 0 ? name.substring(0, dot) : name;
        String ext = dot > 0 ? name.substring(dot) : "";
        File free = f;
        for (int i = 1; free.exists(); i++) {
            free = new File(f.getParentFile(), base + " (" + i + ")" + ext);
        }
        return free;
    }

    private static void deleteTree(File f) throws IOException {
        File[] children = f.listFiles();
        if (children != null) {
            for (File child : children) {
                deleteTree(child);
            }
        }
        Files.delete(f.toPath());
    }

    /** Bytes taken by the files in f. */
    private static long used(File f) {
        long bytes = f.isFile() ? f.length() : 0;
        File[] children = f.listFiles();
        if (children != null) {
            for (File child : children) {
                bytes += used(child);
            }
        }
        return bytes;
    }

    private String displayPath(File f) {
        return "/" + root.toPath().relativize(f.toPath()).toString().replace(File.separatorChar, '/');
    }

    /** rev: hex, at least 9 digits, changes when the file is written again. */
    private static String rev(File f) {
        // The rev comes only from the file's modification time in milliseconds, as finely as the
        // file system keeps it, and its length, so a rewrite with the same length within one
        // timestamp step keeps the old rev, while Dropbox gives every new version of a file a new
        // rev.
        return String.format("%012x%08x", f.lastModified(), f.length());
    }

    /** FileMetadata / FolderMetadata JSON; tagged (".tag" first) where the route returns a Metadata. */
    private String metadata(File f, boolean tagged) {
        String path = displayPath(f);
        StringBuilder j = new StringBuilder("{");
        if (tagged) {
            j.append("\".tag\":\"").append(f.isDirectory() ? "folder" : "file").append("\",");
        }
        j.append("\"name\":").append(quote(f.getName()))
                .append(",\"path_lower\":").append(quote(path.toLowerCase(Locale.ROOT)))
                .append(",\"path_display\":").append(quote(path))
                .append(",\"id\":").append(quote("id:" + Integer.toHexString(path.toLowerCase(Locale.ROOT).hashCode())));
        if (f.isFile()) {
            SimpleDateFormat iso = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.ENGLISH);
            iso.setTimeZone(TimeZone.getTimeZone("UTC"));
            String time = quote(iso.format(new Date(f.lastModified())));
            j.append(",\"client_modified\":").append(time).append(",\"server_modified\":").append(time)
                    .append(",\"rev\":").append(quote(rev(f))).append(",\"size\":").append(f.length())
                    .append(",\"is_downloadable\":true");
        }
        return j.append('}').toString();
    }

    private static String conflict(String kind) {
        return "{\".tag\":\"conflict\",\"conflict\":{\".tag\":\"" + kind + "\"}}";
    }

    /** UploadError.path(UploadWriteFailed{reason: WriteError, upload_session_id}). */
    private Failure writeFailure(String reason, String summary) {
        return new Failure(409, "{\"error_summary\":\"path/" + summary + "/\",\"error\":{\".tag\":\"path\",\"reason\":"
                + reason + ",\"upload_session_id\":\"standin" + requestIds.get() + "\"}}");
    }

    // ---- HTTP

    private static String body(HttpExchange ex) throws IOException {
        return new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
    }

    private static Map<String, Object> arg(HttpExchange ex, String json) throws Failure {
        try {
            Object value = new Json(json == null ? "" : json).value();
            if (value instanceof Map) {
                @SuppressWarnings("unchecked") Map<String, Object> map = (Map<String, Object>) value;
                return map;
            }
        } catch (RuntimeException ignored) {
        }
        throw new Failure(400, "Error in call to API function \"" + ex.getRequestURI().getPath().substring(3)
                + "\": could not decode input as JSON");
    }

    private void json(HttpExchange ex, String json) throws IOException {
        send(ex, 200, "application/json", json.getBytes(StandardCharsets.UTF_8));
    }

    private void send(HttpExchange ex, int status, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().add("Content-Type", type);
        ex.getResponseHeaders().add("X-Dropbox-Request-Id", Long.toHexString(requestIds.incrementAndGet()));
        ex.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(body);
        }
    }

    /** JSON string, non-ASCII escaped (it also goes in the Dropbox-API-Result header). */
    private static String quote(String s) {
        StringBuilder b = new StringBuilder("\"");
        for (char c : s.toCharArray()) {
            if (c == '"' || c == '\\') {
                b.append('\\').append(c);
            } else if (c < 0x20 || c > 0x7e) {
                b.append(String.format("\\u%04x", (int) c));
            } else {
                b.append(c);
            }
        }
        return b.append('"').toString();
    }

    /** A small JSON reader: objects (Map), arrays (List), strings, numbers (Double), booleans, null. */
    private static class Json {
        private final String s;
        private int i;

        Json(String s) {
            this.s = s;
        }

        Object value() {
            skip();
            char c = s.charAt(i);
            if (c == '{') {
                Map<String, Object> map = new LinkedHashMap<>();
                i++;
                skip();
                if (s.charAt(i) == '}') {
                    i++;
                    return map;
                }
                do {
                    skip();
                    String key = (String) value();
                    skip();
                    expect(':');
                    map.put(key, value());
                    skip();
                } while (s.charAt(i++) == ',');
                if (s.charAt(i - 1) != '}') {
                    throw new IllegalArgumentException("JSON: } expected at " + i);
                }
                return map;
            }
            if (c == '[') {
                List<Object> list = new ArrayList<>();
                i++;
                skip();
                if (s.charAt(i) == ']') {
                    i++;
                    return list;
                }
                do {
                    list.add(value());
                    skip();
                } while (s.charAt(i++) == ',');
                if (s.charAt(i - 1) != ']') {
                    throw new IllegalArgumentException("JSON: ] expected at " + i);
                }
                return list;
            }
            if (c == '"') {
                StringBuilder b = new StringBuilder();
                for (i++; s.charAt(i) != '"'; i++) {
                    char d = s.charAt(i);
                    if (d == '\\') {
                        char e = s.charAt(++i);
                        if (e == 'u') {
                            b.append((char) Integer.parseInt(s.substring(i + 1, i + 5), 16));
                            i += 4;
                        } else {
                            b.append(e == 'n' ? '\n' : e == 't' ? '\t' : e == 'r' ? '\r' : e == 'b' ? '\b' : e == 'f' ? '\f' : e);
                        }
                    } else {
                        b.append(d);
                    }
                }
                i++;
                return b.toString();
            }
            for (String word : new String[]{"true", "false", "null"}) {
                if (s.startsWith(word, i)) {
                    i += word.length();
                    return word.equals("null") ? null : Boolean.valueOf(word);
                }
            }
            int start = i;
            while (i < s.length() && "+-0123456789.eE".indexOf(s.charAt(i)) >= 0) {
                i++;
            }
            return Double.valueOf(s.substring(start, i));
        }

        private void skip() {
            while (i < s.length() && Character.isWhitespace(s.charAt(i))) {
                i++;
            }
        }

        private void expect(char c) {
            if (s.charAt(i++) != c) {
                throw new IllegalArgumentException("JSON: " + c + " expected at " + i);
            }
        }
    }
}
