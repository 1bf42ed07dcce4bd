/*
 * Holds one card's fields as the reader collects them through setters, and toMap turns them into
 * the card map of the payment request. getType sorts the number into a brand by its leading
 * digits, which BBPosReader uses to choose between a CVV prompt and month validation.
 */
package sr.pago.sdk.object;

import java.util.HashMap;

/**
 * The card read for an operation, as it is sent with the payment.
 */
public class Card {

    public enum CardMethod {
        SWIPE, CHIP
    }

    private String cardHolderName;
    private String cardNumber;
    private String cardMonth;
    private String cardYear;
    private String cardSecurityCode;
    private String emvFlag;
    private String msrFlag;
    private String msr1;
    private String msr2;
    private String msr3;
    private String data;
    private String affiliation;

    public void setCardHolderName(String cardHolderName) {
        this.cardHolderName = cardHolderName;
    }

    public String getCardNumber() {
        return cardNumber;
    }

    /**
     * Drops the 'F' that pads an odd-length number on a chip. A missing number throws
     * NullPointerException.
     */
    public void setCardNumber(String cardNumber) {
        // Every F is removed, not just a trailing one: 378282246310005F becomes 378282246310005.
        this.cardNumber = cardNumber.replace("F", "");
    }

    /**
     * The brand, told from the number's first digits.
     */
    public String getType() {
        // A null or empty number gives UNKNOWN instead of throwing.
        if (cardNumber == null || cardNumber.isEmpty()) {
            return "UNKNOWN";
        }
        // Checks go by prefix: 34 or 37 is AMEX, 4 is VISA, 51 to 55 or 22 to 27 is MASTERCARD, so
        // a number starting 6011 falls through to UNKNOWN.
        if (cardNumber.matches("3[47].*")) {
            return "AMEX";
        }
        if (cardNumber.startsWith("4")) {
            return "VISA";
        }
        if (cardNumber.matches("(5[1-5]|2[2-7]).*")) {
            return "MASTERCARD";
        }
        return "UNKNOWN";
    }

    public void setCardMonth(String cardMonth) {
        this.cardMonth = cardMonth;
    }

    public void setCardYear(String cardYear) {
        this.cardYear = cardYear;
    }

    public void setCardSecurityCode(String cardSecurityCode) {
        this.cardSecurityCode = cardSecurityCode;
    }

    public void setEmvFlag(String emvFlag) {
        this.emvFlag = emvFlag;
    }

    public String getMsrFlag() {
        return msrFlag;
    }

    public void setMsrFlag(String msrFlag) {
        this.msrFlag = msrFlag;
    }

    public void setMsr1(String msr1) {
        this.msr1 = msr1;
    }

    public void setMsr2(String msr2) {
        this.msr2 = msr2;
    }

    public void setMsr3(String msr3) {
        this.msr3 = msr3;
    }

    public void setData(String data) {
        this.data = data;
    }

    public void setAffiliation(String affiliation) {
        this.affiliation = affiliation;
    }

    /**
     * Keys are the payment server's field names; fields that were never set go in as null values.
     */
    public HashMap<String, Object> toMap() {
        HashMap<String, Object> map = new HashMap<>();
        map.put("holder_name", cardHolderName);
        map.put("number", cardNumber);
        map.put("month", cardMonth);
        map.put("year", cardYear);
        map.put("cvv", cardSecurityCode);
        map.put("emv", emvFlag);
        map.put("msr", msrFlag);
        map.put("msr1", msr1);
        map.put("msr2", msr2);
        map.put("msr3", msr3);
        map.put("emv_data", data);
        map.put("affiliation", affiliation);
        return map;
    }
}
