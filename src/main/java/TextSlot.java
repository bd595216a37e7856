/**
 * A text with a category number; the empty constructor leaves null and 0.
 */
final class TextSlot {
    public String text;
    public int category;

    public TextSlot() {
    }

    public TextSlot(String text, int category) {
        this.text = text;
        this.category = category;
    }
}
