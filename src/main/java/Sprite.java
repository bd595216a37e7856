/*
 * Draws a bitmap region from GameScreen2, or a box filled with the inherited color when no bitmap
 * is set. It places it at the inherited position plus offset, shifted by the camera when flag
 * 0x40000000 is set and pulled back by the anchor offset. While flag 0x80 is set, sequences from
 * GameScreen2.getTileSet step through Frame cells on each update; each cell swaps image, region,
 * anchor and transform and holds for its duration. Scale is 8.8 fixed point, with 256 meaning 1.0,
 * and it affects culling, a 10-pixel lift and, through flag 0x10, the choice of drawer.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

class Sprite extends TweenSprite {
    private Point2 anchorOffset;
    private Point2 regionOrigin;
    private Point size;
    private Point scale;
    private int transform;
    private ImageFrame image;
    private int sequenceId;
    private int sequenceDelay;
    private int sequencePos;

    public Sprite() {
        anchorOffset = new Point2(0, 0);
        regionOrigin = new Point2(0, 0);
        size = new Point(0, 0);
        scale = new Point(256, 256);
        transform = 0;
        // -1 means no sequence, and advance returns at once.
        sequenceId = -1;
        sequenceDelay = 0;
        sequencePos = 0;
    }

    /**
     * Frames advance only after the superclass update and only while flag 0x80 is set;
     * startSequence sets it, while stopSequence and an ending cell clear it.
     */
    public void update() {
        super.update();
        if ((flags & 0x80) != 0) {
            advance();
        }
    }

    public void paint(Graphics graphics) {
        int w;
        int h;
        int dx;
        int dy;
        if ((flags & 2) != 0) {
            Point2 cam;
            if ((flags & 0x40000000) != 0) {
                cam = GameScreen2.getCamera();
            } else {
                cam = new Point2();
            }
            dx = cam.x + position.x;
            dy = cam.y + position.y;
            dx -= anchorOffset.x;
            dy -= anchorOffset.y;
            if (scale.y != 256) {
                dy -= 10;
            }
            // Scaled extent in 8.8 fixed point, e.g. width 40 at scale 384 gives 40 * 384 >> 8 =
            // 60.
            w = size.x * scale.x >> 8;
            h = size.y * scale.y >> 8;
            // Culls against a 240 by 320 area with one scaled width or height of slack on every
            // side; offset is not part of this test.
            if (dx < -w || dx >= 240 + w || dy < -h || dy >= 320 + h) {
                return;
            }
            if (image != null) {
                Image img = image.image;
                // setScale sets flag 0x10 when either axis is not 256; the region itself is passed
                // unscaled either way.
                if ((flags & 0x10) != 0) {
                    SpriteDrawer.drawSpriteAlt(graphics, img, regionOrigin.x,
                            regionOrigin.y, size.x, size.y, transform, offset.x
                                    + dx, offset.y + dy, Graphics.TOP | Graphics.LEFT);
                    return;
                }
                SpriteDrawer.drawSprite(graphics, img, regionOrigin.x,
                        regionOrigin.y, size.x, size.y, transform, offset.x
                                + dx, offset.y + dy, Graphics.TOP | Graphics.LEFT);
                return;
            }
            graphics.setColor(color);
            graphics.fillRect(offset.x + dx, offset.y + dy, w, h);
        }
    }

    public final void setImage(int imageId) {
        setImage(imageId, 1);
    }

    /**
     * A failed lookup leaves image null, so paint falls back to the filled box, and zeroes the
     * size; a bitmap whose image is null keeps the old size, origin and anchor offset.
     */
    public final void setImage(int imageId, int anchor) {
        image = GameScreen2.getBitmap(imageId);
        if (image == null) {
            setSize(0, 0);
            return;
        }
        Image img = image.image;
        if (img != null) {
            size.x = img.getWidth();
            size.y = img.getHeight();
            regionOrigin.x = 0;
            regionOrigin.y = 0;
            // Must follow the size update, since anchorPoint reads size.
            anchorOffset.copyFrom(anchorPoint(anchor));
        }
    }

    public final void setImageRegion(int imageId, int anchor, Rect region) {
        image = GameScreen2.getBitmap(imageId);
        if (image == null) {
            return;
        }
        regionOrigin.x = region.x;
        regionOrigin.y = region.y;
        size.x = region.width;
        size.y = region.height;
        anchorOffset.copyFrom(anchorPoint(anchor));
    }

    /**
     * Anchor codes: 0 centre, 1 top-left, 2 bottom-left, 3 top-right, 4 bottom-right, 5
     * middle-left, 6 middle-right, 7 top-centre, 8 bottom-centre, any other (0, 0). Halves round
     * down, so 31 by 20 with code 0 gives (15, 10).
     */
    private Point2 anchorPoint(int anchor) {
        Point2 point = new Point2();
        if (anchor == 0) {
            point.set(size.x >> 1, size.y >> 1);
        } else if (anchor == 1) {
            point.set(0, 0);
        } else if (anchor == 8) {
            point.set(size.x >> 1, size.y);
        } else if (anchor == 2) {
            point.set(0, size.y);
        } else if (anchor == 3) {
            point.set(size.x, 0);
        } else if (anchor == 4) {
            point.set(size.x, size.y);
        } else if (anchor == 5) {
            point.set(0, size.y >> 1);
        } else if (anchor == 6) {
            point.set(size.x, size.y >> 1);
        } else if (anchor == 7) {
            point.set(size.x >> 1, 0);
        }
        return point;
    }

    public final void setSize(int width, int height) {
        size.x = width;
        size.y = height;
    }

    public final int getWidth() {
        return size.x;
    }

    public final int getHeight() {
        return size.y;
    }

    public final void resetOffset(int x, int y) {
        // the arguments are ignored; the offset always becomes (0, 11)
        anchorOffset.x = 0;
        anchorOffset.y = 11;
    }

    public final void setTransform(int transform) {
        this.transform = transform;
    }

    public final void setScale(int width, int height) {
        scale.x = width;
        scale.y = height;
        if (scale.x == 256 && scale.y == 256) {
            flags = flags & ~0x10;
            return;
        }
        flags = flags | 0x10;
    }

    private void advance() {
        if (sequenceId == -1) {
            return;
        }
        // The delay is pre-decremented, so after a cell of duration 3 is applied, the next two
        // calls return early and the third moves on.
        if (--sequenceDelay > 0) {
            return;
        }
        FrameSet sequence;
        if ((sequence = GameScreen2.getTileSet(sequenceId)) == null) {
            return;
        }
        Frame cell;
        // a zero-length cell either jumps to another position or ends the sequence
        while ((cell = sequence.frames[sequencePos]).duration == 0) {
            // A zero-length cell with imageId 1 jumps to the position stored in its anchor; any
            // other zero-length cell clears flag 0x80, so update stops calling here.
            if (cell.imageId != 1) {
                flags = flags & ~0x80;
                return;
            }
            sequencePos = cell.anchor;
        }
        sequenceDelay = cell.duration;
        if (cell.hasRegion) {
            setImageRegion(cell.imageId, cell.anchor, cell.region);
        } else if (cell.anchor == -1) {
            setImage(cell.imageId, 1);
        } else {
            setImage(cell.imageId, cell.anchor);
        }
        transform = cell.transform;
        sequencePos++;
    }

    public final void startLoop(int sequenceId) {
        startSequence(sequenceId, 0);
    }

    /**
     * A delay of 0 or 1 shows the first cell at once, as startLoop does; a delay of 3 makes it
     * appear on the second update after this call.
     */
    public final void startSequence(int sequenceId, int sequenceDelay) {
        this.sequenceId = sequenceId;
        this.sequenceDelay = sequenceDelay;
        sequencePos = 0;
        flags = flags | 0x80;
        advance();
    }

    public final int getSequenceId() {
        return sequenceId;
    }

    public final void stopSequence() {
        flags = flags & ~0x80;
    }
}
