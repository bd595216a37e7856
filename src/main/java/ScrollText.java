import javax.microedition.lcdui.Graphics;

final class ScrollText extends TweenSprite {
    private Point spacing = new Point(12, 12);
    private Point clipArea = new Point(240, 320);
    private String text;
    private int textLength;
    private int visibleChars;
    private int scrollDelay;
    private int scrollTick;
    private int fontSize;
    private int markerCount;
    private int firstLine;
    private boolean finished;


    public ScrollText() {
        visibleChars = scrollDelay = scrollTick = textLength = markerCount = firstLine = 0;
        fontSize = 8;
        finished = false;
        text = null;
        this.flags |= 0x10;
    }

    /**
     * With a delay of 0 the whole text appears on the next call. Otherwise one more character
     * appears every scrollDelay calls. finished is set one call after the last character shows and
     * stays set until new text is given.
     */
    @Override
    public final void update() {
        if (text != null && !finished) {
            if (text.length() > visibleChars) {
                if (scrollDelay == 0) {
                    visibleChars = text.length();
                } else {
                    if (++scrollTick >= scrollDelay) {
                        ++visibleChars;
                        scrollTick = 0;
                    }
                }
            } else {
                finished = true;
            }
        }
        super.update();
    }

    public final void setTextFromResource(int key) {
        this.setText(GameScreen2.getText(key), 0);
    }

    public final void setSpacing(int x, int y) {
        spacing.x = x;
        spacing.y = y;
    }

    public final void setClipArea(Point p) {
        clipArea.x = p.x;
        clipArea.y = p.y;
    }


    public final void setText(String s) {
        this.setText(s, 0);
    }

    /**
     * Clears reveal progress, timing and first line, takes the scroll delay, then counts line
     * markers for getMarkerCount. A null text leaves markerCount at 0.
     */
    public final void setText(String s, int scrollDelay) {
        this.visibleChars = this.scrollTick = this.textLength = 0;
        this.scrollDelay = scrollDelay;
        finished = false;
        text = s;
        firstLine = 0;
        markerCount = 0;
        if (text != null) {
            textLength = text.length();
            // '\u25BD' separates the lines of the text
            for (int i = 0; i < textLength; i++) {
                if (text.charAt(i) == '\u25BD') {
                    ++markerCount;
                }
            }
        }
    }


    /**
     * Draws only the first visibleChars characters. A line ends at each marker, which is not
     * drawn, or at the text's last character, which is drawn. So the final line shows only once
     * the whole text is revealed.
     */
    @Override
    public final void paint(Graphics g) {
        if (text != null) {
            g.setFont(GameScreen2.loadFont(fontSize));
            g.setColor(this.color);
            int fontHeight = GameScreen2.loadFont(fontSize).getHeight();
            int currentLineX = this.position.x;
            // Text is anchored at its baseline, so one font height is added to put the top of the
            // first line at position.
            int currentLineY = this.position.y + fontHeight;
            if ((this.flags & 0x10) != 0) {
                int lineStart = 0;
                int lineCount = 0;
                int usedHeight = 0;
                for (int i = 0; i < visibleChars; i++) {
                    if (text.charAt(i) == '\u25BD' || i == text.length() - 1) {
                        ++lineCount;

                        // Skips lines far outside a 240x320 screen and stops once the height used
                        // reaches clipArea.y. A clipArea width of 0 or less draws nothing.
                        // With spacing 12 and height 320, at most 27 lines draw, at offsets 0 to
                        // 312.
                        if (i > 0 && currentLineX >= 0 - fontHeight - (i - lineStart) * fontHeight && currentLineX <= fontHeight + 240 && currentLineY >= 0 - fontHeight && currentLineY <= fontHeight + 320 && clipArea.x > 0 && usedHeight < clipArea.y) {
                            if (lineCount > firstLine) {
                                if (text.charAt(i) == '\u25BD') {
                                    g.drawString(text.substring(lineStart, i), offset.x + currentLineX, offset.y + currentLineY, Graphics.LEFT | Graphics.BASELINE);

                                } else {
                                    g.drawString(text.substring(lineStart, i + 1), offset.x + currentLineX, offset.y + currentLineY, Graphics.LEFT | Graphics.BASELINE);
                                }
                            }
                        }
                        // spacing.y is the line spacing, 12 by default.
                        currentLineY += this.spacing.y;
                        usedHeight += this.spacing.y;
                        lineStart = i + 1;
                        // lines before the first shown are skipped without moving down
                        if (lineCount <= firstLine) {
                            currentLineY = this.position.y + fontHeight;
                            usedHeight = 0;
                        }
                    }
                }
            }
        }
    }

    public final void setFontSize(int fontSize) {
        this.fontSize = fontSize;
    }

    public final int getMarkerCount() {
        return markerCount;
    }

    /**
     * line is the number of leading lines to hide. Hidden lines take no vertical space.
     */
    public final void setFirstLine(int line) {
        firstLine = line;
    }
}
