/*
 * Asks an NTP server for the current time over UDP and keeps the server's time at the moment of
 * its answer. requestTime builds a 48-byte client request, stamps the local wall-clock time into
 * its transmit field, sends it, and reads the answer into the same buffer. The answer is rejected
 * unless it echoes that transmit stamp, has server or broadcast mode, a synchronized leap value
 * and a stratum from 1 to 15. The offset between the two clocks is then added to the local arrival
 * time, and getNtpTime returns the result. The timestamp helpers convert between milliseconds
 * since 1970 and NTP's seconds since 1900 plus a 32-bit binary fraction.
 */
package xyz.aldelix.longestgameever2;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;

/**
 * A simple SNTP client (RFC 4330) over UDP.
 */
public class SntpClient {

    private static final int NTP_PORT = 123;
    private static final int NTP_PACKET_SIZE = 48;
    private static final int NTP_MODE_CLIENT = 3;
    private static final int NTP_MODE_SERVER = 4;
    private static final int NTP_MODE_BROADCAST = 5;
    private static final int NTP_VERSION = 3;
    private static final int NTP_LEAP_NOSYNC = 3;
    /**
     * Byte positions of the 8-byte originate, receive and transmit timestamps inside the 48-byte
     * packet.
     */
    private static final int ORIGINATE_TIME_OFFSET = 24;
    private static final int RECEIVE_TIME_OFFSET = 32;
    private static final int TRANSMIT_TIME_OFFSET = 40;
    // Seconds from 1900-01-01 (NTP era) to 1970-01-01 (epoch).
    private static final long OFFSET_1900_TO_1970 = 2208988800L;

    /**
     * Server time in ms since the epoch from the last successful request; stays -1 until one
     * succeeds, and a later failed request leaves the old value in place.
     */
    private long mNtpTime = -1;

    /**
     * Asks host ("name" or "name:port", port 123 by default) for the time.
     * Returns true when a valid answer came within timeoutMs.
     */
    public boolean requestTime(String host, int timeoutMs) {
        int port = NTP_PORT;
        // Only the first colon splits host from port, so "host:1234" gives port 1234. The port
        // must be numeric: parseInt runs before the try, so a bad one is thrown to the caller as
        // NumberFormatException rather than answered with false.
        int colon = host.indexOf(':');
        if (colon >= 0) {
            port = Integer.parseInt(host.substring(colon + 1));
            host = host.substring(0, colon);
        }
        try (DatagramSocket socket = new DatagramSocket()) {
            // receive waits at most timeoutMs; a timeout throws and ends in false below.
            socket.setSoTimeout(timeoutMs);
            InetAddress address = InetAddress.getByName(host);
            byte[] buffer = new byte[NTP_PACKET_SIZE];
            DatagramPacket request = new DatagramPacket(buffer, buffer.length, address, port);
            // Mode 3 in the low three bits and version 3 in bits 3 to 5 give 3 | 24 = 27; the leap
            // bits stay 0.
            buffer[0] = NTP_MODE_CLIENT | (NTP_VERSION << 3);

            long requestTime = System.currentTimeMillis();
            // nanoTime is monotonic, so the round trip is measured free of wall-clock jumps;
            // responseTime below is the request's wall time plus that elapsed time.
            long requestTicks = System.nanoTime() / 1_000_000;
            writeTimeStamp(buffer, TRANSMIT_TIME_OFFSET, requestTime);
            // A copy is needed because the answer overwrites buffer; it keeps the request's
            // transmit stamp for the echo check.
            byte[] sent = buffer.clone();
            socket.send(request);

            // The answer reuses buffer, so from here on buffer holds only the server's bytes.
            DatagramPacket response = new DatagramPacket(buffer, buffer.length);
            socket.receive(response);
            long responseTicks = System.nanoTime() / 1_000_000;
            long responseTime = requestTime + (responseTicks - requestTicks);

            // Leap is the top two bits and mode the low three; a leap value of 3 means the
            // server's clock is not synchronized.
            int leap = (buffer[0] >> 6) & 0x3;
            int mode = buffer[0] & 0x7;
            int stratum = buffer[1] & 0xff;
            long originateTime = readTimeStamp(buffer, ORIGINATE_TIME_OFFSET);
            long receiveTime = readTimeStamp(buffer, RECEIVE_TIME_OFFSET);
            long transmitTime = readTimeStamp(buffer, TRANSMIT_TIME_OFFSET);
            if (response.getLength() < NTP_PACKET_SIZE || leap == NTP_LEAP_NOSYNC
                    || (mode != NTP_MODE_SERVER && mode != NTP_MODE_BROADCAST)
                    || stratum < 1 || stratum > 15 || transmitTime == 0
                    || !sameBytes(buffer, sent, ORIGINATE_TIME_OFFSET, TRANSMIT_TIME_OFFSET)) {
                return false;
            }

            // The offset is the mean of the two legs' differences, which cancels the round trip
            // when both legs take the same time.
            long clockOffset = ((receiveTime - originateTime) + (transmitTime - responseTime)) / 2;
            // E.g. originate 1000, receive 1600, transmit 1610 and arrival 1050 give ((600) +
            // (560)) / 2 = 580, so the stored server time is 1050 + 580 = 1630.
            mNtpTime = responseTime + clockOffset;
        } catch (Exception e) {
            return false;
        }
        return true;
    }

    /**
     * The server's time at the moment of its answer, in ms since the epoch (-1 before a valid
     * answer).
     */
    public long getNtpTime() {
        return mNtpTime;
    }

    // The answer's originate time must echo the request's transmit time.
    private static boolean sameBytes(byte[] answer, byte[] request, int answerOffset, int requestOffset) {
        // Eight bytes cover both the seconds word and the fraction word of one timestamp.
        for (int i = 0; i < 8; i++) {
            if (answer[answerOffset + i] != request[requestOffset + i]) return false;
        }
        return true;
    }

    private static long read32(byte[] buffer, int offset) {
        // Big-endian unsigned read; masking each byte with 0xffL stops sign extension, so bytes ff
        // ff ff ff give 4294967295, not -1.
        return ((buffer[offset] & 0xffL) << 24) | ((buffer[offset + 1] & 0xffL) << 16)
                | ((buffer[offset + 2] & 0xffL) << 8) | (buffer[offset + 3] & 0xffL);
    }

    private static long readTimeStamp(byte[] buffer, int offset) {
        long seconds = read32(buffer, offset);
        long fraction = read32(buffer, offset + 4);
        // An all-zero timestamp means unset and maps to 0, which requestTime rejects for the
        // transmit time.
        if (seconds == 0 && fraction == 0) return 0;
        // The fraction is in units of 2^-32 s, so 0x80000000 adds 500 ms.
        return (seconds - OFFSET_1900_TO_1970) * 1000 + (fraction * 1000L) / 0x100000000L;
    }

    private static void writeTimeStamp(byte[] buffer, int offset, long time) {
        // E.g. time 1500 gives seconds 2208988801 and fraction 500 * 2^32 / 1000 = 2147483648.
        long seconds = time / 1000L + OFFSET_1900_TO_1970;
        long fraction = (time % 1000L) * 0x100000000L / 1000L;
        // Each word is written big-endian: the lowest byte goes last, and the value shifts right
        // by 8 for each earlier byte.
        for (int i = 3; i >= 0; i--, seconds >>= 8) buffer[offset + i] = (byte) seconds;
        for (int i = 7; i >= 4; i--, fraction >>= 8) buffer[offset + i] = (byte) fraction;
    }
}
