final class GridGame extends Actor
{
    private static final Point2 neighborSteps[] = {
            new Point2(0, -1), new Point2(0, 1), new Point2(-1, 0), new Point2(1, 0)
    };
    private static int typeCounts[] = new int[5];

    public GridGame()
    {
        values = new int[131];
        count = 131;
        values[0] = 1;
    }

    // onEnter
    public final void onEnter()
    {
        setAttr(4112);
        values[4] = 1;
        values[5] = 0;
        int coord = 0;
        for(; coord < 90; coord++)
        {
            Unit n = new Unit(this, coord / 9);
            Unit unit1 = (Unit)GameData.mainScene.addNode(n);
            values[coord + 41] = unit1.values[1];
        }
        for(int j = 0; j < 90; j++)
        {
            Unit unit2 = (Unit)GameScreen.findNode(values[j + 41]);
            unit2.setAction(-1);
        }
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
        scatterTypes(1, 3, 2, 1, 1, 0);
        scatterTypes(2, 2, 3, 3, 0, 1);
        scatterTypes(3, 3, 3, 1, 0, 2);
        scatterTypes(4, 2, 3, 1, 1, 2);
        scatterTypes(5, 2, 1, 2, 2, 2);
        cellAt(0, 6).setAction(6);
        cellAt(6, 6).setAction(6);
        scatterTypes(6, 2, 1, 1, 2, 1);
        cellAt(0, 7).setAction(7);
        cellAt(1, 7).setAction(6);
        cellAt(5, 7).setAction(6);
        cellAt(6, 7).setAction(7);
        cellAt(7, 7).setAction(6);
        scatterTypes(7, 1, 1, 1, 1, 0);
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
        for(int k = 0; k < 2; k++)
        {
            int l;
            int i1;
            do
            {
                l = Utils.nextRandom() % 9;
                i1 = Utils.nextRandom() % 10;
            } while(cellAt(l, i1).getAction() != 3);
            cellAt(l, i1).freeze(1);
        }

        for(int i2 = 0; i2 < 10; i2++)
        {
            for(int j2 = 0; j2 < 9; j2++)
            {
                Unit unit3 = cellAt(j2, i2);
                for(int k2 = 0; k2 < 4; k2++)
                {
                    int l2 = j2 + neighborSteps[k2].x;
                    int i3 = i2 + neighborSteps[k2].y;
                    if(l2 < 0)
                        l2 += 9;
                    if(i3 < 0)
                        i3 += 10;
                    if(l2 >= 9)
                        l2 -= 9;
                    if(i3 >= 10)
                        i3 -= 10;
                    unit3.setSlot(k2, cellAt(l2, i3));
                }

            }

        }

        for(int j3 = 0; j3 < 5; j3++)
            values[j3 + 10] = 0;

        values[9] = 0;
        for(int k3 = 0; k3 < 5; k3++)
            values[k3 + 26] = 0;

        values[25] = 0;
        applyLevelRules();
    }

    // onExit
    public final void onExit()
    {
    }

    public final void update()
    {
    }

    public final void onTurnEnd()
    {
        int turn = values[5];
        turn++;
        if(turn > 3)
        {
            turn = 0;
            int action = values[4];
            action++;
            if(action > 999)
                action = 999;
            values[4] = action;
        }
        values[5] = turn;
        applyLevelRules();
        for(int k = 0; k < 5; k++)
        {
            if((values[k + 26] & 1) == 0)
                continue;
            Unit unit2 = cellAt(values[k + 31], values[k + 36]);
            if(unit2.getSilenced() == 0)
                values[k + 26] = 0;
        }

        for(int j = 0; j < 5; j++)
        {
            if((values[j + 10] & 1) == 0)
                continue;
            Unit unit = cellAt(values[j + 15], values[j + 20]);
            if(unit.getStat(0) == 0)
                values[j + 10] = 0;
        }

    }

    // advanceEnemies()
    public final void advanceEnemies()
    {
        Point2 oldPlayerPos = getPlayerPos();
        int turn = values[4];
        if((values[6] & 511) != 0)
        {
            for(int i1 = 0; i1 < 5; i1++)
            {
                if((values[i1 + 10] & 1) == 0)
                    continue;
                values[i1 + 10] = 0;
                Unit unit3 = cellAt(values[i1 + 15], values[i1 + 20]);
                unit3.setStat(0, 0);
            }

        } else
        if(turn >= 20)
        {
            if(turn >= 130)
                values[9] = 5;
            else
            if(turn >= 125)
                values[9] = 4;
            else
            if(turn >= 40)
                values[9] = 3;
            else
            if(turn >= 30)
                values[9] = 2;
            else
            if(turn >= 20)
                values[9] = 1;
            int maxLupinCount = values[9];
            for(int i2 = 0; i2 < maxLupinCount; i2++)
            {
                for(int k1 = 0; k1 < 10; k1++)
                {
                    if((values[i2 + 10] & 1) != 0)
                        continue;
                    int candX = Utils.nextRandom() % 9;
                    int candY = Utils.nextRandom() % 10;
                    Unit candCell = cellAt(candX, candY);
                    int candType = candCell.getAction();
                    if(candCell.getStat(0) != 0 || candCell.getSilenced() != 0 || candType == 7 || candType == 6 || candType == 5 || candType == 8)
                        continue;
                    if(candCell.values[10] != 0)
                        continue;
                    if(oldPlayerPos.x - 2 <= candX && oldPlayerPos.x + 2 >= candX && oldPlayerPos.y - 2 <= candY && oldPlayerPos.y + 2 >= candY)
                        continue;
                    candCell.setStat(0, 1);
                    values[i2 + 10] = 1;
                    values[i2 + 15] = candX;
                    values[i2 + 20] = candY;
                    break;
                }

            }

        }
        oldPlayerPos = getPlayerPos();
        turn = values[4];
        if(turn >= 30)
        {
            if(turn >= 50)
                values[25] = 5;
            else
            if(turn >= 45)
                values[25] = 4;
            else
            if(turn >= 40)
                values[25] = 3;
            else
            if(turn >= 35)
                values[25] = 2;
            else
            if(turn >= 30)
                values[25] = 1;
            int maxGuardCount = values[25];
            for(int k2 = 0; k2 < maxGuardCount; k2++)
            {
                for(int j3 = 0; j3 < 10; j3++)
                {
                    if((values[k2 + 26] & 1) != 0)
                        continue;
                    int guardX = Utils.nextRandom() % 9;
                    int guardY = Utils.nextRandom() % 10;
                    Unit guardCell = cellAt(guardX, guardY);
                    if(guardCell.getStat(0) != 0 || guardCell.getSilenced() != 0 || guardCell.getAction() == 7)
                        continue;
                    if(guardCell.values[10] != 0)
                        continue;
                    if(oldPlayerPos.x - 2 <= guardX && oldPlayerPos.x + 2 >= guardX && oldPlayerPos.y - 2 <= guardY && oldPlayerPos.y + 2 >= guardY)
                        continue;
                    guardCell.setSilenced(1);
                    values[k2 + 26] = 1;
                    values[k2 + 31] = guardX;
                    values[k2 + 36] = guardY;
                    break;
                }

            }

        }
        for(int k = 0; k < 90; k++)
        {
            Unit unit = cellAt(k % 9, k / 9);
            unit.setStat(0, 0);
        }

        oldPlayerPos = getPlayerPos();
        for(int l1 = 0; l1 < 5; l1++)
        {
            if((values[l1 + 10] & 1) == 0)
                continue;
            int x = values[l1 + 15];
            int y = values[l1 + 20];
            if(!GameData.soundOn && x == oldPlayerPos.x && y == oldPlayerPos.y)
                for(int i = 0; i < 10; i++)
                {
                    int candX = x;
                    int candY = y;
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
                    int candType = candCell.getAction();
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

            values[l1 + 15] = x;
            values[l1 + 20] = y;
            Unit unit2 = cellAt(x, y);
            unit2.setStat(0, 1);
        }

        for(int l = 0; l < 90; l++)
        {
            Unit unit1 = cellAt(l % 9, l / 9);
            unit1.setSilenced(0);
        }

        for(int l2 = 0; l2 < 5; l2++)
        {
            if((values[l2 + 26] & 1) == 0)
                continue;
            int guardX = values[l2 + 31];
            int guardY = values[l2 + 36];
            if(!GameData.soundOn)
            {
                for(int j2 = 0; j2 < 10; j2++)
                {
                    int candX = guardX;
                    int candY = guardY;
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
                    if(cellAt(candX, candY).getAction() == 7)
                        continue;
                    if(cellAt(candX, candY).values[10] != 0)
                    {
                        continue;
                    } else
                    {
                        guardX = candX;
                        guardY = candY;
                        break;
                    }
                }

            }
            values[l2 + 31] = guardX;
            values[l2 + 36] = guardY;
            Unit unit4 = cellAt(guardX, guardY);
            unit4.setSilenced(1);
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

        return (Unit)GameScreen.findNode(values[41 + row * 9 + col]);
    }

    public final Unit cellAt(Point2 pt)
    {
        return cellAt(pt.x, pt.y);
    }

    private void scatterTypes(int area, int count0, int count1, int count2, int count3, int count4)
    {
        typeCounts[0] = count0;
        typeCounts[1] = count1;
        typeCounts[2] = count2;
        typeCounts[3] = count3;
        typeCounts[4] = count4;
        for(int type = 0; type < 5; type++)
        {
            int placed = 0;
            while(placed < typeCounts[type]) 
            {
                int index = area * 9 + Utils.nextRandom() % 9;
                Unit cell = (Unit)GameScreen.findNode(values[index + 41]);
                if(cell.getAction() == -1)
                {
                    cell.setAction(type);
                    placed++;
                }
            }
        }

    }

    private void applyLevelRules()
    {
        for(int k = 0; k < 90; k++)
        {
            Unit unit = (Unit)GameScreen.findNode(values[k + 41]);
            unit.setStance(0);
        }

        int turn = values[4];
        if(turn > 1)
        {
            for(int j = 0; j < 5; j++)
            {
                int idx = Utils.nextRandom();
                Unit unit1 = (Unit)GameScreen.findNode(values[41 + idx % 90]);
                if(unit1.values[7] == 0)
                    unit1.setStance(1);
            }

            for(int l = 0; l < 3; l++)
            {
                int idx = Utils.nextRandom();
                Unit unit2 = (Unit)GameScreen.findNode(values[41 + idx % 90]);
                int cellAct = unit2.getAction();
                if(unit2.values[7] == 0 && cellAct != 3 && cellAct != 8)
                    unit2.setStance(2);
            }

        }
        if(turn >= 80)
        {
            int rem = (turn - 80) % 145;
            if(rem >= 0 && rem <= 4)
                values[6] = 1;
            else
            if(rem >= 5 && rem <= 9)
                values[6] = 2;
            else
            if(rem >= 10 && rem <= 14)
                values[6] = 4;
            else
            if(rem >= 15 && rem <= 19)
                values[6] = 8;
            else
            if(rem >= 20 && rem <= 24)
                values[6] = 16;
            else
            if(rem >= 25 && rem <= 29)
                values[6] = 32;
            else
            if(rem >= 30 && rem <= 34)
                values[6] = 64;
            else
            if(rem >= 35 && rem <= 39)
                values[6] = 128;
            else
            if(rem >= 40 && rem <= 44)
                values[6] = 256;
            else
            if(rem == 45)
                values[6] = 512;
            else
                values[6] = 0;
        }
    }

    public final void setPlayerPos(Point2 pt)
    {
        values[7] = pt.x;
        values[8] = pt.y;
    }

    public final Point2 getPlayerPos()
    {
        return new Point2(values[7], values[8]);
    }
    
    public final boolean hasFlag(int mask)
    {
        return (values[6] & mask) != 0;
    }
}
