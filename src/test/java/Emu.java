import java.util.Vector;

import org.microemu.MIDletBridge;
import org.microemu.log.Logger;
import org.microemu.log.LoggerAppender;
import org.microemu.log.LoggingEvent;

/**
 * Runs the MIDlet in MicroEmulator's headless host, in this JVM and with its classes, so a test
 * drives the real GameCanvas by key events and reads its state. One MIDlet per test JVM.
 */
class Emu {

    /**
     * Arrows, fire and soft keys use the device's negative key codes; digit keys are sent as their
     * character codes, so '2' goes as 50.
     */
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, LEFT_SOFT = -6, RIGHT_SOFT = -7;

    /**
     * The emulator's logger fills this on its own threads while the test thread reads it; Vector's
     * methods are synchronized.
     */
    static final Vector log = new Vector();

    interface Condition {
        boolean holds();
    }

    static void start() {
        // Added before the host starts, so nothing logged during boot is lost.
        Logger.addAppender(new LoggerAppender() {
            public void append(LoggingEvent event) {
                log.addElement(event.getMessage());
            }
        });
        // With the system class loader the MIDlet runs on the test's own classes, so the statics
        // read here (GameCanvas, Game, Character) are the ones the game writes.
        org.microemu.app.Headless.main(new String[]{"--usesystemclassloader", "--propertiesjad",
                "src/test/resources/test.jad", "--device", "org/microemu/device/large/device.xml", "GloftMMN"});
        waitFor("the game loop", new Condition() {
            public boolean holds() {
                return GloftMMN.canvas != null && GameCanvas.animTimer > 0;
            }
        });
    }

    static void waitFor(String what, Condition c) {
        // Fifteen seconds; the failure message names the screen and mode reached.
        long end = System.currentTimeMillis() + 15000;
        while (!c.holds()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what + " (screen " + GameCanvas.screenId
                        + ", mode " + GameCanvas.mode + ")");
            }
            sleep(20);
        }
    }

    static void waitScreen(final int screen) {
        waitFor("screen " + screen, new Condition() {
            public boolean holds() {
                return GameCanvas.screenId == screen;
            }
        });
    }

    static void waitMode(final int mode) {
        waitFor("mode " + mode, new Condition() {
            public boolean holds() {
                return GameCanvas.mode == mode;
            }
        });
    }

    /**
     * A tap: pressed for a frame, then released, then two frames to act on it.
     */
    static void press(int keyCode) {
        down(keyCode);
        frames(1);
        up(keyCode);
        frames(2);
    }

    // Keys go through the emulator's event queue, as the window's keys do, so they never land
    // in the middle of a frame.
    static void down(int keyCode) {
        MIDletBridge.getMIDletAccess(GloftMMN.midlet).getDisplayAccess().keyPressed(keyCode);
    }

    static void up(int keyCode) {
        MIDletBridge.getMIDletAccess(GloftMMN.midlet).getDisplayAccess().keyReleased(keyCode);
    }

    /**
     * Waits until n whole frames have run: the frame counter moves at the start of a frame.
     */
    static void frames(int n) {
        // The frame running now may already be partway through, so one more tick is awaited. With
        // animTimer at 10 and n = 2 it waits for 13: frames 11 and 12 have then run whole.
        final long until = GameCanvas.animTimer + n + 1;
        waitFor(n + " frames", new Condition() {
            public boolean holds() {
                // No frames come once the MIDlet has ended.
                return GameCanvas.animTimer >= until || GameCanvas.screenId < 0;
            }
        });
    }

    static void sleep(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            // An interrupted wait fails the test instead of carrying on with a short wait.
            throw new RuntimeException(e);
        }
    }

    static boolean logged(String text) {
        for (int i = 0; i < log.size(); i++) {
            // String.valueOf keeps a null message from throwing.
            if (String.valueOf(log.elementAt(i)).indexOf(text) >= 0) {
                return true;
            }
        }
        return false;
    }

    /**
     * From the boot to play in the bedroom, as a player goes: language, sound off, title, Play,
     * the notice, the hero as created by default, the opening choice and the first day.
     */
    static void newGame() {
        waitScreen(4);
        // Fire takes the first language; the right soft key then leaves sound off.
        press(FIRE);
        waitScreen(5);
        press(RIGHT_SOFT);
        waitScreen(7);
        press(FIRE);
        waitScreen(8);
        // The first main menu entry is the buy link, so Play is one down.
        press(DOWN);
        press(FIRE);
        waitScreen(9);
        frames(2);
        press(LEFT_SOFT);
        waitScreen(19);
        frames(3);
        // No is the default in the confirmation, so left then fire answers yes.
        press(LEFT_SOFT);
        press(LEFT);
        press(FIRE);
        waitScreen(10);
        waitFor("the first words", new Condition() {
            public boolean holds() {
                return GameCanvas.currentIndex == -1 && GameCanvas.mode == 67;
            }
        });
        press(FIRE);
        press(FIRE);
        waitFor("the first day", new Condition() {
            public boolean holds() {
                // Pressing inside the condition closes each notice once it has shown for a few
                // ticks; the first day runs long, hence 60 seconds.
                if (GameCanvas.mode == 17 && GameCanvas.tick > 4) {
                    press(FIRE);
                }
                return GameCanvas.lockFlag == 2 && GameCanvas.mode == 0 && GameCanvas.focusIndex == 1;
            }
        }, 60000);
        // The morning call: the phone opens by itself; closing it shows the three pages, and
        // the third one asks who to call.
        waitScreen(18);
        frames(2);
        press(RIGHT_SOFT);
        waitMode(25);
        frames(2);
        press(FIRE);
        press(FIRE);
        press(FIRE);
        press(FIRE);
        waitScreen(10);
        readMessages();
    }

    /**
     * Reads the queued messages and gifts away with fire, back to play (mode 0).
     */
    static void readMessages() {
        waitFor("play", new Condition() {
            public boolean holds() {
                if ((GameCanvas.mode == 17 || GameCanvas.mode == 8) && GameCanvas.tick > 5) {
                    press(FIRE);
                }
                return GameCanvas.mode == 0 && Character.messages.size() == 0;
            }
        });
        frames(2);
    }

    /**
     * As above, with the caller's own time limit.
     */
    static void waitFor(String what, Condition c, long ms) {
        long end = System.currentTimeMillis() + ms;
        while (!c.holds()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what + " (screen " + GameCanvas.screenId
                        + ", mode " + GameCanvas.mode + ")");
            }
            sleep(20);
        }
    }

    /**
     * Holds a key for n frames.
     */
    static void hold(int keyCode, int n) {
        down(keyCode);
        frames(n);
        up(keyCode);
        frames(2);
    }

    /**
     * Goes to place location the way a door does (mode 18, then 20), back to play.
     */
    static void travel(final int location) {
        // These three writes start the same sequence a door does: target place, counter from 0,
        // then mode 18.
        GameCanvas.focusIndex = location;
        GameCanvas.animCounter = 0;
        GameCanvas.lastSelection = 18;
        waitMode(20);
        waitFor("place " + location, new Condition() {
            public boolean holds() {
                // Play is only settled once the new place is loaded and its map is no longer
                // dirty.
                return GameCanvas.mode == 0 && GameCanvas.focusIndex == location && !Game.mapDirty;
            }
        });
        frames(2);
    }

    /**
     * Puts the hero on a tile and waits for the camera to settle there.
     */
    static void placeHero(int x, int y) {
        // The tile is set directly; the wait for play covers anything stepping there opens.
        GameCanvas.characters[0].setTile(x, y);
        frames(2);
        waitMode(0);
        frames(3);
    }
}
