import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * The new game from Play to the first morning, then the end of the demo's two minutes.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class NewGameTest {

    @BeforeClass
    public static void boot() {
        Emu.start();
        Emu.waitScreen(4);
        Emu.press(Emu.FIRE);
        Emu.waitScreen(5);
        Emu.press(Emu.RIGHT_SOFT);
        Emu.waitScreen(7);
        Emu.press(Emu.FIRE);
        Emu.waitScreen(8);
    }

    private static void type(int key) {
        // Digits are pressed by their character codes, as on the keypad.
        Emu.press(key);
    }

    @Test
    public void a_newGame() {
        // The notice first; its left soft key lets the nine loading steps run.
        Emu.press(Emu.DOWN);
        Emu.press(Emu.FIRE);
        Emu.waitScreen(9);
        Emu.frames(2);
        assertTrue(GameCanvas.redrawNeeded);
        Emu.press(Emu.LEFT_SOFT);
        Emu.waitScreen(19);
        // These values show the loading steps have run: progress, the characters and the body
        // palettes.
        assertEquals(-1, Game.progress[25]);
        assertTrue(GameCanvas.characters[27] != null);
        assertTrue(GameCanvas.animations[1][2].paletteCount >= 42);
        assertTrue(GameCanvas.animations[1][4].paletteCount >= 18);
        assertTrue(GameCanvas.animations[1][5].paletteCount >= 10);
        Character hero = GameCanvas.characters[0];
        Emu.frames(3);
        assertEquals(1, hero.stats[0]);
        assertEquals(GloftMMN.getText(417), GameCanvas.heroName);

        // Gender swaps the default name and the body.
        Emu.press(Emu.RIGHT);
        assertEquals(0, hero.stats[0]);
        assertEquals(GloftMMN.getText(402), GameCanvas.heroName);
        assertTrue(GameCanvas.actors[0].sheet == GameCanvas.bodySheets[0]);

        // Name entry by multi-tap: 2 2 is B, 3 moves on to D; the right soft key takes back
        // the last letter and the one pending.
        Emu.press(Emu.DOWN);
        Emu.press(Emu.FIRE);
        assertEquals(63, GameCanvas.currentIndex);
        // Multi-tap: 2 2 gives B, 3 commits it and starts D, 4 4 leaves H pending. The right soft
        // key then drops D and H, leaving B. Then 3 gives D, 5 commits it with J pending, and the
        // left soft key commits J: BDJ.
        type('2');
        type('2');
        type('3');
        type('4');
        type('4');
        type(Emu.RIGHT_SOFT);
        assertEquals(1, GameCanvas.cursorStates[2]);
        assertTrue(GameCanvas.heroName.startsWith("B"));
        type('3');
        type('5');
        Emu.press(Emu.LEFT_SOFT);
        assertEquals("BDJ", GameCanvas.heroName);
        assertEquals(2, GameCanvas.currentIndex);
        // Two letters are too few: the default name comes back.
        Emu.press(Emu.UP);
        Emu.press(Emu.FIRE);
        // Two letters are too few, so the default name comes back.
        type('2');
        type('3');
        Emu.press(Emu.LEFT_SOFT);
        assertEquals(GloftMMN.getText(402), GameCanvas.heroName);
        assertEquals(1, GameCanvas.currentIndex);

        // Random look changes the look; the style row wraps below 0.
        Emu.press(Emu.DOWN);
        int[] before = new int[10];
        System.arraycopy(hero.stats, 0, before, 0, 10);
        boolean changed = false;
        // The look is random and may repeat, so up to five tries are given.
        for (int tries = 0; tries < 5 && !changed; tries++) {
            Emu.press(Emu.FIRE);
            for (int s = 4; s <= 9; s++) {
                changed |= hero.stats[s] != before[s];
            }
        }
        assertTrue(changed);
        Emu.press(Emu.DOWN);
        // From style 0, left wraps to the end of the row; that lands at styles - 3 by this count.
        hero.stats[4] = 0;
        Emu.press(Emu.LEFT);
        int styles = 1 + GameCanvas.animations[0][5].moduleCount / GameCanvas.frameCounts[0][5] + Character.maleStyles.length - 1;
        assertEquals(styles - 3, hero.stats[4]);

        // The confirmation: no stays, yes goes on to the opening choice.
        Emu.press(Emu.LEFT_SOFT);
        assertTrue(Character.dialog != null);
        // Fire alone answers no and keeps the creation screen.
        Emu.press(Emu.FIRE);
        assertEquals(19, GameCanvas.screenId);
        Emu.frames(2);
        Emu.press(Emu.LEFT_SOFT);
        Emu.press(Emu.LEFT);
        Emu.press(Emu.FIRE);
        Emu.waitScreen(10);
        assertEquals(67, GameCanvas.mode);

        // Six choices that wrap; the pick is kept in progress[29].
        Emu.frames(3);
        Emu.press(Emu.FIRE);
        // The six choices wrap: up from 0 gives 5, then down twice gives 0 and 1.
        Emu.press(Emu.UP);
        assertEquals(5, GameCanvas.currentIndex);
        Emu.press(Emu.DOWN);
        Emu.press(Emu.DOWN);
        assertEquals(1, GameCanvas.currentIndex);
        Emu.press(Emu.FIRE);
        assertEquals(1, Game.progress[29]);

        // The first day runs at place 36, then place 1 loads.
        Emu.waitFor("place 36", new Emu.Condition() {
            public boolean holds() {
                // lockFlag 1 marks the first day at place 36; 2 marks the morning at place 1.
                return GameCanvas.lockFlag == 1 && GameCanvas.mode == 0 && GameCanvas.focusIndex == 36;
            }
        });
        Emu.waitFor("the morning at place 1", new Emu.Condition() {
            public boolean holds() {
                if (GameCanvas.mode == 17 && GameCanvas.tick > 4) {
                    Emu.press(Emu.FIRE);
                }
                return GameCanvas.lockFlag == 2 && GameCanvas.mode == 0 && GameCanvas.focusIndex == 1;
            }
        }, 60000);
        assertEquals(1, Character.visited[1]);
        assertFalse(GameCanvas.characters[0].position[0] == 0);
    }

    @Test
    public void b_timeUp() {
        // The demo countdown ends play on the time-up screen.
        GameCanvas.idleTimeout = 100;
        Emu.waitScreen(35);
        Emu.frames(3);
        Emu.press(Emu.LEFT_SOFT);
        Emu.waitFor("the buy link", new Emu.Condition() {
            public boolean holds() {
                return Emu.logged("http://localhost:8080/buy");
            }
        });
        Emu.press(Emu.RIGHT_SOFT);
        // The time-up screen goes through screen 6 back to the main menu.
        Emu.waitScreen(6);
        Emu.waitScreen(8);
    }
}
