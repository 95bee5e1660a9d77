/*
 * Converts between byte arrays and hexadecimal text. Encoding works one of two ways: a table
 * lookup per nibble in either case, or Integer.toHexString with zero padding and optional spaces.
 * Decoding parses pairs of characters through hexCharToByte.
 */
package app.util;

public class HexUtils{

    private final static char[] lowerHexDigits = new char[] {
            '0', '1', '2', '3', '4', '5', '6', '7', '8', '9', 'a', 'b', 'c', 'd', 'e', 'f' };
    private final static char[] upperHexDigits = new char[] {
            '0', '1', '2', '3', '4', '5', '6', '7', '8', '9', 'A', 'B', 'C', 'D', 'E', 'F' };

    /**
     * Only uppercase digits are found, so a lowercase letter gives indexOf -1, which casts to byte
     * 0xFF; hexToBytes upper-cases its input first for this reason.
     */
    public static byte hexCharToByte(char c)
    {
        return (byte)"0123456789ABCDEF".indexOf(c);
    }

    public static String toHex(byte[] bytes, boolean isLower) {
        return encodeToString(bytes,
                isLower?lowerHexDigits:upperHexDigits);
    }

    public static String toLowerHex(byte[] bytes) {
        return toHex(bytes,true);
    }

    protected static char[] encodeHex(byte[] bytes, char[] hexDigits) {
        if (null == bytes) return null;
        // Each byte becomes two characters, so {0x0A, 0xFF} gives a 4-char array.
        int resLen = bytes.length << 1;
        char[] res = new char[resLen];
        int k=0;
        for (int i = 0; i < bytes.length; i++) {
            // Masking with 0xff before the unsigned shift stops sign extension: byte -1 gives 0xff
            // >>> 4 = 15, not a negative index.
            res[k++] = hexDigits[(bytes[i]&0xff) >>>4];
            res[k++] = hexDigits[bytes[i]&0xf];
        }
        return res;
    }
    protected static String encodeToString(byte[] bytes, char[] hexDigits) {
        return new String(encodeHex(bytes, hexDigits));
    }

    public static String toCompactHex(byte[] bytes) {
        return toSpacedHex(bytes,false);
    }

    /**
     * The output is lowercase because Integer.toHexString is lowercase: {0x0A, 0xFF} gives "0aff",
     * or "0a ff" when spaced. Null or empty input returns null.
     */
    public static String toSpacedHex(byte[] bytes, boolean isSpaced) {
        if (bytes == null || bytes.length < 1) return null;
        StringBuilder builder = new StringBuilder();
        for (int i = 0; i < bytes.length; i++) {
            String hex = Integer.toHexString(bytes[i] & 0xFF);
            if (hex.length() == 1) {
                hex = '0' + hex;
            }
            builder.append(hex);
            if(isSpaced)builder.append(" ");
        }
        // trim drops the trailing space left after the last byte when spaced.
        return builder.toString().trim();
    }

    public static byte[] hexToBytes(String hexString) {
        if (hexString == null || hexString.equals("")) {
            return null;
        }
        hexString = hexString.trim().toUpperCase();
        // An odd trailing character is ignored: "ABC" yields one byte, 0xAB.
        int length = hexString.length() / 2;
        char[] hexChars = hexString.toCharArray();
        byte[] d = new byte[length];
        for (int i = 0; i < length; i++) {
            int pos = i * 2;
            d[i] = (byte)(hexCharToByte(hexChars[pos]) << 4 | hexCharToByte(hexChars[pos + 1]));
        }
        return d;
    }

}
