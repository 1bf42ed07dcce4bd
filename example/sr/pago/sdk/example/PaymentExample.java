/*
 * Drives one card payment end to end under Robolectric, using a BBPosReader and cards presented
 * through BBDeviceController's presentSwipe and presentChip. It starts the reader, waits for it to
 * connect, then starts a transaction whose amount, tip, month choice, card data and CVV come from
 * system properties, and presents a swiped or chip card. After that, await pumps the main looper:
 * it types the CVV into any dialog that shows and signs any screen that starts, until the listener
 * reports success or error. swipe, chip and sign are public static, so other tests can build the
 * same inputs.
 */
package sr.pago.sdk.example;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.widget.EditText;

import androidx.appcompat.app.AppCompatActivity;

import com.bbpos.bbdevice.BBDeviceController;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.function.BooleanSupplier;

import sr.pago.sdk.R;
import sr.pago.sdk.SrPagoDefinitions;
import sr.pago.sdk.SrPagoTransaction;
import sr.pago.sdk.interfaces.PaymentListener;
import sr.pago.sdk.model.SPTransactionDocument;
import sr.pago.sdk.object.PaymentMonth;
import sr.pago.sdk.object.PaymentPreferences;
import sr.pago.sdk.readers.BBPosReader;
import sr.pago.sdk.signature.SignatureActivity;

/**
 * What a merchant app does with the SDK, run under Robolectric (the SDK's Android host here)
 * against the payment server at R.string.payment_server_url. See the README for its command.
 */
@RunWith(RobolectricTestRunner.class)
public class PaymentExample {

    @Test
    public void pay() {
        final AppCompatActivity activity = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        // Writes the msi flag into the SDK's shared preferences before the reader exists, so
        // anything that reads PaymentPreferences during the transaction already sees true.
        PaymentPreferences.getInstance(activity).setMSIPossible(true);
        final BBPosReader reader = new BBPosReader(activity);
        reader.startReader(activity);
        // startReader only asks the device for its info; await runs main-thread tasks until
        // isReaderConnected is true or 20 seconds pass, and the test carries on in either case.
        await(reader::isReaderConnected);
        reader.prepareTransaction();
        // A one-element array lets the anonymous listener set the flag; onPaymentSuccess and
        // onPaymentError both set it, so the final await ends on either outcome.
        final boolean[] done = {false};
        // The defaults charge 650 plus a 50 tip; -Damount=100 -Dtip=0 gives a charge of 100 with
        // no tip.
        reader.startTransaction(Double.parseDouble(System.getProperty("amount", "650")),
                Double.parseDouble(System.getProperty("tip", "50")), "example", "example-affiliation", new PaymentListener() {
                    @Override
                    public void onUpdateMessage(SrPagoDefinitions.Status status) {
                        System.out.println("status: " + status);
                    }

                    @Override
                    public void onPaymentSelectMonths(ArrayList<PaymentMonth> months) {
                        for (PaymentMonth month : months) {
                            System.out.println("offered: " + month.getMonths() + " months, commission " + month.getCommission() + "%");
                        }
                        // The choice goes back through the reader; with no months property this
                        // answers 0.
                        reader.onMonthsSelected(Integer.parseInt(System.getProperty("months", "0")));
                    }

                    @Override
                    public Bundle getSignatureViewCustomAttributes() {
                        // Null gives the signature screen no extra attributes.
                        return null;
                    }

                    @Override
                    public void onPaymentSuccess(SrPagoTransaction transaction, List<SPTransactionDocument> documents) {
                        System.out.println("paid: transaction " + transaction.getTransactionId() + ", amount " + transaction.getAmount()
                                + ", tip " + transaction.getTip() + ", documents " + (documents == null ? 0 : documents.size()));
                        done[0] = true;
                    }

                    @Override
                    public void onPaymentError(SrPagoDefinitions.Error error, String message) {
                        System.out.println("error: " + error + ": " + message);
                        done[0] = true;
                    }
                }, null);
        String card = System.getProperty("card", "4111111111111111");
        String expiry = System.getProperty("expiry", "3012");
        // Only mode=chip sends the TLV built by chip; an unset or other mode swipes instead.
        // Boolean.getBoolean is true only when the pin property is the text true.
        if ("chip".equals(System.getProperty("mode"))) {
            BBDeviceController.getInstance().presentChip(chip(card, expiry), Boolean.getBoolean("pin"));
        } else {
            BBDeviceController.getInstance().presentSwipe(swipe(card, expiry));
        }
        // Each poll advances the main looper by 100 ms, answers a CVV dialog if one is showing,
        // signs any started activity, then reports whether the listener has finished.
        await(() -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
            if (dialog != null && dialog.isShowing()) {
                ((EditText) dialog.findViewById(R.id.txt_cv)).setText(System.getProperty("cvv", "1234"));
                dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            }
            // getNextStartedActivity removes the intent it returns, so each started screen is
            // signed once.
            Intent intent = shadowOf(activity).getNextStartedActivity();
            if (intent != null) {
                sign(intent);
            }
            return done[0];
        });
    }

    /** A swiped card's fields as the device decodes them; the expiry is YYMM. */
    public static Hashtable<String, String> swipe(String number, String expiry) {
        Hashtable<String, String> data = new Hashtable<>();
        data.put("cardholderName", "DOE/JOHN ");
        data.put("maskedPAN", number);
        // With 4111111111111111 and 3012, track 2 below becomes ;4111111111111111=3012101?.
        data.put("encTrack1", "%B" + number + "^DOE/JOHN^" + expiry + "101?");
        data.put("encTrack2", ";" + number + "=" + expiry + "101?");
        data.put("encTrack3", "");
        return data;
    }

    /** A chip card's EMV TLV: holder name, expiry (YYMMDD), number and track 2 equivalent. */
    public static String chip(String number, String expiry) {
        // A PAN of odd length gets an F so its hex fills whole bytes; a 15-digit number becomes 16
        // characters, which is 8 bytes, and Card.setCardNumber later strips the F.
        String pan = number.length() % 2 == 0 ? number : number + "F";
        String track2 = number + "D" + expiry + "101";
        // 4111111111111111, D, 3012 and 101 make 24 characters, already even, so no F is added.
        track2 = track2.length() % 2 == 0 ? track2 : track2 + "F";
        return "5F2008444F452F4A4F484E" + "5F2403" + expiry + "31" + tlv("5A", pan) + tlv("57", track2);
    }

    private static String tlv(String tag, String value) {
        // The length counts bytes, not characters: tlv("5A", "4111111111111111") gives
        // 5A084111111111111111.
        return tag + String.format("%02X", value.length() / 2) + value;
    }

    /** Signs on the signature screen and accepts. */
    public static void sign(Intent intent) {
        SignatureActivity signature = Robolectric.buildActivity(SignatureActivity.class, intent).setup().get();
        // Child 1 of the layout takes the stroke and child 2 is clicked as the accept control, so
        // this relies on the signature layout's child order.
        ViewGroup layout = (ViewGroup) ((ViewGroup) signature.findViewById(android.R.id.content)).getChildAt(0);
        long now = SystemClock.uptimeMillis();
        layout.getChildAt(1).dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 10, 10, 0));
        layout.getChildAt(1).dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_MOVE, 90, 60, 0));
        layout.getChildAt(2).performClick();
    }

    /** Runs the main thread's due tasks one at a time until the condition holds; 20 seconds at most. */
    public static void await(BooleanSupplier condition) {
        // The deadline is 20 seconds of real time; a condition that is already true returns at
        // once without running any task.
        long end = System.nanoTime() + 20_000_000_000L;
        while (!condition.getAsBoolean() && System.nanoTime() < end) {
            // When nothing is due, yielding lets background threads, such as PaymentService's
            // request threads, post their answers to the main looper.
            if (shadowOf(Looper.getMainLooper()).isIdle()) {
                Thread.yield();
            } else {
                shadowOf(Looper.getMainLooper()).runOneTask();
            }
        }
    }
}
