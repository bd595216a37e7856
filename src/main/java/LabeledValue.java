/**
 * Plain pair of a display label and its integer value.
 */
final class LabeledValue {
   public int value;
   public String label;

   public LabeledValue() {
   }

   public LabeledValue(String label, int value) {
      this.label = label;
      this.value = value;
   }
}
