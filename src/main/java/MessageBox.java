/**
 * Shows a dialog box built from sprites and one scrolling text, and animates it on and off screen.
 * The open methods pick a layout kind from 0 to 5, whose tables give each part's offset from a
 * shared origin; they then fill the text, name glyphs and portrait and enter state 0 with an
 * action, while hide enters state 1. Each tick runs the script for the current state and action,
 * which calls startMove to set a target; the tick then eases the origin toward that target and
 * re-places every part through placeSprites. Action -1 means no script is running, and isIdle,
 * isClosed and isScrollDone let callers poll for that. activate must run before any other call,
 * since it creates the sprites, text and points that the rest use.
 */
final class MessageBox extends Screen
{
    /**
     * Bitmap loaded into slot 200 for the frame, indexed by kind; openWithIcon always uses entry
     * 0.
     */
    private static final int[] frameImages = { 121, 121, 120, 120, 120, 120 };

    /**
     * Indexed by the portraitId given to setPortrait. Entry 0 is never read, because index 0 clears
     * the icon instead.
     */
    private static final int[] portraitImages = {
        -1, 42, 37, 40, 52, 31, 48, 32, 34, 35,
        39, 41, 43, 45, 47, 50, 51, 33, 38, 49,
        53, 54, 36, 46, 44
    };

    /**
     * Resting origin for each kind, indexed by kind like every six-entry table below; setKind
     * copies the row into origin, so kind must be 0 to 5.
     */
    private static final Point2[] startPositions = {
        new Point2(34, 40),
        new Point2(34, 40),
        new Point2(0, 270),
        new Point2(0, 254),
        new Point2(0, 238),
        new Point2(0, 222)
    };

    /**
     * Offsets from the origin, by kind. Kinds 2 to 5 leave the icon and name offsets at zero, and
     * setSpritesVisible always hides those parts for them.
     */
    private static final Point2[] portraitOffsets = {
        new Point2(30, 36),
        new Point2(40, 20),
        new Point2(0, 0),
        new Point2(0, 0),
        new Point2(0, 0),
        new Point2(0, 0)
    };

    private static final Point2[] arrowOffsets = {
        new Point2(144, 206),
        new Point2(240, 260),
        new Point2(224, 15),
        new Point2(224, 33),
        new Point2(224, 51),
        new Point2(224, 69)
    };

    private static final Point2[] nameOffsets = {
        new Point2(85, 19),
        new Point2(85, 19),
        new Point2(0, 0),
        new Point2(0, 0),
        new Point2(0, 0),
        new Point2(0, 0)
    };

    private static final Point2[] textOffsets = {
        new Point2(26, 96),
        new Point2(26, 96),
        new Point2(5, 4),
        new Point2(5, 4),
        new Point2(5, 4),
        new Point2(5, 4)
    };

    /**
     * Clip area handed to the text's setClipArea, by kind.
     */
    private static final Point[] textClips = {
        new Point(132, 92),
        new Point(8, 8),
        new Point(230, 12),
        new Point(230, 30),
        new Point(230, 48),
        new Point(230, 66)
    };

    /**
     * Lines advanced per scroll press, by kind; tick shows from line scrollIndex *
     * scrollSteps[kind]. Kind 1 has 0, so its first shown line stays 0 however many presses
     * arrive.
     */
    private static final int[] scrollSteps = { 5, 0, 1, 2, 3, 4 };

    private Point2 textPos;
    private Point2 portraitPos;
    private Point2 arrowPos;
    private Point2 namePos;
    /**
     * Rest point snapshot taken on step 0 of an animated script; the later legs aim relative to
     * it, not to the moving origin.
     */
    private Point2 restPos;
    /**
     * Index 0 is the frame, 1 the icon, 2 the arrow, and 3 to 12 hold up to ten name glyphs.
     */
    private Sprite[] sprites;
    private ScrollText[] texts;
    private Point2 moveFrom;
    private Point2 moveTo;
    /**
     * Length of the current move; tick increments moveStep and lands on moveTo once moveStep
     * reaches this.
     */
    private int moveSteps;
    private int moveStep;
    private int easing;
    /**
     * Value of nextTick for the current tick; the scripts key their legs off it, and the arrow
     * blink does too.
     */
    private int step;
    /**
     * Layout kind 0 to 5, or -1 after a close finishes, when the scripts' kind switches match
     * nothing.
     */
    private int kind;
    private int nameLength;
    /**
     * 0 shows or hides at once, 1 moves with an overshoot, 2 slides straight; -1 means the current
     * state's script is done.
     */
    private int action;
    private int scrollIndex;
    private int scrollStep;
    /**
     * True when no move is running; startMove clears it and tick sets it when the move reaches
     * moveTo.
     */
    private boolean finished;
    /**
     * Set true each tick before the scroll check and false on a tick that consumed a scroll press,
     * so isScrollDone reports false for that tick.
     */
    private boolean canScroll;
    private Point2 origin;

    public MessageBox()
    {
    }

    /**
     * Moves every part relative to (x, y) and records that point as the origin. Glyphs sit 13
     * pixels apart, centred on namePos.x. Four glyphs start at namePos.x - 26, and five start at
     * -32 because of integer division.
     */
    private void placeSprites(int x, int y)
    {
        origin.set(x, y);
        sprites[0].setPosition(x, y);
        sprites[1].setPosition(portraitPos.x + x, portraitPos.y + y);
        sprites[2].setPosition(arrowPos.x + x, arrowPos.y + y);

        for (int i = 0; i < nameLength; ++i) {
            sprites[i + 3].setPosition(namePos.x + x - nameLength * 13 / 2 + i * 13, namePos.y + y);
        }

        texts[0].setPosition(textPos.x + x, textPos.y + y);
    }

    /**
     * Starts a move from the current origin to (endX, endY) over steps ticks with easing mode
     * ease; tick performs the motion, and clearing finished is what makes it run.
     */
    private void startMove(int endX, int endY, int steps, int ease)
    {
        moveFrom.x = origin.x;
        moveFrom.y = origin.y;
        moveTo.x = endX;
        moveTo.y = endY;
        moveSteps = steps;
        moveStep = 0;
        easing = ease;
        finished = false;
    }

    /**
     * Builds the name from glyphs in bitmap 164, a sheet of 12 by 13 cells in rows of 20. Index
     * 45, for example, is column 5 of row 2, the cell at (60, 26). Glyph sprites past the name's
     * length get no image.
     */
    private void setName(String name)
    {
        for (int i = 0; i < name.length(); ++i) {
            int idx = TextUtil.charToIndex(name.charAt(i));
            int col = idx % 20;
            int row = idx / 20;
            sprites[i + 3].setImageRegion(164, 1, new Rect(col * 12, row * 13, 12, 13));
        }

        for (int i = name.length(); i < 10; ++i) {
            sprites[i + 3].setImage(-1);
        }

        nameLength = name.length();
        // Re-places the parts at the current origin so the glyphs centre on the new length, then
        // gives the glyphs the frame's current visibility, so a name set on a hidden box stays
        // hidden.
        moveToPoint(origin);
        setSpritesVisible(sprites[0].isVisible());
    }

    private void moveToPoint(Point2 pt)
    {
        placeSprites(pt.x, pt.y);
    }

    /**
     * Kinds 0 and 1 show the text and the icon sprite, while other kinds always hide both. Glyphs
     * past nameLength stay hidden either way.
     */
    private void setSpritesVisible(boolean visible)
    {
        switch (kind) {
            case 0:
            case 1:
                for (int i = 0; i < nameLength; ++i) {
                    sprites[i + 3].setVisible(visible);
                }

                for (int i = nameLength; i < 10; ++i) {
                    sprites[i + 3].setVisible(false);
                }

                sprites[1].setVisible(visible);
                break;

            default:
                for (int i = 0; i < 10; ++i) {
                    sprites[i + 3].setVisible(false);
                }

                sprites[1].setVisible(false);
                break;
        }

        for (int i = 0; i < 1; ++i) {
            texts[i].setVisible(visible);
        }

        // Frame and arrow follow visible for every kind.
        sprites[0].setVisible(visible);
        sprites[2].setVisible(visible);
    }

    private void beginShow(int act)
    {
        action = act;
        changeState(0);
    }

    /**
     * Loads each per-kind table entry for kind k and sets the frame image, arrow region and text
     * style, then snaps all parts to the kind's start position.
     */
    private void setKind(int k)
    {
        if (kind != k) {
            kind = k;
        }

        scrollStep = scrollSteps[kind];
        textPos.copyFrom(textOffsets[kind]);
        portraitPos.copyFrom(portraitOffsets[kind]);
        arrowPos.copyFrom(arrowOffsets[kind]);
        namePos.copyFrom(nameOffsets[kind]);
        sprites[0].setImage(200, 1);
        sprites[2].setImageRegion(163, 2, new Rect(0, 0, 13, 14));
        texts[0].setClipArea(textClips[kind]);
        texts[0].setSpacing(12, 22);
        texts[0].setFontSize(0);
        origin.copyFrom(startPositions[kind]);
        moveToPoint(startPositions[kind]);
    }

    /**
     * Portrait 0 removes the icon image; any other value loads portraitImages[portrait] into
     * bitmap slot 196, so it must be 1 to 24. The icon is left hidden either way, and
     * setSpritesVisible(true) shows it later for kinds 0 and 1.
     */
    private void setPortrait(int portrait)
    {
        if (portrait == 0) {
            sprites[1].setImage(-1);
        } else {
            GameScreen2.loadBitmap(196, portraitImages[portrait]);
            sprites[1].setImage(196, 1);
        }

        sprites[1].setVisible(false);
    }

    private boolean isMoving()
    {
        return !finished;
    }

    public final void hide(int act)
    {
        action = act;
        changeState(1);
    }

    /**
     * Opens a kind 0 box; textId -1 gives empty text, and a name id with no text gives an empty
     * name.
     */
    public final void openWithIcon(int act, int unused, int textId, int nameId, int portraitId)
    {
        GameScreen2.loadBitmap(200, frameImages[0]);
        setKind(0);

        if (textId != -1) {
            texts[0].setTextFromResource(textId);
        } else {
            texts[0].setText("");
        }

        scrollIndex = 0;
        String txt = GameScreen2.getText(nameId);

        if (txt != null) {
            setName(txt);
        } else {
            setName("");
        }

        setPortrait(portraitId);
        beginShow(act);
    }

    /**
     * Opens a box with no name and no icon; kind picks the frame and the layout.
     */
    public final void openWithText(int act, int kind, String text)
    {
        openWithDetails(act, kind, text, "", 0);
    }

    /**
     * Order matters: setKind sets the origin and name offset that setName centres the glyphs on.
     * setPortrait comes after setName because setName may show the icon when the frame is already
     * visible, and setPortrait hides it again until the show script runs.
     */
    public final void openWithDetails(int act, int kind, String text, String name, int portraitId)
    {
        GameScreen2.loadBitmap(200, frameImages[kind]);
        setKind(kind);
        texts[0].setText(text);

        scrollIndex = 0;
        setName(name);

        setPortrait(portraitId);
        beginShow(act);
    }

    @Override
    public final boolean activate()
    {
        setPriority(256);
        action = -1;
        finished = true;
        kind = -1;
        // Fresh points, because placeSprites and startMove write into origin, moveFrom and moveTo
        // in place.
        origin = new Point2(0, 0);
        textPos = new Point2(0, 0);
        portraitPos = new Point2(0, 0);
        arrowPos = new Point2(0, 0);
        namePos = new Point2(0, 0);
        restPos = new Point2(0, 0);
        moveFrom = new Point2(0, 0);
        moveTo = new Point2(0, 0);

        sprites = new Sprite[13];
        GameScreen2.fillSprites(sprites);

        for (int i = 0; i < 13; ++i) {
            // Clears bit 0x40000000, the bit ProgressBar.paint tests before adding the camera
            // offset.
            sprites[i].clearFlag(1073741824);
        }

        // Depths from high to low: frame 16388, glyphs 16387, icon 16386, text 16385, arrow 16384.
        sprites[0].setDepth(16388);
        sprites[1].setDepth(16386);
        sprites[2].setDepth(16384);

        for (int i = 0; i < 10; ++i) {
            sprites[i + 3].setDepth(16387);
        }

        texts = new ScrollText[1];
        GameScreen2.fillTexts(texts);

        for (int i = 0; i < 1; ++i) {
            texts[i].clearFlag(1073741824);
        }

        texts[0].setDepth(16385);

        // Starts with a kind 0 layout, no icon and every part hidden; changeState(1) with action
        // -1 leaves isClosed true until an open call.
        setKind(0);
        setPortrait(0);
        setSpritesVisible(false);
        changeState(1);
        return true;
    }

    @Override
    public final void release()
    {
        // After release the sprite and text arrays are null, so only activate may follow.
        GameScreen2.releaseSprites(sprites);
        sprites = null;

        GameScreen2.releaseTexts(texts);
        texts = null;
    }

    @Override
    public final void tick()
    {
        step = nextTick();

        // State 0 runs the show script for action and state 1 the hide script; each script sets
        // action to -1 when it is done.
        switch (getState()) {
            case 0:
                switch (action) {
                    case 0:
                        setSpritesVisible(true);
                        finished = true;
                        action = -1;
                        break;

                    // Overshoot show: starts off screen, 240 above for kinds 0 and 1 and 20 below
                    // for the others, then three legs aim past the rest point, back the other way
                    // and onto it. For kind 0, resting at (34, 40), y goes -200, 56, 32, then 40.
                    // Each leg is no longer than the gap to the next trigger: 4 steps from 0 to 4,
                    // 3 from 4 to 7.
                    case 1: {
                        // pt aliases the old restPos object, which step 0 fills from the new
                        // snapshot; on later steps pt is the snapshot itself.
                        Point2 pt = restPos;

                        if (step == 0) {
                            // getOrigin returns a copy, so the rest point stays fixed while
                            // placeSprites moves origin.
                            restPos = getOrigin();
                            pt.x = restPos.x;
                            pt.y = restPos.y;

                            switch (kind) {
                                case 0:
                                case 1:
                                    placeSprites(pt.x, pt.y - 240);
                                    startMove(pt.x, pt.y + 16, 4, 2);
                                    break;

                                case 2:
                                case 3:
                                case 4:
                                case 5:
                                    placeSprites(pt.x, pt.y + 20);
                                    startMove(pt.x, pt.y + 8, 4, 2);
                                    break;
                            }

                            setSpritesVisible(true);
                        } else if (step == 4) {
                            switch (kind) {
                                case 0:
                                case 1:
                                    startMove(pt.x, pt.y - 8, 3, 2);
                                    break;

                                case 2:
                                case 3:
                                case 4:
                                case 5:
                                    startMove(pt.x, pt.y - 4, 3, 2);
                                    break;
                            }
                        } else if (step == 7) {
                            startMove(pt.x, pt.y, 2, 2);
                        } else if (!isMoving()) {
                            action = -1;
                        }
                        break;
                    }

                    // Plain slide-in from the same off-screen start straight to the rest point;
                    // the script ends at step 4, by which time the 4-step move has ended.
                    case 2: {
                        Point2 pt = restPos;

                        if (step == 0) {
                            restPos = getOrigin();
                            pt.x = restPos.x;
                            pt.y = restPos.y;

                            switch (kind) {
                                case 0:
                                case 1:
                                    placeSprites(pt.x, pt.y - 240);
                                    startMove(pt.x, pt.y, 4, 2);
                                    break;

                                case 2:
                                case 3:
                                case 4:
                                case 5:
                                    placeSprites(pt.x, pt.y + 20);
                                    startMove(pt.x, pt.y, 4, 2);
                                    break;
                            }

                            setSpritesVisible(true);
                        } else if (step == 4) {
                            action = -1;
                        }
                        break;
                    }
                }
                break;

            case 1:
                switch (action) {
                    // Instant hide; with kind -1, later scripts' kind switches match nothing until
                    // an open call runs setKind.
                    case 0:
                        setSpritesVisible(false);
                        finished = true;
                        action = -1;
                        kind = -1;
                        break;

                    // Dips 16 pixels down, then from step 3 leaves the screen: 240 above the rest
                    // point for kinds 0 and 1, 20 below for the others. All parts are hidden once
                    // that move ends.
                    case 1: {
                        Point2 pt = restPos;

                        if (step == 0) {
                            restPos = getOrigin();
                            pt.x = restPos.x;
                            pt.y = restPos.y;

                            switch (kind) {
                                case 0:
                                case 1:
                                    startMove(pt.x, pt.y + 16, 3, 1);
                                    break;

                                case 2:
                                case 3:
                                case 4:
                                case 5:
                                    startMove(pt.x, pt.y + 16, 3, 1);
                                    break;
                            }
                        } else if (step == 3) {
                            switch (kind) {
                                case 0:
                                case 1:
                                    startMove(pt.x, pt.y - 240, 3, 1);
                                    break;

                                case 2:
                                case 3:
                                case 4:
                                case 5:
                                    startMove(pt.x, pt.y + 20, 3, 1);
                                    break;
                            }
                        } else if (!isMoving()) {
                            setSpritesVisible(false);
                            action = -1;
                            kind = -1;
                        }
                        break;
                    }

                    // Slides straight off screen over 3 steps and hides everything at step 3.
                    case 2: {
                        Point2 pt = restPos;

                        if (step == 0) {
                            restPos = getOrigin();
                            pt.x = restPos.x;
                            pt.y = restPos.y;

                            switch (kind) {
                                case 0:
                                case 1:
                                    startMove(pt.x, pt.y - 240, 3, 2);
                                    break;

                                case 2:
                                case 3:
                                case 4:
                                case 5:
                                    startMove(pt.x, pt.y + 20, 3, 2);
                                    break;
                            }
                        } else if (step == 3) {
                            setSpritesVisible(false);
                            action = -1;
                            kind = -1;
                        }
                        break;
                    }
                }
                break;
        }

        canScroll = true;

        // A scroll press is taken only while the box is fully shown and pages remain. With kind 0
        // (5 lines) and 12 markers, presses move the first line to 5 and then 10; then 3 * 5 = 15
        // >= 12 and isScrollDone turns true.
        if (GameScreen2.isKeyPressed(1048576) && isIdle() && !isScrollDone()) {
            if ((scrollIndex + 1) * scrollStep < texts[0].getMarkerCount()) {
                scrollIndex++;
                texts[0].setFirstLine(scrollIndex * scrollStep);
            }

            canScroll = false;
        }

        if (sprites[0].isVisible()) {
            // The arrow blinks in runs of 3 steps: steps 0 to 2 visible, 3 to 5 hidden, and so on.
            // It is left alone while the frame is hidden.
            sprites[2].setVisible((step / 3 % 2) == 0);
        }

        if (!finished) {
            moveStep++;

            // moveStep is incremented before the test, so a move of n steps shows n - 1 eased
            // positions and lands on moveTo on its nth tick.
            if (moveStep < moveSteps) {
                // eased interpolation in 8.8 fixed point
                int t = GameScreen2.easeValue(moveSteps, moveStep, easing);
                // The shift applies after the sum, since + binds tighter than >>. Example: from
                // -200 to 56 with t = 128 gives (-51200 + 32768) >> 8 = -72.
                int x = (moveFrom.x << 8) + (moveTo.x - moveFrom.x) * t >> 8;
                int y = (moveFrom.y << 8) + (moveTo.y - moveFrom.y) * t >> 8;
                placeSprites(x, y);
            } else {
                placeSprites(moveTo.x, moveTo.y);
                finished = true;
            }
        }
    }

    /**
     * True once a show has finished its script; tick takes scroll presses only then.
     */
    public final boolean isIdle()
    {
        return getState() == 0 && action == -1;
    }

    /**
     * True once a hide has finished its script, and also right after activate.
     */
    public final boolean isClosed()
    {
        return getState() == 1 && action == -1;
    }

    /**
     * True when the page after the current one would start at or past the text's marker count,
     * except on a tick that consumed a scroll press.
     */
    public final boolean isScrollDone()
    {
        return (scrollIndex + 1) * scrollStep >= texts[0].getMarkerCount() && canScroll;
    }

    /**
     * Returns a copy, so writing to the result cannot move the box.
     */
    public final Point2 getOrigin()
    {
        return new Point2(origin);
    }
}
