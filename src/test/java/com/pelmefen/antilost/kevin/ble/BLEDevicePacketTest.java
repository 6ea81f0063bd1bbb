/*
 * Checks that a packet framed by the antilost device decodes back to its payload, and that a
 * tampered or unframed packet is rejected without writing any output.
 */
package com.pelmefen.antilost.kevin.ble;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.ellenor.security.AppTestCase;

import org.junit.Test;

public class BLEDevicePacketTest extends AppTestCase {

    @Test
    public void framedPacketRoundTripsAndABadOneIsRejectedUntouched() {
        RFAntilostDevice device = app().getAntilostDevice(MAC);
        byte[] payload = {1, 1, 3, 0x31};
        // The framed packet is one byte longer than its four-byte payload.
        byte[] packet = new byte[5];
        device.encodePacket(4, packet, payload);
        byte[] decoded = new byte[4];
        assertTrue(device.verifyPacket(4, packet, decoded));
        assertArrayEquals(payload, decoded);

        byte[] untouched = new byte[4];
        // Changing that extra byte must make verification fail.
        packet[4]++;
        assertFalse(device.verifyPacket(4, packet, untouched));
        assertFalse(device.verifyPacket(4, payload, untouched));
        // Both rejected calls must leave the buffer all zeros.
        assertArrayEquals(new byte[4], untouched);
    }
}
