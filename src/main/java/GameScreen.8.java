import com.nokia.mid.ui.FullCanvas;
import java.util.Vector;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Full-screen canvas that draws the game's menus, lists and item screens.
 */
public final class GameScreen extends FullCanvas implements Runnable, CommandListener {
    public static short screenWidth;
    public static short screenHeight;
    public static short centerX;
    public static short baseY;
    public static int frameCounter;
    static Image logoImage;
    static Image IMG_LIST_BG;
    static Image[] tileImages;
    static Image[] unitImages;
    static Image[] portraitImages;
    static Image titleImage;
    static Image menuImage;
    static Image[] iconImages;
    static Image panelImage;
    static Image frameImage;
    static Image cursorImage;
    static Image[] buttonImages;
    static Image[] panelImages;
    static Image[] effectImages;
    static Image[] cursorImages;
    static Image shadowImage;
    static Image campBgImage;
    static Image[] introImages;
    static Image[] tiles;
    static Image[] arrowImages;
    static Image[] overlayImages;
    public static boolean firstOptionOn;
    public static boolean secondOptionOn;
    public static boolean thirdOptionOn;
    public static Text labelText;
    public static String[] menuItems;
    public static Font font;
    public static final int lineHeight;
    public static final int bottomMargin;
    public static int textAnchorY;
    public static int panelScrollX;
    public static int textClipBottom;
    public static int textClipTop;
    public static int textVisibleBlocks;
    public static int textStartIndex;
    public static boolean textFade;
    public static byte textFadeValue;
    public static byte screenId;
    public static byte gameState;
    public static byte subState;
    public static byte menuIndex;
    public static int mapScrollX;
    public static boolean blinkVisible;
    public static byte mapSceneMode;
    public static int introPhase;
    public static int progress;
    public static Vector listItems;
    public static boolean detailVisible;
    public static final byte[] tileStatusMap;
    public static boolean overlayHidden;
    public static short CURSOR_MIN_ANIM;
    public static byte selectedSlot;
    public static final short[][] slotPositions;
    public static int checkKey1 = 19415;
    public static int checkKey2 = 37781;
    public static int checkKey3 = 8548;
    public static int checkKey4 = 36475;
    public static int checkKey5 = 50282;
    public static int checkKey6 = 55305;

    // Reveals the intro images step by step, then shows the selected menu entry between two arrows.
    public final void drawEffects(Graphics graphics) {
        // Each paint method returns without drawing unless its checkKey field equals the matching
        // CheckTable.checks entry. Here a mismatch leaves the previous frame on screen.
        if (checkKey5 != CheckTable.checks[5]) {
            return;
        }
        graphics.setColor(0);
        graphics.fillRect(0, 0, screenWidth, screenHeight);
        // The intro image is revealed in bands of 48 pixels per phase: phase 0 gives a zero-height
        // clip, phase 2 a 96-pixel one. From phase 3 the whole screen is open. The clip stays set
        // for the rest of this method, so the menu text is clipped too.
        if (introPhase >= 0 && introPhase <= 2) {
            graphics.setClip(0, centerX - (introImages[0].getHeight() >> 3) * introPhase, screenWidth, 48 * introPhase);
        } else {
            graphics.setClip(0, 0, screenWidth, screenHeight);
        }
        graphics.drawImage(introImages[0], centerX, baseY, 3);
        if (introPhase >= 4) {
            graphics.drawImage(introImages[1], centerX, baseY, 3);
        }
        if (introPhase >= 6) {
            // From phase 6 one further image is shown per phase: phase 6 draws introImages[2] and
            // phase 7 draws introImages[3]. introImages must hold 2 + (last phase - 6) + 1
            // entries. Anchor 33 puts the image's bottom centre half of image 1's height below
            // baseY.
            graphics.drawImage(introImages[2 + introPhase - 6], centerX, baseY + (introImages[1].getHeight() >> 1), 33);
        }
        int titleY = screenHeight - bottomMargin;
        graphics.setColor(16225309);
        graphics.drawString(menuItems[menuIndex], centerX, titleY, 33);
        int titleWidth = font.stringWidth(menuItems[menuIndex]);
        // The arrows sit 10 pixels outside the centred title. Anchors 10 and 6 align the left
        // arrow's right edge and the right arrow's left edge to these x values, both vertically
        // centred on the text line.
        int leftArrowX = centerX - (titleWidth >> 1) - 10;
        int arrowY = titleY - (lineHeight >> 1) - 1;
        graphics.drawImage(arrowImages[2], leftArrowX, arrowY, 10);
        int rightArrowX = centerX + (titleWidth >> 1) + 10;
        graphics.drawImage(arrowImages[3], rightArrowX, arrowY, 6);
    }

    public final void paintList(Graphics graphics) {
        if (checkKey4 != CheckTable.checks[4]) {
            return;
        }
        // The page number is 1-based against a fixed total of 11, so menuIndex 0 reads "1/11"
        // after string 4. Screens 6 and 28 replace this with a plain title.
        String title = new StringBuffer().append(Text.getString(4)).append(menuIndex + 1).append("/11").toString();
        if (screenId == 6) {
            title = Text.getString(42);
        } else if (screenId == 28) {
            title = Text.getString(36);
        }
        clearScreen(graphics);
        graphics.setColor(16777215);
        graphics.drawString(title, centerX, 25, 33);
        int arrowY = 25 - (lineHeight >> 1) - 1;
        // Each side arrow is inset from its screen edge by the arrow's own width.
        graphics.drawImage(arrowImages[2], arrowImages[2].getWidth(), arrowY, 10);
        graphics.drawImage(arrowImages[3], screenWidth - arrowImages[3].getWidth(), arrowY, 6);
        if (textStartIndex > 0) {
            // Anchors 40 and 36 place the up arrow just left of centre and the down arrow just
            // right of it, both resting on the bottom edge.
            graphics.drawImage(arrowImages[0], centerX, screenHeight, 40);
        }
        // The down arrow appears only while lines remain below the visible window.
        if (textStartIndex < Text.lines.length - textVisibleBlocks) {
            graphics.drawImage(arrowImages[1], centerX, screenHeight, 36);
        }
        int lineCount = Text.lines.length;
        int lineY = 30;
        for (int lineIdx = textStartIndex; lineIdx < textStartIndex + textVisibleBlocks && lineIdx < lineCount; lineIdx++) {
            graphics.drawString(Text.lines[lineIdx], centerX, lineY, 17);
            lineY += lineHeight;
        }
        arrowImages[2].getWidth();
        arrowImages[2].getHeight();
    }

    // Returns the first byte of the list entry at the given position, or -1 when there is none.
    public static final byte getPageCode(int pageIdx) {
        if (checkKey3 != CheckTable.checks[3]) {
            return 0;
        }
        if (listItems != null && listItems.size() > 0) {
            if (pageIdx >= listItems.size()) {
                return -1;
            }
            byte[] pageEntry = (byte[]) listItems.elementAt(pageIdx);
            return pageEntry[0];
        }
        return -1;
    }

    public final void paintMenu(Graphics graphics) {
        if (checkKey2 != CheckTable.checks[2]) {
            return;
        }
        int panelHeight = 2 * lineHeight + 2;
        int listY;
        // The info panel sits just above the CURSOR_MIN_ANIM band and is clamped to the top. With
        // CURSOR_MIN_ANIM 20 and lineHeight 14: panelHeight 30, and 20 - 30 - 4 = -14 becomes 0.
        if ((listY = CURSOR_MIN_ANIM - panelHeight - 4) < 0) {
            listY = 0;
        }
        clearScreen(graphics);
        graphics.setColor(13158);
        graphics.fillRect(0, 0, screenWidth, screenHeight);
        int bgHeight;
        if (campBgImage == null) {
            bgHeight = baseY;
        } else {
            bgHeight = campBgImage.getHeight();
        }
        if (campBgImage != null) {
            graphics.drawImage(campBgImage, centerX, CURSOR_MIN_ANIM, 17);
        } else {
            // Without a camp image, the band between the top and bottom CURSOR_MIN_ANIM margins is
            // tiled with 24-pixel tiles. The clip keeps partial tiles inside the band and is reset
            // afterwards.
            graphics.setClip(0, CURSOR_MIN_ANIM, screenWidth, screenHeight - (CURSOR_MIN_ANIM << 1));
            for (int tileX = 0; tileX < screenWidth; tileX += 24) {
                for (int tileY = CURSOR_MIN_ANIM; tileY < screenHeight - CURSOR_MIN_ANIM; tileY += 24) {
                    if (tileImages[32] != null) {
                        graphics.drawImage(tileImages[32], tileX, tileY, 0);
                    }
                }
            }
            graphics.setClip(0, 0, screenWidth, screenHeight);
        }
        drawTabPanel(graphics);
        switch (gameState) {
            case 1:
                drawButtons(graphics);
                break;
            case 2:
            case 10:
                drawMenuFrame(graphics);
                break;
            case 3:
                {
                    if (!overlayHidden) {
                        drawMenuFrame(graphics);
                    }
                    int valueY = bgHeight + CURSOR_MIN_ANIM + 2;
                    drawButton(graphics, labelText.labels[0], 5, CURSOR_MIN_ANIM + bgHeight + 2, font.stringWidth(labelText.labels[0]) + 2, lineHeight + 2, true);
                    drawValue(graphics, screenWidth - textWidth(String.valueOf(GameItem.gold)), valueY, String.valueOf(GameItem.gold));
                    break;
                }
            case 5:
                {
                    drawMenuFrame(graphics);
                    // drawItemInfo draws its extra panels to the right of the screen. Shifting by
                    // -panelScrollX scrolls them into view. The shift must be undone before the
                    // gold values are drawn in screen coordinates.
                    graphics.translate(-panelScrollX, 0);
                    drawItemInfo(graphics, getPageCode(menuIndex), 0, listY, screenWidth, panelHeight);
                    graphics.translate(panelScrollX, 0);
                    // drawItemInfo widens the clip to 10000x10000, so it is restored here.
                    graphics.setClip(0, 0, screenWidth, screenHeight);
                    int valueY = bgHeight + CURSOR_MIN_ANIM + 2;
                    drawValue(graphics, screenWidth - textWidth(String.valueOf(GameItem.gold)), valueY, String.valueOf(GameItem.gold));
                    // The buy price comes from the selected list entry's code. getPageCode gives
                    // -1 past the end of the list.
                    drawValue(graphics, 0, valueY, String.valueOf(GameItem.getPrice(getPageCode(menuIndex))));
                    break;
                }
            case 6:
                {
                    if (!detailVisible) {
                        drawMenuFrame(graphics);
                    }
                    graphics.translate(-panelScrollX, 0);
                    drawItemInfo(graphics, getPageCode(menuIndex), 0, listY, screenWidth, panelHeight);
                    graphics.translate(panelScrollX, 0);
                    graphics.setClip(0, 0, screenWidth, screenHeight);
                    int valueY = bgHeight + CURSOR_MIN_ANIM + 2;
                    drawValue(graphics, screenWidth - textWidth(String.valueOf(GameItem.gold)), valueY, String.valueOf(GameItem.gold));
                    // The sell price is read from the inventory at menuIndex, so an empty
                    // inventory shows no price.
                    if (GameItem.inventory.size() > 0) {
                        drawValue(graphics, 0, valueY, String.valueOf(GameItem.getPrice(((byte[]) GameItem.inventory.elementAt(menuIndex))[0])));
                    }
                    break;
                }
            case 8:
                drawMenuFrame(graphics);
                if (subState == 5) {
                    int valueY = bgHeight + CURSOR_MIN_ANIM + 2;
                    drawValue(graphics, screenWidth - textWidth(String.valueOf(GameItem.gold)), valueY, String.valueOf(GameItem.gold));
                }
                break;
            case 11:
                drawMenuFrame(graphics);
                graphics.translate(-panelScrollX, 0);
                drawItemInfo(graphics, getPageCode(menuIndex), 0, listY, screenWidth, panelHeight);
                graphics.translate(panelScrollX, 0);
                // States 11 and 12 draw the same two buttons and differ only in which one is
                // highlighted. The right label is the string at 132 + selectedSlot.
                drawButton(graphics, Text.getString(45), 0, CURSOR_MIN_ANIM + bgHeight, 50, lineHeight + 2, true);
                drawButton(graphics, Text.strings[selectedSlot + 132], screenWidth - 50, CURSOR_MIN_ANIM + bgHeight, 50, lineHeight + 2, false);
                break;
            case 12:
                drawMenuFrame(graphics);
                graphics.translate(-panelScrollX, 0);
                drawItemInfo(graphics, getPageCode(menuIndex), 0, listY, screenWidth, panelHeight);
                graphics.translate(panelScrollX, 0);
                drawButton(graphics, Text.getString(45), 0, CURSOR_MIN_ANIM + bgHeight, 50, lineHeight + 2, false);
                drawButton(graphics, Text.strings[selectedSlot + 132], screenWidth - 50, CURSOR_MIN_ANIM + bgHeight, 50, lineHeight + 2, true);
                break;
            case 13:
            case 14:
            case 15:
                {
                    int valueY = bgHeight + CURSOR_MIN_ANIM + 2;
                    drawButton(graphics, labelText.labels[0], 5, CURSOR_MIN_ANIM + bgHeight + 2, font.stringWidth(labelText.labels[0]) + 2, lineHeight + 2, true);
                    drawValue(graphics, screenWidth - textWidth(String.valueOf(GameItem.gold)), valueY, String.valueOf(GameItem.gold));
                    break;
                }
            default:
                break;
        }
        // The detail panel is drawn over whatever the state drew. The HUD and overlay then go on
        // top of everything.
        if (detailVisible) {
            drawDetailPanel(graphics, 0, listY, screenWidth, panelHeight);
        }
        drawHud(graphics);
        drawOverlay(graphics);
    }

    // Draws the stats of an item (ids below 41) or its count, followed by its description in columns.
    public final void drawItemInfo(Graphics graphics, byte itemId, int x, int y, int width, int height) {
        if (checkKey1 != CheckTable.checks[1]) {
            return;
        }
        // Negative ids draw nothing, including the -1 that getPageCode returns for a missing
        // entry.
        if (itemId < 0) {
            return;
        }
        // Three stat columns share the width minus a 9-pixel margin on each side. A width of 176
        // gives (176 - 18) / 3 = 52 pixels per column.
        int columnWidth = (width - 18) / 3;
        int firstLine = 0;
        String noValue = "-";
        drawPanel(graphics, x, y, width, height);
        int textX = x + 9;
        int textY = y + 1;
        int startX = textX;
        int startY = textY;
        int lineCount;
        // Ids 0 to 40 show attack, defense, speed, range and count. Higher ids show only the
        // count.
        if (itemId < 41 && itemId >= 0) {
            // A blinking right arrow at the panel's right edge marks that the description
            // continues on the next panel.
            if (!Text.lines[0].equals("") && blinkVisible) {
                graphics.drawImage(arrowImages[3], x + width, textY, 24);
            }
            drawTile(graphics, textX, textY, tileStatusMap[29]);
            textX += 11;
            // For type 32, attack, defense and speed show "-" instead of a number.
            if (GameItem.getType(itemId) == 32) {
                drawValue(graphics, textX, textY + 2, noValue);
            } else {
                drawValue(graphics, textX, textY + 2, String.valueOf(GameItem.getAttack(itemId)));
            }
            int defenseY = textY + lineHeight;
            int defenseX = startX;
            drawTile(graphics, defenseX, defenseY, tileStatusMap[30]);
            defenseX += 11;
            if (GameItem.getType(itemId) == 32) {
                drawValue(graphics, defenseX, defenseY + 2, noValue);
            } else {
                drawValue(graphics, defenseX, defenseY + 2, String.valueOf(GameItem.getDefense(itemId)));
            }
            int speedX = startX + columnWidth;
            int speedY = startY;
            drawTile(graphics, speedX, speedY, tileStatusMap[31]);
            speedX += 11;
            if (GameItem.getType(itemId) == 32) {
                drawValue(graphics, speedX, speedY + 2, noValue);
            } else {
                drawValue(graphics, speedX, speedY + 2, String.valueOf(GameItem.getSpeed(itemId)));
            }
            int rangeY = speedY + lineHeight;
            int rangeX = startX + columnWidth;
            drawTile(graphics, rangeX, rangeY, tileStatusMap[32]);
            rangeX += 11;
            // A maximum range of 100 shows "-". Equal bounds show one number; otherwise the range
            // reads like "1~3".
            if (GameItem.getMaxRange(itemId) == 100) {
                drawValue(graphics, rangeX, rangeY + 2, noValue);
            } else if (GameItem.getMinRange(itemId) == GameItem.getMaxRange(itemId)) {
                drawValue(graphics, rangeX, rangeY + 2, String.valueOf(GameItem.getMinRange(itemId)));
            } else {
                drawValue(graphics, rangeX, rangeY + 2,
                        new StringBuffer().append(String.valueOf(GameItem.getMinRange(itemId))).append("~").append(String.valueOf(GameItem.getMaxRange(itemId)))
                        .toString());
            }
            int countX = startX + 2 * columnWidth;
            int countY = startY;
            drawTile(graphics, countX, countY, tileStatusMap[33]);
            countX += 11;
            // The count is byte 1 of the listItems entry at menuIndex, so that entry must exist.
            drawValue(graphics, countX, countY + 2, String.valueOf(((byte[]) listItems.elementAt(menuIndex))[1]));
            textX = startX + width;
            textY = startY;
            // An empty first description line ends the drawing after the stats.
            if (Text.lines[0].equals("")) {
                return;
            }
            lineCount = Text.lines.length;
            firstLine = 0;
        } else {
            lineCount = Text.lines.length;
            drawTile(graphics, textX, textY, tileStatusMap[33]);
            textX += 11;
            byte[] entry;
            // A count of zero or less is shown as "-".
            if ((entry = (byte[]) listItems.elementAt(menuIndex))[1] <= 0) {
                drawValue(graphics, textX, textY + 2, noValue);
            } else {
                drawValue(graphics, textX, textY + 2, String.valueOf(entry[1]));
            }
            if (Text.lines[0].equals("")) {
                return;
            }
            // A single description line fits under the count on the same panel.
            if (lineCount <= 1) {
                int lineX = startX;
                int lineY = startY + lineHeight;
                for (int lineIdx = 0; lineIdx < lineCount; lineIdx++) {
                    graphics.drawString(Text.lines[lineIdx], lineX, lineY, 0);
                }
                return;
            }
            // With more lines, the first goes under the count and the rest start on the next
            // panel, hence firstLine = 1.
            if (lineCount > 1) {
                if (blinkVisible) {
                    graphics.drawImage(arrowImages[3], x + width, textY, 24);
                }
                int lineX = startX;
                int lineY = startY + lineHeight;
                if (Text.lines[0] != null) {
                    graphics.drawString(Text.lines[0], lineX, lineY, 0);
                }
                textX = startX + width;
                textY = startY;
                firstLine = 1;
            }
        }
        // The continuation panels lie at x + width and beyond, off screen until the caller
        // translates. A huge clip keeps them from being cut.
        graphics.setClip(0, 0, 10000, 10000);
        int drawnCount = 0;
        int rowInColumn = 0;
        drawPanel(graphics, x + width, y, width, height);
        if (blinkVisible) {
            graphics.drawImage(arrowImages[2], x + width, textY, 20);
        }
        // Two lines per panel; a new panel starts to the right when one is full.
        for (int lineIdx = firstLine; lineIdx < lineCount; lineIdx++) {
            // When a panel holds two lines, the next panel starts further right. After drawnCount
            // lines it starts at x + (drawnCount / 2 + 1) * width: 2 lines gives x + 2w, 4 lines
            // gives x + 3w.
            if (lineCount - firstLine - drawnCount >= 1 && rowInColumn == 2) {
                int panelX = x + (drawnCount >> 1) * width + width;
                if (blinkVisible) {
                    graphics.drawImage(arrowImages[3], panelX, startY, 24);
                }
                drawPanel(graphics, panelX, y, width, height);
                if (blinkVisible) {
                    graphics.drawImage(arrowImages[2], panelX, startY, 20);
                }
                textX = panelX + 9;
                textY = startY;
                rowInColumn = 0;
            }
            graphics.drawString(Text.lines[lineIdx], textX, textY, 0);
            textY += lineHeight;
            drawnCount++;
            rowInColumn++;
        }
    }

    public final void drawButtons(Graphics graphics) {
        if (checkKey1 != CheckTable.checks[1]) {
            return;
        }
        int bgHeight;
        if (campBgImage == null) {
            bgHeight = baseY;
        } else {
            bgHeight = campBgImage.getHeight();
        }
        int buttonHeight = lineHeight + 2;
        int buttonY;
        // The button row follows the background image but is pushed up so it ends 2 pixels above
        // the bottom edge.
        if ((buttonY = CURSOR_MIN_ANIM + bgHeight + 2) + buttonHeight + 2 > screenHeight) {
            buttonY = screenHeight - 2 - buttonHeight;
        }
        for (int buttonIdx = 0; buttonIdx < 3; buttonIdx++) {
            int labelWidth = font.stringWidth(labelText.labels[0]);
            int buttonX;
            if (buttonIdx == 0) {
                buttonX = 0;
            } else if (buttonIdx == 1) {
                buttonX = centerX - (labelWidth + 2 >> 1);
                // Layouts 128 pixels wide or narrower nudge the middle and right buttons by 5 and
                // 10 pixels.
                if (screenWidth <= 128) {
                    buttonX += 5;
                }
            } else {
                labelWidth = font.stringWidth(labelText.labels[0]);
                if (screenWidth <= 128) {
                    labelWidth -= 10;
                }
                buttonX = screenWidth - labelWidth - 2;
            }
            if (buttonIdx == menuIndex) {
                drawButton(graphics, labelText.labels[buttonIdx], buttonX, buttonY, labelWidth + 2, buttonHeight + 2, true);
            } else {
                drawButton(graphics, labelText.labels[buttonIdx], buttonX, buttonY, labelWidth + 2, buttonHeight + 2, false);
            }
        }
    }

    // Some slots are hidden in certain scene modes.
    public final boolean isSlotVisible(GameItem item) {
        if (checkKey4 != CheckTable.checks[4]) {
            return false;
        }
        // A null item means nothing is equipped there, so drawTabPanel skips it.
        if (item == null) {
            return false;
        }
        // Mode 1 hides slots 4 and 5, mode 2 hides slot 6, mode 4 hides slot 7, and mode 6 hides
        // slot 8. Other modes show every slot.
        if (mapSceneMode == 1) {
            if (item.slot == 4 || item.slot == 5) {
                return false;
            }
        } else if (mapSceneMode == 2) {
            if (item.slot == 6) {
                return false;
            }
        } else if (mapSceneMode == 4) {
            if (item.slot == 7) {
                return false;
            }
        } else if (mapSceneMode == 6 && item.slot == 8) {
            return false;
        }
        return true;
    }

    public final void drawTabPanel(Graphics graphics) {
        if (checkKey6 != CheckTable.checks[6]) {
            return;
        }
        int offsetX = 0;
        if (screenWidth > 176) {
            // Slot positions are laid out for a 176-pixel width and centred on wider screens. A
            // width of 240 gives an offset of 32.
            offsetX = screenWidth - 176 >> 1;
        }
        for (int slotIdx = 0; slotIdx < 9; slotIdx++) {
            GameItem item = GameItem.getEquipped(slotIdx);
            if (isSlotVisible(item)) {
                // Positions are looked up by item.slot, not by the loop index.
                int slotX = slotPositions[item.slot][0] + offsetX;
                int slotY = slotPositions[item.slot][1] + CURSOR_MIN_ANIM;
                // The selected slot alternates between frame 0 and frame 1 as blinkVisible
                // toggles. Other slots always use frame 0.
                if (item.slot != selectedSlot) {
                    drawSlot(graphics, slotX, slotY, 0, item, false);
                } else if (blinkVisible) {
                    drawSlot(graphics, slotX, slotY, 0, item, true);
                } else {
                    drawSlot(graphics, slotX, slotY, 1, item, true);
                }
            }
        }
    }

    public final void paintSettings(Graphics graphics) {
        if (checkKey2 != CheckTable.checks[2]) {
            return;
        }
        if (menuItems == null) {
            return;
        }
        clearScreen(graphics);
        graphics.setClip(0, 0, screenWidth, screenHeight);
        drawFrame(graphics, 0, 0, screenWidth, screenHeight);
        int rowHeight;
        // Four rows share the height less 26 pixels, at most 40 each. A height of 208 gives 45,
        // capped to 40; a height of 128 gives 25.
        if ((rowHeight = (screenHeight - 6 - 20) / 4) > 40) {
            rowHeight = 40;
        }
        int rowWidth = screenWidth - 12;
        // The header frame is drawn only on screens taller than 115 pixels.
        if (screenHeight > 115) {
            drawFrame(graphics, 6, 6, rowWidth, rowHeight);
        }
        graphics.setColor(16777215);
        String valueText = Text.strings[3];
        graphics.drawString(Text.strings[3], centerX, 6 + (rowHeight - lineHeight >> 1), 17);
        int rowGap;
        // The remaining space is split into three gaps, never negative. With height 208 and rows
        // of 40: (208 - 160 - 6) / 3 = 14.
        if ((rowGap = (screenHeight - rowHeight * 4 - 6) / 3) < 0) {
            rowGap = 0;
        }
        int rowY = 6 + rowHeight + rowGap;
        int leftArrowWidth = arrowImages[2].getWidth();
        int rightArrowWidth = arrowImages[3].getWidth();
        int arrowOffsetY = lineHeight - rightArrowWidth >> 1;
        for (int row = 0; row < menuItems.length; row++) {
            graphics.setColor(16777215);
            int rightX = screenWidth - 6;
            if (row == menuIndex) {
                int highlightHeight = rowHeight;
                graphics.setColor(9151934);
                // The highlight is centred on the text line and is 2 pixels shorter than the row.
                graphics.fillRect(6, rowY - (highlightHeight - lineHeight >> 1) + 1, rowWidth, highlightHeight - 2);
                graphics.setColor(16777215);
            }
            graphics.drawString(menuItems[row], 6, rowY, 20);
            graphics.drawImage(arrowImages[3], rightX, rowY + arrowOffsetY, 24);
            int valueX = rightX - (leftArrowWidth + 2);
            if (row == 0) {
                if (firstOptionOn) {
                    valueText = Text.strings[13];
                } else {
                    valueText = Text.strings[14];
                }
                graphics.drawString(valueText, valueX, rowY, 24);
            } else if (row == 1) {
                if (secondOptionOn) {
                    valueText = Text.strings[13];
                } else {
                    valueText = Text.strings[14];
                }
                graphics.drawString(valueText, valueX, rowY, 24);
            } else if (row == 2) {
                if (thirdOptionOn) {
                    valueText = Text.strings[13];
                } else {
                    valueText = Text.strings[14];
                }
                graphics.drawString(valueText, valueX, rowY, 24);
            }
            // The left arrow sits 2 pixels left of the value text, so it moves with that text's
            // width.
            int leftArrowX = valueX - (font.stringWidth(valueText) + 2);
            graphics.drawImage(arrowImages[2], leftArrowX, rowY + arrowOffsetY, 24);
            rowY += rowGap + rowHeight;
        }
    }

    public final void paintList2(Graphics g) {
        if (checkKey6 != CheckTable.checks[6]) {
            return;
        }
        
        fillScreen(g, 0);
        if (IMG_LIST_BG != null) {
            g.drawImage(IMG_LIST_BG, centerX, baseY, 3);
        }
        // With no lines only the background is drawn.
        if (Text.lines == null) {
            return;
        }
        int totalBlocks = Text.lines.length;
        int y1 = textAnchorY;
        // Drawing stops at the end of the lines, after textVisibleBlocks lines, or once a line
        // would start at textClipBottom.
        for (int blockIdx = textStartIndex; blockIdx < textStartIndex + textVisibleBlocks && blockIdx < totalBlocks && y1 < textClipBottom; blockIdx++) {
            int height = lineHeight;
            
            // Lines cut by the top or bottom edge fade out with how much of them is visible.
            if (y1 < textClipTop + lineHeight) {
                // height is the visible part of a line cut by an edge. With lineHeight 14 and 5
                // pixels showing, the colour is blended 5 of 14 from black towards white.
                height = y1 - textClipTop;
            } else if (y1 + lineHeight > textClipBottom) {
                height = textClipBottom - y1;
            }
            int clr;
            
            if (height < lineHeight) {
                clr = blendColor(0, 16777215, height, lineHeight);
            } else {
                clr = 16777215;
            }
            
            if (textFade) {
                // textFadeValue runs on a scale of 16 and dims the whole block towards black.
                clr = blendColor(0, clr, textFadeValue, 16);
            }
            g.setColor(clr);
            g.drawString(Text.lines[blockIdx], centerX, y1, 17);
            y1 += lineHeight;
        }
        
    }

    public final void paintDialog(Graphics g) {
        if (checkKey4 != CheckTable.checks[4]) {
            return;
        }
        
        fillScreen(g, 0);
        if (IMG_LIST_BG != null) {
            g.drawImage(IMG_LIST_BG, centerX, baseY, 3);
        }
        if (GameItem.promptVisible) {
            drawPrompt(g, 0, screenHeight, true);
        }
    }

    public final void paintTransition(Graphics g) {
        if (checkKey5 != CheckTable.checks[5]) {
            return;
        }
        
        fillScreen(g, 0);
        
        drawOverlay(g);
    }

    public final void paintLoading2(Graphics g) {
        if (checkKey5 != CheckTable.checks[5]) {
            return;
        }
        
        clearScreen(g);
        g.setColor(16777215);
        g.drawString(Text.getString(20), 0, screenHeight, 36);
    }

    public final void paintIdle(Graphics g) {
        if (checkKey1 != CheckTable.checks[1]) {
            return;
        }
        
        clearScreen(g);
        
        drawOverlay(g);
    }

    public final void paintProgress(Graphics g) {
        if (checkKey2 != CheckTable.checks[2]) {
            return;
        }
        
        int y1;
        clearScreen(g);
        
        int y2 = (lineHeight + 6);
        
        // The band is lineHeight + 6 high and centred vertically. Height 208 and lineHeight 14
        // give a 20-pixel band starting at 91.
        y1 = ((screenHeight - y2) >> 1) - 3;
        
        
        // progress shrinks the band equally from top and bottom, removing 2 * progress from its
        // height.
        int off = (lineHeight >> 1) - progress;
        if (mapScrollX > 0) {
            if (progress > 0) {
                drawCometTail(g, y1 + off, y2 - (off << 1));
            } else {
                drawCometTail(g, y1, y2);
            }
        } else {
            drawCometTail(g, y1 + progress, y2 - (progress << 1));
        }
        // The banner text is drawn only once the band is fully open.
        if (progress != 0) {
            return;
        }
        // The banner text fades in over the first ten ticks and out between ticks 30 and 40.
        int color;
        if (mapScrollX <= 10) {
            color = blendColor(4879773, 16777215, mapScrollX, 10);
        } else if (mapScrollX > 30 && mapScrollX <= 40) {
            color = blendColor(16777215, 4879773, mapScrollX - 30, 10);
        } else {
            color = 16777215;
        }
        g.setColor(color);
        // The banner string is 112 + mapSceneMode, so each scene mode needs its own entry.
        g.drawString(Text.getString(112 + mapSceneMode), centerX, y1 + 3, 17);
        
    }

    public final void drawTile(Graphics graphics, int x, int y, int tileIndex) {
        if (checkKey4 != CheckTable.checks[4]) return;
        // Indexes outside tileStatusMap's range draw nothing, and so does a null tiles array.
        if (tileIndex >= 0 && tileIndex < tileStatusMap.length) {
            if (tiles == null) {
                return;
            }
            graphics.drawImage(tiles[tileIndex], x, y, 0);
        }
    }
}
