/*
 * Pins HexUtils's rules. Parsing takes either letter case and drops an odd last digit, so "a0fF1"
 * gives A0 FF. Both formatters write two lowercase digits per byte, with high-bit bytes not
 * sign-extended. Null or empty input gives null.
 */
package app.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

public class HexUtilsTest {

    @Test
    public void hexToBytesTakesLowercaseAndDropsAnOddLastDigit() {
        assertArrayEquals(new byte[]{(byte) 0xA0, (byte) 0xFF}, HexUtils.hexToBytes("a0fF1"));
    }

    @Test
    public void bytesWithTheHighBitSetGiveTwoLowercaseDigits() {
        byte[] bytes = {(byte) 0xA0, 5, (byte) 0xFF};
        assertEquals("a005ff", HexUtils.toCompactHex(bytes));
        assertEquals("a005ff", HexUtils.toLowerHex(bytes));
    }

    @Test
    public void nullAndEmptyGiveNull() {
        assertNull(HexUtils.hexToBytes(null));
        assertNull(HexUtils.hexToBytes(""));
        assertNull(HexUtils.toCompactHex(new byte[0]));
    }
}
