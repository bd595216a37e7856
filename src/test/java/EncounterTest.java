import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;


import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * What the rules reach during a turn beyond its routine events, on one new game: the hunt
 * (state 9), the food items of a gathering (state 10), a meeting with another tribe (states 18,
 * 21, 19) and battles with one (state 20). Each test starts on the map, departs with 出发 or
 * moves with 迁徙, presses FIRE at a player's pace through the turn and ends on the map again.
 *
 * Members get their jobs in the clan list's panel (MapScreensTest); here a member is put on a job
 * directly, as the panel does (setPhase). Rival tribes first appear in the twentieth year, so a
 * rival is put on a neighbouring cell the way the board's turn places one (a mark slot), and the
 * tribe walks onto it. GameState.startTime seeds each turn's random numbers (state 8).
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class EncounterTest {
    /**
     * A screen of the test's own that the engine ticks right after the scene every frame, on the
     * game's thread, so that watch sees each state the scene leaves behind.
     */
    static final class Probe extends Screen {
        static volatile Runnable watch;

        @Override
        public boolean activate() {
            setPriority(4096);
            return true;
        }

        @Override
        public void tick() {
            Runnable w = watch;
            if (w != null) {
                w.run();
            }
        }
    }

    @BeforeClass
    public static void reachTheMap() {
        GameHarness.start();
        GameScreen2.addScreen(new Probe());
        assertNotNull(GameHarness.screen(Probe.class));
        GameHarness.toTheMap();
        GameHarness.waitFrames(10);
    }

    /** A test that failed mid-turn leaves the next one on the map. */
    @org.junit.Before
    public void backOnTheMap() {
        if (GameHarness.scene().getState() != 3) {
            fireUntil(() -> GameHarness.scene().getState() == 3, () -> {
            }, 40);
        }
    }

    static Squad tribe() {
        return (Squad) GameHarness.read(BattleScene.class, "tribe");
    }

    static Squad rival() {
        return (Squad) GameHarness.read(BattleScene.class, "rivalTribe");
    }

    static int sub() {
        return (Integer) GameHarness.read(BattleScene.class, "state");
    }

    /**
     * The scene is in the state, past its setup (which sets the shared sub-state), and in the
     * sub-state.
     */
    static boolean at(int state, int sub) {
        BattleScene scene = GameHarness.scene();
        boolean setUp = (Boolean) GameHarness.read(BattleScene.class, state == 9 ? "huntRunning" : "initialized");
        return scene != null && scene.getState() == state && setUp && sub() == sub;
    }

    static int food(Squad squad) {
        return squad.sumFood();
    }


    /**
     * Presses FIRE about once a second while the condition does not hold, calling watch between
     * presses; the report of the turn needs that pace (see TurnTest).
     */
    static void fireUntil(GameHarness.Condition condition, Runnable watch) {
        fireUntil(condition, watch, 150);
    }

    static void fireUntil(GameHarness.Condition condition, Runnable watch, int tries) {
        for (int i = 0; i < tries; i++) {
            watch.run();
            if (condition.holds()) {
                return;
            }
            GameHarness.press(GameHarness.FIRE);
            for (int f = 0; f < 6; f++) {
                GameHarness.waitFrames(1);
                watch.run();
                if (condition.holds()) {
                    return;
                }
            }
        }
        throw new AssertionError("still waiting; output:\n" + GameHarness.output);
    }

    static void fireUntil(GameHarness.Condition condition) {
        fireUntil(condition, () -> {
        });
    }

    /**
     * Presses FIRE until the scene is in the given state and sub-state, then lets that sub-state
     * (one that waits for a key) run five frames, past the setup of its first frames. A battle
     * where a meeting was expected, or the other way round, fails at once.
     */
    static void reach(int state, int sub) {
        int other = state == 20 ? 21 : state == 21 ? 20 : -1;
        fireUntil(() -> at(state, sub) || GameHarness.scene().getState() == other);
        assertEquals(state, GameHarness.scene().getState());
        GameHarness.waitFrames(5);
        assertEquals(sub, sub());
    }

    static void finishTurn() {
        fireUntil(() -> GameHarness.scene().getState() == 3);
        GameHarness.waitFrames(10);
    }

    /**
     * Puts a rival tribe on an enterable neighbour of the tribe's cell and walks there through the
     * migration map (迁徙, a direction, FIRE), which runs the turn up to the encounter.
     */
    static void walkOntoARival() {
        PuzzleBoard board = (PuzzleBoard) GameHarness.read(BattleScene.class, "board");
        int[][] steps = { { 0, -1 }, { -1, 0 }, { 1, 0 }, { 0, 1 } };
        int[] keys = { GameHarness.UP, GameHarness.LEFT, GameHarness.RIGHT, GameHarness.DOWN };
        int d = 0;
        Unit cell = null;
        for (; d < 4; d++) {
            cell = board.getCell(GameState.tribePosition.x + steps[d][0], GameState.tribePosition.y + steps[d][1]);
            if (cell.getTerrain() != 7 && cell.data[10] != 1) {
                break;
            }
        }
        assertTrue("an enterable neighbour", d < 4);
        board.data[10] = 1;
        board.data[15] = (GameState.tribePosition.x + steps[d][0] + 9) % 9;
        board.data[20] = (GameState.tribePosition.y + steps[d][1] + 10) % 10;
        cell.setStat(0, 1);

        GameHarness.press(GameHarness.RIGHT_SOFT);
        GameHarness.pressUntil(GameHarness.FIRE, () -> at(6, 2), 10);
        GameHarness.press(keys[d]);
        GameHarness.press(GameHarness.FIRE);
        GameHarness.waitUntil(() -> GameHarness.scene().getState() != 6, 10000);
    }

    @Test
    public void a_huntRaidsTheTargetGroupsRoundByRoundThenPaysAndGoesOnWithTheTurn() {
        Squad tribe = tribe();
        int members = tribe.data[9];
        java.util.List<Creature> hunters = new java.util.ArrayList<>();
        java.util.List<Integer> battles = new java.util.ArrayList<>();
        for (int i = 0; i < members; i++) {
            Creature c = tribe.getUnit(i);
            if (c.canPerform(0)) {
                c.setPhase(0);
                // strong and quick, so that they take prey
                c.setPower(99);
                c.setSpeed(99);
                hunters.add(c);
                battles.add(c.data[45]);
            }
        }
        assertTrue("members who may hunt", hunters.size() > 0);
        // Game on the tribe's cell: four of each kind the hunt raises groups from.
        Unit cell = tribe.getCell();
        int[] prey = new int[8];
        for (int t = 1; t < 8; t++) {
            cell.data[28 + t] = 4;
            cell.data[19 + t] = 4;
            prey[t] = 4;
        }
        // Stone: each attack may use one as a supply; without any the hunters rarely hit.
        tribe.data[41] = 200;
        GameState.startTime = 2;

        // Watched from the game's own thread, tick by tick: the rounds (each opens the target
        // choice again), the results (shown on the frame the gold is paid) and the tribe as the
        // hunt hands over to the turn.
        int[] rounds = new int[1];
        boolean[] laidOut = { true };
        int[] paid = new int[1];
        int[] used = new int[1];
        int[] gold = new int[1];
        int[] score = new int[2];
        int[] dead = new int[8];
        int[][] after = new int[1][];
        int[] last = { -1, -1 };
        Probe.watch = () -> {
            int state = GameHarness.scene().getState();
            boolean hunting = state == 9 && (Boolean) GameHarness.read(BattleScene.class, "huntRunning");
            if (hunting && sub() == 2 && last[1] != 2) {
                rounds[0]++;
                int left = (Integer) GameHarness.read(BattleScene.class, "groupCount");
                CircularMenu[] groups = (CircularMenu[]) GameHarness.read(BattleScene.class, "groups");
                for (int g = 0; g < left; g++) {
                    laidOut[0] &= GameHarness.field(groups[g], "endPoint") != null;
                }
                if (rounds[0] == 1) {
                    score[0] = GameState.score;
                }
            }
            if (hunting && sub() == 10 && (Integer) GameHarness.read(BattleScene.class, "stateTick") == 3) {
                paid[0] = (Integer) GameHarness.read(BattleScene.class, "lootValue");
                used[0] = (Integer) GameHarness.read(BattleScene.class, "suppliesUsed");
                int[] killed = (int[]) GameHarness.read(BattleScene.class, "killsByType");
                int[] perKill = (int[]) GameHarness.read(BattleScene.class, "scorePerKill");
                for (int t = 0; t < 8; t++) {
                    gold[0] += killed[t] * perKill[t];
                }
                Gauge[] targets = (Gauge[]) GameHarness.read(BattleScene.class, "targets");
                for (int b = 0; b < (Integer) GameHarness.read(BattleScene.class, "targetCount"); b++) {
                    if (targets[b].data[14] == 0) {
                        dead[targets[b].getType()]++;
                    }
                }
                score[1] = GameState.score;
            }
            if (last[0] == 9 && state != 9) {
                after[0] = new int[9 + 2 * hunters.size()];
                after[0][0] = tribe.data[9];
                after[0][1] = tribe.data[41];
                for (int t = 1; t < 8; t++) {
                    after[0][1 + t] = cell.getStat(t);
                }
                for (int i = 0; i < hunters.size(); i++) {
                    after[0][9 + 2 * i] = hunters.get(i).data[29];
                    after[0][10 + 2 * i] = hunters.get(i).data[45];
                }
            }
            last[0] = state;
            last[1] = sub();
        };

        GameHarness.press(GameHarness.LEFT_SOFT);
        reach(9, 2);
        assertEquals("中止", GameHarness.label(0));
        int groupsAtStart = (Integer) GameHarness.read(BattleScene.class, "groupCount");
        assertTrue("several target groups: " + groupsAtStart, groupsAtStart >= 2);
        int stone = tribe.data[41];

        // FIRE attacks the chosen group; after each round the groups left come back for the next
        // choice, until none is left, every hunter is down or the gauge is full.
        fireUntil(() -> after[0] != null);
        Probe.watch = null;
        assertTrue("a second round: " + rounds[0], rounds[0] >= 2);
        assertTrue("the groups left are laid out again", laidOut[0]);
        assertTrue("prey was taken: " + paid[0] + " " + java.util.Arrays.toString(dead), paid[0] > 0);
        assertEquals("the gold is paid as the results show", score[0] + gold[0], score[1]);

        // The hunters are back in the tribe, each a battle older; the loot is the tribe's, less
        // the supplies used; each prey taken leaves the cell.
        assertEquals(members, after[0][0]);
        for (int i = 0; i < hunters.size(); i++) {
            assertEquals(tribe.data[1], after[0][9 + 2 * i]);
            assertEquals(battles.get(i) + 1, after[0][10 + 2 * i]);
        }
        assertEquals(Math.min(999, stone - used[0] + paid[0]), after[0][1]);
        for (int t = 1; t < 8; t++) {
            assertEquals("prey of kind " + t, prey[t] - dead[t], after[0][1 + t]);
        }
        finishTurn();
        GameHarness.assertClean();
    }

    @Test
    public void b_gatheringShowsTheFoodItemsTheGatherersWalkToAndAddsThem() {
        Squad tribe = tribe();
        int gatherers = 0;
        for (int i = 0; i < tribe.data[9]; i++) {
            Creature c = tribe.getUnit(i);
            if (c.canPerform(1)) {
                c.setPhase(1);
                gatherers++;
            }
        }
        assertTrue(gatherers > 0);
        // food enough on the cell for every item
        tribe.getCell().data[18] = 40;

        GameHarness.press(GameHarness.LEFT_SOFT);
        fireUntil(() -> GameHarness.scene().getState() == 10);
        GameHarness.waitUntil(() -> sub() == 3, 10000);
        int items = (Integer) GameHarness.read(BattleScene.class, "foodItems");
        int gathered = (Integer) GameHarness.read(BattleScene.class, "foodGathered");
        assertTrue(items > 0);
        int shown = 0;
        Screen[] screens = (Screen[]) GameHarness.read(GameScreen2.class, "screens");
        for (Screen s : screens) {
            if (s instanceof Spawn && s.isAlive()) {
                shown++;
                Sprite icon = ((Sprite[]) GameHarness.field(s, "sprites"))[0];
                assertTrue("the item is drawn", icon.isVisible());
                Point p = ((Spawn) s).getPosition();
                int dx = p.x - 160;
                int dy = p.y - 140;
                assertTrue("scattered around the middle: " + p.x + "," + p.y, dx * dx + dy * dy <= 81 * 81);
            }
        }
        assertEquals("one item a unit of food", items, shown);
        int food = food(tribe);
        int[] after = { -1 };
        Probe.watch = () -> {
            if (GameHarness.scene().getState() != 10) {
                after[0] = food(tribe);
            }
        };
        fireUntil(() -> after[0] >= 0);
        Probe.watch = null;
        assertEquals(Math.min(999, food + gathered), after[0]);
        GameHarness.waitFrames(2);
        assertNull("the items go with the event", GameHarness.screen(Spawn.class));
        finishTurn();
        GameHarness.assertClean();
    }

    @Test
    public void c_meetingWithAnotherTribeRunsBothSidesChoicesAndTheExchange() {
        Squad tribe = tribe();
        // A meeting needs the tribe's flag 13 and a chief of standing (data[36]); otherwise the
        // rival is fought (see the battles below).
        tribe.data[11] |= 1 << 13;
        tribe.findLeader().data[36] = 95;
        GameState.startTime = 5;
        walkOntoARival();

        reach(21, 3);
        ChoiceSprite[] sides = (ChoiceSprite[]) GameHarness.read(BattleScene.class, "buttons");
        // The tribe walked in, so it proposes: first what it gives, a male member here...
        assertEquals("中止", GameHarness.label(0));
        GameHarness.press(GameHarness.RIGHT);
        GameHarness.press(GameHarness.RIGHT);
        assertEquals(2, sides[0].getSelection());
        GameHarness.press(GameHarness.FIRE);
        reach(21, 4);
        // ...then what it asks for, 20 food; 返回 would go back to the first choice.
        assertEquals("返回", GameHarness.label(1));
        for (int i = 0; i < 4 && sides[1].getSelection() != 0; i++) {
            GameHarness.press(GameHarness.LEFT);
        }
        assertEquals(0, sides[1].getSelection());
        GameHarness.press(GameHarness.FIRE);
        reach(21, 5);
        assertEquals("是", GameHarness.label(0));
        assertEquals("否", GameHarness.label(1));
        int members = tribe.data[9];
        int food = food(tribe);
        int rivalFood = food(rival());
        int rivalMembers = rival().data[9];

        // 是: the rival agrees, and the member to give is picked from the tribe's males.
        GameHarness.press(GameHarness.LEFT_SOFT);
        GameHarness.waitUntil(() -> GameHarness.screen(ItemSelector.class) != null, 10000);
        assertEquals(6, sub());
        for (int i = 0; i < 8 && sub() == 6; i++) {
            GameHarness.press(GameHarness.FIRE);
            if (sub() == 6) {
                GameHarness.press(GameHarness.RIGHT);
            }
        }
        Creature given = ((Creature[]) GameHarness.read(BattleScene.class, "givenMembers"))[0];
        assertEquals("a male", 0, given.data[17]);
        assertTrue("not the chief", given.data[23] != 1);
        GameHarness.waitUntil(() -> sub() >= 8, 10000);
        assertEquals(members - 1, tribe.data[9]);
        assertEquals(rivalMembers + 1, rival().data[9]);
        assertEquals(rival().data[1], given.data[29]);
        assertEquals(Math.min(999, food + 20), food(tribe));
        assertEquals(rivalFood - 20, food(rival()));

        // The summary closes with FIRE; the rival leaves the cell with its new member.
        Unit cell = tribe.getCell();
        fireUntil(() -> GameHarness.scene().getState() != 21 && GameHarness.scene().getState() != 19);
        assertEquals(0, cell.getStat(0));
        assertTrue(given.isRemoved(0));
        finishTurn();
        GameHarness.assertClean();
    }

    /**
     * Runs a battle with a rival on a neighbouring cell up to its spoils message and returns {food,
     * stone, rival food} as they were when the battle began, then as the spoils left them.
     * injuries keeps each member's injuries (data[41]) from the start.
     */
    static int[][] battle(java.util.Map<Creature, Integer> injuries) {
        Squad tribe = tribe();
        tribe.data[11] &= ~(1 << 13);
        walkOntoARival();
        int[][] seen = new int[2][];
        fireUntil(() -> at(20, 5) || GameHarness.scene().getState() == 21, () -> {
            if (seen[0] == null && at(20, 1)) {
                seen[0] = new int[] { food(tribe), tribe.data[41], food(rival()) };
                for (Squad side : new Squad[] { tribe, rival() }) {
                    for (int i = 0; i < side.data[9]; i++) {
                        injuries.put(side.getUnit(i), side.getUnit(i).data[41]);
                    }
                }
            }
        });
        assertEquals("a battle", 20, GameHarness.scene().getState());
        GameHarness.waitFrames(3);
        assertNotNull(seen[0]);
        seen[1] = new int[] { food(tribe), tribe.data[41], food(rival()) };
        return seen;
    }

    /** The battle's losers are distinct members of the given side, each hurt once more (up to 4). */
    static void assertHurt(Squad side, java.util.Map<Creature, Integer> injuries) {
        int losers = (Integer) GameHarness.read(BattleScene.class, "injuredCount");
        assertEquals(Math.min(3, side.data[9]), losers);
        Creature[] hurt = (Creature[]) GameHarness.read(BattleScene.class, "injured");
        for (int i = 0; i < losers; i++) {
            assertEquals(side.data[1], hurt[i].data[29]);
            for (int j = 0; j < i; j++) {
                assertTrue(hurt[i] != hurt[j]);
            }
            int before = injuries.get(hurt[i]);
            assertTrue("hurt: " + before + " -> " + hurt[i].data[41], hurt[i].data[41] > before || hurt[i].data[41] == 4);
        }
    }

    @Test
    public void d_battleWithARivalThatStrikesFirstInjuresTheTribeAndTakesItsFood() {
        Squad tribe = tribe();
        // A tribe with less stone than the rival has members cannot take the initiative.
        tribe.data[41] = 0;
        java.util.Map<Creature, Integer> injuries = new java.util.HashMap<>();
        int[][] seen = battle(injuries);
        int rivals = rival().data[9];
        assertEquals("the rival strikes", 1, (int) (Integer) GameHarness.read(BattleScene.class, "firstStriker"));
        assertHurt(tribe, injuries);
        assertEquals(seen[0][0] - Math.min(3 * rivals, seen[0][0]), seen[1][0]);
        assertEquals("no stone to lose", 0, seen[1][1]);

        Unit cell = tribe.getCell();
        fireUntil(() -> GameHarness.scene().getState() != 20 && GameHarness.scene().getState() != 19);
        assertEquals("the rival has gone", 0, cell.getStat(0));
        finishTurn();
        GameHarness.assertClean();
    }

    @Test
    public void e_aTribeWithStoneAndStrongerFightersStrikesFirstAndTakesTheSpoils() {
        Squad tribe = tribe();
        tribe.data[41] = 999;
        for (int i = 0; i < tribe.data[9]; i++) {
            tribe.getUnit(i).setPower(99);
            tribe.getUnit(i).setSpeed(99);
            tribe.getUnit(i).setDodge(0);
        }
        java.util.Map<Creature, Integer> injuries = new java.util.HashMap<>();
        int[][] seen = battle(injuries);
        assertEquals("the tribe strikes", 0, (int) (Integer) GameHarness.read(BattleScene.class, "firstStriker"));
        assertHurt(rival(), injuries);
        int spoils = Math.min(3 * tribe.data[9], seen[0][2]);
        assertEquals(Math.min(999, seen[0][0] + spoils), seen[1][0]);
        assertEquals("the raid costs stone", 999 - spoils / 2, seen[1][1]);
        finishTurn();
        GameHarness.assertClean();
    }
}
