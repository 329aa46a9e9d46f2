import com.nokia.mid.ui.FullCanvas;
import java.util.Vector;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Image;

/**
 * Canvas that drives the camp, shop, equipment and message screens. Almost all of its state is
 * static, so every instance shares one set of screen state.
 */
public final class GameScreen extends FullCanvas implements Runnable, CommandListener {
    
    public static short screenWidth;           // Width used for text panel layout
    public static short screenHeight;
    public static int frameCounter;
    static Image backgroundImage2;
    static Image cursorImage;
    static Image arrowStrip;
    static Image[] frameImages;
    static Image overlayImage;
    static Image attackImage;
    static Image bannerImage;
    static Image[] bubbleImages;
    static Image[] arrowImages2;
    static Image[] effectSprites;
    static Image[] tabImages;
    static Image cornerImage2;
    static Image[] addhpImages;
    public static final byte[][] commandTable;
    static Image campImage;                       // Camp screen image
    static Image[] titleImages;
    static Image[] iconImages;
    static Image[] buttonImages;
    static Image[] barImages;
    static Image[] bannerImages2;
    
    public int hitCount;
    public int menuOffset;
    public static boolean hasItem;
    public static boolean paused;
    public static boolean firstRun;
    public static int listIndex;
    public static final String[] menuLabels;
    public static int lastMusic;
    public static int animTick;
    public static TextResources textData;
    public static String[] menuItems;
    public static final int lineHeight;
    public static final int baselineOffset;
    public static int currentIndex;
    public static int clipTop;
    public static int scrollPos;
    
    public static byte defaultAction;                // State to return to when leaving the menu
    public static byte currentState;
    public static byte menuType;                     // Current camp sub-screen
    public static byte modeFlag;                     // Sub-screen that opened the confirm dialog
    public static byte selectedIndex;                // Selected menu item index
    public static int progress;                      // Generic progress timer
    public static boolean dialogDone;
    public static byte campStage;
    public static byte phase;                        // Turn phase: 0 or 2
    public static byte filterMode;
    public static Vector removedList;
    public static int fadeTimer;
    public static boolean busy;
    public static Vector itemList;
    public static byte pendingIndex;                 // Pending selection index
    public static boolean actionBlocked;
    public static byte counter;
    public static short bonus;
    public static boolean flagB;
    public static boolean flagC;
    public static boolean keepHeader;
    public static boolean gameStarted;
    public static byte cursorIndex;                  // Unit id under the grid cursor
    public static Unit cfg;                          // Unit under the grid cursor
    public static int gridColumn;
    public static int gridRow;
    public static byte[][] gridLayout;               // Grid layout: [row][column] = unit id
    // Each update returns early unless its key matches the check table
    public static int integrityKey3 = 8548;
    public static int integrityKey4 = 36475;
    public static int integrityKey6 = 55305;
    
    public final void handleInput() {
        if(integrityKey6 != CheckTable.checks[6]) return;
        // Keys 4 and 8 both toggle the option under the cursor. On any other item the press is
        // used up and nothing changes.
        if (consumePressed(4) || consumePressed(8)) {
            if (matchesMenuItem(11)) {
                hasItem = !hasItem;
                return;
            } else if (matchesMenuItem(12)) {
                paused = !paused;
                stopMusic();
                return;
            } else if (matchesMenuItem(46)) {
                firstRun = !firstRun;
                return;
            } else {
                return;
            }
        }
        if (consumePressed(1)) {
            cycleMenuSelection(menuItems.length, -1);
            return;
        }
        if (consumePressed(2)) {
            cycleMenuSelection(menuItems.length, 1);
            return;
        }
        // Save settings and return to the default state
        if (consumePressed(2048)) {
            // A failed save is ignored, and the screen is left anyway.
            try {
                writeRecord("slg", 0, saveSettings());
            } catch (Exception ignored) {
            }
            changeState(defaultAction);
            // Returning to state 11 also needs menu mode 1 applied.
            if (currentState == 11) {
                applyMenuMode((byte) 1);
            }
        }
    }
    
    public final void checkCountdown() {
        if (integrityKey3 != CheckTable.checks[3]) return;
        // No text means there is nothing to scroll, so this leaves at once along the same three
        // routes as the normal end below.
        if (TextResources.nameStrings == null) {
            backgroundImage2 = null;
            System.gc();
            // A new game on stage 0 goes to state 9 and clears gameStarted so this route is taken
            // once. Stages 10 and up go to 26, and all others go to 10.
            if (gameStarted && campStage == 0) {
                changeState((byte) 9);
                gameStarted = false;
                return;
            } else if (campStage >= 10) {
                changeState((byte) 26);
                return;
            } else {
                changeState((byte) 10);
                return;
            }
        }
        currentIndex--;
        if (currentIndex < clipTop) {
            // Wraps the line cursor back by the amount it ran past clipTop and moves one line down
            // the text. For example, clipTop 10, lineHeight 20 and currentIndex 9 gives 30 - 1 =
            // 29, and scrollPos goes up by one.
            currentIndex = (clipTop + lineHeight) - (clipTop - currentIndex);
            scrollPos++;
        }
        // Either key skips the rest of the text. Because || stops early, key 16 is not consumed
        // when key 1024 is.
        if (scrollPos >= TextResources.nameStrings.length || consumePressed(1024) || consumePressed(16)) {
            backgroundImage2 = null;
            TextResources.nameStrings = null;
            System.gc();
            if (gameStarted && campStage == 0) {
                changeState((byte) 9);
                gameStarted = false;
                return;
            } else if (campStage >= 10) {
                changeState((byte) 26);
                return;
            } else {
                changeState((byte) 10);
                return;
            }
        }
    }
    
    public final void updateScroll2() {
        if(integrityKey4 != CheckTable.checks[4]) return;
        if (Unit.loaded) {
            // Input is ignored until the fade reaches 0, stepping 5 per frame and clamping at 0.
            if (fadeTimer > 0) {
                fadeTimer -= 5;
                if (fadeTimer < 0) {
                    fadeTimer = 0;
                    return;
                }
                return;
            }
            if (consumePressed(16)) {
                // Each press shows two more lines. When that would pass the end, loading is marked
                // done and the keys are cleared instead.
                if (scrollPos + 2 >= TextResources.nameStrings.length) {
                    Unit.loaded = false;
                    clearKeys();
                    return;
                }
                scrollPos += 2;
                return;
            }
            return;
        }
        if (processQueue()) {
            return;
        }
        // Leaves for state 27 only once processQueue has nothing left.
        if (!Unit.loaded) {
            backgroundImage2 = null;
            System.gc();
            changeState((byte) 27);
        }
    }
    
    /**
     * Displays level-up results and final rating
     */
    public final void showLevelIntro() {
        if(integrityKey3 != CheckTable.checks[3]) return;
        // Shows one unit every 60 frames for slot ids 0 to 8 (progress 0, 60, ..., 480).
        // selectedIndex counts the slot, so it must start at 0 for the first call.
        if (progress % 60 == 0 && progress < 540) {
            Unit.selected = Unit.findById((int) selectedIndex);
            selectedIndex++;
            if (Unit.selected == null) {
                // Together with the progress++ below, this lands on the next multiple of 60 on the
                // following frame, so an empty slot costs one frame instead of sixty. For example,
                // 120 becomes 179, then 180.
                progress += 59;
            } else {
                int totalStats = Unit.getTotalScore(Unit.selected);
                String msg = Unit.selected.name + "\nLv" + String.valueOf(Unit.selected.level + 1) + "\n" + TextResources.getString(73) + "  " + totalStats;
                ActionEvent.queueMessage(6, msg, 20, 0, 16777215, 16776960);
            }
        }
        if (progress == 540) {
            String rating = null;
            // Rating bands are checked from best to worst, and both counter and bonus must be
            // within a band to earn it.
            if (counter == 0 && bonus <= 100) {
                rating = "A";
            } else if (counter <= 5 && bonus <= 130) {
                rating = "B";
            } else if (counter <= 10 && bonus <= 200) {
                rating = "C";
            } else {
                rating = "D";
            }
            ActionEvent.queueMessage(6, TextResources.getString(74) + "\n" + rating, 60, 0, 16777215, 16776960);
        }
        progress++;
        // progress keeps counting while messages are shown, but the screen only moves on once the
        // queue is empty and frame 600 has passed.
        if (ActionEvent.drawCommands.size() > 0) {
            return;
        }
        if (progress >= 600) {
            resetGame();
            changeState((byte) 14);
        }
    }
    
    /**
     * Loads the stage data and enters the camp screen
     */
    public final void enterCampScreen() {
        if(integrityKey6 != CheckTable.checks[6]) return;
        
        // The title images are dropped before the stage is loaded so their memory can be
        // reclaimed.
        int i = 0;
        while (i < titleImages.length) {
            titleImages[i] = null;
            i++;
        }
        System.gc();
        // A failed map or pack load is ignored, and the stage continues with whatever was loaded.
        try {
            loadMap(campStage);
        } catch (Exception e) {
        }
        try {
            loadPack(campStage);
        } catch (Exception e2) {
        }
        ActionEvent.loadStageTable(false);
        ActionEvent.buildTileList(false);
        // The camp image is loaded only once and then kept across stages.
        if (campImage == null) {
            System.gc();
            campImage = loadImage("camp");
        }
        // Stage 0 goes to state 25 with an opening message instead of the camp.
        if (campStage == 0) {
            changeState((byte) 25);
            ActionEvent.queueMessage(6, TextResources.getString(75), 2, 0, 16777215, -1);
            return;
        }
        changeState((byte) 7);
        setScreen((byte) 1);
    }
    
    /**
     * Waits for all messages to be consumed
     */
    public final void waitForMessages() {
        if(integrityKey3 != CheckTable.checks[3]) return;
        if (ActionEvent.drawCommands.size() > 0) {
            return;
        }
        changeState((byte) 7);
        setScreen((byte) 1);
    }
    
    /**
     * Moves cursor in grid navigation
     */
    public final void moveSelection(int targetId) {
        if(integrityKey4 != CheckTable.checks[4]) return;
        if (consumePressed(1)) {
            // Row 0 always breaks out on column 2, so the loop ends once it wraps to row 0 even if
            // no other row has an available unit.
            do {
                gridRow--;
                if (gridRow < 0) {
                    gridRow = gridLayout.length - 1;
                }
                if (gridRow == 0) {
                    gridColumn = 2;
                    break;
                } else if (Unit.findById((int) gridLayout[gridRow][0]) != null && isItemAvailable(Unit.findById((int) gridLayout[gridRow][0]))) {
                    gridColumn = 0;
                    break;
                } else if (Unit.findById((int) gridLayout[gridRow][1]) != null && isItemAvailable(Unit.findById((int) gridLayout[gridRow][1]))) {
                    gridColumn = 1;
                    break;
                }
            } while (true);
            cursorIndex = gridLayout[gridRow][gridColumn];
        } else if (consumePressed(2)) {
            do {
                gridRow++;
                if (gridRow >= gridLayout.length) {
                    gridRow = 0;
                }
                if (gridRow == 0) {
                    gridColumn = 2;
                    break;
                } else if (Unit.findById((int) gridLayout[gridRow][0]) != null && isItemAvailable(Unit.findById((int) gridLayout[gridRow][0]))) {
                    gridColumn = 0;
                    break;
                } else if (Unit.findById((int) gridLayout[gridRow][1]) != null && isItemAvailable(Unit.findById((int) gridLayout[gridRow][1]))) {
                    gridColumn = 1;
                    break;
                }
            } while (true);
            cursorIndex = gridLayout[gridRow][gridColumn];
        } else if (consumePressed(4)) {
            // The current row must hold at least one available unit, or this search keeps cycling.
            do {
                gridColumn--;
                if (gridColumn < 0) {
                    gridColumn = gridLayout[gridRow].length - 1;
                }
            } while (Unit.findById((int) gridLayout[gridRow][gridColumn]) == null || !isItemAvailable(Unit.findById((int) gridLayout[gridRow][gridColumn])));
            cursorIndex = gridLayout[gridRow][gridColumn];
        } else if (consumePressed(8)) {
            do {
                gridColumn++;
                if (gridColumn >= gridLayout[gridRow].length) {
                    gridColumn = 0;
                }
            } while (Unit.findById((int) gridLayout[gridRow][gridColumn]) == null || !isItemAvailable(Unit.findById((int) gridLayout[gridRow][gridColumn])));
            cursorIndex = gridLayout[gridRow][gridColumn];
        }
        // Refreshed on every call, even without a key press, so cfg always follows the id under
        // the cursor.
        cfg = Unit.findById((int) cursorIndex);
    }
    
    public final void updateScreenState() {
        if(integrityKey6 != CheckTable.checks[6]) return;
        // Input waits until all effects and queued messages have finished.
        if (ActionEvent.effects.size() > 0) {
            return;
        }
        if (ActionEvent.drawCommands.size() > 0) {
            return;
        }
        if (actionBlocked && TextResources.nameStrings != null && keepHeader) {
            // The header advances one line per press while at least two lines remain after it.
            // After that keepHeader is cleared and the normal menu handling takes over.
            if (scrollPos + 2 < TextResources.nameStrings.length) {
                if (consumePressed(16) || consumePressed(2)) {
                    scrollPos++;
                    return;
                }
            } else {
                keepHeader = false;
            }
        }
        if (menuType == 1) {
            if (consumePressed(4)) {
                cycleMenuSelection(textData.hintStrings.length, -1);
                setTextPanel(TextResources.getString(96 + selectedIndex), screenWidth - 18, -1, -1, 2);
                return;
            } else if (consumePressed(8)) {
                cycleMenuSelection(textData.hintStrings.length, 1);
                setTextPanel(TextResources.getString(96 + selectedIndex), screenWidth - 18, -1, -1, 2);
                return;
            } else if (consumePressed(1024) || consumePressed(16)) {
                if (selectedIndex == 0) {
                    setScreen((byte) 13);
                    return;
                } else if (selectedIndex == 1) {
                    changeState((byte) 8);
                    return;
                } else if (selectedIndex == 2) {
                    setScreen((byte) 2);
                    return;
                } else {
                    return;
                }
            } else {
                return;
            }
        }
        if (menuType == 4) {
            if (consumePressed(1024) || consumePressed(16)) {
                changeState((byte) 8);
                return;
            }
            return;
        }
        if (menuType == 3) {
            if (consumePressed(1)) {
                scrollListUp();
                return;
            }
            if (consumePressed(2)) {
                scrollListDown();
                return;
            }
            if (consumePressed(1024) || consumePressed(16)) {
                switch (selectedIndex) {
                    case 0:
                        Unit.selected = cfg;
                        changeState((byte) 17);
                        break;
                    case 1:
                        Unit.selected = Unit.lastGenerated;
                        changeState((byte) 17);
                        break;
                    case 2:
                        // Only checks that the cost can be paid. The budget is reduced when screen
                        // 14 starts.
                        if (Unit.budget >= Unit.minCost) {
                            Unit.selectBestSkill(cfg, true);
                            setTextPanel(new StringBuffer().append(TextResources.getString(79)).append(String.valueOf(Unit.minCost)).append(TextResources.getString(56)).toString(), screenWidth - 18, -1, -1, 2);
                            setScreen((byte) 14);
                            break;
                        } else {
                            setTextPanel(TextResources.getString(101), screenWidth - 18, -1, -1, 2);
                            Unit.selected = null;
                            Unit.lastGenerated = null;
                            setScreen((byte) 16);
                            break;
                        }
                }
                return;
            } else if (consumePressed(2048)) {
                Unit.lastGenerated = null;
                setScreen((byte) 13);
                return;
            } else {
                return;
            }
        }
        if (menuType == 14) {
            progress++;
            if (progress == 1) {
                // The budget is taken only on the frame where progress reaches 1. This relies on
                // progress being 0 when the screen opens, so the cost is paid exactly once. Screen
                // 3 only checked that it could be afforded.
                Unit.budget -= Unit.minCost;
            }
            if (progress >= 10) {
                changeState((byte) 19);
                startGaugeFill();
                startTrade(true, cfg, Unit.lastGenerated);
                return;
            }
            return;
        }
        if (menuType == 15) {
            if (Unit.turnCounter != Unit.budget) {
                // Counts the budget up by 100 a frame and caps it at the target. For example, from
                // 250 toward 420 it shows 350, then 420. A budget that starts above turnCounter is
                // clamped straight down on the first step.
                Unit.budget += 100;
                if (Unit.budget >= Unit.turnCounter) {
                    Unit.budget = Unit.turnCounter;
                }
                if (consumePressed(1024) || consumePressed(16)) {
                    Unit.budget = Unit.turnCounter;
                    return;
                }
                return;
            }
            progress++;
            if (progress >= 20) {
                setScreen((byte) 13);
                return;
            }
            return;
        }
        if (menuType == 13) {
            moveSelection(0);
            if (consumePressed(1024) || consumePressed(16)) {
                // Units with typeId 1 are refused with a message, and screen 16 then returns here.
                if (cfg.typeId == 1) {
                    setTextPanel(TextResources.getString(80), screenWidth - 18, -1, -1, 2);
                    setScreen((byte) 16);
                    return;
                } else {
                    Unit.lastGenerated = Unit.generateUnit(cfg);
                    setScreen((byte) 3);
                    return;
                }
            } else if (consumePressed(2048)) {
                setScreen((byte) 1);
                return;
            } else {
                return;
            }
        }
        if (menuType == 16) {
            progress++;
            // The message stays up until menuOffset is set or 30 frames pass. menuOffset is
            // cleared so the next visit starts at 0.
            if (menuOffset != 0 || progress >= 30) {
                setScreen((byte) 13);
                menuOffset = 0;
                return;
            }
            return;
        }
        if (menuType == 2) {
            if (consumePressed(1)) {
                scrollListUp();
                setTextPanel(TextResources.getString(99), screenWidth - 18, -1, -1, 2);
                return;
            }
            if (consumePressed(2)) {
                scrollListDown();
                setTextPanel(TextResources.getString(99), screenWidth - 18, -1, -1, 2);
                return;
            }
            if (consumePressed(1024) || consumePressed(16)) {
                switch (selectedIndex) {
                    case 0:
                        // The shop holds at most 40 entries. Buying and taking equipment off both
                        // check this limit.
                        if (Unit.shopItems.size() < 40) {
                            setScreen((byte) 5);
                            break;
                        } else {
                            setTextPanel(TextResources.getString(59, TextResources.getString(45)), screenWidth - 18, -1, -1, 2);
                            break;
                        }
                    case 1:
                        if (Unit.shopItems.size() > 0) {
                            setScreen((byte) 6);
                            break;
                        } else {
                            setTextPanel(TextResources.getString(106), screenWidth - 18, -1, -1, 2);
                            break;
                        }
                    case 2:
                        setScreen((byte) 7);
                        break;
                    case 3:
                        setScreen((byte) 1);
                        break;
                }
                return;
            } else if (consumePressed(2048)) {
                setScreen((byte) 1);
                return;
            } else {
                return;
            }
        }
        if (menuType == 5) {
            if (!busy) {
                if (consumePressed(1)) {
                    scrollListUp();
                    layoutItemList();
                    actionBlocked = false;
                } else if (consumePressed(2)) {
                    scrollListDown();
                    layoutItemList();
                    actionBlocked = false;
                } else if (consumePressed(2048)) {
                    setScreen((byte) 2);
                } else if (consumePressed(1024) || consumePressed(16)) {
                    if (Unit.budget >= Unit.getPrice(GameScreen.getPageCode(selectedIndex))) {
                        if (Unit.shopItems.size() < 40) {
                            // Here pendingIndex holds the item code from getPageCode. Screens 6,
                            // 11 and 12 store a list position instead, so what it means depends on
                            // which modeFlag opened the dialog.
                            pendingIndex = getPageCode(selectedIndex);
                            setScreen((byte) 8);
                        } else {
                            actionBlocked = true;
                            setTextPanel(TextResources.getString(59, TextResources.getString(45)), screenWidth - 18, -1, -1, 2);
                        }
                    } else {
                        actionBlocked = true;
                        setTextPanel(TextResources.getString(101), screenWidth - 18, -1, -1, 2);
                    }
                }
            }
            updateScroll();
            return;
        }
        if (menuType == 8) {
            if (consumePressed(1)) {
                scrollListUp();
                return;
            } else if (consumePressed(2)) {
                scrollListDown();
                return;
            } else if (consumePressed(2048)) {
                setScreen(modeFlag);
                return;
            } else if (consumePressed(1024) || consumePressed(16)) {
                if (modeFlag == 5) {
                    switch (selectedIndex) {
                        case 0:
                            Unit.addShopItem((int) pendingIndex);
                            Unit.budget -= Unit.getPrice(pendingIndex);
                            setScreen((byte) 5);
                            break;
                        case 1:
                            setScreen((byte) 5);
                            break;
                    }
                    return;
                } else if (modeFlag == 6) {
                    switch (selectedIndex) {
                        case 0:
                            byte[] shopItem = (byte[]) Unit.shopItems.elementAt(pendingIndex);
                            // The refund is half the price, rounded down by the shift. For
                            // example, a price of 150 refunds 75 and a price of 75 refunds 37.
                            Unit.budget += Unit.getPrice(shopItem[0]) >> 1;
                            Unit.shopItems.removeElementAt(pendingIndex);
                            setScreen((byte) 6);
                            break;
                        case 1:
                            setScreen(modeFlag);
                            break;
                    }
                    return;
                } else if (modeFlag == 12) {
                    switch (selectedIndex) {
                        case 0:
                            byte[] skillEntry = (byte[]) itemList.elementAt(pendingIndex);
                            Unit.selected = cfg;
                            cfg.removeSkillEntry(skillEntry);
                            // The returned value is the entry's new position in the shop list, or
                            // -1 for none. The cursor is stepped down that many times so it lands
                            // on the returned entry.
                            byte entryType = Unit.insertShopItem(skillEntry);
                            setScreen((byte) 11);
                            if (entryType != -1) {
                                for (int s = 0; s < entryType; s++) {
                                    scrollListDown();
                                }
                                layoutItemList();
                            }
                            break;
                        case 1:
                            setScreen(modeFlag);
                            break;
                    }
                    return;
                } else if (modeFlag == 11) {
                    switch (selectedIndex) {
                        case 0:
                            if (Unit.shopItems.size() > 0) {
                                byte[] shopEntry = (byte[]) Unit.shopItems.elementAt(pendingIndex);
                                int selectIndex = 0;
                                if (shopEntry[0] < 41) {
                                    cfg.addSkillEntry(shopEntry);
                                    // The position follows where the entry lands in the combined
                                    // list: an item is the last of the items, and a skill is the
                                    // last of the whole list. This matches the cutoff at 41 used
                                    // on screen 11.
                                    selectIndex = cfg.items.size() - 1;
                                } else {
                                    cfg.addPassiveEntry(shopEntry);
                                    selectIndex = (cfg.skills.size() + cfg.items.size()) - 1;
                                }
                                // byte[] has identity equality, so this removes exactly the array
                                // object taken from the shop. It does not remove some other entry
                                // with equal bytes.
                                Unit.shopItems.removeElement(shopEntry);
                                setScreen((byte) 12);
                                Unit.selectBestSkill(cfg, false);
                                if (selectIndex >= 0 && selectIndex < cfg.skills.size() + cfg.items.size()) {
                                    int g = 0;
                                    while (g < selectIndex) {
                                        scrollListDown();
                                        g++;
                                    }
                                    layoutItemList();
                                    break;
                                }
                            }
                            break;
                        case 1:
                            setScreen(modeFlag);
                            break;
                    }
                    return;
                } else {
                    return;
                }
            } else {
                return;
            }
        }
        if (menuType == 6) {
            if (!busy) {
                // The key is consumed even while actionBlocked stops the scroll.
                if (consumePressed(1) && !actionBlocked) {
                    scrollListUp();
                    layoutItemList();
                    actionBlocked = false;
                } else if (consumePressed(2) && !actionBlocked) {
                    scrollListDown();
                    layoutItemList();
                    actionBlocked = false;
                } else if (!consumePressed(1024) && !consumePressed(16)) {
                    if (consumePressed(2048)) {
                        setScreen((byte) 2);
                    }
                } else if (Unit.shopItems.size() > 0) {
                    pendingIndex = selectedIndex;
                    setScreen((byte) 8);
                } else {
                    actionBlocked = true;
                    setTextPanel(TextResources.getString(106), screenWidth - 18, -1, -1, 2);
                }
            }
            updateScroll();
            return;
        }
        if (menuType == 7) {
            moveSelection(0);
            if (consumePressed(2048)) {
                setScreen((byte) 2);
                return;
            } else if (consumePressed(1024) || consumePressed(16)) {
                cfg = Unit.findById((int) cursorIndex);
                setScreen((byte) 10);
                return;
            } else {
                return;
            }
        }
        if (menuType == 10) {
            if (consumePressed(1)) {
                scrollListUp();
                if (selectedIndex == 0) {
                    setTextPanel(new StringBuffer().append(TextResources.strings[cursorIndex + 132]).append(TextResources.getString(105)).toString(), screenWidth - 18, -1, -1, 2);
                    return;
                } else {
                    setTextPanel(new StringBuffer().append(TextResources.strings[cursorIndex + 132]).append(TextResources.getString(100)).toString(), screenWidth - 18, -1, -1, 2);
                    return;
                }
            } else if (consumePressed(2)) {
                scrollListDown();
                if (selectedIndex == 0) {
                    // With selectedIndex 0, this is the same text as 105.
                    setTextPanel(new StringBuffer().append(TextResources.strings[cursorIndex + 132]).append(TextResources.getString(105 + selectedIndex)).toString(), screenWidth - 18, -1, -1, 2);
                    return;
                } else {
                    setTextPanel(new StringBuffer().append(TextResources.strings[cursorIndex + 132]).append(TextResources.getString(100)).toString(), screenWidth - 18, -1, -1, 2);
                    return;
                }
            } else if (consumePressed(2048)) {
                setScreen((byte) 7);
                return;
            } else if (!consumePressed(1024) && !consumePressed(16)) {
                return;
            } else {
                // Choice 0 equips from the shop and needs shop entries. Choice 1 removes equipment
                // and needs the unit to hold something.
                if (selectedIndex == 0) {
                    if (Unit.shopItems.size() > 0) {
                        setScreen((byte) 11);
                        return;
                    } else {
                        actionBlocked = true;
                        setTextPanel(TextResources.getString(106), screenWidth - 18, -1, -1, 2);
                        return;
                    }
                }
                if (selectedIndex == 1) {
                    if (cfg.items.size() > 0 || cfg.skills.size() > 0) {
                        setScreen((byte) 12);
                        return;
                    } else {
                        actionBlocked = true;
                        setTextPanel(new StringBuffer().append(cfg.name).append(TextResources.getString(106)).toString(), screenWidth - 18, -1, -1, 2);
                        return;
                    }
                }
                return;
            }
        }
        if (menuType == 11) {
            if (!busy) {
                if (consumePressed(1)) {
                    scrollListUp();
                    layoutItemList();
                    actionBlocked = false;
                } else if (consumePressed(2)) {
                    scrollListDown();
                    layoutItemList();
                    actionBlocked = false;
                } else if (consumePressed(2048)) {
                    setScreen((byte) 10);
                } else if ((consumePressed(1024) || consumePressed(16)) && itemList != null && itemList.size() > 0) {
                    // Codes below 41 count against the item limit of 3, and the others count
                    // against the skill limit of 3.
                    if (GameScreen.getPageCode(selectedIndex) < 41) {
                        if (cfg.items.size() >= 3) {
                            actionBlocked = true;
                            setTextPanel(TextResources.getString(108), screenWidth - 18, -1, -1, 2);
                        } else {
                            pendingIndex = selectedIndex;
                            setScreen((byte) 8);
                        }
                    } else if (cfg.skills.size() >= 3) {
                        actionBlocked = true;
                        setTextPanel(TextResources.getString(109), screenWidth - 18, -1, -1, 2);
                    } else {
                        pendingIndex = selectedIndex;
                        setScreen((byte) 8);
                    }
                }
            }
            updateScroll();
            return;
        }
        if (menuType == 12) {
            if (!busy) {
                if (consumePressed(1)) {
                    scrollListUp();
                    layoutItemList();
                    actionBlocked = false;
                } else if (consumePressed(2)) {
                    scrollListDown();
                    layoutItemList();
                    actionBlocked = false;
                } else if (consumePressed(2048)) {
                    setScreen((byte) 10);
                } else if (consumePressed(1024) || consumePressed(16)) {
                    if (Unit.shopItems.size() < 40) {
                        pendingIndex = selectedIndex;
                        setScreen((byte) 8);
                    } else {
                        actionBlocked = true;
                        setTextPanel(TextResources.getString(59, TextResources.getString(45)), screenWidth - 18, -1, -1, 2);
                    }
                }
            }
            updateScroll();
        }
    }
    
    public final void updatePhase() {
        if(integrityKey6 != CheckTable.checks[6]) return;
        // While progress is 0 or less, the fade-out runs first, 3 per frame (30 takes 10 frames).
        // With no fade pending, the timeline starts at once.
        if (progress <= 0 && fadeTimer > 0) {
            fadeTimer -= 3;
            if (fadeTimer <= 0) {
                fadeTimer = 0;
                progress = 1;
            }
        } else {
            progress++;
            if (progress < 10) {
                return;
            }
            if (progress < 30) {
                // Timeline: the field is set up at frame 20 and the target is set at frame 40.
                // From frame 41 on, the fade runs and its end hands over to state 11.
                if (progress == 20) {
                    initBattleField(true);
                    Unit.sortUnitSlots();
                    return;
                }
                return;
            } else if (progress < 40) {
                return;
            } else {
                if (progress < 41) {
                    setTarget(0, lineHeight >> 1);
                    return;
                } else if (fadeTimer > 0) {
                    fadeTimer -= 3;
                    if (fadeTimer <= 0) {
                        fadeTimer = 0;
                        // progress is reset to 0 so the next state starts its own count from zero.
                        progress = 0;
                        flagB = true;
                        flagC = true;
                        dialogDone = false;
                        startGaugeDrain();
                        changeState((byte) 11);
                    }
                }
            }
        }
    }
    
    public final void buildItemList() {
        if(integrityKey3 != CheckTable.checks[3]) return;
        Unit.setFlagForPlayerUnits(true);
        dialogDone = true;
        // Phase only flips between 0 and 2. Going back to 0 reselects unit 0 and returns before
        // the list is rebuilt. Any other phase value builds the list for itself without flipping.
        if (phase == 0) {
            phase = 2;
            playMusic(3, 0);
        } else if (phase == 2) {
            playMusic(2, 0);
            phase = 0;
            Unit.setSelectedUnit(Unit.findById(0));
            return;
        }
        fillGrid(Unit.cachedTable, 0);
        removedList.removeAllElements();
        int count = Unit.allUnits.size();
        for (int i = 0; i < count; i++) {
            Unit u = (Unit) Unit.allUnits.elementAt(i);
            if (u.kind == 0 && u.active && u.variant == phase) {
                if (u.jobType == 1 || u.jobType == 4) {
                    // Units with jobType 1 or 4 go to the front. Because each is inserted at 0,
                    // they end up in reverse of their order in allUnits.
                    removedList.insertElementAt(u, 0);
                } else {
                    removedList.addElement(u);
                }
            }
        }
        updateItemStates(removedList);
    }
    
    public final void updateItemStates(Vector units) {
        if(integrityKey4 != CheckTable.checks[4]) return;
        Unit u;
        boolean cond = false;
        if (campStage == 0) {
            boolean allConverted = true;
            // Every unit must have a nonzero bonusC for cond to hold. An empty list leaves cond
            // true.
            int i = 0;
            while (true) {
                if (i >= units.size()) {
                    break;
                }
                u = (Unit) units.elementAt(i);
                if (u.bonusC == 0) {
                    allConverted = false;
                    break;
                }
                i++;
            }
            cond = allConverted;
            // flagC makes the unit menu open only once until updatePhase sets it again.
            if (cond && flagC) {
                openUnitMenu(96, 10);
                flagC = false;
            }
        } else if (campStage == 1) {
            u = Unit.findById(97);
            // True only when neither coordinate matches. A unit in column 8 on any row, or on row
            // 16 in any column, leaves cond false. Unit 97 must exist, or this line throws.
            cond = u.gridX != 8 && u.gridY != 16;
        }
        for (int j = 0; j < units.size(); j++) {
            u = (Unit) units.elementAt(j);
            // Flag 4 marks a unit already handled, so each unit's bonusC is cleared at most once.
            if (!u.hasFlag((byte) 4)) {
                if (campStage == 0) {
                    if (cond && u.bonusC != 0) {
                        u.bonusC = 0;
                        u.setFlag((byte) 4);
                    }
                } else if (campStage == 1) {
                    if (cond && (u.typeId == 51 || u.typeId == 52 || u.typeId == 22 || u.typeId == 23)) {
                        u.bonusC = 0;
                        u.setFlag((byte) 4);
                    }
                } else if (campStage == 3) {
                    if (filterMode == 2 && u.bonusC != 0) {
                        u.bonusC = 0;
                        u.setFlag((byte) 4);
                    }
                } else if (campStage == 6 && filterMode == 3 && u.bonusC != 0) {
                    u.bonusC = 0;
                    u.setFlag((byte) 4);
                }
            }
        }
    }
}
