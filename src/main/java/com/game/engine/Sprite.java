/*
 * Plays frame-based sprite animations loaded from a binary resource and draws them from regions of
 * shared images. loadAnimation parses the data into images, per-image clip rectangles, action
 * groups of frame tables, and frame sets of positioned parts with a body box and an optional
 * attack box, then selects action 0. Each paint call draws the current frame set and advances the
 * frame counter, so animation speed follows how often paint runs. Images and raw byte arrays are
 * cached in static arrays shared by every Sprite until clearCache, and the static loadOk flag
 * collects failures from the loading helpers during one load.
 */
package com.game.engine;

import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class Sprite extends Engine {
   public int spriteId;
   public byte priority;
   /**
    * Index of the frame table within the current action; setAction reapplies it to the newly
    * chosen action.
    */
   private byte tableIndex = 0;
   /**
    * Position inside currentFrame.values; paint wraps it back to 0 whenever it is out of range.
    */
   private int frameIndex;
   public int posX;
   public int posY;
   public int frameInterval = 10;
   public int kind = 0;
   public int color = 0;
   private static byte imageCount;         // 全局已加载图片计数
   private static byte dataCount;
   private static int loadCount = 0;
   private static String[] imageNames = new String[30];
   private static Image[] imageCache = new Image[30];
   private static byte[][] dataCache = new byte[30][];     // 全局数据缓存（跨实例共享）
   private static String[] dataNames = new String[30];
   private static boolean useAlpha = false;
   private static boolean cacheFull = false;
   private static boolean directDraw = false;
   private boolean visible = true;
   private TableHolder currentAction;
   private ShortTable currentFrame;
   private SpriteData currentFrameSet;
   /**
    * Shared by loadAnimation, loadImage and readResource; any of them clears it on failure during
    * the same load.
    */
   private static boolean loadOk;
   private int actionGroup;
   private byte frameTick = 0;
   private int elapsed = 0;
   private int boundsPadding = 40;
   /**
    * Frame index seen at the start of the last paint, compared with frameIndex by isFrameChanged.
    */
   private int lastFrameIndex = 0;
   private boolean animationEnded = false;
   private static byte loadFlag;
   private boolean playing = true;
   /**
    * While pauseTicks or delayTicks is above zero the frame does not advance; paint counts both
    * down to zero.
    */
   private int pauseTicks;
   private int delayTicks;
   private Image[] frameImages;
   /**
    * Source rectangles indexed as clipRects[image][clip]; right and bottom are passed to
    * drawTransformed as width and height.
    */
   private Rect[][] clipRects;
   private TableHolder[] actionGroups;
   private SpriteData[] frameSets;

   public static void setDirectGraphics(boolean enabled) {
      directDraw = enabled;
   }

   public final void setPlaying(boolean playing) {
      this.playing = playing;
   }

   public final boolean isFrameChanged() {
      // True between a paint that stepped to a new frame and the next paint, and only when the
      // frame set drawn last has an attack box.
      return this.currentFrameSet.hasAttackBox && this.lastFrameIndex != this.frameIndex;
   }

   public final boolean isLastFrame() {
      return this.animationEnded;
   }

   public final void paint(Graphics g) {
      this.paintAnimation(g, this.posX, this.posY);
   }

   public final void paintAnimation(Graphics g, int x, int y) {
      // Copied before advancing, so after a paint that steps the frame, lastFrameIndex trails
      // frameIndex until the next paint.
      if (this.lastFrameIndex != this.frameIndex) {
         this.lastFrameIndex = this.frameIndex;
      }

      if (this.currentFrame != null) {
         if (this.frameIndex > this.currentFrame.values.length - 1 || this.frameIndex < 0) {
            this.frameIndex = 0;
         }

         // 帧值：/100 为帧集索引，%10 为持续的节拍数
         int frameSetIndex = this.currentFrame.values[this.frameIndex] / 100;
         // For a value of 305, frame set 3 is drawn and the frame advances once frameTick reaches
         // 5.
         this.currentFrameSet = this.frameSets[frameSetIndex];
         if (this.currentFrameSet != null) {
            for(short partIndex = 0; partIndex < this.currentFrameSet.size; ++partIndex) {
               this.paintClip(g, this.currentFrameSet.imageIndices[partIndex], this.currentFrameSet.clipIndices[partIndex],
                       this.currentFrameSet.flags[partIndex],
                       x + this.currentFrameSet.xPositions[partIndex],
                       y + this.currentFrameSet.yPositions[partIndex]);
            }
         }

         if (this.playing) {
            // Holds only until the next playing paint, so isLastFrame reports true just between
            // the paint that stepped onto the final entry and the one after it.
            this.animationEnded = false;
            // Both counters must be zero to advance; frameTick still grows while they are not.
            if (this.frameTick >= this.currentFrame.values[this.frameIndex] % 10 && this.pauseTicks == 0 && this.delayTicks == 0) {
               this.frameTick = 0;
               ++this.frameIndex;
               // Marks arrival at the last entry, not passing it; stepping past leaves frameIndex
               // equal to the length, which the range check above turns back to 0 on the next
               // paint.
               if (this.frameIndex == this.currentFrame.values.length - 1) {
                  this.animationEnded = true;
               }
            }

            ++this.frameTick;
         }
      }

      // Counters run down on every paint, even when not playing or when no frame table is set, and
      // stop at zero.
      --this.pauseTicks;
      --this.delayTicks;
      if (this.pauseTicks < 0) {
         this.pauseTicks = 0;
      }

      if (this.delayTicks < 0) {
         this.delayTicks = 0;
      }

   }

   private void paintClip(Graphics g, int imageIndex, int clipIndex, int transform, int x, int y) {
      // Each part names an image and one of that image's clip rectangles.
      Rect clip = this.clipRects[imageIndex][clipIndex];
      try {
         if (this.frameImages[imageIndex] != null) {
            drawTransformed(g, this.frameImages[imageIndex], clip.left, clip.top, clip.right, clip.bottom, transform, x, y);
         }
      } catch (Exception e) {
         // A failing part is printed with the spriteId and the remaining parts are still drawn.
         System.out.println("=" + this.spriteId + "--" + e);
      }
   }

   public final boolean isVisible() {
      return this.visible;
   }

   /**
    * Uses the body box of the last drawn frame set, with right and bottom as width and height and
    * edges excluded; for posX 100, left -10 and right 20, x must lie strictly between 90 and 110.
    */
   public final boolean containsPoint(int x, int y) {
      int spriteLeft = this.posX + this.currentFrameSet.bodyBox.left;
      int spriteTop = this.posY + this.currentFrameSet.bodyBox.top;
      int spriteRight = this.currentFrameSet.bodyBox.right;
      int spriteBottom = this.currentFrameSet.bodyBox.bottom;
      return x > spriteLeft && x < spriteLeft + spriteRight && y > spriteTop && y < spriteTop + spriteBottom;
   }

   /**
    * Clamps into 0..actionGroups.length-1, so with 5 groups 9 becomes 4 and -2 becomes 0; returns
    * early before a load has built the groups.
    */
   public final void setAction(int actionIndex) {
      if (this.actionGroups == null) {
         return;
      }

      if (actionIndex > this.actionGroups.length - 1) {
         actionIndex = this.actionGroups.length - 1;
      }

      if (actionIndex < 0) {
         actionIndex = 0;
      }

      this.actionGroup = actionIndex;
      this.currentAction = this.actionGroups[this.actionGroup];
      this.setFrame(this.tableIndex);
   }

   public final void setFrame(int frameIndex) {
      // A sprite whose last load failed is invisible and keeps its current table.
      if (!this.visible) {
         return;
      }

      // The table index is clamped to the action's table count, so an index from a longer action
      // lands on the new action's last table.
      if (frameIndex > this.currentAction.tables.length - 1) {
         frameIndex = this.currentAction.tables.length - 1;
      }

      if (frameIndex < 0) {
         frameIndex = 0;
      }

      this.tableIndex = (byte)frameIndex;
      this.currentFrame = this.currentAction.tables[this.tableIndex];
   }

   public final void resetFrame(int frameIndex) {
      // Rewinds to the first entry of the current table.
      this.frameIndex = 0;
      if (this.frameIndex > this.currentFrame.values.length - 1) {
         this.frameIndex = 0;
      }
   }

   public final void setActionAndFrame(int actionIndex, int frameIndex) {
      this.setAction(actionIndex);
      this.setFrame(frameIndex);
   }

   /**
    * Draws a width by height region starting at (srcX, srcY) at (destX, destY), either through
    * Graphics.drawRegion or, when setDirectGraphics(true) was called, through DirectGraphics with
    * a clip window.
    */
   public static void drawTransformed(Graphics g, Image img, int srcX, int srcY, int width, int height, int transform, int destX, int destY) {
      // Nothing is drawn for a null image, a negative source corner, or when width - srcX or
      // height - srcY exceeds the image size.
      if (img != null && width - srcX <= img.getWidth() && height - srcY <= img.getHeight() && srcX >= 0 && srcY >= 0) {
         int offsetY;
         int offsetX;
         if (!directDraw) {
            // Anchor 0 places the region's top-left corner at the destination.
            g.drawRegion(img, srcX, srcY, width, height, transform, destX, destY, 0);
         } else {
            DirectGraphics dg = DirectUtils.getDirectGraphics(g);
            // The whole image is drawn shifted, so the clip keeps only the region (turned for 4 to 7).
            g.setClip(destX, destY, transform < 4 ? width : height, transform < 4 ? height : width);
            switch(transform) {
               default:
                  // Each case offsets the whole image so the source region lands on (destX, destY)
                  // under the last argument's manipulation; the clip set above hides the rest.
                  dg.drawImage(img, destX - srcX, destY - srcY, 0, 0);
                  break;
               case 1:
                  dg.drawImage(img, destX - srcX, destY - (img.getHeight() - height - srcY), 0, 16384);
                  break;
               case 2:
                  // Offsets here count from the right edge: an image 64 wide with srcX 16 and
                  // width 16 is drawn at destX - 32.
                  dg.drawImage(img, destX - (img.getWidth() - width - srcX), destY - srcY, 0, 8192);
                  break;
               case 3:
                  offsetX = img.getWidth() - width - srcX;
                  offsetY = img.getHeight() - height - srcY;

                  dg.drawImage(img, destX - offsetX, destY - offsetY, 0, 180);
                  break;
               case 4:
                  dg.drawImage(img, destX - srcY, destY - srcX, 0, 8462);
                  break;
               case 5:
                  dg.drawImage(img, destX - (img.getHeight() - height - srcY), destY - srcX, 0, 270);
                  break;
               case 6:
                  dg.drawImage(img, destX - srcY, destY - (img.getWidth() - width - srcX), 0, 90);
                  break;
               case 7:
                  dg.drawImage(img, destX - (img.getHeight() - height - srcY), destY - (img.getWidth() - width - srcX), 0, 8282);
            }
         }

         // Both paths end with the clip reset to a fixed 600 by 600 area, so a caller's own clip
         // is not kept.
         g.setClip(0, 0, 600, 600);
      }
   }

   public final boolean isOnScreen() {
      // Uses frame set 0's body box and a 40 pixel margin; horizontally it compares against 0 and
      // screenWidth, vertically against the absolute tileMap.offsetY and that plus screenHeight.
      if (this.posX + this.frameSets[0].bodyBox.right + this.boundsPadding > 0
              && this.posY + this.frameSets[0].bodyBox.bottom + this.boundsPadding > Math.abs(tileMap.offsetY)
              && this.posX < screenWidth + this.boundsPadding
              && this.posY < Math.abs(tileMap.offsetY) + screenHeight + this.boundsPadding) {
         return true;
      }
      return false;
   }

   public final boolean collidesWith(Sprite other) {
      // Tests this sprite's attack box against the other sprite's body box; false when either has
      // no frame set drawn yet or this frame set has no attack box.
      if (other != null && other.currentFrameSet != null && this.currentFrameSet != null && this.currentFrameSet.hasAttackBox) {
         int myLeft = this.posX + this.currentFrameSet.attackBox.left;
         int myTop = this.posY + this.currentFrameSet.attackBox.top;
         int myRight = this.currentFrameSet.attackBox.right;
         int myHeight = this.currentFrameSet.attackBox.bottom;
         int otherLeft = other.posX + other.currentFrameSet.bodyBox.left;
         int otherTop = other.posY + other.currentFrameSet.bodyBox.top;
         int otherRight = other.currentFrameSet.bodyBox.right;
         // Edges count as touching, unlike containsPoint.
         return otherTop + other.currentFrameSet.bodyBox.bottom >= myTop
                 && otherTop <= myTop + myHeight
                 && otherLeft + otherRight >= myLeft
                 && otherLeft <= myLeft + myRight;
      }
      return false;
   }

   public final int getAction() {
      return this.actionGroup;
   }

   public final int getFrameCount() {
      return this.currentAction != null ? this.currentAction.tables.length : 0;
   }

   public final int getFrame() {
      return this.tableIndex;
   }

   public final int[] getPoint(int frameSetIndex, int partIndex) {
      SpriteData frameSet = this.frameSets[frameSetIndex];
      int[] point = new int[2];
      // Sums are cast to short, so results outside the short range wrap.
      point[0] = (short)(frameSet.xPositions[partIndex] + this.posX);
      point[1] = (short)(frameSet.yPositions[partIndex] + this.posY);
      return point;
   }

   public final void loadAnimationDefault(String path) {
      this.loadAnimation(path, null, 0);
   }

   public final void loadAnimation(String path, ResourceArchive archive) {
      this.loadAnimation(path, archive, 0);
   }

   /**
    * Reads, in order: image count and UTF names, actions with their tables of short entries, per
    * image a clip count and clips as a packed int plus a short bottom, then frame sets with parts,
    * an optional attack box and a body box.
    */
   private void loadAnimation(String path, ResourceArchive archive, int mode) {
      loadOk = true;
      ++loadCount;
      byte[] rawData;
      if ((rawData = loadBytes(path, archive)) != null) {
         try {
            loadFlag = 0;
            ByteArrayInputStream byteStream = new ByteArrayInputStream(rawData);
            DataInputStream inputStream;
            short loadedImageCount = (inputStream = new DataInputStream(byteStream)).readShort();
            // An array left from an earlier load is reused, so images already in its slots are
            // kept.
            if (this.frameImages == null) {
               this.frameImages = new Image[loadedImageCount];
            }

            // A count differing from the reused array marks the load failed while parsing carries
            // on.
            if (loadedImageCount != this.frameImages.length) {
               loadOk = false;
            }

            for(int imgIdx = 0; imgIdx < loadedImageCount; ++imgIdx) {
               String imageName = inputStream.readUTF();
               if (this.frameImages[imgIdx] == null) {
                  // Names get a leading slash before the cache lookup, so the same file always
                  // maps to the same cache key.
                  this.frameImages[imgIdx] = loadImage("/" + imageName, archive);
               }
            }

            short actionCount = inputStream.readShort();
            this.actionGroups = new TableHolder[actionCount];

            short tableLength;
            for(int actGroup = 0; actGroup < actionCount; ++actGroup) {
               tableLength = inputStream.readShort();
               this.actionGroups[actGroup] = new TableHolder(this);
               this.actionGroups[actGroup].tables = new ShortTable[tableLength];

               for(int table = 0; table < tableLength; ++table) {
                  short tableEntryCount = inputStream.readShort();
                  this.actionGroups[actGroup].tables[table] = new ShortTable(this, tableEntryCount);
                  ShortTable frameTable = this.actionGroups[actGroup].tables[table];

                  for(int entry = 0; entry < frameTable.values.length; ++entry) {
                     frameTable.values[entry] = inputStream.readShort();
                  }
               }
            }

            short[] clipGroupSizes = new short[loadedImageCount];
            this.clipRects = new Rect[loadedImageCount][];

            int clipEntryCount;
            for(clipEntryCount = 0; clipEntryCount < loadedImageCount; ++clipEntryCount) {
               clipGroupSizes[clipEntryCount] = inputStream.readShort();
               this.clipRects[clipEntryCount] = new Rect[clipGroupSizes[clipEntryCount]];

               for(int rectIdx = 0; rectIdx < clipGroupSizes[clipEntryCount]; ++rectIdx) {
                  this.clipRects[clipEntryCount][rectIdx] = new Rect(this);
                  // 打包的整数：低三位为 left，中间三位为 top，其余为 right
                  int packedInt = inputStream.readInt();
                  // For 48012345 this gives left 345, top 12 and right 48.
                  this.clipRects[clipEntryCount][rectIdx].left = (short)(packedInt % 1000);
                  this.clipRects[clipEntryCount][rectIdx].top = (short)(packedInt / 1000 % 1000);
                  this.clipRects[clipEntryCount][rectIdx].right = (short)(packedInt / 1000000);
                  this.clipRects[clipEntryCount][rectIdx].bottom = inputStream.readShort();
               }
            }

            clipEntryCount = inputStream.readShort();
            this.frameSets = new SpriteData[clipEntryCount];

            for(int frSetIdx = 0; frSetIdx < clipEntryCount; ++frSetIdx) {
               tableLength = inputStream.readShort();
               this.frameSets[frSetIdx] = new SpriteData(this, tableLength);
               SpriteData spriteFrameSet = this.frameSets[frSetIdx];

               // Each part is x, y as shorts, a flag byte used as the draw transform, then clip
               // and image indices as shorts.
               for(int sprIdx = 0; sprIdx < spriteFrameSet.size; ++sprIdx) {
                  spriteFrameSet.xPositions[sprIdx] = inputStream.readShort();
                  spriteFrameSet.yPositions[sprIdx] = inputStream.readShort();
                  spriteFrameSet.flags[sprIdx] = inputStream.readByte();
                  spriteFrameSet.clipIndices[sprIdx] = inputStream.readShort();
                  spriteFrameSet.imageIndices[sprIdx] = inputStream.readShort();
               }

               spriteFrameSet.hasAttackBox = inputStream.readBoolean();
               // The four attack box shorts are present only when this boolean is true.
               if (spriteFrameSet.hasAttackBox) {
                  spriteFrameSet.attackBox = new Rect(this);
                  spriteFrameSet.attackBox.left = inputStream.readShort();
                  spriteFrameSet.attackBox.top = inputStream.readShort();
                  spriteFrameSet.attackBox.right = inputStream.readShort();
                  spriteFrameSet.attackBox.bottom = inputStream.readShort();
               }

               spriteFrameSet.bodyBox.left = inputStream.readShort();
               spriteFrameSet.bodyBox.top = inputStream.readShort();
               spriteFrameSet.bodyBox.right = inputStream.readShort();
               spriteFrameSet.bodyBox.bottom = inputStream.readShort();
            }

            inputStream.close();
            byteStream.close();
         } catch (Exception e) {
            loadOk = false;
         }
      } else {
         loadOk = false;
      }

      // A failed load hides the sprite, and setFrame then ignores calls; on success action 0 and
      // frame set 0 are selected so paint and the box tests have data.
      this.visible = loadOk;
      if (loadOk) {
         this.setAction(0);
         this.currentFrameSet = this.frameSets[0];
      }

   }

   /**
    * Returns a cached image when the name matches one of the first imageCount entries; otherwise
    * tries the archive, then the classpath under /res.
    */
   private static Image loadImage(String fileName, ResourceArchive archive) {
      for (int i = 0; i < imageCount; ++i) {
         if (fileName.compareTo(imageNames[i]) == 0) {
            return imageCache[i];
         }
      }
      // The name is written to the next slot before loading, and the counter moves on only when
      // loadFlag is 0.
      imageNames[imageCount] = fileName;
      Image image = null;
      if (archive != null) {
         image = archive.getImage(fileName);
      }

      if (image == null) {
         try {
            image = Image.createImage("/res" + fileName);
         } catch (Exception e) {
            // A missing classpath image clears loadOk, and null is cached and returned.
            loadOk = false;
         }
      }

      if (loadFlag == 0) {
         imageCache[imageCount] = image;
         ++imageCount;
      }
      return image;
   }

   /**
    * Replaces the image and data caches and zeroes the counters; dataNames is left, which is
    * harmless because loadBytes only matches names whose dataCache slot is non-null.
    */
   public static void clearCache() {
      imageNames = null;
      imageCache = null;
      dataCache = null;
      System.gc();
      imageNames = new String[30];
      imageCache = new Image[30];
      dataCache = new byte[30][];
      imageCount = 0;
      dataCount = 0;
      loadCount = 0;
   }

   /**
    * Looks up the path among cached byte arrays, then tries the archive and the /res classpath
    * copy; the result is cached when loadFlag is 0, and null comes back when no source has the
    * data or an exception is thrown.
    */
   private static byte[] loadBytes(String filePath, ResourceArchive archive) {
      try {
         for (int i = 0; i < dataCache.length; ++i) {
            // The non-null check skips empty slots, including slots emptied by clearCache.
            if (dataCache[i] != null && filePath.compareTo(dataNames[i]) == 0) {
               return dataCache[i];
            }
         }

         byte[] result = null;
         if (archive != null) {
            result = archive.getBytes(filePath);
         }

         if (result == null) {
            result = readResource("/res" + filePath);
         }

         if (result != null) {
            if (loadFlag == 0) {
               dataCache[dataCount] = result;
               dataNames[dataCount] = filePath;
               ++dataCount;
            }

            // Reaching 30 entries only prints a notice.
            if (dataCount >= 30) {
               System.out.println("数据上线了30");
            }

            return result;
         }
      } catch (Exception e) {
         System.out.println(filePath + "--里的数据有问题");
         e.printStackTrace();
      }
      return null;
   }

   /**
    * A missing resource makes getResourceAsStream return null, so the call throws and the catch
    * clears loadOk and returns null.
    */
   private static byte[] readResource(String resourcePath) {
      try {
         InputStream inputStream;
         byte[] buffer = new byte[(inputStream = "o".getClass().getResourceAsStream(resourcePath)).available()];
         int totalBytes = buffer.length;
         // available() 不可靠时逐字节统计长度后重新打开
         if (totalBytes < 5) {
            // Reading byte by byte to count the length uses up the stream, which is why it is
            // reopened below before readFully.
            while(inputStream.read() != -1) {
               ++totalBytes;
            }

            buffer = new byte[totalBytes];
            inputStream.close();
            inputStream = "o".getClass().getResourceAsStream(resourcePath);
         }

         new DataInputStream(inputStream).readFully(buffer);
         inputStream.close();
         return buffer;
      } catch (Exception e) {
         loadOk = false;
         return null;
      }
   }
}
