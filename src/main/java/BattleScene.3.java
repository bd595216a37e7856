// Main game screen. Each frame, tick() runs a state machine over the game's phases:
// setting up a new or loaded game, travelling the map, choosing units, events,
// battles, game over and the paid-content prompt.
final class BattleScene extends Screen {
   /**
    * Created in state 0 for both new and loaded games; getTile turns GameState.position into the
    * tile that battleField is placed on, and in a load it also supplies the 9 columns by 10 rows
    * of tiles read from saveData.
    */
   private static AudioPlayer board;
   /**
    * The player's party, rebuilt in state 0 and used by almost every state; if it is empty, state
    * 3 sends the game to the game-over state 27.
    */
   private static ActorRoster battleField;
   private static ActorRoster enemyArmy;
   private static ActorRoster defenderParty;
   private static GameObject[] actorSprites;
   private static GameObject activeSlot;
   private static int frameCounter;
   /**
    * Chooses what state 0 does: 0 builds a new game and then goes to state 3, and 1 restores
    * saveData and then goes to state 1.
    */
   private static int frameCount;
   /**
    * Index into pathXs that state 7 reads and then increments; states 3 and 4 set it to 0 before
    * they enter state 7, so each run starts from the first entry.
    */
   private static int cycle;
   private static boolean paused;
   private static int frameCount2;
   private static int cursor;
   private static int direction;
   /**
    * Set from readInput() at the start of every tick. Each state does its setup when it is 0 and
    * moves on at later values such as 3, 4 or 5, so a restartState(0) call runs that state's setup
    * again.
    */
   private static int coinCount;
   private static int pendingInput;
   private static int delay;
   private static String caption;
   private static String hintB;
   private static GridModel gridModel;
   private static Effect[] effects;
   private static DialogModel dialog;
   private static MenuScreen cameraModel;
   private static int frameIndex;
   private static int bonus;
   private static Actor hero;
   private static Menu inventory;
   private static int eventKind;
   private static int chosenCount;
   private static int boardCursor;
   private static int combo;
   private static int bonus2;
   private static Point anchor;
   private static boolean pauseFlagAlt;
   private static ClanMenu chooser;
   private static DialogBox soundPlayer;
   private static int buildCost;
   private static int buildLimit;
   private static int cursorIndex;
   private static Actor[] bombSlots;
   private static Actor selectedUnit;
   private static Sprite[] sprites2;
   private static TextLabel[] attackers;
   private static int[] cellIndices;
   /**
    * Sub-state of state 4: 0 moves the party into place, 1 shows a unit's script, 2 is the unit
    * list, 3 is the unit's detail panel and 4 closes everything.
    */
   private static int state;
   private static int activeCount;
   private static int countdown;
   /**
    * Where state 4 goes once it closes: -1 while the player has not chosen, 7 to go back to the
    * map idle state 3, and 8 to start the state 7 sequence.
    */
   private static int nextState;
   private static int choice;
   private static Button[] buttons;
   /**
    * Shared by states 4 and 28. It is true while a state's widgets are open, and setting it back
    * to false makes the same tick release them and leave the state.
    */
   private static boolean initialized;
   /**
    * Rows of 5 ints that state 1 checks for 39 rows: entry 0 is an unlock condition, and entries 1
    * to 3 are passed to showScript.
    */
   private static int[] pathIndexes;
   /**
    * List of state numbers that state 7 runs through in order, one for each pass, indexed by
    * cycle.
    */
   private static int[] pathXs;
   /**
    * Rows of 4 ints indexed by the selected actor's stats[24]: entry 0 is the unlock condition,
    * and entries 1 to 3 are the script arguments shown in state 4, sub-state 1.
    */
   private static int[] unitRanges;
   /**
    * Indexed by the detail panel's current index; an entry that is not unlocked blocks the panel's
    * actions and also blocks leaving with key 2097152.
    */
   private static int[] exitTable;
   /**
    * 0 by default, 1 after grid event 18 has been seen, and 2 stays as it is. It is reset to 0
    * only on a new game and only when it is not already 2. While it is 1, pressing key 4194304 or
    * passing through state 7 opens the prompt.
    */
   public static int baseX;
   public static int gridTop;
   public static int baseY;
   public static int cameraY;
   public static int expEarned;
   public static int foodCount;
   public static int fadeLevel;
   /**
    * Index into messageTexts for the state 32 prompt: 0 to 2 come from baseX, gridTop and baseY,
    * and 3 to 6 come from cameraY, expEarned, foodCount and fadeLevel. It is -1 when no prompt is
    * chosen.
    */
   public static int blinkTimer2;
   private Sprite[] attackerList;
   private TextLabel[] defenderList;
   /**
    * True while the state 32 prompt's overlay and labels exist, so that they are built only once
    * for each visit.
    */
   private boolean active;
   private Billing billing;
   private String displayText;
   private String messageBody;
   /**
    * In state 32 it is true while the second page is shown; key 2097152 confirms only in that
    * case, and on the first page the same key just turns the page.
    */
   private boolean debugMode = false;
   /**
    * Copied into each new Billing as its retryLimit.
    */
   private int maxRetries;

   public final void tick() {
      // State code below tests this value to tell the first frame of a state from later frames.
      coinCount = readInput();

      do {
         switch(currentState()) {
         case 0:
            if(coinCount == 0) {
               // 0 starts a new game, 1 restores one from the save data
               switch(frameCount) {
               case 0:
                  Platform.setSeed((int)System.currentTimeMillis());
                  // Clears the low four bits of flags (-16 is ...11110000), which include bit 4;
                  // state 3 tests that bit before it goes to state 28.
                  GameState.flags &= -16;
                  GameState.playTicks = 1;
                  GameState.turnCount = 0;
                  GameState.score = 0;
                  GameState.battleCount = 0;
                  GameState.eventCount = 0;
                  GameState.pendingMove = false;
                  GameState.loadMode = 1;
                  // The start column is 3 to 5 and the start row is 3 to 4, so a new game always
                  // starts inside the 9 by 10 map.
                  GameState.position.column = 3 + Platform.nextRandom() % 3;
                  GameState.position.row = 3 + Platform.nextRandom() % 2;
                  GameState.seed = Platform.nextSeed();

                  int i;
                  for(i = 0; i < 4; ++i) {
                     GameState.partyValues[i] = 0;
                  }

                  for(i = 0; i < 8; ++i) {
                     GameState.itemCounts[i] = 0;
                  }

                  for(i = 0; i < 5000; ++i) {
                     GameState.saveData[i] = 0;
                  }

                  for(i = 0; i < 20; ++i) {
                     GameState.eventFlags[i] = 0;
                  }

                  for(i = 0; i < 1800; ++i) {
                     GameState.charData[i] = 0;
                  }

                  board = (AudioPlayer)addObject(new AudioPlayer());
                  battleField = (ActorRoster)addObject(new ActorRoster());
                  battleField.setLocation(board.getTile(GameState.position));

                  for(i = 0; i < 4; ++i) {
                     Actor actor;
                     if((actor = (Actor)addObject(new Actor())) != null) {
                        // Each starting actor gets a random first value from 0 to 3 and a second
                        // value from 6 to 12, and its third value alternates 0, 1, 0, 1.
                        // battleField also counts actors by stats[17].
                        actor.init(Platform.nextRandom() % 4 + 0, 6 + Platform.nextRandom() % 7, i % 2);
                        actor.setStatus(3);
                        battleField.add(actor);
                        battleField.setCount(actor.stats[17], battleField.getCount(actor.stats[17]) + 1);
                     }
                  }

                  // Runs five step and advance(4) rounds on the new party before play begins.
                  for(i = 0; i < 5; ++i) {
                     battleField.step();
                     battleField.advance(4);
                  }

                  // Keeps the value 2 across new games; any other value returns to 0, so grid
                  // event 18 can set it again.
                  if(baseX != 2) {
                     baseX = 0;
                  }

                  syncGameState();
                  break;
               case 1: {
                  // Sets loadMode to 1 while the records are read, then puts the earlier value
                  // back at the end.
                  int savedMode = GameState.loadMode;
                  GameState.loadMode = 1;
                  board = (AudioPlayer)addObject(new AudioPlayer());
                  // Records are stored one after another in saveData. Each load returns the number
                  // of entries it read, and offset adds these up so that the next record starts
                  // where the last one ended.
                  int offset = 0 + board.load(GameState.saveData, 0);

                  // The tiles are read row by row, 9 columns for each of 10 rows, so this order
                  // must match the order used when the data was saved.
                  for(int row = 0; row < 10; ++row) {
                     for(int column = 0; column < 9; ++column) {
                        offset += board.tileAt(column, row).load(GameState.saveData, offset);
                        // A tile whose stats[9] is outside -99 to 99 is reset instead of being
                        // kept.
                        if(board.tileAt(column, row).stats[9] > 99 || board.tileAt(column, row).stats[9] < -99) {
                           board.tileAt(column, row).reset();
                        }
                     }
                  }

                  battleField = (ActorRoster)addObject(new ActorRoster());
                  offset += battleField.load(GameState.saveData, offset);
                  // stats[9] of the loaded roster gives the number of actor records that follow
                  // it.
                  int memberCount = battleField.stats[9];

                  for(int index = 0; index < memberCount; ++index) {
                     offset += ((Actor)addObject(new Actor())).load(GameState.saveData, offset);
                  }

                  GameState.loadMode = savedMode;
                  syncGameState();
                  break;
               }
               }

               // The new and loaded paths share this setup. The party is always placed at (120,
               // 186), the same point state 4 returns it to.
               battleField.setLocation(board.getTile(GameState.position));
               battleField.setFlag(1, true);
               battleField.setMode(battleField.getLeader() != null?1:0, 0);
               battleField.setPosition(120, 186);
               battleField.refresh();
               focusOn(battleField.getCurrent(), 0);
               showScreen();
               layoutSprites();
               break;
            }

            // Runs on the frames after setup. Here continue jumps to the loop's while test, so it
            // ends this case just as break would.
            GameState.audio.setMode(0);
            switch(frameCount) {
            case 0:
               changeState(3);
               continue;
            case 1:
               changeState(1);
               continue;
            default:
               continue;
            }
         case 1:
            if(coinCount == 0) {
               // Goes through the table in order and shows only the first row whose condition is
               // unlocked. If no row matches, the message box stays closed and the check just
               // below moves on to state 3.
               if(!isFieldEmpty()) {
                  int i = 0;

                  while(true) {
                     if(i >= 39) {
                        break;
                     }

                     if(checkUnlockCondition(pathIndexes[i * 5])) {
                        recordEventGroupB(3);
                        GameState.messageBox.showScript(1, 0, pathIndexes[i * 5 + 1], pathIndexes[i * 5 + 2], pathIndexes[i * 5 + 3]);
                        break;
                     }

                     ++i;
                  }
               }

               if(GameState.messageBox.isClosed()) {
                  changeState(3);
               }
            }

            // The script closes only when it can advance, its text has been shown, and key 1048576
            // is pressed.
            if(GameState.messageBox.canAdvance() && GameState.messageBox.isTextShown() && Platform.isKeyPressed(1048576)) {
               GameState.messageBox.close(1);
            }

            // Once the box closes, the state starts again from its first step, which runs the scan
            // again.
            if(GameState.messageBox.isClosed()) {
               restartState(0);
            }
            break;
         case 2:
            if(coinCount == 0) {
               // Builds a message: if stats[40] is above 0, it is text 371, then that count padded
               // to 5 digits, then the counter word, then text 370. Text 384 plus the current
               // tile's stats[10] is added only when stats[10] is not 0.
               if(battleField.stats[40] > 0) {
                  appendTextById(371);
                  appendText(CharIndex.formatNumber(battleField.stats[40], 5, false, true));
                  appendText("个");
                  appendTextById(370);
               }

               int kind;
               if((kind = battleField.getCurrent().stats[10]) != 0) {
                  appendText(Platform.getText(384 + kind));
                  appendText("▽");
               }

               // The text is shown only if something was appended; otherwise the box stays closed
               // and the next check goes straight back to state 1.
               if(hintB.length() != 0) {
                  flushText();
               }
            }

            if(GameState.messageBox.isTextShown() && Platform.isKeyPressed(1048576)) {
               clearText();
            }

            if(GameState.messageBox.isClosed()) {
               changeState(1);
            }
            break;
         case 3:
            // The map idle state. Its setup saves the position and moves the party to that tile,
            // and pendingMove is cleared so that states 12 and 22 wait for a new move.
            if(coinCount == 0) {
               syncGameState();
               Platform.setSoftKey(1, "迁徙");
               Platform.setSoftKey(0, "出发");
               board.visit(GameState.position);
               battleField.setLocation(board.getTile(GameState.position));
               GameState.pendingMove = false;
               showDialog();
               blinkTimer2 = -1;
               // Grid event 18 is handled once: it sets baseX to 1, marks lastEvent as used with
               // -1, picks prompt 0, and saves.
               if(GridModel.lastEvent == 18 && baseX != 2) {
                  baseX = 1;
                  GridModel.lastEvent = -1;
                  blinkTimer2 = 0;
                  computeChecksum();
                  GameState.save();
               }

               // Only the first of these flags that is 1 opens the prompt, taking priority in this
               // order. State 32 clears all four flags when it is cancelled.
               if(cameraY == 1) {
                  blinkTimer2 = 3;
                  changeState(32);
               } else if(expEarned == 1) {
                  blinkTimer2 = 4;
                  changeState(32);
               } else if(foodCount == 1) {
                  blinkTimer2 = 5;
                  changeState(32);
               } else if(fadeLevel == 1) {
                  blinkTimer2 = 6;
                  changeState(32);
               }
            }

            if(coinCount == 5) {
               recordEventGroupA(5);
            }

            // Checked every frame in this order: game over, level cleared (only once, because
            // state 28 sets flag bit 4), no leader, then the keys. A key is acted on only when
            // none of the earlier cases applies.
            if(isFieldEmpty()) {
               changeState(27);
            } else if(isLevelDone2() && (GameState.flags & 4) == 0) {
               changeState(28);
            } else if(battleField.getLeader() == null) {
               changeState(5);
            } else if(Platform.isKeyPressed(2097152)) {
               cycle = 0;
               changeState(7);
            } else if(Platform.isKeyPressed(4194304)) {
               if(baseX == 1) {
                  blinkTimer2 = 0;
                  changeState(32);
               } else if(gridTop == 1) {
                  blinkTimer2 = 1;
                  changeState(32);
               } else if(baseY == 1) {
                  blinkTimer2 = 2;
                  changeState(32);
               } else {
                  changeState(6);
               }
            } else if(Platform.isKeyPressed(1048576)) {
               changeState(4);
            } else if(Platform.isKeyPressed(1024)) {
               changeState(26);
            }
            break;
         case 4:
            // The first tick opens the unit list and the detail panel, then starts sub-state 0
            // again with initialized set, so that later ticks skip this block.
            if(!initialized) {
               recordEventGroupB(3);
               chooser = (ClanMenu)Platform.open(new ClanMenu(), this);
               soundPlayer = (DialogBox)Platform.open(new DialogBox(), this);
               nextState = -1;
               state = 0;
               initialized = true;
               restartState(0);
               break;
            }

            switch(state) {
            case 0:
               if(coinCount == 0) {
                  battleField.moveTo(120, 210, 4, 2);
                  GameState.selectedActor = battleField.getMember(0);
               } else if(coinCount == 4) {
                  state = 2;
                  restartState(0);
               }
               break;
            case 1:
               int actorType = GameState.selectedActor.stats[24];
               if(coinCount == 0) {
                  // The script for the selected actor's type is shown only if its condition is
                  // unlocked; otherwise this step goes straight to the list.
                  if(checkUnlockCondition(unitRanges[actorType << 2])) {
                     GameState.marker.hide();
                  } else {
                     state = 2;
                     restartState(0);
                  }
                  break;
               }

               if(coinCount < 4) {
                  break;
               }

               if(coinCount == 4) {
                  GameState.messageBox.showScript(1, 0, unitRanges[(actorType << 2) + 1], unitRanges[(actorType << 2) + 2], unitRanges[(actorType << 2) + 3]);
                  Platform.setSoftKey(0, null);
                  Platform.setSoftKey(1, null);
               }

               if(GameState.messageBox.canAdvance() && GameState.messageBox.isTextShown() && Platform.isKeyPressed(1048576)) {
                  GameState.messageBox.close(1);
               }

               if(GameState.messageBox.isClosed()) {
                  // A script reached from the list returns to the list. If the player already
                  // chose to leave (nextState is 7 or 8), the script instead goes to the closing
                  // step.
                  if(nextState == -1) {
                     state = 2;
                  } else {
                     state = 4;
                  }

                  restartState(0);
               }
               break;
            case 2:
               if(coinCount == 0) {
                  chooser.open(battleField);
                  GameState.messageBox.showText(2, 2, Platform.getText(291));
                  Platform.setSoftKey(1, "返回");
                  Platform.setSoftKey(0, "出发");
               }

               // A change of selection moves the marker. Key 1048576 opens the detail panel, key
               // 4194304 goes back to the map, and key 2097152 leaves to start the journey.
               if(chooser.selectionChanged()) {
                  GameState.selectedActor = chooser.getSelected();
                  GameState.marker.show();
               } else if(Platform.isKeyPressed(1048576)) {
                  chooser.setActive(false);
                  GameState.messageBox.close(2);
                  state = 3;
                  restartState(0);
               } else if(Platform.isKeyPressed(4194304)) {
                  nextState = 7;
                  state = 4;
                  restartState(0);
               } else if(Platform.isKeyPressed(2097152)) {
                  nextState = 8;
                  state = 4;
                  restartState(0);
               }
               break;
            case 3:
               if(coinCount == 0) {
                  buildCost = 0;
                  // The current tile's kinds 5 to 7 open the panel with cost value 1; every other
                  // kind, including kinds not listed, uses 0.
                  switch(battleField.getCurrent().getKind()) {
                  case 0:
                  case 1:
                  case 2:
                  case 3:
                  case 4:
                  case 8:
                     buildCost = 0;
                     break;
                  case 5:
                  case 6:
                  case 7:
                     buildCost = 1;
                  }

                  soundPlayer.open(GameState.selectedActor, buildCost);
                  buildLimit = -1;
               }

               // buildLimit holds the index last shown, so the hint is rebuilt only when the panel
               // index changes. For example, group 1 with index 2 shows text 292 followed by text
               // 213 (206 + 1 × 5 + 2).
               if(soundPlayer.getIndex() != buildLimit) {
                  StringBuffer text = new StringBuffer();
                  GameState.texts[2] = text.append(Platform.getText(292)).append(Platform.getText(206 + (battleField.getCurrent().getGroup() * 5 + soundPlayer.getIndex()))).toString();
                  GameState.messageBox.showText(0, 2, GameState.texts[2]);
                  buildLimit = soundPlayer.getIndex();
               }

               int action = soundPlayer.pollAction();
               // Key 1048576 with no action, or any action whose exitTable entry is locked,
               // becomes action 0: the panel closes and the unit's script shows before the list
               // comes back.
               if(Platform.isKeyPressed(1048576) || action != 0) {
                  if(action != 0 && !isUnlocked(exitTable[soundPlayer.getIndex()])) {
                     action = 0;
                  }

                  switch(action) {
                  case 0:
                     soundPlayer.close();
                     GameState.messageBox.close(2);
                     state = 1;
                     restartState(0);
                     break;
                  case 1:
                     chooser.selectNext();
                     GameState.selectedActor = chooser.getSelected();
                     GameState.marker.show();
                     soundPlayer.open(GameState.selectedActor, buildCost);
                     break;
                  case 2:
                     chooser.selectPrevious();
                     GameState.selectedActor = chooser.getSelected();
                     GameState.marker.show();
                     soundPlayer.open(GameState.selectedActor, buildCost);
                     break;
                  }
               } else if(Platform.isKeyPressed(4194304)) {
                  nextState = 7;
                  state = 4;
                  restartState(0);
               } else if(Platform.isKeyPressed(2097152)) {
                  nextState = 8;
                  if(!isUnlocked(exitTable[soundPlayer.getIndex()])) {
                     soundPlayer.close();
                     state = 1;
                     restartState(0);
                  } else {
                     state = 4;
                     restartState(0);
                  }
               }
               break;
            case 4:
               if(coinCount == 0) {
                  chooser.close();
                  GameState.marker.hide();
                  GameState.messageBox.close(2);
                  battleField.moveTo(120, 186, 3, 1);
               } else if(coinCount == 3) {
                  initialized = false;
               }
            }

            if(!initialized) {
               soundPlayer.release(0);
               chooser.release(0);
               chooser = null;
               // nextState 7 returns to the map idle state, and 8 starts the state 7 sequence from
               // its first entry.
               switch(nextState) {
               case 7:
                  changeState(3);
                  break;
               case 8:
                  cycle = 0;
                  changeState(7);
               }
            }
            break;
         case 5:
            updateClanSelect();
            break;
         case 6:
            updateBoard();
            break;
         case 7:
            showDialog();
            // The same prompt checks as in state 3 run before every step, so the sequence can be
            // interrupted. Otherwise the next state number is read from pathXs and cycle moves
            // forward.
            if(baseX == 1) {
               blinkTimer2 = 0;
               changeState(32);
            } else if(gridTop == 1) {
               blinkTimer2 = 1;
               changeState(32);
            } else if(baseY == 1) {
               blinkTimer2 = 2;
               changeState(32);
            } else {
               changeState(pathXs[cycle++]);
            }
            break;
         case 8:
            applyMoveStep();
            break;
         case 9:
            updateScene2();
            break;
         case 10:
            runPhaseOne();
            break;
         case 11:
            runPhaseTwo();
            break;
         case 12:
            // A move that was already made skips the grid screen. Otherwise the GridModel is
            // opened once, and the map screen stays hidden until it stops running.
            if(GameState.pendingMove) {
               changeState(7);
            } else if(gridModel == null) {
               if((gridModel = (GridModel)Platform.open(new GridModel(battleField), this)) != null) {
                  focusOn(battleField.getCurrent(), 0);
                  showScreen();
                  hideSprites();
               } else {
                  changeState(7);
               }
            } else if(!gridModel.isRunning()) {
               hideScreen();
               changeState(7);
               gridModel = null;
            }
            break;
         case 13:
            runPhaseThree();
            break;
         case 14:
            updateJoinEvent();
            break;
         case 15:
            updateItemEvent();
            break;
         case 16:
            advanceStage();
            break;
         case 17:
            updateAttack();
            break;
         case 18:
            startBattle();
            break;
         case 19:
            finishBattle();
            break;
         case 20:
            updateBattle();
            break;
         case 21:
            updateResult();
            break;
         case 22:
            // Direction 0 decreases the row, 1 increases it, 2 decreases the column, and 3
            // increases it. The party is moved to the new tile only when a move is pending.
            if(GameState.pendingMove) {
               switch(direction) {
               case 0:
                  GameState.position.row += -1;
                  break;
               case 1:
                  GameState.position.row += 1;
                  break;
               case 2:
                  GameState.position.column += -1;
                  break;
               case 3:
                  GameState.position.column += 1;
               }

               // the 9 x 10 map wraps around at its edges
               if(GameState.position.column < 0) {
                  // For example, column -1 becomes 8 and row 10 becomes 0.
                  GameState.position.column = 9 + GameState.position.column;
               }

               if(GameState.position.row < 0) {
                  GameState.position.row = 10 + GameState.position.row;
               }

               if(GameState.position.column >= 9) {
                  GameState.position.column -= 9;
               }

               if(GameState.position.row >= 10) {
                  GameState.position.row -= 10;
               }

               board.visit(GameState.position);
               battleField.setLocation(board.getTile(GameState.position));
            }

            changeState(7);
            break;
         case 23:
            updateMenuChoice();
            break;
         case 24:
            updateScene();
            break;
         case 25:
            updateRecruit2();
            break;
         case 26:
            if(dialog == null) {
               // On the first frame this records an event. The DialogModel opens once the counter
               // reaches 3, and CharIndex is enabled first.
               if(coinCount == 0) {
                  recordEventGroupB(3);
               } else if(coinCount >= 3) {
                  CharIndex.enabled = true;
                  dialog = (DialogModel)Platform.open(new DialogModel(), this);
               }
            } else if(!dialog.isRunning()) {
               // Result 6 queues state 4 and keeps dialog set; any other result clears it and goes
               // back to the map.
               if(dialog.getResult() == 6) {
                  queueState(4);
               } else {
                  dialog = null;
                  changeState(3);
               }
            }
            break;
         case 27:
            if(coinCount == 0) {
               // Game over: the rank comes from inserting the score into the high-score table, and
               // a checksum is computed before the message is shown.
               GameState.rank = insertHighScore2(GameState.score);
               GameState.log("全灭");
               computeChecksum();
               GameState.messageBox.showText(2, 2, Platform.getText(381));
               Platform.setSoftKey(0, null);
               Platform.setSoftKey(1, null);
            }

            if(GameState.messageBox.isTextShown() && Platform.isKeyPressed(1048576)) {
               GameState.messageBox.close(2);
            }

            // When the message closes, state 3 is queued; state 3 will find the party empty again.
            if(GameState.messageBox.isClosed()) {
               queueState(3);
            }
            break;
         case 28:
            if(!initialized) {
               recordEventGroupB(0);
               battleField.hideAll();
               hideScreen();
               hideSprites();
               // Sets flag bit 4, the bit state 3 tests, so that this level-clear screen is
               // entered only once per game.
               if(isLevelDone2()) {
                  GameState.rank = insertHighScore2(GameState.score);
                  GameState.flags |= 4;
                  computeChecksum();
               }

               GameState.resultMode = 1;
               GameState.resultPage = 0;
               initialized = true;
               restartState(0);
               break;
            }

            if(coinCount == 0) {
               CharIndex.reset();
               Platform.setSoftKey(1, null);
               Platform.setSoftKey(0, "继续");
               GameState.audio.select(0);
               GameState.audio.setMode(1);
               attackers = new TextLabel[1];
               attackers[0] = Platform.create(new TextLabel());
               attackers[0].setFont(12, 18);
               attackers[0].setColor(0xffffff);
               attackers[0].setTextId(108);
               attackers[0].setPosition(52, 87);
               attackers[0].setLayer(0);
               attackers[0].setVisible(true);
            } else if(Platform.isKeyPressed(2097152)) {
               initialized = false;
            }

            if(!initialized) {
               attackers[0].release();
               attackers = null;
               changeState(31);
            }
            break;
         case 30:
            battleField.getCurrent().getItem().use();
            changeState(7);
            break;
         case 31:
            // Opens the MenuScreen with the rank saved in state 27 or 28. When it finishes, the
            // map view is restored and play goes back to state 3.
            if(cameraModel == null) {
               battleField.hideAll();
               hideScreen();
               hideSprites();
               GameState.audio.setMode(0);
               cameraModel = (MenuScreen)Platform.open(new MenuScreen(0, GameState.rank), this);
            } else if(!cameraModel.isRunning()) {
               focusOn(battleField.getCurrent(), 0);
               showScreen();
               layoutSprites();
               battleField.refresh();
               changeState(3);
               cameraModel = null;
            }
            break;
         case 32:
            // paid-content prompt: price page and service page, confirmed from the second page
            if(!active) {
               Platform.beginOverlay();
               billing = new Billing();
               billing.retryLimit = maxRetries;
               // Page one describes the price, built from the plan's price, the message count, and
               // their product. Page two holds the plan description, plus an extra line when the
               // first message is free.
               displayText = wrapText(messageTexts[blinkTimer2] + "信息费" + billing.plan.getPrice() + "元/条，共" + billing.getMessageCount() + "条，合计" + billing.plan.getPrice() * billing.plan.getCount() + "元。不含通信费。点击“点播”开始享受服务，返回则不扣费。");
               displayText = displayText + wrapText("客服电话：010-00000000");
               messageBody = wrapText(billing.plan.getDescription());
               if(billing.firstMessageFree) {
                  messageBody = messageBody + wrapText("第一条免费短信是用来接收免费游戏信息。");
               }

               // Only page one has its newlines replaced by the same marker that state 2 appends;
               // messageBody keeps its newlines.
               displayText = displayText.replace('\n', '▽');
               attackerList = new Sprite[2];
               Platform.createAll(attackerList);
               // Fills the whole 320 by 240 screen in black behind the labels: the backdrop is on
               // layer 6143 and the four labels on 6142.
               attackerList[0].setSize(320, 240);
               attackerList[0].setRgb(0, 0, 0);
               attackerList[0].setLayer(6143);
               attackerList[0].setVisible(true);
               defenderList = new TextLabel[4];
               Platform.createAll(defenderList);
               // Labels 0 and 2 make up page one, and labels 1 and 3 make up page two; they are
               // shown and hidden in pairs.
               defenderList[0].setPosition(23, 2);
               defenderList[0].setFont(11, 18);
               defenderList[0].setLayer(6142);
               defenderList[0].setText(displayText, 0);
               defenderList[0].setRgb(255, 255, 255);
               defenderList[0].setVisible(true);
               defenderList[1].setPosition(23, 2);
               defenderList[1].setFont(11, 18);
               defenderList[1].setLayer(6142);
               defenderList[1].setText(messageBody, 0);
               defenderList[1].setRgb(255, 255, 255);
               defenderList[1].setVisible(false);
               defenderList[2].setPosition(140, 200);
               defenderList[2].setFont(11, 18);
               defenderList[2].setLayer(6142);
               defenderList[2].setText("<1/2>", 0);
               defenderList[2].setRgb(255, 255, 255);
               defenderList[2].setVisible(true);
               defenderList[3].setPosition(140, 200);
               defenderList[3].setFont(11, 18);
               defenderList[3].setLayer(6142);
               defenderList[3].setText("<2/2>", 0);
               defenderList[3].setRgb(255, 255, 255);
               defenderList[3].setVisible(false);
               Platform.setSoftKey(1, "返回");
               Platform.setSoftKey(0, "点播");
               debugMode = false;
               active = true;
            }

            // Key 2097152 confirms only while page two is shown; in every other case this branch
            // handles cancel and page turning.
            if(!debugMode || !Platform.isKeyPressed(2097152)) {
               // Cancelling clears the four flags that select prompts 3 to 6, ends the overlay,
               // and returns to the map. baseX, gridTop and baseY are left unchanged.
               if(Platform.isKeyPressed(4194304)) {
                  cameraY = 0;
                  expEarned = 0;
                  foodCount = 0;
                  fadeLevel = 0;
                  attackerList[0].setVisible(false);
                  Platform.releaseAll(attackerList);
                  attackerList = null;
                  Platform.releaseAll(defenderList);
                  defenderList = null;
                  active = false;
                  debugMode = false;
                  Platform.endOverlay();
                  changeState(3);
               } else if(Platform.isKeyPressed(524288) || Platform.isKeyPressed(262144) || !debugMode && Platform.isKeyPressed(2097152)) {
                  defenderList[0].setVisible(false);
                  defenderList[1].setVisible(true);
                  defenderList[2].setVisible(false);
                  defenderList[3].setVisible(true);
                  debugMode = true;
               } else if(Platform.isKeyPressed(131072) || Platform.isKeyPressed(65536)) {
                  defenderList[0].setVisible(true);
                  defenderList[1].setVisible(false);
                  defenderList[2].setVisible(true);
                  defenderList[3].setVisible(false);
                  debugMode = false;
               }
            } else {
               // On confirmation the labels are hidden and the state flags reset, then
               // updatePurchase continues in state 33.
               for(int i = 0; i < 4; ++i) {
                  defenderList[i].setVisible(false);
               }

               active = false;
               debugMode = false;
               changeState(33);
            }
            break;
         case 33:
            updatePurchase();
            break;
         default:
            break;
         }
      } while(currentState() == 7);

      updateSprites();
      // playTicks goes up once per tick until the level is done or it reaches the cap of 13486500.
      if(!isLevelDone2() && GameState.playTicks < 13486500) {
         ++GameState.playTicks;
      }

   }

}
