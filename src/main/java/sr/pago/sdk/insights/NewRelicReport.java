/*
 * Collects reader metrics and a trail of step messages in static state, then posts them with each
 * event to R.string.insights_url. addToStackTrace and setReadersMetrics feed that state between
 * events. sendRestReport merges it into one map, sends it through PaymentService.request and
 * empties the trail, so each trail entry goes out with at most one event.
 */
package sr.pago.sdk.insights;

import android.content.Context;

import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

import sr.pago.sdk.R;
import sr.pago.sdk.services.PaymentService;
import sr.pago.sdk.utils.Logger;

/**
 * Sends the SDK's events to the insights server: each event carries its values, the trail of
 * steps taken since the last event, the reader's metrics and the server's date.
 */
public final class NewRelicReport {

    private static final String TAG = "NewRelicReport";
    /**
     * Added to and drained only inside the synchronized methods, under the class lock.
     */
    private static final ArrayList<String> stackTrace = new ArrayList<>();
    private static final HashMap<String, Object> readersMetrics = new HashMap<>();
    private static Date serverDate;

    public enum EventType {
        Transactions
    }

    private NewRelicReport() {
    }

    public static synchronized void addToStackTrace(String log) {
        stackTrace.add(log);
    }

    public static void setServerDate(Date date) {
        serverDate = date;
    }

    public static void setReadersMetrics(String batteryPercentage, String serialNumber, String firmwareVersion,
                                         String hardwareVersion, String isCharging, String readerType) {
        readersMetrics.put("batteryPercentage", batteryPercentage);
        readersMetrics.put("serialNumber", serialNumber);
        readersMetrics.put("firmwareVersion", firmwareVersion);
        readersMetrics.put("hardwareVersion", hardwareVersion);
        readersMetrics.put("isCharging", isCharging);
        readersMetrics.put("readerType", readerType);
    }

    /** Posts one event in the background; a failure is only logged. */
    public static synchronized void sendRestReport(Context context, EventType eventType, HashMap<String, Object> values) {
        // Later puts win on a key clash: an entry in values replaces a reader metric, and
        // eventType, stackTrace and serverDate replace any entry of values with that name.
        HashMap<String, Object> event = new HashMap<>(readersMetrics);
        event.putAll(values);
        event.put("eventType", eventType.name());
        // The event stores a copy because the clear below would otherwise empty the list it holds.
        event.put("stackTrace", new ArrayList<>(stackTrace));
        // Sent as epoch milliseconds, or null before setServerDate has been called.
        event.put("serverDate", serverDate == null ? null : serverDate.getTime());
        stackTrace.clear();
        PaymentService.request(context.getString(R.string.insights_url), event, new PaymentService.Answer() {
            @Override
            public void onAnswer(int code, JSONObject body) {
                // Only 200 counts as delivered; -1 from a failed connection and every other code
                // are only logged, and the event is not retried.
                if (code != 200) {
                    Logger.logWarning(TAG, "sendRestReport failed: " + code);
                }
            }
        });
    }
}
