import com.nokia.mid.ui.FullCanvas;
import java.util.Vector;

import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameScreen extends FullCanvas implements Runnable, CommandListener {
    public static short screenWidth, screenHeight;
    public static short mapLeft, baseY;
    static Image empty2;
    static Image[] buttonImages;
    static Image[] portraits;
    static Image arrows;
    static Image[] bannis;
    static Image[] cmdop;
    static Image puce2;
    static Image[] banpos;
    public static final byte[][] _MENU;
    public static final byte[][] _MENU_TRANSITIONS;
    public static final byte[][] _MENU_NEXT;
    static Image cldownback;
    static Image cornerImage;
    static Image[] MAP_LAYERS;
    public int _mkeys, _latched, _prevmk;
    public long _ltl;
    public static int _cy;
    public static int _cdwn;
    public static String[] _cusw;
    public StringBuffer casc_sb;
    public static Font itFont;
    public static final int _ITFH;
    public static final int _ITEML;
    public static int _cura;
    public static int _iln;
    public static int _istAdr;
    public static int _itFH;
    public static boolean _cush;
    public static byte _fadeStep;
    public static byte _prevSt;
    public static byte _vMenu;
    public static byte _itemSelected;
    public static boolean _looR;
    public static boolean _cusOverallChoice;
    public static boolean _ssOut;
    public static boolean _vpad_sow;
    public static byte _subState;
    public static int _slideY;
    public static int _slideX;
    public static Vector _ims;
    public static boolean _waiT;
    public static Unit _rholly;
    private static int _menuItemCount;
    private static short[] _itemHeights;
    private static short[] _itemTops;
    private static String[][] _dialogBGDrawingPtr;
    private static byte[] _uiFlags;
    private static int _scrollY;
    private static int _ItemTotalWidth;
    private static int _spritePositionX;
    private static int _listHeight;
    private static int _slotX;
    private static int _listY;
    private static String[][] _notrSurf;
    private static int _notrSurfWidth;
    private static int _notrSurfHeight;
    private static int _notrSurfX;
    private static int _notrSurfY;
    private static int _notrSurfScroll;
    private static int _notrSurfZoneHight;
    public static boolean _showLeftArrow;
    public static boolean _showRightArrow;
    public static byte _leftArrowFrame;
    public static byte _rightArrowFrame;
    // each method returns early when its value differs from the matching _B_B._BB entry
    public static int _DD0 = 56637;
    public static int _DD1 = 19415;
    public static int _DD2 = 37781;
    public static int _DD3 = 8548;
    public static int _DD4 = 36475;
    public static int _DD5 = 50282;
    public static int _DD6 = 55305;
    public static int _DD7 = 13990;

    // ------------------------------------------------------------------
    // UI helpers: translate physical keycodes into GameScreen bitmasks and
    // provide query/consume methods.
    // ------------------------------------------------------------------

    private final int keyToMask(int keyCode) {
        if (_DD4 != _B_B._BB[4])
            return 0;
        switch (keyCode) {
            // The two soft key codes map to their own bits, apart from the direction and fire
            // bits.
            case -7: return 2048;
            case -6: return 1024;
            case KEY_POUND: return 524288;
            case KEY_STAR: return 262144;
            case KEY_NUM0: return 32;
            case KEY_NUM1: return 64;
            // Digit keys are tested before getGameAction, so 2, 8, 4, 6 and 5 set the same bits as
            // UP, DOWN, LEFT, RIGHT and FIRE.
            case KEY_NUM2: return 1;
            case KEY_NUM3: return 128;
            case KEY_NUM4: return 4;
            case KEY_NUM5: return 16;
            case KEY_NUM6: return 8;
            case KEY_NUM7: return 256;
            case KEY_NUM8: return 2;
            case KEY_NUM9: return 512;
            default: 
            {
                int game = getGameAction(keyCode);
                switch (game) {
                case UP: return 1;
                case LEFT: return 4;
                case RIGHT: return 8;
                case DOWN: return 2;
                case FIRE: return 16;
                default: return 0;
                }
            }
        }
    }

    public final String keyName(int mask) {
        if (_DD6 != _B_B._BB[6])
            return null;
        int kcode = 0;
        switch (mask) {
            case 1: kcode = KEY_NUM2; break;
            case 2: kcode = KEY_NUM8; break;
            case 4: kcode = KEY_NUM4; break;
            case 8: kcode = KEY_NUM6; break;
            case 16: kcode = KEY_NUM5; break;
            case 32: kcode = KEY_NUM0; break;
            case 64: kcode = KEY_NUM1; break;
            case 128: kcode = KEY_NUM3; break;
            case 256: kcode = KEY_NUM7; break;
            case 512: kcode = KEY_NUM9; break;
            // Masks with no number key, such as soft keys, star, pound or combined bits, pass 0 to
            // getKeyName.
            default: break;
        }
        return getKeyName(kcode);
    }

    public final void keyPressed(int keyCode) {
        if (_DD6 != _B_B._BB[6])
            return;
        // While waiting, only the star key is acted on: it ends the wait and sets _cy to 60. Every
        // other key is dropped without being recorded.
        if (_waiT) {
            if (keyCode == KEY_STAR) {
                _waiT = false;
                _cy = 60;
            }
            return;
        }
        int m = keyToMask(keyCode);
        vpPress(m);
        inputTextFill(keyCode, m);
    }

    public final void vpPress(int mask) {
        if (_DD3 != _B_B._BB[3])
           return;
        // _mkeys holds keys while they are down. _prevmk keeps each press until vpPressed consumes
        // it. _latched remembers only the latest press and its time, for vpIsLong.
        _latched = mask;
        _ltl = System.currentTimeMillis();
        _mkeys |= mask;
        _prevmk |= mask;
    }

    public final void clearVpad() {
        if (_DD5 != _B_B._BB[5])
            return;
        _prevmk = 0;
        _mkeys = 0;
        _latched = 0;
    }

    public final boolean vpPressed(int mask) {
        if (_DD7 != _B_B._BB[7])
            return false;
        // Reports a press once and clears it, even if the key was already released before this
        // poll.
        boolean ret = (_prevmk & mask) != 0;
        _prevmk &= ~mask;
        return ret;
    }

    public final boolean vpIsLong(int mask) {
        if (_DD6 != _B_B._BB[6])
            return false;
        boolean bRet;
        // A long press counts only for the most recently pressed mask, held at least 400 ms.
        // Pressing another key restarts the timing for that key.
        if (_latched == mask) {
            if (System.currentTimeMillis() - _ltl >= 400L) {
                bRet = true;
            } else
                bRet = false;
        } else
            bRet = false;

        return bRet;
    }

    public final void keyReleased(int keyCode) {
        if (_DD7 != _B_B._BB[7])
            return;
        vpRelease(keyToMask(keyCode));
    }

    public final void vpRelease(int mask) {
        if (_DD6 != _B_B._BB[6])
            return;
        // Releasing some other key leaves the latch alone. _prevmk is not touched, so a short tap
        // is still seen by vpPressed.
        if (mask == _latched) {
            _latched = 0;
        }
        _mkeys &= ~mask;
    }

    // collects key masks and checks them against the cheat words in _cusw
    public final void inputTextFill(int keyCode, int _bVal) 
    {
    if (_DD5 != _B_B._BB[5])
        return;
        // Appends the mask as decimal digits, so a word in _cusw is the digit strings of its key
        // masks run together: pressing 5 then 2 adds "16" then "1". Keys that map to no mask
        // append "0".
        casc_sb.append(_bVal);
        String curStr = casc_sb.toString();
        boolean flReset = false;
        for (int n = 0; n < _cusw.length; n++) {
            if (curStr.equals(_cusw[n])) {
                switch (n) {
                    case 0:
                        if (_prevSt == 11 && _subState == 0) {
                            ActionEvent.queueMessage(
                                    6,
                                    TextResources.getString(93) + TextResources.getString(94), 2, 0, 16777215, 16776960);
                            int _n = Unit.allUnits.size();
                            Unit u;
                            for (int o = 0; o < _n; o++) {
                                if ((u = (Unit) Unit.allUnits.elementAt(o)).active && u.variant == 2) {
                                    ActionEvent.queueDrawCommand5(3, u.pixelX, u.pixelY + 24, 0, u.typeId);
                                }
                            }
                        }
                        break;
                    case 1:
                        if ((_prevSt == 7) && (_vMenu == 2)) {
                            ActionEvent.queueMessage(
                                    6,
                                    TextResources.getString(93) + TextResources.getString(95), 2, 0,
                                    16777215,
                                    16776960);
                            _cusOverallChoice = true;
                        }
                        break;
                }
            } else if (_cusw[n].startsWith(curStr)) {
                flReset = true;
            }
        }
        // The buffer survives only while some word still starts with it. After a full match it is
        // cleared unless a longer word shares that prefix.
        if (!flReset)
            casc_sb = new StringBuffer();
    }

    // bottom info box with the scrolling text and the speaker's name tag or portrait
    public final void drawIB2(Graphics g, int x, int y, boolean bigOne) 
    {
    if (_DD0 != _B_B._BB[0])
        return;
        // y is the box's bottom edge. The box is two text lines plus 10 pixels tall and is drawn
        // upward from there.
        int _n = 2 * _ITFH;
        _n += 10;
        y -= _n;
        if (Unit.speaker != null) {
            final boolean bPElem = (Unit.speaker.variant == 2) ? false : true;
            // Speakers of variant 2 get palette 0, all others palette 1. While sliding, the box is
            // inset by _slideY on every side.
            drawPanel2(g, 0 + _slideY, y + _slideY, screenWidth - (_slideY << 1), _n - (_slideY << 1), bPElem ? 1 : 0);
        } else {
            drawNestedBox(g, 0 + _slideY, y + _slideY, screenWidth - (_slideY << 1), _n - (_slideY << 1), 11711154, 16777164);
        }
        if (_slideY != 0) return;

        int xLeft = 0;
        int kolor = 0;
        if (Unit.speaker == null) {
            xLeft = 5;
            kolor = 6697728;
        } else {
            if (bigOne) {
                xLeft = 5;
            } else if (Unit.speaker.variant == 2) {
                xLeft = 5;
            } else {
                xLeft = screenWidth - _itFH - 5;
            }
            kolor = 16777215;
        }
        int length = TextResources.nameStrings.length;
        int curHt = y + 5;
        // Shows _iln lines from _istAdr, stopping early at the end of nameStrings.
        for (int n = _istAdr; n < _istAdr + _iln && n < length; n++) {
            if (_cush)
                kolor = blendColor(13158, kolor, _fadeStep, 16);
            g.setColor(kolor);
            g.drawString(TextResources.nameStrings[n], xLeft, curHt, Graphics.LEFT | Graphics.TOP);
            curHt += _ITFH;
        }
        if (Unit.speaker == null)
            return;
        // no name tag or portrait in the wide layout
        if (bigOne)
            return;
        // A mark of -1 means a name tag above the box instead of a portrait: on the right for
        // variant 2, on the left otherwise.
        if (Unit.speaker.mark == -1) {
            int cx, cy;
            int w = itFont.stringWidth(Unit.speaker.name);
            if (Unit.speaker.variant == 2) {
                cx = screenWidth - w - 2;
                cy = y - _ITFH - 2;
                g.setColor(15842492);
                g.fillRect(cx - 1, cy - 1, w + 2 + 2, _ITFH + 1 + 2);
                g.setColor(11220020);
                g.fillRect(cx, cy, w + 2, _ITFH + 1);
            } else {
                cx = 2;
                cy = y - _ITFH - 2;
                g.setColor(12245223);
                g.fillRect(cx - 1, cy - 1, w + 2 + 2, _ITFH + 1 + 2);
                g.setColor(4879773);
                g.fillRect(cx, cy, w + 2, _ITFH + 1);
            }
            g.setColor(16777215);
            g.drawString(Unit.speaker.name, cx + 1, cy + 1, 0);
        } else {
            int ptY = y + _n - 3;
            // Portraits are loaded on first use and cached in portraits by mark.
            if (portraits[Unit.speaker.mark] == null) {
                portraits[Unit.speaker.mark] = myloadimage(
                        new StringBuffer().append("portraits").append(Unit.speaker.mark).toString());
            }
            if (Unit.speaker.variant == 2) {
                int ptX = screenWidth - 3;
                g.drawImage(portraits[Unit.speaker.mark],
                        ptX, ptY,
                        Graphics.RIGHT | Graphics.BOTTOM);
            } else {
                g.drawImage(portraits[Unit.speaker.mark],
                        3, ptY,
                        Graphics.LEFT | Graphics.BOTTOM);
            }
        }
    }

    public final void drawButton(Graphics g, int cx, int cy) {
         if (_DD0 != _B_B._BB[0])
             return;
        drawButtonImage(g, cx, cy, Graphics.TOP | Graphics.LEFT);
    }

    public final void drawButtonImage(Graphics g, int x, int y, int flags) {
        if (_DD1 != _B_B._BB[1])
            return;
        // _ssOut takes priority over _vpad_sow. Only images 0 and 1 use flags; the others are
        // always centred 12 pixels right of and below x, y.
        if (_ssOut) {
            if (_looR) {
                g.drawImage(buttonImages[3],
                        x + 12,
                        y + 12, Graphics.HCENTER | Graphics.VCENTER);
            } else {
                g.drawImage(buttonImages[4],
                        x + 12,
                        y + 12, Graphics.HCENTER | Graphics.VCENTER);
            }
        } else {
            if (_vpad_sow) {
                g.drawImage(buttonImages[2], x + 12, y + 12, Graphics.HCENTER | Graphics.VCENTER);
            } else {
                if (_looR) {
                    g.drawImage(buttonImages[0], x, y, flags);
                } else {
                    g.drawImage(buttonImages[1], x, y, flags);
                }
            }
        }
    }

    private static final void resetDialog() {
        if (_DD0 != _B_B._BB[0])
            return;
        _menuItemCount = 0;
        _itemHeights = null;
        _itemTops = null;
        _dialogBGDrawingPtr = null;
        _uiFlags = null;
        _scrollY = 0;
        _ItemTotalWidth = 0;
        _spritePositionX = mapLeft;
        // Defaults: the list is mapLeft wide and centred in the remaining width. Example: width
        // 176 and mapLeft 120 give x 28.
        _slotX = (screenWidth - _spritePositionX) >> 1;

        _notrSurf = null;
        _notrSurfWidth = mapLeft - 4;
        // The description box defaults to a third of the screen height, 2 pixels above the bottom.
        // Example: height 208 gives a 69-high box at y 137.
        _notrSurfHeight = screenHeight / 3;
        _notrSurfX = 2;
        _notrSurfY = screenHeight - _notrSurfHeight - 2;
        _notrSurfScroll = 0;
        _notrSurfZoneHight = 0;
        _itemSelected = 0;

    }

    // a negative argument keeps the default value
    private static final void openDialog(
            int xMenu,
            int yMenu, int taw,
            int itH,
            String[] descr,
            byte[] uiFlags,
            int nx, int ny,
            int descWidth,
            int descHeight,
            String[] booms) {
        if (_DD2 != _B_B._BB[2])
            return;
        resetDialog();

        // Example with screenHeight 208: without descriptions the list is 166 high at y 21; with
        // them it is 131 high at y 2, leaving room for the description box below.
        if (booms == null) {
            _listHeight = screenHeight * 4 / 5;
            _listY = (screenHeight - _listHeight) >> 1;
        } else {
            _listHeight = screenHeight * 2 / 3 - 7;
            _listY = 2;
        }
        if (taw >= 0)
            _spritePositionX = taw;

        if (itH >= 0)
            _listHeight = itH;

        if (xMenu >= 0)
            _slotX = xMenu;

        if (yMenu >= 0)
            _listY = yMenu;

        if (descWidth >= 0)
            _notrSurfWidth = descWidth;

        if (descHeight >= 0)
            _notrSurfHeight = descHeight;

        if (nx >= 0)
            _notrSurfX = nx;

        if (ny >= 0)
            _notrSurfY = ny;

        // Must run after the overrides: items are wrapped to _spritePositionX, so a width passed
        // in as taw has to be set first.
        _setDialogBGData(descr,
                uiFlags
        );

        // Clamp after the items are measured so the list box is never taller than its content.
        // _ItemTotalWidth holds the summed height in pixels.
        if (_listHeight > _ItemTotalWidth) {
            _listHeight = _ItemTotalWidth;

        }

        // Runs last because descriptions are wrapped to _notrSurfWidth, which may have been
        // overridden above.
        setDescriptions(booms);
    }

    private static final void _setDialogBGData(String[] descr, byte[] uiFlags) {
        if (_DD3 != _B_B._BB[3])
            return;
        if (descr == null) {
            _dialogBGDrawingPtr = null;
            return;
        }
        _menuItemCount = descr.length;
        _itemTops = new short[_menuItemCount];
        _itemHeights = new short[_menuItemCount];
        _dialogBGDrawingPtr = new String[_menuItemCount][];

        short hauteur = 0;
        _ItemTotalWidth = 0;

        for (int n = 0; n < _menuItemCount; n++) {
            _dialogBGDrawingPtr[n] = TextResources.wrapText(descr[n], _spritePositionX, itFont);
            int _n = _dialogBGDrawingPtr[n].length;
            // Heights and tops are running sums of wrapped line counts times _ITEML. With _ITEML
            // 12 and items of 2 and 3 lines, heights are 24 and 36, tops 0 and 24, total 60. The
            // sums are shorts, so they stay below 32768 pixels.
            _itemHeights[n] = (short) (_n * _ITEML);
            _itemTops[n] = hauteur;

            hauteur += _itemHeights[n];
        }

        _ItemTotalWidth = hauteur;

        // Flags are kept only when there is exactly one per item; otherwise none are drawn.
        if (uiFlags != null && uiFlags.length != descr.length) {
            _uiFlags = null;
            return;
        }
        _uiFlags = uiFlags;

    }

    private static final void setDescriptions(String[] booms) {
        if (_DD7 != _B_B._BB[7])
            return;
        if (booms == null) {
            _notrSurfZoneHight = 0;
            _notrSurf = null;
            return;
        }

        _notrSurf = new String[booms.length][];
        for (int n = 0; n < booms.length; n++) {
            // Wrapped 4 pixels narrower than the box, matching the 2-pixel inset the text is drawn
            // at.
            _notrSurf[n] = TextResources.wrapText(
                    booms[n], _notrSurfWidth - 4, itFont);
        }
        resetDescriptionScroll();
    }

    private static void resetDescriptionScroll() {
        if (_DD3 != _B_B._BB[3])
            return;
        System.currentTimeMillis();

        if (_notrSurf == null || _notrSurf.length <= 0) {
            return;
        }

        _notrSurfScroll = 0;

        int _n = _notrSurf[0].length;
        // Falls back to the first description when there is no list, only one description, or the
        // selection has no matching description.
        if (_dialogBGDrawingPtr == null || _notrSurf.length <= 1 || _itemSelected >= _notrSurf.length) {
            // no entries or just one, use _notrSurf[0]
            _notrSurfZoneHight = (_n * _ITEML);
        } else {
            // use _notrSurf[_itemSelected]
            _n = _notrSurf[_itemSelected].length;
            _notrSurfZoneHight = (_n * _ITEML);
        }
    }

    // moves the selection up, scrolling through entries taller than the list
    private static final void selectPrevious() {
        if (_DD3 != _B_B._BB[3])
            return;
        if (_dialogBGDrawingPtr == null)
            return;
        // Going back from the first entry wraps to the last and scrolls so its bottom meets the
        // list's bottom edge.
        if (_itemSelected <= 0) {
            _itemSelected = (byte) (_menuItemCount - 1);
            if (_menuItemCount > 1) {
                _scrollY = _itemTops[_itemSelected] + _itemHeights[_itemSelected] - _listHeight;
            }
            return;
        }
        // A selected entry at least as tall as the list is scrolled up in 3-pixel steps until its
        // top is in the upper half; only then does the selection move.
        if (_itemHeights[_itemSelected] >= _listHeight && _itemTops[_itemSelected] < _scrollY + (_listHeight >> 1)) {
            _scrollY -= 3;
            return;
        }
        if (_itemHeights[_itemSelected - 1] > _listHeight) {
            if (_scrollY > _itemTops[_itemSelected - 1] - (_listHeight >> 1) - 3) {
                _scrollY = _itemTops[_itemSelected] - (_listHeight >> 1) - 3;
            }
        } else if (_itemTops[_itemSelected - 1] < _scrollY) {
            _scrollY = _itemTops[_itemSelected - 1];
        }
        _itemSelected--;
        resetDescriptionScroll();
    }

    // moves the selection down, scrolling through entries taller than the list
    private static final void selectNext() {
        if (_DD0 != _B_B._BB[0])
            return;
        if (_dialogBGDrawingPtr == null)
            return;
        // A selected entry taller than the list is scrolled down in 3-pixel steps before the
        // selection moves to the next one.
        if (_itemHeights[_itemSelected] > _listHeight
                && _itemTops[_itemSelected] + _itemHeights[_itemSelected] > _scrollY + (_listHeight >> 1)) {
            _scrollY += 3;
            return;
        }
        // Going on from the last entry wraps to the first and jumps the scroll to its top.
        if (_itemSelected >= _menuItemCount - 1) {
            _itemSelected = 0;
            _scrollY = _itemTops[_itemSelected];
            return;
        }
        if (_itemHeights[_itemSelected + 1] >= _listHeight) {
            if (_scrollY < _itemTops[_itemSelected + 1] - (_listHeight >> 1) + 3) {
                _scrollY = _itemTops[_itemSelected + 1] - (_listHeight >> 1) + 3;
            }
        } else if (_itemTops[_itemSelected + 1] + _itemHeights[_itemSelected + 1] > _scrollY + _listHeight) {
            _scrollY = _itemTops[_itemSelected + 1] + _itemHeights[_itemSelected + 1] - _listHeight;
        }
        _itemSelected++;
        resetDescriptionScroll();
    }

    private static final void drawAllByeByes(Graphics g) {
    if (_DD4 != _B_B._BB[4])
        return;
        g.translate(-_slideX, -_slideY);
        if (_dialogBGDrawingPtr != null) {
            drawItemList(g, _slotX, _listY, _spritePositionX, _listHeight);
        }
        if (_notrSurf != null) {
            drawDescription(g, _itemSelected, _notrSurfX, _notrSurfY, _notrSurfWidth, _notrSurfHeight);
        }

        g.translate(_slideX, _slideY);
        // Drawing the parts leaves the clip on the last box, so the full-screen clip is restored
        // here.
        g.setClip(0, 0, screenWidth, screenHeight);
        if (_slideY > 0) {
            // Slide-in offsets shrink by 40 pixels per frame and stop at 0. Example: 100 becomes
            // 60, 20, 0. drawIB2 skips its text while _slideY is nonzero.
            _slideY -= 40;
            if (_slideY < 0)
                _slideY = 0;
        }
        if (_slideX > 0) {
            _slideX -= 40;
            if (_slideX < 0)
                _slideX = 0;
        }
    }

    private static void drawDescription(
            Graphics g,
            int i,
            int x,
            int y,
            int w,
            int bpl) {
        if (_DD1 != _B_B._BB[1])
            return;
        g.setClip(0, 0, screenWidth, screenHeight);
        drawFrame(g,
                x - 1, y - 1, w + 1, bpl + 1);

        // The frame is drawn under the full-screen clip first, because it lies one pixel outside
        // the text area clipped here. bpl is the box height.
        g.setClip(x, y, w, bpl);

        if (_notrSurf == null) {
            return;
        }
        if (i >= _notrSurf.length)
            return;
        if (i < 0)
            return;

        String[] s;
        if ((s = _notrSurf[i]) == null) {
            return;
        }

        g.setFont(itFont);
        g.setColor(16777215);
        y -= _notrSurfScroll;
        for (int n = 0; n < s.length; n++) {
            g.drawString(s[n], x + 2, y, Graphics.TOP | Graphics.LEFT);
            y += _ITEML;
        }
    }

    private static final void drawItemList(Graphics g,
            int xcoord,
            int ycoord,
            int wxx,
            int hauteur) {
        if (_DD3 != _B_B._BB[3])
               return;
        g.setClip(0, 0, screenWidth, screenHeight);
        drawFrame(g,
                xcoord - 1, ycoord - 1, wxx + 1, hauteur + 1);
        g.setClip(xcoord, ycoord, wxx, hauteur);

        int toma = ycoord - _scrollY;
        int toa2 = _scrollY + hauteur;
        int xMenu = xcoord + 4;

        g.setColor(16777215);
        int _c1 = 0;

        g.setFont(itFont);
        int _n;

        for (int n = 0; n < _menuItemCount; n++) {
            _n = _dialogBGDrawingPtr[n].length;
            int _lH = _itemHeights[n];
            // Entries wholly above the scroll offset are skipped, but toma still advances so later
            // entries land in the right place.
            if (_c1 + _lH < _scrollY) {
                toma += _lH;
                _c1 += _lH;
                continue;
            }
            // Stops once an entry starts below the visible window.
            if (_c1 > toa2)
                break;
            if (n == _itemSelected) {
                g.setColor(15885602);
                g.fillRect(xcoord + 1, toma, wxx - 2, _lH);
                g.setColor(16777215);
            } else {
                g.setColor(16777215);
            }
            if (_vMenu == 12 ||
                    Unit.emptySlot == 3 ||
                    Unit.emptySlot == 6) {
                // grey out entries whose bit the unit does not have
                Unit u = null;
                if (_vMenu == 12)
                    u = _rholly;
                if (Unit.emptySlot == 3 || Unit.emptySlot == 6)
                    u = Unit.selected;

                if (u != null) {
                    // getPageCode(n) is used only when _ims has one entry per list item. Items
                    // whose weapon mask is 64 are never greyed. When both conditions hold,
                    // Unit.selected replaces _rholly.
                    if (_ims != null && _ims.size() == _menuItemCount) {
                        byte cc = getPageCode(n);
                        if(!u.hasStatusBit(Unit.getWeaponMask(cc))) {
                            if(Unit.getWeaponMask(cc)!=64)
                                g.setColor(10526880);
                        }
                    }
                }
            }
            for (int o = 0; o < _n; o++) {
                if (o == 0 && _uiFlags != null) {
                    // The flag value is drawn right-aligned on the entry's first line only.
                    g.drawString("" + _uiFlags[n], xcoord + wxx - 3, 
                            toma, Graphics.RIGHT | Graphics.TOP);
                }
                g.drawString(_dialogBGDrawingPtr[n][o], xMenu, toma, Graphics.TOP | Graphics.LEFT);
                toma += _ITEML;
            }
            _c1 += _lH;
        }
        // The scroll bar appears only when the content is taller than the list box.
        if (hauteur < _ItemTotalWidth) {
            drawNarrowScrollBar(g, xcoord, ycoord, wxx, hauteur);
        }
    }

    private static final void drawNarrowScrollBar(Graphics g, int xcoord, int ycoord, int wxx, int knst) {
        if (_DD5 != _B_B._BB[5])
            return;
        if (_ItemTotalWidth == 0) return;

        final byte _scrollerBarWidth = 3;
        int offX = 0;
        int x = xcoord + wxx + 1 + offX;

        int y = ycoord;
        int hauteur = knst;
        g.setClip(x - 1, y - 2, _scrollerBarWidth + 2, hauteur + 4);
        drawFrame(g,
                x - 1, y - 1, _scrollerBarWidth, hauteur + 1);

        g.setClip(x, y, _scrollerBarWidth - 1, hauteur);

        // thumb position and length in proportion to the list's total height
        int toto = _scrollY * hauteur / _ItemTotalWidth;
        int reste = (knst * hauteur / _ItemTotalWidth) + 1;
        y += toto;
        g.setColor(12245223);
        g.fillRect(x, y, _scrollerBarWidth - 1, reste);
    }

    public static final void drawSelectArrows(Graphics g, int y) {
        if (_DD6 != _B_B._BB[6])
            return;
        // _____________________________________
        // DRAW SELECT LARROW and RARROW
        // _____________________________________
        int cw = 0;
        int ch = 0;
        if (arrows != null) {
            // The arrow image is a strip of four equal frames. Clipping to one cell and shifting
            // the image left by frame * cw shows that frame. y is the arrows' bottom edge.
            cw = arrows.getWidth() / 4;
            ch = arrows.getHeight();
        }
        if (_showLeftArrow) {
            g.setClip(0, y - ch, cw, ch);
            g.drawImage(arrows,
                    0 - _leftArrowFrame * cw,
                    y, Graphics.BOTTOM | Graphics.LEFT);
        }
        if (_showRightArrow) {
            g.setClip(screenWidth - cw, y - ch, cw, ch);
            g.drawImage(arrows,
                    screenWidth - cw - _rightArrowFrame * cw,
                    y, Graphics.BOTTOM | Graphics.LEFT);
        }

        g.setClip(0, 0, screenWidth, screenHeight);
    }

    // blends coul1 towards coul2 by _half / max, channel by channel
    public static final int blendColor(int coul1, int coul2, int _half, int max) {
        if (_DD0 != _B_B._BB[0])
            return 0;
        // 0 and max return the end colours exactly, without rounding.
        if (_half == 0) {
            return coul1;
        }
        if (_half == max) {
            return coul2;
        }
        int red = coul1 & 0x00FF0000;
        int green = coul1 & 0x0000FF00;
        int blue = coul1 & 0x000000FF;
        // Each channel difference is scaled and then masked, dropping the fraction that division
        // leaves in the lower channel's bits. Example: blendColor(0x000000, 0xFFFFFF, 8, 16) gives
        // 0x7F7F7F.
        return ((((coul2 & 0x00FF0000) - red) * _half / max & 0x00FF0000) + red)
                | ((((coul2 & 0x0000FF00) - green) * _half / max & 0x0000FF00) + green)
                | (((coul2 & 0x000000FF) - blue) * _half / max + blue);
    }


    // variant
    // 0 = red palette
    // 1 = blue palette
    public static final void drawPanel2(
            Graphics g, int x, int y, int w, int h, int variant) {
            if (_DD5 != _B_B._BB[5])
                return;
            int[] _v = {
                    6820140,
                    9903427,
                    11220020,
                    15842492,
                    2642811,
                    3629705,
                    4879773,
                    12245223
            };
            // Four colours per palette, so only variants 0 and 1 index inside _v.
            int ori = variant * 4;

            int dox = x;
            int doy = y;
            // Example: h 40 gives 10 rows of colour 0, then 10 of colour 1, with colour 2 showing
            // below.
            final int _defqn = h >> 2;
            // middle look
            g.setColor(_v[ori + 2]);
            g.fillRect(dox, doy, w, h);
            // top quarter
            g.setColor(_v[ori]);
            g.fillRect(dox, doy, w, _defqn);
            // second quarter
            doy += _defqn;
            g.setColor(_v[ori + 1]);
            g.fillRect(dox, doy, w, _defqn);
            // double lines full length
            g.setColor(_v[ori + 3]);
            int xw = x + 1;
            int xy = y + 1;
            g.drawRect(xw, xy, w - 2, h - 3);
            xw++;
            xy++;
            g.drawRect(xw, xy, w - 4, h - 5);
            // corner image in each corner
            g.drawImage(cornerImage, x, y, 0);
            g.drawImage(cornerImage, x, y + h, Graphics.BOTTOM | Graphics.LEFT);
            g.drawImage(cornerImage, x + w, y, Graphics.TOP | Graphics.RIGHT);
            g.drawImage(cornerImage, x + w, y + h, Graphics.BOTTOM | Graphics.RIGHT);
        }



}
