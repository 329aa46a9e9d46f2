import com.nokia.mid.ui.FullCanvas;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Full-screen canvas that draws the map, the units and the animated overlays held in
 * ActionEvent.drawCommands.
 */
public final class GameScreen extends FullCanvas implements Runnable, CommandListener 
{
	public static short screenWidth;
	public static short screenHeight;
	public static short centerX;
	public static short centerY;
	public static int bottomBarHeight;
	static Image borderImage2;
	static Image backgroundImage;
	static Image[] mapImages;
	static Image[] effectImages;
	static Image cursorImage;
	static Image[] iconImages;
	static Image bannerImage;
	public static final byte[][] messageTable1;
	public static final byte[][] messageTable3;
	static Image[] unitImages;
	static Image[] mageImages;
	static Image[] horseImages;
	static Image[] leftSideImages;
	static Image[] flagImages;
	static Image[] leftBackImages;
	public Image[] faceImages = new Image[13];
	public Image[] hitBackImages = new Image[13];
	static Image[] specialLeftImages;
	static Image[] frontLeftImages;
	static Image[] frontRightImages;
	public Image[] pieceImages = new Image[13];
	public Image[] frameImages = new Image[13];
	
	public static int mapOffsetSteps;
	public static int cursorY;
	public static final int lineHeight;

	public static byte currentState;
	public static int fadeCounter;
	public static byte campStage;
	public static byte damageCounter;
	public static byte[][] mapGrid;
	public static int mapRows;
	
	public static int originX;
	public static int originY;

	public static final byte[] charMap;
	public static byte currentMessageType;
	
	/**
	 * Each of these methods returns at once, without drawing or changing state, unless its key
	 * equals the matching CheckTable.values entry.
	 */
	public static int integrityKey2 = 0x9395;
	public static int integrityKey3 = 0x2164;
	public static int integrityKey6 = 0xD809;
	
		
	public final void paintActionMenu(Graphics g, short[] animationData) 
	{
		
		if (integrityKey6 != CheckTable.values[6]) {
			return;
		}
		
		Unit targetUnit;
		if (ActionEvent.actingUnit.variant == 2) 
		{
			targetUnit = ActionEvent.targetUnit;
		} 
		else {
			targetUnit = ActionEvent.actingUnit;
		}
		
		short phase = animationData[9];
		int cursorOffset = 0;
		// Centres the 71-pixel panel above the bottom bar; the subtraction binds before the shift.
		// With height 208 and bar 30: (208 - 30 - 71) >> 1 = 53.
		int topY = screenHeight - bottomBarHeight - 71 >> 1;
		final int leftX = centerX - 11;
		
		// bar panel
		drawBar(g, topY, 71);
		
		// level is shown one-based
		drawLabelledValue(g, leftX, topY + 3, 0, targetUnit.level + 1);
		
		// first row; an entry of -1 marks a stat whose gain has already been shown
		int rowY = topY + 3 + 13;
		drawLabelledValue(g, 2, rowY, 1, targetUnit.maxAmmo);
		
		if (animationData[7] == -1) 
		{
			drawTile(g, 25, rowY - 2, charMap[2]);
		}
		
		drawLabelledValue(g, centerX + 2, rowY, 4, targetUnit.attack);
		
		if (animationData[1] == -1)
		{
			drawTile(g, 25 + centerX, rowY - 2, charMap[2]);
		}
		
		// second row
		rowY = topY + 3 + 26;
		drawLabelledValue(g, 2, rowY, 6, targetUnit.accuracy);
		
		if (animationData[2] == -1) 
		{
			drawTile(g, 25, rowY - 2, charMap[2]);
		}
		
		drawLabelledValue(g, centerX + 2, rowY, 7, targetUnit.maxHp);
		
		if (animationData[3] == -1) 
		{
			drawTile(g, 25 + centerX, rowY - 2, charMap[2]);
		}
		
		// third row
		rowY = topY + 3 + 39;
		drawLabelledValue(g, 2, rowY, 9, targetUnit.armor);
		
		if (animationData[4] == -1) 
		{	
			drawTile(g, 25, rowY - 2, charMap[2]); 
		}
		
		drawLabelledValue(g, centerX + 2, rowY, 5, targetUnit.evasion);
		
		if (animationData[5] == -1) 
		{
			drawTile(g, 25 + centerX, rowY - 2, charMap[2]);
		}
		
		// fourth row
		rowY = topY + 3 + 52;
		drawLabelledValue(g, 2, rowY, 8, targetUnit.magic);
		
		if (animationData[6] == -1) 
		{
			drawTile(g, 25, rowY - 2, charMap[2]); 
		}
		
		drawLabelledValue(g, centerX + 2, rowY, 10, targetUnit.range);
		
		if (animationData[8] == -1) 
		{
			drawTile(g, 25 + centerX, rowY - 2, charMap[2]);
		}
		
		int tempAtkPower = 0;
		int tempAgility = 0;
		int tempMaxHP = 0;
		
		// each stat gets ten frames; a stat without a gain is skipped
		if (phase != 0) 
		{
			if (phase <= 10) 
			{
				int step = phase - 0;
				short delta;
				
				if ((delta = animationData[7]) != 0) 
				{
					int animY = topY + 3 + 13 - 2;
					
					if (step < 4) 
					{
						// The gain number rises one pixel per frame, from one pixel below the row
						// at step 1 to two pixels above it from step 4 on.
						animY = topY + 3 + 13 + 2 - step;
					}
					
					drawLabelledValue(g, 25, animY, 2, delta);
					
					if (step == 2) 
					{
						// The gain is added once, at step 2, while the number floats. Step 10 sets
						// the entry to -1, so the row then shows the marker tile drawn above.
						targetUnit.maxAmmo += delta;
					}
					
					if (step == 10) 
					{
						animationData[7] = -1;
					}
				} 
				else 
				{
					// A zero gain jumps ten phases, and the increment at the end adds one more, so
					// phase 1 becomes 12. The next stat then resumes at its step 2, which is still
					// the step where its gain is added.
					animationData[9] += 10;
				}
			} 
			else if (phase <= 20) 
			{
				int step = phase - 10;
				short delta;
				
				if ((delta = animationData[1]) != 0) 
				{
					int animX = 25 + centerX;
					int animY = topY + 3 + 13 - 2;
					
					if (step < 4) 
					{
						animY = topY + 3 + 13 + 2 - step;
					}
					
					drawLabelledValue(g, animX, animY, 2, delta);
					
					if (step == 2) 
					{
						targetUnit.attack += delta;
					}
					
					if (step == 10) 
					{
						animationData[1] = -1;
					}
				} 
				else 
				{
					animationData[9] += 10;
				}
			} 
			else if (phase <= 30) 
			{
				int step = phase - 20;
				short delta;
				
				if ((delta = animationData[2]) != 0) 
				{
					int animY = topY + 3 + 26 - 2;
					
					if (step < 4) 
					{
						animY = topY + 3 + 26 + 2 - step;
					}
					
					drawLabelledValue(g, 25, animY, 2, delta);
					
					if (step == 2) 
					{
						targetUnit.accuracy += delta;
					}
					
					if (step == 10) 
					{
						animationData[2] = -1;
					}
				} 
				else 
				{
					animationData[9] += 10;
				}
			} 
			else if (phase <= 40) 
			{
				int step = phase - 30;
				short delta;
				
				if ((delta = animationData[3]) != 0) 
				{
					int animX = 25 + centerX;
					int animY = topY + 3 + 26 - 2;
					
					if (step < 4) 
					{
						animY = topY + 3 + 26 + 2 - step;
					}
					
					drawLabelledValue(g, animX, animY, 2, delta);
					
					if (step == 2) 
					{
						targetUnit.maxHp += delta;
					}
					
					if (step == 10) 
					{
						animationData[3] = -1;
					}
				} 
				else 
				{
					animationData[9] += 10;
				}
			} 
			else if (phase <= 50) 
			{
				int step = phase - 40;
				short delta;
				
				if ((delta = animationData[4]) != 0) 
				{
					int animY = topY + 3 + 39 - 2;
					
					if (step < 4) 
					{
						animY = topY + 3 + 39 + 2 - step;
					}
					
					drawLabelledValue(g, 25, animY, 2, delta);
					
					if (step == 2) 
					{
						targetUnit.armor += delta;
					}
					
					if (step == 10) 
					{
						animationData[4] = -1;
					}
				} 
				else 
				{
					animationData[9] += 10;
				}
			} 
			else if (phase <= 60) 
			{
				int step = phase - 50;
				short delta;
				
				if ((delta = animationData[5]) != 0) 
				{
					int animX = 25 + centerX;
					int animY = topY + 3 + 39 - 2;
					
					if (step < 4) 
					{
						animY = topY + 3 + 39 + 2 - step;
					}
					
					drawLabelledValue(g, animX, animY, 2, delta);
					
					if (step == 2) 
					{
						targetUnit.evasion += delta;
					}
					
					if (step == 10) 
					{
						animationData[5] = -1;
					}
				} 
				else 
				{
					animationData[9] += 10;
				}
			} 
			else if (phase <= 70) 
			{
				int step = phase - 60;
				short delta;
				
				if ((delta = animationData[6]) != 0) 
				{
					int animY = topY + 3 + 52 - 2;
					
					if (step < 4) 
					{
						animY = topY + 3 + 52 + 2 - step;
					}
					
					drawLabelledValue(g, 25, animY, 2, delta);
					
					if (step == 2) 
					{
						targetUnit.magic += delta;
					}
					
					if (step == 10) 
					{
						animationData[6] = -1;
					}
				} 
				else 
				{
					animationData[9] += 10;
				}
			} 
			else if (phase <= 80) 
			{
				int step = phase - 70;
				short delta;
				
				if ((delta = animationData[8]) != 0) 
				{
					int animX = 25 + centerX;
					int animY = topY + 3 + 52 - 2;
					
					if (step < 4) 
					{
						animY = topY + 3 + 52 + 2 - step;
					}
					
					drawLabelledValue(g, animX, animY, 2, delta);
					
					if (step == 2) 
					{
						targetUnit.range += delta;
						// baseRange follows range, so the gain also lands in the base value.
						targetUnit.baseRange = targetUnit.range;
					}
					
					if (step == 10) 
					{
						animationData[8] = -1;
					}
				} 
				else 
				{
					animationData[9] += 10;
				}
			} 
			else if (phase > 100) 
			{
				clearKeys();
				
				// The command is taken out of drawCommands before the follow-up message or skill
				// is queued.
				ActionEvent.drawCommands.removeElement(animationData);
				
				if (targetUnit.canCounterAttack(true)) 
				{
					if (targetUnit.jobType == 2) 
					{
						ActionEvent.queueMessage(6, targetUnit.name + TextResources.getString(54), 2, 1, 0xFFFFFF, 0xFFFF00);
						Unit.levelUpUnit = targetUnit;
					} 
					else
					{
						int skillIndex = targetUnit.findSkillIndexForJob();
						targetUnit.useSkill((byte[])targetUnit.skills.elementAt(skillIndex));
					}
				}
			}
		}
		animationData[9]++;
	}


	/**
	 * Message box driven by args. [1] is the number of text frames, [2] nonzero switches to state
	 * 18 when done, and [3] is a frame counter advanced per call. [4] and [5] are the colours of
	 * the first and the other lines, with -1 meaning white. Frames 0 to 2 open the box, then the
	 * text frames run, then 3 closing frames, then the box is removed.
	 */
	public final void paintMessageLines(Graphics g, short[] args) 
	{
		if (integrityKey3 != CheckTable.values[3]) 
		{
			return;
		}
		
		byte messageId = (byte)0;
		byte voiceIndex = (byte)0;
		short duration = (short)args[1];
		short progress = (short)args[3];
		
		int color1 = 0xFFFFFF;
		int color2 = 0xFFFFFF;
		
		if (args[4] != -1) 
		{
			color1 = args[4];
		}
		
		if (args[5] != -1) 
		{
			color2 = args[5];
		}
		
		final int numLines = TextResources.extraStrings.length;
		final int boxHeight = (lineHeight * numLines) + 6;
		final int halfHeight = boxHeight >> 1;
		
		int sliceHeight = halfHeight / 3;
		int offset = 0;
		int startY = screenHeight - GameScreen.bottomBarHeight;
		int baseY = ((startY - boxHeight) >> 1);
		int y = baseY;
		
		if (progress < 3) 
		{
			offset = 3 - progress;
			// With two 15-pixel lines, boxHeight is 36 and sliceHeight is 6. Progress 0 gives
			// height 0; progress 1 gives height 12 starting 12 pixels lower; progress 2 gives
			// height 24.
			int height = boxHeight - ((offset << 1) * sliceHeight);
			drawBar(g, baseY + (offset * sliceHeight), height);
		} 
		else if (progress < 3 + duration) 
		{
			drawBar(g, y, boxHeight);
			
			// text fades in from the panel colour and back out at the end
			int firstColor;
			int otherColor;
			
			// Five frames fade in and five fade out. With a duration under ten they overlap, and
			// the fade-in wins because it is tested first.
			if (progress < 8) 
			{
				firstColor = blendColor(0x4A759D, color1, progress - 3, 5);
				otherColor = blendColor(0x4A759D, color2, progress - 3, 5);
			} 
			else if (progress < 3 + duration - 5) 
			{
				firstColor = color1;
				otherColor = color2;
			} 
			else 
			{
				firstColor = blendColor(color1, 0x4A759D, progress - 3 - duration + 5, 5);
				otherColor = blendColor(color2, 0x4A759D, progress - 3 - duration + 5, 5);
			}
			
			for (int i = 0; i < numLines; i++) 
			{
				if (i == 0) 
				{
					g.setColor(firstColor);
				} 
				else 
				{
					g.setColor(otherColor);
				}
				
				g.drawString(TextResources.extraStrings[i], centerX, y + 3, 17);
				y += lineHeight;
			}
		} 
		else if (progress < 3 + duration + 3) 
		{
			offset = progress - 3 - duration;
			int height = boxHeight - ((offset << 1) * sliceHeight);
			drawBar(g, baseY + (offset * sliceHeight), height);
		} 
		else 
		{
			if (args[2] != 0) 
			{
				GameMIDlet.instance.setState((byte)18);
			}
			
			ActionEvent.drawCommands.removeElement(args);
		}
		
		args[3]++;
	}
	

	
	/**
	 * Moves targetUnit.ammo toward animState[5] on a gauge one pixel wide per point. animState[1]
	 * and [2] are the position, made relative to the map origin in state 11. In state 12 the gauge
	 * is not drawn, but the value still moves.
	 */
	public final void updateBarAnimation(Graphics g, short[] animState) 
	{
		if (integrityKey6 != CheckTable.values[6]) 
		{
			return;
		}
		
		int posX = animState[1];
		int posY = animState[2];
		
		if (currentState == 11) 
		{
			posX = animState[1] + GameScreen.originX;
			posY = animState[2] + GameScreen.originY;
		}
		
		int textY = posY;
		final int totalWidth = 25;
		
		if (currentState != 12) 
		{
			Unit.setSelectedUnit(ActionEvent.targetUnit);
			
			int bgColor;
			
			if (ActionEvent.targetUnit.variant == 2) 
			{
				bgColor = 0xAB3434;
			} 
			else 
			{
				bgColor = 0x4A759D;
			}
			
			g.setColor(bgColor);
			g.fillRect(posX - 2, posY - 2, ActionEvent.targetUnit.maxAmmo + totalWidth + 4, 12);
			posY += 4;
			g.setColor(0x780101);
			g.fillRect(posX - 1, posY - 1, ActionEvent.targetUnit.maxAmmo + 2, 6);
			g.setColor(0x234779);
			g.fillRect(posX, posY, ActionEvent.targetUnit.maxAmmo, 4);
			g.setColor(0xED1C24);
			g.fillRect(posX, posY, ActionEvent.targetUnit.ammo, 4);
			drawNumber(g, posX + (ActionEvent.targetUnit.maxAmmo + 2), textY, ActionEvent.targetUnit.ammo + "/" + ActionEvent.targetUnit.maxAmmo);
		}
		
		int direction = animState[4];
		int finalValue = animState[5];
		// Speed is a quarter of animState[4] with a magnitude of at least 1, unless animState[6]
		// sets it. For example, 10 gives 2, 3 gives 1, and -10 gives -2, since division truncates
		// toward zero.
		int step = direction / 4;
		
		if (direction > 0 && direction < 4) 
		{
			step = 1;
		}
		
		if (direction < 0 && direction > -4) 
		{
			step = -1;
		}
		
		if (animState[6] != 0) 
		{
			if (direction > 0) 
			{
				step = animState[6];
			} 
			else 
			{
				step = -animState[6];
			}
		}
		
		ActionEvent.targetUnit.ammo += step;
		
		if (step > 0) 
		{
			// Clamps so that an overshooting step lands exactly on the target.
			if (ActionEvent.targetUnit.ammo >= finalValue) 
			{
				ActionEvent.targetUnit.ammo = (byte)finalValue;
			}
		} 
		else if (ActionEvent.targetUnit.ammo <= finalValue) 
		{
			ActionEvent.targetUnit.ammo = (byte)finalValue;
		}
		
		if (ActionEvent.targetUnit.ammo == finalValue) 
		{
			// animState[3] counts frames spent at the target. The zero-value events fire on the
			// first frame and the bar is removed on the sixth, so it stays visible for five frames
			// after arriving.
			animState[3]++;
			
			if (animState[3] == 1) 
			{
				if (finalValue == 0) 
				{
					if (currentState == 11 && ActionEvent.targetUnit.variant == 2) 
					{
						runSpecialEvent(ActionEvent.targetUnit, ActionEvent.actingUnit);
					}
					
					ActionEvent.queueAnnounce((byte)10);
				}
			}
			
			if (animState[3] == 6) 
			{
				ActionEvent.drawCommands.removeElement(animState);
			}
		}
	}
	
	
	public final void runSpecialEvent(Unit targetUnit, Unit sourceUnit) 
	{
		if (integrityKey3 != CheckTable.values[3]) 
		{
			return;
		}
		
		// busy is cleared before any stage check, so it is reset even when no event matches the
		// stage or unit.
		ActionEvent.busy = false;
		
		if (campStage == (byte)1) 
		{
			if (targetUnit.typeId != 97) 
			{
				return;
			}
			
			ActionEvent.queueDialog(97, 20, 0);
			ActionEvent.queueDialog(0, 21, 1);
			ActionEvent.queueDialog(97, 22, 2);
			ActionEvent.queueDialog(0, 23, 3);
			ActionEvent.queueDialog(97, 24, 4);
			ActionEvent.checkUnitCondition(sourceUnit, (byte)15);
		} 
		else if (campStage == (byte)2) 
		{
			if (targetUnit.typeId != 100) 
			{
				return;
			}
			
			openUnitMenu(100, 42);
			ActionEvent.checkUnitCondition(sourceUnit, (byte)27);
		} 
		else if (campStage == (byte)3) 
		{
			byte typeId = 110;
			int count = 0;
			
			// Counts active variant-2 units. The event fires only when exactly one remains and
			// uses that unit's type, so the initial typeId never reaches openUnitMenu.
			for (int i = 0; i < Unit.allUnits.size(); i++)
			{
				Unit unit;
				
				if ((unit = (Unit)Unit.allUnits.elementAt(i)).variant != (byte)2 || !unit.active) continue;
				count++;
				typeId = unit.typeId;
			}
			
			if (count != 1) 
			{
				return;
			}
			
			openUnitMenu(typeId, 55);
			// Unlike the other stages, stage 3 queues no unit condition check.
			return;
		} 
		else if (campStage == (byte)4) 
		{
			if (targetUnit.typeId != 98) 
			{
				return;
			}
			
			ActionEvent.checkUnitCondition(sourceUnit, (byte)52);
		} 
		else if (campStage == (byte)6) 
		{
			if (targetUnit.typeId != 31) 
			{
				return;
			}
			
			openUnitMenu(31, 87);
		} 
		else if (campStage == (byte)7) 
		{
			int count = 0;
			byte typeId = 24;
			
			for (int i = 0; i < Unit.allUnits.size(); i++) 
			{
				Unit unit;
				
				if ((unit = (Unit)Unit.allUnits.elementAt(i)).variant != (byte)2 || !unit.active) continue;
				count++;
				typeId = unit.typeId;
			}
			
			if (count != 1) 
			{
				return;
			}
			openUnitMenu(typeId, 93);
			ActionEvent.checkUnitCondition(sourceUnit, (byte)35);
		} 
		else if (campStage == (byte)8) 
		{
			if (targetUnit.typeId != 100) 
			{
				return;
			}
			
			openUnitMenu(100, 96);
			ActionEvent.checkUnitCondition(sourceUnit, (byte)14);
		} 
		else if (campStage == (byte)9) 
		{
			if (targetUnit.typeId != 100) 
			{
				return;
			}
			
			ActionEvent.queueDialog(100, 100, 0);
			ActionEvent.queueDialog(0, 101, 1);
			ActionEvent.queueDialog(100, 102, 2);
			ActionEvent.queueDialog(3, 103, 3);
			ActionEvent.queueDialog(100, 104, 4);
		}
	}
	
	
	/**
	 * fadeCounter 0 to 9 fades the names in, 10 to 49 holds them white, and from 50 they fade out
	 * over ten steps. The bar reaches four pixels above and below the text.
	 */
	public final void paintTitle(Graphics g) 
	{
		if (integrityKey2 != CheckTable.values[2]) 
		{
			return;
		}
		
		int count = TextResources.nameStrings.length;
		int height = lineHeight * count;
		int startY = screenHeight - GameScreen.bottomBarHeight;
		int baseY = ((startY - height) >> 1);
		int y = baseY;
		
		drawBar(g, baseY - 4, height + 8);
		
		int color;
		
		if (fadeCounter < 10) 
		{
			color = blendColor(0x4A759D, 0xFFFFFF, fadeCounter, 10);
		} 
		else if (fadeCounter < 50) 
		{
			color = 0xFFFFFF;
		} 
		else 
		{
			int t = fadeCounter - 50;
			color = blendColor(0xFFFFFF, 0x4A759D, t, 10);
		}
		
		g.setColor(color);
		
		for (int i = 0; i < TextResources.nameStrings.length; i++)
		{
			g.drawString(TextResources.nameStrings[i], centerX, y, 17);
			y += lineHeight;
		}
	}
	
	
	public final void paintPanel(Graphics g, int x, int y, int width, int height) 
	{
		if (integrityKey3 != CheckTable.values[3]) 
		{
			return;
		}
		
		byte terrainId = 0;
		
		int iconY;
		int iconX = iconY = 0;
		
		drawPanel2(g, x, y, width, height, 1);
		
		// The terrain icon is anchored VCENTER|RIGHT (10), 12 pixels inside the panel's right
		// edge.
		iconX = x + width - 12;
		iconY = y + (height >> 1);
		// mapGrid is indexed by row, then column.
		terrainId = mapGrid[Unit.player.gridY][Unit.player.gridX];
		
		// Draw terrain next to the unit's position.
		g.drawImage(mapImages[terrainId], iconX, iconY, 10);
		int defense = defenseBonus(terrainAt(Unit.player.gridX, Unit.player.gridY));
		String str = String.valueOf(defense);
		// With a text width of 10, leftX = iconX - 38, and the tile sits 13 pixels further left.
		int leftX = iconX - (9 + 19 + textWidth(str));
		
		drawNumber(g, leftX, iconY - 1 + 2, str);
		
		drawTile(g, leftX - 13, iconY - 1, 4);
	}
	

	public final void paintNamedPanel(Graphics g, int xStart, int yStart, int width, int height) 
	{
		if (integrityKey2 != CheckTable.values[2]) 
		{
			return;
		}
		
		int x = xStart;
		int y = yStart;
		
		drawPanel2(g, x, y, width, height, 1);
		y = y + (height >> 1) - (lineHeight >> 1);
		g.setColor(0xFFFFFF);
		
		// The text index is 112 plus campStage.
		String stringId = TextResources.getString(112 + campStage);
		
		g.drawString(stringId, centerX, y, 17);
	}
	
	
	/**
	 * Fog is on when emptySlot is 10, or when it is 0 with a nonzero damageCounter and a message
	 * type above 2.
	 */
	public final boolean isFogActive() 
	{
		if (integrityKey3 != CheckTable.values[3]) 
		{
			return false;
		}
		
		boolean v = false;
		
		if (Unit.emptySlot == 10) 
		{
			return true;
		}
		
		if (Unit.emptySlot == 0 && damageCounter != 0 && currentMessageType > 2) 
		{
			return true;
		}
		
		return false;
	}
	
	
	private final void paintMap(Graphics g) 
	{
		if (integrityKey3 != CheckTable.values[3]) 
		{
			return;
		}
		
		// Only tiles in view are drawn. With originX -50, startCol is 2 and x = -50 % 24 = -2,
		// since the remainder keeps the sign, so column 2 starts two pixels off the left edge.
		int startCol = -originX / 24;
		int endCol = (screenWidth - originX - 1) / 24;
		int startRow = -originY / 24;
		
		if (startRow < 0) 
		{
			startRow = 0;
		}
		
		int endRow = (screenHeight - bottomBarHeight - originY - 1) / 24;
		
		if (endRow >= mapRows) 
		{
			endRow = mapRows - 1;
		}
		
		int x = originX < 0 ? originX % 24 : originX;
		int y;
		y = originY < 0 ? originY % 24 : originY;
		
		boolean fog = isFogActive();
		
		int xStart = x;
		
		for (int row = startRow; row <= endRow; row++) 
		{
			x = xStart;
			
			for (int col = startCol; col <= endCol; col++) 
			{
				byte tileID = mapGrid[row][col];
				g.drawImage(mapImages[tileID], x, y, 0);
				
				// In fog mode, cursorImage is overlaid on every tile whose cachedTable entry is
				// positive.
				if (fog && Unit.cachedTable[row][col] > 0) 
				{
					g.drawImage(cursorImage, x, y, 0);
				}
				
				x += 24;
			}
			
			y += 24;
		}
		
		// Drawn after the tiles so the player's cell highlight covers them: blue if walkable, red
		// otherwise.
		if (Unit.emptySlot == 16) 
		{
			if (isTileWalkable(Unit.player.gridX, Unit.player.gridY)) 
			{
				g.setColor(0x1C82F5);
			} 
			else 
			{
				g.setColor(0xFF0000);
			}
			
			g.fillRect(Unit.player.pixelX + originX, Unit.player.pixelY + originY, 24, 24);
		}
	}
	
	
	/**
	 * x and y give the bottom corner of a 37-pixel-tall sprite: the right corner for variant 2,
	 * the left corner for others. Units entirely outside the area above the bottom bar are
	 * skipped.
	 */
	public final void paintUnit(Graphics g, int x, int y, int state, Unit unit, boolean showFlag) 
	{
		if (integrityKey6 != CheckTable.values[6]) 
		{
			return;
		}
		
		if (!unit.active) 
		{
			return;
		}
		
		if (unit.variant == 2) 
		{
			if (x - 24 >= screenWidth) 
			{
				return;
			}
			
			if (x <= 0) 
			{
				return;
			}
		} 
		else 
		{
			if (x >= screenWidth) 
			{
				return;
			}
			
			if (x + 24 <= 0) 
			{
				return;
			}
		}
		
		if (y - 37 >= screenHeight - bottomBarHeight) 
		{
			return;
		}
		
		if (y <= 0) 
		{
			return;
		}
		
		Image iconImage = null;
		Image flagImage = null;
		Image hairImage = null;
		
		int jobType = Unit.getJobCategory(unit);
		Image bodyImage;
		Image hatImage;
		int itemX = 0;
		int itemY = 0;
		
		// messageTable3[jobType] holds an (x, y) offset pair per state, so state 2 reads indices 4
		// and 5. The body sits 13 pixels below the sprite top plus that y offset.
		int offsetX = messageTable3[jobType][state << 1];
		int bodyY = y - 37 + 13 + messageTable3[jobType][(state << 1) + 1];
		
		if (unit.sprite != null) 
		{
			iconImage = iconImages[unit.sprite[state]];
			itemX = unit.icon[state << 1];
			itemY = y - 37 + unit.icon[(state << 1) + 1];
		}
		
		int anchor;
		int bodyX;
		int hairX;
		
		// units with variant 2 are drawn anchored on their right edge
		if (unit.variant == 2) 
		{
			// Anchor 40 is BOTTOM|RIGHT and the x offsets are subtracted, mirroring the layout
			// drawn with anchor 36, BOTTOM|LEFT.
			anchor = 40;
			bodyX = x - offsetX;
			hairX = x - itemX;
			
			// With showFlag and flag 7, the horse body and a single hat image are used for every
			// state.
			if (showFlag && unit.hasFlag((byte)7)) 
			{
				bodyImage = horseImages[unit.visualType];
				hatImage = specialLeftImages[unit.jobType];
			} 
			else 
			{
				bodyImage = mageImages[unit.visualType];
				switch (state) 
				{
					// States outside 0 to 3 use the state 0 image.
					default:
					case 0:
						hatImage = frontLeftImages[unit.jobType];
						break;
					case 1:
						hatImage = frontRightImages[unit.jobType];
						break;
					case 2:
						hatImage = pieceImages[unit.jobType];
						break;
					case 3:
						hatImage = frameImages[unit.jobType];
						break;
				}
			}
		} 
		else 
		{
			anchor = 36;
			bodyX = x + offsetX;
			hairX = x + itemX;
			
			if (showFlag && unit.hasFlag((byte)7)) 
			{
				bodyImage = horseImages[unit.visualType];
				hatImage = leftBackImages[unit.jobType];
			} 
			else 
			{
				bodyImage = mageImages[unit.visualType];
				switch (state) 
				{
					default:
					case 0:
						hatImage = leftSideImages[unit.jobType];
						break;
					case 1:
						hatImage = flagImages[unit.jobType];
						break;
					case 2:
						hatImage = faceImages[unit.jobType];
						break;
					case 3:
						hatImage = hitBackImages[unit.jobType];
						break;
				}
			}
		}
		
		// Body first, then hat, then icon, so each covers the one before.
		g.drawImage(bodyImage, bodyX, bodyY, anchor);
		g.drawImage(hatImage, x, y, anchor);
		
		if (unit.sprite == null) 
		{
			return;
		}
		
		if (unit.variant == 2) 
		{
			// Here the icon hangs from its top-right corner; other units use its top-left corner.
			g.drawImage(iconImage, hairX, itemY, 24);
			return;
		}
		
		g.drawImage(iconImage, hairX, itemY, 20);
	}
	
}
