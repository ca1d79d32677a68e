/*
 * Stand-in for a Shoutcast (v1) live stream server, which can't be had here. It streams one MP3
 * file in a loop to each connected listener at the file's own bitrate, and answers the stats page
 * that the player's track info reads, <stream url>/7.html, from its own state:
 *     current listeners,status,peak listeners,max listeners,unique listeners,bitrate,song title
 * The song title is the file's ID3 title, else its name. Given a folder, it also serves
 * GET /files/<name> and GET /feed.xml from it, so one server answers every track kind of the
 * shipped playlists. It listens on 127.0.0.1 only.
 *
 * Start (Java 17, single-file source launch):
 *     java stubs/ShoutcastServer.java <port> <mp3 file> [folder]
 * e.g. java stubs/ShoutcastServer.java 8089 src/test/resources/http/remote_song.mp3 src/test/resources/http
 */

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;

public class ShoutcastServer {
    private static final int MAX_LISTENERS = 32;
    // Bitrates in kbps by the frame header's index, for MPEG-1 and for MPEG-2/2.5 Layer III.
    private static final int[] MPEG1_BITRATES = {0, 32, 40, 48, 56, 64, 80, 96, 112, 128, 160, 192, 224, 256, 320};
    private static final int[] MPEG2_BITRATES = {0, 8, 16, 24, 32, 40, 48, 56, 64, 80, 96, 112, 128, 144, 160};

    private final byte[] audio;
    private final int bitrate;
    private final String title;
    private final File folder;
    private final Map<String, Integer> listenersByAddress = new HashMap<>();
    private int currentListeners;
    private int peakListeners;

    public static void main(String[] args) throws IOException {
        if (args.length < 2) {
            System.err.println("usage: java stubs/ShoutcastServer.java <port> <mp3 file> [folder]");
            System.exit(2);
        }
        File file = new File(args[1]);
        ShoutcastServer server = new ShoutcastServer(file, Files.readAllBytes(file.toPath()),
                (args.length > 2) ? new File(args[2]) : null);
        ServerSocket serverSocket = new ServerSocket(Integer.parseInt(args[0]), 50, InetAddress.getLoopbackAddress());
        System.out.println("Streaming \"" + server.title + "\" at " + server.bitrate + " kbps on http://127.0.0.1:"
                + serverSocket.getLocalPort() + "/stream");
        while (true) {
            Socket socket = serverSocket.accept();
            new Thread(() -> server.serve(socket)).start();
        }
    }

    ShoutcastServer(File file, byte[] bytes, File folder) {
        this.folder = folder;
        int start = 0;
        String tagTitle = null;
        if ((bytes.length >= 10) && (bytes[0] == 'I') && (bytes[1] == 'D') && (bytes[2] == '3')) {
            start = 10 + syncsafe(bytes, 6) + (((bytes[5] & 0x10) != 0) ? 10 : 0);
            tagTitle = readTitle(bytes, bytes[3], Math.min(start, bytes.length));
        }
        int end = bytes.length;
        if ((end - start >= 128) && (bytes[end - 128] == 'T') && (bytes[end - 127] == 'A') && (bytes[end - 126] == 'G')) {
            end -= 128;
        }
        // Tags are left out of the loop: a listener gets the audio frames only.
        int frame = start;
        while ((frame + 2 < end) && !(((bytes[frame] & 0xff) == 0xff) && ((bytes[frame + 1] & 0xe0) == 0xe0))) {
            frame++;
        }
        int version = (bytes[frame + 1] >> 3) & 3;
        int layer = (bytes[frame + 1] >> 1) & 3;
        int index = (bytes[frame + 2] >> 4) & 0xf;
        if ((frame + 2 >= end) || (layer != 1) || (index == 0) || (index == 15)) {
            throw new IllegalArgumentException(file + " is not an MP3 (MPEG Layer III) file");
        }
        this.bitrate = ((version == 3) ? MPEG1_BITRATES : MPEG2_BITRATES)[index];
        this.audio = java.util.Arrays.copyOfRange(bytes, frame, end);
        String name = file.getName();
        this.title = ((tagTitle != null) && !tagTitle.isEmpty()) ? tagTitle
                : (name.contains(".") ? name.substring(0, name.lastIndexOf('.')) : name);
    }

    /** The TIT2 frame of an ID3v2.3 or 2.4 tag, or null. */
    private static String readTitle(byte[] bytes, int version, int tagEnd) {
        int pos = 10;
        while ((version >= 3) && (pos + 10 <= tagEnd) && (bytes[pos] != 0)) {
            int size = (version == 4) ? syncsafe(bytes, pos + 4)
                    : ((bytes[pos + 4] & 0xff) << 24) | ((bytes[pos + 5] & 0xff) << 16) | ((bytes[pos + 6] & 0xff) << 8) | (bytes[pos + 7] & 0xff);
            if ((size <= 0) || (pos + 10 + size > tagEnd)) {
                return null;
            }
            if (new String(bytes, pos, 4, StandardCharsets.ISO_8859_1).equals("TIT2")) {
                Charset[] charsets = {StandardCharsets.ISO_8859_1, StandardCharsets.UTF_16, StandardCharsets.UTF_16BE, StandardCharsets.UTF_8};
                String text = new String(bytes, pos + 11, size - 1, charsets[bytes[pos + 10] & 3]);
                return (text.indexOf('\0') >= 0) ? text.substring(0, text.indexOf('\0')).trim() : text.trim();
            }
            pos += 10 + size;
        }
        return null;
    }

    private static int syncsafe(byte[] bytes, int offset) {
        return ((bytes[offset] & 0x7f) << 21) | ((bytes[offset + 1] & 0x7f) << 14)
                | ((bytes[offset + 2] & 0x7f) << 7) | (bytes[offset + 3] & 0x7f);
    }

    private void serve(Socket socket) {
        try (Socket s = socket) {
            String[] request = readRequest(s.getInputStream()).split(" ");
            String path = (request.length > 1) ? request[1].split("\\?")[0] : "/";
            OutputStream out = s.getOutputStream();
            if (path.endsWith("/7.html")) {
                sendStats(out);
            } else if ((folder != null) && (path.startsWith("/files/") || path.equals("/feed.xml"))) {
                sendFile(out, path.equals("/feed.xml") ? "feed.xml" : path.substring("/files/".length()));
            } else {
                stream(out, s.getInetAddress().getHostAddress());
            }
        } catch (IOException | InterruptedException e) {
            // The listener went away.
        }
    }

    /** The request line; the headers after it are read and dropped. */
    private static String readRequest(InputStream in) throws IOException {
        String requestLine = null;
        ByteArrayOutputStream line = new ByteArrayOutputStream();
        int c;
        while ((c = in.read()) != -1) {
            if (c == '\n') {
                String text = line.toString(StandardCharsets.ISO_8859_1).trim();
                if (text.isEmpty()) {
                    break;
                }
                if (requestLine == null) {
                    requestLine = text;
                }
                line.reset();
            } else {
                line.write(c);
            }
        }
        return (requestLine != null) ? requestLine : "";
    }

    private void sendStats(OutputStream out) throws IOException {
        String line;
        synchronized (this) {
            // The stream status field is always 1 here, whereas a Shoutcast v1 server reports 0
            // while no source is connected.
            line = currentListeners + ",1," + peakListeners + "," + MAX_LISTENERS + "," + listenersByAddress.size()
                    + "," + bitrate + "," + title;
        }
        byte[] body = ("<html><body>" + line + "</body></html>").getBytes(StandardCharsets.UTF_8);
        out.write(("HTTP/1.0 200 OK\r\nContent-Type: text/html; charset=utf-8\r\nContent-Length: " + body.length
                + "\r\n\r\n").getBytes(StandardCharsets.ISO_8859_1));
        out.write(body);
    }

    private void sendFile(OutputStream out, String name) throws IOException {
        File file = new File(folder, name);
        if (name.contains("/") || name.contains("\\") || name.startsWith(".") || !file.isFile()) {
            out.write("HTTP/1.0 404 Not Found\r\nContent-Length: 0\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1));
            return;
        }
        byte[] body = Files.readAllBytes(file.toPath());
        String type = name.endsWith(".mp3") ? "audio/mpeg" : name.endsWith(".xml") ? "application/rss+xml" : "application/octet-stream";
        out.write(("HTTP/1.0 200 OK\r\nContent-Type: " + type + "\r\nContent-Length: " + body.length + "\r\n\r\n")
                .getBytes(StandardCharsets.ISO_8859_1));
        out.write(body);
    }

    /** Sends the audio in a loop, paced to the bitrate, until the listener hangs up. */
    private void stream(OutputStream out, String address) throws IOException, InterruptedException {
        synchronized (this) {
            if (currentListeners >= MAX_LISTENERS) {
                out.write("HTTP/1.0 503 Server Full\r\nContent-Length: 0\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1));
                return;
            }
            currentListeners++;
            peakListeners = Math.max(peakListeners, currentListeners);
            listenersByAddress.merge(address, 1, Integer::sum);
        }
        try {
            // A Shoutcast v1 server answers listeners with an ICY 200 OK status line. This one
            // sends HTTP/1.0 instead, and because it drops request headers it never interleaves
            // metadata, even for a listener that sends Icy-MetaData: 1.
            out.write(("HTTP/1.0 200 OK\r\nContent-Type: audio/mpeg\r\nicy-name: " + title + "\r\nicy-br: " + bitrate
                    + "\r\n\r\n").getBytes(StandardCharsets.UTF_8));
            int bytesPerSecond = bitrate * 1000 / 8;
            int chunk = Math.max(1, bytesPerSecond / 10);
            long started = System.currentTimeMillis();
            long sent = 0;
            int position = 0;
            while (true) {
                int count = Math.min(chunk, audio.length - position);
                out.write(audio, position, count);
                out.flush();
                position = (position + count) % audio.length;
                sent += count;
                long due = started + sent * 1000 / bytesPerSecond;
                Thread.sleep(Math.max(0, due - System.currentTimeMillis()));
            }
        } finally {
            synchronized (this) {
                currentListeners--;
                listenersByAddress.merge(address, -1, (a, b) -> (a + b == 0) ? null : a + b);
            }
        }
    }
}
