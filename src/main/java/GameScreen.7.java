import com.nokia.mid.ui.FullCanvas;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;

/**
 * Full-screen canvas that runs the game's screens as one state machine: currentState picks the
 * painter and changeState() switches screens. Nearly all of its state is static. Most methods
 * first compare one of the integrityKey fields with the matching CheckTable.checks entry and
 * return (or return 0) on a mismatch.
 */
public final class GameScreen extends FullCanvas
  implements  Runnable, CommandListener {
  public static short screenWidth;
  public static short screenHeight;
  public static short centerX;
  public static short baseY;
  public static int frameCounter;
  static  Image backgroundImage;
  static  Image backgroundImage2;
  static  Image bannerImages3[];
  static  Image iconImages2[];
  static  Image cursorImage;
  static  Image arrowStrip;
  static  Image frameImages[];
  static  Image overlayImage;
  static  Image attackImage;
  static  Image bannerImage;
  static  Image bubbleImages[];
  static  Image arrowImages2[];
  static  Image effectSprites[];
  static  Image tabImages[];
  static  Image cornerImage2;
  public static final byte commandTable[][];
  public static final byte dataTableC[][];
  static  Image digitImage;
  static  Image campImage;
  static  Image titleImages[];
  static  Image extraImages[];
  static  Image extraImages2[];
  public static  boolean paused;
  public static  int menuIndex;
  public static  int moveLimit;
  public static  int listIndex;
  public static final String menuLabels[];
  public static  Player musicPlayer;
  public static  boolean itemFlags[];
  public static  int currentMusic;
  public static  int animTick;
  public static TextResources textData;
  public static  String menuItems[];
  public static  Random random;
  public static  Font font;
  public static final int lineHeight;
  public static final int baselineOffset;
  public static  int currentIndex;
  public static  int scrollOffset;
  public static  int clipBottom;
  public static  int clipTop;
  public static  int visibleLines;
  public static  int scrollPos;
  public static  int textWidth;
  public static byte previousState;
  public static byte currentState;
  public static byte menuType;
  public static byte modeFlag;
  public static byte selectedIndex;
  public static byte previousCursor;
  public static  int progress;
  public static  boolean allowAll;
  public static  boolean canInteract;
  public static byte campStage;
  public static byte phase;
  public static Vector actors;
  public static  boolean fadeOut;
  public static  boolean blackout;
  public static  int fadeWidth;
  public static  int animFrame;
  public static  int itemOffset;
  public static  int viewHeight;
  public static  int cellHeight;
  public static  int contentHeight;
  public static  boolean scrollDown;
  public static  int scrollDirection;
  public static  boolean busy;
  public static  int scrollDistance;
  public static  Vector itemList;
  public static byte pendingIndex;
  public static  boolean actionBlocked;
  public static  boolean cheatMode;
  private static  Image logoImage;
  public static  boolean introActive;
  public static  boolean enemyFlag;
  public static  boolean keepHeader;
  public static  boolean gameStarted;
  public static  short contentTop;
  public static byte cursorIndex;
  public static  Unit cfg;
  public static  int gridColumn;
  public static  int gridRow;
  public static  byte gridLayout[][];
  public static int integrityKey0 = 56637;
  public static int integrityKey1 = 19415;
  public static int integrityKey2 = 37781;
  public static int integrityKey4 = 36475;
  public static int checkValue5 = 50282;
  public static int integrityKey6 = 55305;
  public static int integrityKey7 = 13990;

  public  void buildTextItems() {
    if(GameScreen.integrityKey0 != CheckTable.checks[0])
    return;
    // Build text item list based on the current menu mode
    Vector vector = new Vector();
    switch(Unit.emptySlot) {
      case 1:
        for(int i = 0; i < textData.mainOptions.length; i++)
          vector.addElement(textData.mainOptions[i]);

        break;

      case 2:
        for(int i = 0; i < textData.actionOptions.length; i++) {
          // Option string 24 is shown only if hasReachableItems() accepts the selected unit. With
          // weapon slot 2 it is replaced by string 41.
          if(textData.actionOptions[i].equals(TextResources.strings[24])) {
            if(!hasReachableItems(Unit.selected))
              continue;
            int j = Unit.selected.getWeaponSlot();
            if(j == 2) {
              vector.addElement(TextResources.strings[41]);
              continue;
            }
          }
          // Option string 23 needs a selected unit whose tile claimTile() accepts.
          if(textData.actionOptions[i].equals(TextResources.strings[23]) && (Unit.selected == null || !ActionEvent.claimTile(Unit.selected.gridX, Unit.selected.gridY, true)))
            continue;
          vector.addElement(textData.actionOptions[i]);
        }

        break;

      case 3:
        for(int i = 0; i < itemList.size(); i++) {
          byte entry[] = (byte[])(byte[])itemList.elementAt(i);
          vector.addElement(TextResources.strings[entry[0] + 166]);
        }

        break;

      case 4:
        for(int i = 0; i < textData.commandOptions.length; i++)
          if(textData.commandOptions[i].equals(TextResources.strings[31])) {
            if(Unit.selected.items.size() + Unit.selected.skills.size() > 0) {
              // This also stores the units in range in actors for later use. The option is listed
              // only if at least one unit is in range.
              actors = findUnitsInRange(Unit.selected, 1, 1, false);
              if(actors != null && actors.size() > 0)
                vector.addElement(textData.commandOptions[i]);
            }
          } else {
            vector.addElement(textData.commandOptions[i]);
          }

        break;

      case 5:
      case 7:
      case 8:
        for(int i = 0; i < itemList.size(); i++) {
          byte entry[] = (byte[])(byte[])itemList.elementAt(i);
          vector.addElement(TextResources.strings[entry[0] + 166]);
        }

        break;

      case 6:
        for(int i = 0; i < Unit.selected.items.size(); i++) {
          byte entry[] = (byte[])(byte[])Unit.selected.items.elementAt(i);
          vector.addElement(TextResources.strings[entry[0] + 166]);
        }

        break;

      case 9:
        for(int i = 0; i < textData.tacticOptions.length; i++)
          vector.addElement(textData.tacticOptions[i]);

        break;

      case 15:
        for(int i = 0; i < itemList.size(); i++) {
          byte entry[] = (byte[])(byte[])itemList.elementAt(i);
          vector.addElement(TextResources.strings[entry[0] + 166]);
        }

        break;

      case 18:
        for(int i = 0; i < textData.inventoryOptions.length; i++)
          vector.addElement(textData.inventoryOptions[i]);

        break;

      default:
        break;
    }
    // menuItems is always replaced with a new array. An unmatched mode leaves it empty.
    menuItems = new String[vector.size()];
    vector.copyInto(menuItems);
  }

  public  void buildOptionItems() {
    if(GameScreen.integrityKey6 != CheckTable.checks[6])
    return;
    // Build option menu items for current menu state
    Vector vector = new Vector();
    switch(menuType) {
      case 2:
        for(int i = 0; i < textData.classOptions.length; i++)
          vector.addElement(textData.classOptions[i]);

        break;

      case 3:
        for(int i = 0; i < textData.campOptions.length; i++)
          vector.addElement(textData.campOptions[i]);

        break;

      case 5:
        itemList.removeAllElements();
        // The old list is emptied and then replaced by the skill vector. Labels come from
        // getPageCode(), not from entry[0].
        itemList = Unit.buildSkillVector(campStage, allowAll);
        for(int i = 0; i < itemList.size(); i++)
          vector.addElement(TextResources.strings[getPageCode(i) + 166]);

        break;

      case 6:
      case 11:
        for(int i = 0; i < Unit.shopItems.size(); i++) {
          byte entry[] = (byte[])(byte[])Unit.shopItems.elementAt(i);
          vector.addElement(TextResources.strings[entry[0] + 166]);
        }

        break;

      case 8:
        for(int i = 0; i < textData.tacticOptions.length; i++)
          vector.addElement(textData.tacticOptions[i]);

        break;

      case 10:
        vector.addElement(TextResources.getString(45));
        // Names for cursorIndex are stored from string 132 on.
        vector.addElement(TextResources.strings[cursorIndex + 132]);
        break;

      case 12: // Unit items + skills
        for(int i = 0; i < cfg.items.size(); i++) {
          byte entry[] = (byte[])(byte[])cfg.items.elementAt(i);
          vector.addElement(TextResources.strings[entry[0] + 166]);
        }

        for(int i = 0; i < cfg.skills.size(); i++) {
          byte entry[] = (byte[])(byte[])cfg.skills.elementAt(i);
          vector.addElement(TextResources.strings[entry[0] + 166]);
        }

        break;

      default:
        break;
    }

    menuItems = new String[vector.size()];
    vector.copyInto(menuItems);
  }

  public void showIntro(int textIndex, int imageIndex) {
    if(GameScreen.integrityKey4 != CheckTable.checks[4])
    return;
    // -1 means the stage has no intro text. The wrapped lines are dropped, and the clip window is
    // left as it was.
    if(textIndex == -1) {
      TextResources.nameStrings = null;
      return;
    }
    backgroundImage2 = null;
    if(imageIndex != -1)
      backgroundImage2 = loadImage(new StringBuffer().append("intro").append(imageIndex).toString());
    // Fit the text window around the intro picture, if there is one
    if(backgroundImage2 != null) {
      int areaHeight = backgroundImage2.getHeight() + 40;
      // The shift binds after the subtraction, so this is (screenHeight - areaHeight) / 2, which
      // centres the area. For example, a 208-pixel screen and a 100-pixel picture give areaHeight
      // 140 and clipTop 34. A negative result means the area is taller than the screen, so it is
      // pinned to the top.
      clipTop = screenHeight - areaHeight >> 1;
      if(clipTop < 0)
        clipTop = 0;
      // The last line must start one lineHeight above the area's bottom edge, and never below
      // screenHeight - lineHeight.
      clipBottom = clipTop + areaHeight - lineHeight;
      if(clipBottom > screenHeight - lineHeight)
        clipBottom = screenHeight - lineHeight;
      visibleLines = areaHeight / lineHeight;
      // When the area is taller than the screen, only a screenful of lines fits.
      if(areaHeight > screenHeight)
        visibleLines = screenHeight / lineHeight;
    } else {
      clipTop = 0;
      clipBottom = screenHeight - lineHeight;
      visibleLines = screenHeight / lineHeight;
    }
    // The text starts at the bottom line of the window with no scroll applied.
    currentIndex = clipBottom;
    scrollPos = 0;
    TextResources.nameStrings = null;
    TextResources.nameStrings = TextResources.wrapText(TextResources.strings[289 + textIndex], screenWidth, font);
  }

  public static void setTextPanel(String text, int width, int bottom, int top, int lines) {
  if(GameScreen.checkValue5 != CheckTable.checks[5])
    return;
    // Initialize scrollable text panel with word wrapping
    clipTop = top;
    clipBottom = bottom;
    visibleLines = lines;
    currentIndex = clipBottom;
    scrollPos = 0;
    textWidth = width;
    TextResources.nameStrings = null;
    TextResources.nameStrings = TextResources.wrapText(text, width, font);
    // keepHeader is set only when the wrapped text needs more lines than the panel shows.
    if(TextResources.nameStrings.length > lines)
      keepHeader = true;
    else
      keepHeader = false;
  }

  public static void setTextLines(String text, int width) {
if(GameScreen.integrityKey2 != CheckTable.checks[2])
    return;
    currentIndex = clipBottom;
    scrollPos = 0;
    textWidth = width;
    TextResources.nameStrings = null;
    TextResources.nameStrings = TextResources.wrapText(text, width, font);
    
  }

  public static void setCaptionText(String text, int width) {
  if(GameScreen.integrityKey4 != CheckTable.checks[4])
    return;
    currentIndex = clipBottom;
    scrollPos = 0;
    textWidth = width;
    TextResources.extraStrings = null;
    TextResources.extraStrings = TextResources.wrapText(text, width, font);
  }

  public  void setScreen(byte screen) {
  if(GameScreen.integrityKey7 != CheckTable.checks[7])
    return;
    clearKeys();
    clearSoftKeys();
    actionBlocked = true;
    // Keeps the screen being left. The confirmation dialog (case 8) uses it to choose its
    // question.
    modeFlag = menuType;
    menuType = screen;
    switch(screen) {
      case 1:
        setTextPanel(TextResources.getString(96), screenWidth - 18, -1, -1, 2);
        setSoftKeys(TextResources.getString(6), null);
        break;

      case 2:
        allowAll = false;
        cursorIndex = 0;
        setTextPanel(TextResources.getString(99), screenWidth - 18, -1, -1, 2);
        setContent(contentTop, true);
        setSoftKeys(TextResources.getString(6), TextResources.getString(9));
        break;
      case 3:
        setContent(contentTop, true);
        setTextPanel(TextResources.getString(18, new String[] {
          cfg.name, Unit.lastGenerated.name, String.valueOf(Unit.minCost), String.valueOf(Unit.maxCost)
        }), screenWidth - 18, -1, -1, 2);

        setSoftKeys(TextResources.getString(6), TextResources.getString(9));
        break;

      case 4:
        changeState((byte)8);
        break;

      case 5:
        actionBlocked = false;
        setContent(contentTop, true);
        layoutItemList();
        setSoftKeys(TextResources.getString(6), TextResources.getString(9));
        break;

      case 6:
        if(Unit.shopItems.size() <= 0) {
          actionBlocked = true;
          setTextPanel(TextResources.getString(106), screenWidth - 18, -1, -1, 2);
        } else {
          setContent(contentTop, true);
          actionBlocked = false;
          itemList.removeAllElements();
          for(int j = 0; j < Unit.shopItems.size(); j++) {
            byte entry[] = (byte[])(byte[])Unit.shopItems.elementAt(j);
            itemList.addElement(entry);
          }

          layoutItemList();
        }
        setSoftKeys(TextResources.getString(6), TextResources.getString(9));
        break;

      case 7:
        setTextPanel(TextResources.getString(104), screenWidth - 18, -1, -1, 2);
        setSoftKeys(TextResources.getString(6), TextResources.getString(9));
        gridColumn = 2;
        gridRow = 0;
        // Reads row 0, column 2, so gridLayout needs at least one row of three entries.
        cursorIndex = gridLayout[gridRow][gridColumn];
        break;

      case 8: // Confirmation dialog
        StringBuffer stringbuffer = new StringBuffer();
        // Coming from screen 5, the question names the pending entry (string 166 + pendingIndex)
        // and its price.
        if(modeFlag == 5) {
          stringbuffer.append(TextResources.strings[166 + pendingIndex]);
          stringbuffer.append(Unit.getPrice(pendingIndex));
          stringbuffer.append(TextResources.getString(102));
        } else if(modeFlag == 6)
          stringbuffer.append(TextResources.getString(103));
        else
        if(modeFlag == 12) {
          stringbuffer.append(TextResources.getString(107, TextResources.getString(45)));
        } else {
          if(modeFlag == 11) {
            stringbuffer.append(TextResources.getString(110));
            stringbuffer.append(cfg.name);
            stringbuffer.append("?");
          }
        }
        setTextPanel(stringbuffer.toString(), screenWidth - 18, -1, -1, 2);
        setContent(contentTop, false);
        setSoftKeys(TextResources.getString(6), TextResources.getString(9));
        break;

      case 10:
        setTextPanel(new StringBuffer().append(TextResources.strings[cursorIndex + 132]).append(TextResources.getString(105)).toString(), screenWidth - 18, -1, -1, 2);
        setContent(contentTop, true);
        setSoftKeys(TextResources.getString(6), TextResources.getString(9));
        break;

      case 11:
        if(Unit.shopItems.size() > 0) {
          setContent(contentTop, false);
          actionBlocked = false;
          itemList.removeAllElements();
          for(int k = 0; k < Unit.shopItems.size(); k++) {
            byte entry[] = (byte[])(byte[])Unit.shopItems.elementAt(k);
            itemList.addElement(entry);
          }

          layoutItemList();
        }
        setSoftKeys(TextResources.getString(6), TextResources.getString(9));
        break;

      case 12: // Unit items + skills
        setContent(contentTop, false);
        actionBlocked = false;
        itemList.removeAllElements();
        for(int l = 0; l < cfg.items.size(); l++) {
          byte entry[] = (byte[])(byte[])cfg.items.elementAt(l);
          itemList.addElement(entry);
        }

        for(int i1 = 0; i1 < cfg.skills.size(); i1++) {
          byte entry[] = (byte[])(byte[])cfg.skills.elementAt(i1);
          itemList.addElement(entry);
        }

        layoutItemList();
        setSoftKeys(TextResources.getString(6), TextResources.getString(9));
        break;

      case 13:
        setTextPanel(TextResources.getString(81), screenWidth - 18, -1, -1, 2);
        setSoftKeys(TextResources.getString(6), TextResources.getString(9));
        break;

      default:
        break;
    }
    // Resets these after every case, so the new screen always opens with the first entry selected.
    progress = 0;
    selectedIndex = 0;
  }

  public  void layoutItemList() {
   if(GameScreen.integrityKey1 != CheckTable.checks[1])
    return;
    if(itemList == null || itemList.size() == 0)
      return;
    // The description always follows the entry at selectedIndex. setScreen() resets selectedIndex
    // to 0 only after calling this.
    byte pageCode = getPageCode(selectedIndex);
    itemOffset = 0;
    scrollOffset = 0;
    scrollDown = false;
    busy = false;
    scrollDistance = 0;
    // Cells are one screenWidth tall. updateScroll() steps by this amount and contentHeight is a
    // multiple of it.
    cellHeight = screenWidth;
    viewHeight = 2 * lineHeight + 2;
    TextResources.nameStrings = null;
    // Descriptions are stored from string 222 on, indexed by page code. Names of entries are
    // stored from 166 on.
    TextResources.nameStrings = TextResources.wrapText(TextResources.strings[222 + pageCode], screenWidth - 18, font);
    // Height of the description area for the selected entry
    if(TextResources.nameStrings[0].equals("")) {
      contentHeight = screenWidth;
      return;
    }
    // For these codes the first wrapped line is left out of the count. Zero or one line gives a
    // single cell.
    if(pageCode >= 41 || pageCode < 0) {
      if(TextResources.nameStrings.length <= 1) {
        contentHeight = cellHeight;
        return;
      }
      if((TextResources.nameStrings.length - 1) % 2 == 0) {
        contentHeight = screenWidth + (TextResources.nameStrings.length - 1) / 2 * screenWidth;
        return;
      } else {
        contentHeight = (screenWidth << 1) + (TextResources.nameStrings.length - 1) / 2 * screenWidth;
        return;
      }
    }
    // Gives screenWidth * (1 + ceil(n / 2)). For example, 3 or 4 lines both give 3 * screenWidth,
    // and 5 lines give 4 * screenWidth.
    if(TextResources.nameStrings.length % 2 == 0) {
      contentHeight = screenWidth + TextResources.nameStrings.length / 2 * screenWidth;
      return;
    } else {
      contentHeight = (screenWidth << 1) + TextResources.nameStrings.length / 2 * screenWidth;
      return;
    }
  }

  public  void updateScroll() {
    if(GameScreen.integrityKey1 != CheckTable.checks[1])
    return;
    // Smooth scrolling for content/list area
    if(!busy) {
      if(consumePressed(4)) {
        if(scrollOffset > 0) {
          scrollDown = true;
          scrollDirection = -1;
          busy = true;
        }
      }
      else
       if(consumePressed(8) && scrollOffset + cellHeight < contentHeight) {
          scrollDown = true;
          scrollDirection = 1;
          busy = true;
        }
    }
    if(scrollDown) {
      // Each frame moves a quarter cell, so one step takes about four frames. For example, with
      // cellHeight 130 the step is 32. After four frames the distance is 128, still short. The
      // fifth makes 160, and the next line pulls back 30, so the net move is exactly 130.
      scrollOffset += scrollDirection * (cellHeight >> 2);
      scrollDistance += cellHeight >> 2;
      // Clears busy only once a full cell has been covered, so key presses are ignored until the
      // step ends.
      if(scrollDistance >= cellHeight) {
        scrollOffset += -scrollDirection * (scrollDistance - cellHeight);
        scrollDistance = 0;
        scrollDown = false;
        busy = false;
      }
    }
  }

  public  void changeState(byte state) {
    if(GameScreen.checkValue5 != CheckTable.checks[5])
    return;
    // Re-entering the current state does nothing, so its music and resources are not reloaded.
    if(currentState == state)
    return;
    clearKeys();
    clearSoftKeys();
    // Frees images held by the state being left before the new state loads its own.
    switch(currentState) {
      case 7:
        campImage = null;
        allowAll = false;
        itemList.removeAllElements();
        System.gc();
        break;

      case 12:
        attackImage = null;
        System.gc();
        break;

      default:
        break;
    }
    switch(state) {
      case 4:
        System.gc();
        for(int i = 0; i < titleImages.length; i++)
          if(titleImages[i] == null)
            titleImages[i] = loadImage(new StringBuffer().append("title").append(i).toString());

        // currentState still holds the old state here. Returning from state 5 keeps the title
        // music playing instead of restarting it.
        if(currentState != 5)
          playMusic(0, 0);
        buildMenu((byte)1, false);
        setSoftKeys(TextResources.getString(6), null);
        animFrame = 0;
        setTarget(1);
        break;

      case 5:
        setSoftKeys(null, TextResources.getString(9));
        setTextPanel(TextResources.getString(10), screenWidth - 10, 30, screenHeight - 10, (screenHeight - 40) / lineHeight);
        break;

      case 6:
        setSoftKeys(null, TextResources.getString(9));
        setTextPanel(TextResources.getString(43), screenWidth - 10, 30, screenHeight - 10, (screenHeight - 40) / lineHeight);
        break;

      case 7:
        introActive = true;
        if(campImage == null)
          campImage = loadImage("camp");
        // The same precedence as above: the camp picture is centred vertically.
        contentTop = (short)(screenHeight - campImage.getHeight() >> 1);
        playMusic(5, 0);
        setSoftKeys(TextResources.getString(6), null);
        break;

      case 8:
        playMusic(1, 1);
        showIntro(getLeftKeyCode(), getRightKeyCode());
        setSoftKeys(TextResources.getString(8), null);
        break;

      case 10:
        setTarget(0, lineHeight >> 1);
        Unit.setFlagForPlayerUnits(true);
        break;

      case 11:
        introActive = false;
        if(enemyFlag) {
          if(phase == 2)
            playMusic(3, 0);
          else
            playMusic(2, 0);
        }
        break;

      case 12:
        playMusic(4, 1);
        setTarget(0, 50);
        break;

      case 14:
        playMusic(5, 1);
        // Index chosen so that 289 + textIndex is the last entry of TextResources.strings.
        showIntro(TextResources.strings.length - 1 - 289, -1);
        break;

      case 17:
        buildCommandMenu();
        setSoftKeys(null, TextResources.getString(9));
        break;

      case 18:
        buildMenu((byte)4, false);
        setSoftKeys(null, TextResources.getString(9));
        break;

      case 19:
        beginLoading();
        break;

      case 22:
        setSoftKeys(TextResources.getString(6), TextResources.getString(9));
        break;

      case 23:
        setSoftKeys(TextResources.getString(6), TextResources.getString(9));
        break;

      case 26:
        backgroundImage2 = null;
        backgroundImage2 = loadImage("intro4");
        Unit.spawnMonster(0, 0, (byte)2);
        ActionEvent.addSoundEvent(19, 107, -1);
        ActionEvent.addSoundEvent(19, 108, -1);
        ActionEvent.addSoundEvent(0, 109, -1);
        break;

      case 27:
        playMusic(5, 0);
        break;

      case 28:
        setSoftKeys(null, TextResources.getString(9));
        setTextPanel(TextResources.getString(44), screenWidth - 10, 30, screenHeight - 10, (screenHeight - 40) / lineHeight);
        break;

      default:
        break;
    }
    // The old selection is kept in previousCursor before the cursor is reset.
    previousCursor = selectedIndex;
    selectedIndex = 0;
    progress = 0;
    previousState = currentState;
    // Assigned last so that the cases above can still read the old state.
    currentState = state;
  }

  public  int getLeftKeyCode() {
    if(GameScreen.integrityKey4 != CheckTable.checks[4])
    return 0;
    // Intro text index for the current stage
    switch(campStage) {
      case 0:
        if(gameStarted)
          return 0;
        return 1;
      case 1:
        return 2;
      case 2:
        return 3;
      case 3:
        return 4;
      case 4:
        return 5;
      case 5:
        return 6;
      case 6:
        return 7;
      // Stage 7 and unknown stages have no intro text, so showIntro() only clears the wrapped
      // lines.
      case 7:
        return -1;
      case 8:
        return 8;
      case 9:
        return 9;
      case 10:
        return 10;
      default:
        return -1;
    }
  }

  public  int getRightKeyCode() {
    if(GameScreen.integrityKey4 != CheckTable.checks[4])
    return 0;
    // Intro picture index for the current stage
    switch(campStage) {
      case 0:
        if(!gameStarted)
          return 1;
        return -1;
      case 1:
        return 2;
      case 10:
        return 3;
      default:
        return -1;
    }
  }

  public  void repaintNow() {
    if(GameScreen.integrityKey7 != CheckTable.checks[7])
    return;
    repaint();
    // Blocks until paint() has run, so the frame is on screen before the caller goes on.
    serviceRepaints();
  }

  public  void setProgress(int value) {
    if(GameScreen.checkValue5 != CheckTable.checks[5])
    return;
    // Repaints at once, so progress shows even while the caller keeps the thread busy.
    progress = value;
    repaintNow();
  }

  public  void paint(Graphics g) {
    if(GameScreen.integrityKey1 != CheckTable.checks[1])
    return;
    // In cheat mode only a single message is drawn, on black.
    if(cheatMode) {
      g.setColor(0);
      g.fillRect(0, 0, screenWidth, screenHeight);
      g.setColor(0xffffff);
      g.drawString(TextResources.getString(16), centerX, baseY - 10, 17);
      return;
    }
    paintScreen(g);
    // Collects garbage after a frame once free heap falls below 10000 bytes.
    if(Runtime.getRuntime().freeMemory() < 10000L)
      System.gc();
    
  }

  public  void paintScreen(Graphics g) {
    if(GameScreen.integrityKey6 != CheckTable.checks[6])
    return;
    // Blackout replaces the whole screen, and no state painter runs.
    if(blackout) {
      paintBlackout(g);
      return;
    }
    switch(currentState) {
      case 1:
        paintCover(g);
        break;

      case 2:
        paintFront(g);
        break;

      case 3:
        paintLoading(g);
        break;

      case 4:
        paintSelector(g);
        break;

      case 5:
      case 6:
      case 28:
        paintPageInfo(g);
        break;

      case 7:
        paintMenu(g);
        break;

      case 8:
        paintList2(g);
        break;

      case 9:
        paintLoading2(g);
        break;

      case 10:
        paintProgress(g);
        break;

      case 11:
        paintGame(g);
        break;

      case 12:
        drawBoard(g);
        break;

      case 14:
        paintEnding(g);
        break;

      case 17:
        paintScrollArea(g);
        break;

      case 18:
        paintOptionsMenu(g);
        break;

      case 19:
        drawMessage(g);
        break;

      case 20:
      case 21:
        paintLoadingBar(g);
        break;

      case 22:
      case 23:
        paintInfoPanel(g);
        break;

      case 24:
        paintLoading2(g);
        break;

      case 25:
        paintIdle(g);
        break;

      case 26:
        paintDialog(g);
        break;

      case 27:
        paintInterlude(g);
        break;

      default:
        break;
    }

    if(!Unit.loaded) {
      if(currentState == 11) {
        if(canInteract) {
          // In state 11 the arrow rises with frameCounter. When interaction is allowed it stops 32
          // pixels above the bottom.
          if(frameCounter < 32)
            paintArrow(g, screenHeight - 32);
          else
            paintArrow(g, screenHeight - frameCounter);
        } else {
          paintArrow(g, screenHeight - frameCounter);
        }
      } else {
        paintArrow(g, screenHeight);
      }
    }
    // The fade is drawn last so that it covers everything painted before it.
    if(fadeOut) {
      paintFadeOut(g);
      return;
    }
  }

  public  void paintFadeOut(Graphics g) {
    if(GameScreen.integrityKey7 != CheckTable.checks[7])
    return;
    if(!fadeOut)
      return;
    // The clip is reset because earlier painters may have narrowed it. Black fills from the left
    // edge fadeWidth pixels wide.
    g.setClip(0, 0, screenWidth, screenHeight);
    g.setColor(0);
    g.fillRect(0, 0, fadeWidth, screenHeight);
  }

  public  void paintBlackout(Graphics g) {
    if(GameScreen.integrityKey2 != CheckTable.checks[2])
    return;
    if(!blackout)
      return;
    g.setClip(0, 0, screenWidth, screenHeight);
    g.setColor(0);
    g.fillRect(0, 0, fadeWidth, screenHeight);
  }

  public  void paintCover(Graphics g) {
    if(GameScreen.integrityKey6 != CheckTable.checks[6])
    return;
    fillScreen(g, 0xffffff);
    // Anchor 3 is HCENTER | VCENTER, so the image is centred on (centerX, baseY).
    g.drawImage(logoImage, centerX, baseY, 3);
  }

  public  void paintFront(Graphics g) {
    if(GameScreen.integrityKey4 != CheckTable.checks[4])
    return;
    fillScreen(g, 0xffffff);
    g.drawImage(backgroundImage, centerX, baseY, 3);
  }

  public  void paintLoading(Graphics g) {
    if(GameScreen.integrityKey6 != CheckTable.checks[6])
    return;
    // Loading screen with circle progress animation
    g.setColor(0);
    g.fillRect(0, 0, screenWidth, screenHeight);
    // Fades from black to orange as progress runs from 0 to 100.
    int i = blendColor(0, 0xf7941d, progress, 100);
    int j = bannerImage.getWidth();
    int k = bannerImage.getHeight();
    int l = screenWidth - j >> 1;
    // The banner is centred and then raised 20 pixels. The same shift precedence as above applies.
    int i1 = (screenHeight - k >> 1) - 20;
    int j1 = l;
    int k1 = i1;
    int l1 = 0;
    int i2 = 0;
    g.setColor(i);
    g.fillArc(j1 + l1, k1 + i2, j - 0, k - 0, 0, 360);
    if(bannerImage != null)
      g.drawImage(bannerImage, j1 + l1, k1 + i2, 0);
    l1 = 0;
    i2 = 0;
    // For example, progress 50 on a 176-pixel screen gives an 88-pixel bar.
    int j2 = progress * screenWidth / 100;
    g.setColor(0xf7941d);
    // Anchor 17 is TOP | HCENTER. The percentage sits 5 pixels below the banner, and the bar sits
    // one line lower.
    g.drawString(new StringBuffer().append("").append(progress).append("%").toString(), centerX, i1 + k + 5, 17);
    g.fillRect(0, i1 + k + 5 + lineHeight, j2, 2);
  }

}
