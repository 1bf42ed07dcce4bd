/*
 * Turns a card read into a payment request and reports each step to a PaymentListener, serving as
 * the abstract base for card-reader drivers. A subclass calls prepareTransaction and
 * startTransaction, then fills the Operation's Card through handleMsr, handleIcc or
 * prepareOperation. An optional CVV dialog from setAmexCvvPopUp leads to validateMonths, which
 * either offers installment months to the listener or goes straight to sendPayment. sendPayment
 * checks connectivity and calls PaymentService.makePayment; an approval is handed back to a
 * waiting chip flow through setOnlineProcessResult, while a swiped card goes on to the signature
 * screen, whose static listener ends with onPaymentSuccess. The listener, last status,
 * transaction, documents, error text and metrics map are static, so every reader instance shares
 * them; timestamps taken along the way feed the transaction-time metric.
 */
package sr.pago.sdk.readers;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.PorterDuff;
import android.location.Location;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;

import androidx.annotation.CallSuper;
import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;

import com.bbpos.bbdevice.BBDeviceController;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Locale;

import sr.pago.sdk.LocationUpdateService;
import sr.pago.sdk.R;
import sr.pago.sdk.SrPago;
import sr.pago.sdk.SrPagoDefinitions;
import sr.pago.sdk.SrPagoTransaction;
import sr.pago.sdk.connection.WebServiceListener;
import sr.pago.sdk.definitions.Definitions;
import sr.pago.sdk.insights.NewRelicReport;
import sr.pago.sdk.interfaces.CancelOperationListener;
import sr.pago.sdk.interfaces.OnMonthsListener;
import sr.pago.sdk.interfaces.OnSignatureCompleteListener;
import sr.pago.sdk.interfaces.PaymentListener;
import sr.pago.sdk.interfaces.ReaderListener;
import sr.pago.sdk.interfaces.ServerTimeListener;
import sr.pago.sdk.interfaces.UpdateReaderListener;
import sr.pago.sdk.model.SPResponse;
import sr.pago.sdk.model.SPTransactionDocument;
import sr.pago.sdk.object.Card;
import sr.pago.sdk.object.Global;
import sr.pago.sdk.object.Operation;
import sr.pago.sdk.object.PaymentMonth;
import sr.pago.sdk.object.PaymentPreferences;
import sr.pago.sdk.services.PaymentService;
import sr.pago.sdk.signature.SignatureActivity;
import sr.pago.sdk.utils.InternetCheck;
import sr.pago.sdk.utils.Logger;
import sr.pago.sdk.utils.TlvUtilities;
import sr.pago.sdk.utils.Utilities;

public abstract class BaseReader {

    /**
     * TAG labels debug and warning logs. TAG_INFO labels the info lines that addToStackTrace
     * writes next to each NewRelicReport trace entry.
     */
    private static final String TAG = "BaseReader";
    private static final String TAG_INFO = "SDK-TP";
    /**
     * Static so the static onSignatureCompleteListener can append the signature document to it.
     * prepareTransaction sets it to null, and the listener creates the list on first use.
     */
    protected static List<SPTransactionDocument> documents;
    /**
     * Holds the first item of the last successful makePayment response. openSignature reads its
     * amount and tip, and onPaymentSuccess hands it to the listener.
     */
    protected static SrPagoTransaction srPagoTransaction;
    protected static String errorMessage;
    /**
     * Set when makePayment fails or no connection is found. It is cleared by prepareTransaction
     * and again at the start of each sendPayment that is not cancelled.
     */
    protected static boolean paymentServerErrorEncountered = false;
    /**
     * True only after makePayment succeeds on a payment that is not being reversed. A server error
     * and prepareTransaction set it back to false.
     */
    protected static boolean transactionApproved = false;
    protected Context context;
    protected boolean useCard = false;
    /**
     * Set to true by handleDeviceInfo; no method in this class sets it back to false.
     */
    protected boolean isReaderConnected;
    /**
     * Card and payment data for the current transaction. It is created by prepareTransaction, so
     * handleMsr, handleIcc, prepareOperation and sendPayment all need that call first.
     */
    protected Operation operation;
    /**
     * While true, sendPayment reports its outcome through setOnlineProcessResult.
     * onReturnBatchData and prepareTransaction clear it.
     */
    protected boolean isWaitingForOnlineResult;
    protected boolean isReading = false;
    /**
     * Encrypted values written by the CVV dialog's Accept handler; both start empty. The cv value
     * also becomes the card's security code.
     */
    private String cp;
    private String cv;
    /**
     * When true, validateMonths and sendPayment stop before contacting the server and report
     * TRANSACTION_INTERRUPTED.
     */
    protected boolean cancelOperation = false;
    protected String affiliation;
    protected String reference;
    protected double amount;
    protected double tip;
    /**
     * Static so that the static helpers onUpdateMessage and onPaymentSuccess can reach it. Each
     * startTransaction replaces it, so the most recent transaction on any reader receives every
     * callback.
     */
    protected static PaymentListener paymentListener;
    protected ReaderListener readerListener;
    /**
     * Passed as-is to PaymentService.makePayment.
     */
    public HashMap<String, Object> additionalData;
    /**
     * Static, and overwritten by each constructor call. Its value is passed to Utilities.encrypt
     * when the CVV is stored.
     */
    private static boolean isInDebugMode;
    /**
     * When true, a payment the server approves is refunded at once through reverseOperation
     * instead of being reported as approved.
     */
    protected boolean reverseOperation;
    /**
     * The options last offered to the listener. onMonthsSelected looks up the chosen commission
     * here and then clears the list.
     */
    private ArrayList<PaymentMonth> availableMonths;
    protected String currencyChars = "";
    /**
     * Set when the CVV dialog is shown and reset by startTransaction. It chooses which formula
     * getTransactionTimeSpent uses.
     */
    private boolean cvvRequested;
    /**
     * Installment count chosen through onMonthsSelected. It stays 0 when no choice is made and is
     * sent to makePayment as a string.
     */
    private int months = 0;
    private static SrPagoDefinitions.Status lastKnownStatus;
    /**
     * Stored by startTransaction and passed as the last argument to makePayment.
     */
    private String paymentToken;

    /**
     * Keeps the context used for dialogs, system services, string resources and starting the
     * signature activity. Both CVV holders begin empty.
     */
    public BaseReader(@NonNull Context context) {
        isInDebugMode = Global.isInDebugMode(context);
        this.context = context;
        cp = Definitions.EMPTY();
        cv = Definitions.EMPTY();
    }

    @CallSuper
    public void startReader(Context context) {
        Logger.logDebug(TAG, "startReader() called with: context = [" + context + "]");
        addToStackTrace("startReader");
    }

    @CallSuper
    public void stopReader() {
        Logger.logDebug(TAG, "stopReader() called");
        addToStackTrace("stopReader");
    }

    @CallSuper
    public void getReaderInfo() {
        Logger.logDebug(TAG, "getReaderInfo() called with: isReading = [" + isReading + "], isWaitingForOnlineResult = [" + isWaitingForOnlineResult + "]");
        addToStackTrace("getReaderInfo isReading: " + isReading + ", isWaitingForOnlineResult: " + isWaitingForOnlineResult);
    }

    /**
     * Reports the flag that handleDeviceInfo sets.
     */
    @CallSuper
    public boolean isReaderConnected() {
        Logger.logDebug(TAG, "isReaderConnected() returned: " + isReaderConnected);
        return isReaderConnected;
    }

    @CallSuper
    public void resetReader() {
        Logger.logDebug(TAG, "resetReader() called");
        addToStackTrace("resetReader");
    }

    /**
     * It is final, so every reader reports the same flag. A finished payment or an error, a failed
     * chip-name decode, and subclasses clear it.
     */
    @CallSuper
    public final boolean isReading() {
        Logger.logDebug(TAG, "isReading() returned: " + isReading);
        return isReading;
    }

    /**
     * Subclasses pass the parsed device info here. Receiving it is the only step in this class
     * that marks the reader as connected.
     */
    @CallSuper
    protected void handleDeviceInfo(Hashtable<String, String> deviceInfoData, String type) {
        Logger.logDebug(TAG, "handleDeviceInfo() called with: deviceInfoData = [" + deviceInfoData + "], type = [" + type + "]");
        addToStackTrace("handleDeviceInfo");
        isReaderConnected = true;
    }

    /**
     * Resets per-transaction state. The static flags are shared by every reader instance, so
     * preparing one resets them for all. A new Operation replaces any card read before.
     * The documents of an earlier transaction are dropped.
     */
    @CallSuper
    public void prepareTransaction() {
        Logger.logDebug(TAG, "prepareTransaction() called");
        addToStackTrace("prepareTransaction");
        operation = new Operation(context);
        paymentServerErrorEncountered = false;
        transactionApproved = false;
        isWaitingForOnlineResult = false;
        isPinExceeded = false;
        documents = null;
    }

    /**
     * Stores the inputs that the card handlers, getFinalAmount and sendPayment read later. It does
     * not create the Operation, so prepareTransaction must come first. Resetting cvvRequested
     * keeps an earlier transaction's CVV dialog out of this transaction's timing.
     */
    @CallSuper
    public void startTransaction(double amount, double tip, String reference, String affiliation, PaymentListener listener, String paymentToken) {
        Logger.logDebug(TAG, "startTransaction() called with: amount = [" + amount + "], tip = [" + tip + "], reference = [" + reference + "], affiliation = [" + affiliation + "], listener = [" + listener + "]");
        addToStackTrace("startTransaction");
        this.affiliation = affiliation;
        this.reference = reference;
        this.amount = amount;
        this.tip = tip;
        this.paymentToken = paymentToken;
        cvvRequested = false;
        paymentListener = listener;
    }

    @CallSuper
    public void cancelTransaction() {
        Logger.logDebug(TAG, "cancelTransaction() called");
        addToStackTrace("cancelTransaction");
    }

    @CallSuper
    public void checkCard() {
        Logger.logDebug(TAG, "checkCard() called");
        addToStackTrace("checkCard");
    }

    @CallSuper
    public void onWaitingForCard() {
        Logger.logDebug(TAG, "onWaitingForCard() called");
        addToStackTrace("onWaitingForCard");
    }

    /**
     * Empty hooks that readers needing these events can override.
     */
    public void onReturnCheckCardResult() {
        // Do Nothing
    }

    /**
     * Sends the status to the listener so it can follow the reader's progress.
     */
    @CallSuper
    public void onRequestTerminalTime() {
        Logger.logDebug(TAG, "onRequestTerminalTime() called");
        addToStackTrace("onRequestTerminalTime");
        onUpdateMessage(SrPagoDefinitions.Status.ON_REQUEST_TERMINAL_TIME);
    }

    /**
     * Receives the time string that requestServerTime builds in the caller's pattern. It comes
     * from the server clock, or from the device clock if that request fails.
     */
    @CallSuper
    public void setServerTime(String serverTime) {
        Logger.logDebug(TAG, "setServerTime() called with: serverTime = [" + serverTime + "]");
        addToStackTrace("setServerTime: " + serverTime);
    }

    @CallSuper
    public void onRequestSetAmount() {
        Logger.logDebug(TAG, "onRequestSetAmount() called");
        addToStackTrace("onRequestSetAmount");
        onUpdateMessage(SrPagoDefinitions.Status.ON_REQUEST_SET_AMOUNT);
    }

    public void setAmount() {
        // Do Nothing
    }

    public void onRequestSelectApplication() {
        // Do Nothing
    }

    public void selectApplication() {
        // Do Nothing
    }

    /**
     * Fills the Card from a swipe: the name, the masked number and the three encrypted tracks,
     * with MSR flag TRUE and EMV flag FALSE. That MSR flag later sends the card to the signature
     * flow in sendPayment. The card holder name key must be present, because its value is trimmed
     * directly.
     */
    @CallSuper
    protected void handleMsr(Hashtable<String, String> info) {
        Logger.logDebug(TAG, "handleMsr() called with: info = [" + info + "]");
        addToStackTrace("handleMsr");
        operation.getCard().setCardHolderName(info.get(Definitions.CARD_HOLDER_NAME()).trim());
        operation.getCard().setCardNumber(info.get(Definitions.MASKED_PAN()));
        operation.getCard().setEmvFlag(Definitions.FALSE());
        operation.getCard().setMsrFlag(Definitions.TRUE());
        operation.getCard().setAffiliation(affiliation);
        operation.getCard().setMsr1(info.get(Definitions.ENC_TRACK_1()));
        operation.getCard().setMsr2(info.get(Definitions.ENC_TRACK_2()));
        operation.getCard().setMsr3(info.get(Definitions.ENC_TRACK_3()));
        operation.setAmount(String.valueOf(amount));
        operation.setReference(reference);
    }

    /**
     * Fills the Card from chip TLV data. The raw TLV string is kept as card data and the swipe
     * tracks are cleared. It always returns true.
     */
    @CallSuper
    protected boolean handleIcc(String tlv) {
        Logger.logDebug(TAG, "handleIcc() called with: tlv = [" + tlv + "]");
        addToStackTrace("handleIcc");
        operation.getCard().setData(tlv);
        // Produces a table from tag to hex value, which the lookups below read by tag.
        Hashtable<String, String> info = BBDeviceController.decodeTlv(tlv);
        String stringName = Definitions.EMPTY();
        // The name is hex-decoded to ASCII, the Definitions.EOF() text is removed and the result
        // is trimmed. Any exception leaves an empty name and sets isReading to false.
        try {
            stringName = TlvUtilities.hexToAscii(info.get(Definitions._5F20()));
            stringName = stringName.replace(Definitions.EOF(), Definitions.EMPTY());
            stringName = stringName.trim();
        } catch (Exception ex) {
            isReading = false;
            stringName = Definitions.EMPTY();
        }
        // The expiry is taken from the first of three sources whose value has at least four
        // characters. In each one the first two characters become the year and the next two the
        // month. If no source qualifies, month and year are left untouched.
        if (info.get(Definitions._5F24()) != null && info.get(Definitions._5F24()).length() >= 4) {
            operation.getCard().setCardMonth(info.get(Definitions._5F24()).substring(2, 4));
            operation.getCard().setCardYear(info.get(Definitions._5F24()).substring(0, 2));
        } else if (info.get("59") != null && info.get("59").length() >= 4) {
            operation.getCard().setCardMonth(info.get("59").substring(2, 4));
            operation.getCard().setCardYear(info.get("59").substring(0, 2));
        } else if (info.get("57") != null && info.get("57").length() >= 4) {
            String expiration = info.get("57");
            expiration = expiration.substring(expiration.indexOf("D") + 1, expiration.indexOf("D") + 5);
            operation.getCard().setCardMonth(expiration.substring(2, 4));
            operation.getCard().setCardYear(expiration.substring(0, 2));
        }
        operation.getCard().setCardHolderName(stringName);
        // The number normally comes from the masked-PAN key. The fallbacks, tag 5A and then the
        // characters before 'D' in tag 57, run only when the preceding call throws.
        try {
            operation.getCard().setCardNumber(info.get(Definitions.MASKED_PAN()));
        } catch (NullPointerException ex) {
            try {
                operation.getCard().setCardNumber(info.get("5A"));
            } catch (Exception ex2) {
                String cardNo = info.get("57");
                cardNo = cardNo.substring(0, cardNo.indexOf("D"));
                operation.getCard().setCardNumber(cardNo);
            }
        }
        // These flags mark the card as chip-read. sendPayment therefore does not start the swipe
        // signature flow for it unless the chip path is still waiting.
        operation.getCard().setEmvFlag(Definitions.TRUE());
        operation.getCard().setMsrFlag(Definitions.FALSE());
        operation.getCard().setMsr1(Definitions.EMPTY());
        operation.getCard().setMsr2(Definitions.EMPTY());
        operation.getCard().setMsr3(Definitions.EMPTY());
        operation.getCard().setAffiliation(affiliation);
        operation.setReference(reference);
        operation.setAmount(String.valueOf(amount));
        return true;
    }

    public void onRequestPinEntry() {
        // Do Nothing
    }

    public void onReturnPinEntryResult() {
        // Do Nothing
    }

    @CallSuper
    public void onRequestOnlineProcess() {
        Logger.logDebug(TAG, "onRequestOnlineProcess() called");
        addToStackTrace("onRequestOnlineProcess");
    }

    /**
     * sendPayment calls this with true and the transaction on approval. On a reversal it passes
     * false and the transaction; on an error or missing connection it passes false and null.
     */
    @CallSuper
    protected void setOnlineProcessResult(boolean approved, SrPagoTransaction onlineResult) {
        Logger.logDebug(TAG, "setOnlineProcessResult() called with: approved = [" + approved + "], onlineResult = [" + onlineResult + "]");
        addToStackTrace("setOnlineProcessResult: " + approved);
    }

    /**
     * Clearing the wait flag means any later sendPayment outcome no longer goes through
     * setOnlineProcessResult.
     */
    @CallSuper
    protected void onReturnBatchData(String tlv) {
        Logger.logDebug(TAG, "onReturnBatchData() called with: tlv = [" + tlv + "]");
        addToStackTrace("onReturnBatchData");
        isWaitingForOnlineResult = false;
    }

    public void onReturnTransactionResult() {
        // Do Nothing
    }

    public void onError() {
        // Do Nothing
    }

    public void onReturnReversalData() {
        // Do Nothing
    }

    /**
     * Only logs; a reader that supports energy modes overrides it.
     */
    @CallSuper
    public void setEnergyMode(SrPagoDefinitions.EnergyMode energyMode) {
        Logger.logDebug(TAG, "setEnergyMode() called with: energyMode = [" + energyMode + "]");
        // Do Nothing
    }

    public void updateReader(String fileName, String filePath, UpdateReaderListener listener) {
        Logger.logDebug(TAG, "updateReader() called with: fileName = [" + fileName + "], filePath = [" + filePath + "], listener = [" + listener + "]");
        // Do Nothing
    }

    public void startAutoconfig() {
        Logger.logDebug(TAG, "startAutoconfig() called");
        // Do Nothing
    }

    public void cancelAutoconfig() {
        Logger.logDebug(TAG, "cancelAutoconfig() called");
        // Do Nothing
    }

    public ReaderListener getReaderListener() {
        return readerListener;
    }

    public void setReaderListener(ReaderListener readerListener) {
        this.readerListener = readerListener;
    }

    public void setAdditionalData(HashMap<String, Object> additionalData) {
        this.additionalData = additionalData;
    }

    /**
     * Fills the Card from values a reader has already split into named keys, as an alternative to
     * handleMsr and handleIcc. A missing key stores null in the matching Card field. Affiliation,
     * amount and reference come from startTransaction.
     */
    protected final void prepareOperation(Hashtable<String, String> values) {
        Logger.logDebug(TAG, "prepareOperation() with: values = [" + values + "]");
        operation.getCard().setData(values.get("emv_tlv"));
        operation.getCard().setCardHolderName(values.get("emv_name"));
        operation.getCard().setCardMonth(values.get("emv_month"));
        operation.getCard().setCardYear(values.get("emv_year"));
        operation.getCard().setCardNumber(values.get("emv_card_number"));
        operation.getCard().setEmvFlag(values.get("emv_flag"));
        operation.getCard().setMsrFlag(values.get("msr_flag"));
        operation.getCard().setMsr1(values.get("emv_track1"));
        operation.getCard().setMsr2(values.get("emv_track2"));
        operation.getCard().setMsr3(values.get("emv_track3"));
        operation.getCard().setAffiliation(affiliation);
        operation.setAmount(String.valueOf(amount));
        operation.setReference(reference);
    }

    /**
     * Shows a modal CVV dialog that back presses and outside touches cannot dismiss. Accept is
     * enabled only when exactly four characters are entered. context must be an AppCompatActivity,
     * because its layout inflater is cast from it.
     */
    protected void setAmexCvvPopUp() {
        Logger.logDebug(TAG, "setAmexCvvPopUp() called");
        addToStackTrace("setAmexCvvPopUp");
        onUpdateMessage(SrPagoDefinitions.Status.ON_CVV_REQUEST);
        LayoutInflater inflater = ((AppCompatActivity) context).getLayoutInflater();
        @SuppressLint("InflateParams") View container = inflater.inflate(R.layout.view_amex_pop_up, null);
        final EditText txtCv = container.findViewById(R.id.txt_cv);

        txtCv.getBackground().setColorFilter(context.getResources().getColor(android.R.color.black), PorterDuff.Mode.SRC_ATOP);
        txtCv.setTextColor(context.getResources().getColor(android.R.color.black));
        AlertDialog.Builder builder = new AlertDialog.Builder(context)
                .setMessage(Definitions.WRITE_CVV())
                .setView(container)
                .setCancelable(false)
                .setPositiveButton(Definitions.ACCEPT(), new DialogInterface.OnClickListener() {

                    public void onClick(DialogInterface dialog, int whichButton) {
                        // Records the authorization time that getTransactionTimeSpent subtracts
                        // from the CVV request time.
                        setCIVAuthTime();
                        onUpdateMessage(SrPagoDefinitions.Status.ON_CVV_PROCESSING);
                        try {
                            dialog.dismiss();
                            onUpdateMessage(SrPagoDefinitions.Status.ON_CARD_STARTED);
                            if (txtCv != null) {
                                InputMethodManager imm = (InputMethodManager) context
                                        .getSystemService(Context.INPUT_METHOD_SERVICE);
                                imm.hideSoftInputFromWindow(txtCv.getWindowToken(),
                                        0);
                            }

                            // cp receives an encrypted fixed value and cv receives the encrypted
                            // text the user typed. Both are encrypted with the static debug flag.
                            cp = Utilities.encrypt(Definitions._00000().getBytes(),
                                    isInDebugMode);

                            cv = Utilities.encrypt(txtCv
                                            .getText().toString().getBytes(),
                                    isInDebugMode);
                            operation.getCard().setCardSecurityCode(cv);
                            // validateMonths runs 1400 ms later, through a Handler created on the
                            // thread that runs this click handler.
                            new Handler().postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    validateMonths();
                                }
                            }, 1400);

                        } catch (Exception ex) {
                            Logger.logError(ex);
                        }
                    }
                })
                .setNegativeButton(Definitions.CANCEL(),
                        new DialogInterface.OnClickListener() {

                            // Cancelling hides the keyboard and reports ON_TRANSACTION_CANCELED.
                            // No months check or payment follows.
                            public void onClick(DialogInterface dialog,
                                                int whichButton) {
                                if (txtCv != null) {
                                    InputMethodManager imm = (InputMethodManager) context
                                            .getSystemService(Context.INPUT_METHOD_SERVICE);
                                    imm.hideSoftInputFromWindow(txtCv.getWindowToken(),
                                            0);
                                }
                                onUpdateMessage(SrPagoDefinitions.Status.ON_TRANSACTION_CANCELED);
                                dialog.dismiss();

                            }
                        });
        // The flag and request time are set just before the dialog is shown.
        // getTransactionTimeSpent can then leave out the time the user spends in the dialog.
        cvvRequested = true;
        setCIVRequestTime();
        AlertDialog alertDialog = builder.show();

        // The button exists only after show(), so it is disabled after the dialog appears and
        // re-enabled by the watcher.
        final Button btnPositive = alertDialog.getButton(AlertDialog.BUTTON_POSITIVE);
        btnPositive.setEnabled(false);

        TextWatcher textWatcher = new TextWatcher() {
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            public void afterTextChanged(Editable s) {
                // Re-checked after each edit: "123" keeps Accept disabled, "1234" enables it, and
                // a fifth character disables it again.
                btnPositive.setEnabled(txtCv.length() == 4);
            }
        };
        txtCv.addTextChangedListener(textWatcher);

    }

    /**
     * Decides whether installment months are offered. If preferences allow MSI and the operation
     * was not cancelled, the server is asked with the first six characters of the card number and
     * the total with separator. The card number must therefore have at least six characters.
     * Without MSI it takes the MSI timestamp and goes straight to sendPayment.
     */
    protected void validateMonths() {
        Logger.logDebug(TAG, "validateMonths() called");
        addToStackTrace("validateMonths");
        if (PaymentPreferences.getInstance(context).isMSIPossible()) {
            if (!cancelOperation) {
                PaymentService.validateMonths(context, new OnMonthsListener() {

                    @Override
                    public void onSuccess(ArrayList<PaymentMonth> months) {
                        Logger.logDebug(TAG, "OnMonthsListener.onSuccess() called with: months = [" + months + "]");
                        // Every option gets the same raw total. For example, amount 100 and tip 10
                        // give getFinalAmount "110.00", which parses to 110.0.
                        if (months.size() > 0) {
                            for (int i = 0; i < months.size(); i++) {
                                months.get(i).setRaw(Double.parseDouble(getFinalAmount(true)));
                            }
                            requestMonths(months);
                        } else {
                            // Without options, the MSI timestamp is taken here.
                            timeAtMSIRequest = System.currentTimeMillis();
                            sendPayment();
                        }
                    }

                    // Both error callbacks record the failure in the shared metrics map, send it,
                    // and report through onPaymentError. This overload uses the error's enum name
                    // as the message.
                    @Override
                    public void onError(SrPagoDefinitions.Error error) {
                        Logger.logDebug(TAG, "OnMonthsListener.onError() called with: error = [" + error + "]");
                        NewRelicReport.addToStackTrace( "OnMonthsListener.onError");
                        newRelicReport.put("status", error.name());
                        newRelicReport.put("makePaymentFailReason", error.toString());
                        NewRelicReport.sendRestReport(context, NewRelicReport.EventType.Transactions, newRelicReport);
                        onPaymentError(error, error.name());
                    }

                    @Override
                    public void onError(String error,
                                        SrPagoDefinitions.Error errorCode) {
                        Logger.logDebug(TAG, "OnMonthsListener.onError() called with: error = [" + error + "], errorCode = [" + errorCode + "]");
                        NewRelicReport.addToStackTrace( "OnMonthsListener.onError");
                        newRelicReport.put("status", errorCode.name());
                        newRelicReport.put("makePaymentFailReason", error);
                        NewRelicReport.sendRestReport(context, NewRelicReport.EventType.Transactions, newRelicReport);
                        onPaymentError(errorCode, error);
                    }
                }, operation.getCard().getCardNumber().substring(0, 6), getFinalAmount(true));
            } else {
                // The cancel path sends an interrupted status to metrics and to the listener
                // without any server call.
                newRelicReport.put("status", "TRANSACTION_INTERRUPTED");
                newRelicReport.put("makePaymentFailReason", context.getString(R.string.transaction_interrupted));
                NewRelicReport.sendRestReport(context, NewRelicReport.EventType.Transactions, newRelicReport);
                onPaymentError(SrPagoDefinitions.Error.TRANSACTION_INTERRUPTED, context.getString(R.string.transaction_interrupted));
            }
        } else {
            // The MSI timestamp is still taken, because getTransactionTimeSpent subtracts the
            // start times from it.
            timeAtMSIRequest = System.currentTimeMillis();
            sendPayment();
        }
    }

    /**
     * Hands the options to the listener and pauses the flow until the app calls onMonthsSelected.
     * The MSI timestamp is taken after the listener returns.
     */
    private void requestMonths(ArrayList<PaymentMonth> availableMonths) {
        Logger.logDebug(TAG, "requestMonths() called with: availableMonths = " + availableMonths);
        addToStackTrace("requestMonths:" + availableMonths);
        this.availableMonths = availableMonths;
        onUpdateMessage(SrPagoDefinitions.Status.ON_REQUEST_MONTHS);
        paymentListener.onPaymentSelectMonths(availableMonths);
        timeAtMSIRequest = System.currentTimeMillis();
    }

    /**
     * Called by the app with the user's choice. If the value matches an offered option, its
     * commission goes into the metrics; otherwise no commission is recorded. It always continues
     * to sendPayment.
     */
    public void onMonthsSelected(int months) {
        Logger.logDebug(TAG, "onMonthsSelected() called with: months = [" + months + "]");
        addToStackTrace("onMonthsSelected: " + months);
        this.months = months;
        newRelicReport.put("msi", months);
        newRelicReport.put("cardType", operation.getCard().getType());
        if (availableMonths != null && availableMonths.size() > 0) {
            for (int i = 0; i < availableMonths.size(); i++) {
                PaymentMonth month = availableMonths.get(i);
                if (month.getMonths() == months) {
                    newRelicReport.put("commission", (float) month.getCommission());
                    break;
                }
            }
            availableMonths = null;
        }
        sendPayment();
    }

    public final int getMonths() {
        return months;
    }

    protected void sendPayment() {
        Logger.logDebug(TAG, "sendPayment() called with: paymentListener = [" + paymentListener + "]");
        addToStackTrace("sendPayment");
        // Server time for the metric is counted from this point.
        timeAtSendPayment = System.currentTimeMillis();
        if (!cancelOperation) {
            paymentServerErrorEncountered = false;
            // The consumer receives whether a connection is available. The payment call runs only
            // when it is true.
            new InternetCheck(new InternetCheck.Consumer() {
                @Override
                public void accept(Boolean internet) {
                    if (internet) {
                        PaymentService.makePayment(context, new WebServiceListener<SrPagoTransaction>() {
                            @Override
                            public void onSuccess(int code,
                                                  final SPResponse<SrPagoTransaction> response,
                                                  int webService) {
                                Logger.logDebug(TAG, "sendPayment.onSuccess() called with: code = [" + code + "], response = [" + response + "], webService = [" + webService + "]");
                                NewRelicReport.addToStackTrace("sendPayment.onSuccess: " + code);
                                // Only the first item of the response is used, so the response
                                // must contain at least one item.
                                srPagoTransaction = response.getItems().get(0);
                                // For a reversal, a waiting chip flow is told the payment failed,
                                // and the approved transaction is refunded by its id. isReading
                                // and transactionApproved are not changed on this path.
                                if (reverseOperation) {
                                    if (isWaitingForOnlineResult) {
                                        setOnlineProcessResult(false, srPagoTransaction);
                                    }
                                    reverseOperation(srPagoTransaction.getTransactionId());
                                } else {
                                    isReading = false;
                                    transactionApproved = true;
                                    // A waiting chip flow finishes through setOnlineProcessResult.
                                    // Otherwise only a card whose MSR flag is TRUE goes on to
                                    // validatePaymentDocuments here.
                                    if (isWaitingForOnlineResult) {
                                        setOnlineProcessResult(true, srPagoTransaction);
                                    } else {
                                        if (operation.getCard().getMsrFlag()
                                                .equals(Definitions.TRUE())) {
                                            validatePaymentDocuments();
                                        }
                                    }
                                }
                            }

                            @Override
                            public void onError(int code,
                                                final SPResponse response,
                                                int webService) {
                                Logger.logDebug(TAG, "sendPayment.onError() called with: code = [" + code + "], response = [" + response + "], webService = [" + webService + "]");
                                transactionApproved = false;
                                try {
                                    NewRelicReport.addToStackTrace("sendPayment.onError ->  code: " + code + " error: " + response.getError());
                                } catch (NullPointerException ex) {
                                    NewRelicReport.addToStackTrace("sendPayment.onError: " + code);
                                }
                                paymentServerErrorEncountered = true;
                                isReading = false;
                                if (isWaitingForOnlineResult) {
                                    setOnlineProcessResult(false, null);
                                }
                                // The status is the server's error text, or "ERROR " plus the code
                                // when the response has none. For example, code 500 with a null
                                // response gives "ERROR 500".
                                newRelicReport.put("status", response != null && response.getError() != null ? response.getError().toString() : "ERROR " + code);
                                newRelicReport.put("makePaymentFailReason", response != null ? response.getMessage() : null);
                                NewRelicReport.sendRestReport(context, NewRelicReport.EventType.Transactions, newRelicReport);
                                // After metrics are sent, the listener receives the error 1000 ms
                                // later. SERVER_ERROR is used when the response is null.
                                new Handler().postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        onPaymentError(response != null ? response.getError() : SrPagoDefinitions.Error.SERVER_ERROR,
                                                response != null ? response.getMessage() : null);
                                    }
                                }, 1000);
                            }

                        }, getFinalAmount(true), String.valueOf(tip), reference, operation.getCard(), String.valueOf(months), pinTransaction, currencyChars, additionalData, paymentToken);
                    } else {
                        // With no connection, the steps match the server-error path, but the
                        // listener gets NO_INTERNET and its localized message.
                        NewRelicReport.addToStackTrace("sendPayment: No internet");
                        paymentServerErrorEncountered = true;
                        isReading = false;
                        if (isWaitingForOnlineResult) {
                            setOnlineProcessResult(false, null);
                        }
                        newRelicReport.put("status", "NO_INTERNET");
                        newRelicReport.put("makePaymentFailReason", context.getString(R.string.error_no_internet));
                        NewRelicReport.sendRestReport(context, NewRelicReport.EventType.Transactions, newRelicReport);
                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                onPaymentError(SrPagoDefinitions.Error.NO_INTERNET, context.getString(R.string.error_no_internet));
                            }
                        }, 1000);
                    }
                }
            });
        } else {
            // Reached when cancelOperation is true; it mirrors the interrupted path in
            // validateMonths.
            newRelicReport.put("status", "TRANSACTION_INTERRUPTED");
            newRelicReport.put("makePaymentFailReason", context.getString(R.string.transaction_interrupted));
            NewRelicReport.sendRestReport(context, NewRelicReport.EventType.Transactions, newRelicReport);
            onPaymentError(SrPagoDefinitions.Error.TRANSACTION_INTERRUPTED, context.getString(R.string.transaction_interrupted));
        }
    }

    /**
     * Without a PIN, the signature screen opens and the static listener completes the payment when
     * that screen calls it. With a PIN, the listener is called with an empty string, which adds no
     * document and reports success at once. Success metrics are sent in both cases, right after
     * either path starts.
     */
    protected void validatePaymentDocuments() {
        Logger.logDebug(TAG, "validatePaymentDocuments() called");
        addToStackTrace("validatePaymentDocuments -> overridden");
        if (!pinTransaction) {
            onUpdateMessage(SrPagoDefinitions.Status.ON_REQUEST_SIGNATURE);
            openSignature();
        } else {
            onSignatureCompleteListener.onSignatureProcessComplete("");
        }
        sendSuccessMetrics();
    }

    /**
     * Requests a refund of the given transaction. A successful refund is only logged, so the
     * listener gets no success callback. A failed refund reaches the listener through
     * onPaymentError.
     */
    protected void reverseOperation(String transactionId) {
        Logger.logDebug(TAG, "reverseOperation() called with: transactionId = [" + transactionId + "]");
        addToStackTrace("reverseOperation: " + transactionId);
        SrPago.getInstance().makeRefund(context, transactionId, new CancelOperationListener() {
            @Override
            public void onSuccess() {
                Logger.logDebug(TAG, "onSuccess() called");
            }

            @Override
            public void onError(SrPagoDefinitions.Error error) {
                Logger.logDebug(TAG, "onError() called with: error = [" + error + "]");
                NewRelicReport.addToStackTrace( "CancelOperationListener.onError: " + error);
                onPaymentError(error, error.name());
            }

            @Override
            public void onError(String error, SrPagoDefinitions.Error errorCode) {
                Logger.logDebug(TAG, "onError() called with: error = [" + error + "], errorCode = [" + errorCode + "]");
                NewRelicReport.addToStackTrace( "CancelOperationListener.onError: " + error);
                onPaymentError(errorCode, error);
            }
        });
    }

    /**
     * Starts the signature activity with the transaction token, the external id and the amount.
     * The tip is added only when it is positive. Extra attributes from the listener are merged in.
     * Nothing happens when context is null.
     */
    private void openSignature() {
        Logger.logDebug(TAG, "openSignature() called");
        addToStackTrace("openSignature");
        if (context != null) {
            Intent intent = new Intent(context, SignatureActivity.class);
            intent.putExtra("SIGNATURE_FOR_PAYMENT", true);
            intent.putExtra("SIGNATURE_TRANSACTION_TOKEN_KEY", Global.getStringKey(context, "transactionToken"));
            intent.putExtra("SIGNATURE_TRANSACTION_EXT_KEY", Global.getStringKey(context, "externalTransaction"));
            intent.putExtra("SIGNATURE_TRANSACTION_AMOUNT_KEY", String.valueOf(srPagoTransaction.getAmount()));
            if (srPagoTransaction.getTip() > 0) {
                intent.putExtra("SIGNATURE_TRANSACTION_TIP_KEY", String.valueOf(srPagoTransaction.getTip()));
            }
            Bundle bundle = paymentListener.getSignatureViewCustomAttributes();
            if (bundle != null) {
                intent.putExtras(bundle);
            }
            context.startActivity(intent);
        }
    }

    /**
     * Static so that the signature activity can call it without a reader reference. A non-empty
     * Base64 image is stored as a document of type 5. Success is reported whether or not a
     * document was added.
     */
    public static OnSignatureCompleteListener onSignatureCompleteListener = new OnSignatureCompleteListener() {
        @Override
        public void onSignatureProcessComplete(String signatureBase64) {
            Logger.logDebug(TAG, "onSignatureProcessComplete() with: signatureBase64 = [" + signatureBase64 + "]");
            if (signatureBase64 != null && !signatureBase64.isEmpty()) {
                onUpdateMessage(SrPagoDefinitions.Status.ON_SIGNATURE_COMPLETE);
                SPTransactionDocument signatureDocument = new SPTransactionDocument();
                signatureDocument.setType(5);
                signatureDocument.setDocumentDescription("Digital Signature");
                signatureDocument.setImage(signatureBase64);
                if (documents == null) {
                    documents = new ArrayList<>();
                }
                documents.add(signatureDocument);
            }
            onPaymentSuccess();
        }
    };

    /**
     * Formats amount plus tip with two decimals and '.' as separator. For example, 100 and 15.5
     * give "115.50", or "11550" without the separator. Because the pattern is "#.00", totals below
     * 1 have no leading digit: 0.5 gives ".50".
     */
    protected String getFinalAmount(boolean withSeparator) {

        double total = amount + tip;
        DecimalFormatSymbols symbols = new DecimalFormatSymbols();
        symbols.setDecimalSeparator('.');
        symbols.setGroupingSeparator(',');
        DecimalFormat df = new DecimalFormat("#.00");
        df.setDecimalFormatSymbols(symbols);
        String formattedAmount = df.format(total);
        if (!withSeparator) {
            formattedAmount = formattedAmount.replace(".", "");
        }
        return formattedAmount;
    }

    /**
     * Asks the server for its time as yyyyMMddHHmmss and passes it to setServerTime in the
     * caller's pattern. If the answer cannot be parsed or the request fails, the device clock is
     * formatted instead. A parsed date is also stored for NewRelicReport.
     */
    protected void requestServerTime(final String format) {
        Logger.logDebug(TAG, "requestServerTime() with: format = [" + format + "]");
        PaymentService.getServerTime(context, new ServerTimeListener() {
            @Override
            public void onSuccess(String time) {
                Logger.logWarning(TAG, "onSuccess");

                SimpleDateFormat formatter = new SimpleDateFormat("yyyyMMddHHmmss", Locale.US);
                try {
                    Date date = formatter.parse(time);
                    NewRelicReport.setServerDate(date);
                    setServerTime(new SimpleDateFormat(format, Locale.US).format(date));
                } catch (ParseException e) {
                    e.printStackTrace();
                    setServerTime(new SimpleDateFormat(format, Locale.US).format(Calendar.getInstance().getTime()));
                }
            }

            @Override
            public void onError(SrPagoDefinitions.Error error) {
                Logger.logWarning(TAG, "onError");
                setServerTime(new SimpleDateFormat(format, Locale.US).format(Calendar.getInstance().getTime()));
            }

            @Override
            public void onError(String error, SrPagoDefinitions.Error errorCode) {
                Logger.logWarning(TAG, "onError");
                setServerTime(new SimpleDateFormat(format, Locale.US).format(Calendar.getInstance().getTime()));
            }
        });
    }

    /**
     * Values below 10 go through the Definitions.FORMATTED_NUMBER() pattern; larger values are
     * plain decimal strings.
     */
    private String getFormattedNumber(int number) {
        Logger.logDebug(TAG, "getFormattedNumber");
        if (number < 10) {
            return String.format(Definitions.FORMATTED_NUMBER(), number);
        }
        return String.valueOf(number);
    }

    /**
     * Keeps the last two characters, so 2031 gives "31". The value must have at least two
     * characters, or substring throws.
     */
    private String getFormattedYear(int year) {
        Logger.logDebug(TAG, "getFormattedYear");
        return String.valueOf(year).substring(String.valueOf(year).length() - 2);
    }

    public SrPagoDefinitions.Status getLastKnownStatus() {
        return lastKnownStatus;
    }

    public List<SPTransactionDocument> getDocuments() {
        return documents;
    }

    public SrPagoTransaction getSrPagoTransaction() {
        return srPagoTransaction;
    }

    public String getErrorMessage() {
        return errorMessage;
    }

    /**
     * The status is stored even when no listener is set, so getLastKnownStatus still reflects it.
     */
    protected static void onUpdateMessage(SrPagoDefinitions.Status status) {
        lastKnownStatus = status;
        if (paymentListener != null) {
            paymentListener.onUpdateMessage(status);
        }
    }

    /**
     * Stores the message for getErrorMessage and the error status for getLastKnownStatus before
     * notifying the listener.
     */
    protected void onPaymentError(SrPagoDefinitions.Error error, String message) {
        lastKnownStatus = SrPagoDefinitions.Status.ON_PAYMENT_ERROR;
        errorMessage = message;
        if (paymentListener != null) {
            paymentListener.onPaymentError(error, message);
        }
    }

    /**
     * Needs paymentListener to be set, because it is called without a null check.
     */
    protected static void onPaymentSuccess() {
        lastKnownStatus = SrPagoDefinitions.Status.ON_PAYMENT_SUCCESS;
        paymentListener.onPaymentSuccess(srPagoTransaction, documents);
    }

    public void setContext(@NonNull Context context) {
        this.context = context;
    }

    /**
     * Shared by all readers and filled step by step during a transaction. Keys from earlier calls
     * stay in the map until they are overwritten.
     */
    protected static HashMap<String, Object> newRelicReport = new HashMap<String, Object>();
    /**
     * Millisecond timestamps combined by getTransactionTimeSpent. Subclasses set the start time;
     * the other values are set during the CVV, MSI and payment steps.
     */
    private long timeAtPaymentStart;
    private long timeAtMSIRequest;
    private long timeAtSendPayment;
    private long timeAtCIVRequest;
    private long timeAtCIVAuth;

    protected AlertDialog alertMonths;
    protected boolean successOperation;
    /**
     * When true, validatePaymentDocuments skips the signature screen and getTransactionTimeSpent
     * uses the CVV formula. It is also sent to makePayment.
     */
    protected boolean pinTransaction;
    protected boolean isPinExceeded;
    protected boolean pinFailed;
    protected boolean transactionType;
    protected Card.CardMethod cardMethod;

    /**
     * Sends the SUCCESS status with the elapsed time in seconds, together with whatever the shared
     * map already holds.
     */
    private final void sendSuccessMetrics() {
        Logger.logDebug(TAG, "sendSuccessMetrics() called");
        newRelicReport.put("status", "SUCCESS");
        newRelicReport.put("transactionTime", getTransactionTimeSpent());
        NewRelicReport.sendRestReport(context, NewRelicReport.EventType.Transactions, newRelicReport);
    }

    /**
     * Lets subclasses report a failure with their own status and message.
     */
    protected final void sendErrorMetrics(String error, String message) {
        Logger.logDebug(TAG, "sendErrorMetrics() called with: error = [" + error + "], message = [" + message + "]");
        newRelicReport.put("status", error);
        newRelicReport.put("makePaymentFailReason", message);
        NewRelicReport.sendRestReport(context, NewRelicReport.EventType.Transactions, newRelicReport);
    }

    /**
     * Puts amount data into the shared map, plus the last known location or "Unavailable" for both
     * coordinates.
     */
    protected final void setPaymentMetrics(double total, double amount, double tip, String reference, String currency) {
        Logger.logDebug(TAG, "setPaymentMetrics() called with: total = [" + total + "], amount = [" + amount + "], tip = [" + tip + "], reference = [" + reference + "], currency = [" + currency + "]");
        newRelicReport.put("total", (float) total);
        newRelicReport.put("amount", (float) amount);
        newRelicReport.put("tip", (float) tip);
        newRelicReport.put("reference", reference);
        newRelicReport.put("currency", currency);
        Location location = LocationUpdateService.getLastLocation();
        if (location != null) {
            newRelicReport.put("latitude", String.valueOf(location.getLatitude()));
            newRelicReport.put("longitude", String.valueOf(location.getLongitude()));
        } else {
            newRelicReport.put("latitude", "Unavailable");
            newRelicReport.put("longitude", "Unavailable");
        }
    }

    /**
     * Adds the subclass's reader type name to the values passed to NewRelicReport.
     */
    protected final void setReadersMetrics(String batteryPercentage, String serialNumber, String firmwareVersion, String hardwareVersion, String isCharging) {
        NewRelicReport.setReadersMetrics(batteryPercentage, serialNumber, firmwareVersion, hardwareVersion, isCharging, getReaderType().name());
    }

    /**
     * Each entry goes both to the NewRelicReport trace and to the info log.
     */
    protected final void addToStackTrace(@NonNull String log) {
        NewRelicReport.addToStackTrace(log);
        Logger.logInfo(TAG_INFO, log);
    }

    @NonNull
    protected abstract SrPagoDefinitions.Reader getReaderType();

    /**
     * Subclasses call this when a payment starts; every formula in getTransactionTimeSpent
     * subtracts this time.
     */
    protected final void setPaymentStartTime() {
        Logger.logDebug(TAG, "setPaymentStartTime() called");
        timeAtPaymentStart = System.currentTimeMillis();
    }

    protected final void setCIVRequestTime() {
        Logger.logDebug(TAG, "setCIVRequestTime() called");
        timeAtCIVRequest = System.currentTimeMillis();
    }

    protected final void setCIVAuthTime() {
        Logger.logDebug(TAG, "setCIVAuthTime() called");
        timeAtCIVAuth = System.currentTimeMillis();
    }

    protected final void setPaymentSentTime() {
        Logger.logDebug(TAG, "setPaymentSentTime() called");
        timeAtSendPayment = System.currentTimeMillis();
    }

    /**
     * Adds the time since sendPayment to the time before it, leaving out the CVV dialog when a PIN
     * or CVV was used. For example, start 0, CVV request 2000, CVV auth 7000, MSI 9000, send 9000
     * and end 12000 give 3000 + (2000 + 2000) = 7000 ms, returned as 7.0 seconds.
     */
    private float getTransactionTimeSpent() {
        long millisAtPaymentEnd = System.currentTimeMillis() - timeAtSendPayment;
        long millisAtStart = pinTransaction || cvvRequested ? (timeAtMSIRequest - timeAtCIVAuth) + (timeAtCIVRequest - timeAtPaymentStart) : timeAtMSIRequest - timeAtPaymentStart;
        long milliseconds = millisAtPaymentEnd + millisAtStart;
        return milliseconds / 1000f; // Always return in seconds
    }
}
