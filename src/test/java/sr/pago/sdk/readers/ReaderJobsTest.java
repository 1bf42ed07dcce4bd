/*
 * Walks the reader through whole payments against the stub server and the stub device. The flows
 * covered are connecting, a swiped card paid in months and signed, a chip card with a PIN, reading
 * chip data, cancelling at two different points, and location in the metrics. Each test starts
 * from the connected, prepared reader set up by ReaderTestBase.
 */
package sr.pago.sdk.readers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static sr.pago.sdk.example.PaymentExample.await;
import static sr.pago.sdk.example.PaymentExample.chip;
import static sr.pago.sdk.example.PaymentExample.sign;
import static sr.pago.sdk.example.PaymentExample.swipe;

import android.Manifest;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;

import java.util.Map;

import sr.pago.sdk.LocationUpdateService;
import sr.pago.sdk.R;
import sr.pago.sdk.SrPagoDefinitions.Error;
import sr.pago.sdk.SrPagoDefinitions.Status;

public class ReaderJobsTest extends ReaderTestBase {

    @Test
    public void deviceInfoConnectsTheReaderAndStartsLocationUpdates() {
        // ReaderTestBase.connect has already connected the reader, and connecting also starts the
        // location service.
        assertTrue(reader.isReaderConnected());
        assertEquals(LocationUpdateService.class.getName(), shadowOf(activity).getNextStartedService().getComponent().getClassName());
        final boolean[] connected = {false};
        // The one-element array lets the lambda set a flag that the await below can read.
        reader.setReaderListener(() -> connected[0] = true);
        reader.getReaderInfo();
        await(() -> connected[0]);
        reader.stopReader();
        assertFalse(reader.isReaderConnected());
    }

    @Test
    public void swipedVisaIsPaidInTheChosenMonthsAndSigned() throws Exception {
        // 650 with a 50 tip and months allowed: the listener is then offered two choices, the
        // second of them six months.
        start(650, 50, true);
        device().presentSwipe(swipe(VISA, "3012"));
        await(() -> offered != null);
        assertEquals(2, offered.size());
        assertEquals(6, offered.get(1).getMonths());
        reader.onMonthsSelected(6);
        await(() -> statuses.contains(Status.ON_REQUEST_SIGNATURE));
        JSONObject charge = server.transactions.get(reader.getSrPagoTransaction().getTransactionId());
        assertEquals("6", charge.getString("months"));
        // The charged total is the amount plus the tip, 650 + 50, written with two decimals.
        assertEquals("700.00", charge.getString("total"));
        assertEquals("DOE/JOHN", charge.getJSONObject("card").getString("holder_name"));

        // Signing the started signature activity completes the payment, which delivers the
        // transaction and one document holding a non-empty image.
        sign(shadowOf(activity).getNextStartedActivity());
        assertEquals(reader.getSrPagoTransaction(), paid);
        assertEquals(1, paidDocuments.size());
        assertFalse(paidDocuments.get(0).getImage().isEmpty());

        // A second payment, of 100 with no months, is run on the same reader to check that the
        // recorded document list still holds exactly one entry after it is signed.
        reader.prepareTransaction();
        statuses.clear();
        start(100, 0, false);
        device().presentSwipe(swipe(VISA, "3012"));
        await(() -> statuses.contains(Status.ON_REQUEST_SIGNATURE));
        sign(shadowOf(activity).getNextStartedActivity());
        assertEquals(1, paidDocuments.size());
    }

    @Test
    public void chipCardWithPinIsApprovedOnlineWithoutSignature() throws Exception {
        // With a PIN on the chip, the listener hears no signature request and gets no documents,
        // and the server records the PIN.
        start(100, 0, false);
        device().presentChip(chip(VISA, "3012"), true);
        await(() -> paid != null);
        assertNull(paidDocuments);
        // By the time the payment succeeds, the reader is no longer waiting for an online result.
        assertFalse(reader.isWaitingForOnlineResult);
        assertTrue(statuses.contains(Status.ON_REQUEST_SET_AMOUNT));
        assertFalse(statuses.contains(Status.ON_REQUEST_SIGNATURE));
        assertTrue(server.transactions.get(paid.getTransactionId()).getBoolean("pin"));
    }

    @Test
    public void handleIccFallsBackForExpiryNumberAndName() {
        // Set beforehand so the assertions can show which call clears it: it survives the first
        // data and is cleared by the second.
        reader.isReading = true;
        reader.handleIcc("5F2008444F452F4A4F484E5A0841111111111111115F2403301231");
        Map<String, Object> card = reader.operation.getCard().toMap();
        assertEquals("DOE/JOHN", card.get("holder_name"));
        assertEquals(VISA, card.get("number"));
        assertEquals("12", card.get("month"));
        assertEquals("30", card.get("year"));
        assertTrue(reader.isReading);

        // The expected fields for this call, including an empty holder name, are the ones asserted
        // below.
        reader.handleIcc("5903281101570C4111111111111111D2711101");
        card = reader.operation.getCard().toMap();
        assertEquals("", card.get("holder_name"));
        assertEquals(VISA, card.get("number"));
        assertEquals("11", card.get("month"));
        assertEquals("28", card.get("year"));
        assertFalse(reader.isReading);

        // Only the month is checked here: "09" must keep its leading zero.
        reader.handleIcc("570C4111111111111111D2709101");
        assertEquals("09", reader.operation.getCard().toMap().get("month"));
    }

    @Test
    public void cancelBeforeSendingInterruptsThePayment() {
        // The cancel comes while months are being offered, so choosing months afterwards reports
        // TRANSACTION_INTERRUPTED and sends nothing.
        start(650, 0, true);
        device().presentSwipe(swipe(VISA, "3012"));
        await(() -> offered != null);
        reader.cancelTransaction();
        reader.onMonthsSelected(3);
        assertEquals(Error.TRANSACTION_INTERRUPTED, error);
        assertEquals(activity.getString(R.string.transaction_interrupted), errorMessage);
        assertTrue(server.transactions.isEmpty());
    }

    @Test
    public void cancelWhileTheOnlineResultIsAwaitedRefundsTheCharge() throws Exception {
        start(100, 0, false);
        // Without a PIN the chip charge goes online, and the first charge the server records is
        // "TX1".
        device().presentChip(chip(VISA, "3012"), false);
        await(() -> server.transactions.size() == 1);
        assertTrue(reader.isWaitingForOnlineResult);
        // Cancelling while the online result is awaited refunds the charge. The reader then stops
        // waiting and never asks for a signature.
        reader.cancelTransaction();
        JSONObject charge = server.transactions.get("TX1");
        await(() -> charge.optBoolean("refunded"));
        assertTrue(charge.getBoolean("refunded"));
        await(() -> !reader.isWaitingForOnlineResult);
        assertFalse(statuses.contains(Status.ON_REQUEST_SIGNATURE));
    }

    @Test
    public void aRefusedRefundReachesTheListener() {
        start(100, 0, false);
        device().presentChip(chip(VISA, "3012"), false);
        await(() -> server.transactions.size() == 1);
        reader.cancelTransaction();
        // The charges are emptied right after the cancel so that the refund finds none, and the
        // error reaches the listener as TRANSACTION_NOT_FOUND.
        server.transactions.clear();
        await(() -> error != null);
        assertEquals(Error.TRANSACTION_NOT_FOUND, error);
    }

    @Test
    public void paymentMetricsCarryTheLastKnownLocation() {
        start(100, 0, false);
        // With no location permission, the report holds "Unavailable".
        assertEquals("Unavailable", BaseReader.newRelicReport.get("latitude"));

        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        Robolectric.setupService(LocationUpdateService.class);
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(19.43);
        location.setLongitude(-99.13);
        // The simulated fix is delivered once the main looper idles. The next payment's report
        // then carries its coordinates as text.
        shadowOf((LocationManager) activity.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(location);
        shadowOf(Looper.getMainLooper()).idle();
        start(100, 0, false);
        assertEquals("19.43", BaseReader.newRelicReport.get("latitude"));
        assertEquals("-99.13", BaseReader.newRelicReport.get("longitude"));
    }
}
