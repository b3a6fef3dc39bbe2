/*
 * Text helpers: literal search-and-replace without regular expressions, and two byte-to-hex
 * encoders, one per byte in upper case from an instance table and one for whole arrays in lower
 * case from a static table.
 */
package br.gov.obletor.cns.utils.publico.utils;

public class StringUtils {

    /**
     * Replaces every literal occurrence left to right, e.g. ("aXbX", "X", "YY") gives "aYYbYY"; a
     * null search or replacement, or an empty search, returns the input untouched.
     */
    public static String replaceAll(String input, String search,
            String replacement) {

        String output = input;

        if (search == null || replacement == null)
            return output;

        int searchLength = search.length();
        int replacementLength = replacement.length();
        if (searchLength == 0)
            return output;

        int index = output.indexOf(search);
        while (index != -1) {
            output = output.substring(0, index) + replacement
                    + output.substring(index + searchLength);
            // continue after the inserted text so a replacement containing the search never loops
            index += replacementLength;
            index = output.indexOf(search, index);
        }
        return output;
    }

    private char[] hex_codes = { '0', '1', '2', '3', '4', '5', '6', '7', '8',
            '9', 'A', 'B', 'C', 'D', 'E', 'F' };

    public String encodeByte(byte buff) {

        String hexStr = "";
        // Masking each nibble with 0x0F keeps the table index within 0 to 15 even for negative
        // bytes, so (byte) 0xA5 gives "A5".
        byte tmpbuff[] = { (byte) ((buff >> 4) & 0x0F), (byte) (buff & 0x0F) };
        for (int j = 0; j < tmpbuff.length; j++) {
            hexStr += hex_codes[tmpbuff[j]];
        }

        return hexStr;
    }

    private static final char[] HEX_CHARS = "0123456789abcdef".toCharArray();

    /**
     * Two lowercase digits per byte, high nibble first: {0x0F, (byte) 0xA0} gives "0fa0", and an
     * empty array gives an empty string.
     */
    public static String asHex(byte[] data) {
        char[] chars = new char[2 * data.length];

        for (int i = 0; i < data.length; i++) {
            chars[2 * i] = HEX_CHARS[((data[i] & 0xf0) >>> 4)];
            chars[2 * i + 1] = HEX_CHARS[(data[i] & 0x0f)];
        }
        return new String(chars);
    }
}
