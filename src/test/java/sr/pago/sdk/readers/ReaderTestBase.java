/*
 * Shared fixture for the reader tests. Before each test it builds an activity, starts the stub
 * payment server on the port of the configured server address, connects a BBPosReader and prepares
 * a transaction. A listener records everything the reader reports into the protected fields, which
 * tests then inspect or await. Tests begin a payment with start and present cards through
 * device().
 */
package sr.pago.sdk.readers;

import static org.robolectric.Shadows.shadowOf;
import static sr.pago.sdk.example.PaymentExample.await;

import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;

import androidx.appcompat.app.AppCompatActivity;

import com.bbpos.bbdevice.BBDeviceController;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import sr.pago.sdk.R;
import sr.pago.sdk.SrPagoDefinitions;
import sr.pago.sdk.SrPagoTransaction;
import sr.pago.sdk.interfaces.PaymentListener;
import sr.pago.sdk.model.SPTransactionDocument;
import sr.pago.sdk.object.PaymentMonth;
import sr.pago.sdk.object.PaymentPreferences;
import stub.PaymentServer;

/** A connected reader, the stand-in server and a listener that records what it hears. */
@RunWith(RobolectricTestRunner.class)
public abstract class ReaderTestBase {

    /**
     * The card number the tests swipe or insert, and the number they expect back in card data.
     */
    protected static final String VISA = "4111111111111111";
    protected PaymentServer server;
    protected AppCompatActivity activity;
    protected BBPosReader reader;
    /**
     * Every status the reader reports, in order. Tests clear it when they reuse the reader for
     * another payment.
     */
    protected final List<SrPagoDefinitions.Status> statuses = new ArrayList<>();
    /**
     * Stays null until the reader offers months, so tests can await it and can assert that nothing
     * was offered.
     */
    protected ArrayList<PaymentMonth> offered;
    /**
     * Replaced on each success, and stays null when a success brings no documents, as with a PIN
     * payment.
     */
    protected List<SPTransactionDocument> paidDocuments;
    protected SrPagoTransaction paid;
    protected SrPagoDefinitions.Error error;
    protected String errorMessage;

    protected final PaymentListener listener = new PaymentListener() {
        @Override
        public void onUpdateMessage(SrPagoDefinitions.Status status) {
            statuses.add(status);
        }

        @Override
        public void onPaymentSelectMonths(ArrayList<PaymentMonth> months) {
            offered = months;
        }

        @Override
        public Bundle getSignatureViewCustomAttributes() {
            // Returns no custom attributes for the signature view.
            return null;
        }

        @Override
        public void onPaymentSuccess(SrPagoTransaction transaction, List<SPTransactionDocument> documents) {
            paid = transaction;
            paidDocuments = documents;
        }

        @Override
        public void onPaymentError(SrPagoDefinitions.Error error, String message) {
            // Qualified because the parameter shadows the field of the same name.
            ReaderTestBase.this.error = error;
            errorMessage = message;
        }
    };

    @Before
    public void connect() throws Exception {
        activity = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        // Listening on the port taken from the configured payment server address is what makes the
        // reader's requests reach this stub.
        server = new PaymentServer(Uri.parse(activity.getString(R.string.payment_server_url)).getPort());
        reader = new BBPosReader(activity);
        reader.startReader(activity);
        // The device stub answers on the main thread, so the test waits until the reader reports
        // itself connected.
        await(reader::isReaderConnected);
        reader.prepareTransaction();
    }

    @After
    public void stopServer() {
        // Stopping the server frees its port for the next test's server.
        server.stop();
    }

    protected void start(double amount, double tip, boolean msi) {
        // The months preference must be set before startTransaction, which is when the reader
        // reads it.
        PaymentPreferences.getInstance(activity).setMSIPossible(msi);
        // The reference, affiliation and token strings are fixed, so every test's payment carries
        // the same values.
        reader.startTransaction(amount, tip, "ref-1", "aff-1", listener, "token-1");
    }

    protected static BBDeviceController device() {
        // Returns the controller constructed last, which is the one the reader created. Cards
        // presented to it reach the reader.
        return BBDeviceController.getInstance();
    }

    /** Like await, with the main thread's clock running, so delayed steps happen too. */
    protected static void awaitWithDelays(BooleanSupplier condition) {
        await(() -> {
            // Each check first advances the main thread's clock by 100 ms, so steps posted with a
            // delay become due while the condition is polled.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            return condition.getAsBoolean();
        });
    }
}
