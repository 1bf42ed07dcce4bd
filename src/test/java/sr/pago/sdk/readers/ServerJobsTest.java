/*
 * Checks what the reader and the payment server exchange. The tests cover charging at once when no
 * months are offered, a declined charge reported to the server and to the listener a second later,
 * a server that cannot be reached, and the terminal time put into chip data.
 */
package sr.pago.sdk.readers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static sr.pago.sdk.example.PaymentExample.await;
import static sr.pago.sdk.example.PaymentExample.chip;
import static sr.pago.sdk.example.PaymentExample.swipe;

import android.os.Looper;

import org.json.JSONObject;
import org.junit.Test;

import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.Locale;

import sr.pago.sdk.R;
import sr.pago.sdk.SrPagoDefinitions.Error;
import sr.pago.sdk.SrPagoDefinitions.Status;

public class ServerJobsTest extends ReaderTestBase {

    @Test
    public void withoutMonthOptionsTheCardIsChargedAtOnce() throws Exception {
        // Months are allowed, but at 150 none are offered, so the card is charged with months "0"
        // without asking the listener.
        start(150, 0, true);
        device().presentSwipe(swipe(VISA, "3012"));
        await(() -> statuses.contains(Status.ON_REQUEST_SIGNATURE));
        assertNull(offered);
        assertEquals("0", server.transactions.get("TX1").getString("months"));
        await(() -> !server.events.isEmpty());
        double seconds = server.events.get(0).getDouble("transactionTime");
        // transactionTime is in seconds, so this bound accepts any duration under a minute.
        assertTrue(seconds >= 0 && seconds < 60);
    }

    @Test
    public void aDeclineReachesTheListenerOneSecondLaterAndIsReported() throws Exception {
        start(100, 0, false);
        // The expiry "2001" makes the charge fail as an expired card.
        device().presentSwipe(swipe(VISA, "2001"));
        await(() -> !server.events.isEmpty());
        JSONObject event = server.events.get(0);
        assertEquals("EXPIRED_CARD", event.getString("status"));
        assertEquals("The card has expired", event.getString("makePaymentFailReason"));
        // The serial number the device stub reports goes into the failure event.
        assertEquals("STANDIN0001", event.getString("serialNumber"));
        assertTrue(event.getJSONArray("stackTrace").toString().contains("sendPayment.onError"));
        // The listener hears of the decline exactly 1000 ms later: at 999 ms there is still no
        // error, and one more millisecond delivers it.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(999));
        assertNull(error);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1));
        assertEquals(Error.EXPIRED_CARD, error);
        assertEquals("The card has expired", errorMessage);
        assertTrue(server.transactions.isEmpty());
    }

    @Test
    public void withTheServerDownThePaymentFailsWithNoInternet() {
        // With the server stopped before the payment starts, the charge fails with NO_INTERNET,
        // and the report records that status.
        server.stop();
        start(100, 0, false);
        device().presentSwipe(swipe(VISA, "3012"));
        awaitWithDelays(() -> error != null);
        assertEquals(Error.NO_INTERNET, error);
        assertEquals(activity.getString(R.string.error_no_internet), errorMessage);
        assertEquals("NO_INTERNET", BaseReader.newRelicReport.get("status"));
    }

    /** The device puts the terminal time it is given, yyMMddHHmmss, in the chip data as 9A and 9F21. */
    @Test
    public void theTerminalTimeIsTheServerTimeOrTheDeviceClock() throws Exception {
        // Runs twice, first with the server up and then with it stopped, and each pass needs a
        // freshly prepared transaction.
        for (boolean serverUp : new boolean[] {true, false}) {
            if (!serverUp) {
                server.stop();
            }
            reader.prepareTransaction();
            start(100, 0, false);
            device().presentChip(chip(VISA, "3012"), false);
            await(() -> reader.operation.getCard().toMap().get("emv_data") != null);
            String data = (String) reader.operation.getCard().toMap().get("emv_data");
            // The stub appends "9A03" plus yyMMdd and "9F2103" plus HHmmss. For example,
            // "9A03301215" followed by "9F2103093000" gives "301215093000".
            String time = data.substring(data.indexOf("9A03") + 4, data.indexOf("9A03") + 10)
                    + data.substring(data.indexOf("9F2103") + 6);
            long terminal = new SimpleDateFormat("yyMMddHHmmss", Locale.US).parse(time).getTime();
            // Either source passes if it is within a minute of this machine's clock, and the time
            // string is shown when the assertion fails.
            assertTrue(time, Math.abs(System.currentTimeMillis() - terminal) < 60_000);
        }
    }
}
