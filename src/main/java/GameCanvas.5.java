import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas
  extends Canvas
  implements Runnable
{

  static Image background;

  static int[] menuItems = new int[16];
  static String[] itemSuffixes = new String[16];
  static int[] menuArgs = new int[6];
  static int menuCursor = -1;
  static byte saveSlot = 0;
  static boolean needsRedraw;
  static byte[] buffer = new byte[252];
  static int screenId;
  static Character[] characters;
  static TextRenderer[][] animations;
  static byte[][][] animData;
  public static int menuResult = -1;
  static byte mode;
  static int hitIndex = -1;
  static int lastIndex = -1;
  static byte lastPressed = -1;
  static byte lastSelection;

  static Graphics graphics;
  static boolean actionPending;
  static int[] cursorStates;

  /**
   * Reloads the main character for a new layer but leaves its layer fields (state 6 to 9) as they
   * were. The new choice is published only through cursorStates 11 to 14. A newLayer of 0 or less
   * changes nothing and just resyncs and reloads.
   */
  private static void reloadLayerState(int newLayer) {
    Character mc = characters[0];
    // vertical always equals state[0]. For example, state[0] = 3 gives horizontal 13 and vertical
    // 3.
    int horizontal = mc.state[0] * 2 + 7;
    int vertical = (horizontal - 7) / 2;
    int prevLayer = mc.state[6];
    int prevLayerZ = mc.state[8];
    // The masks read the stored values as unsigned 0 to 255.
    int prevRightV = mc.state[7] & 0xFF;
    int prevLeftV = mc.state[9] & 0xFF;

    if (newLayer > 0) {
      if (mode >= 62 && mode <= 64) {
        mc.state[4] = newLayer - 1;
      } else if (cursorStates[2] == 0) {
        if (mode == 42)
          mc.state[7] = cursorStates[10];
        else {
          // If findIndex returns -1, the previous value stays.
          int idx = Character.findIndex(newLayer - 1, -1);
          if (idx != -1)
            mc.state[7] = idx;
        }
        mc.state[6] = newLayer - 1;
      } else {
        if (mode == 42)
          mc.state[9] = cursorStates[10];
        else {
          int idx = Character.findIndex(-1, newLayer - 1);
          if (idx != -1)
            mc.state[9] = idx;
        }
        mc.state[8] = newLayer - 1;
      }
    }

    // Copy the new values out before the reload, because the old ones are written back at the end.
    cursorStates[11] = mc.state[8];
    cursorStates[12] = mc.state[9] & 0xFF;
    cursorStates[13] = mc.state[6];
    cursorStates[14] = mc.state[7] & 0xFF;

    Character.loaded[vertical] = 0;
    Game.setState(0);

    // drop cached frames so the reload below has memory to work with
    for (int i = 0; i < animations.length; i++) {
      if (animations[i] != null) {
        for (int j = 0; j < animations[i].length; j++) {
          if (animations[i][j] != null && animations[i][j].frames != null)
            (animations[i][j]).frames = null;
        }
      }
    }
    System.gc();
    mc.load(horizontal, 0, true);
    // Restore after load so the character keeps its previous layers.
    mc.state[6] = prevLayer;
    mc.state[8] = prevLayerZ;
    mc.state[7] = prevRightV;
    mc.state[9] = prevLeftV;
  }

  private static void updateCursor(Character mc) {
    int[] worldPos = new int[2];
    Game.locate(mc.position[0], mc.position[1], worldPos);
    short[] cursorCoords = null;

    // Glides the cursor towards (hitIndex, lastIndex). Because of the dist < 22 snap, dist is
    // never 0 at the division.
    if (screenId != 20 && mode == 1) {
      int dx = hitIndex - Game.cursorX;
      int dy = lastIndex - Game.cursorY;
      int dist = GloftMMN.sqrt((long) (dx * dx + dy * dy));
      if (dist < 22) {
        Game.cursorX = hitIndex;
        Game.cursorY = lastIndex;
        // On arrival, a latched mode becomes lastSelection and the latch is cleared. With no
        // latch, lastSelection becomes 0.
        if (lastPressed == -1) {
          lastSelection = 0;
          lastPressed = -1;
          return;
        }
        lastSelection = lastPressed;
        lastPressed = -1;
        return;
      }
      // move 22 units towards the target, in 8.8 fixed point
      int nx = (dx << 8) / dist;
      // For dx = 30, dy = 40, dist = 50: nx = 153, ny = 204, so the step is 13, 17.
      int ny = (dy << 8) / dist;
      Game.cursorX += nx * 22 >> 8;
      Game.cursorY += ny * 22 >> 8;
      return;
    }

    if (mode == 20 || mode == 67)
      return;

    int hit = Game.findRegion(worldPos);

    if (Game.pressed || hit != -1) {
      int idx = Game.lookupRegion(worldPos);
      if (idx != -1) {
        cursorCoords = Game.hitRegions[idx];
        if (cursorCoords[1] != hitIndex || cursorCoords[2] != lastIndex) {
          hitIndex = cursorCoords[1];
          lastIndex = cursorCoords[2];
          // Latch the mode for the moment the glide arrives.
          lastPressed = mode;
          lastSelection = 1;
        }
      }
      if (Game.pressed) {
        // -10000 is off any 240x320 screen.
        Game.pendingX = -10000;
        Game.pendingY = -10000;
        if (cursorCoords != null) {
          hitIndex = cursorCoords[1];
          lastIndex = cursorCoords[2];
          Game.cursorX = hitIndex;
          Game.cursorY = lastIndex;
        } else {
          hitIndex = -1;
          lastIndex = -1;
        }
        if (mode == 0)
          Game.render(graphics, true, true);
      }
    }
  }

  private static boolean runOptionsMenu(int textId, int init) {
    String colon = null;
    if (menuCursor == 1 || menuCursor == 4)
      colon = ": ";
    else
      colon = " : ";
    graphics.setClip(0, 0, 240, 320);
    needsRedraw = true;
    boolean isLanguageMenu = false;
    if (lastSelection == 73 || mode == 73)
      isLanguageMenu = true;
    if (init == 1) {
      menuResult = 0;
      // The language menu has 3 items, so slot 3 is filled only otherwise. Slot 4 is always set.
      int count = 4 - (isLanguageMenu ? 1 : 0);
      initMenu(count, 0, true);
      menuArgs[2] = textId;
      menuArgs[3] = textId + 1;
      for (int i = 0; i < 4 - (isLanguageMenu ? 1 : 0); i++)
        menuItems[i] = textId + i + 2;
      if (!isLanguageMenu)
        menuItems[3] = textId + 11;
      menuItems[4] = textId + 10;
      menuArgs[5] = -1;
    }
    int selection = menuArgs[0];
    if (init != 1 && actionPending) {
      if (screenId == 21)
        graphics.drawImage(background, 0, 0, 20);
      if (selection == 0) {
        // Item 0 toggles sound. Turning it on plays sound 5 as feedback.
        GloftMMN.soundEnabled = !GloftMMN.soundEnabled ? true : false;
        if (GloftMMN.soundEnabled)
          GloftMMN.playSound(5);
        else
          GloftMMN.stopSound();
      } else if (selection == 3) {
        menuResult = -1;
        if (isLanguageMenu)
          return true;
        setScreen(22);
        runSelectionMenu(textId + 11, 1);
        return false;
      } else if (selection == 4) {
        menuResult = -1;
        return true;
      }
    }
    // textId + 5 is the "on" label and textId + 6 the "off" label.
    int assist = GloftMMN.soundEnabled ? 5 : 6;
    itemSuffixes[0] = colon + GloftMMN.getText(textId + assist);
    assist = saveSlot == 1 ? 5 : 6;
    if (menuCursor == 1)
      itemSuffixes[1] = ": " + GloftMMN.getText(textId + assist);
    else
      itemSuffixes[1] = " : " + GloftMMN.getText(textId + assist);
    if (textId == 889)
      itemSuffixes[2] = colon + GloftMMN.getText(895);
    else
      itemSuffixes[2] = colon + GloftMMN.getText(36);
    if ((init == 1 || needsRedraw) && background != null)
      graphics.drawImage(background, 120, 160, 3);
    updateMenuInput(false);
    drawMenu(graphics, false, false);
    return false;
  }

  private static boolean runSelectionMenu(int textId, int init) {
    graphics.setClip(0, 0, 240, 320);
    needsRedraw = true;
    if (init == 1) {
      initMenu(5, 0, true);
      menuArgs[2] = textId;
      menuArgs[3] = 31;
      for (int i = 0; i < 5; i++)
        menuItems[i] = i + 61;
      menuItems[5] = 40;
      menuArgs[5] = -1;
    }
    int selection = menuArgs[0];
    if (init != 1 && actionPending) {
      actionPending = false;
      if (selection == 5)
        return true;
      // Picking the current entry again does nothing. Otherwise the resource is reloaded, the menu
      // is rebuilt and the choice is saved.
      if (selection != menuCursor) {
        menuCursor = selection;
        GloftMMN.loadResource("/3", 1);
        runSelectionMenu(textId, 1);
        writeSaveValue(2);
        return false;
      }
    }
    if ((init == 1 || needsRedraw) && background != null)
      graphics.drawImage(background, 120, 160, 3);
    updateMenuInput(false);
    drawMenu(graphics, false, false);
    return false;
  }
}
