import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;

import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

import org.junit.Test;
import org.microemu.MIDletBridge;

/**
 * The SMS purchase behind the trial gate (grid event 18). Each game runs in a JVM of its own
 * (ContinueIT.runChild), where the game reads its /dcn.bin from the class path.
 */
public class PurchaseTest {
    @Test
    public void anUnpaidPurchaseOffersRetryAndCancelAndGrantsNothing() throws Exception {
        ContinueIT.runChild(PurchaseTest.class, "unpaid", Files.createTempDirectory("unpaid").toFile());
    }

    @Test
    public void aPaidPurchaseAppliesTheOfferAndSavesIt() throws Exception {
        ContinueIT.runChild(PurchaseTest.class, "paid", Files.createTempDirectory("paid").toFile());
    }

    @Test
    public void theGateHoldsAfterASaveAndARestart() throws Exception {
        File home = Files.createTempDirectory("gate").toFile();
        ContinueIT.runChild(PurchaseTest.class, "gateThenQuit", home);
        ContinueIT.runChild(PurchaseTest.class, "gateAfterRestart", home);
    }

    static void unpaid() {
        GameHarness.start();
        reachGate();
        // Migrate leads to the prompt: the offer's text and price, 点播 and 返回.
        GameHarness.press(GameHarness.RIGHT_SOFT);
        waitForState(32);
        assertEquals("点播", GameHarness.label(0));
        assertEquals("返回", GameHarness.label(1));
        BattleScene scene = GameHarness.scene();
        SmsSender billing = (SmsSender) GameHarness.field(scene, "billing");
        String page = ((String) GameHarness.field(scene, "displayText")).replace("▽", "");
        int price = billing.payInfo.getChannelType();
        assertTrue(page, page.startsWith(((String[]) GameHarness.field(scene, "messageTexts"))[0]));
        assertTrue(page, page.contains("信息费" + price + "元/条，共" + billing.getTotalCount() + "条，合计"
                + price * billing.payInfo.getQuantity() + "元"));
        GameHarness.press(GameHarness.RIGHT_SOFT);
        waitForState(3);

        // Depart leads there too; 点播 turns to the second page and confirms there.
        toPurchase();
        billing = (SmsSender) GameHarness.field(GameHarness.scene(), "billing");
        GameHarness.press(GameHarness.LEFT_SOFT);
        waitForLabels("确定", "返回");
        assertEquals("发送第1条信息失败,\n需要重新发送么?", billing.statusText);
        assertEquals(0, billing.sendMode);
        // 确定 tries again from the prompt; the second send fails the same way.
        GameHarness.press(GameHarness.LEFT_SOFT);
        waitForLabels("点播", "返回");
        GameHarness.press(GameHarness.LEFT_SOFT);
        waitForLabels("确定", "返回");
        // 返回 cancels: nothing is granted, and depart still leads to the prompt.
        GameHarness.press(GameHarness.RIGHT_SOFT);
        waitForState(3);
        assertEquals(1, BattleScene.baseX);
        GameHarness.press(GameHarness.LEFT_SOFT);
        waitForState(32);
        GameHarness.assertClean();
    }

    static void paid() throws Exception {
        GameHarness.start();
        SmsStandIn.install();
        reachGate();
        toPurchase();
        SmsSender billing = (SmsSender) GameHarness.field(GameHarness.scene(), "billing");
        // One 点播 a message, until the dialog tells of success (确定 with no 返回).
        for (int i = 0; i < 10 && !succeeded(); i++) {
            GameHarness.waitUntil(() -> "点播".equals(GameHarness.label(0)) || succeeded(), 5000);
            if (!succeeded()) {
                GameHarness.press(GameHarness.LEFT_SOFT);
            }
        }
        waitForLabels("确定", "");
        assertEquals("messages sent", billing.getTotalCount(), SmsStandIn.sent.size());
        assertEquals("messages counted", billing.getTotalCount(), billing.sendMode);
        GameHarness.press(GameHarness.LEFT_SOFT);
        waitForState(3);
        assertEquals("the offer applies", 2, BattleScene.baseX);
        byte[] record = RecordStore.openRecordStore("save", false).getRecord(1);
        assertEquals("the save's header keeps the purchase", 2, (record[0] & 255) << 24 | (record[1] & 255) << 16 | (record[2] & 255) << 8 | record[3] & 255);
        // The gate is open: depart starts the turn.
        GameHarness.press(GameHarness.LEFT_SOFT);
        GameHarness.waitUntil(() -> GameHarness.scene().getState() != 3, 5000);
        assertEquals(8, GameHarness.scene().getState());
        GameHarness.assertClean();
    }

    static void gateThenQuit() throws Exception {
        GameHarness.start("file");
        reachGate();
        MIDletBridge.getMIDletAccess((MIDlet) GameScreen2.midlet).destroyApp(true);
        GameHarness.assertClean();
    }

    static void gateAfterRestart() {
        GameHarness.start("file");
        assertEquals(1, BattleScene.baseX);
        ContinueIT.toMap();
        GameHarness.press(GameHarness.LEFT_SOFT);
        waitForState(32);
        waitForLabels("点播", "返回");
        GameHarness.assertClean();
    }

    /**
     * Grid event 18 sets the gate when the map comes up after it. Keys reach it only late in a
     * game, so the test leaves the event as a turn would and lets the map take it.
     */
    static void reachGate() {
        ContinueIT.toMap();
        assertEquals(0, BattleScene.baseX);
        GameScreen3.selectedTech = 18;
        GameHarness.press(GameHarness.FIRE);
        GameHarness.press(GameHarness.RIGHT_SOFT);
        GameHarness.waitUntil(() -> BattleScene.baseX == 1 && GameHarness.scene().getState() == 3, 5000);
    }

    /** Depart, then 点播 on both pages of the prompt: the purchase dialog waits for 点播. */
    static void toPurchase() {
        GameHarness.press(GameHarness.LEFT_SOFT);
        waitForState(32);
        GameHarness.press(GameHarness.LEFT_SOFT);
        GameHarness.press(GameHarness.LEFT_SOFT);
        waitForState(33);
        waitForLabels("点播", "返回");
    }

    static void waitForState(int state) {
        GameHarness.waitUntil(() -> GameHarness.scene().getState() == state, 5000);
    }

    static void waitForLabels(String left, String right) {
        GameHarness.waitUntil(() -> left.equals(GameHarness.label(0)) && right.equals(GameHarness.label(1)), 5000);
    }

    private static boolean succeeded() {
        return "确定".equals(GameHarness.label(0)) && "".equals(GameHarness.label(1));
    }
}
