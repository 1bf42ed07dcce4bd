/*
 * Probes the payment server off the main thread by requesting its "/time" address, and reports on
 * the main thread whether it answered HTTP 200. The work starts as soon as the object is
 * constructed, and each construction makes one request.
 */
package sr.pago.sdk.utils;

import android.os.Handler;
import android.os.Looper;

import java.net.HttpURLConnection;
import java.net.URL;

import sr.pago.sdk.services.PaymentService;

/**
 * Checks in the background that the payment server answers, and tells the consumer on the main
 * thread.
 */
public class InternetCheck {

    public interface Consumer {
        void accept(Boolean internet);
    }

    public InternetCheck(final Consumer consumer) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                boolean answers;
                try {
                    // Any failure here, whether a bad URL, no connection or a timeout, lands in
                    // the catch and counts as no internet.
                    HttpURLConnection connection = (HttpURLConnection) new URL(PaymentService.url(null) + "/time").openConnection();
                    // With 3 s to connect and 3 s to read, the consumer hears back in roughly six
                    // seconds at worst.
                    connection.setConnectTimeout(3000);
                    connection.setReadTimeout(3000);
                    // Only 200 counts as answering: a 204 or a redirect status gives false too.
                    answers = connection.getResponseCode() == HttpURLConnection.HTTP_OK;
                    connection.disconnect();
                } catch (Exception ex) {
                    answers = false;
                }
                final boolean internet = answers;
                // Posting to the main looper lets the consumer touch views. The value it receives
                // is never null.
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        consumer.accept(internet);
                    }
                });
            }
        }).start();
    }
}
