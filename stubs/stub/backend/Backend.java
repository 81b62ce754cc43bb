// Stand-in for the app's backend gateway (AppConfig's server URL), on MockWebServer: version check, hot update, downloads, uploads, echo.
package stub.backend;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import okhttp3.HttpUrl;
import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import okio.Buffer;
import okio.ByteString;

public class Backend {
    private final MockWebServer server = new MockWebServer();
    private final Gson gson = new GsonBuilder().disableHtmlEscaping().create();
    private final List<Map.Entry<String, byte[]>> uploads = Collections.synchronizedList(new ArrayList<>());
    private volatile File apk, www, downloadDir;
    private volatile String apkVersion = "", apkDescription = "";
    private volatile boolean apkForced, wwwSilent;

    public void start() throws IOException {
        server.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) {
                try {
                    return handle(request);
                } catch (Exception e) {
                    return new MockResponse().setResponseCode(500).setBody(String.valueOf(e));
                }
            }
        });
        server.start(InetAddress.getByName("127.0.0.1"), 0);
    }

    /** Base URL without a trailing slash. */
    public String url() { return "http://127.0.0.1:" + server.getPort(); }

    public void shutdown() throws IOException { server.shutdown(); }

    /** A null file holds no APK. */
    public void setApk(File file, String version, String description, boolean forced) {
        apk = file == null ? null : file.getAbsoluteFile();
        apkVersion = version;
        apkDescription = description;
        apkForced = forced;
    }

    /** A folder with version.json ({"webVersion": ...}), or null; silent answers updateStatus START. */
    public void setWww(File dir, boolean silent) {
        www = dir;
        wwwSilent = silent;
    }

    public void setDownloadDir(File dir) { downloadDir = dir; }

    /** Received files (name, bytes) in arrival order. */
    public List<Map.Entry<String, byte[]>> getUploads() { return uploads; }

    private MockResponse handle(RecordedRequest r) throws IOException {
        HttpUrl u = r.getRequestUrl();
        List<String> segments = new ArrayList<>(u.pathSegments());
        segments.removeAll(Collections.singleton(""));
        String path = "/" + String.join("/", segments), method = r.getMethod();
        if (path.equals("/app/version/update")) return json(obj("code", 0, "data", version(gson.fromJson(r.getBody().readUtf8(), JsonObject.class))));
        if (path.startsWith("/echo")) return json(obj("method", method, "path", path, "query", u.query() == null ? "" : u.query(), "body", r.getBody().readUtf8()));
        if (path.equals("/upload") && method.equals("POST")) return upload(r);
        if (!method.equals("GET")) return new MockResponse().setResponseCode(404);
        if (apk != null && path.equals("/apk/" + apk.getName())) return file(apk.getParentFile(), apk.getName());
        if (www != null && path.equals("/www.zip")) return zip(www);
        if (www != null && path.equals("/www/chcp.manifest")) return new MockResponse().setBody(manifest(www).toString());
        if (www != null && path.startsWith("/www/")) return file(www, path.substring(5));
        if (downloadDir != null && path.startsWith("/download/")) return file(downloadDir, path.substring(10));
        return new MockResponse().setResponseCode(404);
    }

    private JsonObject version(JsonObject req) throws IOException {
        JsonObject data = new JsonObject();
        if (apk != null && !apkVersion.equalsIgnoreCase(str(req, "version"))) {
            data.add("newProtogenesisVersionResponseDTO", obj("version", apkVersion, "fileUrl", url() + "/apk/" + apk.getName(),
                    "description", apkDescription, "updateTip", apkForced ? "PROTOGENESIS" : "NORMAL"));
        }
        File versionFile = www == null ? null : new File(www, "version.json");
        String webVersion = versionFile == null || !versionFile.isFile() ? ""
                : str(gson.fromJson(new String(Files.readAllBytes(versionFile.toPath()), StandardCharsets.UTF_8), JsonObject.class), "webVersion");
        if (www != null && !webVersion.equalsIgnoreCase(str(req, "hotUpdateVersion"))) {
            data.add("hotVersionResponseDTO", obj("version", webVersion, "fileUrl", url() + "/www.zip",
                    "extractFileUrl", url() + "/www", "updateStatus", wwwSilent ? "START" : "NORMAL"));
        }
        return data;
    }

    private static String str(JsonObject o, String key) {
        return o == null || o.get(key) == null || o.get(key).isJsonNull() ? "" : o.get(key).getAsString();
    }

    private static JsonObject obj(Object... kv) {
        JsonObject o = new JsonObject();
        for (int i = 0; i < kv.length; i += 2) {
            if (kv[i + 1] instanceof JsonObject) o.add((String) kv[i], (JsonObject) kv[i + 1]);
            else if (kv[i + 1] instanceof Number) o.addProperty((String) kv[i], (Number) kv[i + 1]);
            else o.addProperty((String) kv[i], (String) kv[i + 1]);
        }
        return o;
    }

    private MockResponse json(JsonObject o) { return new MockResponse().setHeader("Content-Type", "application/json; charset=utf-8").setBody(gson.toJson(o)); }

    /** Relative paths ('/') of every file under dir, sorted. */
    private static List<String> files(File dir, String prefix, List<String> out) {
        File[] children = dir.listFiles();
        if (children == null) return out;
        Arrays.sort(children);
        for (File f : children) {
            if (f.isDirectory()) files(f, prefix + f.getName() + "/", out);
            else out.add(prefix + f.getName());
        }
        return out;
    }

    /** chcp.manifest: [{"file", "hash": md5 hex}] for every file of www. */
    private static JsonArray manifest(File www) throws IOException {
        JsonArray list = new JsonArray();
        for (String name : files(www, "", new ArrayList<>())) {
            list.add(obj("file", name, "hash", ByteString.of(Files.readAllBytes(new File(www, name).toPath())).md5().hex()));
        }
        return list;
    }

    private static MockResponse zip(File www) throws IOException {
        Buffer buffer = new Buffer();
        try (ZipOutputStream zip = new ZipOutputStream(buffer.outputStream())) {
            for (String name : files(www, "", new ArrayList<>())) {
                zip.putNextEntry(new ZipEntry(name));
                zip.write(Files.readAllBytes(new File(www, name).toPath()));
                zip.closeEntry();
            }
        }
        return new MockResponse().setHeader("Content-Type", "application/zip").setBody(buffer);
    }

    /** The file rel under dir, or 404 when it is missing or outside dir. */
    private static MockResponse file(File dir, String rel) throws IOException {
        File f = new File(dir, rel).getCanonicalFile();
        if (!f.isFile() || !f.getPath().startsWith(dir.getCanonicalPath() + File.separator)) return new MockResponse().setResponseCode(404);
        return new MockResponse().setHeader("Content-Type", "application/octet-stream").setBody(new Buffer().write(Files.readAllBytes(f.toPath())));
    }

    /** Keeps every file part of a multipart body; answers the name and size of the last. */
    private MockResponse upload(RecordedRequest r) {
        String type = String.valueOf(r.getHeader("Content-Type"));
        int b = type.indexOf("boundary=");
        if (b < 0) return new MockResponse().setResponseCode(400);
        String body = new String(r.getBody().readByteArray(), StandardCharsets.ISO_8859_1);
        JsonObject data = null;
        for (String part : body.split(Pattern.quote("--" + type.substring(b + 9).replace("\"", "")))) {
            int h = part.indexOf("\r\n\r\n");
            Matcher m = Pattern.compile("filename=\"([^\"]*)\"").matcher(h < 0 ? "" : part.substring(0, h));
            if (!m.find() || !part.endsWith("\r\n")) continue;
            String name = new String(m.group(1).getBytes(StandardCharsets.ISO_8859_1), StandardCharsets.UTF_8);
            byte[] bytes = part.substring(h + 4, part.length() - 2).getBytes(StandardCharsets.ISO_8859_1);
            uploads.add(new AbstractMap.SimpleEntry<>(name, bytes));
            data = obj("name", name, "size", bytes.length);
        }
        return data == null ? new MockResponse().setResponseCode(400) : json(obj("code", 0, "data", data));
    }
}
