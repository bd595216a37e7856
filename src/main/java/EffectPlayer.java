/**
 * Plays one short effect at a time on four pooled sprites. type picks the animation, value picks
 * its variant, and delay holds the start back by that many updates. Positions use 8.8 fixed point:
 * the sin/cos results are always shifted right by 8, and a scale of 256 is 1x.
 */
final class EffectPlayer extends Screen {
    /**
     * Each type reads its own run of entries at value plus a fixed offset: 3 for type 1, 6 for
     * 3, 9 for 5, 12 for 6, 15 for 8 and 9, 18 for 12, 21 for 16.
     */
    private static Rect[] frames;
    /**
     * Indexed directly by value for type 18 and passed to startLoop, so with 28 entries value
     * there runs 0 to 27.
     */
    private static int[] spriteIds;
    /**
     * sizes, radii and imageIds have three entries each, so types 3 and 5 need value 0 to 2. radii
     * entries must stay nonzero because they are used as a modulus.
     */
    private static final int[] sizes;
    private static final int[] radii;
    private static final int[] imageIds;
    /**
     * The variant from start; types 2 and 15 show it as a number through drawDigits, which lays
     * out at most three glyphs, and type 13 uses it only as a phase shift.
     */
    private int value;
    /**
     * Written by drawDigits and read by types 2 and 15 to know how many of sprites 0 to 2 hold
     * glyphs.
     */
    private int digitCount;
    /**
     * Updates still to wait; tick counts it down and runs the switch only once it is 0.
     */
    private int delay;
    /**
     * Applied in most types' tick-0 setup; types 10 and 18 use 0, and types 14 and 16 derive depth
     * from origin.y instead.
     */
    private int depth;
    /**
     * Per-type scratch: 8.8 horizontal speeds for type 4, a move time in updates for types 6, 8
     * and 9, sway amplitude and fall length for type 7, a flip toggle for type 5.
     */
    private int[] params;
    /**
     * Peak heights in pixels of type 4's two arcs, each 10 plus nextRandom() % 30.
     */
    private int[] arcHeights;
    /**
     * Refreshed from nextTick() at the top of every update; each type keys its timeline on it, and
     * setTick(0) restarts it.
     */
    private int tick;
    /**
     * Filled by GameScreen2.fillSprites in activate and set to null by release; most types use
     * only sprite 0.
     */
    private Sprite[] sprites;
    /**
     * Types that recompute positions every update read it each time, so moving it mid-effect moves
     * them; types 12, 14 and 16 read it only at tick 0, and type 5 not at all.
     */
    private Point2 origin;
    /**
     * 8.8 fixed-point position, used by type 1's falling sprite and type 2's rising glyphs.
     */
    private Point2 fixedPos;
    /**
     * Only type 1 uses it, as an 8.8 speed; x is set to 0 and never changes.
     */
    private Point2 velocity;
    /**
     * Chooses the case in tick. start tests the old type before storing the new one, so a negative
     * effectType is stored by that call, falls to the default case, and blocks every later start.
     */
    private int type;

    /**
     * Shared by types 8 and 9. It glides sprite 0 toward a point 360 pixels out from origin at
     * 120 degrees, then restarts. The effect never ends on its own.
     */
    private void updateGlide() {
        // Setup: place sprite 0 at origin and send it off toward the target.
        if (tick == 0) {
            sprites[0].setImageRegion(14, 0, frames[value + 15]);
            sprites[0].placeAt(origin);
            sprites[0].setDepth(depth);
            sprites[0].setVisible(true);
            sprites[0].clearFlag(1073741824);
            // Travel time of 8 plus nextRandom() % 8 updates, which is also the restart point
            // below.
            params[0] = (GameScreen2.nextRandom() % 8) + 8;
            // The target is 360 pixels out at 120 degrees; cosDeg and sinDeg give 8.8 values, so
            // the product is shifted right by 8 to get pixels.
            sprites[0].moveTo(origin.x + ((GameScreen2.cosDeg(120) * 360) >> 8), origin.y + ((GameScreen2.sinDeg(120) * 360) >> 8), params[0], 0);
        }

        // When the move time is up, setTick(0) restarts the counter so the setup runs again with a
        // new duration, snapping the sprite back to origin.
        if (tick == params[0]) {
            setTick(0);
        }
    }

    /**
     * Lays out value as one to three glyphs, 6x8 each, centred on origin. Sprite 3 is left free
     * for the label used by type 15.
     */
    private void drawDigits() {
        int remaining;
        int divisor;

        // divisor becomes the largest power of ten not above value (for 0 to 999), so the loop
        // reads digits from the left.
        divisor = 100;
        digitCount = 1;
        if (value >= 100) {
            digitCount = 3;
        } else if (value >= 10) {
            digitCount = 2;
        }
        remaining = value;
        if (value < 100) {
            if (value >= 10) {
                divisor = 10;
            } else {
                divisor = 1;
            }
        }

        int digitValue;

        // Peels digits from the left: for 407, divisor 100 gives 4 leaving 7, divisor 10 gives 0,
        // divisor 1 gives 7.
        for (int index = 0; index < digitCount; index++) {
            digitValue = remaining / divisor;
            remaining -= digitValue * divisor;
            // Glyphs sit 6 pixels apart in image 142, so digit d's frame starts at x = d * 6.
            sprites[index + 0].setImageRegion(142, 8, new Rect(digitValue * 6, 0, 6, 8));
            // 1792 >> 8 is a 7-pixel step, and the centring shift (digitCount - 1) * 896 >> 8 is 7
            // for three digits (offsets -7, 0, 7) and 3 for two (offsets -3, 4).
            sprites[index + 0].setPosition(origin.x + ((index * 1792) >> 8) - (((digitCount - 1) * 896) >> 8), origin.y);
            sprites[index + 0].setDepth(depth);
            sprites[index + 0].setVisible(true);
            divisor = divisor / 10;
        }
    }

    /**
     * Stores the depth for later tick-0 setups and also applies it to the sprites right away.
     */
    public final void setDepth(int value) {
        depth = value;
        // All four sprites take the depth, even ones the current type leaves hidden.
        for (int index = 0; index < 4; index++) {
            sprites[index].setDepth(depth);
        }
    }

    public final void setOrigin(int x, int y) {
        origin.x = x;
        origin.y = y;
    }

    /**
     * Sprites still showing from an earlier effect are not reset here; only endEffect resets them.
     */
    public final void start(int effectType, int value, int delay) {
        // A negative type locks the player, so later calls are ignored.
        if (type < 0) {
            return;
        }

        type = effectType;
        this.value = value;
        this.delay = delay;
        // State 1 is what tick checks before running any type.
        changeState(1);
    }

    @Override
    public final boolean activate() {
        setPriority(1792);
        origin = new Point2(0, 0);
        fixedPos = new Point2(0, 0);
        velocity = new Point2(0, 0);
        params = new int[4];
        arcHeights = new int[4];
        sprites = new Sprite[4];
        // fillSprites fills all four slots; setDepth and endEffect loop over four, so the array
        // must keep length 4.
        GameScreen2.fillSprites(sprites);
        return true;
    }

    @Override
    public final void release() {
        GameScreen2.releaseSprites(sprites);
        sprites = null;
    }

    @Override
    public final void tick() {
        // Read before the state check, so tick stays current even while idle.
        tick = nextTick();
        if (getState() != 1) {
            return;
        }

        // When the delay runs out, the tick is reset in the same update so the type's tick-0
        // setup runs on that frame.
        if (delay > 0 && --delay == 0) {
            setTick(0);
            tick = 0;
        }

        if (delay == 0) {
            switch (type) {
                case 1:
                    if (tick == 0) {
                        sprites[0].setImageRegion(148, 8, frames[value + 3]);
                        sprites[0].setFlag(1073741824);
                        sprites[0].placeAt(origin);
                        sprites[0].setDepth(depth);
                        sprites[0].setVisible(true);
                        // fixedPos holds the position in 8.8. velocity.y is the
                        // vertical speed, and it starts falling from 32 pixels above origin.
                        fixedPos.x = origin.x << 8;
                        fixedPos.y = (origin.y - 32) << 8;
                        velocity.x = 0;
                        velocity.y = 6 << 8;
                    }

                    // Gravity adds 416 (1.625 px) to the 8.8 speed each update; the first update
                    // moves 1952, about 7.6 px down from the start 32 px above origin.
                    if (tick < 60) {
                        velocity.y += 416;
                        fixedPos.y += velocity.y;
                        // bounce off the ground with damping
                        if (fixedPos.y > origin.y << 8) {
                            fixedPos.y = origin.y << 8;
                            // Multiplying by -224 and shifting right by 8 reverses the speed and
                            // keeps 7/8 of it: 2560 becomes -2240.
                            velocity.y = (velocity.y * -224) >> 8;
                        }

                        sprites[0].setPosition(fixedPos.x >> 8, fixedPos.y >> 8);
                    }
                    // After 60 updates the sprite stays where it landed. This effect does not end
                    // itself.
                    break;

                case 2:
                    if (tick == 0) {
                        drawDigits();
                        // The fixed-point start is stored here; each glyph keeps the x that
                        // drawDigits gave it.
                        fixedPos.x = origin.x << 8;
                        fixedPos.y = origin.y << 8;
                    }

                    if (tick < 15) {
                        // sinDeg is 8.8, so times 30 is already 8.8 pixels with no shift; the
                        // glyphs rise to about 30 px at tick 14 (84 degrees).
                        fixedPos.y = (origin.y << 8) - GameScreen2.sinDeg(tick * 6) * 30;
                        for (int digitIndex = 0; digitIndex < digitCount; digitIndex++) {
                            sprites[digitIndex + 0].setPosition(sprites[digitIndex + 0].getPosition().x, fixedPos.y >> 8);
                            sprites[digitIndex + 0].setFlag(1073741824);
                        }
                    } else if (tick < 25) {
                        for (int digitIndex = 0; digitIndex < digitCount; digitIndex++) {
                            // tick / 2 % 2 hides ticks 15, 18-19 and 22-23 and shows 16-17, 20-21
                            // and 24, a blink before endEffect at 25.
                            sprites[digitIndex + 0].setVisible(tick / 2 % 2 == 0);
                        }
                    } else if (tick == 25) {
                        endEffect();
                    }
                    break;

                case 3:
                    if (tick == 0) {
                        for (int spriteIndex = 0; spriteIndex < 2; spriteIndex++) {
                            sprites[spriteIndex + 0].setImageRegion(5, 0, frames[value + 6]);
                            sprites[spriteIndex + 0].setFlag(1073741824);
                            sprites[spriteIndex + 0].placeAt(origin);
                            sprites[spriteIndex + 0].setDepth(depth);
                            sprites[spriteIndex + 0].setVisible(true);
                        }
                    }

                    if (tick < 12) {
                        for (int spriteIndex = 0; spriteIndex < 2; spriteIndex++) {
                            // sizes[value] times sin(tick * 15) in 8.8: 0 at tick 0, peaking at
                            // tick 6 (90 degrees), so value 0 reaches 768, or 3x, then shrinks
                            // again.
                            int scale = (sizes[value] * GameScreen2.sinDeg(tick * 15)) >> 8;
                            sprites[spriteIndex + 0].setScale(scale, scale);
                            // Each sprite jumps to a new random angle and a distance of
                            // nextRandom() % radii[value] every update, so the two flicker around
                            // origin.
                            int angle = GameScreen2.nextRandom() % 360;
                            int radius = GameScreen2.nextRandom() % radii[value];
                            sprites[spriteIndex + 0].setPosition(origin.x + ((GameScreen2.cosDeg(angle) * radius) >> 8), origin.y + ((GameScreen2.sinDeg(angle) * radius) >> 8));
                        }
                    } else if (tick == 12) {
                        endEffect();
                    }
                    break;

                case 4:
                    if (tick == 0) {
                        for (int spriteIndex = 0; spriteIndex < 2; spriteIndex++) {
                            sprites[spriteIndex + 0].setImage(6, 0);
                            sprites[spriteIndex + 0].placeAt(origin);
                            sprites[spriteIndex + 0].setDepth(depth);
                            sprites[spriteIndex + 0].setVisible(true);
                            // Horizontal 8.8 speed of 256 plus nextRandom() % 768, that is 1 px
                            // per update plus a random part under 3 px.
                            params[spriteIndex] = (GameScreen2.nextRandom() % (3 << 8)) + (1 << 8);
                            arcHeights[spriteIndex] = (GameScreen2.nextRandom() % 30) + 10;
                        }
                    }

                    if (tick < 12) {
                        // Sprite 0 drifts right and sprite 1 left by speed * tick; both lift by
                        // arcHeight * sin(tick * 14), highest around ticks 6 and 7, near 90
                        // degrees.
                        sprites[0].setPosition(origin.x + ((params[0] * tick) >> 8), origin.y - ((arcHeights[0] * GameScreen2.sinDeg(tick * 14)) >> 8));
                        sprites[1].setPosition(origin.x - ((params[1] * tick) >> 8), origin.y - ((arcHeights[1] * GameScreen2.sinDeg(tick * 14)) >> 8));
                    } else if (tick == 12) {
                        endEffect();
                    }

                    break;

                case 5:
                    if (tick == 0) {
                        sprites[0].setImageRegion(imageIds[value], 8, frames[value + 9]);
                        // This effect draws at a fixed spot rather than at origin.
                        sprites[0].setPosition(120, 320);
                        sprites[0].setDepth(depth);
                        sprites[0].setVisible(true);
                        sprites[0].clearFlag(1073741824);
                        params[0] = 0;
                    }

                    // Every third update params[0] flips between 1 and 0, alternating transforms 0
                    // and 2; tick 0 sets it to 1, so transform 0 comes first. This type has no end
                    // of its own.
                    if (tick % 3 == 0) {
                        sprites[0].setTransform((params[0] ^= 1) != 0 ? 0 : 2);
                    }
                    break;

                case 6:
                    if (tick == 0) {
                        sprites[0].setImageRegion(13, 0, frames[value + 12]);
                        sprites[0].placeAt(origin);
                        sprites[0].setDepth(depth);
                        sprites[0].setVisible(true);
                        sprites[0].clearFlag(1073741824);
                        // Move time of 5 plus nextRandom() % 10 updates; it works like updateGlide
                        // but aims at 130 degrees.
                        params[0] = (GameScreen2.nextRandom() % 10) + 5;
                        sprites[0].moveTo(origin.x + ((GameScreen2.cosDeg(130) * 360) >> 8), origin.y + ((GameScreen2.sinDeg(130) * 360) >> 8), params[0], 0);
                    }
                    if (tick == params[0]) {
                        setTick(0);
                    }
                    break;

                case 7:
                    if (tick == 0) {
                        sprites[0].setImageRegion(13, 0, new Rect(15 * 3, 0, 15, 15));
                        sprites[0].placeAt(origin);
                        sprites[0].setDepth(depth);
                        sprites[0].setVisible(true);
                        sprites[0].clearFlag(1073741824);
                        // params[0] is a sway of 20 plus nextRandom() % 20 pixels; params[1] is a
                        // fall length of 80 plus nextRandom() % 20 updates.
                        params[0] = (GameScreen2.nextRandom() % (5 << 2)) + (5 << 2);
                        params[1] = (GameScreen2.nextRandom() % 20) + (4 * 20);
                    }
                    if (tick <= params[1]) {
                        // 61440 is 240 << 8, so y reaches about 240 px below origin at tick
                        // params[1] (80 gives 768 a tick, 768 * 80 >> 8 = 240); x sways with
                        // sin(tick * 18), a 20-update period.
                        sprites[0].setPosition(origin.x + ((params[0] * GameScreen2.sinDeg(tick * 18)) >> 8), origin.y + ((61440 / params[1] * tick) >> 8));
                        // Reaching the end restarts the fall with new random values.
                        if (tick == params[1]) {
                            setTick(0);
                        }
                    }
                    break;

                case 12:
                    if (tick == 0) {
                        sprites[0].setImageRegion(20, 0, frames[value + 18]);
                        sprites[0].placeAt(origin);
                        sprites[0].setDepth(depth);
                        sprites[0].setVisible(true);
                        sprites[0].clearFlag(1073741824);
                    }
                    break;

                case 15:
                    if (tick == 0) {
                        // drawDigits uses at most sprites 0 to 2, so sprite 3 carries the label.
                        drawDigits();
                        sprites[3].setImageRegion(142, 7, new Rect(72, 0, 23, 8));
                        sprites[3].setFlag(1073741824);
                        sprites[3].setDepth(depth);
                        sprites[3].setVisible(true);
                    }

                    if (tick < 16) {
                        // sin(tick * 6) * 3 is an 8.8 scale growing from 0 to 768, or 3x, at tick
                        // 15.
                        int scale = GameScreen2.sinDeg(tick * 6) * 3;
                        for (int digitIndex = 0; digitIndex < digitCount; digitIndex++) {
                            sprites[digitIndex + 0].setFlag(1073741824);
                            sprites[digitIndex + 0].setScale(scale, scale);
                            // The 7-pixel glyph spacing is scaled too, and the extra 8 bits of
                            // shift undo the scale's 8.8; at 3x, three glyphs sit 21 px apart.
                            sprites[digitIndex + 0].setPosition(origin.x + ((digitIndex * 1792 * scale) >> 16) - (((digitCount - 1) * 896 * scale) >> 16), origin.y);
                        }
                        // The label grows to 2x: sin << 1 is 512 at tick 15.
                        sprites[3].setScale(GameScreen2.sinDeg(tick * 6) << 1, GameScreen2.sinDeg(tick * 6) << 1);
                        sprites[3].setPosition(origin.x - 1, origin.y + 2);
                    } else if (tick == 20) {
                        endEffect();
                    }
                    break;

                case 16:
                    if (tick == 0) {
                        sprites[0].setImageRegion(12, 8, frames[value + 21]);
                        sprites[0].setVisible(true);
                        sprites[0].placeAt(origin);
                        // Depth falls as origin.y grows: y 100 gives 23576 and y 200 gives 22576.
                        sprites[0].setDepth(24576 - (origin.y * 10));
                    }
                    break;

                case 17:
                    if (tick == 0) {
                        sprites[0].setImageRegion(22, 0, new Rect(14 * 3, 0, 13, 13));
                        sprites[0].setDepth(depth);
                        sprites[0].setVisible(true);
                        sprites[0].clearFlag(1073741824);
                    }
                    if (tick < 10) {
                        // y lifts by 40 * sin(tick * 14), peaking near tick 6; x adds 20 scaled by
                        // easeValue's 8.8 result. No placeAt is needed because this branch also
                        // runs on tick 0.
                        sprites[0].setPosition(origin.x + ((20 * GameScreen2.easeValue(10, tick, 1)) >> 8), origin.y - ((40 * GameScreen2.sinDeg(tick * 14)) >> 8));
                    } else if (tick == 10) {
                        endEffect();
                    }
                    break;

                case 18:
                    if (tick == 0) {
                        sprites[0].startLoop(EffectPlayer.spriteIds[value]);
                        sprites[0].placeAt(origin);
                        sprites[0].setDepth(0);
                        sprites[0].setVisible(true);
                        sprites[0].clearFlag(1073741824);
                    }
                    if (tick < 6) {
                        // Over ticks 0 to 5 the sprite grows from 0 to 1x (sin 90 is 256 at tick
                        // 5) while rising to 32 px above origin.
                        sprites[0].setScale(GameScreen2.sinDeg(tick * 18), GameScreen2.sinDeg(tick * 18));
                        sprites[0].setPosition(origin.x, origin.y - ((GameScreen2.sinDeg(tick * 18) << 5) >> 8));
                    }
                    if (tick >= 6) {
                        // From tick 6 it bobs 8 px about that height on a 30-update cycle; the
                        // sine is 0 at tick 6, so it continues exactly where the rise ended.
                        sprites[0].setPosition(origin.x, origin.y - 32 - ((GameScreen2.sinDeg((tick - 6) % 30 * 12) << 3) >> 8));
                    }
                    break;

                case 8:
                    updateGlide();
                    break;

                case 9:
                    updateGlide();
                    break;

                case 10:
                    if (tick == 0) {
                        sprites[0].setImageRegion(19, 0, new Rect(0, 0, 15, 13));
                        sprites[0].placeAt(origin);
                        sprites[0].setDepth(0);
                        sprites[0].setVisible(true);
                        sprites[0].clearFlag(1073741824);
                    }
                    // x sways 8 px on a 30-update cycle; y rises to about 24 px over the first 30
                    // updates (87 degrees at tick 29), then holds at 24.
                    sprites[0].setPosition(origin.x + ((GameScreen2.sinDeg((tick % 30) * 12) << 3) >> 8), tick < 30 ? origin.y - ((GameScreen2.sinDeg((tick % 30) * 3) * 24) >> 8) : origin.y - 24);
                    break;

                case 13:
                    if (tick == 0) {
                        sprites[0].setImage(10, 8);
                        sprites[0].setDepth(depth);
                        sprites[0].setVisible(true);
                        sprites[0].clearFlag(1073741824);
                    }
                    // Bobs 12 px on a 15-update cycle (24 degrees a step), 40 px below origin;
                    // value shifts the phase by value * 24 degrees.
                    sprites[0].setPosition(origin.x, origin.y + ((12 * GameScreen2.sinDeg(((tick + value) * 24) % 360)) >> 8) + 40);
                    break;

                case 14:
                    if (tick == 0) {
                        sprites[0].setVisible(true);
                        sprites[0].clearFlag(1073741824);
                        sprites[0].placeAt(origin);
                        sprites[0].setDepth(24576 - (origin.y * 10));
                    }
                    // Switches every 3 updates between the frames at x 0 and x 20.
                    sprites[0].setImageRegion(11, 8, new Rect(((tick / 3) % 2) * 20, 0, 20, 28));
                    break;

                default:
                    break;
            }
        }
    }

    /**
     * Returns all four sprites to a neutral state and leaves state 1, so tick stops running the
     * type. Types 2, 3, 4, 15 and 17 call it themselves; the others keep running until it is
     * called.
     */
    public final void endEffect() {
        for (int index = 0; index < 4; index++) {
            sprites[index].stopSequence();
            sprites[index].setPosition(0, 0);
            sprites[index].setVisible(false);
            sprites[index].setScale(256, 256);
            sprites[index].setTransform(0);
            sprites[index].clearFlag(1073741824);
            sprites[index].stopMove();
        }
        changeState(0);
    }

    /**
     * True from start until endEffect.
     */
    public final boolean isActive() {
        return getState() == 1;
    }

    public final int getType() {
        return type;
    }

    static {
        // 26 frames, so value plus the type's offset must stay below 26; for type 16 (offset 21)
        // that allows value 0 to 4.
        frames = new Rect[]{new Rect(24, 16, 10, 10), new Rect(24, 0, 20, 16), new Rect(0, 0, 24, 26), new Rect(88, 0, 30, 18), new Rect(48, 0, 40, 24), new Rect(0, 0, 48, 32), new Rect(24, 16, 10, 10), new Rect(24, 0, 20, 16), new Rect(0, 0, 24, 26), new Rect(41, 0, 41, 40), new Rect(0, 0, 41, 54), new Rect(0, 0, 240, 97), new Rect(30, 0, 15, 15), new Rect(15, 0, 15, 15), new Rect(0, 0, 15, 15), new Rect(10, 0, 5, 12), new Rect(10, 0, 5, 12), new Rect(0, 0, 10, 22), new Rect(18, 38, 9, 9), new Rect(0, 0, 27, 28), new Rect(0, 0, 27, 28), new Rect(0, 0, 40, 33), new Rect(40, 0, 20, 14), new Rect(40, 14, 22, 12), new Rect(60, 0, 16, 14), new Rect(62, 14, 24, 18)};
        spriteIds = new int[]{174, 166, 168, 165, 162, 170, 167, 164, 175, 163, 175, 175, 169, 175, 175, 175, 171, 171, 171, 171, 172, 172, 172, 172, 173, 173, 173, 173};
        // Peak scales for type 3 in 8.8: 3x, 2.5x and 2x.
        sizes = new int[]{768, 640, 512};
        radii = new int[]{20, 30, 40};
        imageIds = new int[]{9, 9, 8};
    }
}
