/**
 * Runs a battle screen's per-frame object list, its timed move-out and move-in phases, and a
 * purchase dialog. Shared static state holds the actor roster, the ranked object array with its
 * live count, and scene values that the purchase flow resets or changes. updateObjects sorts,
 * updates and compacts actorSprites. applyMoveStep and updateAttack act only on certain values of
 * cursor, where they score the roster, start movement and switch screens. purchase is polled
 * repeatedly: billing.state chooses the message text and buyCount chooses the dialog phase.
 */
public class BattleScene extends Screen {

	/**
	 * Roster of actors on the field. Its attrs[9] is read as the roster size throughout, and
	 * purchase adds actors only while that size is below 16.
	 */
	private static ActorRoster battleField;
	private static ActorRoster defenderParty;
	private static ActorRoster reserveParty;

	/**
	 * Objects kept ordered by attrs[3]. Only the first frameCounter entries are live.
	 */
	private static GameObject[] actorSprites;
	/**
	 * Holds the object being updated during the update loop, and is null outside it.
	 */
	private static GameObject activeSlot;
	/**
	 * Number of live entries in actorSprites rather than a frame count. It is lowered when deleted
	 * objects are compacted out.
	 */
	private static int frameCounter;

	private static int turnCount;
	private static boolean paused;
	private static int menuIndex;
	private static int scrollOffset;

	private static final int STATE_ERROR = 4;
	private static final int STATE_COUNT = 5;
	/**
	 * Score weight for each value of an actor's attrs[24], summed in applyMoveStep. Index 4 is
	 * STATE_ERROR.
	 */
	private static final int[] STATE_COST =
		{ 1, 1, 2, 3, 3 };

	/**
	 * Weight for each actor resource type 0 to 5, summed in updateAttack.
	 */
	private static final int[] CARRY_RES =
		{ 2, 1, 1, 1, 1, 10 };

	/**
	 * Angle in degrees for each attrs[24] value 0 to 3, giving the diagonal that each actor moves
	 * along outside escape mode.
	 */
	private static final int[] DIR_ANGLE =
		{ 225, 315, 45, 135 };
	public static final int M_MOVE_U = 0;
	public static final int M_MOVE_D = 1;
	public static final int M_MOVE_L = 2;
	public static final int M_MOVE_R = 3;

	private static int direction;
	private static int cursor;

	private static String titleText;
	private static Index waitSlotIndex;
	private static ClanMenu clanMenu;
	private static int waveIndex;
	private static int waveTimer;
	private static Actor[] bombSlots;
	private static Actor chooseUnit;
	private static int[] cellIndices;
	private static int countdown;
	private static DialogBox[] dialogs;

	public static int baseX;
	public static int gridTop;
	public static int baseY;
	public static int cameraY;
	public static int expEarned;
	public static int foodCount;
	public static int fadeLevel;
	public static int blinkTimer;

	private Sprite[] attackerList;
	private TextLabel[] defenderList;

	private boolean purchaseActive;
	/**
	 * False until the first purchase call, which only sets it and resets buyCount. The cancel path
	 * from phase 0 and the completion path clear it, so the next purchase starts fresh.
	 */
	private boolean purcharse_req;

	private Billing billing;

	private String displayText;

	/**
	 * Purchase dialog phase: 0 prompts, 4 waits for a send result, 1 follows a successful send, 2
	 * follows a failed one and 3 follows the last send.
	 */
	private int buyCount;
	private int coinCount;

	// Sorts the scene objects by rank, updates them and removes deleted ones.
	private void updateObjects() {
		// The bubble sort by attrs[3] runs only when bit 29 was set, so ordering costs time only
		// after a request. It repeats passes until one pass makes no swap.
		if (isUpdateFlagSet(536870912)) {
			clearUpdateFlag(536870912);
			boolean flag = true;
			while (flag) {
				flag = false;
				for (int i = 0; i < frameCounter - 1; i++) {
					if (actorSprites[i].attrs[3] > actorSprites[i + 1].attrs[3]) {
						final GameObject actor = actorSprites[i];
						actorSprites[i] = actorSprites[i + 1];
						actorSprites[i + 1] = actor;
						flag = true;
					}
				}
			}
		}
		// The count is captured before updating, so objects added during an update are not updated
		// until the next call.
		final int cTmp = frameCounter;
		if (!isUpdateFlagSet(268435456)) {
			for (int i = 0; i < cTmp; i++) {
				activeSlot = actorSprites[i];
				// Objects marked with the top bit are skipped but stay in the array until the
				// sweep below.
				if (!activeSlot.hasFlag(Integer.MIN_VALUE)) {
					activeSlot.update();
				}
			}
			activeSlot = null;
		}
		int cNum = 0;
		// This loops while the bit 30 request is set, so a destroy that sets the bit again
		// triggers another sweep. Entries already nulled are skipped, and cNum counts removals
		// across all sweeps.
		while (isUpdateFlagSet(1073741824)) {
			clearUpdateFlag(1073741824);
			int j = frameCounter;
			for (int i = 0; i < j; i++) {
				if (actorSprites[i] != null && actorSprites[i]
						.hasFlag(Integer.MIN_VALUE)) {
					actorSprites[i].destroy();
					actorSprites[i] = null;
					cNum++;
				}
			}
		}

		// Each null slot is filled by the next later non-null entry, which keeps the order, and
		// then the count shrinks by the number removed. Example: [A,null,B,null] with count 4
		// becomes [A,B,null,null] with count 2.
		if (cNum > 0) {
			for (int i = 0; i < frameCounter - 1; i++) {
				if (actorSprites[i] == null) {
					for (int j = i + 1; j < frameCounter; j++) {
						if (actorSprites[j] != null) {
							actorSprites[i] = actorSprites[j];
							actorSprites[j] = null;
							break;
						}
					}
				}
			}
			frameCounter -= cNum;
		}
	}

	private void purchase() {
		// The first call only arms the dialog. Nothing is drawn until the following call.
		if (!purcharse_req) {
			buyCount = 0;
			purcharse_req = true;
			return;
		}
		// The state picks the message text. When state 0 finds every send done, it switches to
		// state 2, whose text is built on the next call.
		switch (billing.state) {
		case 0:
			if (billing.sentCount < billing.getTotalCount()) {
				billing.message = new StringBuffer(
						"\u5171\u9700\u53d1\u9001").append(
						billing.getTotalCount()).append(
						"\u6761\u77ed\u4fe1\u3002\n\u5df2\u6210\u529f\u53d1\u9001").append(
						billing.sentCount).append(
						"\u6761\uff0c\n\u5c06\u8981\u53d1\u9001\u7b2c").append(
						billing.sentCount + 1).append(
						"\u6761,\n\u70b9\u51fb'\u70b9\u64ad'\u7ee7\u7eed\u3002")
						.toString();
				if (billing.hasFreeMessage) {
					String s1 = billing.message;
					billing.message
							= new StringBuffer(String.valueOf(s1))
									.append(
											"\n\u7b2c\u4e00\u6761\u514d\u8d39\u77ed\u4fe1\u662f\u7528\u6765\n\u63a5\u6536\u514d\u8d39\u6e38\u620f\u4fe1\u606f\u3002")
									.toString();
				}
				// The item description is appended after wrapText has broken it into 15-character
				// lines.
				billing.message = new StringBuffer(
						String.valueOf(billing.message)).append(
						"\n").append(
						wrapText(billing.item.getDescription())).toString();
			} else {
				billing.state = 2;
			}
			break;
		case 1:
			billing.message
					= new StringBuffer(
							"\u53d1\u9001\u7b2c").append(
							billing.sentCount + 1).append(
							"\u6761\u4fe1\u606f\u5931\u8d25,\n\u9700\u8981\u91cd\u65b0\u53d1\u9001\u4e48?")
							.toString();
			break;
		case 2:
			billing.message = "\u4fe1\u606f\u53d1\u9001\u6210\u529f,\n\u8d2d\u4e70\u9879\u76ee\u751f\u6548,\n\u70b9\u51fb'\u786e\u5b9a'\u8fd4\u56de\u6e38\u620f!";
			break;
		case 4:
			billing.message = "\u53d1\u9001\u4e2d...";
			break;
		}
		defenderList[0].setVisible(true);
		// Each drawing phase replaces newlines with the marker that wrapText uses before handing
		// the text to defenderList[0].
		switch (buyCount) {
		case 0:
			attackerList[1].setPosition(320, 240);
			attackerList[1].setColor(0, 0, 0);
			attackerList[1].setAnchor(6143);
			attackerList[1].setVisible(true);
			displayText = billing.message;
			String s2 = displayText;
			displayText = s2.replace('\n', '\u25BD');
			defenderList[0].setText(displayText, 0);
			Platform.setSoftKey(1, "\u8FD4\u56DE");
			Platform.setSoftKey(0, "\u70B9\u64AD");
			// Starting a send moves to phase 4, which polls billing.result until it holds
			// something other than -1.
			if (Platform.isKeyPressed(2097152)) {
				Billing current = billing;
				(new BillingThread(current)).start();
				if (current.result == 0
					&& current.sentCount < current.getTotalCount()) {
					current.sentCount++;
				}
				buyCount = 4;
				return;
			}
			// Cancelling resets the four scene counters, releases both UI lists and returns to
			// screen 3. The lists are null afterwards, so purchase must not be polled again before
			// new ones exist.
			if (Platform.isKeyPressed(4194304)) {
				cameraY = 0;
				expEarned = 0;
				foodCount = 0;
				fadeLevel = 0;
				attackerList[0].setVisible(false);
				Platform.release(attackerList);
				attackerList = null;
				Platform.release(defenderList);
				defenderList = null;
				purcharse_req = false;
				Platform.clearKeys();
				switchTo(3);
				return;
			}
			break;
		case 1:
			// After a successful send, the dialog returns to the prompt for the next message, or
			// moves to the completion phase once sentCount reaches the total.
			if (billing.sentCount < billing.getTotalCount()) {
				billing.state = 0;
				buyCount = 0;
			} else {
				buyCount = 3;
			}
			break;
		case 2:
			billing.state = 1;
			attackerList[1].setPosition(320, 240);
			attackerList[1].setColor(0, 0, 0);
			attackerList[1].setAnchor(6143);
			attackerList[1].setVisible(true);
			displayText = billing.message;
			String s3 = displayText;
			displayText = s3.replace('\n', '\u25BD');
			defenderList[0].setText(displayText, 0);
			Platform.setSoftKey(1, "\u8FD4\u56DE");
			Platform.setSoftKey(0, "\u786E\u5b9a");
			// Confirming a failure retries from the prompt phase.
			if (Platform.isKeyPressed(2097152)) {
				billing.state = 0;
				buyCount = 0;
				return;
			}
			if (Platform.isKeyPressed(4194304)) {
				cameraY = 0;
				expEarned = 0;
				foodCount = 0;
				fadeLevel = 0;
				attackerList[0].setVisible(false);
				Platform.release(attackerList);
				attackerList = null;
				Platform.release(defenderList);
				defenderList = null;
				purchaseActive = false;
				Platform.clearKeys();
				switchTo(3);
				return;
			}
			break;
		case 3:
			billing.state = 2;
			attackerList[1].setPosition(320, 240);
			attackerList[1].setColor(0, 0, 0);
			attackerList[1].setAnchor(6143);
			attackerList[1].setVisible(true);
			displayText = billing.message;
			String s4 = displayText;
			displayText = s4.replace('\n', '\u25BD');
			defenderList[0].setText(displayText, 0);
			Platform.setSoftKey(1, null);
			Platform.setSoftKey(0, "\u786E\u5b9a");
			// Confirming completion applies the effect chosen by blinkTimer, sets blinkTimer to
			// -1, clears the purchase state, then saves and leaves to screen 3.
			if (Platform.isKeyPressed(2097152)) {
				attackerList[0].setVisible(false);
				attackerList[1].setVisible(false);
				Platform.release(attackerList);
				attackerList = null;
				Platform.release(defenderList);
				defenderList = null;
				purchaseActive = false;
				if (blinkTimer == 0) {
					baseX = 2;
				} else
				if (blinkTimer == 1) {
					gridTop = 2;
				} else
				if (blinkTimer == 2) {
					baseY = 2;
				} else
				if (blinkTimer == 3) {
					// New actors are added only while the roster holds fewer than 16. If addObject
					// returns null, nothing is added but refreshRoster still runs. Example: if
					// random() returns 9 for both calls, setup receives (1, 8, 0).
					if (battleField.attrs[9] < 16) {
						Actor actor;
						actor = (Actor) addObject(new Actor());
						if (actor != null) {
							actor.setup(
								Platform.random() % 4,
								6 + Platform.random() % 7, 0);
							actor.setState(3);
							battleField.add(actor);
							// The per-kind count keyed by the actor's attrs[17] is raised along
							// with the add.
							battleField.setCount(actor.attrs[17],
								battleField
											.getCount(actor.attrs[17]) + 1);
						}
						refreshRoster();
					}
					cameraY = 0;
				} else
				if (blinkTimer == 4) {
					if (battleField.attrs[9] < 16) {
						Actor actor;
						actor = (Actor) addObject(new Actor());
						if (actor != null) {
							actor.setup(
								Platform.random() % 4,
								6 + Platform.random() % 7, 1);
							actor.setState(3);
							battleField.add(actor);
							battleField.setCount(actor.attrs[17],
								battleField
											.getCount(actor.attrs[17]) + 1);
						}
						refreshRoster();
					}
					expEarned = 0;
				} else
				if (blinkTimer == 5) {
					battleField.restore();
					battleField.setHealth(50);
					battleField.setSpirit(50);
					foodCount = 0;
				} else
				if (blinkTimer == 6) {
					// Clears effect time, level and type on every actor that isAffected reports.
					int j = battleField.attrs[9];
					for (int i = 0; i < j; i++) {
						Actor actor = battleField
								.get(i);
						if (actor.isAffected()) {
							actor.setEffectTime(0);
							actor
									.setEffectLevel(0);
							actor.setEffectType(0);
						}
					}
					fadeLevel = 0;
				}
				blinkTimer = -1;
				coinCount = 0;
				buyCount = 0;
				purcharse_req = false;
				computeChecksum();
				GameState.save();
				Platform.clearKeys();
				switchTo(3);
				return;
			}
			break;
		case 4:
			Platform.setSoftKey(1, null);
			Platform.setSoftKey(0, null);
			displayText
					= "\u25BD\u25BD\u25BD\u25BD \u25BD       \u53D1\u9001\u4E2D...";
			defenderList[0].setText(displayText, 0);
			// A result of -1 means no answer yet. A success raises sentCount and copies it to
			// coinCount, while a failure leads to phase 2. In both cases result is reset to -1 for
			// the next send.
			if (billing.result != -1) {
				if (billing.sentCount < billing.getTotalCount()
					&& billing.result == 0) {
					billing.sentCount++;
					coinCount = billing.sentCount;
					billing.result = -1;
					buyCount = 1;
				} else
				if (billing.sentCount < billing.getTotalCount()) {
					billing.result = -1;
					buyCount = 2;
				}
			}
			break;
		}
	}

	// Inserts a line marker after every 15 characters and at the end.
	public static String wrapText(String s) {
		String s1 = "\u25BD";
		String s2 = "";
		// Each time i reaches a multiple of 15, the chunk numbered j is appended with a marker.
		// Example: a 20-character string gets characters 0 to 14 plus a marker here, then the tail
		// 15 to 19 plus a marker below. s must be non-null.
		for (int i = 0, j = 0; i <= s.length(); i++) {
			if (i != 0 && (i % 15) == 0) {
				s2
						= (new StringBuffer(String.valueOf(s2)))
								.append(s.substring(j * 15,
								i))
								.append(s1)
								.toString();
				j++;
			}
		}
		// lines*15 is where the last full chunk ended, so this step appends the leftover tail and
		// a closing marker.
		int lines = s.length() / 15;
		s2
				= (new StringBuffer(String.valueOf(s2)))
						.append(s.substring(lines * 15,
				s.length()))
						.append(s1)
						.toString();
		return s2;
	}

	private static boolean isLevelDone() {
		return GameState.state == 7;
	}

	private static boolean isFieldEmpty() {
		// attrs[9] is the roster size, so this is true only when no actors remain.
		return battleField.attrs[9] == 0;
	}

	private void applyMoveStep() {
		// Work happens only when cursor is 0, 4 or 13. Any other value does nothing.
		if (cursor == 0) {
			int arEL = battleField.attrs[9];
			if (!GameState.escaping) {
				// The score sums STATE_COST for each actor whose attrs[24] lies in 0 to 4.
				// Example: actors with 0, 3 and 3 give 1+3+3 = 7. In escape mode every actor
				// counts 3 instead.
				int cAr = 0;
				for (int i = 0; i < STATE_COUNT; i++) {
					int typeCost = 0;
					for (int a = 0; a < arEL; a++) {
						final Actor actor = battleField.get(a);
						if (actor.attrs[24] == i) {
							typeCost += STATE_COST[i];
						}
					}
					cAr += typeCost;
				}
				GameState.setValue(cAr);
			} else {
				GameState.setValue(arEL * 3);
			}
			Platform.setTime(GameState.startTime);
			if (GameState.escaping) {
				// In escape mode every actor walks 200 units in the chosen direction. An unmatched
				// direction leaves the target unchanged.
				for (int i = 0; i < arEL; i++) {
					final Actor actor = battleField.get(i);
					final Point target = actor.getPosition();
					switch (direction) {
					default:
						break;
					case M_MOVE_U:
						target.y -= 200;
						break;
					case M_MOVE_D:
						target.y += 200;
						break;
					case M_MOVE_L:
						target.x -= 200;
						break;
					case M_MOVE_R:
						target.x += 200;
						break;
					}
					actor.resetPath();
					actor.moveTo(target.x, target.y,
							10 + Platform.random() % 4, 1, false);
				}
			} else {
				for (int i = 0; i < arEL; i++) {
					final Actor actor = battleField.get(i);
					final int type = actor.attrs[24];
					// STATE_ERROR actors stay put. Every other actor's target is offset by cos
					// times 320 and sin times 240 of its DIR_ANGLE, each shifted right by 8, so
					// attrs[24] must be 0 to 3 here.
					if (type != STATE_ERROR) {
						final Point target = actor.getPosition();
						actor.moveTo(target.x + (Platform.cos(DIR_ANGLE[type]) * 80 * 4 >> 8),
								target.y + (Platform.sin(DIR_ANGLE[type]) * 60 * 4 >> 8),
								10 + Platform.random() % 4, 1, false);
					}
				}
			}
			recordEventGroupB(3);
		} else
		if (cursor == 4) {
			Platform.setSoftKey(1, null);
			Platform.setSoftKey(0, null);
		} else
		if (cursor == 13) {
			GameState.panel.setPage(0);
			GameState.panel.setMode(1);
			hideScreen();
			hideSprites();
			battleField.release();
			switchTo(7);
		}
	}

	private void updateAttack() {
		// At cursor 0 the roster is activated and placed, and its value is the sum of CARRY_RES
		// over actor resource types. Example: three actors of type 0 and one of type 5 give 2*3 +
		// 10 = 16.
		if (cursor == 0) {
			GameState.startTime = Platform.getTime();
			battleField.setActive(1, true);
			battleField.setOrigin(120, 186);
			battleField.setFacing(battleField.getLeader() != null ? 1 : 0, 0);
			int t = 0;
			int arEL = battleField.attrs[9];
			for (int i = 0; i < 6; i++) {
				int a = 0;
				for (int j = 0; j < arEL; j++) {
					Actor actor = battleField.get(j);
					if (actor.getResourceType() == i) {
						a += CARRY_RES[i];
					}
				}
				t += a;
			}
			GameState.setValue(t);
			computeChecksum();
			System.gc();
			setViewOffset(battleField.getOffsetX(), 0);
			showScreen();
		} else
		if (cursor == 2) {
			battleField.arrange();
			int alEl = battleField.attrs[9];
			// This mirrors applyMoveStep. Each escaping actor is placed 200 units against the
			// direction and then sent to p1, which was read before the shift.
			if (GameState.escaping) {
				for (int j = 0; j < alEl; j++) {
					Actor actor = battleField.get(j);
					Point p1 = actor.getPosition();
					Point p2
							= actor.getPosition();
					switch (direction) {
					default:
						break;
					case M_MOVE_U:
						p2.y += 200;
						break;
					case M_MOVE_D:
						p2.y -= 200;
						break;
					case M_MOVE_L:
						p2.x += 200;
						break;
					case M_MOVE_R:
						p2.x -= 200;
						break;
					}
					actor.setPosition(p2);
					actor.moveTo(p1.x, p1.y,
							10 + Platform
									.random() % 4, 2, false);
				}
			} else {
				for (int i = 0; i < alEl; i++) {
					Actor actor = battleField.get(i);
					Point p = actor.getPosition();
					int c = actor.attrs[24];
					// Non-error actors are placed at the same diagonal offset that applyMoveStep
					// uses and walk back to p. Here moveTo gets 2, where leaving passes 1.
					if (c != STATE_ERROR) {
						actor.setPosition(p.x + (Platform.cos(DIR_ANGLE[c]) * 80 * 4 >> 8),
								p.y + (Platform.sin(DIR_ANGLE[c]) * 60 * 4 >> 8));
						actor.moveTo(p.x, p.y,
								10 + Platform.random() % 4, 2, false);
					}
				}
			}
			GameState.panel.setMode(0);
		} else
		if (cursor == 13) {
			GameState.escaping = false;
			layoutSprites();
			if (battleField.attrs[9] == 0) {
				switchTo(3);
			} else {
				switchTo(2);
			}
		}
	}

}
