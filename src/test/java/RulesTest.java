import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The rules the game rests on, checked one by one on the real classes while the MIDlet waits at
 * its language list.
 */
public class RulesTest {

    @BeforeClass
    public static void boot() {
        Emu.start();
        // Every test assumes the MIDlet has reached screen 4 and is waiting there.
        Emu.waitScreen(4);
    }

    @Test
    public void packsAndTexts() {
        // Tables skip comment lines; numbers may be negative.
        GloftMMN.openPack("/20");
        byte[][] prices = GloftMMN.readByteTable(2);
        assertEquals(2, prices.length);
        assertEquals(44, prices[0].length);
        short[] offers = GloftMMN.readShorts(5);
        // Shorts come in records of 17, and index 6 falls in the first record.
        assertEquals(0, offers.length % 17);
        assertEquals(-1, offers[3 + 3]);
        assertNull(GloftMMN.readEntry(99));
        GloftMMN.closePack();
        // A second close with no pack open must not throw.
        GloftMMN.closePack();
        // A missing text is null; a language without its own set reads the English one.
        GameCanvas.menuCursor = 4;
        GloftMMN.loadTexts("/3", 0);
        assertEquals("Back", GloftMMN.getText(0));
        assertNull(GloftMMN.getText(435));
        GloftMMN.loadTexts("/3", 1);
        assertEquals("Gioca", GloftMMN.getText(5));
        GameCanvas.menuCursor = 0;
        GloftMMN.loadTexts("/3", 3);
    }

    @Test
    public void keysAndRandomNumbers() {
        int[][] map = {{-6, 14}, {-21, 14}, {-7, 13}, {53, 5}, {-5, 5}, {35, 12}, {42, 11}, {48, 6}, {57, 10}};
        for (int k = 0; k < map.length; k++) {
            GloftMMN.canvas.keyPressed(map[k][0]);
            assertEquals("key " + map[k][0], 1, GameCanvas.keyStates2[map[k][1]]);
            GloftMMN.canvas.keyReleased(map[k][0]);
        }
        for (int k = 0; k < 200; k++) {
            int r = GloftMMN.randomInt(3, 7);
            // The upper bound is exclusive, so results run from 3 to 6.
            assertTrue(r >= 3 && r < 7);
        }
        assertEquals(50, GloftMMN.sqrt(2500));
        // The root is floored, because 50 * 50 = 2500.
        assertEquals(49, GloftMMN.sqrt(2499));
    }

    @Test
    public void sheetsAndSprites() {
        GloftMMN.openPack("/2");
        TextRenderer sheet = new TextRenderer();
        sheet.load(GloftMMN.readEntry(2), 0, -1, false);
        GloftMMN.closePack();
        Sprite s = new Sprite(sheet, 0, 0, null);
        s.posX = 120 << 8;
        s.posY = 160 << 8;
        // Layout markers are found by id, at the sprite's position.
        s.setAnim(33);
        int[] rect = s.getModuleRect(34);
        assertEquals(10, rect[0]);
        assertEquals(124, rect[1]);
        // An animation is done once its last frame has played; -1 forces a restart.
        s.setAnim(2);
        for (int k = 0; k < 5; k++) {
            s.update();
        }
        assertFalse(s.isAnimDone());
        s.update();
        // Animation 2 ends on the sixth update.
        assertTrue(s.isAnimDone());
        s.setAnim(2);
        assertTrue(s.isAnimDone());
        // Without -1, setting the same animation again keeps it finished.
        s.animId = -1;
        s.setAnim(2);
        assertFalse(s.isAnimDone());
        // Bounds are 8.8 fixed point.
        int[] bounds = s.getBounds();
        // Left edge is 117 << 8 = 29952, and top is 130 << 8 = 33280.
        assertEquals((120 - 3) << 8, bounds[0]);
        assertEquals((160 - 30) << 8, bounds[1]);
    }

    @Test
    public void clockAndMoney() {
        Game.gameTime = 7 * 60000L;
        assertFalse(Game.isDay() || Game.isNight() || Game.isEvening());
        // Each 60000 of gameTime counts as one clock hour in these checks.
        Game.gameTime = 13 * 60000L;
        assertTrue(Game.isDay() && Game.isAfternoon());
        Game.gameTime = 22 * 60000L;
        assertTrue(Game.isNight());
        // 7500 shows as hours and zero-padded minutes.
        assertEquals("2:05", Game.formatTime(125 * 60L, false));
        // Effects: the price is only counted, or every change is made, within 0 and 100
        // but for money.
        Character who = new Character(7, 1, 1, true, false);
        who.stats[Character.MONEY] = 10;
        who.stats[Character.MOOD] = 98;
        // Money drops by 8, the same value returned as the price; mood 98 + 5 stops at 100 and
        // stat 14 stops at 0.
        byte[] effects = {3, 35, -8, 13, 5, 14, -60};
        // With the last flag true only the price is returned, and money stays at 10.
        assertEquals(8, Game.applyEffects(who, effects, 0, false, true));
        assertEquals(10, who.stats[Character.MONEY]);
        assertEquals(8, Game.applyEffects(who, effects, 0, false, false));
        assertEquals(2, who.stats[Character.MONEY]);
        assertEquals(100, who.stats[Character.MOOD]);
        assertEquals(0, who.stats[14]);
        // Money has no 100 cap: 2 + 500 = 502.
        who.changeStat(Character.MONEY, 500);
        assertEquals(502, who.stats[Character.MONEY]);
        // A tired hero may only do what gives energy back (quest 2 is sleep, 0 a snack).
        Game.initQuests();
        GameCanvas.characters = new Character[28];
        GameCanvas.characters[0] = who;
        Character.messages.removeAllElements();
        who.stats[14] = 50;
        assertTrue(Character.canPerform(0));
        assertTrue(Character.canPerform(2));
        assertEquals(0, Character.messages.size());
        who.stats[14] = 2;
        assertTrue(Character.canPerform(2));
        // The refusal queues exactly one message.
        assertFalse(Character.canPerform(0));
        assertEquals(1, Character.messages.size());
        Character.messages.removeAllElements();
    }

    @Test
    public void wardrobeAndMessages() {
        assertEquals(-1, Character.findItem(4, -1));
        // 200 does not fit a signed byte, yet it reads back as 200.
        Character.buyItem(4, -1, (byte) 200);
        Character.buyItem(-1, 2, (byte) 9);
        assertEquals(200, Character.findItem(4, -1));
        assertEquals(9, Character.findItem(-1, 2));
        assertEquals(-1, Character.findItem(2, -1));
        // Buying under the same key replaces the stored value.
        Character.buyItem(4, -1, (byte) 17);
        assertEquals(17, Character.findItem(4, -1));
        // A gift leads to the reward screen, any other message to the message mode, in order.
        GameCanvas.characters = new Character[28];
        GameCanvas.characters[0] = new Character(9, 1, 1, true, false);
        Character.messages.removeAllElements();
        Character.showNotice("first");
        Character.showReward("gift", 41, -1, 3);
        Character.processMessages(null);
        assertEquals(17, GameCanvas.lastSelection);
        // processMessages leaves the shown message in the queue, so the test removes it.
        Character.messages.removeElementAt(0);
        Character.processMessages(null);
        assertEquals(8, GameCanvas.lastSelection);
        assertEquals(41, GameCanvas.characters[0].attrs[17]);
        Character.messages.removeAllElements();
        GameCanvas.lastSelection = -1;
        // Text wraps between words within the width.
        String wrapped = Character.wrapText("one two three four five six seven", 60);
        int start = 0;
        while (start < wrapped.length()) {
            int end = wrapped.indexOf('\n', start);
            if (end < 0) {
                end = wrapped.length();
            }
            // measure reports through the static lastWidth rather than a return value.
            GameCanvas.fontRenderer.measure(wrapped.substring(start, end));
            assertTrue(TextRenderer.lastWidth <= 60);
            start = end + 1;
        }
        // Without at least one break the loop above would pass on any input.
        assertTrue(wrapped.indexOf('\n') > 0);
    }
}
