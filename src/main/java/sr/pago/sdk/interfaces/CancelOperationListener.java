package sr.pago.sdk.interfaces;

import sr.pago.sdk.SrPagoDefinitions;

/**
 * Whether a refund went through.
 */
public interface CancelOperationListener {

    void onSuccess();

    /** The request failed before the server answered. */
    void onError(SrPagoDefinitions.Error error);

    /** The server answered with an error. */
    void onError(String error, SrPagoDefinitions.Error errorCode);
}
