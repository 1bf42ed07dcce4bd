/*
 * Entry point for operations on charges the server already holds: a single eager instance whose
 * makeRefund posts the transaction id to the refund service and maps the answer onto the listener.
 */
package sr.pago.sdk;

import android.content.Context;

import org.json.JSONObject;

import java.util.HashMap;

import sr.pago.sdk.interfaces.CancelOperationListener;
import sr.pago.sdk.services.PaymentService;

public final class SrPago {

    private static final SrPago instance = new SrPago();

    private SrPago() {
    }

    public static SrPago getInstance() {
        return instance;
    }

    /** Refunds a charge the server keeps; the listener hears on the main thread. */
    public void makeRefund(Context context, String transactionId, final CancelOperationListener listener) {
        HashMap<String, Object> body = new HashMap<>();
        body.put("transaction", transactionId);
        // A null context makes PaymentService.url fall back on Global.context.
        PaymentService.request(PaymentService.url(context) + "/refund", body, new PaymentService.Answer() {
            @Override
            public void onAnswer(int code, JSONObject answer) {
                // -1 means no HTTP answer at all; any code of 400 or more carries the server's
                // message and its error as mapped by PaymentService.error.
                if (code == -1) {
                    listener.onError(SrPagoDefinitions.Error.NO_INTERNET);
                } else if (code >= 400) {
                    listener.onError(answer.optString("message"), PaymentService.error(answer));
                } else {
                    listener.onSuccess();
                }
            }
        });
    }
}
