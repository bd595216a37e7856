import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The tribe's rules as a turn runs them (Creature, Squad, Unit and PuzzleBoard in next month,
 * state 16; deaths in state 24; births in state 14; the report GameScreen3 in state 12). One game
 * for the class. A test writes the game data a few turns of play would take to reach, on the map
 * between turns, then lets a turn run.
 */
public class TribeRulesTest {
    @BeforeClass
    public static void startOnTheMap() {
        GameHarness.start();
        GameHarness.toTheMap();
    }

    /** Fresh food for everyone, so no test starves the members another one needs. */
    @Before
    public void onTheMapWithFood() {
        assertEquals(3, GameHarness.scene().getState());
        tribe().data[31] = 60;
    }

    static Squad tribe() {
        return TurnTest.tribe();
    }

    static PuzzleBoard board() {
        return TurnTest.board();
    }

    /**
     * Departs and plays the turn to the map. The tribe's cell is emptied of game first, so the
     * turn holds no hunt (another job's screen, and many random draws), and calmed as the
     * blessing event calms it: no condition now, and none drawn in this next month (Unit.onTurnEnd
     * runs before Squad.onTurnEnd), so no disaster changes the members' values.
     */
    static void playTurn() {
        Unit home = tribe().getCell();
        for (int slot = 19; slot <= 26; slot++) {
            home.data[slot] = 0;
        }
        home.resetAction(0);
        home.clearTimer(0);
        home.startCooldown(3);
        GameHarness.press(GameHarness.LEFT_SOFT);
        TurnTest.finishTurn();
    }

    static boolean inTribe(Creature member) {
        for (int i = 0; i < tribe().data[9]; i++) {
            if (tribe().getUnit(i) == member) {
                return true;
            }
        }
        return false;
    }

    /**
     * Ends the other members' waits for a child (pairings of earlier turns), so that the turn's
     * count of members is exact.
     */
    static void noOtherBirths(Creature mother) {
        for (int i = 0; i < tribe().data[9]; i++) {
            if (tribe().getUnit(i) != mother && tribe().getUnit(i).data[17] == 1) {
                tribe().getUnit(i).data[22] = 0;
            }
        }
    }

    /** A member other than the chief whose sex the tribe keeps after losing it. */
    static Creature spareMember() {
        Squad tribe = tribe();
        for (int i = 0; i < tribe.data[9]; i++) {
            Creature member = tribe.getUnit(i);
            if (member.data[23] != 1 && tribe.countBySex(member.data[17]) >= 2) {
                return member;
            }
        }
        throw new AssertionError("no spare member");
    }

    @Test
    public void membersAgeInTheirBirthMonthGrowWithTheTurnsAndDieOfOldAge() {
        int next = (board().data[5] + 1) % 4;
        Creature chief = tribe().findLeader();
        Creature old = spareMember();
        // The chief is not born in the coming month; old is, and reaches its life limit then.
        chief.data[21] = (next + 1) % 4;
        int chiefAge = chief.data[18];
        old.data[21] = next;
        old.data[18] = old.data[19] - 1;
        old.data[42] = 0;
        // the report's eighth turn for the chief: +1 speed, and (every fourth) +1 limit and weight
        chief.data[42] = 7;
        chief.setSpeed(50);
        chief.setLifespan(30);
        noOtherBirths(null);
        int speed = chief.getSpeed();
        int limit = chief.data[19];
        int weight = chief.data[36];
        int members = tribe().data[9];
        int oldAgeDeaths = tribe().getDeaths(4);

        playTurn();

        assertEquals("not its month", chiefAge, chief.data[18]);
        assertEquals(8, chief.data[42]);
        assertEquals(speed + 1, chief.getSpeed());
        assertEquals(limit + 1, chief.data[19]);
        assertEquals(weight + 1, chief.data[36]);
        assertEquals("died of old age", 4, old.getDeathCause());
        assertTrue(!inTribe(old));
        assertEquals(members - 1, tribe().data[9]);
        assertEquals(oldAgeDeaths + 1, tribe().getDeaths(4));
        GameHarness.assertClean();
    }

    @Test
    public void aPairedMotherGivesBirthAfterHerWait() {
        Creature mother = null;
        Creature father = null;
        for (int i = 0; i < tribe().data[9]; i++) {
            Creature member = tribe().getUnit(i);
            if (member.getStage() >= 2 && member.getStage() <= 4) {
                if (member.data[17] == 1 && mother == null) {
                    mother = member;
                } else if (member.data[17] == 0 && father == null) {
                    father = member;
                }
            }
        }
        assertNotNull(mother);
        assertNotNull(father);
        // the report pairs them, and the pairing event (state 13) makes her expect
        mother.setPartner(father);
        father.setPartner(mother);
        mother.breed();
        assertEquals(1, mother.data[22]);
        int sex = mother.data[51];
        int limit = mother.data[50];
        // each next month counts her wait up by one; the child comes at 4 (three turns skipped here)
        mother.data[22] = 4;
        noOtherBirths(mother);
        int members = tribe().data[9];
        int ofSex = tribe().getStat(sex);
        java.util.List<Creature> before = new java.util.ArrayList<>();
        for (int i = 0; i < members; i++) {
            before.add(tribe().getUnit(i));
        }

        playTurn();

        assertEquals(members + 1, tribe().data[9]);
        // the new member: a pairing in an earlier turn's report may have given her a child already
        Creature child = null;
        for (int i = 0; i < tribe().data[9]; i++) {
            Creature member = tribe().getUnit(i);
            if (member.data[26] == mother.data[1] && !before.contains(member)) {
                child = member;
            }
        }
        assertNotNull("a child of hers in the tribe", child);
        assertEquals(0, child.data[18]);
        assertEquals(0, child.getStage());
        assertEquals(sex, child.data[17]);
        assertEquals(limit, child.data[19]);
        assertEquals("her wait is over", 0, mother.data[22]);
        assertEquals(ofSex + 1, tribe().getStat(sex));
        GameHarness.assertClean();
    }

    @Test
    public void foodIsEatenOldestFirstAndSpoilsAfterFiveMonths() {
        Squad tribe = tribe();
        // A stance of 3 on the tribe's cell keeps the report from finding food (phase 6) this turn.
        tribe.getCell().data[7] = 3;
        Creature hungry = tribe.getUnit(tribe.data[9] - 1);
        hungry.data[40] = 2;
        int members = tribe.data[9];
        noOtherBirths(null);
        for (int slot = 31; slot <= 39; slot++) {
            tribe.data[slot] = 0;
        }
        // Food gathered 4 months ago: each member eats 1, the hungry one 1 + 2; 10 are left to
        // spoil as the stock ages a month.
        tribe.data[35] = members + 2 + 10;
        tribe.data[31] = 7;
        int spoiledBefore = tribe.data[76];

        playTurn();

        assertEquals(10, tribe.data[40]);
        assertEquals(spoiledBefore + 10, tribe.data[76]);
        assertEquals("fresh food a month older", 7, tribe.data[32]);
        assertEquals(7, tribe.sumFood());
        assertEquals("the HUD's count", 7, GameState.foodCount);
        for (int i = 0; i < tribe.data[9]; i++) {
            assertEquals("fed", 0, tribe.getUnit(i).data[40]);
        }

        // no food at all: everyone goes a step hungrier
        tribe.getCell().data[7] = 3;
        for (int slot = 31; slot <= 39; slot++) {
            tribe.data[slot] = 0;
        }

        playTurn();

        for (int i = 0; i < tribe.data[9]; i++) {
            assertEquals(1, tribe.getUnit(i).data[40]);
        }
        GameHarness.assertClean();
    }

    @Test
    public void cellsChangeWithTheSeasonsAndRegrow() {
        // Set the calendar to month 0 so that three turns give months 1, 2 and 3.
        board().data[5] = 0;
        int[] warm = { 4, 8 };
        int[] cold = { -10, -8 };
        int[][] expected = { warm, { 0, 0 }, cold };
        for (int month = 1; month <= 3; month++) {
            int[][] before = new int[90][];
            for (int i = 0; i < 90; i++) {
                before[i] = board().getCell(i % 9, i / 9).data.clone();
            }
            playTurn();
            assertEquals(month, board().data[5]);
            Unit home = tribe().getCell();
            int checked = 0;
            for (int i = 0; i < 90; i++) {
                Unit cell = board().getCell(i % 9, i / 9);
                // cells with a condition, a stance or a threat follow other rules
                if (cell == home || cell.data[7] != 0 || cell.data[10] != 0 || cell.getStat(0) != 0
                        || board().data[6] != 0) {
                    continue;
                }
                int shift = cell.data[9] - cell.data[8];
                assertTrue("month " + month + " shifts " + shift,
                        shift >= expected[month - 1][0] && shift <= expected[month - 1][1]);
                if (month == 2 && cell.getTerrain() != 7) {
                    // the second month regrows game: +1, +2 x5, +1, and the cell's stock by 2
                    int[] growth = { 0, 1, 2, 2, 2, 2, 2, 1 };
                    for (int kind = 1; kind < 8; kind++) {
                        int grown = Math.min(before[i][19 + kind] + growth[kind], cell.getMaxStat(kind));
                        assertEquals(Math.max(grown, 0), cell.getStat(kind));
                    }
                    assertEquals(Math.min(before[i][18] + 2, cell.getMaxHp()), cell.data[18]);
                }
                checked++;
            }
            assertTrue(checked > 40);
        }
        GameHarness.assertClean();
    }
}
