/*
 * Thin wrapper over the shared preference file named by Global.PREFERENCES, holding the msi flag.
 */
package sr.pago.sdk.object;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The merchant's payment preferences, stored on the device.
 */
public class PaymentPreferences {

    private final SharedPreferences preferences;

    private PaymentPreferences(Context context) {
        preferences = context.getSharedPreferences(Global.PREFERENCES, Context.MODE_PRIVATE);
    }

    /**
     * Returns a new wrapper on each call; all of them read the same file, so a value set through
     * one is seen by the others.
     */
    public static PaymentPreferences getInstance(Context context) {
        return new PaymentPreferences(context);
    }

    public boolean isMSIPossible() {
        // False until setMSIPossible has stored true.
        return preferences.getBoolean("msi", false);
    }

    public void setMSIPossible(boolean possible) {
        preferences.edit().putBoolean("msi", possible).apply();
    }
}
