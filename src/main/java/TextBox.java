/*
 * Reveals a text and draws it as lines split at the ▽ marker. setText resets the reveal state and
 * counts markers. update grows the visible character count each frame: all at once when
 * scrollDelay is zero, otherwise one character per scrollDelay ticks. Once the whole text is
 * visible, update marks it finished. paint scans only the visible prefix and ends a line at each
 * marker or at the final character. It draws a line only if that line comes after firstLine and
 * the height used so far is below the viewport height.
 */
import javax.microedition.lcdui.Graphics;

final class TextBox extends Mover {

	private Point spacing = new Point(12, 12);
	private Point viewport = new Point(240, 320);
	private int totalChars;
	private int visibleChars = 0;
	private int scrollDelay = 0;
	private int scrollTick = 0;
	private int fontSize;
	private int markerCount;
	private int firstLine;
	private boolean finished;
	private String text;

	public TextBox() {
        this.totalChars = 0;
        this.firstLine = 0;
        this.fontSize = 8;
        this.finished = false;
        this.text = null;
        // paint draws nothing unless bit 16 is set; the constructor sets it by default.
        this.flags |= 16;
    }

	public final void update() {
		if (this.text != null && !this.finished) {
			if (this.text.length() > this.visibleChars) {
				// With no delay the full text appears in one update; otherwise the tick counter
				// advances once per call.
				if (this.scrollDelay == 0) {
					this.visibleChars = this.text.length();
				} else if (++this.scrollTick >= this.scrollDelay) {
					this.visibleChars++;
					this.scrollTick = 0;
				}
			} else {
				// The reveal state stays frozen until setText resets it.
				this.finished = true;
			}
		}
		super.update();
	}

	public final void paint(Graphics g) {
		if (this.text != null) {
			g.setFont(Engine.getFont(this.fontSize));
			g.setColor(this.color);
			int fontHeight = Engine.getFont(this.fontSize).getHeight();
			int currentLineX = this.position.xCoord;
			int currentLineY = this.position.yCoord + fontHeight;
			int usedHeight = 0;
			int lineCount = 0;
			if ((this.flags & 16) != 0) {
				int lineStart = 0;
				for (int i = 0; i < this.visibleChars; i++) {
					// Because only visible characters are scanned, the final line without a marker
					// is drawn only once the whole text is visible.
					if (this.text.charAt(i) != '\u25BD' && i != this.text.length() - 1) continue;
					lineCount++;
					if (i > 0 && currentLineX >= 0 - fontHeight - (i - lineStart) * fontHeight 
						&& currentLineX <= fontHeight + 240 && currentLineY >= 0 - fontHeight 
						&& currentLineY <= fontHeight + 320 && 0 < this.viewport.xCoord 
						&& usedHeight < this.viewport.yCoord && lineCount > this.firstLine) {
						// The marker itself is left out of the drawn substring, while the final
						// character is kept.
						if (this.text.charAt(i) == '\u25BD') {
							g.drawString(this.text.substring(lineStart, i), 
								Mover.offset.xCoord + currentLineX, Mover.offset.yCoord + currentLineY, Graphics.LEFT | Graphics.BASELINE);
						} else {
							g.drawString(this.text.substring(lineStart, i + 1), 
								Mover.offset.xCoord + currentLineX, Mover.offset.yCoord + currentLineY, Graphics.LEFT | Graphics.BASELINE);
						}
					}
					currentLineY += this.spacing.yCoord;
					usedHeight += this.spacing.yCoord;
					lineStart = i + 1;
					if (lineCount <= this.firstLine) {
						usedHeight = 0;
						currentLineY = this.position.yCoord + fontHeight;
					}
				}
			}
		}
	}

	private void setText(String txt, int unused) {
		this.scrollDelay = 0;
		this.scrollTick = 0;
		this.visibleChars = 0;
		this.totalChars = 0;
		this.finished = false;
		this.text = txt;
		this.firstLine = 0;
		this.markerCount = 0;
		if (this.text != null) {
			this.totalChars = this.text.length();
			// Markers are counted over the whole text, not just the visible part.
			for (int i = 0; i < this.totalChars; i++) {
				if (this.text.charAt(i) == '\u25BD') {
					this.markerCount++;
				}
			}
		}
	}

	public final void setText(String txt) {
        setText(txt, 0);
    }

	public final void setTextById(int textId) {
        setText(Engine.getText(textId), 0);
    }

	/**
	 * Horizontal spacing stays fixed at 12; only the line step changes.
	 */
	public final void setSpacing(int ignored, int spacing) {
		this.spacing.xCoord = 12;
		this.spacing.yCoord = spacing;
	}

	public final void setViewport(Point viewportSize) {
		this.viewport.xCoord = viewportSize.xCoord;
		this.viewport.yCoord = viewportSize.yCoord;
	}

	public final int getMarkerCount() {
        return this.markerCount;
    }

	/**
	 * Lines numbered 1 to this value are not drawn; 0 draws all of them.
	 */
	public final void setFirstLine(int line) {
        this.firstLine = line;
    }
}
