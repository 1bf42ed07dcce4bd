package sr.pago.sdk.interfaces;

import java.util.ArrayList;

import sr.pago.sdk.SrPagoDefinitions;
import sr.pago.sdk.object.PaymentMonth;

/**
 * The month options the server offers for a card and a total.
 */
public interface OnMonthsListener {

    void onSuccess(ArrayList<PaymentMonth> months);

    /** The request failed before the server answered. */
    void onError(SrPagoDefinitions.Error error);

    /** The server answered with an error. */
    void onError(String error, SrPagoDefinitions.Error errorCode);
}
