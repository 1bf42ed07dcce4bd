package sr.pago.sdk.interfaces;

import android.os.Bundle;

import java.util.ArrayList;
import java.util.List;

import sr.pago.sdk.SrPagoDefinitions;
import sr.pago.sdk.SrPagoTransaction;
import sr.pago.sdk.model.SPTransactionDocument;
import sr.pago.sdk.object.PaymentMonth;

/**
 * Hears a transaction's progress and its result.
 */
public interface PaymentListener {

    void onUpdateMessage(SrPagoDefinitions.Status status);

    /** The choice goes back through the reader's onMonthsSelected. */
    void onPaymentSelectMonths(ArrayList<PaymentMonth> months);

    /** Extras for the signature screen, or null. */
    Bundle getSignatureViewCustomAttributes();

    void onPaymentSuccess(SrPagoTransaction transaction, List<SPTransactionDocument> documents);

    void onPaymentError(SrPagoDefinitions.Error error, String message);
}
