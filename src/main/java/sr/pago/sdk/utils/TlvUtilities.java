/*
 * Converts hex text to characters, one character per two hex digits.
 */
package sr.pago.sdk.utils;

public final class TlvUtilities {

    private TlvUtilities() {
    }

    /**
     * "4A4F" gives "JO". A missing value throws NullPointerException.
     */
    public static String hexToAscii(String hex) {
        StringBuilder ascii = new StringBuilder();
        // The loop stops before a lone trailing digit, so "4A4" gives "J". A non-hex pair throws
        // NumberFormatException.
        for (int i = 0; i + 1 < hex.length(); i += 2) {
            ascii.append((char) Integer.parseInt(hex.substring(i, i + 2), 16));
        }
        return ascii.toString();
    }
}
