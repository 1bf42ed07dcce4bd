package sr.pago.sdk.interfaces;

/**
 * Hears a firmware update of the reader; the base reader does not update.
 */
public interface UpdateReaderListener {
}
