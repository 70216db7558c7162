/*
 * Queries an NTP server over UDP and returns the corrected current time in epoch milliseconds.
 * requestTime sends a 48-byte client packet stamped with the local time and reads the reply into
 * the same buffer. It gathers the timestamps into an eight-slot array, validates the reply in
 * limitedRange, and derives the result in correctedTime. Any invalid reply, timeout or network
 * error surfaces as an IOException.
 */
package com.netease.mpay.oversea.h.time;

import android.os.SystemClock;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;

public class NtpClient {
    /**
     * Receive timeout in ms. Replies are rejected when the round trip reaches 750 ms, or when root
     * delay or root dispersion exceeds 100 ms.
     */
    private static int timeoutMs = 30000;
    private static int serverResponseDelayMax = 750;
    private static float rootDelayMax = 100;
    private static float rootDispersionMax = 100;

    public synchronized long requestTime(String host) throws IOException {
        DatagramSocket socket = null;
        try {
            byte[] buffer = new byte[48];
            InetAddress address = InetAddress.getByName(host);
            DatagramPacket request = new DatagramPacket(buffer, buffer.length, address, 123);// NTP请求端口是123
            setClientMode(buffer);
            long requestTimestamp = System.currentTimeMillis();
            long requestTicks = SystemClock.elapsedRealtime();
            // The request time goes into the transmit field, and the server echoes it back as the
            // originate timestamp at offset 24.
            writeTimestamp(buffer, 40, requestTimestamp);

            socket = new DatagramSocket();
            socket.setSoTimeout(timeoutMs);
            socket.send(request);

            DatagramPacket response = new DatagramPacket(buffer, buffer.length);
            long[] times = new long[8];
            socket.receive(response);
            long responseTicks = SystemClock.elapsedRealtime();
            // The reply time is the request's wall-clock time plus elapsed monotonic ticks, so a
            // wall-clock change during the exchange cannot skew it.
            long responseTicksDeduced = requestTimestamp + (responseTicks - requestTicks);
            times[7] = responseTicks;

            long originateTime = readTimestamp(buffer, 24);
            long receiveTime = readTimestamp(buffer, 32);
            long transmitTime = readTimestamp(buffer, 40);

            // Slots: 0 originate, 1 server receive, 2 server transmit, 3 local reply time, 7 raw
            // reply ticks. limitedRange fills 4 root delay, 5 root dispersion and 6 stratum.
            times[0] = originateTime;
            times[1] = receiveTime;
            times[2] = transmitTime;
            times[3] = responseTicksDeduced;
            limitedRange(times, buffer);
            return correctedTime(times);
        } finally {
            if (socket != null) {
                socket.close();
            }
        }
    }

    private void limitedRange(long[] times, byte[] buffer) throws IOException {
        times[4] = readFixedPoint(buffer, 4);
        if (fixedToMillis(times[4]) > rootDelayMax) {
            throw new IOException("Invalid NTP response: rootDelay > rootDelayMax");
        }

        times[5] = readFixedPoint(buffer, 8);
        if (fixedToMillis(times[5]) > rootDispersionMax) {
            throw new IOException("Invalid NTP response: rootDispersion > rootDispersionMax");
        }

        // The leap indicator is the top two bits of the first byte, and the mode is the low three
        // bits.
        byte leapIndicator = (byte) ((buffer[0] >> 6) & 0x3);
        byte mode = (byte) (buffer[0] & 0x7);
        boolean modeIsAcceptable = (mode == 4) || (mode == 5);
        if (!modeIsAcceptable) {
            throw new IOException("Invalid NTP response: mode invalid");
        }

        int stratum = buffer[1] & 0xFF;
        times[6] = stratum;
        if (stratum < 1 || stratum > 15) {
            throw new IOException("Invalid response from NTP server: mode stratum");
        }
        boolean leapIsAcceptable = (leapIndicator != 3);
        if (!leapIsAcceptable) {
            throw new IOException("Invalid response from NTP server: unsynchronized");
        }

        // Local elapsed time minus server processing time, e.g. originate 1000, receive 1600,
        // transmit 1610 and reply 1100 give 100 - 10 = 90 ms.
        long roundTripDuration = times[3] - times[0] - (times[2] - times[1]);
        if (Math.abs((double) roundTripDuration) >= serverResponseDelayMax) {
            throw new IOException("Invalid NTP response: delay >= serverResponseDelayMax");
        }

        long responseTime = times[0];
        long now = System.currentTimeMillis();
        // The echoed originate time must lie within 10 seconds of the local clock.
        if (Math.abs(responseTime - now) >= 10000) {
            throw new IOException("Invalid NTP response: time elapsed");
        }
    }

    /**
     * With the same numbers, the offset is ((1600-1000) + (1610-1100)) / 2 = 555, so the result is
     * 1100 + 555 = 1655.
     */
    private long correctedTime(long[] times) {
        long offset = calcOffset(times);
        return times[3] + offset;
    }

    /**
     * Converts 16.16 fixed-point seconds to ms, since 65536 units per second is 65.536 per
     * millisecond.
     */
    private double fixedToMillis(long fixed) {
        double d = fixed;
        d /= 65.536;
        return d;
    }

    private long readFixedPoint(byte[] buffer, int offset) {
        byte b0 = buffer[offset];
        byte b1 = buffer[offset + 1];
        byte b2 = buffer[offset + 2];
        byte b3 = buffer[offset + 3];

        long bu0 = toUnsigned(b0);
        long bu1 = toUnsigned(b1);
        long bu2 = toUnsigned(b2);
        long bu3 = toUnsigned(b3);

        // Big-endian unsigned 32-bit value; each byte is masked first so sign extension cannot
        // leak into the upper bits.
        return ((bu0 << 24) + (bu1 << 16) + (bu2 << 8) + bu3);
    }

    private int toUnsigned(byte value) {
        return value & 255;
    }

    private long calcOffset(long[] times) {
        return ((times[1] - times[0]) + (times[2] - times[3])) / 2;
    }

    private void setClientMode(byte[] buffer) {
        // Marks the packet as a client request; the other bytes stay zero apart from the transmit
        // timestamp.
        buffer[0] = 0x1B;
    }

    private void writeTimestamp(byte[] buffer, int offset, long currentTime) {
        long seconds = currentTime / 1000;
        long milliseconds = currentTime - seconds * 1000;

        // seconds between 1900 (NTP epoch) and 1970 (Unix epoch)
        seconds += 0x83AA7E80L;
        buffer[offset++] = (byte) (seconds >> 24);
        buffer[offset++] = (byte) (seconds >> 16);
        buffer[offset++] = (byte) (seconds >> 8);
        buffer[offset++] = (byte) (seconds >> 0);

        // Scales ms to units of 1/2^32 second, e.g. 500 ms gives 0x80000000. Only the top three
        // bytes are stored, and the lowest byte is random.
        long fraction = milliseconds * 0x100000000L / 1000;
        buffer[offset++] = (byte) (fraction >> 24);
        buffer[offset++] = (byte) (fraction >> 16);
        buffer[offset++] = (byte) (fraction >> 8);
        buffer[offset++] = (byte) (Math.random() * 255.0);
    }

    private long readTimestamp(byte[] buffer, int offset) {
        long seconds = readFixedPoint(buffer, offset);
        long fraction = readFixedPoint(buffer, offset + 4);

        // Reverses writeTimestamp: it subtracts the epoch gap and scales the fraction back to
        // whole milliseconds, truncating.
        return ((seconds - 0x83AA7E80L) * 1000)
                + ((fraction * 1000L) / 0x100000000L);
    }
}
