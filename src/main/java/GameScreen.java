/**
 * Drives the slide-in and slide-out panels of a game screen from a fixed pool of 87 sprites and
 * six stat bars, with every element tied to a hard-coded slot. Each panel has a show or draw method
 * and a hide method. The show or draw method fills sprite images from GameState, places each
 * sprite off screen, and slides it to its resting spot with mode 0x02. The hide method slides the
 * same sprites back out with mode 0x01. The bits in shownPanels record which panels are up: showing
 * a panel that is already up, or hiding one that is already down, forces the duration to 0, so the
 * sprites snap into place instead of animating. setup must run first because it creates the
 * sprites and stat bars, and release frees them.
 */
final class GameScreen extends Screen
{
  /**
   * Indexed by fixed slot: 0 is the game info backdrop, 1-6 the cell panel, 7-26 the resource strip,
   * 27-35 board cells, 36 the board backing, 37-45 board icons, 46 the member's figure, 49-60 the stat
   * digit pairs, 61-68 the counters, 69-75 the date panel, 76-79 name letters, 80-81 the age
   * digits and 82-86 the charge.
   */
  private Sprite[] sprites;
  /**
   * One bar per entry of statValues, placed from barPositions.
   */
  private ProgressBar[] statBars;
  /**
   * Bits are cleared with negative masks, which are bitwise complements of the flag, e.g. -3 ==
   * ~0x02 and -65 == ~0x40.
   */
  private int shownPanels;
  /**
   * Frame count sampled by tick. Sprite 3 is visible while (blinkPhase / 2) % 2 == 0, so it
   * is on for two frames and off for two.
   */
  private int blinkPhase;
  /**
   * These are resting spots before the +40 x shift that drawMemberCard applies. setup parks the
   * stat bars 120 px above them.
   */
  private static Point[] barPositions = {
    new Point(98 + 12, 19), new Point(98 + 12, 37), new Point(98 + 12, 57),
    new Point(183, 19), new Point(183, 38), new Point(183, 57)
  };
  private static Point[] valuePositions = {
    new Point(144, 18), new Point(144, 37), new Point(144, 56),
    new Point(217, 18), new Point(217, 37), new Point(217, 56)
  };
  /**
   * Indexed by the cell's data[7], so that value must be 0-3. Entry 0 is a zero-size
   * region, so face 0 draws nothing.
   */
  private static Rect[] faceRects = {
    new Rect(0, 0, 0, 0), new Rect(0, 0, 20, 20),
    new Rect(40, 0, 20, 20), new Rect(20, 40, 20, 20)
  };
  /**
   * Indexed by the cell's getTerrain() in showBoard, so terrain types must be 0-8. Index 7 is also the
   * fallback when the map has no cell.
   */
  private static Rect[] cellRects = {
    new Rect(0, 0, 26, 18), new Rect(26, 0, 26, 18),
    new Rect(52, 0, 26, 18), new Rect(26, 18, 26, 18),
    new Rect(52, 18, 26, 18), new Rect(0, 18, 26, 18),
    new Rect(78, 0, 26, 18), new Rect(78, 18, 26, 18),
    new Rect(26, 18, 26, 18)
  };
  /**
   * Indexed by the iconFrame that showBoard picks, which ranges over 0-10.
   */
  private static Rect[] iconRects = {
    new Rect(80, 0, 20, 20), new Rect(100, 0, 20, 20),
    new Rect(140, 0, 20, 20), new Rect(0, 0, 20, 20),
    new Rect(40, 0, 20, 20), new Rect(20, 40, 20, 20),
    new Rect(0, 40, 20, 20), new Rect(40, 40, 20, 20),
    new Rect(60, 40, 20, 20), new Rect(80, 40, 20, 20),
    new Rect(100, 40, 20, 20)
  };
  /**
   * Digit regions have unequal widths and y offsets. showDatePanel indexes them with a single
   * decimal digit.
   */
  private static Rect[] digitRects = {
    new Rect(0, 2, 10, 14), new Rect(10, 2, 8, 14),
    new Rect(18, 2, 12, 14), new Rect(30, 1, 12, 15),
    new Rect(42, 2, 12, 14), new Rect(54, 2, 12, 14),
    new Rect(66, 3, 12, 13), new Rect(78, 2, 13, 14),
    new Rect(91, 2, 11, 14), new Rect(102, 2, 12, 14)
  };
  /**
   * Indexed by the month, GameState.musicEnabled, which must be 0-3.
   */
  private static Rect[] monthRects = {
    new Rect(0, 3, 24, 24), new Rect(24, 0, 24, 27),
    new Rect(48, 7, 33, 20), new Rect(81, 2, 21, 25)
  };
  /**
   * Indexed by the entries of statOrder in drawResourceStrip.
   */
  private static Rect[] statRects = {
    new Rect(80, 0, 20, 20), new Rect(40, 20, 20, 20),
    new Rect(20, 20, 20, 20), new Rect(0, 20, 20, 20),
    new Rect(140, 20, 20, 20), new Rect(80, 20, 20, 20),
    new Rect(60, 20, 20, 20), new Rect(100, 20, 20, 20)
  };
  /**
   * The slots that hideMemberCard slides away, 25 in all.
   */
  private static int[] cardSlots;
  /**
   * Indexed by the era, GameState.unlockCount, so the era must be 0-7.
   */
  private static int[] eraImages;
  /**
   * Six unit stats copied in drawMemberCard. They feed both the stat bars and the digit pairs at
   * slots 49-60.
   */
  private static int[] statValues;

  // --- labels ---
  // faceRects      faces (4 frames)
  // cellRects      board cell bg (9 frames)
  // iconRects      board cell icons (11 regions)
  // digitRects     small digits 0-9
  // monthRects     month icons (4 regions)
  // statRects      stat icons (8 regions)
  // eraImages      era images (8)
  // statValues     for stat bar display
  // cardSlots      all 25 sprites for game info animation
  // barPositions    stat bar positions (6)
  // valuePositions  number display positions (6)
  // blinkPhase      blink visibility
  // shownPanels     panel state bitmask
  // (0x02=gameinfo 0x04=cell 0x08=counter 0x10=board 0x20=date 0x40=strip)

  static
  {
    // st[0] keeps its default 0, so the backdrop sprite 0 is included. The other entries cover the
    // figure, the name, the digit pairs, the age digits and the charge.
    int[] st = new int[25];
    st[1] = 46; st[2] = 76; st[3] = 77; st[4] = 78; st[5] = 79;
    st[6] = 49; st[7] = 50; st[8] = 51; st[9] = 52; st[10] = 53;
    st[11] = 54; st[12] = 55; st[13] = 56; st[14] = 57; st[15] = 58;
    st[16] = 59; st[17] = 60; st[18] = 80; st[19] = 81;
    st[20] = 82; st[21] = 83; st[22] = 84; st[23] = 85; st[24] = 86;
    cardSlots = st;

    eraImages = new int[] {206, 205, 205, 204, 204, 203, 203, 202};
    statValues = new int[6];
  }

  public final boolean activate()
  {
    setPriority(768);
    shownPanels = 0;
    // All 87 slots are filled before any show or hide method runs; every other method assumes they
    // exist.
    sprites = new Sprite[87];
    GameScreen2.fillSprites(sprites);

    for (int i = 0; i < 87; i++)
      sprites[i].setFlag(0x40000000);

    statBars = new ProgressBar[6];
    for (int i = 0; i < 6; i++)
    {
      statBars[i] = (ProgressBar) GameScreen2.addObject(new ProgressBar(1));
      statBars[i].setFlag(0x40000000);
      // Stat bars start 120 px above their bar spot without the +40 shift. drawMemberCard later
      // moves them to x + 40.
      statBars[i].setPosition(
        barPositions[i].x, barPositions[i].y - 120);
    }
    // shownPanels was just zeroed, so each hide forces duration 0 and every panel snaps off screen
    // at once.
    hideMemberCard(3);
    hideCellPanel(3);
    hideCounters(3);
    hideBoard(3);
    hideDatePanel(3);
    eraseResourceStrip(3, 0);
    return true;
  }

  /**
   * Any draw, show or hide call after this would fail, because both arrays are set to null.
   */
  public final void release()
  {
    for (int i = 0; i < 6; i++)
      statBars[i].release();
    statBars = null;
    GameScreen2.releaseSprites(sprites);
    sprites = null;
  }

  public final void tick()
  {
    // The blink only runs while the stats panel is up and an unfinished action exists. Otherwise
    // sprite 3 keeps whatever visibility it last had.
    blinkPhase = nextTick();
    if (((shownPanels & 0x04) != 0) &&
        (GameState.currentAction != null) &&
        (GameState.currentAction.isAlive()))
    {
      sprites[3].setVisible(((blinkPhase / 2) % 2) == 0);
    }
  }

  public final void redraw()
  {
    drawMemberCard(5);
  }

  /**
   * With no current unit, only the backdrop image is set and nothing is shown, yet the 0x02 bit is
   * still set.
   */
  public final void drawMemberCard(int duration)
  {
    if ((shownPanels & 0x02) != 0)
      duration = 0;
    shownPanels |= 0x02;

    sprites[0].setImage(199, 1);

    if (GameState.currentUnit != null)
    {
      statValues[0] = GameState.currentUnit.getPower();
      statValues[1] = GameState.currentUnit.getDefense();
      statValues[2] = GameState.currentUnit.getSpeed();
      statValues[3] = GameState.currentUnit.getEnergy();
      statValues[4] = GameState.currentUnit.getLoad();
      statValues[5] = GameState.currentUnit.data[36];

      int sequenceId = GameState.currentUnit.sprites[0].getSequenceId();
      sprites[46].startLoop(sequenceId);
      sprites[46].stopMove();

      String name = GameState.currentUnit.getLabel(false);
      int len = name.length();

      // CharIndex returns a cell in a glyph sheet 20 cells wide, each cell 12x13. For example, idx
      // 23 gives column 3, row 1, so Rect(36, 13, 12, 13). Names must be at most four characters,
      // because slot 80 onward belongs to the age digits.
      for (int i = 0; i < len; i++)
      {
        int idx = TextUtil.charToIndex(name.charAt(i));
        sprites[76 + i].setImageRegion(164, 1,
          new Rect((idx % 20) * 12, (idx / 20) * 13, 12, 13));
      }
      // Clears letter slots left over from a longer earlier name.
      for (int i = len; i < 4; i++)
        sprites[76 + i].setImage(-1);

      // Splits the charge into four digits from thousands down, so the charge must be 0-9999. For
      // example, 1234 gives d = 1 with 234 left, then 2, 3, 4, each 8 px wide in the sheet.
      int charge = GameState.currentUnit.getCharge();
      int div = 1000;

      for (int i = 0; i < 4; i++)
      {
        int d = charge / div;
        charge -= d * div;
        sprites[82 + i].setImageRegion(143, 1,
          new Rect(d << 3, 0, 8, 10));
        div /= 10;
      }

      sprites[86].setImageRegion(143, 1, new Rect(80, 0, 14, 10));

      // Two digits from a strip 6 px per digit. For example, 47 gives x = 24 for the tens and x =
      // 42 for the ones.
      int age = GameState.currentUnit.data[18];
      sprites[80].setImageRegion(3, 3,
        new Rect((age / 10) * 6, 0, 6, 8));
      sprites[81].setImageRegion(3, 3,
        new Rect((age % 10) * 6, 0, 6, 8));

      // Each stat i uses slots 49 + 2i and 50 + 2i. For example, stat 2 with value 58 sets slot 53
      // to x = 30 and slot 54 to x = 48.
      for (int i = 0; i < 6; i++)
      {
        statBars[i].setValue(statValues[i]);
        statBars[i].setMaxValue(99);

        int tens = statValues[i] / 10;
        int ones = statValues[i] % 10;
        sprites[49 + i * 2].setImageRegion(3, 1,
          new Rect(tens * 6, 0, 6, 8));
        sprites[49 + i * 2 + 1].setImageRegion(3, 1,
          new Rect(ones * 6, 0, 6, 8));
      }
    }

    if (GameState.currentUnit != null)
    {
      // Every element starts 120 px above its resting y, so a fresh draw always slides down from
      // the same place.
      sprites[0].setPosition(40, -120);
      sprites[0].moveTo(40, 0, duration, 0x02);
      sprites[0].setDepth(0x3000);
      sprites[0].setVisible(true);

      sprites[46].setPosition(86, -69);
      sprites[46].moveTo(86, 51, duration, 0x02);
      sprites[46].setDepth(0x2FFD);
      sprites[46].setVisible(true);

      String name = GameState.currentUnit.getLabel(false);
      int len = name.length();
      // Centring assumes 10 px per letter while the letters step 13 px. For a four-letter name,
      // totalW = 40 and the letters land at x 63, 76, 89, 102.
      int totalW = len * 10;

      for (int i = 0; i < len; i++)
      {
        sprites[76 + i].setPosition(
          43 - totalW / 2 + i * 13 + 40, -68);
        sprites[76 + i].moveTo(
          43 - totalW / 2 + i * 13 + 40, 52, duration, 0x02);
        sprites[76 + i].setDepth(0x2FFE);
        sprites[76 + i].setVisible(true);
      }

      for (int i = 0; i < 4; i++)
      {
        // All four charge digits start stacked at x 68 and fan out to 68, 75, 82 and 89.
        sprites[82 + i].setPosition(68, -115);
        sprites[82 + i].moveTo(28 + i * 7 + 40, 5, duration, 0x02);
        sprites[82 + i].setDepth(0x2FFD);
        sprites[82 + i].setVisible(true);
      }

      sprites[86].setPosition(96, -115);
      sprites[86].moveTo(96, 5, duration, 0x02);
      sprites[86].setDepth(0x2FFD);
      sprites[86].setVisible(true);

      // Both age digits are hidden first, and only the digits that are needed are shown again.
      sprites[80].setVisible(false);
      sprites[81].setVisible(false);

      int age = GameState.currentUnit.data[18];
      // For age 7, only slot 81 is shown, at x 46 + 3 + 40 = 89. For age 23, slot 81 goes to
      // 92 and slot 80 to 85.
      int digits = age >= 10 ? 2 : 1;
      int cellW = age >= 10 ? 12 : 6;

      for (int i = 0; i < digits; i++)
      {
        sprites[81 - i].setPosition(
          48 + cellW / 2 - i * 7 + 40, -53);
        sprites[81 - i].moveTo(
          46 + cellW / 2 - i * 7 + 40, 67, duration, 0x02);
        sprites[81 - i].setDepth(0x2FFF);
        sprites[81 - i].setVisible(true);
      }

      for (int i = 0; i < 6; i++)
      {
        statBars[i].moveTo(
          barPositions[i].x + 40, barPositions[i].y, duration, 0x02);
        statBars[i].setDepth(0x2FFF);
        statBars[i].setVisible(true);

        // The ones digit sits 7 px to the right of the tens digit at each valuePositions entry.
        sprites[49 + i * 2].setPosition(
          valuePositions[i].x + 40, valuePositions[i].y - 120);
        sprites[49 + i * 2].moveTo(
          valuePositions[i].x + 40, valuePositions[i].y, duration, 0x02);
        sprites[49 + i * 2].setDepth(0x2FFE);
        sprites[49 + i * 2].setVisible(true);

        sprites[49 + i * 2 + 1].setPosition(
          valuePositions[i].x + 7 + 40, valuePositions[i].y - 120);
        sprites[49 + i * 2 + 1].moveTo(
          valuePositions[i].x + 7 + 40, valuePositions[i].y, duration, 0x02);
        sprites[49 + i * 2 + 1].setDepth(0x2FFE);
        sprites[49 + i * 2 + 1].setVisible(true);
      }
    }
  }

  public final void clearMemberCard()
  {
    hideMemberCard(3);
  }

  /**
   * Moves are relative to each sprite's current position. The next draw resets absolute positions,
   * because every draw calls setPosition before moveTo.
   */
  public final void hideMemberCard(int duration)
  {
    if ((shownPanels & 0x02) == 0)
      duration = 0;
    shownPanels &= -3;

    for (int i = 0; i < 25; i++)
    {
      Point p = sprites[cardSlots[i]].getPosition();
      sprites[cardSlots[i]].moveTo(p.x, p.y - 120, duration, 0x01);
    }
    for (int i = 0; i < 6; i++)
    {
      Point p = statBars[i].getPosition();
      statBars[i].moveTo(p.x, p.y - 120, duration, 0x01);
      // Stat bars are hidden at once, while the sprites only slide away.
      statBars[i].setVisible(false);
    }
  }

  public final void showCellPanel(int duration)
  {
    drawCellPanel(duration, 0);
  }

  /**
   * lineIndex picks baseY 64 or 4, and any other value throws ArrayIndexOutOfBoundsException.
   */
  public final void drawCellPanel(int duration, int lineIndex)
  {
    if ((shownPanels & 0x04) != 0)
      duration = 0;
    shownPanels |= 0x04;

    Unit cell = GameState.board.getCell(GameState.tribePosition);
    // Without a cell, face 0 (the empty region) and value 0 are used.
    int face = (cell != null) ? cell.data[7] : 0;

    sprites[1].setImageRegion(2, 1, faceRects[face]);
    sprites[2].setImageRegion(2, 1, new Rect(140, 40, 20, 20));
    // Sprite 3 is a 1x11 solid bar and is the one tick toggles.
    sprites[3].setSize(1, 11);
    sprites[3].resetOffset(0, 11);
    sprites[3].setColor(0x00FF0000);

    int seasonValue = (cell != null) ? cell.data[9] : 0;
    // A minus glyph is shown only for a negative value. Its absolute value then gives two digits, so
    // it must stay within ±99. For example, -37 gives a minus, then x = 24 and x = 56.
    if (seasonValue < 0)
      sprites[4].setImageRegion(147, 1, new Rect(81, 0, 7, 10));
    else
      sprites[4].setImage(-1);
    sprites[5].setImageRegion(147, 1,
      new Rect(Math.abs(seasonValue) / 10 << 3, 0, 8, 10));
    sprites[6].setImageRegion(147, 1,
      new Rect(Math.abs(seasonValue) % 10 << 3, 0, 8, 10));

    int baseY = new int[] {64, 4} [lineIndex];
    sprites[1].setPosition(266, baseY - 120);
    sprites[1].moveTo(266, baseY, duration, 0x02);
    sprites[1].setDepth(0x4500);
    sprites[1].setVisible(true);

    sprites[2].setPosition(286, baseY - 120);
    sprites[2].moveTo(286, baseY, duration, 0x02);
    sprites[2].setDepth(0x4500);
    sprites[2].setVisible(true);

    sprites[3].setPosition(295, baseY + 14 - 120);
    sprites[3].moveTo(295, baseY + 14, duration, 0x02);
    sprites[3].setDepth(0x44FF);
    sprites[3].setVisible(true);

    sprites[4].setPosition(280, baseY + 22 - 120);
    sprites[4].moveTo(280, baseY + 22, duration, 0x02);
    sprites[4].setDepth(0x44FF);
    sprites[4].setVisible(true);

    sprites[5].setPosition(288, baseY + 22 - 120);
    sprites[5].moveTo(288, baseY + 22, duration, 0x02);
    sprites[5].setDepth(0x44FF);
    sprites[5].setVisible(true);

    sprites[6].setPosition(296, baseY + 22 - 120);
    sprites[6].moveTo(296, baseY + 22, duration, 0x02);
    sprites[6].setDepth(0x44FF);
    sprites[6].setVisible(true);
  }

  /**
   * The targets are absolute: baseY 64 minus 120, i.e. -56, -42 and -34. A panel drawn with
   * lineIndex 1 retreats to the same places.
   */
  public final void hideCellPanel(int duration)
  {
    if ((shownPanels & 0x04) == 0)
      duration = 0;
    shownPanels &= -5;

    sprites[1].moveTo(266, -56, duration, 0x01);
    sprites[2].moveTo(286, -56, duration, 0x01);
    sprites[3].moveTo(295, -42, duration, 0x01);
    sprites[4].moveTo(280, -34, duration, 0x01);
    sprites[5].moveTo(288, -34, duration, 0x01);
    sprites[6].moveTo(296, -34, duration, 0x01);
  }

  /**
   * foodCount and stoneCount each fill three digits, hundreds first; 42 gives 0, 4, 2. Values of
   * 1000 or more would make the first digit 10 or larger.
   */
  public final void showCounters(int duration)
  {
    if ((shownPanels & 0x08) != 0)
      duration = 0;
    shownPanels |= 0x08;

    sprites[61].setImageRegion(2, 1, new Rect(120, 0, 20, 20));

    int div, d;
    // A negative count leaves that counter's digit images from the previous call.
    if (GameState.foodCount >= 0)
    {
      int val = GameState.foodCount;
      div = 100;
      for (int i = 0; i < 3; i++)
      {
        d = val / div;
        val -= d * div;
        sprites[62 + i].setImageRegion(147, 1, new Rect(d << 3, 0, 8, 10));
        div /= 10;
      }
    }

    sprites[65].setImageRegion(2, 1, new Rect(20, 0, 20, 20));

    if (GameState.stoneCount >= 0)
    {
      int val = GameState.stoneCount;
      div = 100;
      for (int i = 0; i < 3; i++)
      {
        d = val / div;
        val -= d * div;
        sprites[66 + i].setImageRegion(147, 1, new Rect(d << 3, 0, 8, 10));
        div /= 10;
      }
    }

    // Icons start 70 px above their resting y, and digits 70 px above theirs.
    sprites[61].setPosition(60, -36);
    sprites[61].moveTo(60, 34, duration, 0x02);
    sprites[61].setDepth(0x4500);
    sprites[61].setVisible(true);

    sprites[62].setPosition(82, -30);
    sprites[62].moveTo(82, 40, duration, 0x02);
    sprites[62].setDepth(0x4500);
    sprites[62].setVisible(true);

    sprites[63].setPosition(91, -30);
    sprites[63].moveTo(91, 40, duration, 0x02);
    sprites[63].setDepth(0x4500);
    sprites[63].setVisible(true);

    sprites[64].setPosition(100, -30);
    sprites[64].moveTo(100, 40, duration, 0x02);
    sprites[64].setDepth(0x4500);
    sprites[64].setVisible(true);

    sprites[65].setPosition(121, -36);
    sprites[65].moveTo(121, 34, duration, 0x02);
    sprites[65].setDepth(0x4500);
    sprites[65].setVisible(true);

    sprites[66].setPosition(142, -30);
    sprites[66].moveTo(142, 40, duration, 0x02);
    sprites[66].setDepth(0x4500);
    sprites[66].setVisible(true);

    sprites[67].setPosition(151, -30);
    sprites[67].moveTo(151, 40, duration, 0x02);
    sprites[67].setDepth(0x4500);
    sprites[67].setVisible(true);

    sprites[68].setPosition(160, -30);
    sprites[68].moveTo(160, 40, duration, 0x02);
    sprites[68].setDepth(0x4500);
    sprites[68].setVisible(true);
  }

  public final void hideCounters(int duration)
  {
    if ((shownPanels & 0x08) == 0)
      duration = 0;
    shownPanels &= -9;

    sprites[61].moveTo(60, -36, duration, 0x01);
    sprites[62].moveTo(82, -30, duration, 0x01);
    sprites[63].moveTo(91, -30, duration, 0x01);
    sprites[64].moveTo(100, -30, duration, 0x01);
    sprites[65].moveTo(120, -36, duration, 0x01);
    sprites[66].moveTo(142, -30, duration, 0x01);
    sprites[67].moveTo(151, -30, duration, 0x01);
    sprites[68].moveTo(160, -30, duration, 0x01);
  }

  /**
   * Shows the 3x3 block of the 9x10 map centred on the cursor, wrapping at the edges.
   */
  public final void showBoard(int duration)
  {
    if ((shownPanels & 0x10) != 0)
      duration = 0;
    shownPanels |= 0x10;

    for (int i = 0; i < 9; i++)
    {
      int col = i % 3;
      int row = i / 3;
      int sx = GameState.tribePosition.x - 1 + col;
      int sy = GameState.tribePosition.y - 1 + row;
      // The wrap handles only one step past an edge, which is enough for offsets of ±1 when the
      // cursor is on the map. For example, cursor x 0 gives sx = -1 for the left column, which
      // becomes 8.
      if (sx < 0) sx = 8;
      if (sx >= 9) sx = 0;
      if (sy < 0) sy = 9;
      if (sy >= 10) sy = 0;

      Unit cell = GameState.board.getCell(sx, sy);
      int frame = 7;
      if (cell != null)
        frame = cell.getTerrain();

      sprites[i + 27].setImageRegion(7, 1, cellRects[frame]);

      // Later checks override earlier ones: a resource wins, then units, then condition, then stance.
      // For example, stance 2, condition 5 with no units and no resource ends at 9.
      int iconFrame = -1;
      if (cell != null)
      {
        int stance = cell.data[7];
        int condition = cell.data[10];
        if (stance == 1) iconFrame = 3;
        if (stance == 2) iconFrame = 4;
        if (stance == 3) iconFrame = 5;
        if (condition == 2) iconFrame = 6;
        if (condition == 1) iconFrame = 7;
        if (condition == 3) iconFrame = 8;
        if (condition == 5) iconFrame = 9;
        if (condition == 4) iconFrame = 10;
        if (condition == 7 || condition == 6) iconFrame = 2;
        if (cell.getSilenced() > 0) iconFrame = 1;
        if (cell.getStat(0) > 0) iconFrame = 0;
      }

      if (iconFrame != -1)
      {
        sprites[i + 37].setImageRegion(2, 1, iconRects[iconFrame]);
        sprites[i + 37].setVisible(true);
      }
      else
      {
        sprites[i + 37].setImage(-1);
        sprites[i + 37].setVisible(false);
      }
    }

    for (int i = 0; i < 9; i++)
    {
      int col = i % 3;
      int row = i / 3;
      // Cells step 27 px across and 19 px down, starting 90 px above their resting spot.
      sprites[i + 27].setPosition(154 + col * 27 + 70, 5 + row * 19 - 70 - 20);
      sprites[i + 27].moveTo(154 + col * 27 + 70, 5 + row * 19, duration, 0x02);
      sprites[i + 27].setDepth(0x4500);
      sprites[i + 27].setVisible(true);

      sprites[i + 37].setPosition(157 + col * 27 + 70, 4 + row * 19 - 70 - 20);
      sprites[i + 37].moveTo(157 + col * 27 + 70, 4 + row * 19, duration, 0x02);
      sprites[i + 37].setDepth(0x44FF);
      sprites[i + 37].setVisible(true);
    }

    // The 82x58 size roughly spans the grid of 3 x 27 = 81 by 3 x 19 = 57.
    sprites[36].setSize(82, 58);
    sprites[36].setColor(0);
    sprites[36].setPosition(223, -70 - 16);
    sprites[36].moveTo(223, 4, duration, 0x02);
    sprites[36].setDepth(0x4501);
    sprites[36].setVisible(true);
  }

  /**
   * Returns each board sprite to the start spot used in showBoard.
   */
  public final void hideBoard(int duration)
  {
    if ((shownPanels & 0x10) == 0)
      duration = 0;
    shownPanels &= -17;

    for (int i = 0; i < 9; i++)
    {
      int col = i % 3;
      int row = i / 3;
      sprites[i + 27].moveTo(154 + col * 27 + 70, 5 + row * 19 - 70 - 20, duration, 0x01);
      sprites[i + 37].moveTo(157 + col * 27 + 70, 4 + row * 19 - 70 - 20, duration, 0x01);
    }
    sprites[36].moveTo(223, -70 - 16, duration, 0x01);
  }

  public final void showDatePanel(int duration)
  {
    if ((shownPanels & 0x20) != 0)
      duration = 0;
    shownPanels |= 0x20;

    // The era must be 0-7 to index eraImages. Eras 2, 4 and 6 also show frame 16 in slot 70.
    sprites[69].setImage(eraImages[GameState.unlockCount]);

    if ((GameState.unlockCount == 2) ||
        (GameState.unlockCount == 4) ||
        (GameState.unlockCount == 6))
      sprites[70].setImage(16);
    else
      sprites[70].setImage(-1);

    // Three digits, hundreds first, so the year must be 0-999 or digitRects overflows. For
    // example, 305 gives 3, 0, 5.
    int year = GameState.year;
    int div = 100;

    for (int i = 0; i < 3; i++)
    {
      int d = year / div;
      year -= d * div;
      sprites[72 + i].setImageRegion(17, 8, digitRects[d]);
      div /= 10;
    }

    sprites[75].setImageRegion(17, 2, new Rect(114, 0, 27, 16));
    sprites[71].setImageRegion(18, 8, monthRects[GameState.musicEnabled]);

    sprites[69].setPosition(4, -56);
    sprites[69].moveTo(4, 4, duration, 0x02);
    sprites[69].setDepth(0x4400);
    sprites[69].setVisible(true);

    sprites[70].setPosition(74, -56);
    sprites[70].moveTo(74, 4, duration, 0x02);
    sprites[70].setDepth(0x4400);
    sprites[70].setVisible(true);

    for (int i = 0; i < 3; i++)
    {
      // Digits start at x 90 + 10i and end 10 px further right, so they slide diagonally.
      sprites[72 + i].setPosition(60 + i * 10 + 30, -30);
      sprites[72 + i].moveTo(60 + i * 10 + 10 + 30, 30, duration, 0x02);
      sprites[72 + i].setDepth(0x4400);
      sprites[72 + i].setVisible(true);
    }

    sprites[75].setPosition(116, -30);
    sprites[75].moveTo(126, 31, duration, 0x02);
    sprites[75].setDepth(0x4400);
    sprites[75].setVisible(true);

    sprites[71].setPosition(158, -28);
    sprites[71].moveTo(158, 32, duration, 0x02);
    sprites[71].setDepth(0x4400);
    sprites[71].setVisible(true);
  }

  public final void hideDatePanel(int duration)
  {
    if ((shownPanels & 0x20) == 0)
      duration = 0;
    shownPanels &= -33;

    sprites[69].moveTo(4, -56, duration, 0x01);
    sprites[70].moveTo(74, -56, duration, 0x01);

    for (int i = 0; i < 3; i++)
      sprites[72 + i].moveTo(60 + i * 10 + 30, -30, duration, 0x01);

    sprites[75].moveTo(116, -29, duration, 0x01);
    sprites[71].moveTo(128, -18, duration, 0x01);
  }

  public final void showResourceStrip(int duration)
  {
    drawResourceStrip(duration, 0);
  }

  /**
   * The strip uses groups of four slots starting at 7 + 4i: an icon, then hundreds, tens and ones
   * digits. lineIndex picks baseY 200 or 187.
   */
  public final void drawResourceStrip(int duration, int lineIndex)
  {
    if ((shownPanels & 0x40) != 0)
      duration = 0;
    shownPanels |= 0x40;

    for (int i = 0; i < 5; i++)
    {
      sprites[7 + i * 3].setImage(-1);
      sprites[7 + i * 3 + 1].setImage(-1);
      sprites[7 + i * 3 + 2].setImage(-1);
    }

    // The first four entries serve terrain 0-4 and 8, and the last three serve terrain 5-7.
    int[] statOrder = {4, 3, 2, 1, 6, 5, 7};
    // The cell under the cursor must exist, because its methods are called without a null check.
    Unit cell = GameState.board.getCell(GameState.tribePosition);

    // Terrain types outside both lists fill no group.
    switch (cell.getTerrain())
    {
      case 0:
      case 1:
      case 2:
      case 3:
      case 4:
      case 8:
        for (int i = 0; i < 4; i++)
        {
          int idx = statOrder[i];
          sprites[7 + (i << 2)].setImageRegion(2, 1, statRects[idx]);

          int val = cell.getStat(idx);
          // Division binds tighter than <<, so for a resource of 257 the three digits land at x
          // 16, 40 and 56.
          sprites[7 + (i << 2) + 1].setImageRegion(147, 1,
            new Rect(val / 100 << 3, 0, 8, 10));
          sprites[7 + (i << 2) + 2].setImageRegion(147, 1,
            new Rect(val / 10 % 10 << 3, 0, 8, 10));
          sprites[7 + (i << 2) + 3].setImageRegion(147, 1,
            new Rect(val % 10 << 3, 0, 8, 10));
        }
        sprites[23].setImageRegion(2, 1, new Rect(0, 60, 20, 20));
        break;

      case 5:
      case 6:
      case 7:
        for (int i = 0; i < 3; i++)
        {
          int idx = statOrder[i + 4];
          sprites[7 + (i << 2)].setImageRegion(2, 1, statRects[idx]);

          int val = cell.getStat(idx);
          sprites[7 + (i << 2) + 1].setImageRegion(147, 1,
            new Rect(val / 100 << 3, 0, 8, 10));
          sprites[7 + (i << 2) + 2].setImageRegion(147, 1,
            new Rect(val / 10 % 10 << 3, 0, 8, 10));
          sprites[7 + (i << 2) + 3].setImageRegion(147, 1,
            new Rect(val % 10 << 3, 0, 8, 10));
        }

        // Only three groups are used here, so the fourth group's slots 19-22 are cleared.
        for (int i = 0; i < 4; i++)
          sprites[19 + i].setImage(-1);

        sprites[23].setImageRegion(2, 1, new Rect(80, 60, 20, 20));
        break;
    }

    // data[18], the cell's hp, gives three digits in slots 24-26, the same way as the resources.
    int hp = cell.data[18];
    int div = 100;
    sprites[24].setImageRegion(147, 1, new Rect(hp / div << 3, 0, 8, 10));
    sprites[25].setImageRegion(147, 1,
      new Rect(hp / (div / 10) % 10 << 3, 0, 8, 10));
    sprites[26].setImageRegion(147, 1, new Rect(hp % 10 << 3, 0, 8, 10));

    int baseY = new int[] {200, 187} [lineIndex];

    for (int i = 0; i < 5; i++)
    {
      // Groups sit 58 px apart from x 20 and slide up from 90 px below baseY; each group's digits
      // sit at +14, +22 and +30.
      sprites[7 + (i << 2)].setPosition(24 + i * 58 - 4, baseY + 90);
      sprites[7 + (i << 2)].moveTo(24 + i * 58 - 4, baseY, duration, 0x02);
      sprites[7 + (i << 2)].setDepth(0x4500);
      sprites[7 + (i << 2)].setVisible(true);

      sprites[7 + (i << 2) + 1].setPosition(24 + i * 58 + 14, baseY + 98);
      sprites[7 + (i << 2) + 1].moveTo(24 + i * 58 + 14, baseY + 8, duration, 0x02);
      sprites[7 + (i << 2) + 1].setDepth(0x4500);
      sprites[7 + (i << 2) + 1].setVisible(false);

      sprites[7 + (i << 2) + 2].setPosition(24 + i * 58 + 22, baseY + 98);
      sprites[7 + (i << 2) + 2].moveTo(24 + i * 58 + 22, baseY + 8, duration, 0x02);
      sprites[7 + (i << 2) + 2].setDepth(0x4500);
      sprites[7 + (i << 2) + 2].setVisible(true);

      sprites[7 + (i << 2) + 3].setPosition(24 + i * 58 + 30, baseY + 98);
      sprites[7 + (i << 2) + 3].moveTo(24 + i * 58 + 30, baseY + 8, duration, 0x02);
      sprites[7 + (i << 2) + 3].setDepth(0x4500);
      sprites[7 + (i << 2) + 3].setVisible(true);
    }

    sprites[24].setVisible(true);
  }

  public final void hideResourceStrip(int duration)
  {
    eraseResourceStrip(duration, 0);
  }

  /**
   * Uses the same lineIndex table as drawResourceStrip, so the slots return to the exact start spots
   * for that line.
   */
  public final void eraseResourceStrip(int duration, int lineIndex)
  {
    if ((shownPanels & 0x40) == 0)
      duration = 0;
    shownPanels &= -65;

    int baseY = new int[] {200, 187} [lineIndex];

    for (int i = 0; i < 5; i++)
    {
      sprites[7 + (i << 2)].moveTo(24 + i * 58 - 4, baseY + 90, duration, 0x01);
      sprites[7 + (i << 2) + 1].moveTo(24 + i * 58 + 14, baseY + 98, duration, 0x01);
      sprites[7 + (i << 2) + 2].moveTo(24 + i * 58 + 22, baseY + 98, duration, 0x01);
      sprites[7 + (i << 2) + 3].moveTo(24 + i * 58 + 30, baseY + 98, duration, 0x01);
    }
  }
}
