/*
 * An immutable charge record that PaymentService.makePayment builds from the server's transaction
 * object; PaymentListener.onPaymentSuccess receives it.
 */
package sr.pago.sdk;

/**
 * A charge as the payment server keeps it.
 */
public class SrPagoTransaction {

    private final String transactionId;
    private final double amount;
    private final double tip;

    public SrPagoTransaction(String transactionId, double amount, double tip) {
        this.transactionId = transactionId;
        this.amount = amount;
        this.tip = tip;
    }

    public String getTransactionId() {
        return transactionId;
    }

    public double getAmount() {
        return amount;
    }

    public double getTip() {
        return tip;
    }
}
