/*
 * Loads the game's text table from a binary resource, builds menu and label arrays from it, fills
 * placeholders in strings, wraps text to a pixel width, and recolors PNG palettes in memory.
 * loadStringTable must run before the constructor or any lookup, because every lookup reads the
 * shared static strings array. getString goes through getResolvedString, and the argument helpers
 * substitute %U tokens through replaceToken. wrapText walks the text with findBreakIndex and
 * isWideChar to pick break points and measures each candidate line with the given Font.
 * recolorPngPalette rewrites the PLTE entries using pairs of colorPalettes entries and recomputes
 * that chunk's CRC with crc32Update.
 */
import java.io.DataInputStream;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.Font;

public final class TextResources {
    // String table
    public static String[] strings;
    public static String[] nameStrings;
    public static String[] extraStrings;
    public String[] menuItems;
    public String[] actionOptions;
    public String[] mapMenuOptions;
    public String[] settingsOptions;
    public String[] arenaOptions;
    public String[] commandOptions;
    public String[] shopOptions;
    public String[] confirmOptions;
    public String[] tabLabels;
    public String[] statLabels;
    public String[] combatLabels;
    public String[] campMenuOptions;
    
    // Color tables for PNG recoloring: entry n holds source colors, entry n + 1 their replacements
    public static final int[][][] colorPalettes;
    
    // Compared against CheckTable entries; methods bail out on a mismatch
    public static int checkValue18 = 9388;
    public static int checkValue19 = 34773;

    static {
        // A source entry's rows are matched by position against the next entry's rows, so the
        // replacement entry needs at least as many rows; with scheme 2, (47,100,0) becomes
        // (120,15,8) and (91,195,0) becomes (206,85,12).
        colorPalettes = new int[][][] {
            { {255, 242,   0} },                                                                  // 0
            { { 71, 156, 255} },                                                                  // 1
            { { 47, 100,   0}, { 91, 195,   0}, {150, 255,  57} },                              // 2
            { {120,  15,   8}, {206,  85,  12}, {255, 132,  57} },                              // 3
            { { 47, 100,   0}, { 91, 195,   0}, {150, 255,  57} },                              // 4
            { {140,  98,  57}, {198, 156, 109}, {255, 132,  57} },                              // 5
            { { 47, 100,   0}, { 91, 195,   0}, {150, 255,  57} },                              // 6
            { { 73,  19,  96}, {146,  39, 143}, {189, 140, 191} },                              // 7
            { { 47, 100,   0}, { 91, 195,   0}, {150, 255,  57} },                              // 8
            { {123,   0,  70}, {228,  57, 224}, {255, 144, 252} },                              // 9
            { { 47, 100,   0}, { 91, 195,   0}, {150, 255,  57} },                              // 10
            { {120,  15,   8}, {206,  85,  12}, {255, 132,  57} },                              // 11
            { {199, 227,  73}, {234, 253,  80}, {217, 240,  97} },                              // 12
            { {209, 232, 237}, {226, 246, 248}, {255, 255, 255} },                              // 13
            { {124, 197, 118}, {221, 197, 185} },                                               // 14
            { {255, 255, 255}, {255, 255, 255} },                                               // 15
            { { 71, 156, 255}, { 38,  66, 187}, {  5,  28, 112} },                              // 16
            { {237,  28,  36}, {176,   5,  58}, {122,   0,  38} },                              // 17
            { {255, 242,   0}, { 71, 156, 255}, { 38,  66, 187}, {  5,  28, 112} },             // 18
            { {237,  28,  36}, {237,  28,  36}, {176,   5,  58}, {122,   0,  38} },              // 19
        };
    }

    /**
     * Reads only the shared static table, so loadStringTable must already have filled strings;
     * each array holds its lookups in the listed order.
     */
    public TextResources() {
        this.menuItems = new String[] { 
            getString(2), getString(0), 
            getString(4), getString(3), 
            getString(42), getString(36), 
            getString(5)
        };
        this.actionOptions = new String[] { 
            getString(23), getString(24), 
            getString(25), getString(26), 
            getString(27)
        };
        this.mapMenuOptions = new String[] { 
            getString(29), getString(33), 
            getString(2), getString(1), 
            getString(3), getString(22)
        };
        this.settingsOptions = new String[] { 
            getString(11), getString(12), 
            getString(46)
        };
        // Looked up but not stored
        String[] turnTexts = new String[] { 
            getString(13), getString(14)
        };
        this.arenaOptions = new String[] { 
            getString(47), getString(48), 
            getString(49)
        };
        this.commandOptions = new String[] { 
            getString(17), getString(31), 
            getString(30), getString(32)
        };
        this.shopOptions = new String[] { 
            getString(50), getString(51), 
            getString(52), getString(7)
        };
        this.confirmOptions = new String[] { 
            getString(6), getString(7)
        };
        this.tabLabels = new String[] { 
            getString(159), getString(160),
            getString(161), getString(162)
        };
        // The first label is string 60 with its first %U replaced by string 73; the rest are plain
        // lookups.
        this.statLabels = new String[] { 
            getStringWithArg(60, getString(73)),
            getString(61), getString(62), getString(63),
            getString(64), getString(65), getString(66), getString(67)
        };
        // Same pattern with string 68, which then also appears unchanged as the second entry.
        this.combatLabels = new String[] { 
            getStringWithArg(60, getString(68)),
            getString(68), getString(69), getString(70),
            getString(71), getString(72)
        };
        this.campMenuOptions = new String[] {
            getString(76), getString(77), getString(78)
        };
    }

    // Text wrapping function
    public static final String[] wrapText(String text, int width, Font font) {
        if (checkValue19 != CheckTable.values[19]) return null;
        
        // Null or empty text yields a one-element array holding "", so the result never has length
        // zero.
        if (text == null || text.equals("")) {
            String[] empty = new String[1];
            empty[0] = "";
            return empty;
        }
        
        // lineStart is where the current line begins in text, and charIndex is where its break
        // search starts; both move to the chosen break after each line.
        Vector lines = new Vector();
        int charIndex = 0;
        int lineStart = 0;
        int textLen = text.length();
        String line = null;
        
        do {
            int breakPoint = charIndex;
            // Position of the next newline (char 10) at or after this line's start, or -1; a line
            // may not run past it.
            int newlineIdx = text.indexOf(10, charIndex);
            
            // Each pass extends the candidate line by one word or one wide character until it
            // overflows, reaches a newline or reaches the end of the text.
            do {
                // currentBreak and prevLine keep the last candidate that fitted, so an overflow
                // can fall back to it.
                int currentBreak = breakPoint;
                String prevLine = line;
                breakPoint = findBreakIndex(text, breakPoint);
                
                if (newlineIdx > -1 && newlineIdx < breakPoint) {
                    breakPoint = newlineIdx;
                }
                
                // Trimming drops the trailing space that findBreakIndex includes, so that space is
                // not measured.
                line = text.substring(lineStart, breakPoint).trim();
                
                if (font.stringWidth(line) > width) {
                    // The line's first word is too wide on its own, so there is no earlier word
                    // break to fall back to.
                    if (currentBreak == lineStart) {
                        // Need character-by-character wrapping
                        int charCount = line.length() - 1;
                        
                        // Shortens the word one character at a time to its longest fitting prefix;
                        // if not even one character fits, line and breakPoint stay unchanged and
                        // the whole over-wide word becomes the line.
                        while (charCount > 0) {
                            String subStr = line.substring(0, charCount);
                            if (font.stringWidth(subStr) <= width) {
                                breakPoint = currentBreak + charCount;
                                line = subStr;
                                break;
                            }
                            charCount--;
                        }
                        break;
                    } else {
                        // Falls back to the previous word break, and the overflowing word starts
                        // the next line.
                        breakPoint = currentBreak;
                        line = prevLine;
                        break;
                    }
                }
                
                // Moving one past the newline consumes it, so it belongs to neither line.
                if (breakPoint == newlineIdx) {
                    breakPoint++;
                    break;
                }
                
            } while (breakPoint < textLen);
            
            // Example: "ab cd" with room only for "ab" first tries "ab " (fits), then "ab cd" (too
            // wide), falls back to break 3 and adds "ab"; the next pass adds "cd".
            lines.addElement(line);
            lineStart = breakPoint;
            charIndex = breakPoint;
            
        } while (lineStart < textLen);
        
        String[] result = new String[lines.size()];
        lines.copyInto(result);
        return result;
    }

    // Find word break index for text wrapping
    private static final int findBreakIndex(String text, int start) {
        // The remaining lines of this method choose the end index of the next break unit after
        // start.
        if (checkValue19 != CheckTable.values[19]) return 0;
        
        // Check for full-width/CJK characters
        if (isWideChar(text.charAt(start))) {
            return start + 1;
        }
        
        // Skip a space at the very start of the text
        int pos;
        int spaceIdx;
        // indexOf returns 0 only while start is 0, so this skips spaces at index 0 only; later
        // spaces end the word.
        while ((spaceIdx = text.indexOf(32, start)) == 0) {
            start++;
        }
        
        // End of the word, including its trailing space
        if (spaceIdx == -1) {
            spaceIdx = text.length();
        } else {
            // The break lands just after the space, so the space stays with the word before it.
            spaceIdx++;
        }
        
        // Check for wide characters between start and space
        pos = start + 1;
        // Scanning starts after start, so a wide character inside a word ends the unit just before
        // it; Latin letters directly followed by a wide character break at that character.
        while (pos < spaceIdx) {
            if (isWideChar(text.charAt(pos))) {
                return pos;
            }
            pos++;
        }
        
        return spaceIdx;
    }

    // Check if character is wide (CJK, full-width, etc.)
    private static final boolean isWideChar(int c) {
        if (checkValue19 != CheckTable.values[19]) return false;
        
        // Three half-open ranges of char codes count as wide.
        return (c >= 11904 && c < 44032) || 
               (c >= 63744 && c < 64256) || 
               (c >= 65280 && c < 65504);
    }

    // Load string table from resource
    public static final int loadStringTable(String path, boolean flag) throws Exception {
        if (checkValue19 != CheckTable.values[19]) return 0;
        
        // The resource is a big-endian int count followed by that many DataInput UTF strings, each
        // a two-byte length and then modified UTF-8.
        InputStream inStream = "".getClass().getResourceAsStream(path);
        DataInputStream dataIn = null;
        dataIn = new DataInputStream(inStream);
        // Replaces the whole shared table; arrays built earlier, such as those of a constructed
        // TextResources, still hold the old strings.
        strings = new String[dataIn.readInt()];
        
        int count = strings.length;
        for (int i = 0; i < count; i++) {
            String str = dataIn.readUTF();
            strings[i] = str;
        }
        dataIn.close();
        
        return strings.length;
    }

    // Get string at index
    public static final String getString(int index) {
        if (checkValue19 != CheckTable.values[19]) return null;
        return getResolvedString(index, false);
    }

    // Get string with variable replacement
    public static final String getResolvedString(int index, boolean resolve) {
        if (checkValue18 != CheckTable.values[18]) return null;
        
        // An index past the table returns a visible marker, so 500 on a 300-entry table gives "?:
        // 500"; a negative index is not checked here and throws.
        if (index >= strings.length) {
            return new StringBuffer().append("?: ").append(index).toString();
        }
        
        String result = strings[index];
        
        if (resolve) {
            // Replace key name placeholders
            result = replaceToken(result, "%K5", getStringWithArg(40, GameMIDlet.game.keyLabel(16)), true);
            result = replaceToken(result, "%K0", GameMIDlet.game.keyLabel(32), true);
            result = replaceToken(result, "%K7", GameMIDlet.game.keyLabel(256), true);
            result = replaceToken(result, "%K9", GameMIDlet.game.keyLabel(512), true);
            
            // Replace the combined key list placeholder
            if (result.indexOf("%KM") != -1) {
                StringBuffer moveBuf = new StringBuffer();
                
                moveBuf.append(getStringWithArgs(37, new String[] {
                    GameMIDlet.game.keyLabel(1), GameMIDlet.game.keyLabel(2), 
                    GameMIDlet.game.keyLabel(4), GameMIDlet.game.keyLabel(8)
                }));
                
                // A slash goes in only after text that is not empty, so an empty first part does
                // not leave a leading slash.
                if (moveBuf.length() > 0) {
                    moveBuf.append('/');
                }
                
                moveBuf.append(getString(38));
                
                if (moveBuf.length() > 0) {
                    moveBuf.append('/');
                }
                
                moveBuf.append(getString(39));
                
                result = replaceToken(result, "%KM", moveBuf.toString(), true);
            }
        }
        
        return result;
    }

    // Replace tokens with array of arguments
    public static final String getStringWithArgs(int index, String[] args) {
        if (checkValue18 != CheckTable.values[18]) return null;
        
        String result = new String(getString(index));
        int count = args.length;
        
        // Each pass replaces only the first remaining %U, so args fill placeholders left to right:
        // "%U-%U" with {"A","B"} gives "A-B"; surplus args change nothing, and surplus
        // placeholders stay as "%U".
        for (int i = 0; i < count; i++) {
            result = replaceToken(result, "%U", args[i], false);
        }
        
        return result;
    }

    // Replace token with single argument
    public static final String getStringWithArg(int index, String arg) {
        if (checkValue19 != CheckTable.values[19]) return null;
        // Only the first %U is replaced.
        return replaceToken(getString(index), "%U", arg, false);
    }

    // Replace token in string
    public static final String replaceToken(String source, String token, String replacement, boolean global) {
        if (checkValue19 != CheckTable.values[19]) return null;
        
        String result = source;
        int pos;
        
        // Each pass rebuilds the string around the first occurrence and searches again from index
        // 0; with global false only that first occurrence changes.
        while ((pos = result.indexOf(token)) != -1) {
            result = new StringBuffer()
                .append(result.substring(0, pos))
                .append(replacement)
                .append(result.substring(pos + token.length()))
                .toString();
            
            if (!global) {
                break;
            }
        }
        
        return result;
    }

    // Recolor PNG palette for sprite variations
    public static final void recolorPngPalette(byte[] pngData, int colorScheme) {
        if (checkValue19 != CheckTable.values[19]) return;
        
        try {
            // pos becomes the offset of the "PLTE" chunk type; if none is found it stays 0,
            // reading the length at pos - 4 throws, and the catch returns before any byte is
            // written.
            int pos = 0;
            // A PNG chunk CRC is CRC-32 over the chunk type and data, started from all ones and
            // inverted at the end; crc holds the running value.
            int crc = -1;
            
            // Find PLTE chunk
            for (int i = 0; i < pngData.length - 3; i++) {
                if (pngData[i] == 80 &&      // P
                    pngData[i+1] == 76 &&    // L
                    pngData[i+2] == 84 &&    // T
                    pngData[i+3] == 69) {    // E
                    pos = i;
                    break;
                }
            }
            
            // The CRC covers the chunk type
            for (int i = 0; i < 4; i++) {
                crc = crc32Update(pngData[pos + i], crc);
            }
            
            // Read chunk size
            int chunkSize = (pngData[pos - 4] & 255) << 24 | 
                          (pngData[pos - 3] & 255) << 16 | 
                          (pngData[pos - 2] & 255) << 8 | 
                          (pngData[pos - 1] & 255);
            
            int colorValue = 0;
            for (int i = 0; i < chunkSize; i += 3) {
                // Read current RGB values
                int r = pngData[pos + 4 + i] & 255;
                int g = pngData[pos + 4 + i + 1] & 255;
                int b = pngData[pos + 4 + i + 2] & 255;
                
                if (colorScheme != -1) {
                    // Use predefined color palette
                    int[][] sourcePalette = colorPalettes[colorScheme];
                    int[][] targetPalette = colorPalettes[colorScheme + 1];
                    int paletteSize = sourcePalette.length;
                    
                    for (int j = 0; j < paletteSize; j++) {
                        if (sourcePalette[j][0] == r &&
                            sourcePalette[j][1] == g &&
                            sourcePalette[j][2] == b) {
                            pngData[pos + 4 + i] = (byte)targetPalette[j][0];
                            pngData[pos + 4 + i + 1] = (byte)targetPalette[j][1];
                            pngData[pos + 4 + i + 2] = (byte)targetPalette[j][2];
                            break;
                        }
                    }
                } else {
                    // Convert to grayscale if colorScheme is -1
                    int avg = (r + g + b) / 3;
                    colorValue = avg << 16 | avg << 8 | avg;
                    pngData[pos + 4 + i] = (byte)(colorValue >> 16);
                    pngData[pos + 4 + i + 1] = (byte)(colorValue >> 8);
                    pngData[pos + 4 + i + 2] = (byte)colorValue;
                }
                
                // Update CRC
                crc = crc32Update(pngData[pos + 4 + i], crc);
                crc = crc32Update(pngData[pos + 4 + i + 1], crc);
                crc = crc32Update(pngData[pos + 4 + i + 2], crc);
            }
            
            // Update final CRC
            crc = ~crc;
            // The inverted CRC goes big-endian into the four bytes right after the data, where PNG
            // stores the chunk CRC.
            pngData[pos + 4 + chunkSize] = (byte)(crc >> 24);
            pngData[pos + 4 + chunkSize + 1] = (byte)(crc >> 16);
            pngData[pos + 4 + chunkSize + 2] = (byte)(crc >> 8);
            pngData[pos + 4 + chunkSize + 3] = (byte)crc;
            
        } catch (Exception ex) {
            // Ignore PNG manipulation errors
        }
    }

    // CRC32 update helper
    private static int crc32Update(byte b, int crc) {
        if (checkValue19 != CheckTable.values[19]) return 0;
        
        // The byte is mixed into the low bits, then each of the eight steps shifts right one bit
        // and XORs in the constant when the bit shifted out was 1; the caller supplies the
        // all-ones start and the final inversion.
        int result = crc ^ (b & 255);
        
        for (int i = 0; i < 8; i++) {
            if ((result & 1) != 0) {
                result = (result >>> 1) ^ -306674912;
            } else {
                result = result >>> 1;
            }
        }
        
        return result;
    }
}
