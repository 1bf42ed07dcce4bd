/*
 * Runs each payment server call as a JSON request on a new thread and posts the answer back to the
 * main looper. request does the HTTP work and reduces every outcome to a code and a JSON body. The
 * service methods build their bodies, call request and sort the answer into the listener's
 * callbacks by that code: -1 for no answer, 400 or more for a server error, anything lower for
 * success. error turns the server's error text into an SrPagoDefinitions.Error for the error
 * callbacks.
 */
package sr.pago.sdk.services;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;

import sr.pago.sdk.R;
import sr.pago.sdk.SrPagoDefinitions;
import sr.pago.sdk.SrPagoTransaction;
import sr.pago.sdk.connection.WebServiceListener;
import sr.pago.sdk.interfaces.OnMonthsListener;
import sr.pago.sdk.interfaces.ServerTimeListener;
import sr.pago.sdk.model.SPResponse;
import sr.pago.sdk.object.Card;
import sr.pago.sdk.object.Global;
import sr.pago.sdk.object.PaymentMonth;
import sr.pago.sdk.utils.Logger;

/**
 * The payment server's services, as JSON over HTTP. Requests run off the main thread; every
 * answer comes back on it.
 */
public final class PaymentService {

    /**
     * Passed as webService to WebServiceListener, so a listener shared by several services can
     * tell this one apart.
     */
    public static final int MAKE_PAYMENT = 1;
    private static final String TAG = "PaymentService";

    public interface Answer {
        /** code is -1 when the server did not answer. */
        void onAnswer(int code, JSONObject body);
    }

    private PaymentService() {
    }

    /** The payment server's URL, a resource an app overrides; null takes the SDK's application. */
    public static String url(Context context) {
        // A null context needs Global.context to be set already, which Global.isInDebugMode does.
        return (context != null ? context : Global.context).getString(R.string.payment_server_url);
    }

    /** POSTs body, or GETs when it is null. */
    public static void request(final String url, final HashMap<String, Object> body, final Answer answer) {
        // Each call gets a new thread, with no pool or queue, so answers to separate calls may
        // arrive in any order.
        new Thread(new Runnable() {
            @Override
            public void run() {
                int code;
                JSONObject json;
                try {
                    HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
                    // Up to 5 seconds to connect and 15 seconds between reads; either timeout
                    // lands in the catch below as -1.
                    connection.setConnectTimeout(5000);
                    connection.setReadTimeout(15000);
                    if (body != null) {
                        // setDoOutput(true) is what turns the request into a POST; the JSON is
                        // written as UTF-8.
                        connection.setDoOutput(true);
                        connection.setRequestProperty("Content-Type", "application/json");
                        try (OutputStream out = connection.getOutputStream()) {
                            out.write(new JSONObject(body).toString().getBytes(StandardCharsets.UTF_8));
                        }
                    }
                    code = connection.getResponseCode();
                    // Codes of 400 or more read the error stream, so the server's error JSON
                    // reaches the caller instead of an exception.
                    try (InputStream in = code < 400 ? connection.getInputStream() : connection.getErrorStream()) {
                        json = new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
                    }
                } catch (Exception ex) {
                    Logger.logWarning(TAG, url + ": " + ex);
                    code = -1;
                    json = new JSONObject();
                }
                final int answerCode = code;
                final JSONObject answerBody = json;
                // Posting to the main looper lets callbacks touch views; the callback never runs
                // on the request thread.
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        answer.onAnswer(answerCode, answerBody);
                    }
                });
            }
        }).start();
    }

    /** The server's error code; one this SDK does not know is SERVER_ERROR. */
    public static SrPagoDefinitions.Error error(JSONObject body) {
        try {
            // Matching is exact and case-sensitive: EXPIRED_CARD maps to its constant, while
            // expired_card or a missing error key ends in SERVER_ERROR.
            return SrPagoDefinitions.Error.valueOf(body.optString("error"));
        } catch (IllegalArgumentException ex) {
            return SrPagoDefinitions.Error.SERVER_ERROR;
        }
    }

    public static void validateMonths(Context context, final OnMonthsListener listener, String bin, String total) {
        HashMap<String, Object> body = new HashMap<>();
        body.put("bin", bin);
        body.put("total", total);
        request(url(context) + "/months", body, new Answer() {
            @Override
            public void onAnswer(int code, JSONObject answer) {
                if (code == -1) {
                    listener.onError(SrPagoDefinitions.Error.NO_INTERNET);
                } else if (code >= 400) {
                    listener.onError(answer.optString("message"), error(answer));
                } else {
                    ArrayList<PaymentMonth> months = new ArrayList<>();
                    // A missing months array yields an empty list; [{"months":3,"commission":4.5}]
                    // gives one PaymentMonth of 3 months at 4.5.
                    JSONArray items = answer.optJSONArray("months");
                    for (int i = 0; items != null && i < items.length(); i++) {
                        JSONObject item = items.optJSONObject(i);
                        months.add(new PaymentMonth(item.optInt("months"), item.optDouble("commission")));
                    }
                    listener.onSuccess(months);
                }
            }
        });
    }

    /** Charges the card; everything given is sent. */
    public static void makePayment(Context context, final WebServiceListener<SrPagoTransaction> listener, String total,
                                   String tip, String reference, Card card, String months, boolean pin,
                                   String currency, HashMap<String, Object> additionalData, String token) {
        HashMap<String, Object> body = new HashMap<>();
        body.put("total", total);
        body.put("tip", tip);
        body.put("reference", reference);
        body.put("card", card.toMap());
        body.put("months", months);
        body.put("pin", pin);
        body.put("currency", currency);
        body.put("additional_data", additionalData);
        body.put("token", token);
        request(url(context) + "/payment", body, new Answer() {
            @Override
            public void onAnswer(int code, JSONObject answer) {
                if (code == -1) {
                    // The -1 code reaches onError unchanged, alongside the NO_INTERNET response.
                    listener.onError(code, new SPResponse<SrPagoTransaction>(SrPagoDefinitions.Error.NO_INTERNET,
                            "No answer from the payment server"), MAKE_PAYMENT);
                } else if (code >= 400) {
                    listener.onError(code, new SPResponse<SrPagoTransaction>(error(answer), answer.optString("message")),
                            MAKE_PAYMENT);
                } else {
                    JSONObject transaction = answer.optJSONObject("transaction");
                    // A success response has a null error and message, with the one transaction as
                    // its only item.
                    SPResponse<SrPagoTransaction> response = new SPResponse<>(null, null);
                    response.getItems().add(new SrPagoTransaction(transaction.optString("id"),
                            transaction.optDouble("amount"), transaction.optDouble("tip")));
                    listener.onSuccess(code, response, MAKE_PAYMENT);
                }
            }
        });
    }

    public static void getServerTime(Context context, final ServerTimeListener listener) {
        // A null body makes this a GET; a time field missing from a success answer arrives as an
        // empty string.
        request(url(context) + "/time", null, new Answer() {
            @Override
            public void onAnswer(int code, JSONObject answer) {
                if (code == -1) {
                    listener.onError(SrPagoDefinitions.Error.NO_INTERNET);
                } else if (code >= 400) {
                    listener.onError(answer.optString("message"), error(answer));
                } else {
                    listener.onSuccess(answer.optString("time"));
                }
            }
        });
    }
}
