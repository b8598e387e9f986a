import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.rms.RecordStore;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The front end, in the order a player meets it: boot and language, sound prompt and title, main
 * menu, options, help and about, exit.
 */
public class FrontEndTest {

    @BeforeClass
    public static void boot() {
        Emu.start();
    }

    @Test
    public void frontEnd() throws Exception {
        // Boot: no saved language, so the list comes first; the choice is saved as cursor + 1.
        Emu.waitScreen(4);
        Emu.press(Emu.DOWN);
        assertEquals(1, GameCanvas.menuCursor);
        // The menu text follows the cursor before any choice: at 1 it is already French.
        assertEquals("Choisissez votre langue", GloftMMN.getText(0));
        Emu.press(Emu.UP);
        Emu.press(Emu.FIRE);
        Emu.waitScreen(5);
        RecordStore rs = RecordStore.openRecordStore("/demoMMN.sav", false);
        // Byte 2 of record 1 holds the language as cursor + 1; after moving back up, cursor 0 is
        // saved as 1.
        assertEquals(1, rs.getRecord(1)[2]);
        rs.closeRecordStore();

        // Sound prompt and title: the left soft key turns sound on, fire leaves the title for the
        // main menu.
        Emu.press(Emu.LEFT_SOFT);
        assertTrue(GloftMMN.soundEnabled);
        Emu.waitScreen(7);
        Emu.press(Emu.FIRE);
        Emu.waitScreen(8);

        // Main menu: the link entry hands the carrier URL to the device.
        Emu.press(Emu.FIRE);
        Emu.waitFor("the platform request", new Emu.Condition() {
            public boolean holds() {
                return Emu.logged("http://localhost:8080/buy");
            }
        });

        // Options toggle sound and vibration; the language list reloads and saves.
        Emu.press(Emu.DOWN);
        Emu.press(Emu.DOWN);
        Emu.press(Emu.FIRE);
        Emu.waitScreen(21);
        Emu.press(Emu.FIRE);
        assertFalse(GloftMMN.soundEnabled);
        assertEquals(" : off", GameCanvas.itemSuffixes[0]);
        Emu.press(Emu.DOWN);
        Emu.press(Emu.FIRE);
        assertEquals(1, GameCanvas.vibrationEnabled);
        // Down twice more reaches the language entry.
        Emu.press(Emu.DOWN);
        Emu.press(Emu.DOWN);
        Emu.press(Emu.FIRE);
        Emu.waitScreen(22);
        Emu.press(Emu.DOWN);
        Emu.press(Emu.FIRE);
        assertEquals(1, GameCanvas.menuCursor);
        assertEquals("Jouer", GloftMMN.getText(5));
        rs = RecordStore.openRecordStore("/demoMMN.sav", false);
        assertEquals(2, rs.getRecord(1)[2]);
        rs.closeRecordStore();
        // The first language is picked again, so later text matches the boot.
        Emu.press(Emu.UP);
        Emu.press(Emu.FIRE);
        Emu.waitScreen(21);
        Emu.press(Emu.UP);
        Emu.press(Emu.FIRE);
        Emu.waitScreen(8);

        // Help has two pages; about scrolls its credits.
        Emu.press(Emu.DOWN);
        Emu.press(Emu.DOWN);
        Emu.press(Emu.DOWN);
        Emu.press(Emu.FIRE);
        Emu.waitScreen(24);
        Emu.frames(2);
        Emu.press(Emu.LEFT_SOFT);
        assertEquals(1, GameCanvas.currentIndex);
        Emu.press(Emu.RIGHT_SOFT);
        Emu.waitScreen(8);
        Emu.frames(2);
        Emu.press(Emu.UP);
        Emu.press(Emu.UP);
        Emu.press(Emu.FIRE);
        Emu.waitScreen(23);
        Emu.frames(3);
        // Taken after the about screen has started, so a later change proves the credits move.
        final int offset = GameCanvas.currentIndex;
        Emu.waitFor("the credits to scroll", new Emu.Condition() {
            public boolean holds() {
                return GameCanvas.currentIndex != offset;
            }
        });
        Emu.press(Emu.RIGHT_SOFT);
        Emu.waitScreen(8);

        // Exit asks first; no keeps the menu, yes ends the MIDlet.
        Emu.frames(2);
        Emu.press(Emu.UP);
        Emu.press(Emu.FIRE);
        assertTrue(Character.dialog != null);
        // No is the default: fire alone keeps the menu and closes the dialog.
        Emu.press(Emu.FIRE);
        assertEquals(8, GameCanvas.screenId);
        assertTrue(Character.dialog == null);
        Emu.frames(2);
        Emu.press(Emu.UP);
        Emu.press(Emu.FIRE);
        // Left moves to yes.
        Emu.press(Emu.LEFT);
        Emu.press(Emu.FIRE);
        // After the MIDlet ends, frames() stops waiting because the screen goes below 0.
        Emu.waitScreen(-1);
    }
}
