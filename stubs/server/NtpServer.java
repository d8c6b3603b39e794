// Stand-in for the NTP pool (0.pool.ntp.org, UDP port 123): answers each client request with this
// machine's clock.
package server;

import java.io.IOException;
import java.net.BindException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;

import org.apache.commons.net.ntp.NtpV3Impl;
import org.apache.commons.net.ntp.NtpV3Packet;
import org.apache.commons.net.ntp.TimeStamp;

public class NtpServer {
    // A system property, so that every class loader's copy of this class sees the same switch.
    private static final String SILENT_PROPERTY = "ntp.silent";

    /** While silent, requests get no reply. */
    public static void setSilent(boolean silent) {
        System.setProperty(SILENT_PROPERTY, String.valueOf(silent));
    }

    /**
     * Starts the server on port 123 of the address that the hosts file gives 0.pool.ntp.org, unless
     * it is already running; it answers on a daemon thread.
     */
    public static void start() throws IOException {
        DatagramSocket socket;
        try {
            socket = new DatagramSocket(new InetSocketAddress(InetAddress.getByName("0.pool.ntp.org"), 123));
        } catch (BindException e) {
            return; // already running
        }
        Thread thread = new Thread(() -> serve(socket), "NtpServer");
        thread.setDaemon(true);
        thread.start();
    }

    public static void main(String[] args) throws Exception {
        start();
        Thread.currentThread().join();
    }

    private static void serve(DatagramSocket socket) {
        while (true) {
            try {
                NtpV3Impl request = new NtpV3Impl();
                DatagramPacket in = request.getDatagramPacket();
                socket.receive(in);
                // A test's own call can make the server drop every request, as a lost reply
                if (Boolean.getBoolean(SILENT_PROPERTY)) {
                    continue;
                }
                TimeStamp received = TimeStamp.getCurrentTime();
                NtpV3Impl reply = new NtpV3Impl();
                reply.setMode(NtpV3Packet.MODE_SERVER);
                reply.setVersion(request.getVersion());
                // Stratum 1 and a reference time equal to the receive time are fixed here; a pool
                // server reports its own synchronisation.
                reply.setStratum(1);
                reply.setReferenceTime(received);
                reply.setOriginateTimeStamp(request.getTransmitTimeStamp());
                reply.setReceiveTimeStamp(received);
                reply.setTransmitTime(TimeStamp.getCurrentTime());
                DatagramPacket out = reply.getDatagramPacket();
                out.setSocketAddress(in.getSocketAddress());
                socket.send(out);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }
}
