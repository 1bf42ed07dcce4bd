/*
 * Result holder passed to WebServiceListener. On success PaymentService fills items and leaves
 * error and message null; on failure it carries the mapped error and the server's message, with
 * items empty.
 */
package sr.pago.sdk.model;

import java.util.ArrayList;

import sr.pago.sdk.SrPagoDefinitions;

/**
 * A payment server answer: its items, or its error code and message.
 */
public class SPResponse<T> {

    private final ArrayList<T> items = new ArrayList<>();
    private SrPagoDefinitions.Error error;
    private String message;

    public SPResponse(SrPagoDefinitions.Error error, String message) {
        this.error = error;
        this.message = message;
    }

    public ArrayList<T> getItems() {
        return items;
    }

    public SrPagoDefinitions.Error getError() {
        return error;
    }

    public String getMessage() {
        return message;
    }
}
