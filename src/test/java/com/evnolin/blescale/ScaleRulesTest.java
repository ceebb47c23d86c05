/*
 * Checks two rules the scale screen rests on. The first is how BPSensorService reads advertising
 * data as length-type-data records to decide whether an advertiser is in broadcast mode. The
 * second is how CowConst decodes a 16-bit SFLOAT: a signed 4-bit exponent in the top bits and a
 * signed 12-bit mantissa below, giving mantissa × 10^exponent, with some mantissa values kept for
 * special values.
 */
package com.evnolin.blescale;

import static com.evnolin.blescale.CowConst.convertSFLOATToDouble;
import static org.junit.Assert.*;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The rules the scale screen rests on: which advertisers are listed, and SFLOAT decoding. */
@RunWith(RobolectricTestRunner.class)
public class ScaleRulesTest {
    @Test
    public void firstFlagsRecordDecidesBroadcastMode() {
        BPSensorService service = new BPSensorService();
        // With either discoverable bit set (0x05 or 0x06) the advertiser is not in broadcast mode;
        // 0x04 alone is.
        assertFalse(service.isBroadcastMode(new byte[] {2, 0x01, 0x06, 0, 0})); // general discoverable
        assertFalse(service.isBroadcastMode(new byte[] {2, 0x01, 0x05, 0, 0})); // limited discoverable
        assertTrue(service.isBroadcastMode(new byte[] {2, 0x01, 0x04, 0, 0}));
        assertTrue(service.isBroadcastMode(new byte[] {3, 0x09, 'S', 'c', 2, 0x01, 0x04, 0})); // after a name
        // Only the first Flags record counts, so a later record with 0x06 does not undo the first
        // one's 0x04.
        assertTrue(service.isBroadcastMode(new byte[] {2, 0x01, 0x04, 2, 0x01, 0x06, 0}));
        assertFalse(service.isBroadcastMode(new byte[] {3, 0x09, 'S', 'c', 0, 0})); // no Flags record
        assertFalse(service.isBroadcastMode(new byte[] {0, 2, 0x01, 0x04, 0})); // padding ends the records
        // A length of 0x80 runs past the end of the data, so the records are abandoned and the
        // answer is false.
        assertFalse(service.isBroadcastMode(new byte[] {(byte) 0x80, 0x09, 'S', 0, 0})); // a garbled length
    }

    @Test
    public void sfloatSpecialValuesIgnoreTheExponent() {
        assertEquals(Double.POSITIVE_INFINITY, convertSFLOATToDouble(0x07FE), 0);
        // 0x37FE has exponent 3 but the same mantissa 0x7FE as 0x07FE, so it is still positive
        // infinity.
        assertEquals(Double.POSITIVE_INFINITY, convertSFLOATToDouble(0x37FE), 0);
        assertTrue(Double.isNaN(convertSFLOATToDouble(0x07FF)));
        assertTrue(Double.isNaN(convertSFLOATToDouble(0x0800)));
        // Exponent 0xF is ignored here; mantissa 0x801 alone makes the value NaN.
        assertTrue(Double.isNaN(convertSFLOATToDouble(0xF801)));
        assertEquals(Double.NEGATIVE_INFINITY, convertSFLOATToDouble(0x0802), 0);
    }

    @Test
    public void sfloatSignsOfMantissaAndExponent() {
        // Exponent 0xF is -1 and mantissa 0x07D is 125, so 125 × 10^-1 = 12.5.
        assertEquals(12.5, convertSFLOATToDouble(0xF07D), 1e-9); // exponent -1
        // Passing the short widens it to the negative int 0xFFFFF07D. The decoder must only use
        // the low 16 bits, so the result is still 12.5.
        assertEquals(12.5, convertSFLOATToDouble((short) 0xF07D), 1e-9); // sign-extended int
        // Exponent 2 and mantissa 3 give 3 × 10^2 = 300.
        assertEquals(300.0, convertSFLOATToDouble(0x2003), 1e-9);
        assertEquals(-1.0, convertSFLOATToDouble(0x0FFF), 1e-9); // mantissa -1
        // Exponent 0xE is -2, and mantissa 0xF9C is 3996 − 4096 = -100, so -100 × 10^-2 = -1.0.
        assertEquals(-1.0, convertSFLOATToDouble(0xEF9C), 1e-9); // mantissa -100, exponent -2
    }
}
