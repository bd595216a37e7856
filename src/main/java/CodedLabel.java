/**
 * Pairs a label with an integer code narrowed to a short.
 */
final class CodedLabel {
	public short code;
	public String label;

	public CodedLabel(int code, String label) {
		this.code = (short) code;
		this.label = label;
	}
}
