package com.bbpos.bbdevice;

import android.os.Handler;
import android.os.Looper;

import java.util.Hashtable;

/**
 * Stand-in for the BBPOS card-reader device, which can't be had here. decodeTlv decodes BER-TLV
 * for real; the rest is a plain device that calls its listener back on the main thread, for a card
 * that its caller presents with presentSwipe or presentChip.
 */
public class BBDeviceController {

    public interface BBDeviceControllerListener {
        void onReturnDeviceInfo(Hashtable<String, String> deviceInfo);

        void onWaitingForCard();

        /** A swiped card's decoded fields. */
        void onReturnCheckCardResult(Hashtable<String, String> swipeData);

        void onRequestSetAmount();

        void onRequestTerminalTime();

        /** The card holder entered the PIN on the device. */
        void onReturnPinEntryResult();

        void onRequestOnlineProcess(String tlv);

        void onReturnBatchData(String tlv);

        void onReturnTransactionResult(boolean approved);

        void onError(String error, String message);
    }

    private static BBDeviceController instance;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final BBDeviceControllerListener listener;
    private boolean waitingForCard;
    private String tlv;
    private boolean pin;

    public BBDeviceController(BBDeviceControllerListener listener) {
        this.listener = listener;
        instance = this;
    }

    /** The device last connected, where a card is presented. */
    public static BBDeviceController getInstance() {
        return instance;
    }

    /**
     * Tag to upper-case hex value, for multi-byte tags and lengths; the children of constructed
     * tags are listed too. Malformed data throws.
     */
    public static Hashtable<String, String> decodeTlv(String tlv) {
        Hashtable<String, String> result = new Hashtable<>();
        decode(tlv.toUpperCase(), result);
        return result;
    }

    private static void decode(String tlv, Hashtable<String, String> result) {
        int i = 0;
        while (i < tlv.length()) {
            int start = i;
            i += 2;
            if ((hexByte(tlv, start) & 0x1F) == 0x1F) {
                while ((hexByte(tlv, i) & 0x80) != 0) {
                    i += 2;
                }
                i += 2;
            }
            String tag = tlv.substring(start, i);
            int length = hexByte(tlv, i);
            i += 2;
            if (length > 0x80) {
                int digits = (length & 0x7F) * 2;
                length = Integer.parseInt(tlv.substring(i, i + digits), 16);
                i += digits;
            }
            String value = tlv.substring(i, i + length * 2);
            i += length * 2;
            result.put(tag, value);
            if ((hexByte(tag, 0) & 0x20) != 0) {
                decode(value, result);
            }
        }
    }

    private static int hexByte(String hex, int index) {
        return Integer.parseInt(hex.substring(index, index + 2), 16);
    }

    public void getDeviceInfo() {
        Hashtable<String, String> info = new Hashtable<>();
        info.put("batteryPercentage", "100");
        info.put("isCharging", "false");
        info.put("serialNumber", "STANDIN0001");
        info.put("firmwareVersion", "1.0.0");
        info.put("hardwareVersion", "1.0");
        post(() -> listener.onReturnDeviceInfo(info));
    }

    public void checkCard() {
        waitingForCard = true;
        post(listener::onWaitingForCard);
    }

    public void cancelCheckCard() {
        waitingForCard = false;
    }

    /** Swipes a card; ignored unless the device waits for one. */
    public void presentSwipe(Hashtable<String, String> swipeData) {
        if (waitingForCard) {
            waitingForCard = false;
            post(() -> listener.onReturnCheckCardResult(swipeData));
        }
    }

    /** Inserts a chip card with its EMV data; with pin, the card holder enters a PIN. */
    public void presentChip(String tlv, boolean pin) {
        if (waitingForCard) {
            waitingForCard = false;
            try {
                decodeTlv(tlv);
            } catch (RuntimeException ex) {
                post(() -> listener.onError("ICC_READ_ERROR", "The chip could not be read"));
                return;
            }
            this.tlv = tlv;
            this.pin = pin;
            post(listener::onRequestSetAmount);
        }
    }

    public void setAmount(String amount) {
        post(listener::onRequestTerminalTime);
    }

    /** The time in the device's format, yyMMddHHmmss. */
    public void sendTerminalTime(String terminalTime) {
        if (pin) {
            post(listener::onReturnPinEntryResult);
        }
        String data = tlv + "9A03" + terminalTime.substring(0, 6) + "9F2103" + terminalTime.substring(6);
        post(() -> listener.onRequestOnlineProcess(data));
    }

    /** The issuer's answer; the device ends the transaction with its batch data. */
    public void sendOnlineProcessResult(boolean approved) {
        String batch = tlv + "8A02" + (approved ? "3030" : "3035");
        post(() -> listener.onReturnBatchData(batch));
        post(() -> listener.onReturnTransactionResult(approved));
    }

    private void post(Runnable callback) {
        handler.post(callback);
    }
}
