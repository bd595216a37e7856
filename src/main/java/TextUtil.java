/**
 * Text helpers and the sizes of the text and MIDI tables, which hold one entry per id.
 */
final class TextUtil {
    public static final String[] textSlots = new String[407];
    public static final String[] midiSlots = new String[4];
    /**
     * Either one hides the soft keys.
     */
    public static boolean demoMode = false;
    public static boolean noUi = false;
    /**
     * The glyphs of the 20-column name sheet (bitmap 164) in sheet order, the name suffix of each
     * member type and the name of each quarter of the year: placeholders until the game's content
     * is supplied.
     */
    private static final String glyphs = "";
    private static final String[] typeSuffixes = { "", "" };
    private static final String[] quarterNames = { "", "", "", "" };

    /**
     * Writes value in decimal. With pad it is right-aligned in width characters; with fullWidth
     * the digits, sign and padding are the full-width forms that match the CJK text.
     */
    public static String formatNumber(int value, int width, boolean pad, boolean fullWidth) {
        String digits = String.valueOf(value);
        StringBuffer text = new StringBuffer();
        for (int i = digits.length(); pad && i < width; i++) {
            text.append(fullWidth ? '\u3000' : ' ');
        }
        for (int i = 0; i < digits.length(); i++) {
            char c = digits.charAt(i);
            if (fullWidth) {
                c = c == '-' ? '\uFF0D' : (char) (c - '0' + '\uFF10');
            }
            text.append(c);
        }
        return text.toString();
    }

    /**
     * The cell of c in the name sheet; a character the sheet lacks gets cell 0.
     */
    public static int charToIndex(char c) {
        int index = glyphs.indexOf(c);
        return index < 0 ? 0 : index;
    }

    public static String typeSuffix(int type) {
        return type >= 0 && type < typeSuffixes.length ? typeSuffixes[type] : "";
    }

    public static String quarterName(int quarter) {
        return quarter >= 0 && quarter < quarterNames.length ? quarterNames[quarter] : "";
    }
}
