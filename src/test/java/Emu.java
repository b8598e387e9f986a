import java.util.Vector;

import org.microemu.log.Logger;
import org.microemu.log.LoggerAppender;
import org.microemu.log.LoggingEvent;

/**
 * Runs the MIDlet in MicroEmulator's headless host, in this JVM and with its classes, so a test
 * drives the real GameCanvas by key events and reads its state. One MIDlet per test JVM.
 */
class Emu {

    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, LEFT_SOFT = -6, RIGHT_SOFT = -7;

    static final Vector log = new Vector();

    interface Condition {
        boolean holds();
    }

    static void start() {
        Logger.addAppender(new LoggerAppender() {
            public void append(LoggingEvent event) {
                log.addElement(event.getMessage());
            }
        });
        org.microemu.app.Headless.main(new String[]{"--usesystemclassloader", "--propertiesjad",
                "src/test/resources/test.jad", "--device", "org/microemu/device/large/device.xml", "GloftMMN"});
        waitFor("the game loop", new Condition() {
            public boolean holds() {
                return GloftMMN.canvas != null && GameCanvas.animTimer > 0;
            }
        });
    }

    static void waitFor(String what, Condition c) {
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
     * A tap: pressed for two frames, then released, then two frames to act on it.
     */
    static void press(int keyCode) {
        GloftMMN.canvas.keyPressed(keyCode);
        frames(2);
        GloftMMN.canvas.keyReleased(keyCode);
        frames(2);
    }

    static void frames(int n) {
        final long until = GameCanvas.animTimer + n;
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
            throw new RuntimeException(e);
        }
    }

    static boolean logged(String text) {
        for (int i = 0; i < log.size(); i++) {
            if (String.valueOf(log.elementAt(i)).indexOf(text) >= 0) {
                return true;
            }
        }
        return false;
    }
}
