import com.nokia.mid.ui.FullCanvas;
import java.util.Random;
import java.util.Vector;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Image;

/**
 * Main canvas. updateFrame advances the battle state machine once per frame; each state is stored
 * in Unit.emptySlot and switched with setState or changeState.
 */
public final class GameScreen extends FullCanvas implements Runnable, CommandListener {
	public static short screenWidth, screenHeight, centerX, baseY;
	public static int frameCounter;
	static Image backgroundImage, backgroundImage2;
	static Image[] bannerImages3;
	static Image[] iconImages2;
	static Image[] portraitImages;
	static Image cursorImage, arrowStrip;
	static Image overlayImage;
	static Image bannerImage;
	static Image[] bubbleImages;
	static Image[] arrowImages2;
	static Image[] effectSprites;
	static Image[] tabImages;
	static Image cornerImage2;
	static Image[] addhpImages;
	public static final byte commandTable[][];
	public static final byte dataTableB[][];
	public static final byte dataTableC[][];
	static Image iconImages[];
	static Image buttonImages[];
	static Image bannerImages[];
	static Image barImages[];
	static Image bannerImages2[];
	public Image attack1Images[] = new Image[13];
	public Image armorImages[] = new Image[13];
	static Image[] panelImages;
	public Image attack1EffectImages[] = new Image[13];
	public Image attack2EffectImages[] = new Image[13];
	public int menuOffset;
	public static boolean hasItem, firstRun;
	public static int menuIndex;
	public static int moveLimit, listIndex;
	public static final String[] menuLabels;
	public static int currentMusic, animTick;
	public static Random random;
	public static final int lineHeight, baselineOffset;
	public static int currentIndex, scrollPos;
	public static byte defaultAction;
	public static byte currentState, selectedIndex;
	public static int progress;
	public static boolean flagA, dialogDone, needsRedraw, canInteract;
	public static byte campStage, phase, filterMode;
	public static int originX, originY;
	public static Vector pathCells, actors;
	public static byte targetIndex;
	public static Vector removedList;
	/**
	 * fadeTimer has two uses. updateCursor treats it as a page offset in multiples of viewHeight,
	 * and updateFrame counts it down by 5 as a delay.
	 */
	public static int fadeTimer, itemOffset, cellOrigin, viewHeight, cellHeight, contentHeight;
	public static boolean scrollUp, scrollDown;
	public static int scrollDirection;
	public static boolean busy;
	public static int scrollDistance;
	public static Vector itemList;
	public static byte pendingIndex;
	public static boolean actionBlocked;
	public static byte counter;
	public static short bonus;
	public static int pendingMessage, coinCount;
	public static boolean enemyFlag, pauseFlag, restartPending;
	public static byte cursorX;
	public static int selectedRow;
	public static byte phase2;
	public static int lastTarget, prevTarget;
	public static boolean gameStarted;

	// Check values compared against the shared table; a mismatch makes the methods do nothing.
	public static int CS0 = 56637;
	public static int CS3 = 8548;
	public static int CS6 = 55305;
	public static int CS7 = 13990;

	public final void updateCursor() {
		if (CS0 != CheckTable.values[0]) {
			return;
		}
		if (!busy) {
			// Keys are read and cleared one at a time, so a single press triggers at most one
			// branch. Nothing new starts while an animation is running.
			if (consumePressed(4)) {
				if (itemOffset > 0) {
					scrollUp = true;
					scrollDirection = -1;
					busy = true;
				}
			} else if (consumePressed(8)) {
				if ((itemOffset + cellHeight) < contentHeight) {
					scrollUp = true;
					scrollDirection = 1;
					busy = true;
				}
			} else if (consumePressed(1)) {
				if (fadeTimer > 0 && itemOffset == 0) {
					// This is the page before the current one, clamped at 0. With viewHeight 100
					// and fadeTimer 100 it gives page 0.
					int pageIndex = ((fadeTimer / viewHeight) - 1);
					if (pageIndex < 0) {
						pageIndex = 0;
					}
					layoutScroll(-1, screenHeight - cellOrigin, pageIndex);
					scrollDown = true;
					scrollDirection = -1;
					busy = true;
				}
			} else if (consumePressed(2)) {
				// This test is fadeTimer < 2 * viewHeight, so the page index stays within 0..2.
				// Paging is allowed only while the list sits at its top (itemOffset 0).
				if (fadeTimer + viewHeight < 3 * viewHeight && itemOffset == 0) {
					int pageIndex = ((fadeTimer / viewHeight) + 1);
					layoutScroll(-1, screenHeight - cellOrigin, pageIndex);
					scrollDown = true;
					scrollDirection = 1;
					busy = true;
				}
			} else if (consumePressed(2048)) {
				// Leaving the list resets both offsets so that it reopens at its first item and
				// first page.
				itemOffset = 0;
				fadeTimer = 0;
				changeState(defaultAction);
				if (currentState == 7) {
					setSoftKeys(TextResources.getString(6), TextResources.getString(9));
				} else if (currentState == 11) {
					setState(Unit.emptySlot);
				}
				busy = false;
				return;
			}
		}
		// advance the running scroll animation a quarter step per frame
		if (scrollUp) {
			// Each frame moves a quarter of a cell, and the overshoot is taken back at the end.
			// With cellHeight 30 the step is 7, so five frames travel 35 and the last frame
			// subtracts 5, giving a net move of exactly 30.
			itemOffset += scrollDirection * (cellHeight >> 2);
			scrollDistance += cellHeight >> 2;
			if (scrollDistance >= cellHeight) {
				itemOffset += -scrollDirection * (scrollDistance - cellHeight);
				scrollDistance = 0;
				scrollUp = false;
				busy = false;
			}
		}
		if (scrollDown) {
			// Same quarter-step scheme as above, applied to whole pages of viewHeight. Both
			// animations share scrollDistance, and busy lets only one of them start at a time.
			fadeTimer += scrollDirection * (viewHeight >> 2);
			scrollDistance += viewHeight >> 2;
			if (scrollDistance >= viewHeight) {
				fadeTimer += -scrollDirection * (scrollDistance - viewHeight);
				scrollDistance = 0;
				scrollDown = false;
				busy = false;
			}
		}
	}

	/**
	 * Runs the first active event and returns true while any event remains. Once the queue drains,
	 * a locked input is released exactly once, combat is resolved and the selected unit's info is
	 * shown.
	 */
	public final boolean processQueue() {
		if (CS3 != CheckTable.values[3])
			return false;
		int i = ActionEvent.activeEvents.size();
		if (i <= 0) {
			if (ActionEvent.inputLocked) {
				ActionEvent.inputLocked = false;
				dialogDone = true;
				Unit.setSelectedUnit(Unit.selected);
				ActionEvent.resolveCombat();
				showUnitInfo(Unit.selected);
			}
			return false;
		}
		ActionEvent.runEvent((ActionEvent) ActionEvent.activeEvents.firstElement());
		return true;
	}

	/**
	 * Resets the unit roster and the campaign counters, then runs the stage reset as well.
	 */
	public final void resetGame() {
		if (CS0 != CheckTable.values[0]) {
			return;
		}
		Unit.resetUnits(true);
		ActionEvent.stepCounter = 0;
		gameStarted = true;
		campStage = 0;
		bonus = 0;
		counter = 0;
		resetStage();
	}

	/**
	 * Clears per-stage state and returns to state 0. It keeps portraitImages[0] and drops the
	 * other portraits before System.gc so that their memory can be reclaimed.
	 */
	public final void resetStage() {
		if (CS7 != CheckTable.values[7]) {
			return;
		}
		ActionEvent.clearEvents();
		for (int i1 = 1; i1 < portraitImages.length; i1++) {
			portraitImages[i1] = null;
		}
		System.gc();
		coinCount = 0;
		enemyFlag = false;
		filterMode = 1;
		originX = 0;
		originY = 0;
		actors.removeAllElements();
		targetIndex = 0;
		removedList.removeAllElements();
		cursorX = 0;
		selectedRow = 0;
		phase2 = 0;
		lastTarget = -1;
		prevTarget = -1;
		phase = 0;
		setState((byte) 0);
	}

	public final void showHint() {
		if (CS6 != CheckTable.values[6]) {
			return;
		}
		// flagA makes this hint appear only once while campStage is 6, until flagA is cleared.
		if (!flagA && campStage == 6) {
			flagA = true;
			ActionEvent.queueMessage(6, TextResources.getString(82), 2, 0, 16776960, 16776960);
			return;
		}
	}

	public final void updateFrame() {
		if (CS0 != CheckTable.values[0])
			return;
		if (Unit.loaded) {
			// While text is loaded, input waits until this delay runs out. For example, 12 goes to
			// 7, then 2, then 0 over three frames.
			if (fadeTimer > 0) {
				fadeTimer -= 5;
				if (fadeTimer < 0)
					fadeTimer = 0;
				return;
			}

			if (consumePressed(16)) {
				// Text advances two entries per press. With 5 entries, scrollPos takes the values
				// 0, 2 and 4, and the next press closes the panel.
				if (scrollPos + 2 >= TextResources.nameStrings.length) {
					Unit.loaded = false;
					clearKeys();
					return;
				}
				scrollPos += 2;
			}
			return;
		}
		// Only one queued event runs per frame. Pending effects and draw commands also hold back
		// all input and state handling.
		if (processQueue())
			return;
		int i;
		if ((i = ActionEvent.effects.size()) > 0)
			return;
		if ((i = ActionEvent.drawCommands.size()) > 0)
			return;
		if (pauseFlag) {
			// A pause lasts 60 frames. Pressing the key while restartPending jumps progress to 50,
			// so about 10 frames remain.
			progress++;
			if (restartPending)
				if (consumePressed(16)) {
					progress = 50;
					restartPending = false;
				}
			if (progress >= 60) {
				pauseFlag = false;
				progress = 0;
			}
			return;
		}
		updateAnimations();
		Unit unit;

		if (pendingMessage != -1) {
			if (firstRun) {
				Unit.pendingUnit = null;
				String str;
				setTarget(0, lineHeight);
				// Message texts start at index 279 and are offset by pendingMessage.
				setTextPanel(str = TextResources.getResolvedString(279 + pendingMessage, true), screenWidth - 10, 0, 0, 2);
				Unit.loaded = true;
			}

			// Cleared even when firstRun is false, so the message is dropped rather than shown
			// later.
			pendingMessage = -1;
		}
		if (!enemyFlag || Unit.loaded) {
			return;
		}
		if (Unit.emptySlot == 0) {
			// Markers are checked from the highest stage down, so each frame advances at most one
			// step (2 to 5, 5 to 6, 6 to 7). Checking upward would let one frame cascade from 2
			// straight through to 7.
			if (ActionEvent.isDone(6)) {
				ActionEvent.markDone(7);
			}
			if (ActionEvent.isDone(5)) {
				ActionEvent.markDone(6);
			}
			if (ActionEvent.isDone(2)) {
				ActionEvent.markDone(5);
			}
			if (phase == 2) {
				runTurnStep();
				centerCamera(Unit.getActiveX(), Unit.getActiveY());
				return;
			} else {
				// Only active units with kind 0 and variant 0 are counted. If no such unit exists,
				// allActed stays true and the phase ends at once.
				boolean allActed = true;
				int unitCount = Unit.allUnits.size();
				for (int j = 0; j < unitCount; j++) {
					unit = (Unit) Unit.allUnits.elementAt(j);
					// Units already carrying flag 7 run their tile and trigger checks on every
					// frame this state is active, not just once.
					if (unit.kind == 0 && unit.active && unit.variant == 0)
						if (!unit.hasFlag((byte) 7))
							allActed = false;
						else {
							if (!isSpecialTile(unit.gridX, unit.gridY)) {
								if (unit.gridX == 13 && unit.gridY == 19) {
									showHint();
								}
								ActionEvent.checkTriggers(unit);
							} else {
								boolean claimed = ActionEvent.claimTile(unit.gridX, unit.gridY, true);
								if (!claimed)
									ActionEvent.checkTriggers(unit);
							}
							ActionEvent.markDone(2);
						}
				}

				if (allActed) {
					setState((byte) 13);
					ActionEvent.markDone(4);
					return;
				}

				boolean startMove = false;
				if (consumePressed(16)) {
					if (!canInteract) {
						setState((byte) 1);
					} else {
						Unit.selected = Unit.findUnitAt(Unit.player.gridX, Unit.player.gridY);
						startMove = true;
					}
				} else if (consumePressed(1024)) {
					setState((byte) 1);
				}

				else if (consumePressed(524288)) {
					if (canInteract) {
						Unit.selected = Unit.findUnitAt(Unit.player.gridX, Unit.player.gridY);
						changeState((byte) 17);
					}
				}

				else if (consumePressed(262144)) {
					selectNextUnit(true);
				}

				if (startMove && !Unit.selected.hasFlag((byte) 7)) {
					ActionEvent.markDone(1);
					playShadow(Unit.shadowImage, 0);
					queueShadow(Unit.shadowImage, Unit.player.gridX, Unit.player.gridY, Unit.selected.baseRange + 1, -1, Unit.selected.jobType, false);
					setState((byte) 10);
				}
			}
		} else if (Unit.emptySlot == 13) {
			endTurnPending();
			setState((byte) 0);
			if (phase == 0) {
				// filterMode and bonus advance only when phase 0 ends. Ending phase 0 clears
				// bonuses on every unit except variant 2, and ending phase 2 clears them on
				// variant 2 units only.
				filterMode++;
				bonus++;
				for (int k1 = 0; k1 < Unit.allUnits.size(); k1++) {
					unit = (Unit) Unit.allUnits.elementAt(k1);
					if (unit.variant != 2)
						Unit.clearUnitBonus(unit);
				}

			} else if (phase == 2) {
				for (int l1 = 0; l1 < Unit.allUnits.size(); l1++) {
					unit = (Unit) Unit.allUnits.elementAt(l1);
					if (unit.variant == 2)
						Unit.clearUnitBonus(unit);
				}

			}
			ActionEvent.queueValueText(1);
			return;
		} else if (Unit.emptySlot == 18) {
			if (consumePressed(1024) || consumePressed(16)) {
				Unit.selected.setHp(true);
				setState((byte) 0);
			} else if (consumePressed(1)) {
				scrollListUp();
			} else if (consumePressed(2)) {
				scrollListDown();
			}
		} else if (Unit.emptySlot == 1) {
			if (consumePressed(1024) || consumePressed(16)) {
				if (matchesMenuItem(29)) {
					setState((byte) 13);
					ActionEvent.markDone(4);
				} else if (matchesMenuItem(33)) {
					beginStage();
					setState((byte) 0);
					return;
				} else if (matchesMenuItem(2))
					changeState((byte) 23);
				else if (matchesMenuItem(1))
					changeState((byte) 22);
				else if (matchesMenuItem(3))
					changeState((byte) 18);
				else if (matchesMenuItem(22)) {
					setState((byte) 9);
					return;
				}
			} else if (consumePressed(2048)) {
				setState((byte) 0);
			} else if (consumePressed(1)) {
				scrollListUp();
			} else if (consumePressed(2))
				scrollListDown();
		} else if (Unit.emptySlot == 19) {
			ActionEvent.claimTile(Unit.selected.gridX, Unit.selected.gridY, false);
			if (!Unit.loaded) {
				Unit.selected.setFlag((byte) 7);
				setState((byte) 0);
			}
		} else if (Unit.emptySlot == 2) {
			if (consumePressed(1)) {
				scrollListUp();
				actionBlocked = false;
			} else if (consumePressed(2)) {
				scrollListDown();
				actionBlocked = false;
			} else if (consumePressed(16) || consumePressed(1024)) {
				if (matchesMenuItem(24) || matchesMenuItem(41))
					setState((byte) 3);
				else if (matchesMenuItem(23))
					setState((byte) 19);
				else if (matchesMenuItem(25)) {
					if (canInteract) {
						Unit.selected = Unit.findUnitAt(Unit.player.gridX, Unit.player.gridY);
						if (Unit.selected != null)
							changeState((byte) 17);
					}
				} else if (matchesMenuItem(26))
					setState((byte) 4);
				else if (matchesMenuItem(27)) {
					Unit.selected.setFlag((byte) 7);
					setState((byte) 0);
				}
			} else if (consumePressed(2048)) {
				if (Unit.hasCursor()) {
					Unit.moveSelectedTo(Unit.selected);
				}
				setState((byte) 10);
			}
		} else if (Unit.emptySlot == 3) {
			if (!busy) {
				if (consumePressed(1)) {
					scrollListUp();
					ensureSelectionVisible();
				} else if (consumePressed(2)) {
					scrollListDown();
					ensureSelectionVisible();
				} else if (consumePressed(2048)) {
					setState((byte) 2);
				} else if (consumePressed(1024) || consumePressed(16)) {
					unit = Unit.selected;
					if (Unit.promoteSkill((byte[]) itemList.elementAt(selectedIndex), unit)) {
						if (unit.changeJob()) {
							actors = findPath2(unit, true);
							applyToTargets(Unit.selected, actors);
							setState((byte) 0);
						} else {
							setState((byte) 12);
						}
					}
				}
			}
			updateScroll();
		} else if (Unit.emptySlot == 17) {
			if (consumePressed(2048)) {
				setState((byte) 3);
				return;
			}
			if (consumePressed(1024) || consumePressed(16)) {
			}
		} else if (Unit.emptySlot == 4) {
			if (consumePressed(1)) {
				scrollListUp();
				actionBlocked = false;
			} else if (consumePressed(2)) {
				scrollListDown();
				actionBlocked = false;
			} else if (consumePressed(2048)) {
				setState((byte) 2);
			} else if (consumePressed(1024) || consumePressed(16)) {
				if (matchesMenuItem(17)) {
					itemList.removeAllElements();
					for (int i2 = 0; i2 < Unit.selected.items.size(); i2++) {
						byte entry[] = (byte[]) Unit.selected.items.elementAt(i2);
						if (Unit.selected.isAttackSkill(entry[0])) {
							itemList.addElement(entry);
						}
					}

					for (int j2 = 0; j2 < Unit.selected.skills.size(); j2++) {
						byte skill[];
						// Entries 51 to 53 need level 7 and the matching job skill. All other
						// entries only need to be attack skills.
						if ((skill = (byte[]) Unit.selected.skills.elementAt(j2))[0] >= 51 && skill[0] <= 53) {
							if (Unit.selected.level >= 7 && Unit.selected.hasJobSkill(skill[0])) {
								itemList.addElement(skill);
							}
						} else if (Unit.selected.isAttackSkill(skill[0])) {
							itemList.addElement(skill);
						}
					}

					new StringBuffer().append("ST_MENU_GOODS=").append(itemList.size()).toString();
					if (itemList.size() <= 0) {
						actionBlocked = true;
						setTextPanel(TextResources.getString(106), screenWidth - 18, -1, -1, 2);
					} else {
						setState((byte) 5);
					}
				} else if (matchesMenuItem(31)) {
					setState((byte) 20);
				} else if (matchesMenuItem(30)) {
					if (Unit.selected.items.size() > 0) {
						setState((byte) 6);
					} else {
						actionBlocked = true;
						setTextPanel(TextResources.getString(111), screenWidth - 18, -1, -1, 2);
					}
				} else if (matchesMenuItem(32)) {
					if ((Unit.selected.items.size() + Unit.selected.skills.size()) > 0) {
						setState((byte) 8);
					} else {
						actionBlocked = true;
						setTextPanel(TextResources.getString(106), screenWidth - 18, -1, -1, 2);
					}
				}
			}

		} else if (Unit.emptySlot == 8) {
			if (!busy) {
				if (consumePressed(1)) {
					scrollListUp();
					ensureSelectionVisible();
				} else if (consumePressed(2)) {
					scrollListDown();
					ensureSelectionVisible();
				} else if (consumePressed(2048)) {
					setState((byte) 4);
				} else if (consumePressed(1024) || consumePressed(16)) {
					// Remembers the entry so that the confirmation in state 9 can discard it after
					// itemList has been rebuilt.
					pendingIndex = selectedIndex;
					setState((byte) 9);
				}
			}
			updateScroll();
		} else if (Unit.emptySlot == 7) {
			if (!busy) {
				if (consumePressed(1)) {
					scrollListUp();
					ensureSelectionVisible();
				} else if (consumePressed(2)) {
					scrollListDown();
					ensureSelectionVisible();
				} else if (consumePressed(2048)) {
					setState((byte) 4);
				} else if (consumePressed(1024) || consumePressed(16)) {
					Unit receiver = Unit.selected.parent;
					if (receiver == null) {
						return;
					}
					if (itemList != null && itemList.size() > 0) {
						// Codes below 41 go to the receiver's items and the rest to its skills.
						// Each of those lists holds at most 3 entries, and a full list shows a
						// message while the turn is kept.
						if (getPageCode(selectedIndex) < 41) {
							if (receiver.items.size() >= 3) {
								ActionEvent.queueMessage(6, TextResources.getString(57), 2, 0, 16776960, 16776960);
								return;
							}
							byte entry[] = (byte[]) itemList.elementAt(selectedIndex);
							Unit.selected.removeSkillEntry(entry);
							receiver.addSkillEntry(entry);
							Unit.selected.setFlag((byte) 7);
							setState((byte) 0);
							Unit.setSelectedUnit(Unit.selected);
						} else {
							if (receiver.skills.size() >= 3) {
								ActionEvent.queueMessage(6, TextResources.getString(57), 2, 0, 16776960, 16776960);
								return;
							}
							byte entry[] = (byte[]) itemList.elementAt(selectedIndex);
							Unit.selected.removeSkillEntry(entry);
							receiver.addPassiveEntry(entry);
							Unit.selected.setFlag((byte) 7);
							setState((byte) 0);
							Unit.setSelectedUnit(Unit.selected);
						}
					}
				}
			}
			updateScroll();
		} else if (Unit.emptySlot == 5) {
			if (!busy) {
				if (consumePressed(1)) {
					scrollListUp();
					ensureSelectionVisible();
				} else if (consumePressed(2)) {
					scrollListDown();
					ensureSelectionVisible();
				} else if (consumePressed(2048)) {
					setState((byte) 4);
				} else if (consumePressed(1024) || consumePressed(16)) {
					if (Unit.selected.useSkill((byte[]) itemList.elementAt(selectedIndex))) {
						Unit.selected.setFlag((byte) 7);
						setState((byte) 0);
					}
				}
			}
			updateScroll();
		} else if (Unit.emptySlot == 6) {
			if (!busy) {
				if (consumePressed(1)) {
					scrollListUp();
					ensureSelectionVisible();
				} else if (consumePressed(2)) {
					scrollListDown();
					ensureSelectionVisible();
				} else if (consumePressed(2048)) {
					setState((byte) 4);
				} else if (consumePressed(1024) || consumePressed(16)) {
					if (Unit.promoteSkill((byte[]) itemList.elementAt(selectedIndex), Unit.selected)) {
						Unit.selected.setFlag((byte) 7);
						setState((byte) 0);
					}
				}
			}
			updateScroll();
		} else if (Unit.emptySlot == 9) {
			if (consumePressed(1)) {
				scrollListUp();
			} else if (consumePressed(2)) {
				scrollListDown();
			} else if (consumePressed(2048)) {
				setState(Unit.lastSlot);
			} else if (consumePressed(1024) || consumePressed(16)) {
				if (matchesMenuItem(7)) {
					setState(Unit.lastSlot);
					return;
				}
				// The confirmation dialog reads lastSlot to decide what it is confirming. Slot 1
				// restarts the game and slot 8 discards the entry chosen in state 8.
				if (Unit.lastSlot == 1) {
					resetGame();
					changeState((byte) 24);
					return;
				}
				if (Unit.lastSlot == 8) {
					Unit.selected.removeSkillEntry((byte[]) itemList.elementAt(pendingIndex));
					setState((byte) 4);
				}
				return;
			}
		} else if (Unit.emptySlot == 10) {
			ActionEvent.markDone(3);
			if (consumePressed(16) || consumePressed(1024)) {
				Unit mover = Unit.selected;
				// Units with a nonzero variant cannot move. Confirming the unit's own tile skips
				// the path and goes straight to the action menu.
				if (mover.variant != 0) {
					playShadow(Unit.shadowImage, 0);
					setState((byte) 0);
					return;
				}
				byte cursorGridX = Unit.player.gridX;
				byte cursorGridY = Unit.player.gridY;
				if (mover.gridX == cursorGridX && mover.gridY == cursorGridY) {
					Unit.clearCursor();
					setState((byte) 2);
				} else if (isTileReachable(cursorGridX, cursorGridY)) {
					Unit.setGridPosition(Unit.player, cursorGridX, cursorGridY);
					Unit.setCursor(Unit.selected.gridX, Unit.selected.gridY);
					pathCells = findPath(Unit.selected.gridX, Unit.selected.gridY, cursorGridX, cursorGridY);
					setState((byte) 11);
				}
			} else if (consumePressed(2048)) {
				setState((byte) 0);
				Unit.setSelectedUnit(Unit.selected);
			}
		} else if (Unit.emptySlot == 11) {
			boolean arrived = stepAlongPath(Unit.selected, pathCells);
			boolean settled = slideUnit(Unit.selected, Unit.selected.gridX, Unit.selected.gridY);
			// The action menu opens only after the path is finished and the sprite has settled on
			// its tile.
			if (arrived && settled) {
				setState((byte) 2);
			}
		} else if (Unit.emptySlot == 14) {
			if (screenHeight > 150) {
				ActionEvent.markDone(8);
			}
			if (consumePressed(1024) || consumePressed(16)) {
				if (hasItem) {
					changeState((byte) 19);
					resetCamera();
				} else {
					setState((byte) 0);
				}
				finishAttack(false, Unit.selected, Unit.selected.parent);
			} else if (consumePressed(2048)) {
				setState((byte) 12);
			}
			// Slides the panel in from a negative offset by a quarter of the screen width per
			// frame, so a full-width offset takes four frames. The return also skips the camera
			// update at the end.
			itemOffset += screenWidth >> 2;
			if (itemOffset > 0)
				itemOffset = 0;
			return;
		} else if (Unit.emptySlot == 12) {
			int count;
			if ((count = actors.size()) > 1 && Unit.selected.jobType != 1 && Unit.selected.jobType != 4) {
				ActionEvent.markDone(9);
			}
			unit = Unit.selected;
			// The attacker and the current target are linked both ways on every frame, before any
			// key is read. Cycling the target therefore relinks them on the next frame.
			Unit picked = (Unit) actors.elementAt(targetIndex);
			unit.parent = picked;
			Unit helped = picked;
			picked.parent = Unit.selected;
			Unit.setSelectedUnit(Unit.selected.parent);
			if (consumePressed(2) || consumePressed(8)) {
				// Adding count before the modulo keeps the step back non-negative. With count 3
				// and index 0, moving back gives (0 + 3 - 1) % 3 = 2.
				targetIndex = (byte) ((targetIndex + count + 1) % (count));
			} else if (consumePressed(4) || consumePressed(1)) {
				targetIndex = (byte) ((targetIndex + count - 1) % (count));
			} else if (consumePressed(1024) || consumePressed(16)) {
				if (Unit.selected != null && Unit.selected.getWeaponSlot() == 2) {
					switch (Unit.selected.weaponId) {
					case 36:
					case 37:
						setState((byte) 0);
						finishAttack(false, Unit.selected, Unit.selected.parent);
						return;
					case 38:
						finishAttack(false, Unit.selected, Unit.selected.parent);
						helped.bonusB = 10;
						helped.attack += helped.bonusB;
						ActionEvent.queueMessage(6, new StringBuffer().append(helped.name).append(TextResources.getString(83)).toString(), 2, 0,
								16777215, 16776960);
						setState((byte) 0);
						return;
					case 39:
						setState((byte) 15);
						return;
					case 40:
						setState((byte) 16);
						break;
					default:
						break;
					}
					return;
				} else if (Unit.selected.isSiegeEquipped()) {
					actors = findAdjacentUnits(Unit.selected, Unit.selected.parent.gridX, Unit.selected.parent.gridY);
					applyToTargets(Unit.selected, actors);
					setState((byte) 0);
					return;
				} else {
					setState((byte) 14);
					return;
				}
			} else if (consumePressed(2048)) {
				Unit.setSelectedUnit(Unit.selected);
				setState((byte) 3);
			}
		} else if (Unit.emptySlot == 20) {
			int count = actors.size();
			unit = Unit.selected;
			Unit picked = (Unit) actors.elementAt(targetIndex);
			unit.parent = picked;
			picked.parent = Unit.selected;
			Unit.setSelectedUnit(Unit.selected.parent);
			if (consumePressed(2) || consumePressed(8)) {
				targetIndex = (byte) ((targetIndex + count + 1) % (count));
			} else if (consumePressed(4) || consumePressed(1)) {
				targetIndex = (byte) ((targetIndex + count - 1) % (count));
			} else if (consumePressed(1024) || consumePressed(16)) {
				setState((byte) 7);
				return;
			} else if (consumePressed(2048)) {
				Unit.setSelectedUnit(Unit.selected);
				setState((byte) 4);
			}
		} else if (Unit.emptySlot == 16) {
			if (consumePressed(2048)) {
				setState((byte) 12);
				return;
			}
			if (consumePressed(1024) || consumePressed(16))
				if (isUnitWalkable(Unit.player.gridX, Unit.player.gridY)) {
					finishAttack(false, Unit.selected, Unit.selected.parent);
					setUnitPosition(Unit.selected.parent.typeId, Unit.player.gridX, Unit.player.gridY);
					Unit.focusOn(Unit.selected.parent.gridX, Unit.selected.parent.gridY);
					setState((byte) 0);
				} else {
					ActionEvent.queueMessage(6, TextResources.getString(84), 2, 0, 16776960, 16776960);
				}
		} else if (Unit.emptySlot == 15) {
			if (!busy) {
				if (consumePressed(1)) {
					scrollListUp();
					ensureSelectionVisible();
				} else if (consumePressed(2)) {
					scrollListDown();
					ensureSelectionVisible();
				} else if (consumePressed(2048)) {
					setState((byte) 12);
				} else if (consumePressed(1024) || consumePressed(16)) {
					finishAttack(false, Unit.selected, Unit.selected.parent);
					byte entry[] = (byte[]) itemList.elementAt(selectedIndex);
					// The chosen entry's second byte is reset to its base cost.
					entry[1] = (byte) Unit.getBaseCost(entry[0]);
					// Entry names start at text index 166 and are offset by the entry code.
					ActionEvent.queueMessage(6, new StringBuffer().append(TextResources.getString(entry[0] + 166)).append("\n")
							.append(TextResources.getString(85)).toString(), 2, 0, 16776960, 16777215);
					setState((byte) 0);
				}
			}
			updateScroll();
		}
		if (needsRedraw) {
			moveCursor();
		}
		// Reached only when no state returned early. This keeps the cursor selection and the
		// camera following the active unit.
		selectUnitAtCursor();
		centerCamera(Unit.getActiveX(), Unit.getActiveY());
	}

}
