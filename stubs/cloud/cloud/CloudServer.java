// Stand-in for the cloud server, which can't be had: a small working replacement that speaks the
// protocol of the app's TCP client (README, "Stand-ins"). JDK only. Run it alone with
//   java stubs/cloud/cloud/CloudServer.java [--firmware FILE] [--settings HEX]
package cloud;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Listens on 127.0.0.1:8080 and keeps in memory what devices send: their configs, summaries and
 * curves, the newest record number and settings. It answers from that; the firmware file and the
 * new settings (60 bytes) that it hands out come from its command line.
 *
 * <p>A packet is 02 00, its length (2 bytes, big-endian, counting what follows), a 16-byte header
 * (01 00, command, id, a word, 00 01, 00 01, serial), data and a CRC-16/XMODEM of header and data
 * (2 bytes, big-endian). A reply carries the request's command and serial, and its status in the
 * id's place.
 */
public class CloudServer implements Closeable {
    static final int PORT = 8080;
    static final int REFUSED = 0, ACCEPTED = 1, ON_FILE = 2;

    private final ServerSocket serverSocket = new ServerSocket();
    private final Thread acceptor = new Thread(this::accept, "cloud-server");
    private final byte[] firmware;
    private final byte[] newSettings;
    private final Map<String, byte[]> configs = new HashMap<>();
    private final Map<String, byte[]> settings = new HashMap<>();
    private final Map<String, List<byte[]>> uploads = new HashMap<>();
    private final Map<String, Integer> newestRecord = new HashMap<>();
    private final Set<String> settled = new HashSet<>();
    /** The serials of the file packets asked for, in order, for the tests to look at. */
    public final List<Integer> packetSerials = new ArrayList<>();

    public static void main(String[] args) throws IOException {
        byte[] firmware = null;
        byte[] settings = null;
        for (int i = 0; i + 1 < args.length; i += 2) {
            if (args[i].equals("--firmware")) {
                firmware = Files.readAllBytes(Paths.get(args[i + 1]));
            } else if (args[i].equals("--settings")) {
                settings = bytes(args[i + 1]);
            } else {
                throw new IllegalArgumentException("unknown option " + args[i]);
            }
        }
        new CloudServer(firmware, settings);
        System.out.println("cloud server stand-in listening on 127.0.0.1:" + PORT);
    }

    /** Starts listening; firmware and newSettings may be null when there is none to hand out. */
    public CloudServer(byte[] firmware, byte[] newSettings) throws IOException {
        this.firmware = firmware;
        this.newSettings = newSettings;
        serverSocket.setReuseAddress(true);
        serverSocket.bind(new InetSocketAddress(InetAddress.getLoopbackAddress(), PORT));
        acceptor.start();
    }

    /** Stops listening; the port is free again when this returns. */
    @Override
    public void close() throws IOException {
        serverSocket.close();
        try {
            acceptor.join();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    private void accept() {
        while (true) {
            try {
                Socket socket = serverSocket.accept();
                new Thread(() -> serve(socket), "cloud-client").start();
            } catch (IOException closed) {
                return;
            }
        }
    }

    /** Splits what arrives into packets, as several may come in one read, and answers each. */
    private void serve(Socket socket) {
        String[] device = {""};
        try (Socket link = socket) {
            InputStream in = link.getInputStream();
            OutputStream out = link.getOutputStream();
            ByteArrayOutputStream received = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int read;
            while ((read = in.read(buffer)) != -1) {
                received.write(buffer, 0, read);
                byte[] bytes = received.toByteArray();
                int at = 0;
                while (bytes.length - at >= 4 && bytes.length - at - 4 >= number(bytes, at + 2, 2)) {
                    int length = number(bytes, at + 2, 2);
                    out.write(answer(Arrays.copyOfRange(bytes, at + 4, at + 4 + length), device));
                    out.flush();
                    at += 4 + length;
                }
                received.reset();
                received.write(bytes, at, bytes.length - at);
            }
        } catch (IOException linkClosed) {
            // the app has closed its side
        }
    }

    /** The reply to one packet (header, data, CRC); device is the one this link verified. */
    private synchronized byte[] answer(byte[] packet, String[] device) {
        byte[] header = Arrays.copyOf(packet, 16);
        if (packet.length < 18 || crc(packet, packet.length - 2) != number(packet, packet.length - 2, 2)) {
            return reply(header, REFUSED, new byte[0]);
        }
        byte[] data = Arrays.copyOfRange(packet, 16, packet.length - 2);
        int command = number(header, 2, 2);
        switch (command) {
            case 0x0004: // verify the device: its ID is bytes 8 to 30 of the flag data
                device[0] = new String(data, 8, 23, StandardCharsets.ISO_8859_1);
                return reply(header, configs.containsKey(device[0]) ? ON_FILE : ACCEPTED, new byte[0]);
            case 0x0012: // the device's config
                configs.put(device[0], data);
                return reply(header, ACCEPTED, new byte[0]);
            case 0x0048: // the newest record number uploaded
                int newest = newestRecord.getOrDefault(device[0], 0);
                return reply(header, ACCEPTED, new byte[]{(byte) (newest >> 24), (byte) (newest >> 16),
                        (byte) (newest >> 8), (byte) newest});
            case 0x0028: // a summary: its record number lies little-endian at offset 20
                newestRecord.merge(device[0], littleEndian(data, 20, 4), Math::max);
                uploads.computeIfAbsent(device[0], key -> new ArrayList<>()).add(data);
                return reply(header, ACCEPTED, new byte[0]);
            case 0x002a: case 0x0030: case 0x0032: case 0x0034: case 0x002e: case 0x003a: // curves
            case 0x0046: // end of a record
                uploads.computeIfAbsent(device[0], key -> new ArrayList<>()).add(data);
                return reply(header, ACCEPTED, new byte[0]);
            case 0x0014: // settings: the device's, or (id 1) its confirmation of the new ones
                settings.put(device[0], data);
                if (number(header, 4, 2) == 1) {
                    settled.add(device[0]);
                } else if (newSettings != null && !settled.contains(device[0])) {
                    return reply(header, ON_FILE, newSettings);
                }
                return reply(header, ACCEPTED, new byte[0]);
            case 0x0056: // firmware file count, little-endian
                return reply(header, ACCEPTED, new byte[]{(byte) (firmware == null ? 0 : 1), 0});
            case 0x0058: // file info: xx:fileNo:size
                if (firmware == null) {
                    return reply(header, REFUSED, new byte[0]);
                }
                return reply(header, ACCEPTED, ("01:1:" + firmware.length).getBytes(StandardCharsets.US_ASCII));
            case 0x005a: // file packet: offset and length little-endian; the offset, then the bytes
                packetSerials.add(number(header, 12, 4));
                int offset = Math.min(littleEndian(data, 0, 4), firmware == null ? 0 : firmware.length);
                byte[] part = firmware == null ? new byte[0] : Arrays.copyOfRange(firmware, offset,
                        Math.min(firmware.length, offset + littleEndian(data, 4, 4)));
                byte[] answer = Arrays.copyOf(data, 4 + part.length);
                System.arraycopy(part, 0, answer, 4, part.length);
                return reply(header, firmware == null ? REFUSED : ACCEPTED, answer);
            default:
                return reply(header, REFUSED, new byte[0]);
        }
    }

    private static byte[] reply(byte[] request, int status, byte[] data) {
        byte[] packet = new byte[4 + 16 + data.length + 2];
        int length = packet.length - 4;
        packet[0] = 0x02;
        packet[2] = (byte) (length >> 8);
        packet[3] = (byte) length;
        System.arraycopy(request, 0, packet, 4, 16);
        packet[8] = (byte) (status >> 8);
        packet[9] = (byte) status;
        packet[10] = 0;
        packet[11] = 0;
        System.arraycopy(data, 0, packet, 20, data.length);
        int crc = crc(Arrays.copyOfRange(packet, 4, packet.length), 16 + data.length);
        packet[packet.length - 2] = (byte) (crc >> 8);
        packet[packet.length - 1] = (byte) crc;
        return packet;
    }

    /** CRC-16/XMODEM of the first count bytes. */
    static int crc(byte[] bytes, int count) {
        int crc = 0;
        for (int i = 0; i < count; i++) {
            crc ^= (bytes[i] & 0xFF) << 8;
            for (int bit = 0; bit < 8; bit++) {
                crc = (crc & 0x8000) != 0 ? (crc << 1) ^ 0x1021 : crc << 1;
            }
        }
        return crc & 0xFFFF;
    }

    private static int number(byte[] bytes, int at, int count) {
        int value = 0;
        for (int i = 0; i < count; i++) {
            value = value << 8 | bytes[at + i] & 0xFF;
        }
        return value;
    }

    private static int littleEndian(byte[] bytes, int at, int count) {
        int value = 0;
        for (int i = count - 1; i >= 0; i--) {
            value = value << 8 | bytes[at + i] & 0xFF;
        }
        return value;
    }

    private static byte[] bytes(String hex) {
        byte[] bytes = new byte[hex.length() / 2];
        for (int i = 0; i < bytes.length; i++) {
            bytes[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
        }
        return bytes;
    }
}
