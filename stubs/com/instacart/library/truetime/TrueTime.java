// Stand-in for TrueTime (instacart truetime-android, not served): one SNTP request over UDP to the
// given host; the clock offset it finds gives now() until the next successful request.
package com.instacart.library.truetime;

import android.os.SystemClock;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.util.Arrays;
import java.util.Date;

public class TrueTime {
    private static final TrueTime INSTANCE = new TrueTime();
    // 1900-01-01 (NTP era 0) to 1970-01-01, in seconds
    private static final long NTP_EPOCH_OFFSET = 2208988800L;
    private static volatile boolean initialized;
    private static volatile long offsetMillis;
    private String ntpHost = "1.us.pool.ntp.org";
    private static final int TIMEOUT_MILLIS = 30000;

    public static TrueTime build() {
        return INSTANCE;
    }

    public synchronized TrueTime withNtpHost(String ntpHost) {
        this.ntpHost = ntpHost;
        return this;
    }

    public static boolean isInitialized() {
        return initialized;
    }

    /** The network time; throws before the first successful request. */
    public static Date now() {
        if (!initialized) {
            throw new IllegalStateException("You need to call init() on TrueTime at least once.");
        }
        // The offset is added to the wall clock, so changing the device clock after initialize()
        // shifts now(); TrueTime instead counts from device uptime since the request.
        return new Date(System.currentTimeMillis() + offsetMillis);
    }

    public synchronized void initialize() throws IOException {
        byte[] buffer = new byte[48];
        buffer[0] = 0x1B; // leap indicator 0, version 3, mode 3 (client)
        try (DatagramSocket socket = new DatagramSocket()) {
            socket.setSoTimeout(TIMEOUT_MILLIS);
            InetAddress address = InetAddress.getByName(ntpHost);
            long requestTime = System.currentTimeMillis();
            long requestTicks = SystemClock.elapsedRealtime();
            writeTimestamp(buffer, 40, requestTime);
            byte[] sent = Arrays.copyOfRange(buffer, 40, 48);
            socket.send(new DatagramPacket(buffer, buffer.length, address, 123));
            DatagramPacket response = new DatagramPacket(buffer, buffer.length);
            socket.receive(response);
            long responseTime = requestTime + (SystemClock.elapsedRealtime() - requestTicks);
            int mode = buffer[0] & 0x7;
            int stratum = buffer[1] & 0xff;
            // Only mode and stratum are checked here; TrueTime also rejects answers whose root
            // delay, root dispersion or server response delay exceed its configurable limits.
            if (mode != 4 && mode != 5 || stratum == 0 || stratum > 15) {
                throw new IOException("untrusted answer from " + ntpHost);
            }
            long receive = readTimestamp(buffer, 32);
            long transmit = readTimestamp(buffer, 40);
            if (!Arrays.equals(sent, Arrays.copyOfRange(buffer, 24, 32))) {
                throw new IOException("answer to another request from " + ntpHost);
            }
            offsetMillis = ((receive - requestTime) + (transmit - responseTime)) / 2;
            initialized = true;
        }
    }

    private static long readTimestamp(byte[] b, int at) {
        long seconds = readUnsigned(b, at);
        long fraction = readUnsigned(b, at + 4);
        return (seconds - NTP_EPOCH_OFFSET) * 1000 + fraction * 1000L / 0x100000000L;
    }

    private static long readUnsigned(byte[] b, int at) {
        return ((b[at] & 0xffL) << 24) | ((b[at + 1] & 0xffL) << 16) | ((b[at + 2] & 0xffL) << 8) | (b[at + 3] & 0xffL);
    }

    private static void writeTimestamp(byte[] b, int at, long millis) {
        long seconds = millis / 1000 + NTP_EPOCH_OFFSET;
        long fraction = (millis % 1000) * 0x100000000L / 1000;
        for (int i = 3; i >= 0; i--, seconds >>= 8, fraction >>= 8) {
            b[at + i] = (byte) seconds;
            b[at + 4 + i] = (byte) fraction;
        }
    }
}
