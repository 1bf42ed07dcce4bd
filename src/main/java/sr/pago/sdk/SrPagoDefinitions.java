/*
 * Enumerations shared across the SDK: transaction steps for PaymentListener, failure kinds, energy
 * modes and reader types.
 */
package sr.pago.sdk;

public final class SrPagoDefinitions {

    private SrPagoDefinitions() {
    }

    public enum Status {
        ON_CARD_STARTED, ON_REQUEST_SET_AMOUNT, ON_REQUEST_TERMINAL_TIME,
        ON_CVV_REQUEST, ON_CVV_PROCESSING, ON_REQUEST_MONTHS, ON_TRANSACTION_CANCELED,
        ON_REQUEST_SIGNATURE, ON_SIGNATURE_COMPLETE, ON_PAYMENT_ERROR, ON_PAYMENT_SUCCESS
    }

    /** Local failures, then the codes the payment server answers. */
    public enum Error {
        /**
         * PaymentService.error matches the server's error text to these names with valueOf, so
         * renaming a constant changes which answers map to it.
         */
        TRANSACTION_INTERRUPTED, NO_INTERNET, READER_ERROR, SERVER_ERROR,
        INVALID_CARD, EXPIRED_CARD, INVALID_CVV, TRANSACTION_NOT_FOUND
    }

    public enum EnergyMode {
        NORMAL, SAVING
    }

    public enum Reader {
        BBPOS
    }
}
