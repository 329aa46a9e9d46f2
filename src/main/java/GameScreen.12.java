import com.nokia.mid.ui.FullCanvas;
import java.util.Vector;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameScreen extends FullCanvas implements Runnable, CommandListener {
	public static short screenWidth;
	public static short screenHeight;
	public static short mapLeft;
	public static short baseY;
	static Image[] bannerImages3;
	static Image[] iconImages2;
	static Image[] effectImages;
	static Image cursorImage;
	static Image arrowStrip;
	static Image[] frameImages;
	static Image bannerImage;
	static Image attackImage;
	static Image shadowImage;
	static Image[] bubbleImages;
	static Image[] arrowImages2;
	static Image[] effectSprites;
	static Image[] tabImages;
	static Image cornerImage2;
	static Image campImage;
	static Image[] titleImages;
	static Image[] iconImages;
	static Image[] buttonImages;
	public static String[] cheatCodes;
	public static final int lineHeight;
	public static final int baselineOffset;

	public static byte currentState;
	public static byte selectedIndex;
	public static int progress;
	public static int originX;
	public static int originY;
	public static boolean shaking;
	public static Vector actors;
	public static byte[][] colorTable;

	// Tamper-check keys; each drawing method returns early when its key
	// does not match the entry in CheckTable.keys.
	public static int integrityKey0 = 56637;
	public static int integrityKey1 = 19415;
	public static int integrityKey2 = 37781;
	public static int integrityKey6 = 55305;
	public static int integrityKey7 = 13990;

	// Effect state arrays: [1] = x, [2] = y, [3] = frame step.
	public final void drawHitSparks(Graphics graphics, short[] state) {
		// Anchor 3 is HCENTER|VCENTER, so every sprite here is centred on its point. In state 11,
		// state x and y are offsets from originX and originY; in other states they are used as
		// they stand.
		if (GameScreen.integrityKey0 != CheckTable.keys[0])
			return;
		int x = state[1];
		int y = state[2];

		if (GameScreen.currentState == 11) {
			x += GameScreen.originX;
			y += GameScreen.originY;
		}

		int imgW = GameScreen.shadowImage.getWidth();
		int imgH = GameScreen.shadowImage.getHeight();
		int cx = x + 12;
		int cy = y - (imgH >> 1);
		int px = cx;
		int py = cy;

		short step = state[3];

		if (step < 2) {
			graphics.drawImage(GameScreen.shadowImage, px, py, 3);

		} else if (step < 4) {
			graphics.drawImage(GameScreen.shadowImage, px, py, 3);
			graphics.drawImage(GameScreen.tabImages[0], px, cy - (imgH >> 1),
					3);

		} else if (step < 6) {
			graphics.drawImage(GameScreen.shadowImage, px, py, 3);
			graphics.drawImage(GameScreen.tabImages[1], px, cy - (imgH >> 1),
					3);
			graphics.drawImage(GameScreen.tabImages[0], cx + (imgW >> 1) - 5,
					cy - 10, 3);

		} else if (step < 8) {
			graphics.drawImage(GameScreen.shadowImage, px, py, 3);
			graphics.drawImage(GameScreen.tabImages[0], px, cy - (imgH >> 1),
					3);
			graphics.drawImage(GameScreen.tabImages[1], cx + (imgW >> 1) - 5,
					cy - 10, 3);
			graphics.drawImage(GameScreen.tabImages[0], cx + (imgW >> 1) - 5,
					cy + 10, 3);

		} else if (step < 10) {
			graphics.drawImage(GameScreen.shadowImage, px, py, 3);
			graphics.drawImage(GameScreen.tabImages[1], px, cy - (imgH >> 1),
					3);
			graphics.drawImage(GameScreen.tabImages[0], cx + (imgW >> 1) - 5,
					cy - 10, 3);
			graphics.drawImage(GameScreen.tabImages[1], cx + (imgW >> 1) - 5,
					cy + 10, 3);
			graphics.drawImage(GameScreen.tabImages[0], cx, cy + (imgH >> 1)
					- 3, 3);

		} else if (step < 12) {
			graphics.drawImage(GameScreen.shadowImage, px, py, 3);
			graphics.drawImage(GameScreen.tabImages[0], px, cy - (imgH >> 1),
					3);
			graphics.drawImage(GameScreen.tabImages[1], cx + (imgW >> 1) - 5,
					cy - 10, 3);
			graphics.drawImage(GameScreen.tabImages[0], cx + (imgW >> 1) - 5,
					cy + 10, 3);
			graphics.drawImage(GameScreen.tabImages[1], cx, cy + (imgH >> 1)
					- 3, 3);
			graphics.drawImage(GameScreen.tabImages[0], cx - (imgW >> 1) + 5,
					cy + 10, 3);

		} else if (step < 14) {
			graphics.drawImage(GameScreen.shadowImage, px, py, 3);
			graphics.drawImage(GameScreen.tabImages[1], px, cy - (imgH >> 1),
					3);
			graphics.drawImage(GameScreen.tabImages[0], cx + (imgW >> 1) - 5,
					cy - 10, 3);
			graphics.drawImage(GameScreen.tabImages[1], cx + (imgW >> 1) - 5,
					cy + 10, 3);
			graphics.drawImage(GameScreen.tabImages[0], cx, cy + (imgH >> 1)
					- 3, 3);
			graphics.drawImage(GameScreen.tabImages[1], cx - (imgW >> 1) + 5,
					cy + 10, 3);
			graphics.drawImage(GameScreen.tabImages[0], cx - (imgW >> 1) + 5,
					cy - 10, 3);

		} else if (step < 16) {
			graphics.drawImage(GameScreen.shadowImage, px, py, 3);
			graphics.drawImage(GameScreen.tabImages[0], px, cy - (imgH >> 1),
					3);
			graphics.drawImage(GameScreen.tabImages[1], cx + (imgW >> 1) - 5,
					cy - 10, 3);
			graphics.drawImage(GameScreen.tabImages[0], cx + (imgW >> 1) - 5,
					cy + 10, 3);
			graphics.drawImage(GameScreen.tabImages[1], cx, cy + (imgH >> 1)
					- 3, 3);
			graphics.drawImage(GameScreen.tabImages[0], cx - (imgW >> 1) + 5,
					cy + 10, 3);
			graphics.drawImage(GameScreen.tabImages[1], cx - (imgW >> 1) + 5,
					cy - 10, 3);

		} else if (step < 18) {
			graphics.drawImage(GameScreen.shadowImage, px, py, 3);
			graphics.drawImage(GameScreen.tabImages[1], px, cy - 5, 3);
			graphics.drawImage(GameScreen.tabImages[0], cx + 5, cy - 5, 3);
			graphics.drawImage(GameScreen.tabImages[1], cx + 5, cy + 5, 3);
			graphics.drawImage(GameScreen.tabImages[0], cx - 5, cy + 5, 3);

		} else if (step < 36) {
			ActionEvent.busy = true;
			// New random offsets are drawn only every fourth step, so each spark holds its place
			// for four frames before it jumps.
			if (step == 20 || step == 24 || step == 28 || step == 32) {
				ActionEvent.frameCounter = GameScreen.randomInt() % 12;
				ActionEvent.slotCount = GameScreen.randomInt() % 14;
			}

			if (ActionEvent.wasShown) {
				// Runs on exactly one step, so the scroll and the pending index 5 happen once per
				// effect, not once per frame.
				if (step == 24) {
					ActionEvent.scrollVertical(ActionEvent.savedValue);
					if (ActionEvent.audioEnabled)
						GameScreen.setPendingIndex(5);
				}

				int effX = cx + ActionEvent.frameCounter;
				int effY = cy + ActionEvent.slotCount;
				// Steps whose low two bits are 0 or 1 use sprite 0 and the rest use sprite 1, so
				// the sprite flips every two frames; steps 20 and 21 give sprite 0, 22 and 23 give
				// sprite 1.
				if ((step & 3) == 0 || (step & 3) == 1)
					graphics.drawImage(GameScreen.effectSprites[0], effX, effY,
							3);
				else
					graphics.drawImage(GameScreen.effectSprites[1], effX, effY,
							3);
			}

		} else {
			// Ends the effect. busy is cleared and this state array leaves the effect list, so
			// this method is no longer called with it.
			ActionEvent.busy = false;
			ActionEvent.effects.removeElement(state);
		}

		// The step counter advances once per call, and each two-step band adds another tab sprite.
		// It still advances after the state has left ActionEvent.effects.
		state[3]++;
	}

	public final void drawArrowShot(Graphics graphics, short[] state) {
		if (GameScreen.integrityKey1 != CheckTable.keys[1])
			return;
		int x = state[1];

		int y = state[2];

		if (GameScreen.currentState == 11) {
			x += GameScreen.originX;
			y += GameScreen.originY;
		}

		short step = state[3];
		int cx = x + 12;
		int cy = y - 4;

		if (step < 2) {
			short left = GameScreen.mapLeft;
			graphics.drawImage(GameScreen.bannerImage, left, y, 33);
			// Anchor 36 is LEFT|BOTTOM and 33 is HCENTER|BOTTOM, so both images stand on y. The
			// clip lets only the first 13-pixel frame of cornerImage2 show; later steps pick other
			// frames by drawing further left.
			graphics.setClip(left, y - 13, 13, 13);
			graphics.drawImage(GameScreen.cornerImage2, left - 0, y, 36);

		} else if (step < 4) {
			short left = GameScreen.mapLeft;
			graphics.setClip(left, y - 13, 13, 13);
			graphics.drawImage(GameScreen.cornerImage2, left - 13, y, 36);
			// The clip must be reset before the banner is drawn, or the banner would be cut to the
			// 13x13 frame window.
			graphics.setClip(0, 0, GameScreen.screenWidth,
					GameScreen.screenHeight);
			graphics.drawImage(GameScreen.bannerImage, cx + 7, y, 33);

		} else if (step < 6) {
			short left = GameScreen.mapLeft;
			graphics.setClip(left, y - 13, 13, 13);
			graphics.drawImage(GameScreen.cornerImage2, left - 26, y, 36);
			graphics.setClip(0, 0, GameScreen.screenWidth,
					GameScreen.screenHeight);
			graphics.drawImage(GameScreen.bannerImage, cx - 7, y, 33);
			int shotX = cx;
			graphics.setClip(shotX - 6, y - 13, 13, 13);
			graphics.drawImage(GameScreen.cornerImage2, shotX - 0, y, 36);

		} else if (step < 8) {
			short left = GameScreen.mapLeft;
			graphics.setClip(left - 6, y - 13, 13, 13);
			graphics.drawImage(GameScreen.cornerImage2, left - 39, y, 36);
			graphics.setClip(0, 0, GameScreen.screenWidth,
					GameScreen.screenHeight);
			graphics.drawImage(GameScreen.bannerImage, cx + 7, y, 33);
			int shotX = cx;
			graphics.setClip(shotX, y - 13, 13, 13);
			graphics.drawImage(GameScreen.cornerImage2, shotX - 13, y, 36);

		} else if (step < 10) {
			graphics.drawImage(GameScreen.bannerImage, cx, y, 33);
			int shotX = cx;
			graphics.setClip(shotX, y - 13, 13, 13);
			graphics.drawImage(GameScreen.cornerImage2, shotX - 26, y, 36);

		} else if (step < 12) {
			ActionEvent.busy = true;
			int shotX = cx;
			graphics.setClip(shotX, y - 13, 13, 13);
			graphics.drawImage(GameScreen.cornerImage2, shotX - 39, y, 36);
			graphics.setClip(0, 0, GameScreen.screenWidth,
					GameScreen.screenHeight);

			int sx = cx;
			int sy = cy - 9;
			if (ActionEvent.wasShown) {
				if (step == 10) {
					ActionEvent.scrollVertical(ActionEvent.savedValue);
					if (ActionEvent.audioEnabled)
						GameScreen.setPendingIndex(5);
				}
				graphics.drawImage(GameScreen.effectSprites[0], sx, sy, 3);
			}

		} else if (step < 14) {
			int sx = cx;
			int sy = cy - 9;
			if (ActionEvent.wasShown)
				graphics.drawImage(GameScreen.effectSprites[1], sx, sy, 3);

		} else {
			ActionEvent.busy = false;
			ActionEvent.effects.removeElement(state);
		}

		// Reset on every path, including the final frame, so no sprite clip carries over into
		// later drawing on this Graphics.
		graphics.setClip(0, 0, GameScreen.screenWidth, GameScreen.screenHeight);
		state[3]++;
	}

	public final void drawArrowVolley(Graphics graphics, short[] state) {
		if (GameScreen.integrityKey7 != CheckTable.keys[7])
			return;
		int x = state[1];

		int y = state[2];

		if (GameScreen.currentState == 11) {
			x += GameScreen.originX;
			y += GameScreen.originY;
		}

		short step = state[3];

		// Stacked banners sit arrowH apart, which is 6 px less than the image height, so they
		// overlap; with a 20 px banner the upper two stand on cy-14 and cy-28.
		int arrowH = GameScreen.bannerImage.getHeight() - 6;

		int cx = x + 12;
		int cy = y - 4;

		if (step < 2) {

			// In the first two steps the volley is drawn only in state 12; other states show
			// nothing until step 2.
			if (GameScreen.currentState == 12) {
				int screenRight = GameScreen.mapLeft;
				int arrowY = y;
				graphics.drawImage(GameScreen.bannerImage, screenRight, arrowY,
						33);

				int ax = GameScreen.mapLeft - 3;
				arrowY = cy - arrowH;
				graphics.drawImage(GameScreen.bannerImage, ax, arrowY, 33);

				ax = GameScreen.mapLeft + 4;
				arrowY = cy - arrowH * 2;
				graphics.drawImage(GameScreen.bannerImage, ax, arrowY, 33);
				short left = GameScreen.mapLeft;

				int top = cy;
				graphics.setClip(left, top - 13, 13, 13);
				graphics.drawImage(GameScreen.cornerImage2, left - 0, top, 36);
			}

		} else if (step < 4) {
			short left = GameScreen.mapLeft;
			graphics.setClip(left, y - 13, 13, 13);
			graphics.drawImage(GameScreen.cornerImage2, left - 13, y, 36);
			graphics.setClip(0, 0, GameScreen.screenWidth,
					GameScreen.screenHeight);
			graphics.drawImage(GameScreen.bannerImage, cx + 7, y, 33);
			graphics.drawImage(GameScreen.bannerImage, cx + 7 - 2, cy - arrowH,
					33);
			graphics.drawImage(GameScreen.bannerImage, cx + 7 - 4, cy - arrowH
					* 2, 33);

		} else if (step < 6) {
			short left = GameScreen.mapLeft;
			graphics.setClip(left, y - 13, 13, 13);
			graphics.drawImage(GameScreen.cornerImage2, left - 26, y, 36);
			graphics.setClip(0, 0, GameScreen.screenWidth,
					GameScreen.screenHeight);
			graphics.drawImage(GameScreen.bannerImage, cx - 7, y, 33);
			graphics.drawImage(GameScreen.bannerImage, cx - 7, cy - arrowH, 33);
			graphics
					.drawImage(GameScreen.bannerImage, cx - 7 + 3, cy - arrowH
							* 2, 33);

			int ax = cx;
			int ay = cy;
			graphics.setClip(ax - 6, ay - 13, 13, 13);
			graphics.drawImage(GameScreen.cornerImage2, ax - 0, ay, 36);

		} else if (step < 8) {
			short left = GameScreen.mapLeft;
			graphics.setClip(left, y - 13, 13, 13);
			graphics.drawImage(GameScreen.cornerImage2, left - 13, y, 36);
			graphics.setClip(0, 0, GameScreen.screenWidth,
					GameScreen.screenHeight);
			graphics.drawImage(GameScreen.bannerImage, cx + 7, y, 33);
			graphics.drawImage(GameScreen.bannerImage, cx + 7 - 2, cy - arrowH,
					33);
			graphics.drawImage(GameScreen.bannerImage, cx + 7 - 4, cy - arrowH
					* 2, 33);

		} else if (step < 10) {
			short left = GameScreen.mapLeft;
			graphics.setClip(left, y - 13, 13, 13);
			graphics.drawImage(GameScreen.cornerImage2, left - 26, y, 36);
			graphics.setClip(0, 0, GameScreen.screenWidth,
					GameScreen.screenHeight);
			graphics.drawImage(GameScreen.bannerImage, cx - 7, y, 33);
			graphics.drawImage(GameScreen.bannerImage, cx - 7, cy - arrowH, 33);
			graphics
					.drawImage(GameScreen.bannerImage, cx - 7 + 3, cy - arrowH
							* 2, 33);

			int ax = cx;
			int ay = cy;
			graphics.setClip(ax - 6, ay - 13, 13, 13);
			graphics.drawImage(GameScreen.cornerImage2, ax - 0, ay, 36);

		} else if (step < 12) {
			ActionEvent.busy = true;
			int ax = cx;
			int ay = cy;

			// The clip starts at ax, not ax-6 as in earlier steps, so this frame sits 6 px right
			// of them.
			graphics.setClip(ax, ay - 13, 13, 13);
			graphics.drawImage(GameScreen.cornerImage2, ax - 26, ay, 36);

		} else if (step < 26) {
			ActionEvent.busy = true;
			if (step == 14 || step == 18 || step == 22 || step == 26) {
				ActionEvent.frameCounter = GameScreen.randomInt() % 12;
				ActionEvent.slotCount = GameScreen.randomInt() % 14;
			}

			if (ActionEvent.wasShown) {
				if (step == 18) {
					ActionEvent.scrollVertical(ActionEvent.savedValue);
					if (ActionEvent.audioEnabled)
						GameScreen.setPendingIndex(5);
				}

				int effX = cx + ActionEvent.frameCounter;
				int effY = cy - 18 + ActionEvent.slotCount;

				if ((step & 3) == 0 || (step & 3) == 1)
					graphics.drawImage(GameScreen.effectSprites[0], effX, effY,
							3);
				else
					graphics.drawImage(GameScreen.effectSprites[1], effX, effY,
							3);
			}

		} else {
			ActionEvent.busy = false;
			ActionEvent.effects.removeElement(state);
		}

		graphics.setClip(0, 0, GameScreen.screenWidth, GameScreen.screenHeight);
		state[3]++;
	}

	public final void drawSpikeRow(Graphics graphics, short[] state) {
		if (GameScreen.integrityKey7 != CheckTable.keys[7])
			return;
		int x = state[1];

		int y = state[2];

		if (GameScreen.currentState == 11) {
			x += GameScreen.originX;
			y += GameScreen.originY;
		}

		short step = state[3];
		int imgH = GameScreen.arrowImages2[0].getHeight();

		int cx = x + 12;
		int cy = y;
		int px = cx;
		int py = cy;
		int idx = 0;

		if (step < 20) {
			ActionEvent.busy = true;
			// The shake is requested on each of the first 20 steps. Step 20 then sets shaking to
			// false.
			shake(400);

			if ((step & 3) != 0 && (step & 3) != 1) {
				graphics.drawImage(GameScreen.arrowImages2[1], px, py, 33);
				graphics.drawImage(GameScreen.bubbleImages[0], px, cy - imgH + 4,
						33);
			} else {
				graphics.drawImage(GameScreen.arrowImages2[0], px, py, 33);
				graphics.drawImage(GameScreen.bubbleImages[0], px, cy - imgH + 2,
						33);
			}

		} else if (step < 30) {
			GameScreen.shaking = false;
			int clipX = cx - 6;
			// Steps 20-23 show frame 0, 24-25 frame 1, 26-27 frame 2 and 28-29 frame 3.
			if (step < 24)
				idx = 0;
			else if (step < 26)
				idx = 1;
			else if (step < 28)
				idx = 2;
			else if (step < 30)
				idx = 3;

			graphics.setClip(clipX, py - 13, 13, 13);
			// The strip holds 13-pixel frames side by side. The 13x13 clip shows one frame, and
			// shifting the image left by idx*13 picks which one; idx 2 draws it 26 px left so its
			// third frame falls in the clip.
			graphics.drawImage(GameScreen.cornerImage2, clipX - idx * 13, py, 36);

		} else if (step < 34) {
			if (ActionEvent.wasShown) {
				if (step == 30) {
					ActionEvent.scrollVertical(ActionEvent.savedValue);
					if (ActionEvent.audioEnabled)
						GameScreen.setPendingIndex(5);
				}

				int ex = cx;
				int ey = cy - 18;
				if ((step & 3) == 0 || (step & 3) == 1)
					graphics.drawImage(GameScreen.effectSprites[0], ex, ey, 3);
				else
					graphics.drawImage(GameScreen.effectSprites[1], ex, ey, 3);
			}

		} else {
			ActionEvent.busy = false;
			ActionEvent.effects.removeElement(state);
		}

		graphics.setClip(0, 0, GameScreen.screenWidth, GameScreen.screenHeight);
		state[3]++;
	}

	public final void drawSpikeRows(Graphics graphics, short[] state) {
		if (GameScreen.integrityKey2 != CheckTable.keys[2])
			return;

		short step = state[3];
		int imgH = GameScreen.arrowImages2[0].getHeight();

		int cx = 0;
		int cy = 0;
		int idx = 0;
		int effectStage = 0;

		if (step < 20) {
			shake(400);
			// Every element of actors is cast to Unit, so anything else in the vector throws
			// ClassCastException. Inactive units are skipped.
			for (int i = 0; i < GameScreen.actors.size(); i++) {
				Unit unit;
				unit = (Unit) GameScreen.actors.elementAt(i);

				if (unit.active) {
					// Sprites stand on a point 12 px right of and 24 px below the unit's pixel
					// position, shifted by the current origin.
					cx = unit.pixelX + GameScreen.originX + 12;
					cy = unit.pixelY + GameScreen.originY + 24;

					if ((step & 3) != 0 && (step & 3) != 1) {
						graphics.drawImage(GameScreen.arrowImages2[1], cx, cy,
								33);
						graphics.drawImage(GameScreen.bubbleImages[0], cx, cy
								- imgH + 4, 33);

					} else {
						graphics.drawImage(GameScreen.arrowImages2[0], cx, cy,
								33);
						graphics.drawImage(GameScreen.bubbleImages[0], cx, cy
								- imgH + 2, 33);
					}
				}
			}

		} else if (step < 30) {
			GameScreen.shaking = false;
			for (int i = 0; i < GameScreen.actors.size(); i++) {
				Unit unit;
				unit = (Unit) GameScreen.actors.elementAt(i);

				if (unit.active) {
					// The extra -6 moves the 13-pixel clip window left so the frame is centred on
					// the unit's sprite column.
					cx = unit.pixelX + GameScreen.originX + 12 - 6;
					cy = unit.pixelY + GameScreen.originY + 24;

					if (step < 24)
						idx = 0;
					else if (step < 26)
						idx = 1;
					else if (step < 28)
						idx = 2;
					else if (step < 30)
						idx = 3;

					graphics.setClip(cx, cy - 13, 13, 13);
					graphics.drawImage(GameScreen.cornerImage2, cx - idx * 13, cy,
							36);
				}
			}

		} else {
			ActionEvent.busy = false;
			ActionEvent.effects.removeElement(state);
		}

		graphics.setClip(0, 0, GameScreen.screenWidth, GameScreen.screenHeight);
		state[3]++;
	}

	public final void clearFrame(Graphics graphics, short[] state) {
		if (GameScreen.integrityKey6 != CheckTable.keys[6])
			return;

		short step = state[3];
		GameScreen.arrowImages2[0].getHeight();

		int cx = 0;
		int cy = 0;
		int idx = 0;
		int effectStage = 0;

		// Blank the screen on alternate early frames to produce a flash
		if (step == 1 || step == 3 || step == 5) {
			graphics.setColor(0);
			graphics.fillRect(0, 0, GameScreen.screenWidth,
					GameScreen.screenHeight);
		}
		// Fires on exactly one step, after the third black fill; the effect keeps running until
		// step 36.
		if (step == 6) {
			GameScreen.setPendingIndex(10);
		}
		if (step == 36) {
			ActionEvent.busy = false;
			ActionEvent.effects.removeElement(state);
		}

		graphics.setClip(0, 0, GameScreen.screenWidth, GameScreen.screenHeight);
		state[3]++;
	}

	public final void startIntro(Graphics graphics, short[] state) {
		if (GameScreen.integrityKey1 != CheckTable.keys[1])
			return;

		short step = state[3];

		int cx = 0;
		int cy = 0;
		int idx = 0;
		int effectStage = 0;

		// The target unit becomes the selected unit on the first call only; the effect then just
		// counts frames until step 10 removes it.
		if (step == 0) {
			Unit.setSelectedUnit(ActionEvent.targetUnit);
			ActionEvent.busy = true;
			if (ActionEvent.wasShown)
				ActionEvent.scrollVertical(ActionEvent.savedValue);
		}

		if (step == 10) {
			ActionEvent.busy = false;
			ActionEvent.effects.removeElement(state);
		}

		graphics.setClip(0, 0, GameScreen.screenWidth, GameScreen.screenHeight);
		state[3]++;
	}

	public final void paintOverlay(Graphics graphics) {
		if (GameScreen.integrityKey6 != CheckTable.keys[6])
			return;
		paintList2(graphics);
	}

	public final void paintInfoPanel(Graphics graphics) {
		if (GameScreen.integrityKey7 != CheckTable.keys[7])
			return;
		clearScreen(graphics);
		int cx = 0;
		int cy = 0;

		Object unitData = null;

		String title;

		if (GameScreen.currentState == 22) {
			title = TextResources.getString(1);
		} else {
			title = TextResources.getString(2);
		}

		drawPanel2(graphics, cx, cy, GameScreen.screenWidth, GameScreen.baselineOffset + 3, 1);

		graphics.setColor(0x00FFFFFF);
		graphics.drawString(title, GameScreen.mapLeft, cy + 3, Graphics.HCENTER
				| Graphics.TOP);

		int headerH = GameScreen.baselineOffset + 5;
		// Leftover height after the header, four text lines and 20 px of padding is split in half
		// so the block sits centred. With screenHeight 208, baselineOffset 15 and lineHeight 16,
		// headerH is 20, topSpace 104, and rows start at 72.
		int topSpace = GameScreen.screenHeight - headerH - GameScreen.lineHeight * 4 - 20;
		int extra = topSpace >> 1;

		// On screens too short for the block the rows start right under the header instead of
		// above it.
		if (extra < 0)
			extra = 0;
		int rowY = headerH + extra;

		// selectedIndex counts from 0 but is shown counting from 1. It also indexes colorTable, so
		// it must be a valid row.
		String header = TextResources.getStringWithArg(91, String
				.valueOf(GameScreen.selectedIndex + 1));
		graphics.drawString(header, GameScreen.mapLeft, rowY, Graphics.HCENTER
				| Graphics.TOP);

		graphics.drawImage(GameScreen.buttonImages[2], 5, rowY
				+ (GameScreen.lineHeight >> 1), Graphics.LEFT | Graphics.VCENTER);
		graphics.drawImage(GameScreen.buttonImages[3], GameScreen.screenWidth - 5, rowY
				+ (GameScreen.lineHeight >> 1), Graphics.RIGHT | Graphics.VCENTER);

		rowY += GameScreen.lineHeight + 3;

		drawPanel2(graphics, cx, rowY, GameScreen.screenWidth, GameScreen.lineHeight * 3 + 6, 1);

		graphics.setColor(0x00FFFFFF);
		// A nonzero entry [0] selects the two-line view. Entry [1] is added to string id 112 and
		// entry [2] fills string 35. A zero entry shows string 92 alone.
		if (GameScreen.colorTable[GameScreen.selectedIndex][0] != 0) {
			rowY += 3 + (GameScreen.lineHeight >> 1);
			graphics.drawString(TextResources
					.getString(112 + GameScreen.colorTable[GameScreen.selectedIndex][1]),
					GameScreen.mapLeft, rowY, Graphics.HCENTER
							| Graphics.TOP);

			rowY += GameScreen.lineHeight;
			String needText = TextResources.getStringWithArg(35, String
					.valueOf(GameScreen.colorTable[GameScreen.selectedIndex][2]));

			graphics.drawString(needText, GameScreen.mapLeft, rowY,
					Graphics.HCENTER | Graphics.TOP);

		} else {
			rowY += GameScreen.lineHeight;
			String needText = TextResources.getString(92);
			graphics.drawString(needText, GameScreen.mapLeft, rowY,
					Graphics.HCENTER | Graphics.TOP);
		}
	}

	public final void paintLoadingBar(Graphics graphics) {
		if (GameScreen.integrityKey7 != CheckTable.keys[7])
			return;
		clearScreen(graphics);
		int w = 100;
		int h = 8;
		int startX = 0;

		int startY = 0;

		String title = TextResources.getString(20);

		if (GameScreen.currentState == 20)
			title = TextResources.getString(21);

		// Centres the 100 px bar horizontally; the label sits 10 px below baseY with its bottom on
		// the bar's top.
		startX = (GameScreen.screenWidth - w) >> 1;
		startY = GameScreen.baseY + 10;

		if (GameScreen.effectImages[0] != null) {
			graphics.drawImage(GameScreen.effectImages[0], startX, startY,
					Graphics.BOTTOM | Graphics.LEFT);
			graphics.setColor(0xffffff);
			// The label starts 53 px right of the bar's left edge, beside the image drawn at
			// startX.
			graphics.drawString(title, startX + 50 + 3, startY,
					Graphics.BOTTOM | Graphics.LEFT);

		} else {
			graphics.setColor(0xffffff);
			graphics.drawString(title, GameScreen.mapLeft, startY,
					Graphics.BOTTOM | Graphics.HCENTER);
		}

		startY += 2;
		graphics.setColor(0x6ecc);
		// Three nested fills: a 104x8 outer frame, a 102x6 light inner area, and the progress fill
		// inset by 2 on each side.
		graphics.fillRect(startX - 2, startY, w + 4, h);

		graphics.setColor(0xeef0f1);
		graphics.fillRect(startX - 1, startY + 1, w + 2, h - 2);

		graphics.setColor(0x6ecc);
		// progress is used directly as a pixel width, so 0 to 100 spans the inner bar; larger
		// values draw past its right end.
		graphics.fillRect(startX, startY + 2, GameScreen.progress, h - 4);
	}
}
