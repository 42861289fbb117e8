// A stand-in for the internet radio station's stream server, for running and testing on this machine.
package br.com.elsatra.stubs;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Serves an endless WAV stream (PCM 16-bit mono 8000 Hz, a quiet 440 Hz tone; the player needs no
 * codec for it) on 127.0.0.1 at any path. A client that sends "Icy-MetaData: 1" gets an
 * icy-metaint header and a metadata block after every METAINT audio bytes, carrying
 * StreamTitle='current title'; (an empty block when the title has not changed for that client).
 * The current title moves to the next of the given titles every millisPerTitle milliseconds.
 * Start: java br.com.elsatra.stubs.IcyStationServer PORT MILLIS_PER_TITLE TITLE...
 */
public final class IcyStationServer {
    /** Audio bytes between two metadata blocks */
    public static final int METAINT = 4000;
    private static final int BYTE_RATE = 16000;
    /** Audio sent at once before the stream is paced at BYTE_RATE */
    private static final int BURST = 32000;

    private final int port;
    private final long millisPerTitle;
    private final List<String> titles;
    private final Set<Socket> clients = ConcurrentHashMap.newKeySet();
    private ServerSocket serverSocket;
    private long startMillis;

    public IcyStationServer(int port, long millisPerTitle, List<String> titles) {
        this.port = port;
        this.millisPerTitle = millisPerTitle;
        this.titles = titles;
    }

    public IcyStationServer start() throws IOException {
        this.serverSocket = new ServerSocket(this.port, 50, InetAddress.getByName("127.0.0.1"));
        this.startMillis = System.currentTimeMillis();
        Thread acceptor = new Thread(() -> {
            while (!this.serverSocket.isClosed()) {
                try {
                    Socket socket = this.serverSocket.accept();
                    this.clients.add(socket);
                    Thread client = new Thread(() -> serve(socket), "icy-station-client");
                    client.setDaemon(true);
                    client.start();
                } catch (IOException e) {
                    // closed
                }
            }
        }, "icy-station");
        acceptor.setDaemon(true);
        acceptor.start();
        return this;
    }

    public int getPort() {
        return this.serverSocket.getLocalPort();
    }

    public String getUrl() {
        return "http://127.0.0.1:" + getPort() + "/app";
    }

    public void close() throws IOException {
        this.serverSocket.close();
        for (Socket socket : this.clients) {
            socket.close();
        }
    }

    /** The title on air now */
    String currentTitle() {
        long turn = (System.currentTimeMillis() - this.startMillis) / this.millisPerTitle;
        return this.titles.get((int) (turn % this.titles.size()));
    }

    private void serve(Socket socket) {
        try (Socket s = socket) {
            BufferedReader reader = new BufferedReader(
                    new InputStreamReader(s.getInputStream(), StandardCharsets.ISO_8859_1));
            boolean icy = false;
            String line = reader.readLine();
            while (line != null && !line.isEmpty()) {
                if (line.toLowerCase().startsWith("icy-metadata:") && line.substring(13).trim().equals("1")) {
                    icy = true;
                }
                line = reader.readLine();
            }
            OutputStream out = s.getOutputStream();
            out.write(("HTTP/1.0 200 OK\r\nContent-Type: audio/wav\r\n"
                    + (icy ? "icy-metaint: " + METAINT + "\r\n" : "") + "\r\n").getBytes(StandardCharsets.ISO_8859_1));
            byte[] audio = wavHeader();
            long sent = 0;
            int untilMetadata = METAINT;
            String lastTitle = null;
            long started = System.currentTimeMillis();
            while (!this.serverSocket.isClosed()) {
                int count = icy ? Math.min(audio.length, untilMetadata) : audio.length;
                out.write(audio, 0, count);
                sent += count;
                untilMetadata -= count;
                audio = count < audio.length ? Arrays.copyOfRange(audio, count, audio.length) : tone(sent);
                if (icy && untilMetadata == 0) {
                    String title = currentTitle();
                    out.write(title.equals(lastTitle) ? new byte[1] : metadataBlock(title));
                    lastTitle = title;
                    untilMetadata = METAINT;
                }
                out.flush();
                long wait = started + (sent - BURST) * 1000 / BYTE_RATE - System.currentTimeMillis();
                if (wait > 0) {
                    Thread.sleep(wait);
                }
            }
        } catch (IOException | InterruptedException e) {
            // client gone or server closed
        } finally {
            this.clients.remove(socket);
        }
    }

    /** Length byte (16-byte units) and the zero-padded StreamTitle text */
    static byte[] metadataBlock(String title) {
        byte[] text = ("StreamTitle='" + title + "';").getBytes(StandardCharsets.UTF_8);
        int units = (text.length + 15) / 16;
        byte[] block = new byte[1 + units * 16];
        block[0] = (byte) units;
        System.arraycopy(text, 0, block, 1, text.length);
        return block;
    }

    /** RIFF/WAVE header, PCM 16-bit mono 8000 Hz, with sizes that never run out */
    static byte[] wavHeader() {
        return new byte[] {'R', 'I', 'F', 'F', -1, -1, -1, -1, 'W', 'A', 'V', 'E',
                'f', 'm', 't', ' ', 16, 0, 0, 0, 1, 0, 1, 0, 0x40, 0x1F, 0, 0,
                (byte) 0x80, 0x3E, 0, 0, 2, 0, 16, 0, 'd', 'a', 't', 'a', -1, -1, -1, -1};
    }

    /** A tenth of a second of the quiet tone, continuing from the given stream position */
    static byte[] tone(long sent) {
        byte[] pcm = new byte[1600];
        long sample = (sent - 44) / 2;
        for (int i = 0; i < pcm.length; i += 2, sample++) {
            short value = (short) (1000 * Math.sin(2 * Math.PI * 440 * sample / 8000));
            pcm[i] = (byte) value;
            pcm[i + 1] = (byte) (value >> 8);
        }
        return pcm;
    }

    public static void main(String[] args) throws Exception {
        IcyStationServer server = new IcyStationServer(Integer.parseInt(args[0]), Long.parseLong(args[1]),
                Arrays.asList(args).subList(2, args.length)).start();
        System.out.println(server.getUrl());
        Thread.currentThread().join();
    }
}
