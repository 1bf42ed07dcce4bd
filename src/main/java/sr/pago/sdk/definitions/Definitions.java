package sr.pago.sdk.definitions;

/**
 * Fixed values of the SDK: keys of the device's swipe data, EMV tags, dialog texts and formats.
 */
public final class Definitions {

    private Definitions() {
    }

    public static String EMPTY() {
        return "";
    }

    public static String TRUE() {
        return "true";
    }

    public static String FALSE() {
        return "false";
    }

    public static String CARD_HOLDER_NAME() {
        return "cardholderName";
    }

    public static String MASKED_PAN() {
        return "maskedPAN";
    }

    public static String ENC_TRACK_1() {
        return "encTrack1";
    }

    public static String ENC_TRACK_2() {
        return "encTrack2";
    }

    public static String ENC_TRACK_3() {
        return "encTrack3";
    }

    /** EMV tag of the card holder name. */
    public static String _5F20() {
        return "5F20";
    }

    /** EMV tag of the expiry date, YYMMDD. */
    public static String _5F24() {
        return "5F24";
    }

    /** The padding a card may leave in its holder name. */
    public static String EOF() {
        return "\u0000";
    }

    public static String WRITE_CVV() {
        return "Write the card's security code";
    }

    public static String ACCEPT() {
        return "Accept";
    }

    public static String CANCEL() {
        return "Cancel";
    }

    public static String _00000() {
        return "00000";
    }

    /** Two digits, with a leading zero. */
    public static String FORMATTED_NUMBER() {
        return "%02d";
    }
}
