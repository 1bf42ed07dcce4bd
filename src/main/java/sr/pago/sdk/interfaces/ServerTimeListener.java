package sr.pago.sdk.interfaces;

import sr.pago.sdk.SrPagoDefinitions;

/**
 * The payment server's time, as yyyyMMddHHmmss.
 */
public interface ServerTimeListener {

    void onSuccess(String time);

    /** The request failed before the server answered. */
    void onError(SrPagoDefinitions.Error error);

    /** The server answered with an error. */
    void onError(String error, SrPagoDefinitions.Error errorCode);
}
