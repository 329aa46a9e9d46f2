import com.nokia.mid.ui.FullCanvas;
import java.util.Vector;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Image;

// Camera clamping, reach flooding, path finding and unit query helpers of the game screen.
public final class GameScreen extends FullCanvas implements Runnable, CommandListener
{
	private static final int PIXEL_SIZE = 24, MOVE_SPEED = 12;
	private static final byte SIDE_ALLY = 0, SIDE_NEUTRAL = 1, SIDE_ENEMY = 2;
	public static short screenWidth;
	public static short screenHeight;
	public static short centerX;
	public static short baseY;
	public static int frameCounter;
	static Image backgroundImage, backgroundImage2;
	static Image[] bannerImages3, iconImages2, portraitImages;
	static Image cursorImage, arrowStrip;
	static Image[] frameImages;
	public static final byte[][] commandTable;
	public static final byte[][] dataTableB;
	static Image[] fontImageSets;
	static Image[] bannerImages;
	static Image[] arrowImages;
	static Image[] dialogImages;
	static Image[] buttonImages2;
	public Image[] attack1EffectImages = new Image[13];
	public Image[] attack2EffectImages = new Image[13];
	public static boolean paused;
	public static int progress;
	public static long tickCounter;
	public static long timerStart;
	public static long beatDuration;
	public static boolean cursorMoved;
	public static boolean canInteract;
	public static byte campStage;
	public static byte[][] mapGrid;
	public static int mapRows, mapCols;
	public static int mapPixelWidth, mapPixelHeight;
	public static int originX, originY;
	public static boolean shaking;
	public static Vector actors;
	public static Vector itemList;
	public static boolean enemyFlag;
	public static boolean battleEnded;
	public static Vector movePathNodes;
	public static boolean flashing;

	public final void checkBattleEnd()
	{if(integrityKey6!=IntegrityTable.keys[6])
		 return;
		boolean allDead = true;
		// Only ids 1 to 8 decide a retry; if any of them is active the battle ends instead.
		for (int i = 1; i < 9; i++) {
			Unit u = Unit.findById(i);
			if (u != null && u.active) {
				allDead = false;
				break;
			}
		}
		if (allDead) {
			retryStage();
			return;
		}
		battleEnded = true;
		playMusic(7, 1);
		ActionEvent.queueMessage(6, TextResources.getString(19), 40, 0, 16777215, -1);
	}

	public final boolean isUnitAtTile(int unitId, int x, int y)
	{if(integrityKey1!=IntegrityTable.keys[1])
		 return false;
		Unit u = Unit.findById(unitId);
		if (u == null)
			return false;
		// The unit counts only while it has flag 7.
		if (u.gridX == x && u.gridY == y && u.hasFlag((byte)7)) {
			return true;
		}
		return false;
	}

	public final boolean hasUnitFromRow(int unitId, int row)
	{if(integrityKey2!=IntegrityTable.keys[2])
		 return false;
		Unit u = Unit.findById(unitId);
		if (u == null)
			return false;
		// Rows at or below the given row count.
		if (u.gridY >= row && u.hasFlag((byte)7)) {
			return true;
		}
		return false;
	}

	public final boolean anyUnitInactive(int id1, int id2, int id3)
	{if(integrityKey2!=IntegrityTable.keys[2])
		 return false;
		boolean result = false;
		Unit u;
		// An id of -1 skips the slot. A missing or inactive unit, or one with no ammo, counts as
		// gone.
		if (id1 != -1) {
			u = Unit.findById(id1);
			if (u == null || !u.active || u.ammo <= 0) {
				result = true;
			}
		}
		if (id2 != -1) {
			u = Unit.findById(id2);
			if (u == null || !u.active || u.ammo <= 0) {
				result = true;
			}
		}
		if (id3 != -1) {
			u = Unit.findById(id3);
			if (u == null || !u.active || u.ammo <= 0) {
				result = true;
			}
		}
		return result;
	}

	public final boolean noEnemyUnitsLeft()
	{if(checkValue5!=IntegrityTable.keys[5])
		 return false;
		for (int i = 0, count = Unit.allUnits.size(); i < count; i++) {
			Unit u = (Unit)Unit.allUnits.elementAt(i);
			if (u.active && u.variant == SIDE_ENEMY) {
				return false;
			}
		}
		// The flag is cleared only when no active enemy remains.
		enemyFlag = false;
		return true;
	}

	public final boolean isUnitGone(int unitId)
	{if(integrityKey2!=IntegrityTable.keys[2])
		 return false;
		Unit u = Unit.findById(unitId);
		if (u == null || !u.active || u.ammo <= 0) {
			enemyFlag = false;
			return true;
		}
		return false;
	}

	public final boolean isTileReachable(int x, int y)
	{if(integrityKey3!=IntegrityTable.keys[3])
		 return false;
		if (Unit.selected.gridX == x && Unit.selected.gridY == y)
			return true;
		// 127 marks attack-only tiles, and occupied tiles other than the selected unit's own tile
		// are excluded.
		if (Unit.cachedTable[y][x] > 0 && Unit.cachedTable[y][x] != 127 && Unit.findUnitAt(x, y) == null)
			return true;
		return false;
	}

	public final boolean isTileWalkable(int x, int y)
	{if(integrityKey0!=IntegrityTable.keys[0])
		 return false;
		if (Unit.findUnitAt(x, y) != null || terrainAt(x, y) == 8)
			return false;
		return true;
	}

	public final void moveCursor()
	{if(integrityKey7!=IntegrityTable.keys[7])
		 return;
		// Input is read only when the cursor is tile-aligned, so each press moves one tile. Up,
		// down, left and right are checked in that order.
		if (Unit.player.pixelX % PIXEL_SIZE == 0 && Unit.player.pixelY % PIXEL_SIZE == 0) {
			if (consumePressed(1) || isHeldLong(1)) {
				if (Unit.player.gridY > 0) {
					Unit.player.gridY--;
					cursorMoved = true;
				}
			} else if (consumePressed(2) || isHeldLong(2)) {
				if (Unit.player.gridY < mapRows - 1) {
					Unit.player.gridY++;
					cursorMoved = true;
				}
			} else if (consumePressed(4) || isHeldLong(4)) {
				if (Unit.player.gridX > 0) {
					Unit.player.gridX--;
					cursorMoved = true;
				}
			} else if (consumePressed(8) || isHeldLong(8)) {
				if (Unit.player.gridX < mapCols - 1) {
					Unit.player.gridX++;
					cursorMoved = true;
				}
			}
			if (cursorMoved) {
				cursorMoved = false;
			}
		}
		slideUnit(Unit.player, Unit.player.gridX, Unit.player.gridY);
	}

	public final void selectUnitAtCursor()
	{if(integrityKey4!=IntegrityTable.keys[4])
		 return;
		Unit u = Unit.findUnitAt(Unit.player.gridX, Unit.player.gridY);
		if (u != null) {
			Unit.spare = u;
			canInteract = true;
		} else {
			canInteract = false;
		}
	}

	public final boolean stepAlongPath(Unit unit, Vector path)
	{if(integrityKey4!=IntegrityTable.keys[4])
		 return false;
		// A null or exhausted path counts as finished.
		if (path == null || path.size() == 0 || unit == null)
			return true;
		// A new step is taken only when the unit sits exactly on a tile. Its grid position jumps
		// ahead while its pixels catch up.
		if (unit.pixelX % PIXEL_SIZE == 0 && unit.pixelY % PIXEL_SIZE == 0) {
			short[] step = (short[])path.firstElement();
			unit.gridX = (byte)step[0];
			unit.gridY = (byte)step[1];
			path.removeElement(step);
			short[] arr = new short[3];
			// Adding 12 (half of 24) gives the tile centre: step (3, 5) becomes (84, 132).
			arr[0] = (short)(step[0] * PIXEL_SIZE + 12);
			arr[1] = (short)(step[1] * PIXEL_SIZE + 12);
			arr[2] = 0;
			movePathNodes.addElement(arr);
		}
		return false;
	}

	public final boolean slideUnit(Unit unit, int gridX, int gridY)
	{if(checkValue5!=IntegrityTable.keys[5])
		 return false;
		int targetX = gridX * PIXEL_SIZE;
		int targetY = gridY * PIXEL_SIZE;
		boolean done = true;
		// Steps are 12 pixels with no clamping, so positions must stay multiples of 12 to land
		// exactly on 24-pixel targets. Both axes may move in one call.
		if (targetX != unit.pixelX) {
			if (targetX > unit.pixelX) {
				unit.pixelX += MOVE_SPEED;
			} else {
				unit.pixelX -= MOVE_SPEED;
			}
			Unit.activeUnit = unit;
			done = false;
		}
		if (targetY != unit.pixelY) {
			if (targetY > unit.pixelY) {
				unit.pixelY += MOVE_SPEED;
			} else {
				unit.pixelY -= MOVE_SPEED;
			}
			Unit.activeUnit = unit;
			done = false;
		}
		if (!done && unit.kind == 0) {
			Unit.sortUnitSlots();
		}
		return done;
	}

	public final boolean moveUnitTowards(Unit unit, int gridX, int gridY, int speedX, int speedY)
	{if(integrityKey4!=IntegrityTable.keys[4])
		 return false;
		int targetX, targetY;
		targetX = gridX * PIXEL_SIZE;
		targetY = gridY * PIXEL_SIZE;
		boolean done = true;
		// Speeds are arbitrary here, so each axis is clamped to avoid overshooting.
		if (targetX != unit.pixelX) {
			if (targetX > unit.pixelX) {
				unit.pixelX += speedX;
				if (unit.pixelX > targetX)
					unit.pixelX = targetX;
			} else {
				unit.pixelX -= speedX;
				if (unit.pixelX < targetX)
					unit.pixelX = targetX;
			}
			Unit.activeUnit = unit;
			done = false;
		}
		if (targetY != unit.pixelY) {
			if (targetY > unit.pixelY) {
				unit.pixelY += speedY;
				if (unit.pixelY > targetY)
					unit.pixelY = targetY;
			} else {
				unit.pixelY -= speedY;
				if (unit.pixelY < targetY)
					unit.pixelY = targetY;
			}
			Unit.activeUnit = unit;
			done = false;
		}
		centerCamera(unit.pixelX, unit.pixelY);
		return done;
	}

	public final void queueTimedAction(int duration)
	{if(integrityKey7!=IntegrityTable.keys[7])
		 return;
		shaking = true;
		// The tick at the start is recorded so the shake can be timed against beatDuration.
		timerStart = tickCounter;
		beatDuration = duration;
	}

	public static final void setPendingIndex(int i)
	{if(integrityKey7!=IntegrityTable.keys[7])
		 return;
		flashing = true;
		progress = i;
	}

	public static final int clampCameraX(int x)
	{if(integrityKey7!=IntegrityTable.keys[7])
		 return 0;
		int result;
		// If the map is wider than the screen, x is placed at centerX and clamped between
		// screenWidth - mapPixelWidth and 0. With screen 176, map 480, centerX 88 and x 400, 88 -
		// 400 = -312 is raised to -304. A narrower map is centred: map 120 gives 28.
		if (mapPixelWidth > screenWidth) {
			result = centerX - x;
			if (result > 0) {
				result = 0;
			} else if (result < screenWidth - mapPixelWidth) {
				result = screenWidth - mapPixelWidth;
			}
		} else {
			result = (screenWidth - mapPixelWidth) / 2;
		}
		return result;
	}

	public static final int clampCameraY(int y)
	{if(integrityKey4!=IntegrityTable.keys[4])
		 return 0;
		// The visible height excludes frameCounter pixels, and the view is centred on half of what
		// remains.
		int viewH = screenHeight - frameCounter;
		int result;
		if (mapPixelHeight > viewH) {
			result = (viewH >> 1) - y;
			if (result > 0) {
				result = 0;
			} else if (result < viewH - mapPixelHeight) {
				result = viewH - mapPixelHeight;
			}
		} else {
			result = (viewH - mapPixelHeight) / 2;
		}
		return result;
	}

	public static final void centerCamera(int x, int y)
	{if(integrityKey1!=IntegrityTable.keys[1])
		 return;
		originX = clampCameraX(x);
		originY = clampCameraY(y);
	}

	public static final void fillGrid(byte[][] grid, int value)
	{if(integrityKey4!=IntegrityTable.keys[4])
		 return;
		// Only the mapRows by mapCols region is filled.
		for (int y = 0; y < mapRows; y++) {
			for (int x = 0; x < mapCols; x++) {
				grid[y][x] = (byte)value;
			}
		}
	}

	public static final void clearReachMarks(byte[][] grid)
	{if(integrityKey3!=IntegrityTable.keys[3])
		 return;
		for (int i = 0; i < mapRows; i++) {
			for (int j = 0; j < mapCols; j++) {
				// Only 127 attack marks are cleared; movement values stay.
				if (grid[i][j] == 127)
					grid[i][j] = 0;
			}
		}
	}

	// fromDir is the direction bit (1 up, 2 down, 4 left, 8 right) pointing back to the
	// tile the flood came from; that neighbour is not visited again.
	public static final boolean floodReach(byte[][] grid, int x, int y, int range, int fromDir, byte jobType, boolean attackMode)
	{if(integrityKey1!=IntegrityTable.keys[1])
		 return false;
		// A tile is revisited only when reached with more range left than it already holds, so
		// every tile ends with its best remaining range and the recursion stops.
		if (range <= grid[y][x])
			return false;
		grid[y][x] = (byte)range;
		// In attack mode the flood stops at the first empty tile it reaches, and the true result
		// unwinds through every caller.
		if (attackMode && Unit.findUnitAt(x, y) == null) {
			return true;
		}
		int cost;
		// A neighbour is entered only if the range left after its cost is not negative. Costs of
		// 1000 and 10000 exceed any byte range, so such tiles are never entered.
		if (fromDir != 1 && (cost = range - moveCost(x, y - 1, jobType)) >= 0) {
			if (floodReach(grid, x, y - 1, cost, 2, jobType, attackMode) && attackMode) {
				return true;
			}
		}
		if (fromDir != 2 && (cost = range - moveCost(x, y + 1, jobType)) >= 0) {
			if (floodReach(grid, x, y + 1, cost, 1, jobType, attackMode) && attackMode) {
				return true;
			}
		}
		if (fromDir != 4 && (cost = range - moveCost(x - 1, y, jobType)) >= 0) {
			if (floodReach(grid, x - 1, y, cost, 8, jobType, attackMode) && attackMode) {
				return true;
			}
		}
		if (fromDir != 8 && (cost = range - moveCost(x + 1, y, jobType)) >= 0) {
			if (floodReach(grid, x + 1, y, cost, 4, jobType, attackMode) && attackMode) {
				return true;
			}
		}
		return false;
	}

	public static final int moveCost(int x, int y, byte jobType)
	{if(integrityKey3!=IntegrityTable.keys[3])
		 return 0;
		// Bounds must be checked before terrainAt, which indexes mapGrid without checking.
		if (x < 0 || y < 0 || x >= mapCols || y >= mapRows)
			return 10000;
		Unit unit = Unit.findUnitAt(x, y);
		// A tile held by an enemy of the selected unit costs 1000, so it blocks movement. Friendly
		// units can be passed through.
		if (unit != null && isEnemy(Unit.selected, unit))
			return 1000;
		byte terrain = terrainAt(x, y);
		// Terrain 6 costs 3 for job types 8 and 12 and 1 for job types 7 and 11, instead of the
		// usual 2.
		switch (jobType) {
		case 8:
		case 12:
			if (terrain == 6)
				return 3;
			break;
		case 7:
		case 11:
			if (terrain == 6)
				return 1;
			break;
		}
		return terrainCost(terrain);
	}

	public static final boolean isSpecialTile(int x, int y)
	{if(integrityKey2!=IntegrityTable.keys[2])
		 return false;
		byte terrain = terrainAt(x, y);
		if (terrain == 7)
			return true;
		return false;
	}

	public static final byte terrainAt(int x, int y)
	{if(integrityKey0!=IntegrityTable.keys[0])
		 return 0;
		// Raw values map as: 0 to 4, 1-2 to 5, 3-4 to 6, 5 to 7, 6-20 to 8, 21-29 to 3, 30-31 to
		// 1, 32-34 to 2, everything else to 8. Negative bytes fall into the 5 branch.
		byte type = mapGrid[y][x];
		if (type == 0)
			return 4;
		if (type < 3)
			return 5;
		if (type < 5)
			return 6;
		if (type == 5)
			return 7;
		if (type < 10)
			return 8;
		if (type < 12)
			return 8;
		if (type < 21)
			return 8;
		if (type < 30)
			return 3;
		if (type < 32)
			return 1;
		if (type < 35)
			return 2;
		return 8;
	}

	public static final byte terrainFromValue(int type)
	{if(integrityKey1!=IntegrityTable.keys[1])
		 return 0;
		if (type == 0)
			return 4;
		if (type < 3)
			return 5;
		if (type < 5)
			return 6;
		if (type == 5)
			return 7;
		if (type < 10)
			return 8;
		// This table differs from terrainAt only for 10-11, which give 2 here and 8 there.
		if (type < 12)
			return 2;
		if (type < 21)
			return 8;
		if (type < 30)
			return 3;
		if (type < 32)
			return 1;
		if (type < 35)
			return 2;
		return 8;
	}

	public static final int defenseBonus(int terrain)
	{if(integrityKey3!=IntegrityTable.keys[3])
		 return 0;
		switch (terrain) {
		case 1:
		case 2:
		case 3:
			return 0;
		case 4:
			return 20;
		case 5:
			return 20;
		case 6:
			return 10;
		case 7:
			return 15;
		case 8:
			return 0;
		default:
			return 1;
		}
	}

	public static final int terrainCost(byte terrain)
	{if(checkValue5!=IntegrityTable.keys[5])
		 return 0;
		switch (terrain) {
		case 1:
		case 2:
		case 3:
			return 1;
		case 4:
			return 2;
		case 5:
			return 3;
		case 6:
			return 2;
		case 7:
			return 2;
		case 8:
			return 1000;
		default:
			return 1;
		}
	}

	public static final boolean isSpecialMode()
	{if(integrityKey3!=IntegrityTable.keys[3])
		 return false;
		if (campStage == 6 || campStage == 8) {
			return true;
		}
		return false;
	}

	// Walks back from the target along the highest neighbouring reach values to the start.
	public final Vector findPath(int startX, int startY, int targetX, int targetY)
	{if(integrityKey6!=IntegrityTable.keys[6])
		 return null;
		Vector result = null;
		short[] arr = new short[2];
		short shortTargetX = (short)targetX;
		short shortTargetY = (short)targetY;
		arr[0] = shortTargetX;
		arr[1] = shortTargetY;
		// The start tile ends the recursion, so the result runs from start to target as {x, y}
		// pairs. Recursion depth equals path length.
		if (startX == targetX && startY == targetY) {
			result = new Vector();
			result.addElement(arr);
			return result;
		}
		int maxVal;
		// Neighbours outside the map count as 0. The walk relies on the reach table having been
		// flooded from the start, so values rise toward it.
		int northVal = 0, southVal = 0, westVal = 0, eastVal = 0;
		if (targetY > 0) {
			northVal = Unit.cachedTable[targetY - 1][targetX];
		}
		if (targetY < mapRows - 1) {
			southVal = Unit.cachedTable[targetY + 1][targetX];
		}
		if (targetX > 0) {
			westVal = Unit.cachedTable[targetY][targetX - 1];
		}
		if (targetX < mapCols - 1) {
			eastVal = Unit.cachedTable[targetY][targetX + 1];
		}
		int maxVal1, maxVal2;
		maxVal1 = Math.max(northVal, southVal);
		maxVal2 = Math.max(westVal, eastVal);
		// Ties go north, then south, west and east.
		if ((maxVal = Math.max(maxVal1, maxVal2)) == northVal) {
			result = findPath(startX, startY, targetX, targetY - 1);
		} else if (maxVal == southVal) {
			result = findPath(startX, startY, targetX, targetY + 1);
		} else if (maxVal == westVal) {
			result = findPath(startX, startY, targetX - 1, targetY);
		} else if (maxVal == eastVal) {
			result = findPath(startX, startY, targetX + 1, targetY);
		}
		result.addElement(arr);
		return result;
	}

	public final boolean hasReachableItems(Unit unit)
	{if(integrityKey1!=IntegrityTable.keys[1])
		 return false;
		if (unit == null)
			return false;
		// Both lists are rebuilt. actors ends up holding the targets found for the last non-shield
		// item checked.
		actors.removeAllElements();
		itemList.removeAllElements();
		for (int i = 0; i < unit.items.size(); i++) {
			byte[] goods = (byte[])unit.items.elementAt(i);
			byte goodsType = goods[0];
			if (unit.hasStatusBit((int)Unit.getWeaponMask(goodsType))) {
				if (unit.isShieldId(goodsType)) {
					// Shield items are listed only on a lucky roll.
					if (Unit.isLuckyRoll()) {
						itemList.addElement(goods);
					}
				} else {
					new StringBuffer().append("goodsList=").append(i).toString();
					int eff1 = Unit.getBaseEvade(goodsType);
					int eff2 = Unit.getBaseHp(goodsType);
					// Weapon slot 2 searches units on the same side as the holder instead of
					// opposing ones.
					if (unit.getWeaponSlot() == 2) {
						actors = findUnitsInRange(unit, eff1, eff2, false);
					} else {
						actors = findUnitsInRange(unit, eff1, eff2, true);
					}
					if (actors != null && actors.size() > 0) {
						itemList.addElement(goods);
					}
				}
			}
		}
		if (itemList.size() > 0)
			return true;
		return false;
	}

	public final Vector findAdjacentUnits(Unit u, int x, int y)
	{if(integrityKey0!=IntegrityTable.keys[0])
		 return null;
		Vector vector = new Vector();
		int count = Unit.allUnits.size();
		for (int i = 0; i < count; i++) {
			Unit unit = (Unit)Unit.allUnits.elementAt(i);
			// Units within one tile in any direction count, including diagonals and the tile
			// itself.
			if (isHostile(u, unit, true) && unit.active && Math.abs(unit.gridX - x) <= 1 && Math.abs(unit.gridY - y) <= 1) {
				vector.addElement(unit);
			}
		}
		return vector;
	}

	public final Vector findUnitsInRange(Unit u, int minRange, int maxRange, boolean friendly)
	{if(integrityKey1!=IntegrityTable.keys[1])
		 return null;
		Vector vector = new Vector();
		for (int i = 0, count = Unit.allUnits.size(); i < count; i++) {
			Unit unit = (Unit)Unit.allUnits.elementAt(i);
			if (isHostile(u, unit, friendly) && unit.active) {
				// Distance is Manhattan. With minRange 0 and friendly false, u itself is included.
				int dist = Math.abs(unit.gridX - u.gridX) + Math.abs(unit.gridY - u.gridY);
				if (dist >= minRange && dist <= maxRange) {
					vector.addElement(unit);
				}
			}
		}
		return vector;
	}

	public final boolean isHostile(Unit a, Unit b, boolean friendly)
	{if(integrityKey6!=IntegrityTable.keys[6])
		 return false;
		// With friendly true this matches isEnemy; with false it matches isAlly, which includes
		// the unit itself. Ally and neutral are one side. An unknown variant gives false.
		if (friendly) {
			switch (a.variant) {
			case SIDE_ALLY:
				if (b.variant == SIDE_ENEMY)
					return true;
				return false;
			case SIDE_NEUTRAL:
				if (b.variant == SIDE_ENEMY)
					return true;
				return false;
			case SIDE_ENEMY:
				if (b.variant != SIDE_ENEMY)
					return true;
				return false;
			}
			return false;
		}
		switch (a.variant) {
		case SIDE_ALLY:
			if (b.variant != SIDE_ENEMY)
				return true;
			return false;
		case SIDE_NEUTRAL:
			if (b.variant != SIDE_ENEMY)
				return true;
			return false;
		case SIDE_ENEMY:
			if (b.variant == SIDE_ENEMY)
				return true;
			return false;
		}
		return false;
	}

	public static final boolean isEnemy(Unit a, Unit b)
	{if(integrityKey0!=IntegrityTable.keys[0])
		 return false;
		switch (a.variant) {
		case SIDE_ALLY:
			if (b.variant == SIDE_ENEMY)
				return true;
			return false;
		case SIDE_NEUTRAL:
			if (b.variant == SIDE_ENEMY)
				return true;
			return false;
		case SIDE_ENEMY:
			if (b.variant != SIDE_ENEMY)
				return true;
			return false;
		}
		return false;
	}

	public static final boolean isAlly(Unit a, Unit b)
	{if(integrityKey4!=IntegrityTable.keys[4])
		 return false;
		switch (a.variant) {
		case SIDE_ALLY:
			if (b.variant != SIDE_ENEMY)
				return true;
			return false;
		case SIDE_NEUTRAL:
			if (b.variant != SIDE_ENEMY)
				return true;
			return false;
		case SIDE_ENEMY:
			if (b.variant == SIDE_ENEMY)
				return true;
			return false;
		}
		return false;
	}

	public static final void markRange(byte[][] grid, int x, int y, int minRange, int maxRange)
	{if(integrityKey2!=IntegrityTable.keys[2])
		 return;
		int startX = x - maxRange;
		if (startX < 0)
			startX = 0;
		int startY = y - maxRange;
		if (startY < 0)
			startY = 0;
		int endX = x + maxRange;
		if (endX >= mapCols)
			endX = mapCols - 1;
		int endY = y + maxRange;
		if (endY >= mapRows)
			endY = mapRows - 1;
		int xx, yy;
		for (xx = startX; xx <= endX; xx++) {
			for (yy = startY; yy <= endY; yy++) {
				int dist = Math.abs(xx - x) + Math.abs(yy - y);
				// Only tiles at 0 or below get the 127 mark, so movement values are never
				// overwritten. The test is Manhattan distance between minRange and maxRange.
				if (dist >= minRange && dist <= maxRange && grid[yy][xx] <= 0) {
					grid[yy][xx] = 127;
				}
			}
		}
	}

	public final void markUnitReach(byte[][] grid, Unit unit)
	{if(integrityKey3!=IntegrityTable.keys[3])
		 return;
		int minRange = Unit.getBaseEvade(unit.weaponId);
		int maxRange = Unit.getBaseHp(unit.weaponId);
		// With bonusC 2 the unit does not move; only its own tile counts and attack range is
		// marked from there.
		if (unit.bonusC == 2) {
			grid[unit.gridY][unit.gridX] = unit.baseRange;
			markRange(grid, unit.gridX, unit.gridY, minRange, maxRange);
			return;
		}
		// Starting at baseRange + 1 makes reached tiles positive. With baseRange 3 the start holds
		// 4 and three plain steps (cost 1) leave 1. A fourth step would leave 0, which does not
		// beat an unmarked 0, so that tile stays unmarked.
		floodReach(grid, unit.gridX, unit.gridY, unit.baseRange + 1, -1, unit.jobType, false);
		// Tiles marked 127 by markRange during this loop fail the test, so new attack marks never
		// become origins. isTileReachable reads Unit.cachedTable rather than grid.
		for (int i = 0; i < mapCols; i++) {
			for (int j = 0; j < mapRows; j++) {
				if (grid[j][i] > 0 && grid[j][i] != 127 && isTileReachable(i, j)) {
					markRange(grid, i, j, minRange, maxRange);
				}
			}
		}
	}

	public final Vector findUnits(Unit u, boolean friendly)
	{if(integrityKey2!=IntegrityTable.keys[2])
		 return null;
		Vector vector = new Vector();
		int count = Unit.allUnits.size();
		for (int i = 0; i < count; i++) {
			Unit unit = (Unit)Unit.allUnits.elementAt(i);
			if (isHostile(u, unit, friendly) && unit.active) {
				vector.addElement(unit);
			}
		}
		return vector;
	}

	// Each helper runs only while its key still matches IntegrityTable.keys.
	public static int integrityKey0 = 56637,integrityKey1 = 19415,integrityKey2 = 37781,integrityKey3 = 8548,integrityKey4 = 36475,checkValue5 = 50282,integrityKey6 = 55305,integrityKey7 = 13990;
}
