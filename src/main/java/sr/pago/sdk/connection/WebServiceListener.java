package sr.pago.sdk.connection;

import sr.pago.sdk.model.SPResponse;

/**
 * Hears a payment server request: the HTTP code, the answer and which service it was.
 */
public interface WebServiceListener<T> {

    void onSuccess(int code, SPResponse<T> response, int webService);

    void onError(int code, SPResponse response, int webService);
}
