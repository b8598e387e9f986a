import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Display;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.midlet.MIDlet;

/**
 * The MIDlet. It starts the GameCanvas thread and holds the shared services the canvas calls
 * statically: resource packs, texts, sounds and random numbers.
 * <p>
 * A pack "/N" is the resource folder "/N/": entry n is the resource "/N/n". Raw entries (images,
 * sprite sheets, byte blocks) are read as they are stored; tables are text, one row per line,
 * numbers separated by spaces. A text set is the entry language * 4 + set of pack "/3", one
 * "id text" per line, "\n" standing for a line break; a language without its own set reads the
 * English one.
 */
public class GloftMMN extends MIDlet {

    static GloftMMN midlet;

    static GameCanvas canvas;

    // Set by the carrier build to offer the buy link from the title screen; off in this build.
    static boolean linkEnabled;

    // The open pack's folder and the bytes of the entry read last; null when nothing is open.
    static Object packName;
    static Object packData;

    static Random rng = new Random();

    static boolean soundEnabled;
    static int currentSound = -1;
    // Loop count per sound id as last played; below 1 means it loops.
    static int[] soundLoops = new int[21];

    private static String[] texts = new String[0];
    private static Player[] players = new Player[21];
    private static byte[][] soundData = new byte[21][];
    private static String[] soundTypes = new String[21];

    public GloftMMN() {
        midlet = this;
    }

    public void startApp() {
        // canvas is null only on the first start, so a resume after pauseApp shows the same canvas
        // again and never starts a second game thread.
        if (canvas == null) {
            canvas = new GameCanvas();
            Display.getDisplay(this).setCurrent(canvas);
            new Thread(canvas).start();
        } else {
            Display.getDisplay(this).setCurrent(canvas);
        }
    }

    public void pauseApp() {
    }

    public void destroyApp(boolean unconditional) {
        stopAllSounds();
        notifyDestroyed();
    }

    /**
     * Opens the pending link at once instead of waiting for the canvas loop.
     */
    static void launchLink() {
        try {
            // pendingUrl is cleared only when the request returns; if it throws, the link stays
            // pending.
            midlet.platformRequest(GameCanvas.pendingUrl);
            GameCanvas.pendingUrl = null;
        } catch (Exception e) {
        }
    }

    // ---------------------------------------------------------------- packs

    static void openPack(String name) {
        closePack();
        packName = name;
    }

    static void closePack() {
        packName = null;
        packData = null;
    }

    /**
     * The whole stored entry, or null when the open pack has no such entry.
     */
    static byte[] readEntry(int entry) {
        // packData always holds the result of the last read, null included, until the pack is
        // closed or another entry is read.
        byte[] data = readResource(packName + "/" + entry);
        packData = data;
        return data;
    }

    static byte[] readResource(String name) {
        try {
            InputStream in = GloftMMN.class.getResourceAsStream(name);
            if (in == null) {
                return null;
            }
            byte[] data = new byte[1024];
            int length = 0;
            int n;
            // Reading goes on until read returns 0 or -1. A full buffer is doubled before the next
            // read so there is always room, e.g. 1024 becomes 2048 after the first kilobyte.
            while ((n = in.read(data, length, data.length - length)) > 0) {
                length += n;
                if (length == data.length) {
                    byte[] bigger = new byte[length * 2];
                    System.arraycopy(data, 0, bigger, 0, length);
                    data = bigger;
                }
            }
            in.close();
            // Trimmed copy, so the result is exactly as long as the stored resource.
            byte[] result = new byte[length];
            System.arraycopy(data, 0, result, 0, length);
            return result;
        } catch (Exception e) {
            // Any read failure counts the same as a missing resource.
            return null;
        }
    }

    static byte[] readBytes(int entry) {
        int[] values = parseNumbers(readEntry(entry), 0, -1);
        byte[] result = new byte[values.length];
        for (int i = 0; i < values.length; i++) {
            // Only the low 8 bits are kept, so 200 becomes -56.
            result[i] = (byte) values[i];
        }
        return result;
    }

    static short[] readShorts(int entry) {
        int[] values = parseNumbers(readEntry(entry), 0, -1);
        short[] result = new short[values.length];
        for (int i = 0; i < values.length; i++) {
            // Only the low 16 bits are kept, so 40000 becomes -25536.
            result[i] = (short) values[i];
        }
        return result;
    }

    /**
     * One row per line of the entry; blank and comment lines are no rows.
     */
    static byte[][] readByteTable(int entry) {
        byte[] data = readEntry(entry);
        byte[][] table = new byte[8][];
        int rows = 0;
        int start = 0;
        // Running to data.length closes a last line that has no '\n'.
        for (int i = 0; i <= data.length; i++) {
            if (i == data.length || data[i] == '\n') {
                int first = start;
                // Leading blanks and control characters, a lone '\r' among them, are skipped only
                // to find the first real character. Empty lines and lines starting with '#' make
                // no row.
                while (first < i && data[first] <= ' ') {
                    first++;
                }
                if (first < i && data[first] != '#') {
                    // Parsing starts at the line start, and any '#' later in the line ends its
                    // numbers.
                    int[] values = parseNumbers(data, start, i);
                    if (rows == table.length) {
                        byte[][] bigger = new byte[rows * 2][];
                        System.arraycopy(table, 0, bigger, 0, rows);
                        table = bigger;
                    }
                    table[rows] = new byte[values.length];
                    for (int k = 0; k < values.length; k++) {
                        table[rows][k] = (byte) values[k];
                    }
                    rows++;
                }
                start = i + 1;
            }
        }
        byte[][] result = new byte[rows][];
        System.arraycopy(table, 0, result, 0, rows);
        return result;
    }

    /**
     * Decimal numbers separated by blanks between start and end (-1 for the end of the data).
     * A '#' starts a comment up to the end of its line.
     */
    static int[] parseNumbers(byte[] data, int start, int end) {
        return parseNumbers(data, start, end, 10);
    }

    static int[] parseNumbers(byte[] data, int start, int end, int radix) {
        if (end < 0) {
            end = data.length;
        }
        int[] values = new int[16];
        int count = 0;
        int i = start;
        while (i < end) {
            int c = data[i];
            if (c == '#') {
                while (i < end && data[i] != '\n') {
                    i++;
                }
            } else if (c == '-' || java.lang.Character.digit((char) c, radix) >= 0) {
                boolean negative = c == '-';
                // A '-' with no digits after it adds a 0.
                if (negative) {
                    i++;
                }
                int value = 0;
                int digit;
                while (i < end && (digit = java.lang.Character.digit((char) data[i], radix)) >= 0) {
                    // There is no overflow check; longer numbers wrap around in int. For example,
                    // "12" is 1 * 10 + 2.
                    value = value * radix + digit;
                    i++;
                }
                // The list doubles when full: 16, 32, 64 and so on.
                if (count == values.length) {
                    int[] bigger = new int[count * 2];
                    System.arraycopy(values, 0, bigger, 0, count);
                    values = bigger;
                }
                values[count++] = negative ? -value : value;
            } else {
                i++;
            }
        }
        int[] result = new int[count];
        System.arraycopy(values, 0, result, 0, count);
        return result;
    }

    // ---------------------------------------------------------------- texts

    /**
     * Loads a text set of the current language (GameCanvas.menuCursor) and leaves its pack open.
     */
    static void loadTexts(String pack, int set) {
        openPack(pack);
        // A cursor below 0 reads as language 0.
        int language = GameCanvas.menuCursor < 0 ? 0 : GameCanvas.menuCursor;
        // Language 2 with set 1 reads entry 9. When that entry is missing, entry set (language 0)
        // is read instead.
        byte[] data = readEntry(language * 4 + set);
        if (data == null) {
            data = readEntry(set);
        }
        String all;
        try {
            // Texts are UTF-8. If that encoding throws, the platform default is used.
            all = new String(data, "UTF-8");
        } catch (Exception e) {
            all = new String(data);
        }
        int max = -1;
        String[] loaded = new String[1024];
        int start = 0;
        while (start < all.length()) {
            int end = all.indexOf('\n', start);
            if (end < 0) {
                end = all.length();
            }
            String line = all.substring(start, end);
            start = end + 1;
            int space = line.indexOf(' ');
            // A line needs a non-empty id before its first space. Lines without one and lines
            // starting with '#' are skipped.
            if (space <= 0 || line.charAt(0) == '#') {
                continue;
            }
            // The id must be a decimal number; otherwise NumberFormatException leaves loadTexts
            // and texts stays unchanged.
            int id = Integer.parseInt(line.substring(0, space));
            if (id >= loaded.length) {
                // Growing to twice the id always fits it, e.g. id 1500 gives 3000 slots.
                String[] bigger = new String[id * 2];
                System.arraycopy(loaded, 0, bigger, 0, loaded.length);
                loaded = bigger;
            }
            loaded[id] = unescape(line.substring(space + 1));
            if (id > max) {
                max = id;
            }
        }
        // texts ends at the highest id found. Ids in between that were not given stay null, and a
        // set with no lines gives an empty array.
        texts = new String[max + 1];
        System.arraycopy(loaded, 0, texts, 0, max + 1);
    }

    /**
     * Each two-character sequence backslash-n becomes a real line break, so "a\nb" written that
     * way turns into two lines.
     */
    private static String unescape(String text) {
        int k = text.indexOf("\\n");
        if (k < 0) {
            return text;
        }
        StringBuffer sb = new StringBuffer();
        int start = 0;
        while (k >= 0) {
            sb.append(text.substring(start, k)).append('\n');
            start = k + 2;
            k = text.indexOf("\\n", start);
        }
        return sb.append(text.substring(start)).toString();
    }

    /**
     * A text of the loaded set, or null when the set has none under that id.
     */
    static String getText(int id) {
        if (id < 0 || id >= texts.length) {
            return null;
        }
        return texts[id];
    }

    // ---------------------------------------------------------------- sounds

    static void initSound() {
        // Fresh tables of 21 slots, so sound ids run from 0 to 20.
        players = new Player[21];
        soundData = new byte[21][];
        soundTypes = new String[21];
    }

    /**
     * Keeps entry id of the open pack as sound id. A MIDI file (it starts with "MThd") plays as
     * audio/midi, anything else as audio/x-wav.
     */
    static void loadSound(int id) {
        byte[] data = readEntry(id);
        if (data == null) {
            return;
        }
        // Pack "/19" keeps the title music as entry 20; it is played as sound 5.
        if (id == 20) {
            id = 5;
        }
        soundData[id] = data;
        // Only the first two bytes are compared. Data of 4 bytes or fewer is always taken as wav.
        soundTypes[id] = data.length > 4 && data[0] == 'M' && data[1] == 'T' ? "audio/midi" : "audio/x-wav";
        // Clearing the player makes the next prepareSound build one from the new data.
        players[id] = null;
    }

    static void prepareSound(int id) {
        // An existing player is reused, so preparing twice costs nothing.
        if (id < 0 || soundData[id] == null || players[id] != null) {
            return;
        }
        try {
            players[id] = Manager.createPlayer(new java.io.ByteArrayInputStream(soundData[id]), soundTypes[id]);
            players[id].realize();
            players[id].prefetch();
        } catch (Throwable e) {
            // A failed player leaves the slot null. start then plays nothing, and the next
            // prepareSound tries again.
            players[id] = null;
        }
    }

    static void playSound(int id) {
        // A stored count of 0 means the sound never played, and it plays once.
        playSound(id, soundLoops[id] == 0 ? 1 : soundLoops[id]);
    }

    /**
     * loops -1 plays for ever. Nothing plays while sound is off.
     */
    static void playSound(int id, int loops) {
        if (id < 0 || id >= players.length) {
            return;
        }
        // The loop count and currentSound are recorded even while sound is off.
        soundLoops[id] = loops;
        currentSound = id;
        start(id, loops);
    }

    private static void start(int id, int loops) {
        if (!soundEnabled) {
            return;
        }
        prepareSound(id);
        try {
            if (players[id] != null) {
                // The player is stopped before setLoopCount, which MMAPI refuses on a started
                // player. Rewinding makes a playing sound restart from its beginning.
                players[id].stop();
                players[id].setMediaTime(0);
                players[id].setLoopCount(loops);
                players[id].start();
            }
        } catch (Throwable e) {
        }
    }

    static void playEffect(int id) {
        // An effect never cuts the music short.
        if (currentSound < 0 || !isSoundPlaying(currentSound)) {
            // An effect changes neither currentSound nor soundLoops.
            start(id, 1);
        }
    }

    static boolean isSoundPlaying(int id) {
        return id >= 0 && id < players.length && players[id] != null && players[id].getState() == Player.STARTED;
    }

    static void stopSound(int id) {
        if (id >= 0 && id < players.length && players[id] != null) {
            try {
                players[id].stop();
            } catch (Throwable e) {
            }
        }
    }

    static void stopSound() {
        stopSound(currentSound);
    }

    static void stopAllSounds() {
        for (int i = 0; i < players.length; i++) {
            stopSound(i);
        }
    }

    /**
     * Closes players that have finished, so only playing sounds hold a device.
     */
    static void updateSounds() {
        for (int i = 0; i < players.length; i++) {
            // PREFETCHED with a positive loop count means a stopped finite sound. Looping sounds,
            // the current sound, and ids whose stored count is still 0 keep their players.
            if (players[i] != null && players[i].getState() == Player.PREFETCHED && soundLoops[i] > 0 && i != currentSound) {
                players[i].close();
                players[i] = null;
            }
        }
    }

    static void releaseSounds() {
        stopAllSounds();
        for (int i = 0; i < players.length; i++) {
            if (players[i] != null) {
                players[i].close();
                players[i] = null;
            }
        }
    }

    static void shutdownSound() {
        // Players are left open here; releaseSounds closes them. Without data, prepareSound builds
        // nothing new.
        soundData = new byte[21][];
        currentSound = -1;
    }

    // ---------------------------------------------------------------- numbers

    /**
     * A random number from lo up to but not including hi.
     */
    static int randomInt(int lo, int hi) {
        if (hi <= lo) {
            return lo;
        }
        // The unsigned shift clears the sign bit so the remainder is never negative. For example,
        // lo 3 and hi 7 give 3 to 6.
        return lo + (rng.nextInt() >>> 1) % (hi - lo);
    }

    /**
     * Integer square root rounded down, found bit by bit; below 1 gives 0. For example, sqrt(10)
     * is 3.
     */
    static int sqrt(long value) {
        if (value <= 0) {
            return 0;
        }
        long root = 0;
        long bit = 1L << 62;
        // bit starts at the highest power of four not above value: 4 for 10.
        while (bit > value) {
            bit >>= 2;
        }
        while (bit != 0) {
            if (value >= root + bit) {
                value -= root + bit;
                root = (root >> 1) + bit;
            } else {
                root >>= 1;
            }
            bit >>= 2;
        }
        return (int) root;
    }
}
