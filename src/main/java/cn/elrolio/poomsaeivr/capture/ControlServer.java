/*
 * Runs a small GET-only HTTP control endpoint on one port and turns each request into calls on the
 * current Handler. Instances are shared per port through obtain, which swaps in the latest Handler
 * and Listener. start binds the socket and launches a daemon accept thread, which passes each
 * connection to a cached daemon pool. handle reads only the request line, checks the key
 * parameter, picks the action by path and answers 200 with a JSON body and Connection: close. The
 * volatile running, serverSocket and acceptThread fields tie start, stop and the accept loop
 * together; closeQuietly clears them so the loop ends.
 */
package cn.elrolio.poomsaeivr.capture;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * 极简 HTTP/1.1 控制接口，供远程重配相机。纯 JDK（ServerSocket）。
 *
 * GET-only，返回 JSON；请求交给 Handler 处理。每个请求须带 key=（Handler.controlKey()），否则拒绝：
 *
 *   GET /status                                     -> 当前状态
 *   GET /start                                      -> 开始推流
 *   GET /stop                                       -> 停止推流
 *   GET /size?preset=4:3|16:9|720p
 *            [&width=&height=]                      -> 切分辨率档位
 *   GET /apply?width=..&height=..&fps=..
 *            &exposureNs=..&iso=..&bitrate=..
 *            [&autoIso=1]                           -> 整组设定并即时应用
 *        未给出的字段，沿用当前配置。
 *   GET /orient, /power, /cameras, /camera, /probe, /time
 */
final class ControlServer {
    /** 服务层回调：读当前配置 / 应用一个新配置等。 */
    interface Handler {
        CaptureConfig currentConfig();
        void applyConfig(CaptureConfig cfg);
        void setStreaming(boolean on);
        void setPowerSave(boolean on);               // 持续省电
        void setIdlePowerSave(int idleSeconds);      // 空闲省电的秒数
        void setIdleScreenOff(boolean lockWhenIdle); // 空闲进省电时是否息屏
        String statusJson();
        String camerasJson();              // GET /cameras：可用相机列表
        void setCameraId(int id);          // GET /camera?id=..：切换相机
        String orientJson();               // GET /orient：当前预览朝向设定
        void setPreviewOrientation(int offset, int trim); // GET /orient?offset=..&trim=..
        void setPreviewFill(boolean fill);   // true=cover 裁满填充；false=contain 全显
        void setAnamorphicFix(boolean on);  // 横向去变形开/关
        String probeJson();  // GET /probe
        String controlKey(); // 请求须带的 key=
    }

    /** 日志去向（可为 null）。 */
    interface Listener { void onLog(String line); }

    /**
     * 按端口复用同一个 ControlServer；再次获取时替换 Handler/Listener。
     */
    private static final Map<Integer, ControlServer> INSTANCES = new HashMap<>();

    /**
     * Synchronized on the class so callers racing on the same port get one instance; entries are
     * never removed, so a stopped server is handed back and needs start again.
     */
    static synchronized ControlServer obtain(int port, Handler handler, Listener listener) {
        ControlServer server = INSTANCES.get(port);
        if (server == null) {
            server = new ControlServer(port, handler, listener);
            INSTANCES.put(port, server);
        } else {
            server.handler = handler;   // 后获取者的回调替换前者
            server.listener = listener;
        }
        return server;
    }

    private final int port;
    private volatile Handler handler;       // 复用时可替换
    private volatile Listener listener;     // 日志去向；同上可替换
    private volatile ServerSocket serverSocket;
    private volatile Thread acceptThread;
    private volatile boolean running;
    /**
     * Wall-clock time of the last logged bind failure, used to log at most one failure per 5000
     * ms.
     */
    private volatile long lastFailureLogAt;
    /**
     * Created lazily by start and recreated there if a previous stop shut it down.
     */
    private ExecutorService pool;

    ControlServer(int port, Handler handler, Listener listener) {
        this.port = port;
        this.handler = handler;
        this.listener = listener;
    }

    /**
     * Returns at once if already listening; otherwise closeQuietly first clears a half-dead socket
     * or thread so the fields start consistent.
     */
    void start() {
        if (isListening()) return;
        closeQuietly();
        IOException lastError = null;
        ServerSocket nextSocket = null;
        // Up to three bind attempts 120 ms apart, with backlog 8; SO_REUSEADDR lets the port
        // rebind while old connections linger after a close.
        for (int attempt = 0; attempt < 3 && nextSocket == null; attempt++) {
            try {
                ServerSocket socket = new ServerSocket();
                socket.setReuseAddress(true);
                socket.bind(new InetSocketAddress(port), 8);
                nextSocket = socket;
            } catch (IOException e) {
                lastError = e;
                try {
                    // An interrupt during the wait is swallowed and the next attempt still runs.
                    Thread.sleep(120);
                } catch (InterruptedException ignored) {
                }
            }
        }
        if (nextSocket == null) {
            long now = System.currentTimeMillis();
            // 限制失败日志频率
            if (now - lastFailureLogAt > 5000) {
                lastFailureLogAt = now;
                log("控制接口启动失败：" + (lastError != null ? lastError.getMessage() : "未知原因"));
            }
            return;
        }
        if (pool == null || pool.isShutdown()) {
            pool = Executors.newCachedThreadPool(r -> {
                Thread t = new Thread(r, "http-control");
                t.setDaemon(true);
                return t;
            });
        }
        // The socket is published before running turns true and the thread starts, so acceptLoop
        // never sees running without a socket.
        serverSocket = nextSocket;
        running = true;
        Thread thread = new Thread(this::acceptLoop, "http-accept");
        thread.setDaemon(true);
        acceptThread = thread;
        thread.start();
        log("控制接口已监听 " + port);
    }

    /**
     * All four must hold: a closed socket or a dead accept thread counts as not listening, so
     * start rebinds instead of returning early.
     */
    boolean isListening() {
        ServerSocket socket = serverSocket;
        Thread thread = acceptThread;
        return running && socket != null && !socket.isClosed() && thread != null && thread.isAlive();
    }

    /**
     * Closing the socket makes a blocked accept throw; with running already false, acceptLoop then
     * returns.
     */
    private void closeQuietly() {
        ServerSocket socket = serverSocket;
        serverSocket = null;
        acceptThread = null;
        running = false;
        if (socket != null) {
            try { socket.close(); } catch (IOException ignored) { }
        }
    }

    void stop() {
        closeQuietly();
        // shutdownNow also interrupts handlers still running.
        if (pool != null) pool.shutdownNow();
    }

    /** 转发一行日志（未绑定回调时丢弃）。 */
    private void log(String line) {
        if (listener != null) listener.onLog(line);
    }

    private void acceptLoop() {
        while (running) {
            ServerSocket currentSocket = serverSocket;
            if (currentSocket == null) return;
            final Socket client;
            try {
                client = currentSocket.accept();
            } catch (IOException e) {
                // An accept error while still running on an open socket is retried; once closed or
                // stopped, the thread ends.
                if (running && !currentSocket.isClosed()) continue;
                return;  // 已停止/关闭
            } catch (Throwable t) {
                log("控制接口接受连接出错：" + t);
                continue;
            }
            try {
                // If the pool rejects the task, for example after stop, the client is closed
                // unanswered.
                pool.execute(() -> handle(client));
            } catch (Throwable t) {
                try { client.close(); } catch (IOException ignored) { }
            }
        }
    }

    private void handle(Socket client) {
        try (Socket s = client;
             BufferedReader reader = new BufferedReader(new InputStreamReader(s.getInputStream()))) {
            // Applies to every read below; a timeout throws an IOException, caught at the end, so
            // no reply is sent.
            s.setSoTimeout(10_000);  // 不发完请求的连接不长占线程
            String requestLine = reader.readLine();
            if (requestLine == null) return;
            // 读掉剩余头部（只到空行）
            String line;
            // Headers are discarded and any request body is never read; the method token is not
            // checked either.
            do {
                line = reader.readLine();
            } while (line != null && !line.isEmpty());

            // For example "GET /status?key=abc HTTP/1.1" gives parts[1] "/status?key=abc".
            String[] parts = requestLine.split(" ");
            if (parts.length < 2) return;

            String body;
            try {
                // Illegal URI characters throw here and end up as the "request failed" reply.
                URI uri = URI.create(parts[1]);
                String path = uri.getPath();
                String key = parseQuery(uri.getRawQuery()).get("key");
                // A missing key or any byte mismatch yields unauthorized; MessageDigest.isEqual
                // does not stop at the first differing byte.
                if (key == null || !MessageDigest.isEqual(key.getBytes(StandardCharsets.UTF_8),
                        handler.controlKey().getBytes(StandardCharsets.UTF_8))) {
                    body = "{\"ok\":false,\"error\":\"unauthorized\"}";
                } else if ("/apply".equals(path)) {
                    // Each field defaults to the current value, so ?fps=60 alone changes only the
                    // frame rate; a non-numeric value also falls back silently.
                    Map<String, String> q = parseQuery(uri.getRawQuery());
                    CaptureConfig current = handler.currentConfig();
                    CaptureConfig target = new CaptureConfig(
                            integer(q, "width", current.width),
                            integer(q, "height", current.height),
                            integer(q, "fps", current.fps),
                            integer(q, "exposureNs", current.exposureNs),
                            integer(q, "iso", current.iso),
                            autoIso(q, current),
                            integer(q, "bitrate", current.bitrate));
                    handler.applyConfig(target);
                    body = "{\"ok\":true,\"applied\":" + target.json() + "}";
                } else if ("/size".equals(path)) {
                    Map<String, String> q = parseQuery(uri.getRawQuery());
                    CaptureConfig current = handler.currentConfig();
                    String preset = q.get("preset");
                    int width = current.width, height = current.height;
                    // A known preset overrides any width/height parameters; an unknown or absent
                    // preset uses those parameters, each falling back to the current value.
                    if ("4:3".equals(preset)) {
                        width = 1440;
                        height = 1080;
                    } else if ("16:9".equals(preset)) {
                        width = 1920;
                        height = 1080;
                    } else if ("720p".equals(preset)) {
                        width = 1280;
                        height = 720;
                    } else {
                        width = integer(q, "width", current.width);
                        height = integer(q, "height", current.height);
                    }
                    CaptureConfig target = current.withResolution(width, height);
                    handler.applyConfig(target);
                    body = "{\"ok\":true,\"applied\":" + target.json() + "}";
                } else if ("/start".equals(path) || "/stop".equals(path)) {
                    boolean start = "/start".equals(path);
                    handler.setStreaming(start);
                    // Both fields echo the requested state rather than asking the handler what it
                    // actually did.
                    body = "{\"ok\":true,\"requested\":" + start
                            + ",\"streaming\":" + start + "}";
                } else if ("/orient".equals(path)) {
                    // offset/trim：预览朝向微调。fit=cover|fill 填充满，其他为全显。ana=0|off 关闭横向去变形，其他为开启。
                    Map<String, String> oq = parseQuery(uri.getRawQuery());
                    // Called if either parameter is present; the absent one, or a non-numeric one,
                    // is passed as Integer.MIN_VALUE.
                    if (oq.containsKey("offset") || oq.containsKey("trim"))
                        handler.setPreviewOrientation(
                                integer(oq, "offset", Integer.MIN_VALUE), integer(oq, "trim", Integer.MIN_VALUE));
                    String fit = oq.get("fit");
                    // Only cover or fill (any case) select fill; any other given value selects
                    // full display.
                    if (fit != null) handler.setPreviewFill("cover".equalsIgnoreCase(fit) || "fill".equalsIgnoreCase(fit));
                    String an = oq.get("ana");
                    // Any value other than 0 or off turns the fix on, including an empty value.
                    if (an != null) handler.setAnamorphicFix(!("0".equals(an) || "off".equalsIgnoreCase(an)));
                    body = handler.orientJson();
                } else if ("/power".equals(path)) {
                    // save=1/0: 持续省电；idle=秒: 空闲省电的秒数；idleoff=0/1: 空闲时是否息屏。
                    Map<String, String> pq = parseQuery(uri.getRawQuery());
                    // A present but empty or non-numeric idle value sets 60 seconds.
                    if (pq.get("idle") != null) handler.setIdlePowerSave(integer(pq, "idle", 60));
                    String idleOff = pq.get("idleoff");
                    // Any value except 0, off or false turns screen-off on.
                    if (idleOff != null) handler.setIdleScreenOff(!("0".equals(idleOff) || "off".equalsIgnoreCase(idleOff) || "false".equalsIgnoreCase(idleOff)));
                    String save = pq.get("save");
                    // Unlike idleoff, only 1, on or true enable; any other given value disables.
                    if (save != null) handler.setPowerSave(
                            "1".equals(save) || "on".equalsIgnoreCase(save) || "true".equalsIgnoreCase(save));
                    body = handler.statusJson();
                } else if ("/cameras".equals(path)) {
                    body = handler.camerasJson();           // 可用相机列表
                } else if ("/probe".equals(path)) {
                    body = handler.probeJson();
                } else if ("/camera".equals(path)) {
                    // A missing or invalid id becomes -1, so nothing is switched but the list is
                    // still returned.
                    int id = integer(parseQuery(uri.getRawQuery()), "id", -1);
                    if (id >= 0) handler.setCameraId(id);   // 切换相机
                    body = handler.camerasJson();
                } else if ("/time".equals(path)) {
                    // 返回当下的 wall epoch（毫秒）+ System.nanoTime()，供对时使用。
                    body = String.format(Locale.US, "{\"epochMs\":%d,\"nanoTime\":%d}",
                            System.currentTimeMillis(), System.nanoTime());
                } else if ("/status".equals(path)) {
                    body = handler.statusJson();
                } else {
                    // Unknown paths still get status 200; only the JSON reports the error.
                    body = "{\"ok\":false,\"error\":\"unknown path\"}";
                }
            } catch (Throwable e) {
                // Any exception from parsing or a Handler call becomes this generic error, still
                // with status 200.
                body = "{\"ok\":false,\"error\":\"request failed\"}";
            }

            // Content-Length counts UTF-8 bytes, not characters; a Chinese character in a Handler
            // string takes three bytes.
            byte[] payload = body.getBytes("UTF-8");
            OutputStream out = s.getOutputStream();
            out.write(("HTTP/1.1 200 OK\r\n"
                    + "Content-Type: application/json; charset=utf-8\r\n"
                    + "Cache-Control: no-store\r\n"
                    + "Content-Length: " + payload.length + "\r\n"
                    + "Connection: close\r\n\r\n").getBytes("UTF-8"));
            out.write(payload);
            out.flush();
        } catch (IOException ignored) {
        }
    }

    /**
     * Splits on & and on the first = only, so a=b=c maps a to "b=c"; a key without = maps to "",
     * repeated keys keep the last value, + decodes to a space, and a bad % escape throws.
     */
    private static Map<String, String> parseQuery(String query) throws Exception {
        Map<String, String> map = new HashMap<>();
        if (query == null || query.isEmpty()) return map;
        String[] pairs = query.split("&");
        for (String pair : pairs) {
            String[] kv = pair.split("=", 2);
            String key = URLDecoder.decode(kv[0], "UTF-8");
            String value = kv.length > 1 ? URLDecoder.decode(kv[1], "UTF-8") : "";
            map.put(key, value);
        }
        return map;
    }

    /**
     * An explicit autoIso wins (1 or true means on, anything else off); otherwise sending iso
     * turns auto off, e.g. ?iso=400 gives false, and with neither the current setting stays.
     */
    private static boolean autoIso(Map<String, String> q, CaptureConfig current) {
        String value = q.get("autoIso");
        if (value != null) return "1".equals(value) || "true".equalsIgnoreCase(value);
        return !q.containsKey("iso") && current.autoIso;
    }

    /**
     * A missing key, an empty value or an out-of-range number such as 3000000000 all make parseInt
     * throw, so the fallback is returned.
     */
    private static int integer(Map<String, String> q, String key, int fallback) {
        try {
            return Integer.parseInt(q.get(key));
        } catch (Exception e) {
            return fallback;
        }
    }
}
