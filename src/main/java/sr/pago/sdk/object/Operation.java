package sr.pago.sdk.object;

import android.content.Context;

/**
 * One payment operation: the card read and what is charged to it.
 */
public class Operation {

    private final Card card = new Card();
    private String amount;
    private String reference;

    public Operation(Context context) {
    }

    public Card getCard() {
        return card;
    }

    public void setAmount(String amount) {
        this.amount = amount;
    }

    public void setReference(String reference) {
        this.reference = reference;
    }
}
