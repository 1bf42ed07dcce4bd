/*
 * Immutable month count and commission pair, built by PaymentService.validateMonths from the
 * server's months list; a missing commission there comes in as NaN.
 */
package sr.pago.sdk.object;

/**
 * An option of months without interest, with its commission, for a total.
 */
public class PaymentMonth {

    private final int months;
    private final double commission;
    private double raw;

    public PaymentMonth(int months, double commission) {
        this.months = months;
        this.commission = commission;
    }

    public int getMonths() {
        return months;
    }

    public double getCommission() {
        return commission;
    }

    public void setRaw(double raw) {
        this.raw = raw;
    }

    @Override
    public String toString() {
        return months + " months, commission " + commission;
    }
}
