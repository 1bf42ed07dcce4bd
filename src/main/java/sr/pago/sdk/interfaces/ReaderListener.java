package sr.pago.sdk.interfaces;

public interface ReaderListener {

    /** The reader answered with its device info. */
    void onReaderConnected();
}
