/*
 * Turns a string with "<d...>" colour markers into wrapped lines with one colour per character,
 * then draws them character by character with a vertical scroll offset. setText fills lines,
 * lineColors, totalHeight and lineCount, and draw does nothing until it has run. The scroll offset
 * moves on each draw call according to the static scrollUp and scrollDown flags. Those flags are
 * shared by every instance and are set through startScrollUp, startScrollDown and stopScroll.
 */
package com.game.world;

import com.game.GameScreen;

import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public final class ColoredText {
   /**
    * Index 0 opens a coloured run and index 1 closes it.
    */
   private static char[] markerChars = new char[]{'<', '>'};
   /**
    * setText tests only element 0, the newline character.
    */
   private static char[] newlineMarkers = new char[]{'\n', 'n'};
   /**
    * Palette indexed by the digit after '<'; entry 0 is also the colour of unmarked text.
    */
   private int[] colors = new int[]{16777215, 16711680, 65280, 255, 16776960, 5607602, 4847605, 16777215};
   private String[] lines;
   /**
    * lineColors[line][i] is the colour of character i of lines[line].
    */
   private int[][] lineColors;
   /**
    * Height of the whole text, one line taller than the line count; draw uses it to decide when to
    * wrap the scroll around.
    */
   private int totalHeight;
   private boolean autoScroll = false;
   private int scrollSpeed = 3;
   /**
    * Added to the y of every row in draw; negative values move the text up.
    */
   private int scrollOffset;
   private int scrollCounter;
   private int lineHeight;
   private Font font;
   private static boolean scrollUp;
   private static boolean scrollDown;
   private int cursor = 0;
   private int lineCount;

   /**
    * Builds two parallel Vectors: pieces, which are joined into the text to wrap, and charColors,
    * which holds one entry per non-newline character. For example, "ab<1cd>" gives pieces "a",
    * "b", "cd" and colours [c0, c0, c1, c1], where c0 and c1 are colors[0] and colors[1]. The
    * colours are later handed out to the wrapped characters in order, so the two lists must stay
    * in step.
    */
   public final void setText(String text, int width) {
      Vector charColors = new Vector();
      Vector pieces = new Vector();
      char[] chars;
      int[] charBuffer = new int[(chars = text.toCharArray()).length];

      for(int pos = 0; pos < chars.length; ++pos) {
         if(chars[pos] == markerChars[0]) {
            int colorIndex;
            // A '<' not followed by a colour number is dropped. An unclosed marker runs to the end.
            if(pos + 1 < chars.length && (colorIndex = chars[pos + 1] - 48) >= 0 && colorIndex < this.colors.length) {
               // "<d...>" draws the enclosed text in colour number d
               String rest = text.substring(pos);
               int end = rest.indexOf(markerChars[1]);
               if(end < 0) {
                  end = rest.length();
               }
               String segment = rest.substring(2, end);
               // Skips "<d", the segment and, together with the loop's ++pos, the closing '>'. In
               // "ab<1cd>", pos goes from 2 to 6 and then to 7, which ends the loop.
               pos += segment.length() + 2;
               char[] segmentChars = segment.toCharArray();

               // Newlines inside a segment get no colour entry, matching the way a plain '\n' adds
               // a piece but no colour.
               for(int i = 0; i < segmentChars.length; ++i) {
                  if(segmentChars[i] != newlineMarkers[0]) {
                     charColors.addElement(new int[]{this.colors[colorIndex]});
                  }
               }

               pieces.addElement(segment);
            }
         } else if(chars[pos] == newlineMarkers[0]) {
            pieces.addElement("\n");
         } else {
            pieces.addElement((new StringBuffer()).append("").append(chars[pos]).toString());
            charColors.addElement(new int[]{this.colors[0]});
         }
      }

      String joined = "";

      for(int i = 0; i < pieces.size(); ++i) {
         joined = (new StringBuffer()).append(joined).append(pieces.elementAt(i)).toString();
      }

      this.lines = GameScreen.wrapText(joined, width);
      this.lineColors = new int[this.lines.length][];
      int colorPos = 0;

      // colorPos walks charColors across all wrapped lines, so each character of each line takes
      // the next stored colour.
      for(int line = 0; line < this.lines.length; ++line) {
         char[] lineChars = this.lines[line].toCharArray();
         this.lineColors[line] = new int[lineChars.length];

         for(int i = 0; i < lineChars.length; ++i) {
            int[] color = (int[])charColors.elementAt(colorPos);
            this.lineColors[line][i] = color[0];
            ++colorPos;
         }
      }

      this.lineHeight = GameScreen.fontHeight;
      this.font = GameScreen.font;
      if(this.lines.length > 0) {
         // For example, 3 lines at height 12 give 48.
         this.totalHeight = (this.lines.length + 1) * this.lineHeight;
      }

      // With no lines, totalHeight keeps its earlier value, and falls back to one line height if
      // that is not positive.
      if(this.totalHeight <= 0) {
         this.totalHeight = this.lineHeight;
      }

      this.lineCount = this.lines.length;
   }

   public final void resetScroll() {
      this.scrollOffset = 0;
      this.scrollCounter = 0;
   }

   /**
    * Each character is drawn in its own colour at x plus the widths of the characters before it,
    * in row y + line * lineHeight + scrollOffset. Any exception ends only that row.
    */
   public final void draw(Graphics g, int x, int y) {
      if(this.lines != null) {
         for(int line = 0; line < this.lineCount; ++line) {
            int charX = 0;
            try {
               for(int i = 0; i < this.lines[line].length(); ++i) {
                  char ch = this.lines[line].charAt(i);
                  if(this.lineColors != null) {
                     g.setColor(this.lineColors[line][i]);
                  }

                  g.drawChar(ch, charX + x, y + line * this.lineHeight + this.scrollOffset, 0);
                  charX += this.font.charWidth(ch);
               }
            } catch (Exception e) {
               ;
            }
         }

         // wrap around once the text has scrolled out of view
         if(this.scrollOffset < -(this.totalHeight + this.lineHeight / 2)) {
            // For example, with totalHeight 48 and lineHeight 12, once the offset passes below -54
            // it restarts at -12.
            this.scrollOffset = 0 - this.lineHeight;
            this.scrollCounter = 0;
         }

         // The offset changes after drawing, so it shows on the next call. scrollUp wins when both
         // flags are set, and it moves the text down the screen.
         if(scrollUp) {
            this.scrollOffset += this.scrollSpeed;
         } else if(scrollDown) {
            this.scrollOffset -= this.scrollSpeed;
         }

      }
   }

   public final void setScrollSpeed(int speed) {
      this.scrollSpeed = speed;
   }

   /**
    * Returns 0 when setText has never run.
    */
   public final int getLineCount() {
      try {
         return this.lines.length;
      } catch (Exception e) {
         return 0;
      }
   }

   /**
    * These flags are static, so they scroll every instance at once.
    */
   public static void startScrollUp() {
      scrollUp = true;
   }

   public static void startScrollDown() {
      scrollDown = true;
   }

   public static void stopScroll() {
      scrollDown = false;
      scrollUp = false;
   }
}
