/**
 * Holds one billing result: destination numbers and message texts for the paid message and an
 * optional free one, the chosen code set, a description and the message quantity. Setters are
 * package-private, so code in its package such as PaymentFactory fills it, and other callers only
 * read. Free number and content stay null unless set, which SmsSender treats as no free message.
 */
public final class PaymentInfo {
    private int quantity;
    private int channelType;
    private String paidNumber;
    private String paidContent;
    private String freeNumber;
    private String freeContent;
    private String description;


    final void setQuantity(int value) {
        this.quantity = value;
    }

    final void setChannelType(int value) {
        this.channelType = value;
    }

    final void setPaidNumber(String s) {
        paidNumber = s;
    }

    final void setPaidContent(String s) {
        paidContent = s;
    }

    final void setFreeNumber(String s) {
        freeNumber = s;
    }

    final void setFreeContent(String s) {
        freeContent = s;
    }

    final void setDescription(String s) {
        description = s;
    }

    public final int getQuantity() {
        return quantity;
    }

    public final int getChannelType() {
        return channelType;
    }

    public final String getPaidNumber() {
        return paidNumber;
    }

    public final String getPaidContent() {
        return paidContent;
    }

    public final String getFreeNumber() {
        return freeNumber;
    }

    public final String getFreeContent() {
        return freeContent;
    }

    public final String getDescription() {
        return description;
    }
}
