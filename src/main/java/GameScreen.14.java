import com.nokia.mid.ui.FullCanvas;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.util.Random;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

public final class GameScreen extends FullCanvas implements Runnable, CommandListener {

   // Each key has to match its entry in CheckTable.keys, otherwise the guarded method does nothing.
   public static int integrityKey0 = 56637;
   public static int integrityKey1 = 19415;
   public static int integrityKey2 = 37781;
   public static int integrityKey3 = 8548;
   public static int integrityKey4 = 36475;
   public static int checkValue5   = 50282;
   public static int integrityKey6 = 55305;
   public static int integrityKey7 = 13990;

   public static short screenWidth;

   public static short screenHeight;

   public static short  baseY;
   public static int    bottomBarHeight;
   static Image         borderImage2;
   static Image         backgroundImage;
   static Image[] mapImages;
   static Image         bannerImage;
   static Image[] addhpImages;
   static Image arrowImage;
   static Image[]       archerImages;

   public static String[] pakNames;
   public static byte[][] pakData;

   public static boolean hasItem;
   public static boolean isPaused;
   public static boolean isLoading;

   public static String[] cheatCodes;

   public StringBuffer textBuffer;

   public static TextResources textBank;
   public static String[] menuItems;

   public static Random random;

   public static Font  menuFont;
   public static int lineHeight;

   public static int visibleLines;
   public static int scrollPos;

   public static boolean flagA;

   public static byte campStage;
   public static byte  filterMode;

   private static boolean commandPending;

   public static byte counter;
   public static short    bonus;
   public static boolean flagB;
   public static int coinCount;
   public static boolean flagC;

   public static boolean  keepHeader;

   public static byte[][] colorTable;

   private static Command  leftCommand;
   private static Command rightCommand;

   public static boolean leftArrowOn;
   public static boolean rightArrowOn;

   public static byte leftScroll;
   public static byte rightScroll;

   public final void drawTextPanel(Graphics graphics, int x, int y, int width, int height) {
      if (integrityKey0 != CheckTable.keys[0]) return;
      int boxHeight = height;
      int boxX = x;
      int boxY = y;
      // The panel always spans screenWidth from boxX.
      drawPanel(graphics, boxX, boxY, screenWidth, boxHeight);
      
      if (keepHeader) {
         // Anchor 40 (BOTTOM|RIGHT) puts the image's bottom-right corner at the right screen edge
         // and the panel's bottom.
         graphics.drawImage(archerImages[1], screenWidth, boxY + boxHeight, 40);
      }
      
      int textX = boxX + 9;
      int textY = boxY + 1;
      
      if (TextResources.nameStrings == null) return;
      
      int totalLines = TextResources.nameStrings.length;
      graphics.setColor(0xFFFFFF);
      
      // Draws at most visibleLines names starting at scrollPos, stopping after the last name.
      for (int i = scrollPos; i < scrollPos + visibleLines && i < totalLines; i++) {
         graphics.drawString(TextResources.nameStrings[i], textX, textY, 20);
         textY += lineHeight;
      }
   }

   public final void drawButton(Graphics graphics, String  label, int x, int y, int width, int height, boolean highlighted) {
      if (integrityKey3 != CheckTable.keys[3]) return;
      if (y + height > screenHeight) {
         y = screenHeight - height;
      }

      int minWidth = menuFont.stringWidth(label) + 2;
      // Widening happens before the x clamp so a button grown for its label is still pulled back
      // on screen.
      if (minWidth > width) {
         width = minWidth;
      }

      if (x + width > screenWidth) {
         x = screenWidth - width;
      }

      int fillColor;
      int borderColor;
      if (highlighted) {
         fillColor = 4879773;
         borderColor = 12245223;
      } else {
         fillColor = 3368550;
         borderColor = 10526884;
      }

      graphics.setColor(fillColor);
      graphics.fillRect(x, y, width, height);
      graphics.setColor(borderColor);
      graphics.drawRect(x + 1, y + 1, width - 2, height - 2);
      // Anchor 17 (TOP|HCENTER) centres the label, one pixel right of centre and one pixel down
      // from the top.
      graphics.drawString(label, x + (width >> 1) + 1, y + 1, 17);
   }

   public final void drawPanel(Graphics graphics, int x, int y, int width, int height) {
      if (integrityKey7 != CheckTable.keys[7]) return;
      graphics.setColor(4879773);
      graphics.fillRect(x, y, width, height);
      graphics.setColor(12245223);
      graphics.drawRect(x + 1, y + 1, width - 2, height - 2);
   }

   public static final void drawFrame(Graphics graphics, int x, int y, int width, int height) {
      if (integrityKey4 != CheckTable.keys[4]) return;
      graphics.setColor(4879773);
      // The fill reaches one pixel beyond the outline on every side. drawRect covers width + 1
      // pixels, hence width + 3.
      graphics.fillRect(x - 1, y - 1, width + 3, height + 3);
      graphics.setColor(12245223);
      graphics.drawRect(x, y, width, height);
   }

   public static final void drawBar(Graphics g, int y, int height) {
      if (integrityKey0 != CheckTable.keys[0]) return;
      // Starting 5 pixels left and 10 pixels wider pushes the side bevels off screen, leaving only
      // the top and bottom edges.
      drawBeveledBox(g, -5, y, screenWidth + 10, height);
   }

   public static final void drawBeveledBox(Graphics graphics, int x, int y, int width, int height) {
      if (checkValue5 != CheckTable.keys[5]) return;
      graphics.setColor(4879773);
      // Three layers: a 1-pixel outer edge, a 2-pixel ring in the second colour, then the first
      // colour inside. Boxes under 6 pixels lose the inner layers.
      graphics.fillRect(x, y, width, height);
      graphics.setColor(12245223);
      graphics.fillRect(x + 1, y + 1, width - 2, height - 2);
      graphics.setColor(4879773);
      graphics.fillRect(x + 3, y + 3, width - 6, height - 6);
   }

   public static final void drawNestedBox(Graphics graphics, int x, int y, int width, int height, int innerColor, int outerColor) {
      if (integrityKey4 != CheckTable.keys[4]) return;
      graphics.setColor(outerColor);
      graphics.fillRect(x, y, width, height);
      graphics.setColor(innerColor);
      graphics.fillRect(x + 1, y + 1, width - 2, height - 2);
      graphics.setColor(outerColor);
      graphics.fillRect(x + 3, y + 3, width - 6, height - 6);
   }

   public static final void fillScreen(Graphics graphics, int color) {
      if (integrityKey2 != CheckTable.keys[2]) return;
      graphics.setColor(color);
      graphics.fillRect(0, 0, screenWidth, screenHeight);
   }

   public static final void clearScreen(Graphics graphics) {
      if (integrityKey2 != CheckTable.keys[2]) return;
      graphics.setColor(13158);
      graphics.fillRect(0, 0, screenWidth, screenHeight);
   }

   public static final int randomRange(int min, int max) {
      if (integrityKey6 != CheckTable.keys[6]) return 0;
      int value;
      if ((value = random.nextInt()) < 0) {
         value = -value;
      }

      // Requires max >= min. The result then lies in min..max inclusive, e.g. randomRange(2, 5)
      // takes value % 4 + 2.
      return value % (max - min + 1) + min;
   }

   public static final int randomInt() {
      if (integrityKey0 != CheckTable.keys[0]) return 0;
      return random.nextInt();
   }

   public static final Image loadImage(String name) {
      if (integrityKey7 != CheckTable.keys[7]) return null;
      Image image = null;

      try {
         byte data[];
         // Pak entries take precedence over JAR files of the same name. Any failure returns null.
         if ((data = findResource(new StringBuffer().append(name).append(".png").toString())) == null) {
            image = Image.createImage(new StringBuffer().append("/").append(name).append(".png").toString());
         } else {
            image = Image.createImage(data, 0, data.length);
         }
      } catch (Exception ex) {
         new StringBuffer().append("error  ").append(name).toString();
      }

      return image;
   }

   public static final Image loadTintedImage(String name, int colorIndex) {
      if (integrityKey0 != CheckTable.keys[0]) return null;
      byte[] imageData = null;

      try {
         imageData = findResource(new StringBuffer().append(name).append(".png").toString());
      } catch (Exception ex) {
      }

      if (imageData == null) {
         imageData = readPngData(name);
      }

      // The palette is changed in a copy so the cached pak bytes stay untinted for later loads.
      byte[] copy = new byte[imageData.length];
      System.arraycopy(imageData, 0, copy, 0, imageData.length);
      TextResources.recolorPngPalette(copy, colorIndex);
      return Image.createImage(copy, 0, copy.length);
   }

   public static final void loadResourceTable(String name, boolean skip, int index) throws Exception {
      if (integrityKey3 != CheckTable.keys[3]) return;
      if (skip) {
         return;
      } else {
         // /1.pak layout: a short count, then count pairs of UTF name and short size, then the
         // data blocks in the same order. It is loaded once; later calls return while pakNames is
         // set.
         if (pakNames == null) {
            pakNames = null;
            InputStream stream = ((Object)GameMIDlet.instance).getClass().getResourceAsStream("/1.pak");
            DataInputStream in;
            short count;
            pakNames = new String[count = (in = new DataInputStream(stream)).readShort()];
            int i = 0;
            int[] sizes = new int[count];

            for(; i < count; ++i) {
               pakNames[i] = in.readUTF();
               sizes[i] = in.readShort();
            }

            pakData = (byte[][])null;
            pakData = new byte[pakNames.length][];

            for(i = 0; i < count; ++i) {
               pakData[i] = new byte[sizes[i]];
               in.readFully(pakData[i]);
            }

            in.close();
         }

      }
   }

   public static final byte[] findResource(String name) throws Exception {
      if (checkValue5 != CheckTable.keys[5]) return null;
      if (pakNames == null) {
         return null;
      } else {
         int count = pakNames.length;

         for(int i = 0; i < count; ++i) {
            // Exact, case-sensitive match on the bare name without a leading slash. The cached
            // array itself is returned, not a copy.
            if (name.equals(pakNames[i])) {
               return pakData[i];
            }
         }

         return null;
      }
   }

   public static final InputStream openResource(String name) throws Exception {
      if (integrityKey0 != CheckTable.keys[0]) return null;
      byte[] data;
      // Pak first, then the JAR path with a leading slash added.
      return (data = findResource(name)) == null ? ((Object)GameMIDlet.instance).getClass().getResourceAsStream(new StringBuffer().append("/").append(name).toString()) : new ByteArrayInputStream(data);
   }

   public static final int readFully(byte[] data, InputStream stream) throws Exception {
      if (integrityKey2 != CheckTable.keys[2]) return 0;
      int bytesRead = 0;
      int remaining = data.length;

      byte[] buffer = new byte[512];
      // Reads chunks of at most 512 bytes until data is full or the stream ends. The return value
      // is below data.length only at end of stream.
      while (remaining > 0) {
         int chunkSize;
         if (remaining > 512) {
            chunkSize = 512;
         } else {
            chunkSize = remaining;
         }

         int read;
         if ((read = stream.read(buffer, 0, chunkSize)) < 0) {
            break;
         }

         System.arraycopy(buffer, 0, data, bytesRead, read);
         bytesRead += read;
         remaining -= read;
      }

      return bytesRead;
   }

   public static final byte[] readPngData(String name) {
      if (integrityKey0 != CheckTable.keys[0]) return null;
      // Files larger than 10000 bytes are cut off at that size.
      byte[] buffer = new byte[10000];

      try {
         InputStream stream = ((Object)GameMIDlet.instance).getClass().getResourceAsStream(new StringBuffer().append("/").append(name).append(".png").toString());
         int bytesRead = readFully(buffer, stream);
         stream.close();
         byte[] result = new byte[bytesRead];
         System.arraycopy(buffer, 0, result, 0, bytesRead);
         buffer = result;
      } catch (Exception ex) {
      }

      return buffer;
   }
   
   public static final byte[] readRecord(String recordName, int recordId) throws Exception {
      if (integrityKey2 != CheckTable.keys[2]) return null;
      RecordStore store;
      int count;
      if ((count = (store = RecordStore.openRecordStore(recordName, true)).getNumRecords()) == 0) {
         return null;
      } else {
         // Slot recordId is record ID recordId + 1. An ID not present makes getRecord throw.
         byte[] record = store.getRecord(recordId + 1);
         store.closeRecordStore();
         return record;
      }
   }
   
   public static final void writeRecord(String recordName, int recordId, byte[] data) throws Exception {
      if (integrityKey4 != CheckTable.keys[4]) return;
      RecordStore store;
      int count;
      // RMS record IDs start at 1, so slot n is stored as ID n+1. A short store is padded with
      // empty records so the data lands at that ID, e.g. 1 record and recordId 3 adds IDs 2 and 3
      // empty, then the data as ID 4. This relies on IDs being assigned in order with none
      // deleted.
      if ((count = (store = RecordStore.openRecordStore(recordName, true)).getNumRecords()) <= recordId) {
         for(int i = count; i < recordId; ++i) {
            store.addRecord((byte[])null, 0, 0);
         }

         store.addRecord(data, 0, data.length);
      } else {
         store.setRecord(recordId + 1, data, 0, data.length);
      }

      store.closeRecordStore();
   }
   
   /**
    * The write order here is the save format. loadState reads the same fields in the same order
    * and types, so any field added or moved must change both.
    */
   public final byte[] saveState() throws Exception {
      if (integrityKey4 != CheckTable.keys[4]) return null;
      ByteArrayOutputStream bytes = new ByteArrayOutputStream();
      DataOutputStream out;
      (out = new DataOutputStream(bytes)).writeByte(Unit.player.gridX);
      out.writeByte(Unit.player.gridY);
      out.writeBoolean(flagA);
      out.writeBoolean(flagB);
      out.writeBoolean(flagC);
      out.writeByte(counter);
      out.writeShort(bonus);
      // coinCount is an int but stored as one byte, so values outside -128..127 do not survive a
      // save.
      out.writeByte(coinCount);
      out.writeInt(ActionEvent.doneMask);
      out.writeByte(campStage);
      out.writeByte(filterMode);
      out.writeInt(Unit.budget);
      out.writeInt(ActionEvent.usedMask);
      out.writeInt(ActionEvent.claimedMask);
      // Counts are single signed bytes. A list of 128 or more entries reads back negative, so
      // loadState skips its loop and parses the remaining bytes out of step. The same holds for
      // allUnits, items and skills.
      out.writeByte(Unit.shopItems.size());
      int i = 0;
      int count = Unit.shopItems.size();

      for(byte[] entry; i < count; out.writeByte(entry[1])) {
         entry = (byte[])Unit.shopItems.elementAt(i);
         out.writeByte(entry[0]);
         ++i;
      }

      out.writeByte(Unit.allUnits.size());
      i = 0;
      count = Unit.allUnits.size();

      while(true) {
         if (i >= count) {
            byte[] result = bytes.toByteArray();
            out.close();
            return result;
         }

         Unit unit = (Unit)Unit.allUnits.elementAt(i);
         out.writeByte(unit.typeId);
         out.writeByte(unit.jobType);
         out.writeByte(unit.level);
         out.writeByte(unit.extraFlags);
         out.writeByte(unit.variant);
         out.writeByte(unit.attack);
         out.writeByte(unit.maxHp);
         out.writeByte(unit.armor);
         out.writeByte(unit.evasion);
         out.writeByte(unit.maxAmmo);
         out.writeByte(unit.ammo);
         out.writeByte(unit.magic);
         out.writeByte(unit.range);
         out.writeByte(unit.weaponId);
         out.writeInt(unit.maxPower);
         out.writeByte(unit.flags);
         out.writeBoolean(unit.active);
         out.writeByte(unit.gridX);
         out.writeByte(unit.gridY);
         out.writeByte(unit.bonusA);
         out.writeByte(unit.rank);
         out.writeByte(unit.bonusB);
         out.writeByte(unit.bonusC);
         out.writeShort(unit.killCount);
         out.writeByte(unit.items.size());

         byte[] pair;
         int j;
         for(j = 0; j < unit.items.size(); ++j) {
            pair = (byte[])unit.items.elementAt(j);
            out.writeByte(pair[0]);
            out.writeByte(pair[1]);
         }

         out.writeByte(unit.skills.size());

         for(j = 0; j < unit.skills.size(); ++j) {
            pair = (byte[])unit.skills.elementAt(j);
            out.writeByte(pair[0]);
            out.writeByte(pair[1]);
         }

         ++i;
      }
   }

   public final void loadState(byte[] data) throws Exception {
      if (integrityKey4 != CheckTable.keys[4]) return;
      DataInputStream in = new DataInputStream(new ByteArrayInputStream(data));
      // Existing units and lists are cleared before reading. If the data is short and a read
      // throws EOFException, whatever was loaded so far remains.
      Unit.clearAll(true);
      Unit.player.gridX = in.readByte();
      Unit.player.gridY = in.readByte();
      flagA = in.readBoolean();
      flagB = in.readBoolean();
      flagC = in.readBoolean();
      counter = in.readByte();
      bonus = in.readShort();
      coinCount = in.readByte();
      ActionEvent.doneMask = in.readInt();
      campStage = in.readByte();
      filterMode = in.readByte();
      Unit.budget = in.readInt();
      ActionEvent.usedMask = in.readInt();
      ActionEvent.claimedMask = in.readInt();
      int shopCount = in.readByte();

      int count;
      for(count = 0; count < shopCount; ++count) {
         byte[] entry = new byte[]{in.readByte(), in.readByte()};
         Unit.shopItems.addElement(entry);
      }

      count = in.readByte();

      for(int x = 0; x < count; ++x) {
         Unit unit;
         (unit = new Unit((byte)0)).typeId = in.readByte();
         unit.jobType = in.readByte();
         unit.level = in.readByte();
         unit.extraFlags = in.readByte();
         unit.variant = in.readByte();
         unit.attack = in.readByte();
         unit.maxHp = in.readByte();
         unit.armor = in.readByte();
         unit.evasion = in.readByte();
         unit.maxAmmo = in.readByte();
         unit.ammo = in.readByte();
         unit.magic = in.readByte();
         unit.range = in.readByte();
         unit.weaponId = in.readByte();
         unit.maxPower = in.readInt();
         unit.flags = in.readByte();
         unit.active = in.readBoolean();
         unit.gridX = in.readByte();
         unit.gridY = in.readByte();
         unit.bonusA = in.readByte();
         unit.rank = in.readByte();
         unit.bonusB = in.readByte();
         unit.bonusC = in.readByte();
         unit.killCount = in.readShort();

         int j = in.readByte();

         int k;
         for(k = 0; k < j; ++k) {
            byte[] item = new byte[]{in.readByte(), in.readByte()};
            unit.items.addElement(item);
         }

         j = in.readByte();

         for(k = 0; k < j; ++k) {
            byte[] skill = new byte[]{in.readByte(), in.readByte()};
            unit.skills.addElement(skill);
         }

         // baseRange is not saved, so it is rebuilt from the stored range.
         unit.baseRange = unit.range;
         unit.updateName();
         unit.updateJobName(unit.jobType);
         Unit.assignVisualType(unit);
         // A stored weapon whose status bit the unit lacks is reset to 0.
         if (!unit.hasStatusBit(Unit.getWeaponMask(unit.weaponId))) {
            unit.weaponId = 0;
         }

         Unit.updateSprites(unit);
         Unit.updatePixelPosition(unit);
         Unit.allUnits.addElement(unit);
      }

      // Slots are rebuilt once, after every unit is in allUnits.
      Unit.rebuildUnitSlots();
      in.close();
   }

   public final byte[] saveSettings() throws Exception {
      if (checkValue5 != CheckTable.keys[5]) return null;
      ByteArrayOutputStream bytes = new ByteArrayOutputStream();
      DataOutputStream out;
      (out = new DataOutputStream(bytes)).writeBoolean(hasItem);
      out.writeBoolean(isPaused);
      out.writeBoolean(isLoading);

      byte[] row;
      for(int i = 0; i < 3; ++i) {
         out.writeByte((row = colorTable[i])[0]);
         out.writeByte(row[1]);
         out.writeByte(row[2]);
      }

      row = bytes.toByteArray();
      out.close();
      return row;
   }

   public final void loadSettings(byte[] data) throws Exception {
      if (integrityKey0 != CheckTable.keys[0]) return;
      // Null means no saved settings, so current values stay.
      if (data == null) {
         return;
      } else {
         DataInputStream in;
         hasItem = (in = new DataInputStream(new ByteArrayInputStream(data))).readBoolean();
         isPaused = in.readBoolean();
         isLoading = in.readBoolean();

         // colorTable must already hold three rows of at least three bytes; they are filled in
         // place.
         for(byte i = 0; i < 3; ++i) {
            colorTable[i][0] = in.readByte();
            colorTable[i][1] = in.readByte();
            colorTable[i][2] = in.readByte();
         }

         in.close();
      }
   }

   public final byte commandCode(String label) {
      if (integrityKey1 != CheckTable.keys[1]) return 0;
      // Maps the three known labels to 0, 1 and 2, and others to -1. A failed key check also
      // returns 0.
      if (label.equals(TextResources.strings[6])) return 0;
      if (label.equals(TextResources.strings[9])) return 1;
      if (label.equals(TextResources.strings[8])) return 2;
      return -1;
   }

   public final void clearSoftKeys() {
      if (integrityKey1 != CheckTable.keys[1]) return;
      if (leftCommand != null) {this.removeCommand(leftCommand); leftCommand = null;}
      if (rightCommand != null) {this.removeCommand(rightCommand); rightCommand = null;}
      leftArrowOn = false;
      rightArrowOn = false;
   }

   public final void setSoftKeys(String leftLabel, String rightLabel) {
      if (integrityKey7 != CheckTable.keys[7]) return;
      clearSoftKeys();
      // Only the flags and codes are set here. A null label leaves that side's arrow off and its
      // previous scroll code unchanged.
      if (leftLabel != null) {
         leftArrowOn = true;
         leftScroll = commandCode(leftLabel);
      }
      if (rightLabel != null) {
         rightArrowOn = true;
         rightScroll = commandCode(rightLabel);
      }
   }

   // -------------------- Digit drawing --------------------
   public static final void drawNumber(Graphics graphics, int x, int y, String text) {
      if (checkValue5 != CheckTable.keys[5]) return;
      // Glyph index persists across characters; an unknown character repeats the previous glyph.
      int glyph = -1;
      if (text != null && !text.equals("")) {
         int drawX = x;
         int drawY = y;
         int length = text.length();

         for(int idx = 0; idx < length; ++idx) {
            // Subtracting '0' maps digits to 0-9. '/' gives -1 (glyph 10), '-' gives -3 (glyph 11)
            // and '~' gives 78 (glyph 12).
            int ch = text.charAt(idx) - 48;
            graphics.setClip(drawX, drawY, 5, 8);
            if (ch >= 0 && ch < 10) {
               glyph = ch;
            } else if (ch == -1) {
               glyph = 10;
            } else if (ch == -3) {
               glyph = 11;
            } else if (ch == 78) {
               glyph = 12;
            }

            // glyph stays -1 until a known character appears, so leading unknown characters are
            // skipped without advancing drawX.
            if (glyph >= 0) {
               // arrowImage is a strip of 5-pixel cells. Shifting it left by glyph*5 under the 5x8
               // clip shows one cell, e.g. glyph 3 draws the image at drawX - 15.
               graphics.drawImage(arrowImage, drawX - glyph * 5, drawY, 20);
               drawX += 5;
            }
         }

         // The clip stays on the Graphics after return, so it is reset to the full screen. Null or
         // empty text never changes the clip.
         graphics.setClip(0, 0, screenWidth, screenHeight);
      }
   }

   public final int textWidth(String text) {
      if (integrityKey1 != CheckTable.keys[1]) return 0;
      // Matches the 5-pixel advance in drawNumber, but counts every character, including leading
      // ones drawNumber skips. Null or empty text gives -1, not 0.
      return text == null || text.equals("") ? -1 : text.length() * 5;
   }

   public final void commandAction(Command cmd, Displayable displayable) {
      if (integrityKey4 != CheckTable.keys[4]) return;
      if (cmd == leftCommand) {
         registerPress(1024);
         return;
      }
      if (cmd == rightCommand) {
         registerPress(2048);
         return;
      }
      // Any command other than the two soft keys only clears commandPending.
      commandPending = false;
   }

}
