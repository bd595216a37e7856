/**
 * Pairs a text label with a numeric code narrowed to a 16-bit short.
 */
final class Tag
{
  public String label;
  public short code;
  
  public Tag(int code, String label)
  {
    this.code = ((short)code);
    this.label = label;
  }
}
