/**
 * Builds and runs a 9 by 10 wrapping grid of Unit cells, keeping its state in the inherited values
 * array: a year and quarter, a bitmask of year-driven flags, the player position, two five-slot
 * tables of tracked cells, and the node ids of the 90 cells from index 41 on. onEnter must run
 * first, since cellAt and the other methods reach cells through those stored ids. onTurnEnd
 * advances the calendar, rerolls stances and flags through updateClimate and drops tracked cells
 * whose Unit state was cleared. advanceEnemies spawns tracked cells by year and moves them,
 * stamping stat 0 or silenced on their cells.
 */
final class GridGame extends Actor
{
    /**
     * Offsets for setSlot directions 0 to 3: y - 1, y + 1, x - 1, x + 1.
     */
    private static final Point2 neighborSteps[] = {
            new Point2(0, -1), new Point2(0, 1), new Point2(-1, 0), new Point2(1, 0)
    };
    /**
     * Scratch counts for placeTerrain, indexed by the type it assigns; being static, every
     * instance shares it and each call overwrites it.
     */
    private static int terrainCounts[] = new int[5];

    public GridGame()
    {
        // 41 state slots plus 90 cell ids at 41 to 130, stored row-major as 41 + row * 9 + col.
        values = new int[131];
        count = 131;
        values[0] = 1;
    }

    public final void onEnter()
    {
        setAttr(4112);
        // Year starts at 1 and quarter at 0.
        values[4] = 1;
        values[5] = 0;
        int index = 0;
        for(; index < 90; index++)
        {
            // The second argument is the row, e.g. index 40 gives row 4; the id stored is read
            // from the node the scene returned, because later lookups go through
            // GameScreen.findNode.
            Unit cell = new Unit(this, index / 9);
            Unit added = (Unit)GameData.mainScene.addNode(cell);
            values[index + 41] = added.values[1];
        }
        // Every cell is reset with setAction(-1) before layout, and placeTerrain only fills cells
        // whose getTerrain() returns -1.
        for(int j = 0; j < 90; j++)
        {
            Unit cell = (Unit)GameScreen.findNode(values[j + 41]);
            cell.setAction(-1);
        }
        // Fixed cells and placeTerrain calls together cover each row: row 0 is fixed, row 1 leaves
        // 7 cells for counts 3+2+1+1+0, rows 2 to 5 take counts summing to 9, rows 6 and 7 leave 7
        // and 4, and rows 8 and 9 are fixed.
        cellAt(0, 0).setAction(7);
        cellAt(1, 0).setAction(5);
        cellAt(2, 0).setAction(5);
        cellAt(3, 0).setAction(5);
        cellAt(4, 0).setAction(5);
        cellAt(5, 0).setAction(5);
        cellAt(6, 0).setAction(5);
        cellAt(7, 0).setAction(5);
        cellAt(8, 0).setAction(7);
        cellAt(0, 1).setAction(5);
        cellAt(8, 1).setAction(5);
        // A row's fixed cells are set before its placeTerrain call, so the random fill only counts
        // the cells still free.
        placeTerrain(1, 3, 2, 1, 1, 0);
        placeTerrain(2, 2, 3, 3, 0, 1);
        placeTerrain(3, 3, 3, 1, 0, 2);
        placeTerrain(4, 2, 3, 1, 1, 2);
        placeTerrain(5, 2, 1, 2, 2, 2);
        cellAt(0, 6).setAction(6);
        cellAt(6, 6).setAction(6);
        placeTerrain(6, 2, 1, 1, 2, 1);
        cellAt(0, 7).setAction(7);
        cellAt(1, 7).setAction(6);
        cellAt(5, 7).setAction(6);
        cellAt(6, 7).setAction(7);
        cellAt(7, 7).setAction(6);
        placeTerrain(7, 1, 1, 1, 1, 0);
        cellAt(0, 8).setAction(7);
        cellAt(1, 8).setAction(7);
        cellAt(2, 8).setAction(6);
        cellAt(3, 8).setAction(6);
        cellAt(4, 8).setAction(6);
        cellAt(5, 8).setAction(7);
        cellAt(6, 8).setAction(7);
        cellAt(7, 8).setAction(7);
        cellAt(8, 8).setAction(6);
        cellAt(0, 9).setAction(7);
        cellAt(1, 9).setAction(7);
        cellAt(2, 9).setAction(7);
        cellAt(3, 9).setAction(7);
        cellAt(4, 9).setAction(7);
        cellAt(5, 9).setAction(7);
        cellAt(6, 9).setAction(7);
        cellAt(7, 9).setAction(7);
        cellAt(8, 9).setAction(7);
        // The do-while redraws until it hits terrain 3, so the layout must contain at least one
        // such cell or it never ends.
        for(int k = 0; k < 2; k++)
        {
            int itemX;
            int itemY;
            do
            {
                itemX = Utils.nextRandom() % 9;
                itemY = Utils.nextRandom() % 10;
            } while(cellAt(itemX, itemY).getTerrain() != 3);
            cellAt(itemX, itemY).freeze(1);
        }

        // Links each cell to its neighbours on a torus, e.g. (0, 0) gets (0, 9) in slot 0 and (8,
        // 0) in slot 2.
        for(int y = 0; y < 10; y++)
        {
            for(int x = 0; x < 9; x++)
            {
                Unit cell = cellAt(x, y);
                for(int dir = 0; dir < 4; dir++)
                {
                    int neighborX = x + neighborSteps[dir].x;
                    int neighborY = y + neighborSteps[dir].y;
                    if(neighborX < 0)
                        neighborX += 9;
                    if(neighborY < 0)
                        neighborY += 10;
                    if(neighborX >= 9)
                        neighborX -= 9;
                    if(neighborY >= 10)
                        neighborY -= 10;
                    cell.setSlot(dir, cellAt(neighborX, neighborY));
                }

            }

        }

        // Empties both tables and their counts before the first advanceEnemies.
        for(int j3 = 0; j3 < 5; j3++)
            values[j3 + 10] = 0;

        values[9] = 0;
        for(int k3 = 0; k3 < 5; k3++)
            values[k3 + 26] = 0;

        values[25] = 0;
        // At year 1 this only resets every cell to stance 0.
        updateClimate();
    }

    public final void onExit()
    {
    }

    public final void update()
    {
    }

    /**
     * Four turns make a year: year 5 quarter 3 becomes year 6 quarter 0; at 999 the quarter still
     * wraps but the year stays.
     */
    public final void onTurnEnd()
    {
        int month = values[5];
        month++;
        if(month > 3)
        {
            month = 0;
            int year = values[4];
            year++;
            if(year > 999)
                year = 999;
            values[4] = year;
        }
        values[5] = month;
        // Stances and flags are redone every turn, even when the year did not change.
        updateClimate();
        // Frees a highlight slot whose cell no longer reports silenced, so advanceEnemies can
        // refill it; the next loop does the same for marks via stat 0.
        for(int k = 0; k < 5; k++)
        {
            if((values[k + 26] & 1) == 0)
                continue;
            Unit cell = cellAt(values[k + 31], values[k + 36]);
            if(cell.getSilenced() == 0)
                values[k + 26] = 0;
        }

        for(int j = 0; j < 5; j++)
        {
            if((values[j + 10] & 1) == 0)
                continue;
            Unit cell = cellAt(values[j + 15], values[j + 20]);
            if(cell.getStat(0) == 0)
                values[j + 10] = 0;
        }

    }

    /**
     * Order matters: spawn marks, spawn highlights, re-stamp marks, re-stamp highlights, so
     * highlights avoid marks through the stat 0 check.
     */
    public final void advanceEnemies()
    {
        Point2 playerPos = getPlayerPos();
        int year = values[4];
        // Mask 511 covers flags 1 to 256, set for cycle phases 0 to 44; while any is set, all
        // marks are removed and none spawn.
        if((values[6] & 511) != 0)
        {
            for(int slot = 0; slot < 5; slot++)
            {
                if((values[slot + 10] & 1) == 0)
                    continue;
                values[slot + 10] = 0;
                Unit cell = cellAt(values[slot + 15], values[slot + 20]);
                cell.setStat(0, 0);
            }

        } else
        if(year >= 20)
        {
            // Mark count: years 20 to 29 give 1, 30 to 39 give 2, 40 to 124 give 3, 125 to 129
            // give 4, 130 and up give 5; year 126 fills slots 0 to 3.
            if(year >= 130)
                values[9] = 5;
            else
            if(year >= 125)
                values[9] = 4;
            else
            if(year >= 40)
                values[9] = 3;
            else
            if(year >= 30)
                values[9] = 2;
            else
            if(year >= 20)
                values[9] = 1;
            int markCount = values[9];
            for(int slot = 0; slot < markCount; slot++)
            {
                // Up to 10 draws per slot; an active slot skips them all and keeps its cell, and a
                // slot whose draws all fail stays empty until the next call.
                for(int attempt = 0; attempt < 10; attempt++)
                {
                    if((values[slot + 10] & 1) != 0)
                        continue;
                    int candX = Utils.nextRandom() % 9;
                    int candY = Utils.nextRandom() % 10;
                    Unit candCell = cellAt(candX, candY);
                    int candType = candCell.getTerrain();
                    // A candidate must hold no mark or highlight, not be terrain 5, 6, 7 or 8, and
                    // have values[10] of 0.
                    if(candCell.getStat(0) != 0 || candCell.getSilenced() != 0 || candType == 7 || candType == 6 || candType == 5 || candType == 8)
                        continue;
                    if(candCell.values[10] != 0)
                        continue;
                    // Rejects the 5 by 5 box around the player on raw coordinates without
                    // wrapping: a player at (0, 4) blocks columns 0 to 2, rows 2 to 6.
                    if(playerPos.x - 2 <= candX && playerPos.x + 2 >= candX && playerPos.y - 2 <= candY && playerPos.y + 2 >= candY)
                        continue;
                    candCell.setStat(0, 1);
                    values[slot + 10] = 1;
                    values[slot + 15] = candX;
                    values[slot + 20] = candY;
                    break;
                }

            }

        }
        playerPos = getPlayerPos();
        year = values[4];
        if(year >= 30)
        {
            // Highlight count: years 30 to 34 give 1, 35 to 39 give 2, 40 to 44 give 3, 45 to 49
            // give 4, 50 and up give 5; the flag mask is ignored.
            if(year >= 50)
                values[25] = 5;
            else
            if(year >= 45)
                values[25] = 4;
            else
            if(year >= 40)
                values[25] = 3;
            else
            if(year >= 35)
                values[25] = 2;
            else
            if(year >= 30)
                values[25] = 1;
            int highlightCount = values[25];
            for(int slot = 0; slot < highlightCount; slot++)
            {
                for(int attempt = 0; attempt < 10; attempt++)
                {
                    if((values[slot + 26] & 1) != 0)
                        continue;
                    int highlightX = Utils.nextRandom() % 9;
                    int highlightY = Utils.nextRandom() % 10;
                    Unit highlightCell = cellAt(highlightX, highlightY);
                    // Only terrain 7 is excluded, so highlights may sit on terrain 5, 6 or 8.
                    if(highlightCell.getStat(0) != 0 || highlightCell.getSilenced() != 0 || highlightCell.getTerrain() == 7)
                        continue;
                    if(highlightCell.values[10] != 0)
                        continue;
                    if(playerPos.x - 2 <= highlightX && playerPos.x + 2 >= highlightX && playerPos.y - 2 <= highlightY && playerPos.y + 2 >= highlightY)
                        continue;
                    highlightCell.setSilenced(1);
                    values[slot + 26] = 1;
                    values[slot + 31] = highlightX;
                    values[slot + 36] = highlightY;
                    break;
                }

            }

        }
        // Wipes stat 0 on all cells so each active mark re-stamps only its current cell below.
        for(int k = 0; k < 90; k++)
        {
            Unit cell = cellAt(k % 9, k / 9);
            cell.setStat(0, 0);
        }

        playerPos = getPlayerPos();
        for(int slot = 0; slot < 5; slot++)
        {
            if((values[slot + 10] & 1) == 0)
                continue;
            int x = values[slot + 15];
            int y = values[slot + 20];
            // A mark only tries to move when it sits on the player's cell and GameData.soundOn is
            // false.
            if(!GameData.soundOn && x == playerPos.x && y == playerPos.y)
                for(int i = 0; i < 10; i++)
                {
                    int candX = x;
                    int candY = y;
                    // Rolls 4 and 5 propose the current cell itself, so the mark may end the loop
                    // without moving.
                    switch(Utils.nextRandom() % 6)
                    {
                    case 0:
                        candY--;
                        break;

                    case 1:
                        candY++;
                        break;

                    case 2:
                        candX--;
                        break;

                    case 3:
                        candX++;
                        break;
                    }
                    if(candX < 0)
                        candX = 8;
                    if(candX >= 9)
                        candX = 0;
                    if(candY < 0)
                        candY = 9;
                    if(candY >= 10)
                        candY = 0;
                    Unit candCell = cellAt(candX, candY);
                    int candType = candCell.getTerrain();
                    // Marks re-stamped earlier in this loop already set stat 0, so a move never
                    // joins another mark.
                    if(candCell.getStat(0) != 0 || candCell.getSilenced() != 0 || candType == 7 || candType == 6 || candType == 5 || candType == 8)
                        continue;
                    if(candCell.values[10] != 0)
                    {
                        continue;
                    } else
                    {
                        x = candX;
                        y = candY;
                        break;
                    }
                }

            // After ten failed draws the mark is stamped at its old cell.
            values[slot + 15] = x;
            values[slot + 20] = y;
            Unit cell = cellAt(x, y);
            cell.setStat(0, 1);
        }

        // Silenced is cleared only after marks are re-stamped, so highlight moves see the new mark
        // positions.
        for(int l = 0; l < 90; l++)
        {
            Unit cell = cellAt(l % 9, l / 9);
            cell.setSilenced(0);
        }

        for(int slot = 0; slot < 5; slot++)
        {
            if((values[slot + 26] & 1) == 0)
                continue;
            int highlightX = values[slot + 31];
            int highlightY = values[slot + 36];
            // Highlights move every turn unless GameData.soundOn is true, wherever the player is.
            if(!GameData.soundOn)
            {
                for(int attempt = 0; attempt < 10; attempt++)
                {
                    int candX = highlightX;
                    int candY = highlightY;
                    // Only rolls 0 to 3 step; 4 to 7 propose the current cell, half of all rolls.
                    switch(Utils.nextRandom() % 8)
                    {
                    case 0:
                        candY--;
                        break;

                    case 1:
                        candY++;
                        break;

                    case 2:
                        candX--;
                        break;

                    case 3:
                        candX++;
                        break;
                    }
                    if(candX < 0)
                        candX = 8;
                    if(candX >= 9)
                        candX = 0;
                    if(candY < 0)
                        candY = 9;
                    if(candY >= 10)
                        candY = 0;
                    if(cellAt(candX, candY).getStat(0) != 0)
                        continue;
                    if(cellAt(candX, candY).getSilenced() != 0)
                        continue;
                    if(cellAt(candX, candY).getTerrain() == 7)
                        continue;
                    if(cellAt(candX, candY).values[10] != 0)
                    {
                        continue;
                    } else
                    {
                        highlightX = candX;
                        highlightY = candY;
                        break;
                    }
                }

            }
            // The highlight is always stamped, at its new cell or at its old one after ten failed
            // draws.
            values[slot + 31] = highlightX;
            values[slot + 36] = highlightY;
            Unit cell = cellAt(highlightX, highlightY);
            cell.setSilenced(1);
        }

    }

    // Coordinates wrap around the 9x10 grid by one step at most.
    public final Unit cellAt(int col, int row)
    {
        if(col < 0)
            col += 9;
        if(row < 0)
            row += 10;
        if(col >= 9)
            col -= 9;
        if(row >= 10)
            row -= 10;

        // Example: (-1, 10) becomes (8, 0) and reads values[41 + 8] = values[49].
        return (Unit)GameScreen.findNode(values[41 + row * 9 + col]);
    }

    public final Unit cellAt(Point2 pt)
    {
        return cellAt(pt.x, pt.y);
    }

    /**
     * Draws random columns in row and gives type k to countk cells whose getTerrain() is -1; the
     * loop only ends when every count is reached, so the counts must fit the free cells.
     */
    private void placeTerrain(int row, int count0, int count1, int count2, int count3, int count4)
    {
        terrainCounts[0] = count0;
        terrainCounts[1] = count1;
        terrainCounts[2] = count2;
        terrainCounts[3] = count3;
        terrainCounts[4] = count4;
        for(int type = 0; type < 5; type++)
        {
            int placed = 0;
            while(placed < terrainCounts[type]) 
            {
                int index = row * 9 + Utils.nextRandom() % 9;
                Unit cell = (Unit)GameScreen.findNode(values[index + 41]);
                if(cell.getTerrain() == -1)
                {
                    cell.setAction(type);
                    placed++;
                }
            }
        }

    }

    /**
     * Resets all stances to 0, then from year 2 sets up to 5 random cells to stance 1 and up to 3
     * to stance 2; repeated draws and cells with values[7] not 0 lower those numbers, and stance 2
     * also skips terrain 3 and 8.
     */
    private void updateClimate()
    {
        for(int k = 0; k < 90; k++)
        {
            Unit cell = (Unit)GameScreen.findNode(values[k + 41]);
            cell.setStance(0);
        }

        int year = values[4];
        if(year > 1)
        {
            for(int j = 0; j < 5; j++)
            {
                int idx = Utils.nextRandom();
                Unit cell = (Unit)GameScreen.findNode(values[41 + idx % 90]);
                if(cell.values[7] == 0)
                    cell.setStance(1);
            }

            for(int l = 0; l < 3; l++)
            {
                int idx = Utils.nextRandom();
                Unit cell = (Unit)GameScreen.findNode(values[41 + idx % 90]);
                int kind = cell.getTerrain();
                if(cell.values[7] == 0 && kind != 3 && kind != 8)
                    cell.setStance(2);
            }

        }
        // From year 80, each five-year block of phases 0 to 44 sets one bit from 1 to 256, phase
        // 45 sets 512, phases 46 to 144 give 0; year 97 is phase 17, flag 8, and year 225 restarts
        // at phase 0. Before 80 the mask is left unchanged.
        if(year >= 80)
        {
            int phase = (year - 80) % 145;
            if(phase >= 0 && phase <= 4)
                values[6] = 1;
            else
            if(phase >= 5 && phase <= 9)
                values[6] = 2;
            else
            if(phase >= 10 && phase <= 14)
                values[6] = 4;
            else
            if(phase >= 15 && phase <= 19)
                values[6] = 8;
            else
            if(phase >= 20 && phase <= 24)
                values[6] = 16;
            else
            if(phase >= 25 && phase <= 29)
                values[6] = 32;
            else
            if(phase >= 30 && phase <= 34)
                values[6] = 64;
            else
            if(phase >= 35 && phase <= 39)
                values[6] = 128;
            else
            if(phase >= 40 && phase <= 44)
                values[6] = 256;
            else
            if(phase == 45)
                values[6] = 512;
            else
                values[6] = 0;
        }
    }

    /**
     * Read by the spawn and move checks in advanceEnemies.
     */
    public final void setPlayerPos(Point2 pt)
    {
        values[7] = pt.x;
        values[8] = pt.y;
    }

    public final Point2 getPlayerPos()
    {
        // Returns a fresh Point2, so changing it does not move the stored position.
        return new Point2(values[7], values[8]);
    }
    
    public final boolean hasFlag(int mask)
    {
        // Tests the flag mask that updateClimate writes.
        return (values[6] & mask) != 0;
    }
}
