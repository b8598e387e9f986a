import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * A sheet of modules, animations and palettes, which is also the game's font. Modules are plain
 * rectangles of one palette colour; images of them are built per palette into imageCache.
 * <p>
 * A sheet is text, one command per line (';' also ends a command, '#' starts a comment):
 * <pre>
 * p RRGGBB RRGGBB ...       a palette, in order
 * m w h colour              a module: a w by h rectangle of that palette entry, in order
 * a id [ticks]              starts animation id, showing each frame for ticks updates (1)
 * f                         adds a frame to the animation; its items follow
 * d module dx dy            draws a module at dx, dy from the frame's point
 * e id dx dy [b1 b2]        a layout marker: GameCanvas.drawMenuElement paints element id there
 * </pre>
 * As a font it draws with the device font, in entry 0 of palette style, and entry 1 between
 * '{' and '}'.
 */
public class TextRenderer {

    static int lastWidth;
    static int lastHeight;
    // Scratch pixels while big images are built; the region map sets and drops it.
    static int[] pixelBuffer;

    int flags;
    int palette;
    int paletteCount;
    int moduleCount;
    int[][] palettes;
    Image[][] imageCache;

    private int[] moduleWidth;
    private int[] moduleHeight;
    private int[] moduleColour;
    // anims[id][frame] is a list of items, six ints each: kind ('d' or 'e'), id, dx, dy, b1, b2.
    private int[][][] anims;
    private int[] animTicks;

    private static Font deviceFont;

    void load(byte[] data, int offset, int flags, boolean option) {
        int[][] paletteList = new int[8][];
        int[] sizes = new int[96];
        int[][][] animList = new int[8][][];
        int[] ticks = new int[8];
        int[] items = new int[64];
        int itemCount = 0;
        int anim = -1;
        int lineStart = offset;
        // Running to data.length ends a last command that has no '\n' or ';'.
        for (int i = offset; i <= data.length; i++) {
            if (i < data.length && data[i] != '\n' && data[i] != ';') {
                continue;
            }
            int end = i;
            for (int k = lineStart; k < i; k++) {
                if (data[k] == '#') {
                    end = k;
                    break;
                }
            }
            int start = lineStart;
            lineStart = i + 1;
            while (start < end && data[start] <= ' ') {
                start++;
            }
            if (start >= end) {
                continue;
            }
            char command = (char) data[start];
            // Only palettes are hex, e.g. "p FF0000 00FF00" gives {0xFF0000, 0x00FF00}. All other
            // commands are decimal.
            int[] numbers = GloftMMN.parseNumbers(data, start + 1, end, command == 'p' ? 16 : 10);
            int count = numbers.length;
            if (command == 'p') {
                if (paletteCount == paletteList.length) {
                    int[][] bigger = new int[paletteCount * 2][];
                    System.arraycopy(paletteList, 0, bigger, 0, paletteCount);
                    paletteList = bigger;
                }
                paletteList[paletteCount] = new int[count];
                System.arraycopy(numbers, 0, paletteList[paletteCount++], 0, count);
            } else if (command == 'm') {
                // Three ints per module (w, h, colour); the list doubles when full. 'm' must give
                // w and h; a missing colour is entry 0.
                if (moduleCount * 3 == sizes.length) {
                    int[] bigger = new int[sizes.length * 2];
                    System.arraycopy(sizes, 0, bigger, 0, sizes.length);
                    sizes = bigger;
                }
                sizes[moduleCount * 3] = numbers[0];
                sizes[moduleCount * 3 + 1] = numbers[1];
                sizes[moduleCount * 3 + 2] = count > 2 ? numbers[2] : 0;
                moduleCount++;
            } else if (command == 'a' || command == 'f') {
                // itemCount is -1 right after 'a', when no frame is open. Each 'f' closes the
                // frame opened before it, and the next 'a', 'f' or the end of the sheet commits
                // the last one.
                if (anim >= 0 && itemCount >= 0 && animList[anim] != null) {
                    addFrameItems(animList, anim, items, itemCount);
                }
                itemCount = 0;
                if (command == 'a') {
                    anim = numbers[0];
                    if (anim >= animList.length) {
                        // The list grows past the id, e.g. id 20 gives 28 slots.
                        int size = anim + 8;
                        int[][][] bigger = new int[size][][];
                        System.arraycopy(animList, 0, bigger, 0, animList.length);
                        animList = bigger;
                        int[] biggerTicks = new int[size];
                        System.arraycopy(ticks, 0, biggerTicks, 0, ticks.length);
                        ticks = biggerTicks;
                    }
                    // Giving the same id again starts that animation over with no frames.
                    animList[anim] = new int[0][];
                    ticks[anim] = count > 1 ? numbers[1] : 1;
                    itemCount = -1;
                }
            } else if (command == 'd' || command == 'e') {
                // Items directly after 'a' open a frame without an 'f'.
                if (itemCount < 0) {
                    itemCount = 0;
                }
                if ((itemCount + 1) * 6 > items.length) {
                    int[] bigger = new int[items.length * 2];
                    System.arraycopy(items, 0, bigger, 0, items.length);
                    items = bigger;
                }
                int base = itemCount * 6;
                items[base] = command;
                for (int n = 0; n < 5; n++) {
                    // Numbers not given are 0, and numbers after the fifth are dropped.
                    items[base + 1 + n] = n < count ? numbers[n] : 0;
                }
                itemCount++;
            }
        }
        if (anim >= 0 && itemCount >= 0) {
            addFrameItems(animList, anim, items, itemCount);
        }
        palettes = new int[paletteCount][];
        System.arraycopy(paletteList, 0, palettes, 0, paletteCount);
        moduleWidth = new int[moduleCount];
        moduleHeight = new int[moduleCount];
        moduleColour = new int[moduleCount];
        for (int m = 0; m < moduleCount; m++) {
            moduleWidth[m] = sizes[m * 3];
            moduleHeight[m] = sizes[m * 3 + 1];
            moduleColour[m] = sizes[m * 3 + 2];
        }
        anims = animList;
        animTicks = ticks;
        // flags 0 or below keeps the sheet's flags.
        if (flags > 0) {
            this.flags = flags;
        }
    }

    private static void addFrameItems(int[][][] animList, int anim, int[] items, int itemCount) {
        int[][] frames = animList[anim];
        int[][] more = new int[frames.length + 1][];
        System.arraycopy(frames, 0, more, 0, frames.length);
        // The items are copied, so the shared buffer can be reused for the next frame.
        more[frames.length] = new int[itemCount * 6];
        System.arraycopy(items, 0, more[frames.length], 0, itemCount * 6);
        animList[anim] = more;
    }

    /**
     * Builds the images of modules firstModule to lastModule (-1 for all) in the colours of
     * palette srcPal, into imageCache[dstSlot]. Modules of no size get no image.
     */
    void buildImages(int srcPal, int firstModule, int lastModule, int x, int dstSlot) {
        if (palettes == null || srcPal < 0 || srcPal >= paletteCount) {
            return;
        }
        if (imageCache == null) {
            imageCache = new Image[paletteCount > 0 ? paletteCount : 1][];
        }
        // dstSlot must be below the number of palettes the cache was first made for.
        if (imageCache[dstSlot] == null) {
            imageCache[dstSlot] = new Image[moduleCount];
        }
        if (lastModule < 0) {
            lastModule = moduleCount - 1;
        }
        for (int m = firstModule; m <= lastModule && m < moduleCount; m++) {
            if (moduleWidth[m] > 0 && moduleHeight[m] > 0) {
                Image image = Image.createImage(moduleWidth[m], moduleHeight[m]);
                Graphics g = image.getGraphics();
                g.setColor(colourOf(srcPal, m));
                g.fillRect(0, 0, moduleWidth[m], moduleHeight[m]);
                imageCache[dstSlot][m] = image;
            }
        }
    }

    private int colourOf(int pal, int module) {
        int[] colours = palettes[pal];
        // The colour index wraps around the palette, e.g. colour 5 in a 4-entry palette is entry
        // 1.
        return colours[moduleColour[module] % colours.length];
    }

    /**
     * The colour of a module in palette pal (wrapped to the palettes there are).
     */
    int colour(int pal, int module) {
        // pal wraps too, e.g. pal 3 with 2 palettes uses palette 1.
        return colourOf(pal % paletteCount, module);
    }

    int[] moduleSize(int module) {
        return new int[]{moduleWidth[module], moduleHeight[module]};
    }

    void releaseImages() {
        imageCache = null;
    }

    /**
     * Drops the palettes once images are built; drawing then uses the images alone.
     */
    void releaseData() {
        palettes = null;
    }

    int frameCount(int anim) {
        if (anims == null || anim < 0 || anim >= anims.length || anims[anim] == null) {
            return 0;
        }
        return anims[anim].length;
    }

    int ticks(int anim) {
        return animTicks[anim];
    }

    private int[] frameItems(int anim, int frame) {
        int count = frameCount(anim);
        if (count == 0) {
            return null;
        }
        // The frame wraps, e.g. frame 5 of 3 shows frame 2; a negative frame shows frame 0.
        return anims[anim][(frame < 0 ? 0 : frame) % count];
    }

    /**
     * Paints a frame of animation anim at x, y. Flag 1 mirrors it. A layout marker hands its
     * element to GameCanvas.drawMenuElement, which may paint other frames meanwhile, so only
     * locals are used here.
     */
    void drawFrame(Graphics g, int anim, int frame, int x, int y, int flags, int hx, int hy) {
        int[] items = frameItems(anim, frame);
        if (items == null) {
            return;
        }
        for (int i = 0; i < items.length; i += 6) {
            int dx = items[i + 2];
            if (items[i] == 'd') {
                int module = items[i + 1];
                if ((flags & 1) != 0) {
                    // A mirrored module keeps its far edge at -dx. dx 4 with width 10 draws at
                    // -14, so it ends at -4.
                    dx = -dx - moduleWidth[module];
                }
                paintModule(g, module, x + dx, y + items[i + 3], 0, 0, 0);
            } else {
                if ((flags & 1) != 0) {
                    // A marker is a point, so only its offset is mirrored.
                    dx = -dx;
                }
                // b1 and b2 are passed as 0 to 255, so -1 arrives as 255.
                GameCanvas.drawMenuElement(g, items[i + 1], items[i + 4] & 0xFF, items[i + 5] & 0xFF, x + dx, y + items[i + 3]);
            }
        }
    }

    void paintModule(Graphics g, int module, int x, int y, int flags, int hx, int hy) {
        if (module < 0 || module >= moduleCount) {
            return;
        }
        // The cache slot of the current palette is used. If no image is there, the module is
        // filled from palette data, and after releaseData it is not drawn.
        Image[] images = imageCache != null && palette < imageCache.length ? imageCache[palette] : null;
        if (images != null && images[module] != null) {
            g.drawImage(images[module], x, y, Graphics.TOP | Graphics.LEFT);
        } else if (palettes != null && palette < paletteCount && moduleWidth[module] > 0) {
            g.setColor(colourOf(palette, module));
            g.fillRect(x, y, moduleWidth[module], moduleHeight[module]);
        }
    }

    /**
     * The bounds {left, top, right, bottom} of a frame's modules, in the units of x and y, which
     * the caller gives in 1/256 pixels.
     */
    void getFrameRect(int[] out, int anim, int frame, int x, int y, int flags, int hx, int hy) {
        int[] items = frameItems(anim, frame);
        int left = 0;
        int top = 0;
        int right = 0;
        int bottom = 0;
        boolean any = false;
        for (int i = 0; items != null && i < items.length; i += 6) {
            if (items[i] == 'd') {
                int module = items[i + 1];
                int l = items[i + 2];
                if ((flags & 1) != 0) {
                    l = -l - moduleWidth[module];
                }
                int t = items[i + 3];
                if (!any || l < left) {
                    left = l;
                }
                if (!any || t < top) {
                    top = t;
                }
                if (!any || l + moduleWidth[module] > right) {
                    right = l + moduleWidth[module];
                }
                if (!any || t + moduleHeight[module] > bottom) {
                    bottom = t + moduleHeight[module];
                }
                any = true;
            }
        }
        // Module offsets are pixels and are shifted into 8.8. A frame without modules gives an
        // empty rectangle at x, y.
        out[0] = x + (left << 8);
        out[1] = y + (top << 8);
        out[2] = x + (right << 8);
        out[3] = y + (bottom << 8);
    }

    /**
     * The offset {dx, dy} of layout marker id in a frame, or null when the frame has none.
     */
    int[] markerOffset(int anim, int frame, int id) {
        int[] items = frameItems(anim, frame);
        for (int i = 0; items != null && i < items.length; i += 6) {
            if (items[i] == 'e' && items[i + 1] == id) {
                return new int[]{items[i + 2], items[i + 3]};
            }
        }
        return null;
    }

    // ---------------------------------------------------------------- font

    private static Font font() {
        if (deviceFont == null) {
            deviceFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
        }
        return deviceFont;
    }

    /**
     * Sets lastWidth to the widest line and lastHeight to the height of all lines.
     */
    void measure(String s) {
        Font f = font();
        int width = 0;
        int lines = 0;
        int start = 0;
        // Running to s.length() counts a trailing '\n' as one more empty line: "a\n" is 2 lines,
        // and "" is 1 line of width 0.
        while (start <= s.length()) {
            int end = s.indexOf('\n', start);
            if (end < 0) {
                end = s.length();
            }
            int w = f.stringWidth(plain(s.substring(start, end)));
            if (w > width) {
                width = w;
            }
            lines++;
            start = end + 1;
        }
        lastWidth = width;
        lastHeight = lines * f.getHeight();
    }

    /**
     * '{' and '}' only switch colour, so they are neither drawn nor measured.
     */
    private static String plain(String line) {
        if (line.indexOf('{') < 0 && line.indexOf('}') < 0) {
            return line;
        }
        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < line.length(); i++) {
            char c = line.charAt(i);
            if (c != '{' && c != '}') {
                sb.append(c);
            }
        }
        return sb.toString();
    }

    /**
     * Draws s, line by line, with the Graphics anchor bits HCENTER, RIGHT, VCENTER and BOTTOM
     * applied to the whole block.
     */
    void drawString(Graphics g, String s, int x, int y, int anchor, int style) {
        if (s == null) {
            return;
        }
        Font f = font();
        // The block size ends up in the shared lastWidth and lastHeight, overwriting any earlier
        // measure.
        measure(s);
        if ((anchor & Graphics.VCENTER) != 0) {
            y -= lastHeight / 2;
        } else if ((anchor & Graphics.BOTTOM) != 0) {
            y -= lastHeight;
        }
        int normal = 0xFFFFFF;
        int highlight = 0xFFCC00;
        // A style without a palette draws white, or black for style 1. Highlights stay amber
        // unless a palette gives its own.
        if (palettes != null && style >= 0 && style < paletteCount) {
            normal = palettes[style][0];
            highlight = palettes[style].length > 1 ? palettes[style][1] : normal;
        } else if (style == 1) {
            normal = 0;
        }
        g.setFont(f);
        // The highlight carries across line breaks until a '}'.
        boolean marked = false;
        int start = 0;
        while (start <= s.length()) {
            int end = s.indexOf('\n', start);
            if (end < 0) {
                end = s.length();
            }
            String line = s.substring(start, end);
            int lineX = x;
            int w = f.stringWidth(plain(line));
            if ((anchor & Graphics.HCENTER) != 0) {
                lineX -= w / 2;
            } else if ((anchor & Graphics.RIGHT) != 0) {
                lineX -= w;
            }
            int runStart = 0;
            for (int i = 0; i <= line.length(); i++) {
                // Every brace ends a run: the text before it is drawn, and x moves on by its
                // width.
                if (i == line.length() || line.charAt(i) == '{' || line.charAt(i) == '}') {
                    String run = line.substring(runStart, i);
                    g.setColor(marked ? highlight : normal);
                    g.drawString(run, lineX, y, Graphics.TOP | Graphics.LEFT);
                    lineX += f.stringWidth(run);
                    if (i < line.length()) {
                        marked = line.charAt(i) == '{';
                    }
                    runStart = i + 1;
                }
            }
            y += f.getHeight();
            start = end + 1;
        }
    }
}
