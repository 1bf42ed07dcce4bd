/*
 * Checks the security-code dialog that appears for the fifteen-digit card. The accept button is
 * enabled only at four characters, the code is stored encrypted and that same value reaches the
 * server. Cancelling reports the cancellation and charges nothing.
 */
package sr.pago.sdk.readers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static sr.pago.sdk.example.PaymentExample.await;
import static sr.pago.sdk.example.PaymentExample.swipe;

import android.app.AlertDialog;
import android.os.Looper;
import android.widget.Button;
import android.widget.EditText;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;

import sr.pago.sdk.R;
import sr.pago.sdk.SrPagoDefinitions.Status;

public class AmexCvvTest extends ReaderTestBase {

    /**
     * Starts a 100 payment with no tip and no months, swipes the card and waits until the reader
     * asks for the code, then returns the dialog that request opened.
     */
    private AlertDialog swipeAmex() {
        start(100, 0, false);
        device().presentSwipe(swipe("378282246310005", "3012"));
        await(() -> statuses.contains(Status.ON_CVV_REQUEST));
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    @Test
    public void acceptTakesFourCharactersAndTheEncryptedCodeIsCharged() throws Exception {
        AlertDialog dialog = swipeAmex();
        EditText code = dialog.findViewById(R.id.txt_cv);
        Button accept = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
        // Accept starts disabled, and three characters are not enough to enable it.
        assertFalse(accept.isEnabled());
        code.setText("123");
        assertFalse(accept.isEnabled());
        code.setText("1234");
        assertTrue(accept.isEnabled());
        accept.performClick();
        // Running the main looper's queued work lets the click's handler store the code before it
        // is read.
        shadowOf(Looper.getMainLooper()).idle();
        String encrypted = (String) reader.operation.getCard().toMap().get("cvv");
        // The stored value differs from the typed code, which shows it is kept in encrypted form
        // rather than as plain text.
        assertNotEquals("1234", encrypted);
        awaitWithDelays(() -> statuses.contains(Status.ON_REQUEST_SIGNATURE));
        // The charge recorded by the server carries exactly the stored value, so the code is not
        // encrypted a second time on the way out.
        assertEquals(encrypted, server.transactions.get("TX1").getJSONObject("card").getString("cvv"));
    }

    @Test
    public void cancelReportsTheCancelAndChargesNothing() {
        swipeAmex().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        // Three seconds of main-thread time let the delayed steps after the cancel run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertEquals(Status.ON_TRANSACTION_CANCELED, reader.getLastKnownStatus());
        assertTrue(server.transactions.isEmpty());
    }
}
