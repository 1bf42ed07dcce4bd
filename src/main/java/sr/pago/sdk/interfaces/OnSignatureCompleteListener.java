package sr.pago.sdk.interfaces;

public interface OnSignatureCompleteListener {

    /** The signature as PNG in Base64, or empty when there is none. */
    void onSignatureProcessComplete(String signatureBase64);
}
