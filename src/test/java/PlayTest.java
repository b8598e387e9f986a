/*
 * Plays one game session from the first morning through walking, doors, talk, buildings, the
 * phone, the shop and the pause menu. boot starts the MIDlet and runs Emu.newGame once, and the
 * tests then run in name order, each starting where the previous one left the game. Place, money,
 * friends, jobs, sound and mode all carry over, so reordering or skipping a test changes what the
 * next one finds. Each test drives the game with key taps through Emu. Some also write static game
 * state directly, such as the hero's tile, money or visited flags, to reach a case quickly, then
 * assert on the GameCanvas, Game and Character statics.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.awt.image.BufferedImage;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.device.DeviceFactory;
import org.microemu.device.impl.DeviceDisplayImpl;
import org.microemu.device.j2se.J2SEMutableImage;

/**
 * Play in one game, as a player goes on from the first morning: walking, doors and the region
 * map, talk, buildings, the phone, the shop and home, and the pause menu.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class PlayTest {

    /**
     * Captured once after newGame as characters[0]; the tests read and write its stats and
     * position through this reference.
     */
    static Character hero;

    @BeforeClass
    public static void boot() {
        // start must run before newGame, which waits on the game loop start launched; newGame
        // returns with play in mode 0 and no queued messages.
        Emu.start();
        Emu.newGame();
        hero = GameCanvas.characters[0];
    }

    /**
     * Runs before every test, so a long test does not run out the demo countdown; NewGameTest sets
     * a small value on purpose to reach the time-up screen 35.
     */
    @Before
    public void keepTheDemoRunning() {
        GameCanvas.idleTimeout = 119999;
    }

    @Test
    public void a_walkDoorsAndRegionMap() {
        // Eight directions in 1/256 map units; a wall stops the hero; the clock runs.
        hero.setTile(3, 3);
        // Two frames let setTile take effect before the start position is read.
        Emu.frames(2);
        long time = Game.gameTime;
        // Each row holds a key, then the expected sign of the x change and of the y change. The
        // arrow keys move both coordinates (RIGHT: x up, y down), while the digit keys 3, 1, 9 and
        // 7 move one each, e.g. '3' gives 0 and -1.
        int[][] keys = {{Emu.RIGHT, 1, -1}, {Emu.LEFT, -1, 1}, {Emu.UP, -1, -1}, {Emu.DOWN, 1, 1},
                {'3', 0, -1}, {'1', -1, 0}, {'9', 1, 0}, {'7', 0, 1}};
        for (int k = 0; k < keys.length; k++) {
            int x = hero.position[0];
            int y = hero.position[1];
            Emu.hold(keys[k][0], 3);
            // signum turns the raw delta in 1/256 units into -1, 0 or 1, so only the direction is
            // checked, not the speed.
            assertEquals("key " + keys[k][0], keys[k][1], Integer.signum(hero.position[0] - x));
            assertEquals("key " + keys[k][0], keys[k][2], Integer.signum(hero.position[1] - y));
        }
        assertTrue(Game.gameTime > time);
        // Forty frames to the left are meant to reach a wall; five more must then leave x where it
        // was.
        Emu.hold(Emu.LEFT, 40);
        int x = hero.position[0];
        Emu.hold(Emu.LEFT, 5);
        assertEquals(x, hero.position[0]);
        // Shifting right by 8 turns 1/256 map units into a tile coordinate; the blocked hero must
        // still stand on a walkable tile.
        assertTrue(Game.isWalkable(hero.position[0] >> 8, hero.position[1] >> 8));

        // The bedroom door asks where to go; yes loads the living room.
        Emu.placeHero(4, 4);
        // placeHero waits for mode 0 and some frames, so the door under the hero has been selected
        // by then.
        assertTrue(Game.selectedDoor >= 0);
        Emu.press(Emu.FIRE);
        Emu.waitMode(22);
        // The first entry of the door prompt is 141; the region map's third entry below is 141 +
        // 36, matching the street at place 36.
        assertEquals(141, GameCanvas.menuItems[0]);
        Emu.press(Emu.FIRE);
        // The wipe uncovers the room from the left, so past its half the map mostly shows.
        Emu.waitFor("the wipe's half", new Emu.Condition() {
            public boolean holds() {
                return GameCanvas.mode == 19 && GameCanvas.animCounter >= 250;
            }
        });
        // Samples the screen every 5 ms for as long as the wipe (mode 19) lasts and counts how
        // often the play area is lit.
        int samples = 0;
        int shown = 0;
        while (GameCanvas.mode == 19) {
            samples++;
            shown += mapShows() ? 1 : 0;
            Emu.sleep(5);
        }
        // The test needs strictly more than half the samples lit: 7 of 12 passes, 6 of 12 fails.
        assertTrue(shown + " of " + samples, shown * 2 > samples);
        Emu.waitFor("the living room", new Emu.Condition() {
            public boolean holds() {
                // mapDirty going false is what marks the living room as fully loaded, not mode 0
                // alone.
                return GameCanvas.mode == 0 && GameCanvas.focusIndex == 0 && !Game.mapDirty;
            }
        });

        // The region map lists the region's places; travel takes its minutes.
        Emu.press(Emu.LEFT_SOFT);
        // The left soft key opens the menu in mode 32; its second entry opens the region map on
        // screen 17.
        Emu.waitMode(32);
        Emu.press(Emu.DOWN);
        Emu.press(Emu.FIRE);
        Emu.waitScreen(17);
        Emu.frames(3);
        assertEquals(1, GameCanvas.currentIndex);
        Emu.press(Emu.FIRE);
        assertEquals(31, GameCanvas.mode);
        assertEquals(141 + 36, GameCanvas.menuItems[2]);
        time = Game.gameTime;
        Emu.press(Emu.DOWN);
        Emu.press(Emu.DOWN);
        Emu.press(Emu.FIRE);
        Emu.waitFor("the street", new Emu.Condition() {
            public boolean holds() {
                return GameCanvas.screenId == 10 && GameCanvas.mode == 0 && GameCanvas.focusIndex == 36;
            }
        });
        // The clock must have moved on by at least 10 * 1000 during the trip; the long literal
        // keeps the sum in long arithmetic, like gameTime.
        assertTrue(Game.gameTime >= time + 10 * 1000L);
        // An unvisited place only shows its notice.
        Character.visited[14] = 0;
        Emu.press(Emu.LEFT_SOFT);
        Emu.waitMode(32);
        Emu.press(Emu.DOWN);
        Emu.press(Emu.FIRE);
        Emu.waitScreen(17);
        Emu.frames(3);
        Emu.press(Emu.RIGHT);
        Emu.press(Emu.FIRE);
        Emu.press(Emu.FIRE);
        // Picking an unvisited place leaves currentIndex at -3 or below and queues exactly one
        // message instead of travelling.
        assertTrue(GameCanvas.currentIndex <= -3);
        assertEquals(1, Character.messages.size());
        Emu.press(Emu.FIRE);
        Emu.press(Emu.RIGHT_SOFT);
        Emu.waitFor("play", new Emu.Condition() {
            public boolean holds() {
                return GameCanvas.screenId == 10 && GameCanvas.mode == 0;
            }
        });
        Character.visited[14] = 1;
        Emu.readMessages();
    }

    // Whether any pixel of the play area (rows 38 to 277) of the emulator's screen is lit.
    static boolean mapShows() {
        // Reads the emulator's display buffer directly as an AWT image, so this only works with
        // the J2SE device implementation.
        DeviceDisplayImpl display = (DeviceDisplayImpl) DeviceFactory.getDevice().getDeviceDisplay();
        BufferedImage screen = (BufferedImage) ((J2SEMutableImage) display.getDisplayImage()).getImage();
        for (int y = 38; y < 278; y++) {
            for (int x = 0; x < 240; x++) {
                // Masking with 0xFFFFFF drops alpha, so only a non-black colour counts as lit; the
                // scan covers 240 columns.
                if ((screen.getRGB(x, y) & 0xFFFFFF) != 0) {
                    return true;
                }
            }
        }
        return false;
    }

    @Test
    public void b_talk() {
        Emu.travel(0);
        Character clara = GameCanvas.characters[3];
        // Clara is flagged busy for this test and cleared at its end, so later tests find her as
        // before.
        clara.busy = true;
        clara.setTile(5, 3);
        // With Clara one tile above the hero, she becomes the selected character, index 3.
        Emu.placeHero(5, 4);
        assertEquals(3, Game.selectedCharacter);
        // Baselines for the +5 relation and +2 mood that the small talk must add.
        int relation = clara.stats[Character.RELATION];
        int mood = hero.stats[Character.MOOD];

        // The talk menu: four kinds, one level deeper, back, and the right soft key ends it.
        Emu.press(Emu.FIRE);
        Emu.waitMode(4);
        assertEquals(4, GameCanvas.actionCount);
        Emu.frames(4);
        Emu.press(Emu.FIRE);
        Emu.waitFor("level 1", new Emu.Condition() {
            public boolean holds() {
                // counter holds the depth of the talk menu: 0 at the top, 1 one level in, where
                // two entries show.
                return GameCanvas.mode == 4 && GameCanvas.counter == 1;
            }
        });
        assertEquals(2, GameCanvas.actionCount);
        Emu.frames(4);
        Emu.press(Emu.RIGHT_SOFT);
        Emu.waitFor("level 0", new Emu.Condition() {
            public boolean holds() {
                return GameCanvas.mode == 4 && GameCanvas.counter == 0;
            }
        });

        // Chat, small talk: the action plays, the reply comes letter by letter.
        Emu.frames(4);
        Emu.press(Emu.FIRE);
        Emu.waitFor("level 1", new Emu.Condition() {
            public boolean holds() {
                return GameCanvas.mode == 4 && GameCanvas.counter == 1;
            }
        });
        Emu.frames(4);
        Emu.press(Emu.FIRE);
        Emu.waitMode(13);
        Emu.frames(2);
        // textProgress reaches twice the text length when the reply is fully shown; for a
        // 20-letter reply, 40. The first fire jumps straight to that value and the second closes
        // the reply.
        assertTrue(Character.textProgress < Character.currentText.length() * 2);
        Emu.press(Emu.FIRE);
        assertEquals(Character.currentText.length() * 2, Character.textProgress);
        Emu.press(Emu.FIRE);
        Emu.waitMode(7);
        // Stats are checked only in mode 7, after the action has been applied.
        assertEquals(relation + 5, clara.stats[Character.RELATION]);
        assertEquals(mood + 2, hero.stats[Character.MOOD]);
        Emu.frames(4);
        Emu.press(Emu.FIRE);
        Emu.waitMode(4);
        Emu.frames(4);
        Emu.press(Emu.RIGHT_SOFT);
        Emu.waitMode(0);
        clara.busy = false;
    }

    @Test
    public void c_buildings() {
        Emu.travel(36);
        Emu.placeHero(9, 2);
        assertTrue(Game.selectedBuilding >= 0);
        int money = hero.stats[Character.MONEY];
        long time = Game.gameTime;
        Emu.press(Emu.FIRE);
        Emu.waitMode(3);
        // This building offers a single action; taking it passes through mode 5 to mode 7, costs 3
        // money and moves the clock on.
        assertEquals(1, GameCanvas.actionCount);
        Emu.press(Emu.FIRE);
        Emu.waitMode(5);
        Emu.waitMode(7);
        assertEquals(money - 3, hero.stats[Character.MONEY]);
        assertTrue(Game.gameTime >= time + 10 * 1000L);
        Emu.frames(4);
        Emu.press(Emu.FIRE);
        Emu.waitMode(0);

        // Without the money, notice 434.
        hero.stats[Character.MONEY] = 2;
        Emu.press(Emu.FIRE);
        Emu.waitMode(3);
        Emu.press(Emu.FIRE);
        Emu.waitFor("the notice", new Emu.Condition() {
            public boolean holds() {
                // The refusal shows up either as a queued message or as mode 17 displaying it;
                // readMessages clears both.
                return Character.messages.size() > 0 || GameCanvas.mode == 17;
            }
        });
        assertEquals(2, hero.stats[Character.MONEY]);
        Emu.readMessages();

        // The office: work pays, and again within its wait it brings nothing; the job is taken.
        hero.stats[Character.MONEY] = 100;
        Emu.travel(7);
        Emu.placeHero(4, 2);
        assertTrue(Game.selectedBuilding >= 0);
        Emu.press(Emu.FIRE);
        Emu.waitMode(3);
        assertEquals(3, GameCanvas.actionCount);
        Emu.press(Emu.FIRE);
        Emu.waitMode(7);
        // Work raises 100 to 140. A second try within its wait leaves 140, and before the job is
        // taken findJob(0) is -1.
        assertEquals(140, hero.stats[Character.MONEY]);
        Emu.frames(4);
        Emu.press(Emu.FIRE);
        Emu.readMessages();
        Emu.press(Emu.FIRE);
        Emu.waitMode(3);
        Emu.press(Emu.FIRE);
        Emu.waitMode(7);
        assertEquals(140, hero.stats[Character.MONEY]);
        Emu.frames(4);
        Emu.press(Emu.FIRE);
        Emu.waitMode(0);
        assertEquals(-1, Game.findJob(0));
        Emu.press(Emu.FIRE);
        Emu.waitMode(3);
        // LEFT moves to another of the office's three actions, the one that takes the job, so
        // findJob(0) turns non-negative.
        Emu.press(Emu.LEFT);
        Emu.press(Emu.FIRE);
        Emu.waitMode(7);
        Emu.frames(4);
        Emu.press(Emu.FIRE);
        Emu.readMessages();
        assertTrue(Game.findJob(0) >= 0);
        assertEquals(1, Character.visited[28]);
    }

    @Test
    public void d_phone() {
        Emu.frames(4);
        // Play must be in mode 0 here, as c_buildings leaves it; the phone opens on screen 18 at
        // tab mode 24.
        Emu.press(Emu.RIGHT_SOFT);
        Emu.waitScreen(18);
        assertEquals(24, GameCanvas.mode);
        // Tabs 24, 26 and 27 wrap both ways.
        Emu.press(Emu.LEFT);
        Emu.waitMode(27);
        Emu.press(Emu.RIGHT);
        Emu.waitMode(24);
        Emu.press(Emu.RIGHT);
        Emu.waitMode(26);
        // The stats list scrolls two at a time and stops four before its end.
        Emu.frames(2);
        Emu.press(Emu.DOWN);
        // One DOWN moves the cursor from 0 to 2. Six more would reach 14, but it stops at 12 - 4 =
        // 8.
        assertEquals(2, GameCanvas.cursorStates[0]);
        for (int k = 0; k < 6; k++) {
            Emu.press(Emu.DOWN);
        }
        assertEquals(GameCanvas.listedStats.length - 4, GameCanvas.cursorStates[0]);
        assertEquals(12, GameCanvas.listedStats.length);

        // The friends list: David and the person called in the morning, neither working.
        Emu.press(Emu.RIGHT);
        Emu.waitMode(27);
        Emu.frames(3);
        // David is friend 4; the second slot holds the person called during newGame's morning
        // call, one of 1 to 3.
        assertEquals(4, Character.friends[0]);
        int called = Character.friends[1];
        assertTrue(called >= 1 && called <= 3);
        assertFalse(GameCanvas.noFreeFriend);
        // A job for David at the office, confirmed.
        Emu.press(Emu.LEFT_SOFT);
        // Mode 77 is the friend's action list; fire takes its first entry, the job, and returns to
        // the list with 148 as the offered choice.
        Emu.waitMode(77);
        Emu.frames(2);
        Emu.press(Emu.FIRE);
        Emu.waitMode(27);
        Emu.frames(2);
        assertEquals(148, GameCanvas.menuItems[0]);
        Emu.press(Emu.FIRE);
        assertTrue(Character.dialog != null);
        // As in the front end's exit prompt, fire alone answers no, while LEFT then fire answers
        // yes.
        Emu.press(Emu.LEFT);
        Emu.press(Emu.FIRE);
        Emu.waitScreen(10);
        // progress[25] keeps the friend given a job (4) and progress[24] the place (7), which
        // findJob(4) confirms.
        assertEquals(4, Game.progress[25]);
        assertEquals(7, Game.progress[24]);
        assertEquals(7, Game.findJob(4));
        Emu.readMessages();

        // Now only the other friend is listed; removing them leaves the list empty.
        Emu.press(Emu.RIGHT_SOFT);
        Emu.waitScreen(18);
        Emu.press(Emu.LEFT);
        Emu.waitMode(27);
        Emu.frames(3);
        // With David working, only one friend is listed.
        assertEquals(1, GameCanvas.cursorStates[1]);
        Emu.press(Emu.LEFT_SOFT);
        Emu.waitMode(77);
        Emu.frames(2);
        // The second action leads to a confirmation in mode 78; yes clears friends[1] to 0.
        Emu.press(Emu.DOWN);
        Emu.press(Emu.FIRE);
        Emu.waitMode(78);
        Emu.press(Emu.LEFT);
        Emu.press(Emu.FIRE);
        Emu.waitMode(27);
        assertEquals(4, Character.friends[0]);
        assertEquals(0, Character.friends[1]);
        // David works, so nobody is listed: the list says so (text 805) past its first frame.
        Emu.frames(3);
        // noFreeFriend is checked only after three frames, since the empty-list text shows past
        // the list's first frame.
        assertTrue(GameCanvas.noFreeFriend);
        Emu.press(Emu.RIGHT_SOFT);
        Emu.waitScreen(10);
        Emu.readMessages();
    }

    // Opens the boutique's action pick (0 clothes, 1 wardrobe, 2 hairdresser) in the shop.
    private static void enterShop(int pick) {
        // The boutique is at place 28, tile 4,2; pick 0 takes the default action, LEFT reaches 1
        // and RIGHT reaches 2, and each opens screen 20.
        Emu.travel(28);
        Emu.placeHero(4, 2);
        assertTrue(Game.selectedBuilding >= 0);
        Emu.press(Emu.FIRE);
        Emu.waitMode(3);
        Emu.frames(4);
        if (pick == 1) {
            Emu.press(Emu.LEFT);
        } else if (pick == 2) {
            Emu.press(Emu.RIGHT);
        }
        Emu.press(Emu.FIRE);
        Emu.waitScreen(20);
    }

    private static void leaveShop() {
        Emu.waitFor("the shop's place", new Emu.Condition() {
            public boolean holds() {
                // Mode 17 is accepted as well, since a notice may already be showing on arrival;
                // readMessages then clears it.
                return GameCanvas.screenId == 10 && (GameCanvas.mode == 0 || GameCanvas.mode == 17) && GameCanvas.focusIndex == 28;
            }
        });
        Emu.readMessages();
    }

    @Test
    public void e_shopClothes() {
        hero.stats[Character.MONEY] = 200;
        enterShop(0);
        Emu.waitMode(38);
        Emu.press(Emu.FIRE);
        Emu.waitMode(40);
        Emu.frames(3);
        // Tabs and rows; row 0 is the extra row, row 1 item 0.
        Emu.press(Emu.RIGHT);
        assertEquals(1, GameCanvas.cursorStates[2]);
        Emu.press(Emu.LEFT);
        assertEquals(0, GameCanvas.cursorStates[2]);
        Emu.press(Emu.DOWN);
        Emu.press(Emu.DOWN);
        assertEquals(2, GameCanvas.cursorStates[1]);
        for (int k = 0; k < 9; k++) {
            Emu.press(Emu.DOWN);
        }
        assertEquals(1, GameCanvas.cursorStates[3]);
        for (int k = 0; k < 10; k++) {
            Emu.press(Emu.UP);
        }
        assertEquals(1, GameCanvas.cursorStates[1]);
        // The price is read before buying, from the table indexed by the hero's stats[0], tab 0,
        // item 1.
        int price = GameCanvas.clothesPrices[hero.stats[0]][0][1];
        // The preview, then the colour, then the purchase.
        Emu.press(Emu.FIRE);
        Emu.waitMode(42);
        Emu.press(Emu.RIGHT);
        int colour = GameCanvas.cursorStates[10];
        Emu.press(Emu.FIRE);
        Emu.waitMode(43);
        Emu.frames(2);
        Emu.press(Emu.LEFT);
        Emu.press(Emu.FIRE);
        Emu.waitMode(44);
        assertEquals(200 - price, hero.stats[Character.MONEY]);
        // findItem(0, -1) must return the colour just bought, and wearing it puts that colour into
        // stats[7] with style 0 in stats[6].
        assertEquals(colour, Character.findItem(0, -1));
        Emu.frames(2);
        Emu.press(Emu.LEFT);
        Emu.press(Emu.FIRE);
        Emu.waitMode(40);
        assertEquals(0, hero.stats[6]);
        assertEquals(colour, hero.stats[7]);
        // Too dear: notice 434, and back to the list.
        hero.stats[Character.MONEY] = 0;
        Emu.press(Emu.DOWN);
        Emu.press(Emu.FIRE);
        Emu.waitMode(57);
        // The queued message starts with one extra character before text 434, so substring(1)
        // drops it for the comparison.
        assertEquals(GloftMMN.getText(434), ((String) Character.messages.elementAt(0)).substring(1));
        Emu.frames(2);
        Emu.press(Emu.FIRE);
        Emu.waitMode(40);
        // Back leaves for play at the shop's place, in the clothes worn.
        Emu.frames(2);
        Emu.press(Emu.RIGHT_SOFT);
        leaveShop();
        assertEquals(colour, hero.stats[7]);
    }

    @Test
    public void f_shopHairAndWardrobe() {
        // The hairdresser: a style row, then a colour for 10.
        hero.stats[Character.MONEY] = 50;
        enterShop(2);
        Emu.waitMode(62);
        Emu.frames(3);
        // The style cursor starts on the hero's current style from attrs[1].
        assertEquals(hero.attrs[1], GameCanvas.cursorStates[4]);
        Emu.press(Emu.DOWN);
        Emu.press(Emu.DOWN);
        Emu.press(Emu.FIRE);
        Emu.waitMode(63);
        int colour = hero.stats[5];
        Emu.press(Emu.RIGHT);
        // RIGHT cycles the hair colour modulo the palette size, e.g. colour 9 with 10 colours
        // wraps to 0.
        assertEquals((colour + 1) % GameCanvas.animations[hero.stats[0]][5].paletteCount, hero.stats[5]);
        Emu.press(Emu.FIRE);
        Emu.waitMode(65);
        Emu.frames(2);
        Emu.press(Emu.LEFT);
        Emu.press(Emu.FIRE);
        leaveShop();
        // The hair colour costs 10, taking 50 to 40; the two DOWNs chose style 1.
        assertEquals(40, hero.stats[Character.MONEY]);
        assertEquals(1, hero.stats[4]);

        // The wardrobe lists what was bought, and wears it.
        hero.stats[6] = 3;
        enterShop(1);
        Emu.waitMode(59);
        Emu.frames(3);
        assertEquals(2, GameCanvas.cursorStates[4]);
        Emu.press(Emu.DOWN);
        Emu.press(Emu.FIRE);
        Emu.waitMode(59);
        assertEquals(0, hero.stats[6]);
        assertEquals(1, Game.progress[14]);
        Emu.frames(2);
        Emu.press(Emu.RIGHT_SOFT);
        leaveShop();
    }

    @Test
    public void g_shopHome() {
        // Furniture of the living room: the object, its variant and colour, paid for.
        hero.stats[Character.MONEY] = 200;
        enterShop(0);
        Emu.waitMode(38);
        Emu.press(Emu.DOWN);
        Emu.press(Emu.FIRE);
        Emu.waitMode(45);
        Emu.frames(2);
        Emu.press(Emu.FIRE);
        Emu.waitMode(47);
        Emu.frames(2);
        assertEquals(3, GameCanvas.cursorStates[13]);
        Emu.press(Emu.RIGHT);
        assertEquals(1, GameCanvas.cursorStates[12]);
        int item = GameCanvas.idBuffer[3];
        // animTable entries pack the variant in bits 0 to 3 and the colour in bits 4 to 7, e.g.
        // 0x12 is variant 2, colour 1; idBuffer[3] is a 1-based index into the table.
        int packed = GameCanvas.animTable[item - 1];
        Emu.press(Emu.FIRE);
        Emu.waitMode(48);
        Emu.frames(2);
        Emu.press(Emu.RIGHT);
        int variant = GameCanvas.animTable[item - 1] & 0xF;
        assertTrue(variant != (packed & 0xF));
        Emu.press(Emu.FIRE);
        Emu.waitMode(49);
        Emu.frames(2);
        Emu.press(Emu.RIGHT);
        assertEquals(1, (GameCanvas.animTable[item - 1] & 0xF0) >> 4);
        Emu.press(Emu.FIRE);
        Emu.waitMode(50);
        Emu.frames(3);
        // The price is read from the confirmation screen before LEFT and fire answer yes.
        int price = GameCanvas.cursorStates[19];
        Emu.press(Emu.LEFT);
        Emu.press(Emu.FIRE);
        Emu.waitMode(47);
        assertEquals(200 - price, hero.stats[Character.MONEY]);
        // The bought object's slot 4 is set to 1 once the purchase goes through.
        assertEquals(1, Game.objects[GameCanvas.idBuffer[2]][4]);
        Emu.frames(2);
        Emu.press(Emu.RIGHT_SOFT);
        Emu.waitMode(45);
        Emu.frames(2);

        // Walls and floors: a new wall style and colour, a new floor, paid for.
        Emu.press(Emu.UP);
        Emu.press(Emu.FIRE);
        Emu.waitMode(66);
        leaveShop();
        enterShop(0);
        Emu.waitMode(38);
        Emu.press(Emu.UP);
        Emu.press(Emu.FIRE);
        Emu.waitMode(45);
        Emu.frames(2);
        Emu.press(Emu.FIRE);
        Emu.waitMode(53);
        Emu.frames(2);
        int money = hero.stats[Character.MONEY];
        // codeBytes holds the wall style, wall colour and floor as bytes; masking with 0xFF reads
        // them as 0 to 255.
        int wall = GameCanvas.codeBytes[0] & 0xFF;
        Emu.press(Emu.RIGHT);
        assertTrue(wall != (GameCanvas.codeBytes[0] & 0xFF));
        Emu.press(Emu.FIRE);
        int wallColour = GameCanvas.codeBytes[1] & 0xFF;
        Emu.press(Emu.RIGHT);
        assertTrue(wallColour != (GameCanvas.codeBytes[1] & 0xFF));
        Emu.press(Emu.FIRE);
        Emu.waitMode(54);
        int floor = GameCanvas.codeBytes[2] & 0xFF;
        Emu.press(Emu.RIGHT);
        assertTrue(floor != (GameCanvas.codeBytes[2] & 0xFF));
        Emu.press(Emu.FIRE);
        // Two fires: the first accepts the floor, the second moves on to the price confirmation in
        // mode 55.
        Emu.press(Emu.FIRE);
        Emu.waitMode(55);
        Emu.frames(3);
        price = GameCanvas.cursorStates[16];
        Emu.press(Emu.LEFT);
        Emu.press(Emu.FIRE);
        leaveShop();
        assertEquals(money - price, hero.stats[Character.MONEY]);
    }

    @Test
    public void h_pauseMenu() {
        // The pause menu, its options, and the way out to the title, asked first.
        Emu.frames(4);
        Emu.press(Emu.LEFT_SOFT);
        Emu.waitMode(32);
        // menuArgs[1] is 7 in the pause menu at this point of the game.
        assertEquals(7, GameCanvas.menuArgs[1]);
        Emu.press(Emu.DOWN);
        Emu.press(Emu.DOWN);
        Emu.press(Emu.DOWN);
        Emu.press(Emu.FIRE);
        Emu.waitMode(73);
        // Sound was left off at newGame's prompt, so one toggle here turns it on.
        Emu.press(Emu.FIRE);
        assertTrue(GloftMMN.soundEnabled);
        Emu.press(Emu.UP);
        Emu.press(Emu.FIRE);
        Emu.waitMode(32);
        Emu.frames(2);
        Emu.press(Emu.DOWN);
        Emu.press(Emu.DOWN);
        Emu.press(Emu.DOWN);
        Emu.press(Emu.DOWN);
        Emu.press(Emu.FIRE);
        Emu.waitMode(74);
        Emu.frames(2);
        Emu.press(Emu.FIRE);
        Emu.waitMode(32);
        assertFalse(GameCanvas.exitRequested);
        Emu.frames(2);
        // The first exit prompt was answered no; this time LEFT then fire answers yes, and the
        // title screens 6 and 8 follow.
        Emu.press(Emu.FIRE);
        Emu.waitMode(74);
        Emu.frames(2);
        Emu.press(Emu.LEFT);
        Emu.press(Emu.FIRE);
        Emu.waitScreen(6);
        Emu.waitScreen(8);
    }
}
