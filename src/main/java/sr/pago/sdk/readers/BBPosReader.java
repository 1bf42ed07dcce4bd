/*
 * Connects BaseReader's payment flow to BBDeviceController: commands go out to the device, and the
 * device's callbacks come back as the listener methods here. startReader must run first, since it
 * creates the controller and starts the location service. A transaction runs startTransaction,
 * then either a swipe result or the chip steps (amount, terminal time, online process), then a CVV
 * prompt for AMEX or month validation. setOnlineProcessResult then passes the decision to the
 * device, and an approved transaction result leads to the payment documents.
 */
package sr.pago.sdk.readers;

import android.content.Context;
import android.content.Intent;

import androidx.annotation.NonNull;

import com.bbpos.bbdevice.BBDeviceController;

import java.util.Hashtable;

import sr.pago.sdk.LocationUpdateService;
import sr.pago.sdk.SrPagoDefinitions;
import sr.pago.sdk.SrPagoTransaction;
import sr.pago.sdk.interfaces.PaymentListener;
import sr.pago.sdk.object.Card;

/**
 * The reader of a BBPOS device: turns the device's callbacks into BaseReader's steps.
 */
public class BBPosReader extends BaseReader implements BBDeviceController.BBDeviceControllerListener {

    /** The terminal time format the device takes. */
    private static final String TERMINAL_TIME_FORMAT = "yyMMddHHmmss";
    private BBDeviceController device;

    public BBPosReader(@NonNull Context context) {
        super(context);
    }

    @NonNull
    @Override
    protected SrPagoDefinitions.Reader getReaderType() {
        return SrPagoDefinitions.Reader.BBPOS;
    }

    @Override
    public void startReader(Context context) {
        super.startReader(context);
        context.startService(new Intent(context, LocationUpdateService.class));
        device = new BBDeviceController(this);
        // The controller answers through onReturnDeviceInfo, which notifies the readerListener.
        device.getDeviceInfo();
    }

    @Override
    public void stopReader() {
        super.stopReader();
        device.cancelCheckCard();
        // Marks the reader disconnected; the location service started in startReader is stopped
        // along with it.
        isReaderConnected = false;
        context.stopService(new Intent(context, LocationUpdateService.class));
    }

    @Override
    public void getReaderInfo() {
        super.getReaderInfo();
        device.getDeviceInfo();
    }

    @Override
    public void resetReader() {
        super.resetReader();
        device.cancelCheckCard();
        // Clears both flags, so a cancelTransaction that follows does not ask for a reversal.
        isReading = false;
        isWaitingForOnlineResult = false;
    }

    @Override
    public void onReturnDeviceInfo(Hashtable<String, String> deviceInfo) {
        handleDeviceInfo(deviceInfo, getReaderType().name());
        // Only these five keys of the device info become metrics; a missing key goes in as null.
        setReadersMetrics(deviceInfo.get("batteryPercentage"), deviceInfo.get("serialNumber"),
                deviceInfo.get("firmwareVersion"), deviceInfo.get("hardwareVersion"), deviceInfo.get("isCharging"));
        if (readerListener != null) {
            readerListener.onReaderConnected();
        }
    }

    @Override
    public void startTransaction(double amount, double tip, String reference, String affiliation, PaymentListener listener, String paymentToken) {
        super.startTransaction(amount, tip, reference, affiliation, listener, paymentToken);
        // Flags from any earlier transaction are reset before the card is checked, so a stale
        // cancel, reversal or PIN mark cannot carry over.
        cancelOperation = false;
        reverseOperation = false;
        pinTransaction = false;
        isReading = true;
        setPaymentStartTime();
        // The metrics total is amount plus tip; 650 and 50 give 700.
        setPaymentMetrics(amount + tip, amount, tip, reference, currencyChars);
        checkCard();
    }

    @Override
    public void checkCard() {
        super.checkCard();
        device.checkCard();
    }

    /**
     * A cancel while the online result is awaited reverses the charge when it is approved.
     */
    @Override
    public void cancelTransaction() {
        super.cancelTransaction();
        cancelOperation = true;
        // Cancelling while the card is still awaited leaves reverseOperation false; cancelling
        // after onRequestOnlineProcess has set isWaitingForOnlineResult makes it true.
        reverseOperation = isWaitingForOnlineResult;
        device.cancelCheckCard();
    }

    @Override
    public void onReturnCheckCardResult(Hashtable<String, String> swipeData) {
        // On the swipe path no amount or terminal time is asked for; the stripe data goes straight
        // to the CVV or months step.
        cardMethod = Card.CardMethod.SWIPE;
        handleMsr(swipeData);
        requestSecurityCodeOrMonths();
    }

    @Override
    public void onRequestSetAmount() {
        super.onRequestSetAmount();
        // The device asking for an amount is taken as the first sign of a chip read, so the method
        // becomes CHIP here.
        cardMethod = Card.CardMethod.CHIP;
        setAmount();
    }

    @Override
    public void setAmount() {
        device.setAmount(getFinalAmount(false));
    }

    @Override
    public void onRequestTerminalTime() {
        super.onRequestTerminalTime();
        // The device needs yyMMddHHmmss, so that format is what the server is asked for.
        requestServerTime(TERMINAL_TIME_FORMAT);
    }

    @Override
    public void setServerTime(String serverTime) {
        super.setServerTime(serverTime);
        device.sendTerminalTime(serverTime);
    }

    @Override
    public void onReturnPinEntryResult() {
        pinTransaction = true;
    }

    @Override
    public void onRequestOnlineProcess(String tlv) {
        onRequestOnlineProcess();
        handleIcc(tlv);
        // Set before the CVV or months step, so a cancel during that prompt already marks the
        // charge for reversal.
        isWaitingForOnlineResult = true;
        requestSecurityCodeOrMonths();
    }

    private void requestSecurityCodeOrMonths() {
        // The brand comes from the number already on the operation's card; AMEX goes to
        // setAmexCvvPopUp, and every other brand, UNKNOWN included, goes to validateMonths.
        if ("AMEX".equals(operation.getCard().getType())) {
            setAmexCvvPopUp();
        } else {
            validateMonths();
        }
    }

    @Override
    protected void setOnlineProcessResult(boolean approved, SrPagoTransaction onlineResult) {
        super.setOnlineProcessResult(approved, onlineResult);
        // The device learns the decision only after BaseReader has handled it.
        device.sendOnlineProcessResult(approved);
    }

    @Override
    public void onReturnBatchData(String tlv) {
        super.onReturnBatchData(tlv);
    }

    @Override
    public void onReturnTransactionResult(boolean approved) {
        // A declined result does nothing here.
        if (approved) {
            validatePaymentDocuments();
        }
    }

    @Override
    public void onError(String error, String message) {
        // Any device error ends the read, sends the error metrics, and is reported through
        // onPaymentError as READER_ERROR with the device's message.
        isReading = false;
        sendErrorMetrics(error, message);
        onPaymentError(SrPagoDefinitions.Error.READER_ERROR, message);
    }
}
