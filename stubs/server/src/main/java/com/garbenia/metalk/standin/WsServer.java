// Stand-in for the chat service the app talks to: its background websocket /WS_cometListen?cid=&time=&tag=
// (RFC 6455 handshake and unfragmented text frames over a ServerSocket). Pushes the operator's events as
// {"time","tag","text":{…}} and answers the app's pong request with {"text":{"action":"ajaxResponse","callbackID":"pong"}}.
package com.garbenia.metalk.standin;

import com.garbenia.metalk.standin.StandInServer.Ev;
import com.garbenia.metalk.standin.StandInServer.Op;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Base64;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import static com.garbenia.metalk.standin.Json.map;
import static com.garbenia.metalk.standin.StandInServer.str;

/**
 * Runs one loopback listener thread that starts a daemon thread for each connection. That thread
 * reads the handshake head (at most 8192 chars) and upgrades only a /WS_cometListen request that
 * carries a key and whose cid maps to an operator; anything else gets a 404 and is closed. After
 * the upgrade, a second thread pushes events from a cursor (the time parameter if it is positive,
 * else the operator's authTime) while the first thread reads client frames. Both threads write
 * through frame, which locks the shared output stream so their frames do not interleave, and
 * close() shuts the listener and every socket still in the open set.
 */
final class WsServer {
    private static final String GUID = "258EAFA5-E914-47DA-95CA-C5AB0DC85B11";
    private final StandInServer s;
    private final ServerSocket ss;
    private final Set<Socket> open = ConcurrentHashMap.newKeySet();

    WsServer(StandInServer s, int port) throws IOException {
        this.s = s;
        ss = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
        daemon(this::accept);
    }

    int port() {
        return ss.getLocalPort();
    }

    void close() {
        try {
            ss.close();
        } catch (IOException ignored) {
        }
        for (Socket c : open) quiet(c);
    }

    private static void daemon(Runnable r) {
        Thread t = new Thread(r, "standin-ws");
        t.setDaemon(true);
        t.start();
    }

    private static void quiet(Socket c) {
        try {
            c.close();
        } catch (IOException ignored) {
        }
    }

    private void accept() {
        while (!ss.isClosed()) {
            try {
                Socket c = ss.accept();
                open.add(c);
                daemon(() -> serve(c));
            } catch (IOException e) {
                return;
            }
        }
    }

    private void serve(Socket c) {
        try {
            InputStream in = new BufferedInputStream(c.getInputStream());
            OutputStream out = c.getOutputStream();
            String[] lines = head(in).split("\r\n");
            String key = null;
            for (String l : lines)
                if (l.toLowerCase().startsWith("sec-websocket-key:")) key = l.substring(18).trim();
            URI uri = URI.create(lines[0].split(" ")[1]);
            Map<String, String> q = StandInServer.form(str(uri.getRawQuery()));
            Op op = uri.getPath().equals("/WS_cometListen") ? s.opByWsCid(str(q.get("cid"))) : null;
            if (op == null || key == null) {
                out.write("HTTP/1.1 404 Not Found\r\nContent-Length: 0\r\nConnection: close\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
                return;
            }
            String accept = Base64.getEncoder().encodeToString(
                    MessageDigest.getInstance("SHA-1").digest((key + GUID).getBytes(StandardCharsets.US_ASCII)));
            out.write(("HTTP/1.1 101 Switching Protocols\r\nUpgrade: websocket\r\nConnection: Upgrade\r\n"
                    + "Sec-WebSocket-Accept: " + accept + "\r\n\r\n").getBytes(StandardCharsets.US_ASCII));
            out.flush();
            long time = StandInServer.lnum(q.get("time"));
            long cursor = time > 0 ? time : op.authTime;
            daemon(() -> push(c, out, op, cursor));
            read(in, out);
        } catch (Exception ignored) {
        } finally {
            open.remove(c);
            quiet(c);
        }
    }

    /** Sends the operator's events as they come; a ping envelope after wsPingMillis (60 s) without any. */
    private void push(Socket c, OutputStream out, Op op, long cursor) {
        try {
            while (!c.isClosed() && !s.stopped()) {
                java.util.List<Ev> evs = s.eventsFor(op, cursor, s.wsPingMillis());
                if (evs.isEmpty() && !c.isClosed())
                    frame(out, 1, Json.write(map("time", String.valueOf(Math.max(cursor, 1)), "tag", "0", "text", map("action", "ping"))));
                for (Ev e : evs) {
                    frame(out, 1, Json.write(map("time", String.valueOf(e.time), "tag", "0", "text", e.body)));
                    cursor = e.time;
                }
            }
        } catch (Exception e) {
            quiet(c);
        }
    }

    private void read(InputStream in, OutputStream out) throws IOException {
        while (true) {
            int b0 = in.read(), b1 = in.read();
            if (b0 < 0 || b1 < 0) return;
            long len = b1 & 0x7f;
            if (len == 126) len = (in.read() << 8) | in.read();
            else if (len == 127) {
                len = 0;
                for (int i = 0; i < 8; i++) len = (len << 8) | in.read();
            }
            byte[] mask = (b1 & 0x80) != 0 ? in.readNBytes(4) : null;
            byte[] data = in.readNBytes((int) len);
            if (mask != null) for (int i = 0; i < data.length; i++) data[i] ^= mask[i % 4];
            int opcode = b0 & 0x0f;
            if (opcode == 8) {
                frame(out, 8, "");
                return;
            }
            if (opcode == 9) frame(out, 10, new String(data, StandardCharsets.UTF_8));
            if (opcode != 1) continue;
            Map<String, Object> msg = Json.obj(new String(data, StandardCharsets.UTF_8));
            Map<String, Object> d = msg == null ? Map.of() : StandInServer.m(msg.get("data"));
            if (msg != null && "ajax".equals(msg.get("action")) && "/tokenPong".equals(d.get("url"))) {
                s.pong(str(StandInServer.m(d.get("data")).get("token")));
                frame(out, 1, Json.write(map("text", map("action", "ajaxResponse", "callbackID", str(d.get("callbackID"))))));
            }
        }
    }

    private static void frame(OutputStream out, int opcode, String text) throws IOException {
        byte[] b = text.getBytes(StandardCharsets.UTF_8);
        synchronized (out) {
            out.write(0x80 | opcode);
            if (b.length < 126) out.write(b.length);
            else if (b.length < 65536) {
                out.write(126);
                out.write(b.length >> 8);
                out.write(b.length & 0xff);
            } else {
                out.write(127);
                for (int i = 7; i >= 0; i--) out.write((int) ((long) b.length >> (8 * i)) & 0xff);
            }
            out.write(b);
            out.flush();
        }
    }

    private static String head(InputStream in) throws IOException {
        StringBuilder b = new StringBuilder();
        int c;
        while ((c = in.read()) >= 0 && b.length() < 8192) {
            b.append((char) c);
            if (b.length() >= 4 && b.substring(b.length() - 4).equals("\r\n\r\n")) break;
        }
        return b.toString();
    }
}
