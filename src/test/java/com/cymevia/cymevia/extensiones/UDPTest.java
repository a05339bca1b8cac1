/*
 * Robolectric tests of the UDP discovery listener. setUp marks Wi-Fi as connected, builds a UDP
 * and waits until its socket is bound; tearDown stops it and any device still running. The tests
 * cover discovering and later expiring a device, rejecting malformed packets sent to port 8002,
 * stopping while the receiver waits for Wi-Fi, and forcing a network twice without adding a second
 * callback.
 */
package com.cymevia.cymevia.extensiones;

import static com.cymevia.cymevia.Start.idleUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.os.AsyncTask;

import com.cymevia.cymevia.Start;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;

import gate.GateDevice;

@RunWith(RobolectricTestRunner.class)
public class UDPTest {

    private UDP udp;
    private GateDevice device;

    @Before
    public void setUp() throws Exception {
        Start.markWifiConnected(RuntimeEnvironment.getApplication());
        udp = new UDP(RuntimeEnvironment.getApplication());
        // The socket is opened off the test thread, so the test waits for it before sending
        // anything.
        assertTrue(idleUntil(() -> udp.socket != null && udp.socket.isBound(), 5000));
    }

    @After
    public void tearDown() {
        udp.stop();
        if (device != null) device.stop();
    }

    @Test
    public void discoversTheDeviceThenDropsItAfterItsTimeout() throws Exception {
        device = new GateDevice("0123456789", "Front gate", "admin", "secret", "215", false);
        device.start();
        assertTrue(idleUntil(() -> udp.getNumberOfGGGDetected() == 1, 10000));
        assertEquals("0123456789", udp.getGGGID(0));
        assertEquals("Front gate", udp.getGGGName(0));
        assertEquals("127.0.0.1", udp.getGGGIP(0));
        assertEquals("127.0.0.1", udp.findIPForThisID("0123456789"));
        // An unknown UDI gives an empty string, not null.
        assertEquals("", udp.findIPForThisID("9999999999"));

        device.stop();
        device = null;
        // The 1.5 s pause lets any announcement already sent arrive before loop is driven by hand.
        Thread.sleep(1500);
        // Across both loops K_TIMEOUT + 1 calls are made; the entry must survive the first
        // K_TIMEOUT - 10 and be gone after the rest.
        for (int i = 0; i < UDP.K_TIMEOUT - 10; i++) udp.loop();
        assertEquals(1, udp.getNumberOfGGGDetected());
        for (int i = 0; i < 11; i++) udp.loop();
        assertEquals(0, udp.getNumberOfGGGDetected());
    }

    @Test
    public void rejectsABadChecksumAShortPacketAndAMissingHeader() throws Exception {
        byte[] badChecksum = GateDevice.announcement("Gate", "100", "aaaaaaaaaa");
        // Flipping one bit of the last byte makes the packet fail the check while its header stays
        // valid.
        badChecksum[badChecksum.length - 1] ^= 1;
        byte[] noHeader = GateDevice.announcement("Gate", "100", "bbbbbbbbbb");
        noHeader[0] = 0x55;
        // The last byte is changed by the same XOR difference as the header byte, so only the
        // header check can reject this packet.
        noHeader[noHeader.length - 1] ^= (byte) (0xAA ^ 0x55);
        // Its first byte and last byte are set as in a valid packet, so its 15-byte length is what
        // must get it rejected.
        byte[] shortPacket = new byte[15];
        shortPacket[0] = (byte) 0xAA;
        shortPacket[1] = 2;
        shortPacket[14] = (byte) (0xAA ^ 2);
        try (DatagramSocket socket = new DatagramSocket()) {
            // The valid packet goes last; the 500 ms wait after the first detection gives any
            // accepted bad packet time to show up in the count.
            for (byte[] packet : new byte[][]{badChecksum, noHeader, shortPacket, GateDevice.announcement("Gate", "100", "dddddddddd")}) {
                socket.send(new DatagramPacket(packet, packet.length, InetAddress.getLoopbackAddress(), 8002));
            }
        }
        assertTrue(idleUntil(() -> udp.getNumberOfGGGDetected() > 0, 5000));
        Thread.sleep(500);
        assertEquals(1, udp.getNumberOfGGGDetected());
        assertEquals("dddddddddd", udp.getGGGID(0));
    }

    private static ConnectivityManager connectivity() {
        return (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
    }

    @Test
    public void stopEndsTheReceiverWhileItWaitsForWifi() throws Exception {
        // Removing Wi-Fi makes the listener drop its socket and wait; stop must still end the
        // waiting task.
        shadowOf(connectivity()).setNetworkInfo(ConnectivityManager.TYPE_WIFI, null);
        assertTrue(idleUntil(() -> udp.socket == null, 5000));
        AsyncTask<?, ?, ?> receiver = ReflectionHelpers.getField(udp, "asyncReadUDP");
        udp.stop();
        assertTrue(idleUntil(() -> receiver.getStatus() == AsyncTask.Status.FINISHED, 3000));
    }

    @Test
    public void forcingANetworkAgainKeepsOneCallbackRegistered() {
        // Called twice; the second call must replace the registered network callback, not add
        // another.
        udp.forceMobile();
        udp.forceMobile();
        assertEquals(1, shadowOf(connectivity()).getNetworkCallbacks().size());
    }
}
