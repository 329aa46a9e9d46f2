import com.nokia.mid.ui.FullCanvas;
import java.util.Vector;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Each paint routine first compares a field with its CheckTable.checks entry and returns without
 * drawing on a mismatch.
 */
public final class GameScreen extends FullCanvas implements Runnable, CommandListener
{
    public static short screenWidth;

    public static short screenHeight;

    public static short centerX;

    public static short baseY;

    public static int	bottomBarHeight;

    static Image	    backgroundImage;

    static Image[]	    bannerImages3;

    static Image[]	    iconImages2;

    static Image	    cursorImage;

    static Image	    arrowStrip;

    static Image	    overlayImage;

    static Image[]	    effectSprites;

    static Image[]	    tabImages;

    static Image	    cornerImage2;

    static Image[]	    addhpImages;

    public static final byte[][]	commandTable;

    public static final byte[][]	dataTableB;

    static Image		    cornerImage;

    static Image[]	    buttonImages;

    static Image[]	    activeBodyImages;

    static Image[]	    bannerImages;

    static Image[]	    barImages;

    static Image[]	    arrowImages;

    public Image[]	    attack1Images	    = new Image[13];

    public static int		    menuIndex;

    public static int		    animTick;

    public static String[]	    cheatCodes;

    public static TextResources	    textData;

    public static Font		    font;

    public static final int	    lineHeight;

    public static int		    scrollOffset;

    public static byte		    currentState;

    public static byte		    selectedIndex;

    public static int		    progress;

    public static boolean	    blinkOn;

    public static boolean	    dialogDone;

    public static boolean	    canInteract;

    public static byte		    phase;

    public static int		    originX;

    public static int		    originY;

    public static boolean	    shaking;

    public static int		    fadeTimer;

    public static int		    itemOffset;

    public static int		    cellOrigin;

    public static int		    viewHeight;

    public static int		    cellHeight;

    public static int		    contentHeight;

    public static String[]	    labelsA;

    public static String[]	    labelsB;

    public static String[]	    itemInfo;

    public static String[]	    commandLabels;

    public static boolean	    actionBlocked;

    public static final byte[]	    charMap;

    public static byte		    counter;

    public static boolean	    enemyFlag;

    public static boolean	    pauseFlag;

    public static Vector	    movePathNodes;

    public static boolean	    flashing;

    // Expected entries of CheckTable.checks; drawing is skipped when they differ
    public static int integrityKey0 = 56637, stateGate2 = 37781, stateGate4 = 36475,
	    checkValue5 = 50282, integrityKey6 = 55305;

    public final void paintScrollArea(Graphics graphics)
    {
	if (stateGate2 != CheckTable.checks[2])
	{
	    return;
	}
	clearScreen(graphics);
	paintHeader(graphics);
	graphics.setClip(0, cellOrigin, cellHeight, viewHeight);
	// The three lists are stacked vertically at 0, viewHeight and 2*viewHeight, and fadeTimer
	// scrolls between them. The translation is undone before the clip is widened again.
	graphics.translate(-itemOffset, cellOrigin - fadeTimer);
	paintTextList(graphics, textData.rowNamesB, labelsB, 11, true, true, false, 0, 0, cellHeight, viewHeight);
	paintTextList(graphics, textData.rowNamesA, labelsA, 3, true, true, false, 0, viewHeight, cellHeight, viewHeight);
	paintTextList(graphics, commandLabels, itemInfo, 0, false, true, true, 0, viewHeight << 1, cellHeight, viewHeight);
	graphics.translate(itemOffset, -cellOrigin + fadeTimer);
	graphics.setClip(0, 0, screenWidth, screenHeight);
	// Scroll arrows appear only when there is no horizontal offset. The lower arrow (anchor
	// bottom|hcenter) shows until the last list is reached, and the upper arrow shows once
	// scrolled.
	if (blinkOn)
	{
	    if (itemOffset == 0 && fadeTimer < 2 * viewHeight)
	    {
		graphics.drawImage(buttonImages[1], centerX, screenHeight, 33);
	    }
	    if (itemOffset == 0 && fadeTimer > 0)
	    {
		graphics.drawImage(buttonImages[0], centerX, cellOrigin + 9, 33);
	    }
	}
    }

    public final void paintHeader(Graphics graphics)
    {
	if (stateGate4 != CheckTable.checks[4])
	{
	    return;
	}
	Unit unit;
	if ((unit = Unit.selected) == null)
	{
	    return;
	}
	graphics.setClip(0, 0, screenWidth, screenHeight);
	int headerX = 0;
	int headerY = 0;
	int headerZ = 0;
	drawBeveledBox(graphics,0, 0, screenWidth, cellOrigin );
	int headerA = 0;
	int headerB = 0;
	int headerC = 0;
	int iconIndex;
	// Variant 2 uses a different icon. blinkOn alternates the frame between 0 and 1.
	if (unit.variant == 2)
	{
	    iconIndex = 27;
	}
	else
	{
	    iconIndex = 3;
	}
	if (blinkOn)
	{
	    paintUnit(graphics, iconIndex, 40, 0, unit, false);
	}
	else
	{
	    paintUnit(graphics, iconIndex, 40, 1, unit, false);
	}
	graphics.setColor(16777215);
	graphics.drawString(unit.name, 28, 3, 0);
	// Name, job and level icon are laid out left to right, each 1 px after the previous text. The
	// level number sits 12 px after its icon.
	int nameX = 28 + (font.stringWidth(unit.name) + 1);
	graphics.setColor(16776960);
	graphics.drawString(unit.jobName, nameX, 3, 0);
	graphics.setColor(16777215);
	int levelX = nameX + (font.stringWidth(unit.jobName) + 1);
	drawTile(graphics, levelX, 3, 0);
	levelX += 12;
	drawNumber(graphics, levelX, 5, String.valueOf(unit.level + 1));
	int rowY = 3 + lineHeight;
	drawHealthBar(graphics, 28, rowY,  1, 1, unit);
	// This is offset past the "ammo/max" text plus maxAmmo extra pixels and a 15 px gap.
	int ammoX = 28 + (textWidth(new StringBuffer().append(unit.ammo).append("/").append(unit.maxAmmo).toString()) + unit.maxAmmo
		+ 11 + 4);
	drawTile(graphics, ammoX, rowY, charMap[2]);
	ammoX += 11;
	drawNumber(graphics, ammoX, rowY + 2, String.valueOf(unit.extraFlags));
    }

    public final void paintTextList(Graphics graphics, String[] names, String[] values, int firstIndex, boolean hasBullets,
	    boolean hasHeader, boolean skipZeroValues, int unusedArg, int top, int width, int height)
    {
	if (checkValue5 != CheckTable.checks[5])
	{
	    return;
	}
	if (names == null || values == null)
	{
	    return;
	}
	int length = names.length;
	int column = 0;
	int rowOffset = 0;
	int align = 20;
	int rowY = top + 9;
	int columnX = unusedArg + 9;
	drawBeveledBox(graphics,unusedArg, top, width, height );
	if (blinkOn && contentHeight > cellHeight)
	{
	    graphics.drawImage(buttonImages[3], unusedArg + cellHeight, top, 24);
	}
	graphics.setColor( 255,255,255 );
	for (int row = 0; row < length; row++)
	{
	    // When the next line would enter the bottom 18 px margin, a new column starts one width to
	    // the right. row-- retries the same row there. columnX is rebuilt from column * width
	    // only, so unusedArg offsets the first column alone.
	    if (rowOffset + lineHeight > height - 18)
	    {
		rowOffset = 0;
		column++;
		columnX = column * width;
		row--;
		drawBeveledBox(graphics,columnX, top, width, height );
		graphics.setColor( 255,255,255 );
		columnX += 9;
		rowY = top + 9;
		if (blinkOn)
		{
		    graphics.drawImage(buttonImages[2], columnX - 9, top, 20);
		    if (columnX - 9 + cellHeight < contentHeight)
		    {
			graphics.drawImage(buttonImages[3], columnX - 9 + cellHeight, top, 24);
		    }
		}
	    }
	    else
	    {
		if (hasBullets)
		{
		    drawTile(graphics, columnX, rowY, charMap[row + firstIndex]);
		}
		if (hasHeader)
		{
		    // The header row is centered on screen in cyan and has no value. Later rows read
		    // values[row - 1].
		    if (row == 0)
		    {
			align = 17;
			graphics.setColor(0, 255, 255);
			graphics.drawString(names[row], centerX, rowY, 17);
		    }
		    else
		    {
			graphics.setColor(255, 255, 255);
			align = 20;
			graphics.drawString(names[row], columnX + 11, rowY, 20);
		    }
		}
		else
		{
		    graphics.drawString(names[row], columnX + 11, rowY, align);
		}
		int valueIndex;
		if (hasHeader)
		{
		    if (row == 0)
		    {
			rowY += lineHeight;
			rowOffset += lineHeight;
			continue;
		    }
		    valueIndex = row - 1;
		}
		else
		{
		    valueIndex = row;
		}
		// Each value must parse as an integer here, or parseInt throws. Zero values are left
		// blank.
		if (skipZeroValues)
		{
		    if (Integer.parseInt(values[valueIndex]) != 0)
		    {
			// Values are right-anchored 18 px inside the right edge, taking cellHeight as the
			// column width.
			graphics.drawString(values[valueIndex], columnX + cellHeight - 18, rowY, 24);
		    }
		}
		else
		{
		    graphics.drawString(values[valueIndex], columnX + cellHeight - 18, rowY, 24);
		}
		rowY += lineHeight;
		rowOffset += lineHeight;
	    }
	}
    }

    public final void paintGame(Graphics graphics)
    {
	if (stateGate4 != CheckTable.checks[4])
	{
	    return;
	}
	clearScreen(graphics);
	graphics.setClip(0, 0, screenWidth, screenHeight - bottomBarHeight);
	if (shaking)
	{
	    int shakeX = 0;
	    int shakeY = 0;
	    int offsetX;
	    int offsetY;
	    // While input is locked, the map only shakes vertically, by the remainder of randomInt()
	    // by 2.
	    if (ActionEvent.inputLocked)
	    {
		offsetX = 0;
		offsetY = randomInt() % 2;
	    }
	    else
	    {
		offsetX = randomInt() % 10;
		offsetY = randomInt() % 4;
	    }
	    graphics.translate(offsetX, offsetY);
	    paintMap(graphics);
	    graphics.translate(-offsetX, -offsetY);
	}
	else if (flashing)
	{
	    // progress counts down one per frame while flashing, and flashing ends when it reaches 0.
	    progress--;
	    if (progress == 0)
	    {
		flashing = false;
	    }
	    int flashX = randomInt() % 4;
	    int flashY = randomInt() % 6;
	    graphics.translate(flashX, flashY);
	    paintMap(graphics);
	    graphics.translate(-flashX, -flashY);
	}
	else
	{
	    paintMap(graphics);
	}
	drawUnits(graphics);
	// The loop walks backwards so that removeElement does not skip the next node. fx holds x, y
	// and a tick count. The tick count moves a 13 px strip frame every 2 ticks, showing frames 0
	// to 3, and the node is dropped at tick 8.
	for (int index = movePathNodes.size() - 1; index >= 0; index--)
	{
	    short[] fx = (short[]) movePathNodes.elementAt(index);
	    graphics.setClip(originX + fx[0], originY + fx[1], 13, 13);
	    graphics.drawImage(cornerImage2, originX + fx[0] - (fx[2] >> 1) * 13, originY + fx[1], 0);
	    if (++fx[2] == 8)
	    {
		movePathNodes.removeElement(fx);
	    }
	}
	graphics.setClip(0, 0, screenWidth, screenHeight);
	if (dialogDone)
	{
	    drawButton(graphics,originX + Unit.player.pixelX, originY + Unit.player.pixelY);
	}
	if (!enemyFlag)
	{
	    paintNamedPanel(graphics, 0, screenHeight - bottomBarHeight, screenWidth, bottomBarHeight);
	}
	else if (phase == 2)
	{
	    paintNamedPanel(graphics, 0, screenHeight - bottomBarHeight, screenWidth, bottomBarHeight);
	}
	else if (canInteract)
	{
	    if (Unit.spare != null)
	    {
		// The unit info box is never shorter than 32 px, even if the bar is.
		if (bottomBarHeight < 32)
		{
		    drawUnitInfo(graphics, 0, screenHeight - 32, screenWidth, 32, Unit.spare);
		}
		else
		{
		    drawUnitInfo(graphics, 0, screenHeight - bottomBarHeight, screenWidth, bottomBarHeight, Unit.spare);
		}
	    }
	}
	else
	{
	    paintPanel(graphics, 0, screenHeight - bottomBarHeight, screenWidth, bottomBarHeight);
	}
	if (Unit.loaded)
	{
	    drawPortraitPanel(graphics, 0, screenHeight, false);
	}
	// The panel is at least two text lines plus 2 px tall. For example, lineHeight 14 gives 30,
	// but a 32 px bottom bar wins.
	int panelHeight;
	if ((panelHeight = 2 * lineHeight + 2) < bottomBarHeight)
	{
	    panelHeight = bottomBarHeight;
	}
	int panelTop = screenHeight - panelHeight;
	switch (Unit.emptySlot)
	{
	case 1:
	case 9:
	case 18:
	    paintList(graphics);
	    break;
	case 2:
	    paintList(graphics);
	    if (actionBlocked)
	    {
		drawTextPanel(graphics, 0, panelTop, screenWidth, panelHeight);
	    }
	    break;
	case 3:
	case 6:
	case 15:
	    paintList(graphics);
	    graphics.translate(-scrollOffset, 0);
	    drawPanel(graphics, getPageCode(selectedIndex), 0, panelTop, screenWidth, panelHeight);
	    graphics.translate(scrollOffset, 0);
	    break;
	case 4:
	    paintList(graphics);
	    if (actionBlocked)
	    {
		drawTextPanel(graphics, 0, panelTop, screenWidth, panelHeight);
	    }
	    break;
	case 5:
	case 7:
	case 8:
	    paintList(graphics);
	    graphics.translate(-scrollOffset, 0);
	    drawPanel(graphics, getPageCode(selectedIndex), 0, panelTop, screenWidth, panelHeight);
	    graphics.translate(scrollOffset, 0);
	    break;
	// Both translations are undone in between. The two rows slide in opposite directions by
	// itemOffset and fadeTimer.
	case 14:
	    graphics.translate(itemOffset, fadeTimer);
	    drawInfoRows(graphics, 0, baseY - 40 - 5, screenWidth, 40, Unit.selected, labelsA);
	    graphics.translate(-itemOffset, -fadeTimer);
	    graphics.translate(-itemOffset, -fadeTimer);
	    drawInfoRows(graphics, 0, baseY + 5, screenWidth, 40, Unit.selected.parent, labelsB);
	    graphics.translate(itemOffset, fadeTimer);
	    break;
	default:
	    break;
	}
	if (pauseFlag)
	{
	    paintTitle(graphics);
	}
	if (!Unit.loaded && !ActionEvent.active)
	{
	    drawEffects(graphics);
	    drawNextEffect(graphics);
	}
    }

    public final boolean drawNextEffect(Graphics graphics)
    {
	if (integrityKey6 != CheckTable.checks[6])
	{
	    return false;
	}
	int queued = ActionEvent.drawCommands.size();
	int effectCount = ActionEvent.effects.size();
	// True means nothing is queued. False covers both a pending command and a failed check.
	if (queued <= 0)
	{
	    return true;
	}
	// Key state is cleared on every frame while commands are pending.
	clearKeys();
	short[] entry;
	short kind;
	// Only the head of the queue is drawn per call. Each handler advances or removes its own
	// entry, so later commands wait their turn.
	switch (kind = (entry = (short[]) ActionEvent.drawCommands.firstElement())[0])
	{
	case 1:
	    if (currentState != 12)
	    {
		drawGauge(graphics, entry);
	    }
	    break;
	case 2:
	    if (currentState != 12)
	    {
		paintActionMenu(graphics, entry);
	    }
	    break;
	case 3:
	    if (currentState != 12)
	    {
		drawHitMarker(graphics, entry, ActionEvent.drawCommands);
	    }
	    break;
	case 5:
	    if (currentState != 12)
	    {
		drawChargeBar(graphics, entry);
	    }
	    break;
	case 6:
	    // A message waits until ActionEvent.effects is empty.
	    if (currentState != 12 && effectCount <= 0)
	    {
		paintMessageLines(graphics, entry);
	    }
	    break;
	// Kind 8 is the only kind still handled in state 12.
	case 8:
	    updateBarAnimation(graphics, entry);
	    break;
	default:
	    break;
	}
	return false;
    }

    public final void drawGauge(Graphics graphics, short[] entry)
    {
	if (stateGate4 != CheckTable.checks[4])
	{
	    return;
	}
	int spareA = 0;
	int spareB = 0;
	int spareE = 0;
	Object unused = null;
	int spareF = 0;
	int spareG = 0;
	int barColorTop;
	int barColorMid;
	int barColorLow;
	String label;
	if (phase == 2)
	{
	    barColorTop = 16724736;
	    barColorMid = 13382400;
	    barColorLow = 10040064;
	    label = TextResources.getString(90);
	}
	else
	{
	    barColorTop = 26367;
	    barColorMid = 26316;
	    barColorLow = 13209;
	    label = TextResources.getString(89);
	}
	// Shifts bind looser than subtraction, so this is half the height of the area above the bottom
	// bar, not the screen height minus half the bar.
	int barY = screenHeight - bottomBarHeight >> 1;
	int spareC = 0;
	int spareD = 0;
	short progressValue = entry[3];
	// Bars grow 30 px per frame from both edges. For example, a 240 px screen gives segment 8, so
	// the bars meet at frame 8. The label then fades in over 10 frames, holds for 10, and fades
	// out over 10.
	int segment = screenWidth / 30;
	// The upper three bands grow from the left edge and the lower three from the right edge.
	if (progressValue < segment)
	{
	    graphics.setColor(barColorTop);
	    graphics.fillRect(0, barY - 3, progressValue * 30, 3);
	    graphics.fillRect(screenWidth - progressValue * 30, barY, progressValue * 30, 3);
	    graphics.setColor(barColorMid);
	    graphics.fillRect(0, barY - 3 - 6, progressValue * 30, 6);
	    graphics.fillRect(screenWidth - progressValue * 30, barY + 3, progressValue * 30, 6);
	    graphics.setColor(barColorLow);
	    graphics.fillRect(0, barY - 3 - 12, progressValue * 30, 6);
	    graphics.fillRect(screenWidth - progressValue * 30, barY + 3 + 6, progressValue * 30, 6);
	}
	else if (progressValue < segment + 10)
	{
	    graphics.setColor(barColorTop);
	    graphics.fillRect(0, barY - 3, screenWidth, 3);
	    graphics.fillRect(screenWidth - screenWidth, barY, screenWidth, 3);
	    graphics.setColor(barColorMid);
	    graphics.fillRect(0, barY - 3 - 6, screenWidth, 6);
	    graphics.fillRect(screenWidth - screenWidth, barY + 3, screenWidth, 6);
	    graphics.setColor(barColorLow);
	    graphics.fillRect(0, barY - 3 - 12, screenWidth, 6);
	    graphics.fillRect(screenWidth - screenWidth, barY + 3 + 6, screenWidth, 6);
	    graphics.setColor(drawBlend(barColorTop, 16777215, progressValue - segment, 10));
	    graphics.drawString(label, centerX, barY - (font.getHeight() >> 1), 17);
	}
	else if (progressValue < segment + 20)
	{
	    graphics.setColor(barColorTop);
	    graphics.fillRect(0, barY - 3, screenWidth, 3);
	    graphics.fillRect(screenWidth - screenWidth, barY, screenWidth, 3);
	    graphics.setColor(barColorMid);
	    graphics.fillRect(0, barY - 3 - 6, screenWidth, 6);
	    graphics.fillRect(screenWidth - screenWidth, barY + 3, screenWidth, 6);
	    graphics.setColor(barColorLow);
	    graphics.fillRect(0, barY - 3 - 12, screenWidth, 6);
	    graphics.fillRect(screenWidth - screenWidth, barY + 3 + 6, screenWidth, 6);
	    graphics.setColor(16777215);
	    graphics.drawString(label, centerX, barY - (font.getHeight() >> 1), 17);
	}
	else if (progressValue < segment + 30)
	{
	    graphics.setColor(barColorTop);
	    graphics.fillRect(0, barY - 3, screenWidth, 3);
	    graphics.fillRect(screenWidth - screenWidth, barY, screenWidth, 3);
	    graphics.setColor(barColorMid);
	    graphics.fillRect(0, barY - 3 - 6, screenWidth, 6);
	    graphics.fillRect(screenWidth - screenWidth, barY + 3, screenWidth, 6);
	    graphics.setColor(barColorLow);
	    graphics.fillRect(0, barY - 3 - 12, screenWidth, 6);
	    graphics.fillRect(screenWidth - screenWidth, barY + 3 + 6, screenWidth, 6);
	    graphics.setColor(drawBlend(16777215, barColorTop, progressValue - segment - 30, 10));
	    graphics.drawString(label, centerX, barY - (font.getHeight() >> 1), 17);
	}
	else if (phase == 2)
	{
	    if (progressValue < segment + 30 + segment)
	    {
		int shift = progressValue - segment - 30;
		graphics.setColor(barColorTop);
		graphics.fillRect(0, barY - 3, screenWidth - shift * 30, 3);
		graphics.fillRect(shift * 30, barY, screenWidth - shift * 30, 3);
		graphics.setColor(barColorMid);
		graphics.fillRect(0, barY - 3 - 6, screenWidth - shift * 30, 6);
		graphics.fillRect(shift * 30, barY + 3, screenWidth - shift * 30, 6);
		graphics.setColor(barColorLow);
		graphics.fillRect(0, barY - 3 - 12, screenWidth - shift * 30, 6);
		graphics.fillRect(shift * 30, barY + 3 + 6, screenWidth - shift * 30, 6);
	    }
	    else
	    {
		ActionEvent.drawCommands.removeElement(entry);
	    }
	}
	else if (progressValue < segment + 60)
	{
	    graphics.setColor(barColorTop);
	    graphics.fillRect(0, barY - 3, screenWidth, 3);
	    graphics.fillRect(screenWidth - screenWidth, barY, screenWidth, 3);
	    graphics.setColor(barColorMid);
	    graphics.fillRect(0, barY - 3 - 6, screenWidth, 6);
	    graphics.fillRect(screenWidth - screenWidth, barY + 3, screenWidth, 6);
	    graphics.setColor(barColorLow);
	    graphics.fillRect(0, barY - 3 - 12, screenWidth, 6);
	    graphics.fillRect(screenWidth - screenWidth, barY + 3 + 6, screenWidth, 6);
	    int shade = 16777215;
	    if (progressValue < segment + 40)
	    {
		shade = drawBlend(barColorTop, 16777215, progressValue - segment - 30, 10);
	    }
	    else if (progressValue < segment + 50)
	    {
		shade = 16777215;
	    }
	    else if (progressValue < segment + 60)
	    {
		shade = drawBlend(16777215, barColorTop, progressValue - segment - 50, 10);
	    }
	    graphics.setColor(shade);
	    if (ActionEvent.message != null)
	    {
		graphics.drawString(ActionEvent.message, centerX, barY - (font.getHeight() >> 1), 17);
	    }
	}
	else if (progressValue < segment + 60 + segment)
	{
	    int shift = progressValue - segment - 60;
	    graphics.setColor(barColorTop);
	    graphics.fillRect(0, barY - 3, screenWidth - shift * 30, 3);
	    graphics.fillRect(shift * 30, barY, screenWidth - shift * 30, 3);
	    graphics.setColor(barColorMid);
	    graphics.fillRect(0, barY - 3 - 6, screenWidth - shift * 30, 6);
	    graphics.fillRect(shift * 30, barY + 3, screenWidth - shift * 30, 6);
	    graphics.setColor(barColorLow);
	    graphics.fillRect(0, barY - 3 - 12, screenWidth - shift * 30, 6);
	    graphics.fillRect(shift * 30, barY + 3 + 6, screenWidth - shift * 30, 6);
	}
	else
	{
	    ActionEvent.drawCommands.removeElement(entry);
	}
	// Runs on every call, including the one that removes the entry.
	entry[3]++;
    }

    public final void drawHitMarker(Graphics graphics, short[] entry, Vector queue)
    {
	if (checkValue5 != CheckTable.checks[5])
	{
	    return;
	}
	// entry[1] and entry[2] are a position. In state 11 they are relative to the map origin.
	int baseX = entry[1];
	int baseY2 = entry[2];
	if (currentState == 11)
	{
	    baseX = entry[1] + originX;
	    baseY2 = entry[2] + originY;
	}
	short phaseValue = entry[3];
	int markerX = baseX + 12;
	int markerY = baseY2 - 12;
	int spareH = 0;
	// Frames 0 and 1 deactivate the unit. counter rises only on frame 1, so once per marker for
	// variant 0.
	if (phaseValue < 2)
	{
	    if (currentState == 12)
	    {
		ActionEvent.targetUnit.active = false;
	    }
	    else
	    {
		Unit unit;
		(unit = Unit.findById(entry[4])).active = false;
		Unit.setPlayerPosition(unit.gridX, unit.gridY);
		if (unit.variant == 0 && phaseValue == 1)
		{
		    counter++;
		}
	    }
	}
	else if (phaseValue < 4)
	{
	    graphics.drawImage(effectSprites[0], markerX, markerY, 3);
	}
	else if (phaseValue < 6)
	{
	    graphics.drawImage(effectSprites[1], markerX, markerY, 3);
	    int clipX = markerX;
	    int clipY = markerY;
	    graphics.setClip(clipX, clipY, 13, 13);
	    graphics.drawImage(cornerImage2, clipX - 0, clipY, 0);
	}
	else if (phaseValue < 8)
	{
	    int clipX = markerX;
	    int clipY = markerY;
	    graphics.setClip(clipX, clipY, 13, 13);
	    graphics.drawImage(cornerImage2, clipX - 13, clipY, 0);
	}
	else if (phaseValue < 10)
	{
	    int clipX = markerX;
	    int clipY = markerY;
	    graphics.setClip(clipX, clipY, 13, 13);
	    graphics.drawImage(cornerImage2, clipX - 26, clipY, 0);
	}
	else if (phaseValue < 12)
	{
	    int clipX = markerX;
	    int clipY = markerY;
	    graphics.setClip(clipX, clipY, 13, 13);
	    graphics.drawImage(cornerImage2, clipX - 39, clipY, 0);
	}
	else
	{
	    queue.removeElement(entry);
	}
	// The clip is restored for every frame, even ones that drew nothing.
	graphics.setClip(0, 0, screenWidth, screenHeight);
	entry[3]++;
    }

    public final void drawChargeBar(Graphics graphics, short[] entry)
    {
	if (integrityKey0 != CheckTable.checks[0])
	{
	    return;
	}
	Unit actor;
	// For an acting unit of variant 2, the bar shows the target instead.
	if (ActionEvent.actingUnit.variant == 2)
	{
	    actor = ActionEvent.targetUnit;
	}
	else
	{
	    actor = ActionEvent.actingUnit;
	}
	Unit.setSelectedUnit(actor);
	short value = entry[1];
	int unusedB = 0;
	short step = entry[4];
	short frame = entry[3];
	int spareI = 0;
	int spareJ = 0;
	int spareK = 0;
	int barX = centerX - 50 - 2;
	int barY = (screenHeight - bottomBarHeight >> 1) - 4;
	int drawX = barX;
	int drawY = barY;
	// Frames 0 to 3 open the bar vertically around its centre line. For example, frame 1 gives
	// inset 3 and a 2 px tall outer box.
	if (frame < 4)
	{
	    int inset = 4 - frame;
	    graphics.setColor(28364);
	    graphics.fillRect(drawX, drawY + inset * 1, 104, 8 - (inset << 1) * 1);
	    graphics.setColor(15659249);
	    graphics.fillRect(drawX + 1, drawY + 1 + inset * 1, 102, 8 - (inset << 1) * 1 - 2);
	    entry[3]++;
	    return;
	}
	graphics.setColor(28364);
	graphics.fillRect(drawX, drawY, 104, 8);
	graphics.setColor(15659249);
	graphics.fillRect(drawX + 1, drawY + 1, 102, 6);
	// entry[2] is the amount still to add and entry[4] the step. The modulo keeps extraFlags below
	// 100 while it climbs.
	if (entry[2] > 0)
	{
	    actor.extraFlags = (byte) ((actor.extraFlags + step) % 100);
	    entry[2] -= step;
	}
	// Once the amount is used up, the final value entry[1] is written. The entry then stays four
	// more frames, frame 4 to 7, and is removed at 8.
	if (entry[2] <= 0)
	{
	    entry[3]++;
	    actor.extraFlags = (byte) value;
	    if (entry[3] == 8)
	    {
		ActionEvent.drawCommands.removeElement(entry);
	    }
	}
	graphics.setColor(28364);
	// The fill width equals extraFlags in pixels, inside the 100 px interior.
	graphics.fillRect(drawX + 2, drawY + 2, actor.extraFlags, 4);
    }

    public final void drawLabelledValue(Graphics graphics, int x, int y, int index, int value)
    {
	if (integrityKey0 != CheckTable.checks[0])
	{
	    return;
	}
	// The icon is 11 px wide and the number follows directly.
	drawTile(graphics, x, y, charMap[index]);
	x += 11;
	drawNumber(graphics, x, y, String.valueOf(value));
    }
}
