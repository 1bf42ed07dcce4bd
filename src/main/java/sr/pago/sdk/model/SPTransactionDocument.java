package sr.pago.sdk.model;

/**
 * A document attached to a transaction, such as the card holder's signature.
 */
public class SPTransactionDocument {

    private int type;
    private String documentDescription;
    private String image;

    public void setType(int type) {
        this.type = type;
    }

    public void setDocumentDescription(String documentDescription) {
        this.documentDescription = documentDescription;
    }

    public String getImage() {
        return image;
    }

    public void setImage(String image) {
        this.image = image;
    }
}
