/*
 * Stand-in for the set-top box that HomeTV drives. A small TCP server on 127.0.0.1 with the box's
 * two channels:
 * - the control port (NetConnect.PORT): on connect it pushes the program list (frame 6) and the
 *   current program (frame 8); it then reads the app's [type][length][payload] frames (MessageSendLan,
 *   WriteUitl) and answers each request in the layout ProgramReceiver reads;
 * - the URL channel on port 8686 (TVCastSocketConnect): [100][1][0] gets [100][1][len][url] for the
 *   current program, or [100][0] while it has no URL.
 * Its caller gives it programs, URLs, EPG and the rest; every frame it receives is kept, in order.
 */
package standin;

import com.tellato.net.connect.NetConnect;
import com.tellato.util.BytesMaker;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.BindException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;

public class SetTopBox {
    /** The port of the URL channel, as TVCastSocketConnect names it. */
    public static final int URL_PORT = 8686;

    private interface Session {
        void run(DataInputStream in, OutputStream out) throws IOException;
    }

    private static class Channel {
        final int id, type;
        final boolean scrambled, fav, lock, skip;
        final String name;

        Channel(int id, int type, boolean scrambled, boolean fav, boolean lock, boolean skip, String name) {
            this.id = id;
            this.type = type;
            this.scrambled = scrambled;
            this.fav = fav;
            this.lock = lock;
            this.skip = skip;
            this.name = name;
        }
    }

    private final List<Channel> programs = new CopyOnWriteArrayList<Channel>();
    private final Map<Integer, String> urls = new ConcurrentHashMap<Integer, String>();
    private final Map<Integer, String[]> epg = new ConcurrentHashMap<Integer, String[]>();
    private final List<String> pvr = new CopyOnWriteArrayList<String>();
    private volatile int currentProgram;
    private volatile String shortEpg = "";
    private volatile int volume;
    private volatile int ratio;
    private volatile int audioTrack;

    private final List<byte[]> received = new ArrayList<byte[]>();
    private final List<Socket> clients = new CopyOnWriteArrayList<Socket>();
    private final AtomicInteger connections = new AtomicInteger();
    private final ServerSocket control;
    private final ServerSocket urlChannel;

    public SetTopBox() throws IOException {
        this("127.0.0.1");
    }

    /** A box on another loopback address (127.x.x.x), so that runs side by side don't share ports. */
    public SetTopBox(String host) throws IOException {
        control = listen(host, NetConnect.PORT);
        urlChannel = listen(host, URL_PORT);
        serve(control, this::control);
        serve(urlChannel, this::urlChannel);
    }

    /** type: 0 TV, 1 radio. */
    public void addProgram(int id, int type, boolean scrambled, boolean fav, boolean lock, boolean skip, String name) {
        programs.add(new Channel(id, type, scrambled, fav, lock, skip, name));
    }

    public void setCurrentProgram(int id) {
        currentProgram = id;
    }

    /** The stream URL the box gives while programId plays. */
    public void setUrl(int programId, String url) {
        urls.put(programId, url);
    }

    /** The EPG of day (0 today .. 4), entries "time;name"; a day without entries answers "no EPG". */
    public void setEpg(int day, String... entries) {
        epg.put(day, entries);
    }

    /** The present event, "HH:MM:SS;name". */
    public void setShortEpg(String epg) {
        shortEpg = epg;
    }

    /** A recording, "name:<name>;date:<date>;time:<time>;duration:<duration>". */
    public void addPvr(String entry) {
        pvr.add(entry);
    }

    public void setVolume(int level) {
        volume = level;
    }

    /** 1 is 4:3, 2 is 16:9, others auto. */
    public void setRatio(int ratio) {
        this.ratio = ratio;
    }

    public void setAudioTrack(int track) {
        audioTrack = track;
    }

    /** Every frame received so far, on both ports, in order. */
    public List<byte[]> received() {
        synchronized (received) {
            return new ArrayList<byte[]>(received);
        }
    }

    /** The first frame of this type received, waiting for it up to timeoutMillis; null if none came. */
    public byte[] awaitFrame(int type, long timeoutMillis) throws InterruptedException {
        long end = System.currentTimeMillis() + timeoutMillis;
        synchronized (received) {
            while (true) {
                for (byte[] frame : received) {
                    if ((frame[0] & 0xFF) == type) {
                        return frame;
                    }
                }
                long left = end - System.currentTimeMillis();
                if (left <= 0) {
                    return null;
                }
                received.wait(left);
            }
        }
    }

    /** How many connections the control port has accepted. */
    public int connections() {
        return connections.get();
    }

    /** Closes the open connections, as a box does when it restarts; the ports stay open. */
    public void dropClients() throws IOException {
        for (Socket client : clients) {
            client.close();
            // one by one: the app may reconnect while this runs, and that link stays open
            clients.remove(client);
        }
    }

    public void stop() throws IOException {
        control.close();
        urlChannel.close();
        dropClients();
    }

    private void control(DataInputStream in, OutputStream out) throws IOException {
        connections.incrementAndGet();
        out.write(programList());
        out.write(currentProgramFrame());
        while (true) {
            int type = in.read();
            if (type < 0) {
                return;
            }
            int length = in.readUnsignedByte();
            byte[] payload = new byte[length];
            in.readFully(payload);
            keep(type, length, payload);
            answer(type, payload, out);
        }
    }

    private void answer(int type, byte[] payload, OutputStream out) throws IOException {
        ByteArrayOutputStream reply = new ByteArrayOutputStream();
        switch (type) {
        case 9: // short EPG: [9][len:4][payload]
            byte[] epgBytes = shortEpg.getBytes(StandardCharsets.UTF_8);
            reply.write(9);
            writeInt(reply, epgBytes.length);
            reply.write(epgBytes);
            break;
        case 50: { // play: [50][result], then the new current program [8][id]
            int id = BytesMaker.bytes2int(payload, 0);
            boolean known = find(id) != null;
            reply.write(50);
            reply.write(known ? 1 : 0);
            if (known) {
                currentProgram = id;
                reply.write(currentProgramFrame());
            }
            break;
        }
        case 52: { // EPG of one day: [12][n]{[len][entry]}, or [13] for none
            String[] entries = epg.get(payload[0] & 0xFF);
            if (entries == null || entries.length == 0) {
                reply.write(13);
            } else {
                reply.write(12);
                reply.write(entries.length);
                for (String entry : entries) {
                    writeString(reply, entry);
                }
            }
            break;
        }
        case 61: // audio track: [61][index]
            reply.write(61);
            reply.write(audioTrack);
            break;
        case 62:
            audioTrack = payload[0] & 0xFF;
            break;
        case 63: // EPG time: [63][len][time]; this box gives none
            reply.write(63);
            writeString(reply, "");
            break;
        case 64: // URL: [64][1][len][url], or [64][0] while there is none
            urlReply(64, reply);
            break;
        case 65: // subtitles: [65][len][current][titles]; this box has none
            reply.write(65);
            reply.write(0);
            break;
        case 71: // volume: [71][1][level]
            reply.write(new byte[] {71, 1, (byte) volume});
            break;
        case 72:
            volume = payload[0] & 0xFF;
            break;
        case 73: // ratio: [73][1][ratio]
            reply.write(new byte[] {73, 1, (byte) ratio});
            break;
        case 75: // recordings: [75][n]{[len][entry]}
            reply.write(75);
            reply.write(pvr.size());
            for (String entry : pvr) {
                writeString(reply, entry);
            }
            break;
        default: // keys (10), stop (60), subtitle (66), record (69): nothing to answer
            break;
        }
        if (reply.size() > 0) {
            out.write(reply.toByteArray());
        }
    }

    private void urlChannel(DataInputStream in, OutputStream out) throws IOException {
        while (true) {
            int type = in.read();
            if (type < 0) {
                return;
            }
            int length = in.readUnsignedByte();
            byte[] payload = new byte[length];
            in.readFully(payload);
            keep(type, length, payload);
            if (type == 100) {
                ByteArrayOutputStream reply = new ByteArrayOutputStream();
                urlReply(100, reply);
                out.write(reply.toByteArray());
            }
        }
    }

    private void urlReply(int type, ByteArrayOutputStream reply) throws IOException {
        String url = urls.get(currentProgram);
        reply.write(type);
        reply.write(url == null ? 0 : 1);
        if (url != null) {
            writeString(reply, url);
        }
    }

    private byte[] programList() throws IOException {
        ByteArrayOutputStream frame = new ByteArrayOutputStream();
        frame.write(6);
        writeInt(frame, programs.size());
        for (Channel channel : programs) {
            byte[] name = channel.name.getBytes(StandardCharsets.UTF_8);
            frame.write(9 + name.length);
            writeInt(frame, channel.id);
            frame.write(new byte[] {(byte) channel.type, flag(channel.scrambled), flag(channel.fav),
                    flag(channel.lock), flag(channel.skip)});
            frame.write(name);
        }
        return frame.toByteArray();
    }

    private byte[] currentProgramFrame() {
        byte[] frame = new byte[5];
        frame[0] = 8;
        BytesMaker.int2bytes(currentProgram, frame, 1);
        return frame;
    }

    private Channel find(int id) {
        for (Channel channel : programs) {
            if (channel.id == id) {
                return channel;
            }
        }
        return null;
    }

    private void keep(int type, int length, byte[] payload) {
        byte[] frame = new byte[payload.length + 2];
        frame[0] = (byte) type;
        frame[1] = (byte) length;
        BytesMaker.copyBytes(payload, frame, 2);
        synchronized (received) {
            received.add(frame);
            received.notifyAll();
        }
    }

    private static byte flag(boolean value) {
        return (byte) (value ? 1 : 0);
    }

    private static void writeInt(ByteArrayOutputStream out, int value) {
        byte[] bytes = new byte[4];
        BytesMaker.int2bytes(value, bytes, 0);
        out.write(bytes, 0, 4);
    }

    private static void writeString(ByteArrayOutputStream out, String value) {
        byte[] bytes = value.getBytes(StandardCharsets.UTF_8);
        out.write(bytes.length);
        out.write(bytes, 0, bytes.length);
    }

    private void serve(ServerSocket server, Session session) {
        Thread acceptor = new Thread(() -> {
            while (!server.isClosed()) {
                try {
                    Socket client = server.accept();
                    clients.add(client);
                    if (server.isClosed()) {
                        // stop() came while this connection was being accepted: drop it too
                        client.close();
                        break;
                    }
                    Thread reader = new Thread(() -> {
                        try (Socket s = client) {
                            session.run(new DataInputStream(s.getInputStream()), s.getOutputStream());
                        } catch (IOException e) {
                            // the app or dropClients closed the connection
                        }
                    });
                    reader.setDaemon(true);
                    reader.start();
                } catch (IOException e) {
                    // stop() closed the port
                }
            }
        });
        acceptor.setDaemon(true);
        acceptor.start();
    }

    /** Binds host:port, waiting a while if another run still holds it. */
    private static ServerSocket listen(String host, int port) throws IOException {
        for (int tries = 0; ; tries++) {
            ServerSocket server = new ServerSocket();
            server.setReuseAddress(true);
            try {
                server.bind(new InetSocketAddress(InetAddress.getByName(host), port));
                return server;
            } catch (BindException e) {
                server.close();
                if (tries == 50) {
                    throw e;
                }
                try {
                    Thread.sleep(200);
                } catch (InterruptedException interrupted) {
                    throw e;
                }
            }
        }
    }
}
