import javax.microedition.lcdui.Graphics;

final class TextBox extends Mover {

	private Point lineSpacing = new Point(12, 12);
	private Point viewport = new Point(240, 320);
	private int totalChars;
	private int visibleChars = 0;
	private int scrollDelay = 0;
	private int scrollTick = 0;
	private int fontSize;
	private int pageCount;
	private int skipPages;
	private boolean finished;
	private String text;

	public TextBox() {
        this.totalChars = 0;
        this.skipPages = 0;
        this.fontSize = 8;
        this.finished = false;
        this.text = null;
        this.flags |= 16;
    }

	public final void update() {
		if (this.text != null && !this.finished) {
			if (this.text.length() > this.visibleChars) {
				if (this.scrollDelay == 0) {
					this.visibleChars = this.text.length();
				} else if (++this.scrollTick >= this.scrollDelay) {
					this.visibleChars++;
					this.scrollTick = 0;
				}
			} else {
				this.finished = true;
			}
		}
		super.update();
	}

	public final void paint(Graphics g) {
		if (this.text != null) {
			g.setFont(Engine.getFont(this.fontSize));
			g.setColor(this.frame);
			int fontHeight = Engine.getFont(this.fontSize).getHeight();
			int offsetX = this.position.xCoord;
			int offsetY = this.position.yCoord + fontHeight;
			int currentY = 0;
			int pageNum = 0;
			if ((this.flags & 16) != 0) {
				int lineStart = 0;
				for (int i = 0; i < this.visibleChars; i++) {
					if (this.text.charAt(i) != '\u25BD' && i != this.text.length() - 1) continue;
					pageNum++;
					if (i > 0 && offsetX >= 0 - fontHeight - (i - lineStart) * fontHeight 
						&& offsetX <= fontHeight + 240 && offsetY >= 0 - fontHeight 
						&& offsetY <= fontHeight + 320 && 0 < this.viewport.xCoord 
						&& currentY < this.viewport.yCoord && pageNum > this.skipPages) {
						if (this.text.charAt(i) == '\u25BD') {
							g.drawString(this.text.substring(lineStart, i), 
								Mover.origin.xCoord + offsetX, Mover.origin.yCoord + offsetY, 68);
						} else {
							g.drawString(this.text.substring(lineStart, i + 1), 
								Mover.origin.xCoord + offsetX, Mover.origin.yCoord + offsetY, 68);
						}
					}
					offsetY += this.lineSpacing.yCoord;
					currentY += this.lineSpacing.yCoord;
					lineStart = i + 1;
					if (pageNum <= this.skipPages) {
						currentY = 0;
						offsetY = this.position.yCoord + fontHeight;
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
		this.skipPages = 0;
		this.pageCount = 0;
		if (this.text != null) {
			this.totalChars = this.text.length();
			for (int i = 0; i < this.totalChars; i++) {
				if (this.text.charAt(i) == '\u25BD') {
					this.pageCount++;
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

	public final void setLineSpacing(int ignored, int spacing) {
		this.lineSpacing.xCoord = 12;
		this.lineSpacing.yCoord = spacing;
	}

	public final void setViewport(Point viewportSize) {
		this.viewport.xCoord = viewportSize.xCoord;
		this.viewport.yCoord = viewportSize.yCoord;
	}

	public final int getPageCount() {
        return this.pageCount;
    }

	public final void setSkipPages(int skip) {
        this.skipPages = skip;
    }
}
