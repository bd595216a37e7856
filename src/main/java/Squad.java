/**
 * Keeps a roster of up to 16 creatures, along with a group's food stock, score, counters and flag
 * bits, all in the 80-word data array inherited from Entity. Slots hold object ids rather than
 * references, and each use looks the member up again through BattleScene.findObjectById. Adding,
 * removing or changing the formation re-sorts the slots by the stored sort key and then lays
 * members out around the squad position, which slideTo and onTick move over time. onTurnEnd
 * applies the cell's effects, feeds members from the age-bucketed food stock and then ages that
 * stock. slideTo needs onStart to have run first, since the slide points are created there.
 */
final class Squad
  extends Entity
{
  /**
   * The start and target of the slide that onTick drives. Both are created in onStart and dropped
   * in onRelease.
   */
  private Point2 from;
  private Point2 to;
  /**
   * Frame count passed to each moveQuietly call of the next refreshLayout. addUnit and
   * setFormation set it from their argument, and removeUnit sets it to 0.
   */
  private int moveFrames;
  /**
   * duration, elapsed and easing describe the slide in progress; idle is true when no slide is
   * running.
   */
  private int duration;
  private int elapsed;
  private int easing;
  private boolean idle;
  /**
   * Ids saved by clearMembers until the first restoreMember call; null at all other times.
   */
  private int[] kept;
  
  /**
   * Allocates the 80-word store. The roster and the slide points are set up later, by onStart.
   */
  public Squad()
  {
    this.dataLength = 80;
    this.data = new int[80];
    this.data[0] = 7;
  }
  
  /**
   * Exchanges two roster slots by index. Member ids live at data[14] to data[29], one per slot.
   */
  private void swapSlots(int first, int second)
  {
    int i = data[(first + 14)];
    data[(first + 14)] = data[(second + 14)];
    data[(second + 14)] = i;
  }
  
  /**
   * Resolves the id in the given slot on every call. That id is the creature's own data[1], as
   * addUnit stores it. Only indexes 0 to data[9] - 1 hold members.
   */
  public final Creature getUnit(int index)
  {
    return (Creature)BattleScene.findObjectById(this.data[(index + 14)]);
  }
  
  /**
   * Moves each member to its place in formation data[30]. Each member first gets setOffsetFrom
   * with the squad position, then moveQuietly to its offset over moveFrames. One to three members
   * use fixed offsets, and more are placed on an ellipse. An empty roster, or a formation other
   * than 0 or 1, does nothing.
   */
  private void refreshLayout()
  {
    int i;
    int m;
    int i1;
    switch (this.data[30])
    {
    case 1: 
      if (this.data[9] > 0)
      {
        i = 0;
        for (;;)
        {
          if (i < this.data[9])
          {
            getUnit(i).setOffsetFrom(currentPosition());
            i++;
          }
          else
          {
            if (this.data[9] == 1)
            {
              getUnit(0).moveQuietly(0, 0, this.moveFrames, 2);
              break;
            }
            if (this.data[9] == 2)
            {
              getUnit(0).moveQuietly(-16, 0, this.moveFrames, 2);
              getUnit(1).moveQuietly(16, 0, this.moveFrames, 2);
              break;
            }
            if (this.data[9] == 3)
            {
              getUnit(0).moveQuietly(0, 0, this.moveFrames, 2);
              getUnit(1).moveQuietly(32, 0, this.moveFrames, 2);
              getUnit(2).moveQuietly(-32, 0, this.moveFrames, 2);
              break;
            }
            i1 = 1;
            // the first unit stays in the centre, the others are spread on an ellipse around it
            for (;;)
            {
              if (i1 >= this.data[9])
              {
                getUnit(0).moveQuietly(0, 0, this.moveFrames, 2);
                return;
              }
              // 92160 is 360 * 256, so this gives the angle of member i1 in degrees, with the n -
              // 1 outer members spaced evenly. After the -90 shift, five members give angles -90,
              // 0, 90 and 180 for members 1 to 4.
              m = 92160 / (this.data[9] - 1) * (i1 - 1) >> 8;
              m = -90 + m;
              // Both radii grow with the count, since n * 544 >> 8 adds about 2 per member. Five
              // members give radii of 46 across and 22 down. The >> 8 after the product treats
              // cosDeg and sinDeg results as 256ths.
              int x = GameScreen2.cosDeg(m) * (36 + (this.data[9] * 544 >> 8)) >> 8;
              int y = GameScreen2.sinDeg(m) * (12 + (this.data[9] * 544 >> 8)) >> 8;
              // odd horizontal offsets are rounded up to an even value
              getUnit(i1).moveQuietly(x + (x & 1), y, this.moveFrames, 2);
              i1++;
            }
          }
        }
      }
      break;
    case 0: 
      if (this.data[9] > 0)
      {
        i = 0;
        for (;;)
        {
          if (i < this.data[9])
          {
            getUnit(i).setOffsetFrom(currentPosition());
            i++;
          }
          else
          {
            if (this.data[9] == 1)
            {
              getUnit(0).moveQuietly(0, 0, this.moveFrames, 2);
              break;
            }
            if (this.data[9] == 2)
            {
              getUnit(0).moveQuietly(-16, 0, this.moveFrames, 2);
              getUnit(1).moveQuietly(16, 0, this.moveFrames, 2);
              break;
            }
            if (this.data[9] == 3)
            {
              getUnit(0).moveQuietly(0, 0, this.moveFrames, 2);
              getUnit(1).moveQuietly(32, 0, this.moveFrames, 2);
              getUnit(2).moveQuietly(-32, 0, this.moveFrames, 2);
              break;
            }
            // all units are spread on an ellipse around the centre
            for (m = 0; m < this.data[9]; m++)
            {
              // Here all n members share the ellipse, starting at -90. With four members the
              // angles are -90, 0, 90 and 180, and the radii are 44 and 20.
              i1 = 92160 / this.data[9] * m >> 8;
              i1 = -90 + i1;
              int x = GameScreen2.cosDeg(i1) * (36 + (this.data[9] * 544 >> 8)) >> 8;
              int y = GameScreen2.sinDeg(i1) * (12 + (this.data[9] * 544 >> 8)) >> 8;
              // odd horizontal offsets are rounded up to an even value
              getUnit(m).moveQuietly(x + (x & 1), y, this.moveFrames, 2);
            }
            break;
          }
        }
      }
      break;
    }
  }
  
  @Override
  public final void onStart()
  {
    // Resets the squad to empty: the count goes to 0 and all 16 slots to -1, the same value
    // removeUnit leaves in freed slots.
    super.setPriority(4144);
    this.from = new Point2(0, 0);
    this.to = new Point2(0, 0);
    this.idle = true;
    this.data[9] = 0;
    for (int i = 0; i < 16; i++) {
      this.data[(i + 14)] = -1;
    }
  }
  
  /**
   * Stores the squad position and passes the same point to each member's setOffset.
   */
  public final void setPosition(int x, int y)
  {
    this.data[4] = x;
    this.data[5] = y;
    for (int i = 0; i < this.data[9]; i++) {
      getUnit(i).setOffset(x, y);
    }
  }
  
  /**
   * The x argument is not read: the target x is 120 both for a jump and for a slide. With frames 0
   * the squad jumps at once; otherwise onTick moves it from the current position over frames
   * ticks, using easingType.
   */
  public final void slideTo(int x, int y, int frames, int easingType)
  {
    if (frames == 0) {
      setPosition(120, y);
    } else {
      this.from.x = this.data[4];
      this.from.y = this.data[5];
      this.to.x = 120;
      this.to.y = y;
      this.duration = frames;
      this.elapsed = 0;
      this.easing = easingType;
      this.idle = false;
    }
  }
  
  /**
   * Bubble-sorts the slots by key and stores key in data[10], which later re-sorts reuse. With
   * leaderFirst, the first member with data[23] == 1 is swapped into slot 0 and kept out of the
   * sort; if there is no such member, the whole roster is sorted. A key outside 0 to 5 makes no
   * swaps and leaves the order unchanged.
   */
  public final void sortUnits(int key, boolean leaderFirst)
  {
    this.data[10] = key;
    if (this.data[9] > 0)
    {
      int i = 0;
      if (leaderFirst)
      {
        if (getUnit(0).data[23] != 1)
        {
          boolean leaderFound = false;
          for (int j = 1; j < this.data[9]; j++) {
            if (getUnit(j).data[23] == 1)
            {
              // The member that was in slot 0 moves to slot j and is sorted with the rest.
              swapSlots(0, j);
              leaderFound = true;
              break;
            }
          }
          if (leaderFound) {
            i = 1;
          }
        }
        else
        {
          i = 1;
        }
      }
      boolean swapped;
      do
      {
        swapped = false;
        for (int j = i; j < this.data[9] - 1; j++)
        {
          Creature current = getUnit(j);
          Creature next = getUnit(j + 1);
          int swap = 0;
          // Key 0 sorts ascending by data[18], with larger ids first on ties. Key 1 sorts
          // descending by data[18], key 2 ascending by data[24], key 3 descending and key 4
          // ascending by data[17], and key 5 ascending by getSpeed. Keys 1 to 5 put smaller ids
          // first on ties.
          switch (key)
          {
          case 0: 
            if (current.data[18] > next.data[18]) {
              swap = 1;
            } else if ((current.data[18] == next.data[18]) && (current.data[1] < next.data[1])) {
              swap = 1;
            } else {
              swap = 0;
            }
            break;
          case 1: 
            if (current.data[18] < next.data[18]) {
              swap = 1;
            } else if ((current.data[18] == next.data[18]) && (current.data[1] > next.data[1])) {
              swap = 1;
            } else {
              swap = 0;
            }
            break;
          case 2: 
            if (current.data[24] > next.data[24]) {
              swap = 1;
            } else if ((current.data[24] == next.data[24]) && (current.data[1] > next.data[1])) {
              swap = 1;
            } else {
              swap = 0;
            }
            break;
          case 3: 
            if (current.data[17] < next.data[17]) {
              swap = 1;
            } else if ((current.data[17] == next.data[17]) && (current.data[1] > next.data[1])) {
              swap = 1;
            } else {
              swap = 0;
            }
            break;
          case 4: 
            if (current.data[17] > next.data[17]) {
              swap = 1;
            } else if ((current.data[17] == next.data[17]) && (current.data[1] > next.data[1])) {
              swap = 1;
            } else {
              swap = 0;
            }
            break;
          case 5: 
            if (current.getSpeed() > next.getSpeed()) {
              swap = 1;
            } else if ((current.getSpeed() == next.getSpeed()) && (current.data[1] > next.data[1])) {
              swap = 1;
            } else {
              swap = 0;
            }
            break;
          }
          if (swap != 0)
          {
            swapSlots(j, j + 1);
            swapped = true;
          }
        }
      } while (swapped);
    }
  }
  
  public final void setCell(Unit cell)
  {
    // Keeps only the cell's id; getCell looks the object up again on each call.
    this.data[13] = cell.data[1];
  }
  
  public final boolean addUnit(Creature unit)
  {
    return addUnit(unit, 0);
  }
  
  /**
   * When all 16 slots are full, returns false and changes nothing. Otherwise the id goes into the
   * next free slot, setTribe links the unit, the roster is re-sorted by the stored key with the
   * leader first, and the layout is redone over frames.
   */
  public final boolean addUnit(Creature unit, int frames)
  {
    boolean added = true;
    int i = this.data[9];
    if (i < 16)
    {
      this.data[(i + 14)] = unit.data[1];
      this.data[9] = (i + 1);
      unit.setTribe(this);
      sortUnits(this.data[10], true);
      this.moveFrames = frames;
      refreshLayout();
    }
    else
    {
      added = false;
    }
    return added;
  }
  
  /**
   * Takes every member out of the roster, keeping their ids so that restoreMember can bring them
   * back. The members keep their offset and squad link: they stay in the tribe meanwhile.
   */
  public final void clearMembers()
  {
    this.kept = new int[this.data[9]];
    for (int i = 0; i < this.data[9]; i++)
    {
      this.kept[i] = this.data[(i + 14)];
      this.data[(i + 14)] = -1;
    }
    this.data[9] = 0;
  }
  
  /**
   * Puts a member back after clearMembers. The first call also brings back every other member
   * clearMembers took out, so those left out in between are not lost. A member already in the
   * roster is not added twice.
   */
  public final void restoreMember(Creature unit)
  {
    if (this.kept != null)
    {
      int[] ids = this.kept;
      // Clearing kept first stops the nested calls below from restoring the saved list a second
      // time. Ids whose lookup gives null are skipped by the null check that follows. A member
      // that no longer fits in a full roster is not added.
      this.kept = null;
      for (int i = 0; i < ids.length; i++) {
        restoreMember((Creature)BattleScene.findObjectById(ids[i]));
      }
    }
    if (unit == null) {
      return;
    }
    for (int i = 0; i < this.data[9]; i++) {
      if (this.data[(i + 14)] == unit.data[1]) {
        return;
      }
    }
    addUnit(unit);
  }
  
  /**
   * Counts members whose data[24] equals type.
   */
  public final int countByPhase(int type)
  {
    int i = 0;
    for (int j = 0; j < this.data[9]; j++) {
      if (getUnit(j).data[24] == type) {
        i++;
      }
    }
    return i;
  }
  
  /**
   * Returns the member at position index (counted from 0) among those with data[24] == type, in
   * slot order, or null when fewer match. With data[24] values 1, 2, 1, findByPhase(1, 1) gives
   * the member in slot 2.
   */
  public final Creature findByPhase(int type, int index)
  {
    int i = 0;
    for (int j = 0; j < this.data[9]; j++)
    {
      Creature unit = getUnit(j);
      if (unit.data[24] == type) {
        if (i++ == index) {
          return unit;
        }
      }
    }
    return null;
  }
  
  @Override
  public final void onTurnEnd()
  {
    Entity cell = getCell();
    // Sorts by speed without pinning the leader, so the addDodge picks below fall on the slowest
    // members first.
    sortUnits(5, false);
    switch (cell.data[10])
    {
    case 2: 
    case 3: 
    case 4: 
      // Draws a count from nextRandom, capped at the roster size. The first that many members each
      // get addDodge with a second such draw.
      int i = GameScreen2.nextRandom() % 3 + 1;
      if (i > this.data[9]) {
        i = this.data[9];
      }
      for (int m = 0; m < i; m++)
      {
        getUnit(m).addDodge(GameScreen2.nextRandom() % 3 + 1);
      }
      break;
    case 6: 
    case 7: 
      boolean hasIllnessTech = hasFlag(14);
      for (int k = 0; k < this.data[9]; k++)
      {
        Creature unit = getUnit(k);
        // Each member gets addGuard(1) unless a draw fails. There is one 50-in-100 draw when flag
        // 14 is set and another when the member's speed is 80 or more; a fast member with flag 14
        // must pass both. Short-circuit evaluation means a draw is made only when it is needed.
        if (((!hasIllnessTech) || ((hasIllnessTech) && (GameScreen2.nextRandom() % 100 < 50))) && ((unit.getSpeed() < 80) || ((unit.getSpeed() >= 80) && (GameScreen2.nextRandom() % 100 < 50)))) {
          unit.addGuard(1);
        }
      }
      // data[74] is the word that setLimit(2) writes. Here it rises by one and is held within 0 to
      // 9999.
      this.data[74] += 1;
      if (this.data[74] < 0) {
        this.data[74] = 0;
      }
      if (this.data[74] > 9999) {
        this.data[74] = 9999;
      }
      break;
    default: 
      break;
    }
    // One entry per slot; 16 matches the roster limit.
    int[] owed = new int[16];
    sortUnits(4, true);
    // Feeding follows key 0 order with the leader in slot 0, and data[10] is left at 0.
    sortUnits(0, true);
    int food = sumFood();
    int eaten = 0;
    int i2;
    // Each unit costs its data[40] plus one. The total is taken from the stock, but never more
    // than it holds.
    for (i2 = 0; i2 < this.data[9]; i2++) {
      eaten += getUnit(i2).data[40] + 1;
    }
    if (eaten > food) {
      eaten = food;
    }
    spendFood(eaten);
    for (i2 = 0; i2 < this.data[9]; i2++) {
      owed[i2] = (getUnit(i2).data[40] + 1);
    }
    // Every member, in slot order, gets one unit of what was spent before any member gets more.
    // Example: costs 2, 2, 2 with 4 in stock leave owed 1, 1, 1 and 1 to spare. The next pass then
    // calls setAttack(0), setAttack(1) and setAttack(1).
    for (i2 = 0; i2 < this.data[9]; i2++)
    {
      if (eaten <= 0) {
        break;
      }
      owed[i2] -= 1;
      eaten--;
    }
    // A unit whose cost is fully paid gets setAttack(0); otherwise it gets the unpaid part.
    // Example: costs 3 and 1 with 3 in the stock leave 1 after the first pass. The first unit
    // then gets setAttack(1), and the second, owing nothing, is skipped.
    for (int i3 = 0; i3 < this.data[9]; i3++)
    {
      Creature unit = getUnit(i3);
      if (owed[i3] > 0) {
        if (owed[i3] <= eaten)
        {
          unit.setAttack(0);
          eaten -= owed[i3];
        }
        else
        {
          unit.setAttack(owed[i3] - eaten);
          eaten = 0;
        }
      }
    }
    // The stock is aged only after it has been spent from.
    ageFood();
  }
  
  /**
   * Finds the member by comparing each looked-up object with unit, clears its slot and shifts
   * later ids down so slots 0 to data[9] - 1 stay filled. The unit is detached with setOffset(0,
   * 0) and setTribe(null), and the rest are re-sorted and laid out at once. Only the first match
   * is removed; a unit not in the roster changes nothing.
   */
  public final void removeUnit(Creature unit)
  {
    for (int i = 0; i < this.data[9]; i++) {
      if ((Creature)BattleScene.findObjectById(this.data[(i + 14)]) == unit)
      {
        this.data[(i + 14)] = -1;
        for (int j = i; j < this.data[9] - 1; j++)
        {
          this.data[(j + 14)] = this.data[(j + 14 + 1)];
          this.data[(j + 14 + 1)] = -1;
        }
        this.data[9] -= 1;
        unit.setOffset(0, 0);
        unit.setTribe(null);
        sortUnits(this.data[10], true);
        this.moveFrames = 0;
        refreshLayout();
        break;
      }
    }
  }
  
  @Override
  public final void onTick()
  {
    // elapsed is raised before it is used, so the first tick already moves one step. The tick on
    // which elapsed reaches duration snaps to the target and ends the slide. Example: duration 4
    // gives three eased steps and lands exactly on the fourth tick.
    if (!this.idle)
    {
      this.elapsed += 1;
      if (this.elapsed < this.duration)
      {
        int i = GameScreen2.easeValue(this.duration, this.elapsed, this.easing);
        // The easeValue result acts as a fraction in 256ths: from + (to - from) * i / 256, in
        // integer arithmetic.
        setPosition((this.from.x << 8) + (this.to.x - this.from.x) * i >> 8, (this.from.y << 8) + (this.to.y - this.from.y) * i >> 8);
      }
      else
      {
        setPosition(this.to.x, this.to.y);
        this.idle = true;
      }
    }
  }
  
  /**
   * Counts members whose data[17] equals group.
   */
  public final int countBySex(int group)
  {
    int i = 0;
    for (int j = 0; j < this.data[9]; j++) {
      if (getUnit(j).data[17] == group) {
        i++;
      }
    }
    return i;
  }
  
  /**
   * Like findByPhase, but matches on data[17].
   */
  public final Creature findBySex(int group, int index)
  {
    int i = 0;
    for (int j = 0; j < this.data[9]; j++)
    {
      Creature unit = getUnit(j);
      if (unit.data[17] == group) {
        if (i++ == index) {
          return unit;
        }
      }
    }
    return null;
  }
  
  @Override
  public final void onRelease()
  {
    this.to = null;
    this.from = null;
  }
  
  public final void setFormation(int formation)
  {
    setFormation(formation, 0);
  }
  
  /**
   * Stores the formation in data[30], re-sorts by the stored key with the leader first, and lays
   * members out again over frames.
   */
  public final void setFormation(int formation, int frames)
  {
    this.moveFrames = frames;
    this.data[30] = formation;
    sortUnits(this.data[10], true);
    refreshLayout();
  }
  
  /**
   * sortUnits keeps the key in data[10], so later adds, removals and formation changes sort the
   * same way.
   */
  public final void setSortKey(int key)
  {
    sortUnits(key, true);
  }
  
  /**
   * Clamps value to 0 or 1 and stores it as a whole word at data[50 + index]. hasFlag reads bits
   * from data[11] onward, not these words.
   */
  public final void setFlag(int index, int value)
  {
    if (value < 0) {
      value = 0;
    }
    if (value > 1) {
      value = 1;
    }
    this.data[(index + 50)] = value;
  }
  
  public final void refreshUnits()
  {
    for (int i = 0; i < this.data[9]; i++) {
      getUnit(i).show();
    }
  }
  
  /**
   * Adds to data[31], the newest food bucket, capped so the whole stock reaches at most 999.
   * Amounts of zero or less do nothing. Example: with 990 in stock, adding 20 adds 9.
   */
  public final void addCoins(int amount)
  {
    if (amount > 0)
    {
      int i = sumFood();
      if (i + amount >= 999) {
        amount = 999 - i;
      }
      this.data[31] += amount;
    }
  }
  
  /**
   * Uses the same 0-or-1 clamp as setFlag, stored at data[58 + index].
   */
  public final void setOption(int index, int value)
  {
    if (value < 0) {
      value = 0;
    }
    if (value > 1) {
      value = 1;
    }
    this.data[(index + 58)] = value;
  }
  
  public final void hideUnits()
  {
    for (int i = 0; i < this.data[9]; i++) {
      getUnit(i).hide();
    }
  }
  
  /**
   * Takes from the oldest bucket, data[39], toward the newest, data[31], emptying each before
   * moving on. Example: with data[39] = 2 and data[38] = 5, spending 4 leaves 0 and 3. An amount
   * above the stock empties every bucket, and the excess is dropped.
   */
  public final void spendFood(int amount)
  {
    if (amount > 0)
    {
      int left = amount;
      for (int k = 0; k < 9; k++)
      {
        if (this.data[(39 - k)] >= left)
        {
          this.data[(39 - k)] -= left;
          break;
        }
        left -= this.data[(39 - k)];
        this.data[(39 - k)] = 0;
      }
    }
  }
  
  /**
   * Index 2 is also counted up by onTurnEnd. Index 4 also receives the spoiled food totals without
   * this clamp.
   */
  public final void setLimit(int index, int value)
  {
    if (value < 0) {
      value = 0;
    }
    if (value > 9999) {
      value = 9999;
    }
    this.data[(index + 72)] = value;
  }
  
  /**
   * Returns a new Point2 on each call, built from the stored coordinates.
   */
  public final Point2 currentPosition()
  {
    return new Point2(this.data[4], this.data[5]);
  }
  
  /**
   * Raises the score in data[41], capped at 999. subtractScore lowers it with a floor of 0, and
   * both ignore amounts of zero or less.
   */
  public final void addScore(int amount)
  {
    if (amount > 0)
    {
      this.data[41] += amount;
      if (this.data[41] > 999) {
        this.data[41] = 999;
      }
    }
  }
  
  public final int countPregnant()
  {
    int i = 0;
    for (int j = 0; j < this.data[9]; j++) {
      if (getUnit(j).isPregnant()) {
        i++;
      }
    }
    return i;
  }
  
  public final void subtractScore(int amount)
  {
    if (amount > 0)
    {
      this.data[41] -= amount;
      if (this.data[41] < 0) {
        this.data[41] = 0;
      }
    }
  }
  
  /**
   * Returns the first member with data[23] == 1 in slot order, or null when none has it. After a
   * leader-first sort, that member is in slot 0.
   */
  public final Creature findLeader()
  {
    for (int i = 0; i < this.data[9]; i++)
    {
      Creature unit = getUnit(i);
      if (unit.data[23] == 1) {
        return unit;
      }
    }
    return null;
  }
  
  /**
   * Flag bits are packed 16 to a word starting at data[11]. Flag 14 is bit 14 of data[11], and
   * flag 18 is bit 2 of data[12].
   */
  public final boolean hasFlag(int flag)
  {
    boolean bool = true;
    if ((this.data[(flag / 16 + 11)] & 1 << flag % 16) == 0) {
      bool = false;
    }
    return bool;
  }
  
  /**
   * Totals the nine age buckets, data[31] to data[39]; data[40] is not part of the stock.
   */
  public final int sumFood()
  {
    int i = 0;
    for (int j = 0; j < 9; j++) {
      i += this.data[(j + 31)];
    }
    return i;
  }
  
  /**
   * Reads one of the eight counters at data[42] to data[49]; index 8 returns their sum.
   */
  public final int getCount(int index)
  {
    if (index == 8)
    {
      int i = 0;
      for (int j = 0; j < 8; j++) {
        i += this.data[(j + 42)];
      }
      return i;
    }
    return this.data[(index + 42)];
  }
  
  /**
   * Index n reads data[65 + n], so getDeaths(1) is data[66]. An index of 0 or below returns 0.
   */
  public final int getDeaths(int index)
  {
    return index > 0 ? this.data[(index - 1 + 66)] : 0;
  }
  
  public final void ageFood()
  {
    int i;
    // Shifts data[31] to data[38] one bucket older, starting with data[38] so each bucket is read
    // before it is replaced.
    for (i = 0; i < 8; i++)
    {
      int j = this.data[(38 - i)];
      this.data[(38 - i)] = 0;
      this.data[(38 - i + 1)] = j;
    }
    // Without flag 0, the buckets from data[36] on are emptied; with flag 0, only data[39] is.
    // Their total goes to data[40] and is also added to data[76].
    int k = hasFlag(0) ? 8 : 5;
    i = 0;
    for (int j = k; j < 9; j++)
    {
      int m = this.data[(j + 31)];
      this.data[(j + 31)] = 0;
      i += m;
    }
    this.data[40] = i;
    this.data[76] += i;
  }
  
  /**
   * Index 2 returns data[72] + data[73]. Any other index reads data[72 + index], the word setLimit
   * writes.
   */
  public final int getStat(int index)
  {
    return index == 2 ? this.data[72] + this.data[73] : this.data[(index + 72)];
  }
  
  /**
   * Looks the cell up by the id setCell stored and casts the result to Unit.
   */
  public final Unit getCell()
  {
    return (Unit)BattleScene.findObjectById(this.data[13]);
  }
  
  /**
   * Returns the 1-based position of the highest set bit among the low 12 bits of data[12], or 0
   * when none is set; each later test overrides the earlier ones. data[12] also holds hasFlag
   * flags 16 to 27. Example: 0x14 gives 5.
   */
  public final int highestBit()
  {
    int i = 0;
    int j = this.data[12];
    if ((j & 0x1) != 0) {
      i = 1;
    }
    if ((j & 0x2) != 0) {
      i = 2;
    }
    if ((j & 0x4) != 0) {
      i = 3;
    }
    if ((j & 0x8) != 0) {
      i = 4;
    }
    if ((j & 0x10) != 0) {
      i = 5;
    }
    if ((j & 0x20) != 0) {
      i = 6;
    }
    if ((j & 0x40) != 0) {
      i = 7;
    }
    if ((j & 0x80) != 0) {
      i = 8;
    }
    if ((j & 0x100) != 0) {
      i = 9;
    }
    if ((j & 0x200) != 0) {
      i = 10;
    }
    if ((j & 0x400) != 0) {
      i = 11;
    }
    if ((j & 0x800) != 0) {
      i = 12;
    }
    return i;
  }
  
  /**
   * Integer mean of getPower over members with data[41] == 0 and getStage from 2 to 4, or 0 when
   * none qualifies.
   */
  public final int averagePower()
  {
    return averageOf(false);
  }
  
  /**
   * Integer mean of getSpeed over the same units as averagePower, or 0 when none qualifies.
   */
  public final int averageSpeed()
  {
    return averageOf(true);
  }
  
  /**
   * Integer mean of getSpeed when speed is set, else of getPower, over the units averagePower
   * counts.
   */
  private int averageOf(boolean speed)
  {
    // Example: powers 10, 20 and 25 give 55 / 3 = 18.
    int count = 0;
    int sum = 0;
    for (int k = 0; k < this.data[9]; k++)
    {
      Creature unit = getUnit(k);
      if ((unit.data[41] == 0) && (unit.getStage() >= 2) && (unit.getStage() <= 4))
      {
        sum += speed ? unit.getSpeed() : unit.getPower();
        count++;
      }
    }
    return count == 0 ? 0 : sum / count;
  }
  
  /**
   * Each flag adds 3 or 5 to the cell's data[9]. A value of 10 with flags 2 and 12 gives 20,
   * which passes the check. The upper limit of 35 checks the raw value.
   */
  public final boolean hasMildClimate()
  {
    boolean bool = false;
    // getCell must resolve to an object, since its data[9] is read directly.
    int i = getCell().data[9];
    int j = 0;
    if (hasFlag(5)) {
      j -= 3;
    }
    if (hasFlag(1)) {
      j -= 3;
    }
    if (hasFlag(2)) {
      j -= 5;
    }
    if (hasFlag(12)) {
      j -= 5;
    }
    // Subtracting the negative total adds the flag bonuses, so they count only toward the lower
    // bound.
    if ((i - j >= 15) && (i <= 35)) {
      bool = true;
    }
    return bool;
  }
}
