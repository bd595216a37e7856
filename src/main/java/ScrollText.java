import javax.microedition.lcdui.Graphics;

final class ScrollText extends TweenSprite {
    private Point origin = new Point(12, 12);
    private Point clipArea = new Point(240, 320);
    private String text;
    private int textLength;
    private int visibleChars;
    private int scrollDelay;
    private int scrollTick;
    private int fontSize;
    private int markerCount;
    private int startPage;
    private boolean finished;


    public ScrollText() {
        visibleChars = scrollDelay = scrollTick = textLength = markerCount = startPage = 0;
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

    public final void setOrigin(int x, int y) {
        origin.x = x;
        origin.y = y;
    }

    public final void setClipArea(Point p) {
        clipArea.x = p.x;
        clipArea.y = p.y;
    }


    public final void setText(String s) {
        this.setText(s, 0);
    }

    /**
     * Clears reveal progress, timing and start page, takes the scroll delay, then counts line
     * markers for getMarkerCount. A null text leaves markerCount at 0.
     */
    public final void setText(String s, int scrollDelay) {
        this.visibleChars = this.scrollTick = this.textLength = 0;
        this.scrollDelay = scrollDelay;
        finished = false;
        text = s;
        startPage = 0;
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
            int fth = GameScreen2.loadFont(fontSize).getHeight();
            int currentLineX = this.position.x;
            // Text is anchored at its baseline, so one font height is added to put the top of the
            // first line at position.
            int currentLineY = this.position.y + fth;
            if ((this.flags & 0x10) != 0) {
                int lastPageBreak = 0;
                int currMarker = 0;
                int nextLineY = 0;
                for (int i = 0; i < visibleChars; i++) {
                    if (text.charAt(i) == '\u25BD' || i == text.length() - 1) {
                        ++currMarker;

                        // Skips lines far outside a 240x320 screen and stops once the height used
                        // reaches clipArea.y. A clipArea width of 0 or less draws nothing.
                        // With spacing 12 and height 320, at most 27 lines draw, at offsets 0 to
                        // 312.
                        if (i > 0 && currentLineX >= 0 - fth - (i - lastPageBreak) * fth && currentLineX <= fth + 240 && currentLineY >= 0 - fth && currentLineY <= fth + 320 && clipArea.x > 0 && nextLineY < clipArea.y) {
                            if (currMarker > startPage) {
                                if (text.charAt(i) == '\u25BD') {
                                    g.drawString(text.substring(lastPageBreak, i), offset.x + currentLineX, offset.y + currentLineY, Graphics.LEFT | Graphics.BASELINE);

                                } else {
                                    g.drawString(text.substring(lastPageBreak, i + 1), offset.x + currentLineX, offset.y + currentLineY, Graphics.LEFT | Graphics.BASELINE);
                                }
                            }
                        }
                        // origin.y is the line spacing, 12 by default.
                        currentLineY += this.origin.y;
                        nextLineY += this.origin.y;
                        lastPageBreak = i + 1;
                        // lines before the start page are skipped without moving down
                        if (currMarker <= startPage) {
                            currentLineY = this.position.y + fth;
                            nextLineY = 0;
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
     * page is the number of leading lines to hide. Hidden lines take no vertical space.
     */
    public final void setStartPage(int page) {
        startPage = page;
    }
}
