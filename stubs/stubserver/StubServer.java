// Stand-in for the outside web hosts the app calls (config.example, translate.googleapis.com, alphacephei.com,
// api.douyin.wtf, api.d-id.com, api.stability.ai), which can't be reached here. One small HTTP server on 127.0.0.1:
// with the system property videoediter.hosts=http://127.0.0.1:PORT the app sends https://HOST/PATH?Q to
// http://127.0.0.1:PORT/HOST/PATH?Q, so the first path segment is the original host. Translation is Debian's
// apertium, the talking video is espeak-ng joined with the photo by ffmpeg, image-to-image is an ffmpeg filter,
// links resolve to videos held in the media folder, and /media/<file> serves those and the files made here.
package stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLConnection;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Base64;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class StubServer {

    private static final String JSON = "application/json; charset=utf-8", TEXT = "text/plain; charset=utf-8";
    private static final String CARTOON = "split[a][b];[a]lutrgb=r='trunc(val/64)*64+32':g='trunc(val/64)*64+32'"
            + ":b='trunc(val/64)*64+32',format=gbrp[p];[b]edgedetect=low=0.1:high=0.3,negate,format=gbrp[e];"
            + "[p][e]blend=all_mode=multiply";

    /** The port listened on; base is http://127.0.0.1:PORT, the value for videoediter.hosts. */
    public final int port;
    public final String base;
    private final File media, made;
    private final HttpServer server;
    private final ExecutorService pool = Executors.newCachedThreadPool();
    private final Map<String, String> talks = new ConcurrentHashMap<>();
    private final AtomicInteger ids = new AtomicInteger();
    private Set<String> pairs;

    /** Starts on 127.0.0.1:port (0 = a free port); media holds the videos that links resolve to. */
    public static StubServer start(int port, File media) throws IOException {
        return new StubServer(port, media);
    }

    /** Arguments: [port (default 0)] [media folder (default ./media)]; prints the base URL. */
    public static void main(String[] args) throws IOException {
        StubServer s = start(args.length > 0 ? Integer.parseInt(args[0]) : 0, new File(args.length > 1 ? args[1] : "media"));
        System.out.println(s.base);
    }

    private StubServer(int port, File media) throws IOException {
        this.media = media;
        made = Files.createTempDirectory("stubserver").toFile();
        server = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0);
        server.createContext("/", this::handle);
        server.setExecutor(pool);
        server.start();
        this.port = server.getAddress().getPort();
        base = "http://127.0.0.1:" + this.port;
    }

    public void stop() {
        server.stop(0);
        pool.shutdownNow();
    }

    private void handle(HttpExchange x) {
        try {
            String path = x.getRequestURI().getRawPath(), post = x.getRequestMethod();
            Map<String, String> p = query(x.getRequestURI().getRawQuery());
            if (path.startsWith("/media/")) {
                file(x, find(URLDecoder.decode(path.substring(7), StandardCharsets.UTF_8)));
            } else if (path.equals("/config.example/videoconfig2.cg")) {
                File f = new File(media, "videoconfig2.cg");
                if (f.isFile()) file(x, f);
                else send(x, 200, JSON, "{\"name\":\"\"}");
            } else if (path.equals("/translate.googleapis.com/translate_a/single")) {
                translate(x, p);
            } else if (path.matches("/alphacephei\\.com/vosk/models/[^/]+\\.zip")) {
                // The archive holds no model files, unlike the Vosk model archives it imitates,
                // which carry the acoustic model and its configuration, so nothing can recognise
                // speech with it.
                voice(x, path.substring(path.lastIndexOf('/') + 1, path.length() - 4));
            } else if (path.equals("/api.douyin.wtf/tiktok_video_data/")) {
                tiktok(x, p.getOrDefault("tiktok_video_url", ""));
            } else if (path.equals("/api.d-id.com/images") && post.equals("POST")) {
                String image = multipart(x).get("image");
                if (image == null) send(x, 400, TEXT, "no image part");
                else send(x, 200, JSON, "{\"url\":" + q(url(save("img" + ids.incrementAndGet() + ".png", image))) + "}");
            } else if (path.equals("/api.d-id.com/talks") && post.equals("POST")) {
                String body = new String(x.getRequestBody().readAllBytes(), StandardCharsets.UTF_8), id = "tlk_" + ids.incrementAndGet();
                talks.put(id, "");
                // Only the input text and source_url are read from the body, and any voice
                // settings are ignored; espeak-ng speaks the text over the still photo, with no
                // face animation as D-ID produces.
                pool.submit(() -> talk(id, field(body, "input"), field(body, "source_url")));
                send(x, 201, JSON, "{\"id\":" + q(id) + ",\"status\":\"created\"}");
            } else if (path.startsWith("/api.d-id.com/talks/") && talks.containsKey(path.substring(20))) {
                String id = path.substring(20), r = talks.get(id);
                // The poll answer holds only id and result_url, which is null until the MP4
                // exists, with no status field as D-ID reports; a talk that failed to render keeps
                // a null result_url.
                send(x, 200, JSON, "{\"id\":" + q(id) + ",\"result_url\":" + q(r.isEmpty() ? null : r) + "}");
            } else if (path.equals("/api.stability.ai/v1/generation/stable-diffusion-v1-5/image-to-image") && post.equals("POST")) {
                // Only the init_image part is read; the text prompts and other form fields are
                // ignored, unlike Stability's endpoint, which requires prompts and steers the
                // picture by them.
                restyle(x, multipart(x).get("init_image"));
            } else if (path.equals("/api.stability.ai/v1/engines/list")) {
                // Always this one fixed engine, whereas Stability's endpoint lists the engines
                // open to the caller.
                send(x, 200, JSON, "[{\"id\":\"stable-diffusion-v1-5\",\"name\":\"Stable Diffusion v1.5\",\"type\":\"PICTURE\"}]");
            } else {
                send(x, 404, TEXT, "no stand-in for " + path);
            }
        } catch (Exception e) {
            e.printStackTrace();
            try {
                send(x, 500, TEXT, String.valueOf(e));
            } catch (IOException ignored) {
                // headers already sent
            }
        } finally {
            x.close();
        }
    }

    /** Google's reply shape: [[[line + "\n", source line + "\n"], ...], null, sl]; pairs apertium lacks get 400. */
    private void translate(HttpExchange x, Map<String, String> p) throws Exception {
        String sl = p.getOrDefault("sl", ""), tl = p.getOrDefault("tl", ""), text = p.getOrDefault("q", "");
        // An sl of auto, which Google answers by detecting the source language, is taken here as a
        // plain code, so unless tl is also auto no pair matches and the reply is 400; the reply
        // also echoes sl as given rather than a detected language.
        String s = lang(sl), t = lang(tl), out = text;
        if (!s.equals(t)) {
            String pair = pairs().contains(s + "-" + t) ? s + "-" + t : pairs().contains(iso3(s) + "-" + iso3(t)) ? iso3(s) + "-" + iso3(t) : null;
            if (pair == null) {
                send(x, 400, TEXT, "no apertium pair for " + sl + " -> " + tl);
                return;
            }
            out = new String(run(text.getBytes(StandardCharsets.UTF_8), "apertium", "-u", pair), StandardCharsets.UTF_8);
        }
        String[] in = text.split("\n"), tr = out.split("\n");
        StringBuilder j = new StringBuilder("[[");
        for (int i = 0; i < tr.length; i++) {
            j.append(i > 0 ? "," : "").append('[').append(q(tr[i].strip() + "\n")).append(',').append(q(i < in.length ? in[i] + "\n" : "")).append(']');
        }
        send(x, 200, JSON, j.append("],null,").append(q(sl)).append(']').toString());
    }

    private static String lang(String code) {
        return code.split("-")[0].toLowerCase(Locale.ROOT);
    }

    private static String iso3(String code) {
        try {
            return new Locale(code).getISO3Language();
        } catch (Exception e) {
            return code;
        }
    }

    private synchronized Set<String> pairs() {
        if (pairs == null) {
            pairs = new HashSet<>();
            try {
                for (String l : new String(run(null, "apertium", "-l"), StandardCharsets.UTF_8).split("\n")) pairs.add(l.strip());
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return pairs;
    }

    /** A small real archive: <stem>/ with a README, as the voice screen only downloads and unzips it. */
    private void voice(HttpExchange x, String stem) throws IOException {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        try (ZipOutputStream z = new ZipOutputStream(b)) {
            z.putNextEntry(new ZipEntry(stem + "/"));
            z.closeEntry();
            z.putNextEntry(new ZipEntry(stem + "/README"));
            z.write(("Stand-in voice archive " + stem + ".\n").getBytes(StandardCharsets.UTF_8));
            z.closeEntry();
        }
        send(x, 200, "application/zip", b.toByteArray());
    }

    /** A link whose last path segment names a file in the media folder resolves to it, with a cover from its first frame. */
    private void tiktok(HttpExchange x, String link) throws Exception {
        String l = link.replaceAll("[?#].*", "").replaceAll("/+$", "");
        File v = new File(media, l.substring(l.lastIndexOf('/') + 1));
        if (!v.isFile()) {
            send(x, 200, JSON, "{\"status\":\"fail\"}");
            return;
        }
        File cover = new File(made, v.getName() + ".jpg");
        if (!cover.isFile()) run(null, "ffmpeg", "-y", "-v", "error", "-i", v.getPath(), "-frames:v", "1", cover.getPath());
        send(x, 200, JSON, "{\"status\":\"success\",\"aweme_list\":[{\"video\":{\"cover\":{\"url_list\":[" + q(url(cover))
                + "]},\"play_addr\":{\"url_list\":[" + q(url(v)) + "]}}}]}");
    }

    /** The text spoken by espeak-ng over the still photo; result_url is set once the MP4 is written. */
    private void talk(String id, String text, String source) {
        try {
            File wav = new File(made, id + ".wav"), out = new File(made, id + ".mp4");
            run(text.getBytes(StandardCharsets.UTF_8), "espeak-ng", "--stdin", "-w", wav.getPath());
            run(null, "ffmpeg", "-y", "-v", "error", "-loop", "1", "-i", find(source.substring(source.lastIndexOf('/') + 1)).getPath(),
                    "-i", wav.getPath(), "-shortest", "-fflags", "+shortest", "-max_interleave_delta", "100M",
                    "-vf", "scale=trunc(iw/2)*2:trunc(ih/2)*2", "-c:v", "libx264",
                    "-tune", "stillimage", "-pix_fmt", "yuv420p", "-c:a", "aac", out.getPath());
            talks.put(id, url(out));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /** The init image through a posterize + edge filter, same size, as one base64 PNG artifact. */
    private void restyle(HttpExchange x, String image) throws Exception {
        if (image == null) {
            send(x, 400, TEXT, "no init_image part");
            return;
        }
        int n = ids.incrementAndGet();
        File in = save("init" + n + ".png", image), out = new File(made, "anime" + n + ".png");
        run(null, "ffmpeg", "-y", "-v", "error", "-i", in.getPath(), "-filter_complex", CARTOON, "-frames:v", "1", out.getPath());
        String b64 = Base64.getEncoder().encodeToString(Files.readAllBytes(out.toPath()));
        // The seed is always 0 here, where Stability returns the seed it used.
        send(x, 200, JSON, "{\"artifacts\":[{\"base64\":\"" + b64 + "\",\"finishReason\":\"SUCCESS\",\"seed\":0}]}");
    }

    private File save(String name, String latin1) throws IOException {
        File f = new File(made, name);
        Files.write(f.toPath(), latin1.getBytes(StandardCharsets.ISO_8859_1));
        return f;
    }

    private File find(String name) {
        File f = new File(made, new File(name).getName());
        return f.isFile() ? f : new File(media, new File(name).getName());
    }

    private String url(File f) {
        return base + "/media/" + URLEncoder.encode(f.getName(), StandardCharsets.UTF_8).replace("+", "%20");
    }

    private static void file(HttpExchange x, File f) throws IOException {
        if (!f.isFile()) {
            send(x, 404, TEXT, "no such file");
            return;
        }
        String type = URLConnection.guessContentTypeFromName(f.getName());
        x.getResponseHeaders().set("Content-Type", type != null ? type : "application/octet-stream");
        headers(x, 200, f.length());
        if (!x.getRequestMethod().equals("HEAD")) Files.copy(f.toPath(), x.getResponseBody());
    }

    private static void send(HttpExchange x, int code, String type, String body) throws IOException {
        send(x, code, type, body.getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange x, int code, String type, byte[] body) throws IOException {
        x.getResponseHeaders().set("Content-Type", type);
        headers(x, code, body.length);
        if (!x.getRequestMethod().equals("HEAD")) x.getResponseBody().write(body);
    }

    /** A HEAD answer carries the length the GET would have; the JDK server leaves it out unless set by hand. */
    private static void headers(HttpExchange x, int code, long length) throws IOException {
        boolean head = x.getRequestMethod().equals("HEAD");
        if (head) x.getResponseHeaders().set("Content-Length", String.valueOf(length));
        x.sendResponseHeaders(code, head || length == 0 ? -1 : length);
    }

    /** Runs a Debian tool, feeding it input (if any) and returning its stdout; a non-zero exit throws. */
    private byte[] run(byte[] input, String... cmd) throws Exception {
        Process pr = new ProcessBuilder(cmd).redirectError(ProcessBuilder.Redirect.INHERIT).start();
        pool.submit(() -> {
            try (OutputStream o = pr.getOutputStream()) {
                if (input != null) o.write(input);
            }
            return null;
        });
        byte[] out = pr.getInputStream().readAllBytes();
        if (pr.waitFor() != 0) throw new IOException(String.join(" ", cmd) + " failed");
        return out;
    }

    private static Map<String, String> query(String raw) {
        Map<String, String> m = new HashMap<>();
        if (raw != null) {
            for (String kv : raw.split("&")) {
                int i = kv.indexOf('=');
                if (i > 0) m.put(kv.substring(0, i), URLDecoder.decode(kv.substring(i + 1), StandardCharsets.UTF_8));
            }
        }
        return m;
    }

    /** Form parts by name, bodies as ISO-8859-1 strings (one char per byte); the boundary comes from Content-Type. */
    private static Map<String, String> multipart(HttpExchange x) throws IOException {
        String type = x.getRequestHeaders().getFirst("Content-Type");
        String body = new String(x.getRequestBody().readAllBytes(), StandardCharsets.ISO_8859_1);
        String boundary = "--" + type.replaceAll(".*boundary=\"?([^\";]+)\"?.*", "$1");
        Map<String, String> m = new HashMap<>();
        for (String part : body.split(Pattern.quote(boundary))) {
            int h = part.indexOf("\r\n\r\n");
            Matcher n = Pattern.compile("\\bname=\"([^\"]*)\"").matcher(h < 0 ? "" : part.substring(0, h));
            if (n.find()) m.put(n.group(1), part.substring(h + 4, part.length() - 2));
        }
        return m;
    }

    /** A string field of a JSON body, unescaped (Gson writes e.g. '=' as \u003d). */
    private static String field(String json, String key) {
        Matcher m = Pattern.compile("\"" + key + "\"\\s*:\\s*\"((?:[^\"\\\\]|\\\\.)*)\"").matcher(json);
        if (!m.find()) return "";
        return Pattern.compile("\\\\(u[0-9a-fA-F]{4}|.)").matcher(m.group(1)).replaceAll(r -> {
            String c = r.group(1);
            return Matcher.quoteReplacement(c.length() == 5 ? String.valueOf((char) Integer.parseInt(c.substring(1), 16))
                    : c.equals("n") ? "\n" : c.equals("t") ? "\t" : c.equals("r") ? "\r" : c);
        });
    }

    private static String q(String s) {
        if (s == null) return "null";
        StringBuilder b = new StringBuilder("\"");
        for (char c : s.toCharArray()) {
            b.append(c == '"' || c == '\\' ? "\\" + c : c == '\n' ? "\\n" : c < 0x20 ? String.format("\\u%04x", (int) c) : String.valueOf(c));
        }
        return b.append('"').toString();
    }
}
