/*
 * Stand-in for a meter (a device, not rebuilt): one Modbus-ASCII register store behind the
 * Robolectric-shadowed RFCOMM socket of a bonded device named MODEL-SERIAL. It answers function
 * 03 from its 65536 16-bit registers (trailing stray bytes of a request are ignored), stores 06
 * and 10 writes and echoes them, drops a request whose LRC is wrong, and takes requests with or
 * without ':' and CRLF, answering in the same form. It computes nothing: tests and the start set
 * its registers. ShadowMeterDevice joins both the secure and the insecure socket call to it.
 */
package com.soldarix.host;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.os.SystemClock;

import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBluetoothSocket;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public class MeterStandIn {
    private static final Map<String, MeterStandIn> METERS = new ConcurrentHashMap<>();

    public final int[] registers = new int[65536];
    /** Each request received, as hex without ':' and CRLF. */
    public final List<String> requests = new CopyOnWriteArrayList<>();
    /** False: the meter is switched off and answers nothing. */
    public volatile boolean answering = true;
    public final BluetoothDevice device;
    private volatile OutputStream toApp;

    private MeterStandIn(BluetoothDevice device) {
        this.device = device;
    }

    /**
     * A meter bonded to the shadowed adapter under the Bluetooth name MODEL-SERIAL.
     */
    public static MeterStandIn pair(String name, String address) {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        BluetoothDevice device = adapter.getRemoteDevice(address);
        shadowOf(device).setName(name);
        shadowOf(device).setBondState(BluetoothDevice.BOND_BONDED);
        Set<BluetoothDevice> bonded = new HashSet<>(adapter.getBondedDevices());
        bonded.add(device);
        shadowOf(adapter).setBondedDevices(bonded);
        MeterStandIn meter = new MeterStandIn(device);
        METERS.put(address, meter);
        return meter;
    }

    public static void reset() {
        METERS.clear();
    }

    /** Writes text into consecutive registers, two characters a register, padded with FF. */
    public void setText(int address, int count, String text) {
        for (int i = 0; i < count; i++) {
            int high = 2 * i < text.length() ? text.charAt(2 * i) : 0xFF;
            int low = 2 * i + 1 < text.length() ? text.charAt(2 * i + 1) : 0xFF;
            registers[address + i] = (high << 8) | low;
        }
    }

    /** Sends raw text to the app as if the meter had written it. */
    public void inject(String text) throws IOException {
        toApp.write(text.getBytes());
        toApp.flush();
    }

    /** A new socket for the device; its meter serves it on a thread of its own. */
    static BluetoothSocket open(BluetoothDevice device) throws IOException {
        MeterStandIn meter = METERS.get(device.getAddress());
        if (meter == null) {
            throw new IOException("no meter at " + device.getAddress());
        }
        BluetoothSocket socket = Shadow.newInstanceOf(BluetoothSocket.class);
        ShadowBluetoothSocket shadow = Shadow.extract(socket);
        meter.toApp = shadow.getInputStreamFeeder();
        InputStream fromApp = shadow.getOutputStreamSink();
        // an RFCOMM connect takes a while (200 ms of the app's clock): the screen is up first
        shadow.blockConnect();
        long opened = SystemClock.uptimeMillis();
        Thread thread = new Thread(() -> meter.serve(socket, opened, fromApp, shadow.getInputStreamFeeder()),
                "meter " + device.getAddress());
        thread.setDaemon(true);
        thread.start();
        return socket;
    }

    private void serve(BluetoothSocket socket, long opened, InputStream in, OutputStream out) {
        StringBuilder frame = new StringBuilder();
        boolean framed = false;
        boolean wasConnected = false;
        try {
            while (SystemClock.uptimeMillis() - opened < 200) {
                Thread.sleep(2);
            }
            Shadow.<ShadowBluetoothSocket>extract(socket).unblockConnect();
            while (true) {
                // a blocking read of a pipe may wait a second for an unflushed write: poll instead
                if (in.available() == 0) {
                    wasConnected |= socket.isConnected();
                    if (wasConnected && !socket.isConnected()) {
                        return;
                    }
                    Thread.sleep(2);
                    continue;
                }
                int c = in.read();
                if (c == ':') {
                    frame.setLength(0);
                    framed = true;
                } else if (c == '\n' || c == '\r') {
                    if (c == '\n' && frame.length() > 0) {
                        answer(frame.toString(), true, out);
                        frame.setLength(0);
                    }
                } else {
                    frame.append((char) c);
                    // without CRLF a request ends where its bytes first sum to 0 at full length
                    if (!framed && complete(frame.toString())) {
                        answer(frame.toString(), false, out);
                        frame.setLength(0);
                    }
                }
            }
        } catch (IOException | InterruptedException closed) {
            // the app closed the link
        }
    }

    private static int[] bytes(String hex) {
        int[] b = new int[hex.length() / 2];
        for (int i = 0; i < b.length; i++) {
            b[i] = Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
        }
        return b;
    }

    private static boolean complete(String hex) {
        if (hex.length() % 2 != 0 || hex.length() < 14) {
            return false;
        }
        int[] b = bytes(hex);
        int sum = 0;
        for (int v : b) {
            sum += v;
        }
        return (sum & 0xFF) == 0 && (b[1] != 0x10 || b.length >= 8 + b[6]);
    }

    private void answer(String hex, boolean framed, OutputStream out) throws IOException {
        requests.add(hex);
        if (!answering || hex.length() < 14 || hex.length() % 2 != 0) {
            return;
        }
        int[] b = bytes(hex);
        int sum = 0;
        for (int v : b) {
            sum += v;
        }
        if ((sum & 0xFF) != 0) {
            return;
        }
        int address = (b[2] << 8) | b[3];
        int value = (b[4] << 8) | b[5];
        // Any unit address in b[0] is answered and echoed, where a Modbus slave stays silent for
        // requests to another unit.
        StringBuilder reply = new StringBuilder(String.format("%02X%02X", b[0], b[1]));
        if (b[1] == 0x03) {
            reply.append(String.format("%02X", 2 * value));
            for (int i = 0; i < value; i++) {
                // Reads past register FFFF wrap to 0, where a Modbus slave answers with an
                // illegal-address exception.
                reply.append(String.format("%04X", registers[(address + i) & 0xFFFF]));
            }
        } else if (b[1] == 0x06) {
            registers[address] = value;
            reply.append(hex, 4, 12);
        } else if (b[1] == 0x10) {
            for (int i = 0; i < value; i++) {
                registers[(address + i) & 0xFFFF] = (b[7 + 2 * i] << 8) | b[8 + 2 * i];
            }
            reply.append(hex, 4, 12);
        } else {
            // Other function codes get no answer at all, where a Modbus slave returns an exception
            // response carrying the function code plus 0x80.
            return;
        }
        int lrc = 0;
        for (int v : bytes(reply.toString())) {
            lrc -= v;
        }
        reply.append(String.format("%02X", lrc & 0xFF));
        out.write((framed ? ":" + reply + "\r\n" : reply.toString()).getBytes());
        out.flush();
    }
}
