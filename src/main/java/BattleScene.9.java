/**
 * Runs two per-frame state machines that drive an encounter between rosterOne and rosterTwo and
 * the 3-by-3 board view around the cursor cell that leads into it. updateBoard draws the
 * neighbourhood of gridPos and lets the player pick an orthogonal neighbour or cancel. Picking a
 * neighbour sets GameState.playerInitiated to true and changes to screen 7; cancelling sets it to
 * false and changes to screen 3. updateBattle later reads that flag to decide which side acts
 * first, then steps through entry animation, both sides' action choices, resolution and exit
 * before changing to screen 19. Both methods share the static fields, so each one must set up its
 * own sprites2, cursorIndex and state while initialized is false before its state cases run.
 */
final class BattleScene extends Screen {
   private static Board board;
   private static ActorRoster rosterOne;
   private static ActorRoster rosterTwo;
   private static ActorRoster reserveRoster;
   private static Snapshot snapshot;
   private static int queuedScreen;
   private static int stepCounter;
   private static boolean suspended;
   private static int offsetX;
   private static int offsetY;
   private static int direction;
   private static int stateFrame;
   private static int targetX;
   private static int targetY;
   private static String title;
   private static String message;
   /**
    * Index 0 to 8 into the 3-by-3 view, row-major, so column is boardCursor % 3 and row is
    * boardCursor / 3; it starts at 4, the centre cell.
    */
   private static int boardCursor;
   /**
    * Board cell the 3-by-3 view is centred on, taken from board.getCursor() when updateBoard
    * initialises.
    */
   private static Point gridPos;
   /**
    * Set to true when updateBoard leaves by entering a neighbour and to false when it leaves by
    * cancelling; it decides whether direction gets a value or -1.
    */
   private static boolean pauseFlagAlt;
   private static ClanMenu clanMenu;
   private static Panel panel;
   private static int panelMode;
   /**
    * Frame counter used for blinking: battle states 3 and 4 show sprites2[0] for 4 frames and hide
    * it for 4, and board state 2 shows the cursor for 3 and hides it for 3.
    */
   private static int cursorIndex;
   /**
    * In battle states 3 and 4 this is a frame deadline for the automatic confirm, not a level; for
    * a non-negative random value it is 24, 28, 32, 36 or 40.
    */
   private static int upgradeLevel;
   /**
    * Action picked by each side, indexed like armies; 0 and 1 fire a projectile and change attack
    * or defence, 2 and 3 move one actor into the opposing army.
    */
   private static int[] choices;
   /**
    * Side slots for the battle: armies[choice] is rosterOne and armies[choice ^ 1] is rosterTwo,
    * so index 0 is always the side that chooses first.
    */
   private static ActorRoster[] armies;
   private static Actor[] fieldActors;
   /**
    * Actor each side gives up for action 2 or 3; the opposing side's slot is filled randomly in
    * state 5, and the local side's slot is filled from the clan menu in state 6.
    */
   private static Actor[] bombSlots;
   private static Actor focusActor;
   private static Sprite[] sprites2;
   private static int state;
   private static int turnCount;
   /**
    * Percentage used in state 5: a random value mod 100 at or above it makes side choice 0
    * retreat. It starts from the leader's stats[36], or 0 when rosterOne has no leader.
    */
   private static int aiThreshold;
   /**
    * 0 when the player initiated the encounter, 1 otherwise; it picks which army sits in slot 0
    * and which text ids are shown.
    */
   private static int choice;
   private static ChoiceSprite[] buttons;
   /**
    * Projectile start point per side, the first member of that side's army, in
    * position-plus-offset coordinates.
    */
   private static Point[] fromPos;
   /**
    * Projectile end point per side, the first member of the opposing army.
    */
   private static Point[] toPos;
   /**
    * Where a transferred actor is placed, expressed relative to the receiving army's origin.
    */
   private static Point[] stagePos;
   /**
    * True when the encounter ends without resolving actions; state 9 then shows text 303, and
    * state 10 skips setting each actor to state 4.
    */
   private static boolean retreat;
   /**
    * False means the next update call only sets up the current screen; each method clears it again
    * when finishing so that the shared cleanup block runs.
    */
   private static boolean initialized;
   /**
    * Projectile frames indexed by action, so action 0 uses the first Rect and action 1 uses the
    * second.
    */
   private static final Rect[] setupFrames = new Rect[]{new Rect(120, 0, 20, 20), new Rect(20, 0, 20, 20)};
   /**
    * Indexed by terrain for board tiles, by building + 9 for building icons and by marker + 13 for
    * marker icons.
    */
   private static Rect[] tileFrames;
   /**
    * Indexed by boardCursor; it gives the dx and dy from gridPos to the chosen cell, and entry 4
    * is expected to point at gridPos itself.
    */
   private static Point[] directions;
   public static int screenX;
   public static int screenY;
   public static int screenWidth;
   public static int screenHeight;
   public static int originX;
   public static int originY;
   public static int limitX;
   public static int limitY;

   /**
    * On the first call it only builds the battle, and later calls advance one state per frame.
    * States 3 through 5 collect both sides' choices, 6 lets the local side pick an actor, 7
    * resolves, 8 and 9 run the exit and summary, and 10 commits results and triggers the shared
    * teardown.
    */
   private void updateBattle() {
      if (!initialized) {
         // This links to updateBoard: entering a neighbour sets playerInitiated, and that makes
         // rosterOne side 0, so it chooses first.
         choice = GameState.playerInitiated ? 0 : 1;
         aiThreshold = 0;
         if (rosterOne.leader() != null) {
            aiThreshold = rosterOne.leader().stats[36];
         }

         // Both rosters are prepared before any layout or positioning done in states 0 and 1.
         rosterOne.prepare();
         rosterTwo.prepare();
         armies = new ActorRoster[2];
         bombSlots = new Actor[2];
         choices = new int[2];
         fromPos = new Point[2];
         toPos = new Point[2];
         stagePos = new Point[2];
         cursorIndex = 0;
         retreat = false;
         armies[choice] = rosterOne;
         // XOR with 1 swaps 0 and 1, so the two slots always hold different rosters.
         armies[choice ^ 1] = rosterTwo;
         // sprites2[0] is the blinking selection marker; sprites2[1] and [2] are the projectiles
         // for sides 0 and 1 in state 7.
         sprites2 = new Sprite[3];
         Platform.createSprites(sprites2);
         sprites2[0].setFrame(163, 0, new Rect(67, 0, 15, 14));
         sprites2[0].setPosition(120, 120);
         sprites2[0].setScale(512, 512);
         sprites2[0].setDepth(8192);
         sprites2[0].setVisible(false);
         buttons = new ChoiceSprite[2];

         // Each button is built with choice and tied to a side later in state 3; the Point objects
         // are created once here and written in place during state 7.
         for(int i = 0; i < 2; ++i) {
            buttons[i] = (ChoiceSprite)Platform.attach(new ChoiceSprite(choice), this);
            fromPos[i] = new Point();
            toPos[i] = new Point();
            stagePos[i] = new Point();
         }

         setViewOffset(rosterOne.getPositionX(), 0);
         showScreen();
         layoutSprites();
         initialized = true;
         // The switch runs from the next call onward, so state 0 never runs in the same frame as
         // the setup.
         state = 0;
         enterState(0);
      } else {
         switch(state) {
         case 0: {
            rosterOne.setMode(1);
            rosterTwo.setMode(1);
            // rosterOne.stats[9] is used as the member count for get(i), here and in the other
            // roster loops.
            int count = rosterOne.stats[9];

            for(int i = 0; i < count; ++i) {
               Actor actor = rosterOne.get(i);
               actor.halt();
               actor.setAnimation(3);
            }

            state = 1;
            enterState(0);
            break;
         }
         case 1:
            // Entry is scripted by frame: the status panel switches at frame 0, rosterOne enters
            // at 1, rosterTwo at 5, the opening text appears at 6, and from 7 on the code waits
            // for the text to be dismissed.
            if (stateFrame == 0) {
               GameState.statusPanel.setMode(0);
            } else if (stateFrame == 1) {
               rosterOne.setPosition(160, 192);
               rosterOne.layout();
               int count = rosterOne.stats[9];

               for(int i = 0; i < count; ++i) {
                  Actor actor = rosterOne.get(i);
                  Point pos = actor.getPosition();
                  // Each actor is placed at an offset from its laid-out position (cos and sin of
                  // 45 scaled by 320 and 240, then shifted down 8 bits) and is then sent back
                  // toward pos with a speed argument of 12 to 15 for non-negative random values.
                  actor.setPosition(pos.x + (Platform.cos(45) * 320 >> 8), pos.y + (Platform.sin(45) * 240 >> 8));
                  actor.moveTo(pos.x, pos.y, 12 + Platform.random() % 4, 2);
               }
            } else if (stateFrame == 5) {
               rosterTwo.setPosition(80, 80);
               rosterTwo.layout();
               int count = rosterTwo.stats[9];

               for(int i = 0; i < count; ++i) {
                  Actor actor = rosterTwo.get(i);
                  Point pos = actor.getPosition();
                  // rosterTwo starts from the opposite angle, 225, using the same scaling; state 8
                  // walks it back out along this same offset.
                  actor.setPosition(pos.x + (Platform.cos(225) * 320 >> 8), pos.y + (Platform.sin(225) * 240 >> 8));
                  actor.moveTo(pos.x, pos.y, 12 + Platform.random() % 4, 2);
               }
            } else if (stateFrame == 6) {
               if (choice == 0) {
                  appendTextById(295);
               } else {
                  appendTextById(296);
               }

               flushText();
            } else if (stateFrame > 6) {
               if (GameState.messageBox.isReady() && Platform.isKeyPressed(1048576)) {
                  clearText();
               }

               if (GameState.messageBox.isClosed()) {
                  state = 2;
                  enterState(0);
               }
            }
            break;
         case 2:
            if (stateFrame == 0) {
               // If condition 27 is not met, the guide is skipped and the code goes straight to
               // state 3; otherwise it waits below until the guide is closed.
               if (checkUnlockCondition(27)) {
                  GameState.messageBox.showGuide(1, 0, 55, 54, 1);
               } else {
                  state = 3;
                  enterState(0);
               }
            }

            // Pages of the guide only advance on the key press once the box reports ready, which
            // stops one press from skipping several pages.
            if (GameState.messageBox.hasNextPage()) {
               if (GameState.messageBox.isReady()) {
                  if (Platform.isKeyPressed(1048576)) {
                     GameState.messageBox.advance(1);
                  }
               }
            }

            if (GameState.messageBox.isClosed()) {
               state = 3;
               enterState(0);
            }
            break;
         case 3:
            if (stateFrame == 0) {
               buttons[0].setPosition(120, 76);
               buttons[0].setRoster(armies[0]);
               buttons[1].setPosition(120, 164);
               buttons[1].setRoster(armies[1]);
               // The deadline is rolled at frame 0 so that the automatic confirm later in this
               // state fires between 24 and 40 frames in.
               upgradeLevel = 24 + (Platform.random() % 5 << 2);
            } else if (stateFrame >= 3) {
               if (stateFrame == 3) {
                  buttons[0].open();
                  if (choice == 0) {
                     appendTextById(297);
                     flushText();
                     // The soft-key label is only set when the local side chooses here; state 8
                     // clears it again.
                     Platform.setSoftKey(0, "\u4e2d\u6b62");
                  } else {
                     appendTextById(298);
                     flushText();
                  }
               }

               if (GameState.messageBox.isReady()) {
                  // This key ends the encounter immediately as a retreat, without either side
                  // choosing.
                  if (Platform.isKeyPressed(2097152)) {
                     retreat = true;
                     state = 8;
                     enterState(0);
                     clearText();
                  } else if (Platform.isKeyPressed(1048576)) {
                     buttons[0].confirm();
                     choices[0] = buttons[0].getSelection();
                     state = 4;
                     enterState(0);
                     clearText();
                  }
               }

               // The computer side picks its action after a short random delay.
               if (choice == 1 && stateFrame >= upgradeLevel) {
                  // With stats[9] below 16 the automatic pick always confirms; at 16 or more it
                  // holds off while the highlighted option is 2 or 3, so it only confirms once the
                  // selection moves to something else.
                  boolean decide = false;
                  if (rosterOne.stats[9] < 16) {
                     decide = true;
                  } else if (buttons[0].getSelection() != 2 && buttons[0].getSelection() != 3) {
                     decide = true;
                  }

                  if (decide) {
                     buttons[0].confirm();
                     choices[0] = buttons[0].getSelection();
                     clearText();
                     state = 4;
                     enterState(0);
                  }
               }
            }

            // Blink: with cursorIndex 0 to 3 the marker is visible and with 4 to 7 it is hidden,
            // repeating every 8 frames.
            sprites2[0].setVisible(cursorIndex / 4 % 2 == 0);
            ++cursorIndex;
            break;
         case 4:
            if (stateFrame == 0) {
               upgradeLevel = 24 + (Platform.random() % 5 << 2);
            } else if (stateFrame >= 3) {
               if (stateFrame == 3) {
                  // Side 1's button starts on whatever side 0 confirmed.
                  buttons[1].setSelection(choices[0]);
                  if (choice == 0) {
                     appendTextById(299);
                     flushText();
                     Platform.setSoftKey(1, "\u8fd4\u56de");
                  } else {
                     appendTextById(300);
                     flushText();
                  }
               }

               if (GameState.messageBox.isReady()) {
                  // This key goes back to state 3 so side 0 can choose again.
                  if (Platform.isKeyPressed(4194304)) {
                     state = 3;
                     enterState(0);
                     clearText();
                  } else if (Platform.isKeyPressed(1048576)) {
                     buttons[1].confirm();
                     choices[1] = buttons[1].getSelection();
                     state = 5;
                     enterState(0);
                     clearText();
                  }
               }

               // Unlike state 3 this uses ==, so the automatic confirm fires exactly on the
               // deadline frame whatever the selection.
               if (choice == 1) {
                  if (stateFrame == upgradeLevel) {
                     buttons[1].confirm();
                     choices[1] = buttons[1].getSelection();
                     clearText();
                     state = 5;
                     enterState(0);
                  }
               }
            }

            sprites2[0].setVisible(cursorIndex / 4 % 2 == 0);
            ++cursorIndex;
            break;
         case 5:
            if (stateFrame == 0) {
               sprites2[0].setVisible(true);
            } else if (stateFrame >= 3) {
               if (stateFrame == 3) {
                  appendTextById(301);
                  flushText();
                  // Yes/no prompt: the 4194304 branch below backs out and the 2097152 branch
                  // resolves.
                  Platform.setSoftKey(0, "\u662f");
                  Platform.setSoftKey(1, "\u5426");
               }

               if (GameState.messageBox.isReady()) {
                  if (Platform.isKeyPressed(4194304)) {
                     // When side 0 is local, backing out goes back to side 1's choice; otherwise
                     // it hides the UI and ends as a retreat.
                     switch(choice) {
                     case 0:
                        state = 4;
                        enterState(0);
                        break;
                     case 1:
                        buttons[0].hide();
                        buttons[1].hide();
                        sprites2[0].setVisible(false);
                        retreat = true;
                        state = 8;
                        enterState(0);
                     }

                     Platform.setSoftKey(0, (String)null);
                     Platform.setSoftKey(1, (String)null);
                     clearText();
                  } else if (Platform.isKeyPressed(2097152)) {
                     Platform.setSoftKey(1, (String)null);
                     clearText();
                     buttons[0].hide();
                     buttons[1].hide();
                     sprites2[0].setVisible(false);
                     // The opposing side's actor is drawn here before any retreat roll, so
                     // bombSlots[choice ^ 1] is set even if the encounter is then abandoned.
                     if (choices[choice ^ 1] == 2 || choices[choice ^ 1] == 3) {
                        int type = choices[choice ^ 1] == 2 ? 0 : 1;
                        int typeCount = armies[choice ^ 1].countOfType(type);
                        Actor target;

                        // Pick a random member of that type that is not excluded.
                        do {
                           // The draw repeats until it finds a member whose stats[23] is not 1; it
                           // relies on the type having at least one such member.
                           int index = Platform.random() % typeCount;
                           target = armies[choice ^ 1].getOfType(type, index);
                        } while(target.stats[23] == 1);

                        bombSlots[choice ^ 1] = target;
                     }

                     if (choices[choice] != 2 && choices[choice] != 3) {
                        // When the opponent transfers an actor, the local side attacks or defends,
                        // and the local army plus reserve reaches 16, the threshold drops to 0;
                        // with choice 0 that makes the retreat check below pass for any
                        // non-negative random value.
                        if ((choices[choice ^ 1] == 2 || choices[choice ^ 1] == 3) && (choices[choice] == 0 || choices[choice] == 1)
                              && armies[choice].stats[9] + armies[choice].getReserveCount() >= 16) {
                           aiThreshold = 0;
                        }

                        // Example: aiThreshold 30 and a roll of 45 gives 45 >= 30, so side choice
                        // 0 retreats; a roll of 12 proceeds to resolution. With choice 1 it always
                        // proceeds.
                        if (Platform.random() % 100 >= aiThreshold && choice != 1) {
                           retreat = true;
                           state = 8;
                        } else {
                           state = 7;
                        }

                        enterState(0);
                     } else {
                        // The local side chose 2 or 3 and must still pick which actor to give up
                        // before resolution.
                        state = 6;
                        enterState(0);
                     }
                  }
               }
            }
            break;
         case 6:
            // The menu is created lazily on the first frame of this state and cleared to null on
            // confirm, so re-entering state 6 always builds a fresh one.
            if (clanMenu == null) {
               int menuMode = 1;
               // Action 2 opens the menu in mode 1 and action 3 in mode 2.
               if (choices[choice] != 2) {
                  menuMode = 2;
               }

               clanMenu = (ClanMenu)Platform.attach(new ClanMenu(), this);
               clanMenu.open(armies[choice], menuMode);
               appendTextById(302);
               flushText();
               Platform.setSoftKey(0, (String)null);
            }

            if (clanMenu.hasSelection()) {
               // Selecting an entry only records it and shows its page; the transfer is committed
               // by the separate confirm key below.
               GameState.selectedActor = clanMenu.getSelected();
               GameState.mapView.showPage(5);
            } else if (Platform.isKeyPressed(1048576)) {
               // Actors whose stats[23] is 1 cannot be confirmed; the menu stays open until
               // another actor is chosen.
               if (GameState.selectedActor.stats[23] != 1) {
                  bombSlots[choice] = GameState.selectedActor;
                  bombSlots[choice].setScale(256, 256);
                  clanMenu.close();
                  clanMenu.release(0);
                  clanMenu = null;
                  resetRecord();
                  clearText();
                  state = 7;
                  enterState(0);
               }
            }
            break;
         case 7:
            // All effects are applied once, on frame 0; the rest of the state only animates the
            // projectiles.
            if (stateFrame == 0) {
               for(int side = 0; side < 2; ++side) {
                  int action = choices[side];
                  if (action != 0 && action != 1) {
                     Actor actor = bombSlots[side];
                     Point offset = actor.getOffset();
                     Point pos = actor.getPosition();
                     // The actor's screen point is position plus offset, minus the receiving
                     // army's origin, so it is placed at the same point relative to its new army.
                     stagePos[side].x = pos.x + offset.x;
                     stagePos[side].y = pos.y + offset.y;
                     Point origin = armies[side ^ 1].getOrigin();
                     stagePos[side].x -= origin.x;
                     stagePos[side].y -= origin.y;
                     armies[side].remove(actor);
                     actor.placeAt(stagePos[side]);
                  } else {
                     // Attack and defence shots fly from the first member of the acting army to
                     // the first member of the opposing army.
                     Actor attacker = armies[side].get(0);
                     Point attackerOffset = attacker.getOffset();
                     Point attackerPos = attacker.getPosition();
                     fromPos[side].x = attackerOffset.x + attackerPos.x;
                     fromPos[side].y = attackerOffset.y + attackerPos.y;
                     Actor defender = armies[side ^ 1].get(0);
                     Point defenderOffset = defender.getOffset();
                     Point defenderPos = defender.getPosition();
                     toPos[side].x = defenderOffset.x + defenderPos.x;
                     toPos[side].y = defenderOffset.y + defenderPos.y;
                     sprites2[side + 1].setFrame(2, 8, setupFrames[action]);
                     sprites2[side + 1].moveTo(fromPos[side]);
                     sprites2[side + 1].setVisible(true);
                     // Effects are symmetric: action 0 adds a 20 attack bonus to the acting side
                     // and a 20 penalty to the other, and action 1 does the same for defence with
                     // 30.
                     if (action == 0) {
                        armies[side].addAttackBonus(20);
                        armies[side ^ 1].addAttackPenalty(20);
                     }

                     if (action == 1) {
                        armies[side].addDefenseBonus(30);
                        armies[side ^ 1].addDefensePenalty(30);
                     }
                  }
               }

               // Transfers are added in a second pass, so every removal and every get(0) lookup in
               // the first pass sees the armies before any actor has changed sides.
               for(int side = 0; side < 2; ++side) {
                  int action = choices[side];
                  if (action == 2 || action == 3) {
                     armies[side ^ 1].addMember(bombSlots[side], 15);
                     // Transferred actors also raise the receiving army's count for the kind
                     // stored in their stats[17] by one.
                     armies[side ^ 1].setKindCount(bombSlots[side].stats[17], armies[side ^ 1].getKindCount(bombSlots[side].stats[17]) + 1);
                  }
               }
            }

            if (stateFrame <= 15) {
               Point pos = new Point(0, 0);

               // Move each projectile along an arc from attacker to defender.
               for(int side = 0; side < 2; ++side) {
                  Sprite sprite = sprites2[side + 1];
                  int lift = Platform.sin(12 * stateFrame);
                  // Linear step in 8-bit fixed point: from x 40 to 200 the difference 160 becomes
                  // 40960, divided by 15 gives 2730, at frame 15 this is 40950, and shifting by 8
                  // gives 159, so x reaches 199.
                  pos.x = fromPos[side].x + ((toPos[side].x - fromPos[side].x << 8) / 15 * stateFrame >> 8);
                  pos.y = fromPos[side].y + ((toPos[side].y - fromPos[side].y << 8) / 15 * stateFrame >> 8);
                  // The angle 12 * stateFrame runs from 0 to 180 over frames 0 to 15; the lift
                  // raises y by up to lift * 60 >> 8 and grows the sprite scale above 256.
                  pos.y -= lift * 60 >> 8;
                  sprite.moveTo(pos);
                  sprite.setScale(lift + 256, lift + 256);
               }
            } else if (stateFrame == 30) {
               sprites2[1].setVisible(false);
               sprites2[2].setVisible(false);
               state = 8;
               enterState(0);
            }
            break;
         case 8:
            if (stateFrame == 0) {
               buttons[0].hide();
               buttons[1].hide();
               sprites2[0].setVisible(false);
               int count = rosterTwo.stats[9];

               for(int i = 0; i < count; ++i) {
                  Actor actor = rosterTwo.get(i);
                  Point pos = actor.getPosition();
                  // rosterTwo walks out along the same 225-degree offset it entered from, over the
                  // 15 frames before state 9.
                  actor.walkTo(pos.x + (Platform.cos(225) * 320 >> 8), pos.y + (Platform.sin(225) * 240 >> 8), 12 + Platform.random() % 4, 1, false);
               }

               Platform.setSoftKey(0, (String)null);
            } else if (stateFrame == 15) {
               state = 9;
               enterState(0);
            }
            break;
         case 9:
            if (stateFrame >= 3) {
               if (stateFrame == 3) {
                  // The summary text depends on how the encounter ended: 303 for a retreat,
                  // otherwise on the opponent's action, and for a transfer the transferred actor's
                  // name comes first.
                  if (retreat) {
                     appendTextById(303);
                  } else {
                     switch(choices[choice ^ 1]) {
                     case 0:
                        appendTextById(304);
                        break;
                     case 1:
                        appendTextById(305);
                        break;
                     case 2:
                     case 3:
                        appendText(bombSlots[choice ^ 1].getName(true));
                        appendTextById(306);
                     }
                  }

                  appendTextById(307);
                  flushText();
               }

               if (GameState.messageBox.isReady() && Platform.isKeyPressed(1048576)) {
                  clearText();
                  state = 10;
                  enterState(0);
               }
            }
            break;
         case 10: {
            int count = rosterOne.stats[9];
            // State 4 is applied only after a resolved encounter; commit runs for every member
            // either way.
            if (!retreat) {
               for(int i = 0; i < count; ++i) {
                  rosterOne.get(i).setState(4);
               }
            }

            for(int i = 0; i < count; ++i) {
               rosterOne.get(i).commit();
            }

            GameState.statusPanel.refresh(0);
            GameState.statusPanel.setMode(1);
            // Clearing the flag here is what makes the teardown block below run on this same
            // frame.
            initialized = false;
         }
         }

         // Only state 10 clears initialized, so the teardown runs once, releasing the buttons and
         // sprites and dropping the per-battle arrays before the screen change.
         if (!initialized) {
            resetDrawOrder();

            for(int i = 0; i < 2; ++i) {
               buttons[i].release(0);
            }

            if (sprites2 != null) {
               Platform.releaseSprites(sprites2);
               sprites2 = null;
            }

            buttons = null;
            stagePos = null;
            toPos = null;
            fromPos = null;
            armies = null;
            bombSlots = null;
            choices = null;
            changeScreen(19);
         }

      }
   }

   /**
    * Same pattern as updateBattle: the first call builds the view and returns, and later calls run
    * the states. State 0 draws the 3-by-3 neighbourhood, 1 shows an optional guide, 2 moves the
    * cursor, and 3 closes the message and records the outcome before the shared exit at the end.
    */
   private void updateBoard() {
      if (!initialized) {
         setPositionFlag(0);
         rosterOne.prepare();
         Platform.setFlag(8);
         resetDrawOrder();
         layoutSprites();
         GameState.activeRoster = null;
         gridPos = board.getCursor();
         boardCursor = 4;
         cursorIndex = 0;
         // Sprite layout: 0 to 8 are the nine tiles, 9 to 28 are twenty icon slots, 29 marks
         // gridPos and 30 is the blinking cursor.
         sprites2 = new Sprite[31];
         Platform.createSprites(sprites2);
         sprites2[30].setImage(98, 1);
         sprites2[30].setDepth(24566);
         sprites2[30].setVisible(false);
         Platform.resetView(0);
         GameState.statusPanel.refresh(0);
         GameState.statusPanel.setMode(1);
         Platform.setSoftKey(1, (String)null);
         state = 0;
         initialized = true;
         enterState(0);
         return;
      }

      switch(state) {
      case 0: {
         sprites2[29].setVisible(false);
         int iconCount = 0;

         for(int cell = 0; cell < 9; ++cell) {
            // Cell index to grid: for example cell 5 is column 2, row 1, which is one right of
            // gridPos on the same row.
            int column = cell % 3;
            int row = cell / 3;
            int cellX = gridPos.x - 1 + column;
            int cellY = gridPos.y - 1 + row;
            // The board is 9 by 10 cells and wraps around at its edges.
            if (cellX < 0) {
               cellX += 9;
            }

            if (cellY < 0) {
               cellY += 10;
            }

            if (cellX >= 9) {
               cellX -= 9;
            }

            if (cellY >= 10) {
               cellY -= 10;
            }

            BoardState tile;
            if ((tile = board.cellAt(cellX, cellY)) != null) {
               int terrain = tile.getTerrain();
               // Tile sprite position is 44 + column * 75 and 40 + row * 51, so the centre cell
               // (column 1, row 1) is drawn at 119, 91.
               sprites2[cell + 0].setFrame(99, 1, tileFrames[terrain]);
               sprites2[cell + 0].setPosition(9 + column * 75 + 35, 40 + row * 51);
               sprites2[cell + 0].setDepth(24576);
               int building;
               if ((building = tile.stats[7]) != 0) {
                  // Icons are packed into slots 9 onward in drawing order, and iconCount tracks
                  // the next free slot across all nine cells.
                  sprites2[iconCount + 9].setFrame(2, 1, tileFrames[building + 9]);
                  sprites2[iconCount + 9].setDepth(24575);
                  sprites2[iconCount + 9].setPosition(9 + column * 75 + 52 + 35, 40 + row * 51 + 2);
                  sprites2[iconCount + 9].setVisible(true);
                  ++iconCount;
               }

               int marker;
               if ((marker = tile.stats[10]) != 0) {
                  // Marker, item and unit icons all use the same anchor, 46 + column * 75 + 35 by
                  // 62 + row * 51 + 2, shown at scale 512.
                  sprites2[iconCount + 9].setFrame(2, 0, tileFrames[marker + 13]);
                  sprites2[iconCount + 9].setDepth(24575);
                  sprites2[iconCount + 9].setPosition(46 + column * 75 + 35, 62 + row * 51 + 2);
                  sprites2[iconCount + 9].setScale(512, 512);
                  sprites2[iconCount + 9].setVisible(true);
                  ++iconCount;
               }

               if (tile.getItemCount() > 0) {
                  sprites2[iconCount + 9].setFrame(2, 0, new Rect(100, 0, 20, 20));
                  sprites2[iconCount + 9].setDepth(24575);
                  sprites2[iconCount + 9].setPosition(46 + column * 75 + 35, 62 + row * 51 + 2);
                  sprites2[iconCount + 9].setScale(512, 512);
                  sprites2[iconCount + 9].setVisible(true);
                  ++iconCount;
               }

               if (tile.getUnitCount(0) > 0) {
                  sprites2[iconCount + 9].setFrame(2, 0, new Rect(80, 0, 20, 20));
                  sprites2[iconCount + 9].setDepth(24575);
                  sprites2[iconCount + 9].setPosition(46 + column * 75 + 35, 62 + row * 51 + 2);
                  sprites2[iconCount + 9].setScale(512, 512);
                  sprites2[iconCount + 9].setVisible(true);
                  ++iconCount;
               }
            }

            if (gridPos.x == cellX && gridPos.y == cellY) {
               sprites2[29].setFrame(162, 8, new Rect(0, 0, 24, 22));
               sprites2[29].setDepth(24573);
               sprites2[29].setPosition(46 + column * 75 + 35, 76 + row * 51);
               sprites2[29].setVisible(true);
            }
         }

         // Slots past the last icon used are cleared and hidden, so icons left over from an
         // earlier draw do not remain.
         for(int slot = iconCount; slot < 20; ++slot) {
            sprites2[slot + 9].setImageId(-1);
            sprites2[slot + 9].setVisible(false);
         }

         GameState.mapView.saveState(0);
         state = 1;
         enterState(0);
         break;
      }
      case 1:
         if (stateFrame == 0) {
            // With condition 24 met, the guide is shown and the soft keys and status panel are
            // cleared while it is open.
            if (checkUnlockCondition(24)) {
               GameState.messageBox.showGuide(1, 0, 49, 48, 13);
               Platform.setSoftKey(0, (String)null);
               Platform.setSoftKey(1, (String)null);
               GameState.statusPanel.setMode(0);
            }

            if (GameState.messageBox.isClosed()) {
               state = 2;
               enterState(0);
            }
         }

         if (GameState.messageBox.hasNextPage()) {
            if (GameState.messageBox.isReady()) {
               if (Platform.isKeyPressed(1048576)) {
                  GameState.messageBox.advance(1);
               }
            }
         }

         if (GameState.messageBox.isClosed()) {
            state = 2;
            enterState(0);
         }
         break;
      case 2: {
         if (stateFrame == 0) {
            // Text 294 is shown on frame 0 and stays up until state 3 advances the message box.
            GameState.messageBox.show(0, 2, Platform.getText(294));
            Platform.setSoftKey(1, "\u8fd4\u56de");
            Platform.setSoftKey(0, (String)null);
            GameState.mapView.updateFocus(0, 1);
            GameState.mapView.drawFocus(0, 1);
            GameState.statusPanel.setMode(0);
         }

         boolean moved = false;
         boolean canEnter = false;
         // Movement stays inside the 3-by-3 view: column 0 blocks left, column 2 blocks right, row
         // 0 blocks up and row 2 blocks down; for example cursor 4 moves left to 3, but cursor 3
         // cannot move further left.
         if (Platform.isKeyRepeated(65536) && boardCursor % 3 != 0) {
            --boardCursor;
            moved = true;
         } else if (Platform.isKeyRepeated(262144) && boardCursor % 3 != 2) {
            ++boardCursor;
            moved = true;
         } else if (Platform.isKeyRepeated(131072) && boardCursor / 3 != 0) {
            boardCursor -= 3;
            moved = true;
         } else if (Platform.isKeyRepeated(524288) && boardCursor / 3 != 2) {
            boardCursor += 3;
            moved = true;
         }

         int dx = directions[boardCursor].x;
         int dy = directions[boardCursor].y;
         // The target is looked up with the raw offset from gridPos; only the focus cell below is
         // wrapped.
         BoardState target = board.cellAt(gridPos.x + dx, gridPos.y + dy);
         // Only the four direct neighbours can be entered.
         if (boardCursor == 1 || boardCursor == 3 || boardCursor == 5 || boardCursor == 7) {
            if (target != null) {
               // A neighbour can be entered only if it exists, its terrain is not 7 and its
               // stats[10] is not 1.
               if (target.getTerrain() != 7) {
                  if (target.stats[10] != 1) {
                     canEnter = true;
                  }
               }
            }
         }

         if (moved) {
            cursorIndex = 0;
            // focusCell is pointed at the wrapped cell under the cursor just long enough to redraw
            // the focus, then set back to gridPos.
            GameState.focusCell.x = gridPos.x + dx;
            GameState.focusCell.y = gridPos.y + dy;
            if (GameState.focusCell.x < 0) {
               GameState.focusCell.x += 9;
            }

            if (GameState.focusCell.y < 0) {
               GameState.focusCell.y += 10;
            }

            if (GameState.focusCell.x >= 9) {
               GameState.focusCell.x -= 9;
            }

            if (GameState.focusCell.y >= 10) {
               GameState.focusCell.y -= 10;
            }

            GameState.mapView.updateFocus(0, 1);
            GameState.mapView.drawFocus(0, 1);
            GameState.focusCell.x = gridPos.x;
            GameState.focusCell.y = gridPos.y;
         }

         // This key always leaves without a move; the confirm key only leaves when the highlighted
         // cell passed the entry check.
         if (Platform.isKeyPressed(4194304)) {
            pauseFlagAlt = false;
            state = 3;
            enterState(0);
         } else if (Platform.isKeyPressed(1048576)) {
            if (canEnter) {
               pauseFlagAlt = true;
               state = 3;
               enterState(0);
            }
         }

         // The cursor sits 2 pixels left of and above the tile sprite of the same cell.
         int markerX = 7 + boardCursor % 3 * 75 + 35;
         int markerY = 38 + boardCursor / 3 * 51;
         sprites2[30].setPosition(markerX, markerY);
         sprites2[30].setVisible(cursorIndex / 3 % 2 == 0);
         ++cursorIndex;
         break;
      }
      case 3:
         if (stateFrame == 0) {
            // The message box shown in state 2 is advanced once, and the code waits for it to
            // report closed before leaving.
            GameState.messageBox.advance(0);
         }

         if (GameState.messageBox.isClosed()) {
            initialized = false;
            Platform.setSoftKey(0, (String)null);
            Platform.setSoftKey(1, (String)null);
            GameState.mapView.clearFocus(0, 1);
            GameState.mapView.hideFocus(0);
            GameState.mapView.restoreState(0);
            if (pauseFlagAlt) {
               int count = rosterOne.stats[9];

               for(int i = 0; i < count; ++i) {
                  Actor actor = rosterOne.get(i);
                  // Entering a neighbour adds 3 fatigue to every member of rosterOne and puts each
                  // member in state 2.
                  actor.setFatigue(actor.getFatigue() + 3);
                  actor.setState(2);
               }

               // Only cursors 1, 3, 5 and 7 can pass the entry check, so one of these four cases
               // always applies when pauseFlagAlt is true.
               switch(boardCursor) {
               case 1:
                  direction = 0;
                  break;
               case 3:
                  direction = 2;
                  break;
               case 5:
                  direction = 3;
                  break;
               case 7:
                  direction = 1;
                  break;
               default:
                  break;
               }
            } else {
               direction = -1;
            }
         }
         break;
      default:
         break;
      }

      // Shared exit: sprites are released, the view is restored and rosterOne becomes the active
      // roster again before the screen changes.
      if (!initialized) {
         Platform.releaseSprites(sprites2);
         sprites2 = null;
         Platform.resetView(0);
         GameState.activeRoster = rosterOne;
         setViewOffset(rosterOne.getPositionX(), 0);
         showScreen();
         Platform.clearFlag(8);
         rosterOne.layout();
         // Cancelling records an event, clears playerInitiated, removes dead units and goes to
         // screen 3 instead of starting an encounter.
         if (direction == -1) {
            recordEventGroupA(0);
            GameState.playerInitiated = false;
            removeDeadUnits();
            changeScreen(3);
            return;
         }

         // playerInitiated is read by updateBattle when it chooses the side order; stepCounter is
         // reset before changing to screen 7.
         GameState.playerInitiated = true;
         stepCounter = 0;
         changeScreen(7);
      }
   }
}
