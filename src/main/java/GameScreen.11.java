import com.nokia.mid.ui.FullCanvas;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameScreen extends FullCanvas implements Runnable, CommandListener {
    public static short screenWidth;
    public static short screenHeight;
    public static short centerX;
    public static short baseY;
    static Image backgroundImage;
    static Image backgroundImage2;
    static Image[] bannerImages3;
    static Image[] iconImages2;
    static Image[] portraitImages;
    static Image cursorImage;
    static Image arrowStrip;
    static Image[] frameImages;
    static Image overlayImage;
    static Image battleBackground;
    static Image[] effectSprites;
    static Image[] tabImages;
    static Image[] addhpImages;
    public static final byte[][] dataTableB;
    public static final byte[][] dataTableC;
    static Image digitImage;
    static Image cornerImage;
    static Image[] titleImages;
    static Image[] iconImages;
    static Image[] buttonImages;
    static Image[] activeBodyImages;
    static Image[] bannerImages;
    static Image[] barImages;
    static Image[] bannerImages2;
    static Image[] arrowImages;
    /**
     * Indexed by unit.jobType, so jobType must stay below 13 for these two arrays.
     */
    public Image[] attack1Images = new Image[13];
    public Image[] armorImages = new Image[13];
    public static int animTick;
    public static String[] cheatCodes;
    public static Font font;
    public static final int lineHeight;
    public static byte currentState;
    public static int shakeTicks;
    public static boolean blinkOn;
    public static int originX;
    public static int originY;
    public static boolean shakeBattleImage;
    public static int panelOffsetY;
    public static int panelOffsetX;
    public static final byte[] charMap;
    public static boolean shaking;
    /**
     * Each draw method compares one of these with the matching CheckTable.gateValues entry and
     * draws nothing when they differ.
     */
    public static int integrityKey0 = 56637;
    public static int integrityKey1 = 19415;
    public static int integrityKey2 = 37781;
    public static int integrityKey3 = 8548;
    public static int integrityKey4 = 36475;
    public static int integrityKey5 = 50282;
    public static int integrityKey6 = 55305;
    public static int integrityKey7 = 13990;

    /**
     * @category Paint card sprites
     * @description Draws the character sprites on a status card.
     *              Returns early unless its integrity key matches.
     */

    public final void drawCardSprites(Graphics g, int cx, int cy, int slot,
                                  Unit unit, boolean isOut) {
        if (integrityKey4 != CheckTable.gateValues[4]) return;
        if (!unit.active)      return;

        int anchor   = 0;
        Image charImg  = null;
        Image itemImg  = null;
        Image horseImg = null;
        int type   = Unit.getJobCategory(unit);
        int px     = 0;
        int py     = 0;
        // dataTableC and unit.icon hold x,y pairs per slot: slot 2 reads indices 4 and 5.
        int horseX = dataTableC[type][slot << 1];
        int horseY = cy - 37 + 13 + dataTableC[type][(slot << 1) + 1];
        if (unit.sprite != null) {
            itemImg = frameImages[unit.sprite[slot]];
            px      = unit.icon[slot << 1];
            py      = cy - 37 + unit.icon[(slot << 1) + 1];
        }
        if (unit.variant != 2) {
            // Anchor 36 is BOTTOM|LEFT, so the sprites hang from their given point.
            anchor = 36;
            horseX += cx;
            px     += cx;
            if (!isOut) {
                charImg  = bannerImages[unit.visualType];
                horseImg = arrowImages[unit.jobType];
            } else {
                charImg = activeBodyImages[unit.visualType];
                switch (slot) {
                    case 0:
                        horseImg = barImages[unit.jobType];
                        break;
                    case 1:
                        horseImg = bannerImages2[unit.jobType];
                        break;
                    case 2:
                        horseImg = attack1Images[unit.jobType];
                        break;
                    case 3:
                        horseImg = armorImages[unit.jobType];
                        break;
                    default:
                        horseImg = barImages[unit.jobType];
                        break;
                }
            }
        }
        g.drawImage(charImg, horseX, horseY, anchor);
        g.drawImage(horseImg, cx,     cy,     anchor);
        if (unit.sprite == null) return;
        if (unit.variant == 2) {
            // 0x18 anchors at TOP|RIGHT and 0x14 at TOP|LEFT, mirroring the item sprite by
            // variant.
            g.drawImage(itemImg, px, py, 0x18);
        } else {
            g.drawImage(itemImg, px, py, 0x14);
        }
    }

    /**
     * @category Paint characters on map
     * @description Draws all active map units with appropriate
     *              animation states (selected, moving, idle).
     */

    public final void drawUnits(Graphics g) {
        if (integrityKey1 != CheckTable.gateValues[1]) return;
        Unit unit   = null;
        if (Unit.unitSlots == null) return;
        int len = Unit.unitSlots.length;
        int x   = 0;
        int y   = 0;
        for (int i = 0; i < len; i++) {
            if ((unit = Unit.unitSlots[i]) == null) continue;
            if (unit.kind != 0) continue;
            if (unit.variant == 2) {
                // Variant 2 units sit 24 pixels further right than other units on the same tile.
                x = originX + unit.pixelX + 24;
                y = originY + unit.pixelY + 24;
            } else {
                x = originX + unit.pixelX;
                y = originY + unit.pixelY + 24;
            }
            if (ActionEvent.inputLocked) {
                if (unit.typeId == ActionEvent.targetUnit.typeId) {
                    if (ActionEvent.busy) {
                        int offsetX  = 0;
                        int offsetY  = 0;
                        // Before the action is shown, the target is nudged 6 pixels toward the
                        // attacker side and 4 up, and its statusCode is set to 2.
                        if (ActionEvent.wasShown) {
                            offsetX = randomInt() % 2;
                        } else {
                            offsetX = ActionEvent.facesLeft ? 6 : -6;
                            offsetY = -4;
                            unit.statusCode = 2;
                        }
                        // Graphics translation is cumulative, so it is reversed right after
                        // painting or every later unit would be drawn offset.
                        g.translate(offsetX, offsetY);
                        paintUnit(g, x, y, unit.statusCode, unit, false);
                        g.translate(-offsetX, -offsetY);
                    } else {
                        paintUnit(g, x, y, unit.statusCode, unit, false);
                    }
                    if (unit.typeId == Unit.selected.typeId) {
                        Unit.selected.setFlag((byte) 7);
                    }
                    continue;
                }
                if (unit.typeId == ActionEvent.actingUnit.typeId) {
                    paintUnit(g, x, y, unit.statusCode, unit, false);
                    if (ActionEvent.suppressHud) {
                        int hx  = originX + ActionEvent.actingUnit.pixelX;
                        int hy  = originY + ActionEvent.actingUnit.pixelY
                                  + 24 - 37 + 10;
                        int ind = ActionEvent.pendingTicks;
                        if (ind == 1 || ind == 2) {
                            g.drawImage(effectSprites[1], hx, hy, 36);
                        } else {
                            g.drawImage(effectSprites[0], hx, hy, 36);
                        }
                    }
                    if (unit.typeId == Unit.selected.typeId) {
                        Unit.selected.setFlag((byte) 7);
                    }
                    continue;
                }
            }
            // Units with flag 7 always use state 0; others alternate between 0 and 1 with blinkOn.
            if (unit.hasFlag((byte) 7)) {
                paintUnit(g, x, y, 0, unit, true);
            } else if (blinkOn) {
                paintUnit(g, x, y, 0, unit, true);
            } else {
                paintUnit(g, x, y, 1, unit, true);
            }
        }
    }

    /**
     * @category Paint message screen
     * @description Clears the screen and draws message 20
     *              from TextResources.
     */

    public final void drawMessage(Graphics g) {
        if (integrityKey5 != CheckTable.gateValues[5]) return;
        clearScreen(g);
        g.setColor(0x00FFFFFF);
        // Anchor 36 is BOTTOM|LEFT, so the message sits on the bottom screen edge.
        g.drawString(TextResources.getString(20), 0, screenHeight, 36);
    }

    /**
     * @category Battle stats display
     * @description Draws the stats panel of a unit against its
     *              opponent during combat.
     */

    public final void drawBattleStats(Graphics g, int cardX, int cardY,
                                  int cw, int ch,
                                  Unit atkUnit, Unit defUnit) {
        if (integrityKey4 != CheckTable.gateValues[4]) return;
        // A negative cardY is clamped so the top panel never starts above the screen.
        if (cardY < 0) cardY = 0;
        drawBeveledBox(g, cardX, cardY, cw, ch);
        int spd       = 0;
        int al        = 0;
        int atk       = 0;
        int defWType  = defUnit.getWeaponSlot();
        if (atkUnit.variant == 2) {
            drawPanel2(g, cardX, cardY, cw, ch, 0);
        } else {
            drawPanel2(g, cardX, cardY, cw, ch, 1);
        }
        int spdDelta  = Unit.getHitDifference(atkUnit, defUnit);
        // The defender's weapon slot decides which attacker value is shown second; slot 2 shows
        // zero.
        switch (defWType) {
            case 0:
            case 1:
                atk = Unit.getArmorValue(atkUnit);
                break;
            case 2:
                atk = 0;
                break;
            default:
                atk = Unit.getDodgeValue(atkUnit);
                break;
        }
        spd = Unit.getHitChance(atkUnit);
        switch (atkUnit.getWeaponSlot()) {
            case 0:
            case 1:
                al = Unit.getAttackPower(atkUnit, false);
                break;
            case 2:
                al = 0;
                break;
            default:
                al = Unit.getDefensePower(atkUnit, false);
                break;
        }
        g.setColor(0x00FFFFFF);
        int x  = cardX + cornerImage.getWidth();
        int ix = cardY + 4;
        drawHealthBar(g, x, ix, 1, 1, atkUnit);
        // Despite its name, y is the horizontal cursor for the row; each stat takes an 11-pixel
        // icon, the number, then a 3-pixel gap.
        int y = cardX + cornerImage.getWidth();
        // Shift binds looser than minus, so this is ((ch - 2) >> 1) - 4; with ch = 40 that is 19 -
        // 4 = 15, putting the row 19 pixels below cardY.
        int dy = ix + ((ch - 2 >> 1) - 4);
        drawTile(g, y, dy, charMap[24]);
        y += 11;
        String textW = String.valueOf(al);
        drawNumber(g, y, dy + 2, textW);
        y += textWidth(textW) + 3;
        drawTile(g, y, dy, charMap[25]);
        y += 11;
        textW = String.valueOf(atk);
        drawNumber(g, y, dy + 2, textW);
        y += textWidth(textW) + 3;
        drawTile(g, y, dy, charMap[26]);
        y += 11;
        textW = String.valueOf(spdDelta);
        drawNumber(g, y, dy + 2, textW);
        y += textWidth(textW) + 3;
        drawTile(g, y, dy, charMap[27]);
        y += 11;
        textW = String.valueOf(spd);
        drawNumber(g, y, dy + 2, textW);
    }

    /**
     * @category Info rows panel
     * @description Draws a panel with the unit's name, bar and
     *              the given text rows.
     */

    public final void drawInfoRows(Graphics g, int cardX, int cardY,
                               int cw, int ch,
                               Unit unit, String[] lines) {
        if (integrityKey6 != CheckTable.gateValues[6]) return;
        if (lines == null || unit == null) return;
        // Resets the clip to the whole screen so a clip left by earlier painting cannot cut the
        // panel.
        g.setClip(0, 0, screenWidth, screenHeight);
        int i  = 0;
        int x  = cardX + cornerImage.getWidth();
        int y  = cardY + 4;
        if (unit.variant == 2) {
            drawPanel2(g, cardX, cardY, cw, ch, 0);
        } else {
            drawPanel2(g, cardX, cardY, cw, ch, 1);
        }
        g.setColor(0x00FFFFFF);
        drawNumber(g, x, y, unit.name);
        drawHealthBar(g, x, y, 1, 1, unit);
        y += ((ch - 2 >> 1) - 4);
        x  = cardX + cornerImage.getWidth();
        for (i = 0; i < lines.length; i++) {
            // Row i uses tile charMap[24 + i], so lines must not run past the end of charMap.
            drawTile(g, x, y, charMap[24 + i]);
            x += 11;
            drawNumber(g, x, y + 2, lines[i]);
            x += textWidth(lines[i]) + 3;
        }
    }

    /**
     * @category Unit info panel
     * @description Draws a unit's name, level and bar inside a panel.
     */

    public final void drawUnitInfo(Graphics g, int x, int y, int w, int h,
                               Unit unit) {
        if (integrityKey7 != CheckTable.gateValues[7]) return;
        int lvX   = 0;
        int lvY   = 0;
        int hpX   = 0;
        int hpY   = 0;
        if (unit.variant == 2) {
            drawPanel2(g, x, y, w, h, 0);
        } else {
            drawPanel2(g, x, y, w, h, 1);
        }
        x += cornerImage.getWidth();
        y += 2;
        g.setColor(0x00FFFFFF);
        g.drawString(unit.name, x, y, 0);
        lvX = x + (font.stringWidth(unit.name) + 10);
        lvY = y;
        drawIcon(g, lvX, lvY, 0);
        lvX += 14;
        lvY += 2;
        // Level is stored from zero and shown from one.
        drawNumber(g, lvX, lvY, String.valueOf(unit.level + 1));
        hpX = x;
        // y already carries +2, so the bar top lands h - 12 below the panel top: 28 pixels for h =
        // 40.
        hpY = y - 2 + h - 2 - 4 - 6;
        drawHealthBar(g, hpX, hpY, 1, 1, unit);
    }

    /**
     * @category HP bar
     * @description Draws a unit's bar with its current and maximum value.
     */

    public final void drawHealthBar(Graphics g, int x, int y, int fw, int fh,
                                Unit unit) {
        if (integrityKey0 != CheckTable.gateValues[0]) return;
        drawTile(g, x, y, charMap[1]);
        x += 11;
        y += 4;
        g.setColor(0x00780101);
        // The dark rectangle is 2 pixels wider and taller than the bar and starts 1 pixel up-left,
        // giving a 1-pixel border; fh must not be zero.
        g.fillRect(x - 1, y - 1, (unit.maxAmmo * fw / fh) + 2, 6);
        g.setColor(0x00234779);
        // Width is maxAmmo * fw / fh, multiplied before dividing: maxAmmo 30 with fw 1, fh 2 gives
        // 15 pixels, 17 with the border.
        g.fillRect(x, y, unit.maxAmmo * fw / fh, 4);
        if (fh == 1) {
            g.setColor(0x00ED1C24);
        } else {
            g.setColor(0x00FF7139);
        }
        g.fillRect(x, y, unit.ammo * fw / fh, 4);
        // The value text starts past the border and back at the icon's top row.
        x += (unit.maxAmmo * fw / fh) + 2;
        y -= 4;
        g.setColor(0x00FFFFFF);
        drawNumber(g, x, y,
            (new StringBuffer()).append(unit.ammo).append("/")
            .append(unit.maxAmmo).toString());
    }

    /**
     * @category Panel
     * @description Fills a panel with a two-tone top band; without a
     *              battle background a 9-pixel strip is added at the bottom.
     */

    public final void drawPanel(Graphics g, int x, int y, int w, int h,
                             int topBandHeight) {
        if (integrityKey0 != CheckTable.gateValues[0]) return;
        g.setColor(0x0088D7FF);
        // Fill order matters: the lighter band covers twice topBandHeight, then the darker band
        // overwrites its top half, leaving two stripes of equal height.
        g.fillRect(x, y, w, h);
        g.setColor(0x0088C2FF);
        g.fillRect(x, y, w, topBandHeight * 2);
        g.setColor(0x0065A9F8);
        g.fillRect(x, y, w, topBandHeight);
        // The green 9-pixel strip at the bottom is drawn only when no battle background will cover
        // it.
        if (battleBackground == null) {
            g.setColor(0x008DAC59);
            g.fillRect(x, (y + h) - 9, w, 9);
        }
    }

    /**
     * @category Menu frame
     * @description Draws a panel with an 8-pixel top band.
     */

    public final void drawFramedPanel(Graphics g, int x, int y, int w, int h) {
        if (integrityKey5 != CheckTable.gateValues[5]) return;
        drawPanel(g, x, y, w, h, 8);
    }

    /**
     * @category Battle scene
     * @description Draws the first queued action: stat panels,
     *              background, both units and running effects.
     */

    public final void drawBattleScene(Graphics g) {
        if (integrityKey2 != CheckTable.gateValues[2]) return;
        if (ActionEvent.queue.size() == 0) return;
        // The queue head is only peeked, not removed; its units are copied into the ActionEvent
        // statics so drawUnits and the effect handlers see the same actor and target.
        ActionEvent event = (ActionEvent) ActionEvent.queue.firstElement();
        ActionEvent.actingUnit = event.actor;
        ActionEvent.targetUnit = event.target;
        ActionEvent.wasShown = event.shown;
        Unit actor  = event.actor;
        Unit target = event.target;
        clearScreen(g);
        int boxHeight = 57;
        // Taller screens get 20 more pixels of box: 57 becomes 77 when screenHeight exceeds 240.
        if (screenHeight > 240) {
            boxHeight += 20;
        }
        int baseLine = ActionEvent.groundY + 3;
        int shakeY   = 0;
        int bgX      = 0;
        if (battleBackground != null && screenWidth > battleBackground.getWidth()) {
            // Centres a narrow background: screenWidth 240 with a 176-pixel image gives bgX 32,
            // and the frame panel is inset by that on both sides.
            bgX = screenWidth - battleBackground.getWidth() >> 1;
        }
        if (shaking) {
            // shaking ends on the frame where shakeTicks reaches zero, so a value of n shakes for
            // n frames.
            shakeTicks--;
            if (shakeTicks == 0) {
                shaking = false;
            }
            shakeY = randomInt() % 4;
        }
        // Shake is applied only to the frame panel, stat panels and background; it is undone
        // before the units are drawn, so units do not jitter with the ground.
        g.translate(0, shakeY);
        drawFramedPanel(g, bgX, baseLine - boxHeight, screenWidth - bgX * 2, boxHeight);
        if (!Unit.showBattleText) {
            // Which unit's stats go on top depends on the actor's variant; each drawBattleStats
            // call shows its first unit's values.
            if (ActionEvent.actingUnit.variant == 2) {
                g.translate(-panelOffsetX, -panelOffsetY);
                drawBattleStats(g, 0, baseLine - boxHeight - 40, screenWidth, 40,
                        ActionEvent.targetUnit, ActionEvent.actingUnit);
                g.translate(panelOffsetX, panelOffsetY);
                // The two translations net to +offset: the first undoes the upward shift used for
                // the top panel, the second pushes the bottom panel down by the same amount.
                g.translate(panelOffsetX, panelOffsetY);
                drawBattleStats(g, 0, baseLine, screenWidth, 40,
                        ActionEvent.actingUnit, ActionEvent.targetUnit);
                g.translate(-panelOffsetX, -panelOffsetY);
            } else {
                g.translate(-panelOffsetX, -panelOffsetY);
                drawBattleStats(g, 0, baseLine - boxHeight - 40, screenWidth, 40,
                        ActionEvent.actingUnit, ActionEvent.targetUnit);
                g.translate(panelOffsetX, panelOffsetY);
                g.translate(panelOffsetX, panelOffsetY);
                drawBattleStats(g, 0, baseLine, screenWidth, 40,
                        ActionEvent.targetUnit, ActionEvent.actingUnit);
                g.translate(-panelOffsetX, -panelOffsetY);
            }
        }
        if (battleBackground != null) {
            if (shakeBattleImage) {
                int jitter = randomInt() % 2;
                g.translate(0, jitter);
                g.drawImage(battleBackground, centerX, baseLine, 33);
                g.translate(0, -jitter);
            } else {
                g.drawImage(battleBackground, centerX, baseLine, 33);
            }
        }
        g.translate(0, -shakeY);
        // statusCode -1 replaces that unit with overlayImage at groundY.
        if (target.statusCode != -1) {
            if (ActionEvent.busy) {
                int offsetX;
                int offsetY = 0;
                if (event.shown) {
                    offsetX = randomInt() % 2;
                } else {
                    offsetX = ActionEvent.facesLeft ? 6 : -6;
                    offsetY = -4;
                    target.statusCode = 2;
                }
                g.translate(offsetX, offsetY);
                paintUnit(g, target.pixelX, target.pixelY, target.statusCode, target, false);
                g.translate(-offsetX, -offsetY);
            } else {
                paintUnit(g, target.pixelX, target.pixelY, target.statusCode, target, false);
            }
        } else {
            g.drawImage(overlayImage, centerX, ActionEvent.groundY, 33);
        }
        if (actor.statusCode != -1) {
            paintUnit(g, actor.pixelX, actor.pixelY, actor.statusCode, actor, false);
            if (ActionEvent.suppressHud) {
                int hudX;
                if (!ActionEvent.facesLeft) {
                    hudX = ActionEvent.actingUnit.pixelX - 24;
                } else {
                    hudX = ActionEvent.actingUnit.pixelX;
                }
                // Phases 1 and 2 pick the second effect sprite, every other phase the first.
                if (event.phase != 1 && event.phase != 2) {
                    g.drawImage(effectSprites[0], hudX, ActionEvent.actingUnit.pixelY - 37 + 10, 36);
                } else {
                    g.drawImage(effectSprites[1], hudX, ActionEvent.actingUnit.pixelY - 37 + 10, 36);
                }
            }
        } else {
            g.drawImage(overlayImage, centerX, ActionEvent.groundY, 33);
        }
        if (Unit.showBattleText) {
            drawBattleText(g, 0, baseLine + 6 + 2 * lineHeight, false);
        }
        // Effects and popup are painted last so they sit above both units.
        drawEffects(g);
        drawPopup(g);
    }

    /**
     * @category Battle effects
     * @description Routes drawing to the correct effect type for each
     *              entry in ActionEvent.effects.
     */

    public final void drawEffects(Graphics g) {
        if (integrityKey2 != CheckTable.gateValues[2]) return;
        short[] effect = null;
        int type = 0;
        int size = ActionEvent.effects.size();
        // An empty list is the only place effectsPending is cleared.
        if (size <= 0) {
            ActionEvent.effectsPending = false;
            return;
        }
        clearKeys();
        // Iterate from the end because handlers remove their own entry with removeElement while
        // the loop runs; walking backwards keeps the indices still to be visited valid after a
        // removal.
        for (int i = size - 1; i >= 0; i--) {
            effect = (short[]) ActionEvent.effects.elementAt(i);
            type   = effect[0];
            // Types 0 and 1 share the hit effect and 2 and 11 the spark effect; any other type is
            // skipped and stays in the list.
            switch (type) {
                case 0:
                    drawHitEffect(g, effect);
                    break;
                default:
                    break;
                case 11:
                case 2:
                    drawSparkEffect(g, effect);
                    break;
                case 3:
                    drawImpactEffect(g, effect);
                    break;
                case 4:
                    drawHitSparks(g, effect);
                    break;
                case 5:
                    drawArrowShot(g, effect);
                    break;
                case 6:
                    drawArrowVolley(g, effect);
                    break;
                case 7:
                    drawSpikeRow(g, effect);
                    break;
                case 8:
                    drawSpikeRows(g, effect);
                    break;
                case 9:
                    clearFrame(g, effect);
                    break;
                case 10:
                    drawHitMarker(g, effect, ActionEvent.effects);
                    break;
                case 1:
                    drawHitEffect(g, effect);
                    break;
                case 12:
                    startIntro(g, effect);
                    break;
            }
        }
    }

    /**
     * @category Hit effect
     * @description Draws a hit burst on the target tile.
     */

    public final void drawHitEffect(Graphics g, short[] effect) {
        if (integrityKey6 != CheckTable.gateValues[6]) return;
        int x = effect[1];
        int y = effect[2] - 10;
        // In state 11 effect coordinates are map-relative and need the scroll origin added.
        if (currentState == 11) {
            x += originX;
            y += originY;
        }
        // Frames 0-2 show the first burst and hold busy; frame 1 alone applies the scroll and
        // requests sound 5, so they fire once per effect. Frames 3-5 show the second burst, and
        // frame 6 clears busy and drops the effect.
        short id = effect[3];
        if (id < 3) {
            ActionEvent.busy = true;
            if (ActionEvent.wasShown) {
                if (id == 1) {
                    ActionEvent.scrollVertical(ActionEvent.savedValue);
                    if (ActionEvent.audioOn) setPendingIndex(5);
                }
                g.drawImage(effectSprites[0], x, y, 36);
            }
        } else if (id < 6) {
            if (ActionEvent.wasShown) {
                g.drawImage(effectSprites[1], x, y, 36);
            }
        } else {
            ActionEvent.busy = false;
            ActionEvent.effects.removeElement(effect);
        }
        // effect layout is {type, x, y, frame}; the frame counter advances once per paint,
        // including the final call after the entry has left the list.
        effect[3]++;
    }

    /**
     * @category Spark effect
     * @description Draws sparkle particles moving down over the tile.
     */

    public final void drawSparkEffect(Graphics g, short[] effect) {
        if (integrityKey3 != CheckTable.gateValues[3]) return;
        int x = effect[1];
        int y = effect[2];
        if (currentState == 11) {
            x += originX;
            y += originY;
        }
        // The particles start 12 pixels right of and 37 above the stored point.
        x += 12;
        y -= 37;
        // Four two-frame steps move the three particles down 4 pixels each; on frame 8 the effect
        // removes itself.
        short id = effect[3];
        if (id < 2) {
            g.drawImage(addhpImages[0], x,     y,     3);
            g.drawImage(addhpImages[1], x + 6, y + 6, 3);
            g.drawImage(addhpImages[0], x - 6, y + 6, 3);
        } else if (id < 4) {
            g.drawImage(addhpImages[1], x,     y + 4,  3);
            g.drawImage(addhpImages[0], x + 6, y + 10, 3);
            g.drawImage(addhpImages[1], x - 6, y + 10, 3);
        } else if (id < 6) {
            g.drawImage(addhpImages[0], x,     y + 8,  3);
            g.drawImage(addhpImages[1], x + 6, y + 14, 3);
            g.drawImage(addhpImages[0], x - 6, y + 14, 3);
        } else if (id < 8) {
            g.drawImage(addhpImages[1], x,     y + 12, 3);
            g.drawImage(addhpImages[0], x + 6, y + 18, 3);
            g.drawImage(addhpImages[1], x - 6, y + 18, 3);
        } else {
            ActionEvent.busy = false;
            ActionEvent.effects.removeElement(effect);
        }
        effect[3]++;
    }

    /**
     * @category Impact effect
     * @description Draws alternating impact marks on both sides of the tile.
     */

    public final void drawImpactEffect(Graphics g, short[] effect) {
        if (integrityKey3 != CheckTable.gateValues[3]) return;
        int x = effect[1];
        int y = effect[2];
        if (currentState == 11) {
            x += originX;
            y += originY;
        }
        int cx = x;
        int cy = y;
        // Eighteen frames in pairs alternate marks left and right of the tile; the scroll and
        // sound fire only on frame 11, and busy is held from frame 0 until removal.
        short phase = effect[3];
        if (phase < 2) {
            ActionEvent.busy = true;
            g.drawImage(tabImages[0], cx - 3, cy - 37, 36);
        } else if (phase < 4) {
            g.drawImage(tabImages[1], cx - 3, cy - 18 + 9, 36);
        } else if (phase < 6) {
            if (ActionEvent.wasShown) {
                g.drawImage(effectSprites[0], cx - 3, cy - 18 + 9, 36);
            }
            // Marks right of the tile use anchor 40 (BOTTOM|RIGHT) at cx + 27, mirroring those at
            // cx - 3 on the left.
            g.drawImage(tabImages[0], cx + 24 + 3, cy - 37, 40);
        } else if (phase < 8) {
            if (ActionEvent.wasShown) {
                g.drawImage(effectSprites[1], cx - 3, cy - 18 + 9, 36);
            }
            g.drawImage(tabImages[1], cx + 24 + 3, cy - 18, 40);
        } else if (phase < 10) {
            if (ActionEvent.wasShown) {
                g.drawImage(effectSprites[0], cx + 24 + 3, cy - 18, 40);
            }
        } else if (phase < 12) {
            if (ActionEvent.wasShown) {
                if (phase == 11) {
                    ActionEvent.scrollVertical(ActionEvent.savedValue);
                    if (ActionEvent.audioOn) setPendingIndex(5);
                }
                g.drawImage(effectSprites[1], cx + 24 + 3, cy - 18, 40);
            }
            g.drawImage(tabImages[0], cx - 3, cy - 37 - 3, 36);
        } else if (phase < 14) {
            g.drawImage(tabImages[1], cx - 3, cy - 18 - 9, 36);
        } else if (phase < 16) {
            if (ActionEvent.wasShown) {
                g.drawImage(effectSprites[0], cx + 12, cy - 18, 33);
            }
        } else if (phase < 18) {
            if (ActionEvent.wasShown) {
                g.drawImage(effectSprites[1], cx + 12, cy - 18, 33);
            }
        } else {
            ActionEvent.busy = false;
            ActionEvent.effects.removeElement(effect);
        }
        effect[3]++;
    }
}
