/**
 * Keeps a 9 by 10 wrapping board of Unit cells, a calendar, and up to five marks and five
 * highlights, all in the 131-slot data array: data[4] year, data[5] month, data[6] phase flag,
 * data[7] and data[8] cursor, data[9] to data[24] mark count, flags, x and y, data[25] to data[40]
 * the same for highlights, and data[41] to data[130] the cell ids that getCell resolves through
 * BattleScene. onStart builds the cells, lays out their kinds, links neighbours and runs
 * updateClimate. Each onTurnEnd advances the calendar, rerolls climate and frees slots whose cell
 * lost its mark or highlight. runEnemyTurn spawns, moves and redraws marks and highlights around
 * the cursor stored by setCursor.
 */
final class PuzzleBoard extends Entity {
    private static final Point2[] DIRECTIONS = { new Point2(0, -1), new Point2(0, 1), new Point2(-1, 0),
            new Point2(1, 0) };

    /**
     * Scratch space for placeTerrain's per-kind counts. Being static, it is shared by every board,
     * but each call overwrites all five entries before reading them, so nothing carries over
     * between calls.
     */
    private static int[] terrainCounts = new int[5];

    public PuzzleBoard() {
        // The 41 fixed slots plus one cell id for each of the 90 cells give 131.
        super.dataLength = 131;
        data = new int[131];
        data[0] = 1;
    }

    // Fills random free cells of the given row with the requested number of pieces of each kind.
    private void placeTerrain(int row, int count0, int count1, int count2, int count3, int count4) {
        // Kinds are placed in order 0 to 4, so kind i goes only to cells still free after the
        // lower kinds. The row must have at least as many kind -1 cells as the counts add up to,
        // because the draw below repeats until it finds one.
        terrainCounts[0] = count0;
        terrainCounts[1] = count1;
        terrainCounts[2] = count2;
        terrainCounts[3] = count3;
        terrainCounts[4] = count4;
        for (int i = 0; i < 5; ++i) {
            for (int j = 0; j < terrainCounts[i]; ++j) {
                Unit cell;
                do {
                    // This is the same index getCell would use for the random column in this row:
                    // row 3, column 4 gives 3*9+4+41 = 72.
                    int index = (row * 9 + (GameScreen2.nextRandom() % 9)) + 41;
                    cell = (Unit) BattleScene.findObjectById(data[index]);
                } while (cell.getTerrain() != -1);
                // Giving the cell kind i takes it out of the free set, so no later draw in this
                // row can pick it again.
                cell.setAction(i);
            }
        }
    }

    /**
     * Rerolls the per-cell effects and sets the phase flag from the year in data[4]. It is called
     * once from onStart and again on every onTurnEnd.
     */
    private void updateClimate() {
        // Every cell's stance is reset to 0 first, so an effect lasts only until the next call.
        for (int i = 0; i < 90; ++i) {
            ((Unit) BattleScene.findObjectById(data[i + 41])).setStance(0);
        }
        final int year = data[4];
        // From year 2 on there are five draws for effect 1 and three for effect 2. A draw can
        // repeat a cell or fail its check, so at most 5 and 3 cells are set.
        if (year > 1) {
            for (int j = 0; j < 5; ++j) {
                final int index = 41 + (GameScreen2.nextRandom() % 90);
                final Unit cell = (Unit) BattleScene.findObjectById(data[index]);
                // Only cells whose data[7] is 0 can take effect 1.
                if (cell.data[7] == 0) {
                    cell.setStance(1);
                }
            }
            for (int k = 0; k < 3; ++k) {
                final int index = 41 + (GameScreen2.nextRandom() % 90);
                final Unit cell = (Unit) BattleScene.findObjectById(data[index]);
                // Effect 2 also skips cells of kind 3 and 8. It can overwrite effect 1 on a cell
                // that both loops drew.
                final int kind = cell.getTerrain();
                if (cell.data[7] == 0 && kind != 3 && kind != 8) {
                    cell.setStance(2);
                }
            }
        }
        // From year 80 the flag follows a 145-year cycle. Each 5-year span of phases 0 to 44 sets
        // one bit from 1 to 256, phase 45 sets 512, and phases 46 to 144 clear it. Year 97 gives
        // phase 17 and flag 8, and year 225 starts over at 1. Before year 80, data[6] is left
        // unchanged. With the year capped at 999 the phase stays at 49 and the flag at 0.
        if (year >= 80) {
            final int phase = (year - 80) % 145;
            if (phase >= 0 && phase <= 4) {
                data[6] = 1;
            }
            else if (phase >= 5 && phase <= 9) {
                data[6] = 2;
            }
            else if (phase >= 10 && phase <= 14) {
                data[6] = 4;
            }
            else if (phase >= 15 && phase <= 19) {
                data[6] = 8;
            }
            else if (phase >= 20 && phase <= 24) {
                data[6] = 16;
            }
            else if (phase >= 25 && phase <= 29) {
                data[6] = 32;
            }
            else if (phase >= 30 && phase <= 34) {
                data[6] = 64;
            }
            else if (phase >= 35 && phase <= 39) {
                data[6] = 128;
            }
            else if (phase >= 40 && phase <= 44) {
                data[6] = 256;
            }
            else if (phase == 45) {
                data[6] = 512;
            }
            else {
                // Phases 46 to 144 clear the flag, and a zero flag lets runEnemyTurn spawn marks
                // again.
                data[6] = 0;
            }
        }
    }

    // The board is 9 columns by 10 rows and wraps around at the edges.
    public final Unit getCell(int x, int y) {
        // Only one wrap is applied, so x must lie in -9 to 17 and y in -10 to 19. For example,
        // getCell(-1, 10) yields cell (8, 0), whose id sits in data[49].
        if (x < 0) {
            x += 9;
        }
        if (y < 0) {
            y += 10;
        }
        if (x >= 9) {
            x -= 9;
        }
        if (y >= 10) {
            y -= 10;
        }
        return (Unit) BattleScene.findObjectById(data[x + 41 + y * 9]);
    }

    public final Unit getCell(final Point2 point2) {
        return this.getCell(point2.x, point2.y);
    }

    @Override
    public final void onStart() {
        this.setPriority(4112);
        // The calendar starts at year 1, month 0. data[6] keeps the 0 it got when the array was
        // created, because updateClimate does not write it before year 80.
        data[4] = 1;
        data[5] = 0;
        for (int i = 0; i < 90; ++i) {
            // Each Unit is built with its row index i / 9 and added to the main scene. Only the
            // object's id, its data[1], is stored, so every later lookup goes through
            // BattleScene.findObjectById.
            data[i + 41] = GameState.mainScene.addObject(new Unit(this, i / 9)).data[1];
        }
        // placeTerrain treats kind -1 as free, so every cell must be reset before the layout is
        // built.
        for (int j = 0; j < 90; ++j) {
            ((Unit) BattleScene.findObjectById(data[j + 41])).setAction(-1);
        }
        // Row 0 gets kind 7 at both ends and kind 5 between them. With the fixed rows 8 and 9
        // below and every placeTerrain call filling its row's free cells, every cell ends with a
        // kind from 0 to 7.
        this.getCell(0, 0).setAction(7);
        this.getCell(1, 0).setAction(5);
        this.getCell(2, 0).setAction(5);
        this.getCell(3, 0).setAction(5);
        this.getCell(4, 0).setAction(5);
        this.getCell(5, 0).setAction(5);
        this.getCell(6, 0).setAction(5);
        this.getCell(7, 0).setAction(5);
        this.getCell(8, 0).setAction(7);
        this.getCell(0, 1).setAction(5);
        this.getCell(8, 1).setAction(5);
        // Rows 2 to 5 get nine pieces each, which fills them. Row 1 gets seven, one for each cell
        // left after (0,1) and (8,1).
        this.placeTerrain(1, 3, 2, 1, 1, 0);
        this.placeTerrain(2, 2, 3, 3, 0, 1);
        this.placeTerrain(3, 3, 3, 1, 0, 2);
        this.placeTerrain(4, 2, 3, 1, 1, 2);
        this.placeTerrain(5, 2, 1, 2, 2, 2);
        // Fixed cells of rows 6 and 7 are set before placeTerrain fills those rows, so random
        // pieces go only to the cells left over. Row 6 keeps 7 free cells for 2+1+1+2+1 pieces,
        // and row 7 keeps 4 for 1+1+1+1.
        this.getCell(0, 6).setAction(6);
        this.getCell(6, 6).setAction(6);
        this.placeTerrain(6, 2, 1, 1, 2, 1);
        this.getCell(0, 7).setAction(7);
        this.getCell(1, 7).setAction(6);
        this.getCell(5, 7).setAction(6);
        this.getCell(6, 7).setAction(7);
        this.getCell(7, 7).setAction(6);
        this.placeTerrain(7, 1, 1, 1, 1, 0);
        this.getCell(0, 8).setAction(7);
        this.getCell(1, 8).setAction(7);
        this.getCell(2, 8).setAction(6);
        this.getCell(3, 8).setAction(6);
        this.getCell(4, 8).setAction(6);
        this.getCell(5, 8).setAction(7);
        this.getCell(6, 8).setAction(7);
        this.getCell(7, 8).setAction(7);
        this.getCell(8, 8).setAction(6);
        this.getCell(0, 9).setAction(7);
        this.getCell(1, 9).setAction(7);
        this.getCell(2, 9).setAction(7);
        this.getCell(3, 9).setAction(7);
        this.getCell(4, 9).setAction(7);
        this.getCell(5, 9).setAction(7);
        this.getCell(6, 9).setAction(7);
        this.getCell(7, 9).setAction(7);
        this.getCell(8, 9).setAction(7);
        // This loop ends only because kind-3 pieces exist; rows 1 to 7 place seven of them.
        // Nothing keeps the second draw off the cell given the item by the first.
        for (int k = 0; k < 2; ++k) {
            int itemX;
            int itemY;
            do {
                itemX = GameScreen2.nextRandom() % 9;
                itemY = GameScreen2.nextRandom() % 10;
            } while (this.getCell(itemX, itemY).getTerrain() != 3);
            // freeze(1) lands only on a cell whose kind is 3.
            this.getCell(itemX, itemY).freeze(1);
        }
        // Links each cell to its four neighbours in DIRECTIONS order: slot 0 up, 1 down, 2 left, 3
        // right, wrapping the same way getCell does. Cell (0,0), for example, gets (0,9) in slot 0
        // and (8,0) in slot 2.
        for (int y = 0; y < 10; ++y) {
            for (int x = 0; x < 9; ++x) {
                final Unit cell = this.getCell(x, y);
                for (int i = 0; i < 4; ++i) {
                    int neighborX = x + PuzzleBoard.DIRECTIONS[i].x;
                    int neighborY = y + PuzzleBoard.DIRECTIONS[i].y;
                    if (neighborX < 0) {
                        neighborX += 9;
                    }
                    if (neighborY < 0) {
                        neighborY += 10;
                    }
                    if (neighborX >= 9) {
                        neighborX -= 9;
                    }
                    if (neighborY >= 10) {
                        neighborY -= 10;
                    }
                    cell.setSlot(i, this.getCell(neighborX, neighborY));
                }
            }
        }
        // Mark and highlight counts and flags start at 0. Coordinates are left as they are, since
        // a slot's coordinates are read only while bit 0 of its flag is set.
        data[9] = 0;
        for (int i = 0; i < 5; ++i) {
            data[i + 10] = 0;
        }
        data[25] = 0;
        for (int i = 0; i < 5; ++i) {
            data[i + 26] = 0;
        }
        // The year is 1 here, so updateClimate adds no effects.
        this.updateClimate();
    }

    /**
     * Tests bits of the phase flag set in updateClimate; hasFlag(512) is true only at phase 45.
     */
    public final boolean hasFlag(final int flag) {
        return (data[6] & flag) != 0x0;
    }

    @Override
    public final void onTurnEnd() {
        // data[5] counts 0 to 3, and the year advances on every fourth call, when the month would
        // reach 4.
        int month = data[5] + 1;
        // For example, year 5 month 3 becomes year 6 month 0.
        if (month > 3) {
            month = 0;
            // The year is capped at 999.
            final int next = data[4] + 1;
            data[4] = (next > 999) ? 999 : next;
        }
        data[5] = month;
        // Effects and the phase flag are re-rolled on every call, not only when the year advances.
        this.updateClimate();
        // A highlight slot is freed when its cell no longer holds a highlight. The cell's highlight
        // stays until runEnemyTurn redraws highlights.
        for (int i = 0; i < 5; ++i) {
            if ((data[i + 26] & 0x1) != 0x0) {
                if (this.getCell(data[i + 31], data[i + 36]).getSilenced() == 0) {
                    data[i + 26] = 0;
                }
            }
        }
        // A mark slot is freed the same way, when stat 0 of its cell has become 0.
        for (int j = 0; j < 5; ++j) {
            if ((data[j + 10] & 0x1) != 0x0) {
                if (this.getCell(data[j + 15], data[j + 20]).getStat(0) == 0) {
                    data[j + 10] = 0;
                }
            }
        }
    }

    public final void setCursor(final Point2 point2) {
        // runEnemyTurn reads this cursor back through getCursor. It keeps new marks and highlights
        // out of the 5 by 5 box around the cursor and moves a mark only when the mark sits on the
        // cursor cell.
        data[7] = point2.x;
        data[8] = point2.y;
    }

    @Override
    public final void onTick() {
    }

    @Override
    public final void onRelease() {
    }

    /**
     * Runs four passes over the shared slots: spawn marks, spawn highlights, redraw and move
     * marks, then redraw and move highlights. Marks live in a cell's stat 0 and highlights in its
     * silenced value, and every acceptance test reads both, so the order of the passes decides
     * what each one avoids.
     */
    public final void runEnemyTurn() {
        final Point2 cursor = this.getCursor();
        final int year = data[4];
        // 0x1ff covers flags 1 to 256, which are phases 0 to 44. While one of them is set, every
        // active mark is removed and no new mark spawns. Flag 512 at phase 45 and flag 0 both fall
        // through to spawning.
        if ((data[6] & 0x1ff) != 0x0) {
            for (int i = 0; i < 5; ++i) {
                if ((data[i + 10] & 0x1) != 0x0) {
                    data[i + 10] = 0;
                    this.getCell(data[i + 15], data[i + 20]).setStat(0, 0);
                }
            }
        }
        else if (year >= 20) {
            // The mark count grows with the year: 20 to 29 gives 1, 30 to 39 gives 2, 40 to 124
            // gives 3, 125 to 129 gives 4, and 130 on gives 5. Year 130 is phase 50 with flag 0,
            // so five marks can spawn.
            if (year >= 130) {
                data[9] = 5;
            }
            else if (year >= 125) {
                data[9] = 4;
            }
            else if (year >= 40) {
                data[9] = 3;
            }
            else if (year >= 30) {
                data[9] = 2;
            }
            else if (year >= 20) {
                data[9] = 1;
            }
            final int markCount = data[9];
            // Each slot below the count gets up to 10 draws. An already active slot spends them
            // doing nothing. A slot whose draws all fail stays empty until the next call, and
            // slots at or above the count are not touched.
            for (int j = 0; j < markCount; ++j) {
                for (int attempt = 0; attempt < 10; ++attempt) {
                    if ((data[j + 10] & 0x1) == 0x0) {
                        final int markX = GameScreen2.nextRandom() % 9;
                        final int markY = GameScreen2.nextRandom() % 10;
                        final Unit cell = this.getCell(markX, markY);
                        final int kind = cell.getTerrain();
                        // A spawn cell must hold no mark and no highlight, must not be of kind 5
                        // to 8, and must have data[10] equal to 0.
                        if (cell.getStat(0) == 0) {
                            if (cell.getSilenced() == 0) {
                                if (kind != 7) {
                                    if (kind != 6) {
                                        if (kind != 5) {
                                            if (kind != 8) {
                                                if (cell.data[10] == 0) {
                                                    // Draws within two columns and two rows of the
                                                    // cursor are retried. The test compares raw
                                                    // coordinates and does not wrap, so with the cursor
                                                    // at x 0 a cell at x 8 is accepted.
                                                    if (cursor.x - 2 <= markX && cursor.x + 2 >= markX) {
                                                        if (cursor.y - 2 <= markY && cursor.y + 2 >= markY) {
                                                            continue;
                                                        }
                                                    }
                                                    cell.setStat(0, 1);
                                                    data[j + 10] = 1;
                                                    data[j + 15] = markX;
                                                    data[j + 20] = markY;
                                                    break;
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
        final Point2 cursor2 = this.getCursor();
        final int year2 = data[4];
        // Highlights do not depend on the phase flag. Their count is 1 at years 30 to 34, 2 at 35
        // to 39, 3 at 40 to 44, 4 at 45 to 49, and 5 from 50 on.
        if (year2 >= 30) {
            if (year2 >= 50) {
                data[25] = 5;
            }
            else if (year2 >= 45) {
                data[25] = 4;
            }
            else if (year2 >= 40) {
                data[25] = 3;
            }
            else if (year2 >= 35) {
                data[25] = 2;
            }
            else if (year2 >= 30) {
                data[25] = 1;
            }
            final int highlightCount = data[25];
            for (int j = 0; j < highlightCount; ++j) {
                for (int attempt = 0; attempt < 10; ++attempt) {
                    if ((data[j + 26] & 0x1) == 0x0) {
                        final int highlightX = GameScreen2.nextRandom() % 9;
                        final int highlightY = GameScreen2.nextRandom() % 10;
                        final Unit cell = this.getCell(highlightX, highlightY);
                        // Highlights reject only kind 7, so unlike marks they may sit on kinds 5,
                        // 6 and 8.
                        if (cell.getStat(0) == 0) {
                            if (cell.getSilenced() == 0) {
                                if (cell.getTerrain() != 7) {
                                    if (cell.data[10] == 0) {
                                        if (cursor2.x - 2 <= highlightX && cursor2.x + 2 >= highlightX) {
                                            if (cursor2.y - 2 <= highlightY && cursor2.y + 2 >= highlightY) {
                                                continue;
                                            }
                                        }
                                        cell.setSilenced(1);
                                        data[j + 26] = 1;
                                        data[j + 31] = highlightX;
                                        data[j + 36] = highlightY;
                                        break;
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
        // Stat 0 is cleared on every cell and set again only at the final cell of each active
        // mark, so a cell left by a moved or freed mark loses it.
        for (int i = 0; i < 90; ++i) {
            this.getCell(i % 9, i / 9).setStat(0, 0);
        }
        final Point2 cursor3 = this.getCursor();
        for (int i = 0; i < 5; ++i) {
            if ((data[i + 10] & 0x1) != 0x0) {
                final int oldX = data[i + 15];
                final int oldY = data[i + 20];
                int newX = oldX;
                int newY = oldY;
                if (!GameState.dirty) {
                    // A mark moves only when it sits exactly on the cursor and the tribe is not
                    // migrating.
                    if (oldX == cursor3.x) {
                        if (oldY == cursor3.y) {
                            for (int attempt = 0; attempt < 10; ++attempt) {
                                final int direction = GameScreen2.nextRandom();
                                int stepX = 0;
                                int stepY = 0;
                                // Values 0 to 3 step up, down, left or right, and the two values 4
                                // and 5 keep the mark on its cell.
                                switch (direction % 6) {
                                    case 0: {
                                        stepX = oldX;
                                        stepY = oldY - 1;
                                        break;
                                    }
                                    case 1: {
                                        stepX = oldX;
                                        stepY = oldY + 1;
                                        break;
                                    }
                                    case 2: {
                                        stepX = oldX - 1;
                                        stepY = oldY;
                                        break;
                                    }
                                    case 3: {
                                        stepX = oldX + 1;
                                        stepY = oldY;
                                        break;
                                    }
                                    default: {
                                        stepX = oldX;
                                        stepY = oldY;
                                        break;
                                    }
                                }
                                int wrappedX = stepX;
                                int wrappedY = stepY;
                                // A single step leaves the board by at most one cell, so wrapping
                                // to 8, 0, 9 or 0 matches what getCell would do.
                                if (stepX < 0) {
                                    wrappedX = 8;
                                }
                                if (wrappedX >= 9) {
                                    wrappedX = 0;
                                }
                                if (stepY < 0) {
                                    wrappedY = 9;
                                }
                                if (wrappedY >= 10) {
                                    wrappedY = 0;
                                }
                                final Unit cell = this.getCell(wrappedX, wrappedY);
                                final int kind = cell.getTerrain();
                                // The target must pass the spawn rules except the cursor box.
                                // Marks already redrawn in this loop count as occupied, while
                                // highlights still sit where the last call put them.
                                if (cell.getStat(0) == 0) {
                                    if (cell.getSilenced() == 0) {
                                        if (kind != 7) {
                                            if (kind != 6) {
                                                if (kind != 5) {
                                                    if (kind != 8) {
                                                        if (cell.data[10] == 0) {
                                                            newX = wrappedX;
                                                            newY = wrappedY;
                                                            break;
                                                        }
                                                    }
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
                // If every draw fails, or the mark was not on the cursor, the mark keeps its old
                // cell.
                data[i + 15] = newX;
                data[i + 20] = newY;
                this.getCell(newX, newY).setStat(0, 1);
            }
        }
        // Highlights are redrawn the same way, but they try to move on every call unless
        // the tribe is migrating.
        for (int i = 0; i < 90; ++i) {
            this.getCell(i % 9, i / 9).setSilenced(0);
        }
        for (int i = 0; i < 5; ++i) {
            if ((data[i + 26] & 0x1) != 0x0) {
                final int oldX2 = data[i + 31];
                final int oldY2 = data[i + 36];
                int newX2 = oldX2;
                int newY2 = oldY2;
                if (!GameState.dirty) {
                    // Unlike marks, every active highlight draws up to 10 steps, with no cursor
                    // test.
                    for (int attempt = 0; attempt < 10; ++attempt) {
                        final int direction2 = GameScreen2.nextRandom();
                        int stepX2 = 0;
                        int stepY2 = 0;
                        // Values 0 to 3 step as they do for marks, and 4 to 7 keep the cell, so
                        // four of the eight values leave the highlight in place.
                        switch (direction2 % 8) {
                            case 0: {
                                stepX2 = oldX2;
                                stepY2 = oldY2 - 1;
                                break;
                            }
                            case 1: {
                                stepX2 = oldX2;
                                stepY2 = oldY2 + 1;
                                break;
                            }
                            case 2: {
                                stepX2 = oldX2 - 1;
                                stepY2 = oldY2;
                                break;
                            }
                            case 3: {
                                stepX2 = oldX2 + 1;
                                stepY2 = oldY2;
                                break;
                            }
                            default: {
                                stepX2 = oldX2;
                                stepY2 = oldY2;
                                break;
                            }
                        }
                        int wrappedX2 = stepX2;
                        int wrappedY2 = stepY2;
                        if (stepX2 < 0) {
                            wrappedX2 = 8;
                        }
                        if (wrappedX2 >= 9) {
                            wrappedX2 = 0;
                        }
                        if (stepY2 < 0) {
                            wrappedY2 = 9;
                        }
                        if (wrappedY2 >= 10) {
                            wrappedY2 = 0;
                        }
                        final Unit cell = this.getCell(wrappedX2, wrappedY2);
                        // Marks have already been redrawn, so an accepted target never holds a
                        // mark in its current position. The target also needs a kind other than 7
                        // and data[10] equal to 0.
                        if (cell.getStat(0) == 0) {
                            if (cell.getSilenced() == 0) {
                                if (cell.getTerrain() != 7) {
                                    if (cell.data[10] == 0) {
                                        newX2 = wrappedX2;
                                        newY2 = wrappedY2;
                                        break;
                                    }
                                }
                            }
                        }
                    }
                }
                // A highlight whose draws all fail keeps its old cell.
                data[i + 31] = newX2;
                data[i + 36] = newY2;
                this.getCell(newX2, newY2).setSilenced(1);
            }
        }
    }

    public final Point2 getCursor() {
        // A new Point2 is built on each call, so changing the returned object leaves data[7] and
        // data[8] as they are.
        return new Point2(data[7], data[8]);
    }
}
