/*
 * Loads a tile map from a resource archive, keeps its tile layers, NPC trigger rectangles and a
 * collision grid, and draws it with an optional screen shake. loadMap parses the binary map,
 * builds collisionGrid from the first tile layer and then writes NPC ids into it, spawning NPCs
 * when mode is 0. render draws through MapRenderer while scrolling is enabled and tile by tile
 * otherwise; shake moves offsetY up and down over successive renders. triggerCollision tests
 * points against the first layer and starts the script of an NPC rectangle, and onEvent swaps in a
 * map named by the running script.
 */
package com.game.engine;

import com.game.GameScreen;
import com.game.MainCanvas;
import com.game.world.NpcManager;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class TileMap extends Engine {
   private Image tileImage;
   private byte[] tileData;
   private byte[] attrData;
   private byte layerCount;
   private String[] npcNames;
   private short[] npcX;
   private short[] npcY;
   private short[] npcW;
   private short[] npcH;
   private byte viewCols;
   private byte viewRows;
   private byte mapCols;
   private byte mapRows;
   /**
    * -1 when the last rectangle test hit none; otherwise the index whose script already ran, so it
    * is not started again.
    */
   private int selectedNpc = -1;
   private int shakeTick;
   private int shakeLimit;
   private boolean shaking = false;
   private int shakeAmount;
   private MapRenderer scroller;
   boolean opened = false;
   public int offsetX;
   public int offsetY;
   public byte tileW;
   public byte tileH;
   private boolean enabled = true;
   private short par;
   /**
    * Rows by columns: -1 where the first-layer byte is negative, -2 elsewhere, and NPC ids written
    * over those by loadMap.
    */
   private short[][] collisionGrid;
   private String mapName;
   private boolean mapLoaded = false;

   public TileMap() {
      this.setScrollEnabled(true);
   }

   /**
    * Passing true keeps a renderer that already exists; passing false clears it.
    */
   public final void setScrollEnabled(boolean enabled) {
      if (enabled && this.scroller == null) {
         this.scroller = new MapRenderer(this);
      } else if (!enabled) {
         this.scroller = null;
      }
   }

   /**
    * Reads a UTF image name, byte columns, rows, tile width, height and layer count, the tile
    * layers and an attribute layer, NPC rectangles with script names, NPC placements, a short par
    * and a UTF name; any exception is printed and ends the load where it stopped.
    */
   public final void loadMap(String mapName, ResourceArchive archive, int mode) {
      try {
         byte[] mapData;
         if ((mapData = archive.getBytes(mapName)) == null) {
            return;
         }

         ByteArrayInputStream byteStream = new ByteArrayInputStream(mapData);
         DataInputStream dataStream = new DataInputStream(byteStream);
         String imagePath = dataStream.readUTF();
         this.tileImage = archive.getImage("/" + imagePath + ".png");
         this.mapCols = dataStream.readByte();
         this.mapRows = dataStream.readByte();
         this.tileW = dataStream.readByte();
         this.tileH = dataStream.readByte();
         this.layerCount = dataStream.readByte();
         // Layers are stored one after another, each mapCols * mapRows bytes long.
         this.tileData = new byte[this.mapCols * this.mapRows * this.layerCount];
         this.attrData = new byte[this.mapCols * this.mapRows];
         dataStream.read(this.tileData);
         dataStream.read(this.attrData);

         byte npcCount = dataStream.readByte();
         this.npcNames = new String[npcCount];
         this.npcX = new short[npcCount];
         this.npcY = new short[npcCount];
         this.npcW = new short[npcCount];
         this.npcH = new short[npcCount];

         for (int i = 0; i < npcCount; ++i) {
            this.npcX[i] = dataStream.readShort();
            this.npcY[i] = dataStream.readShort();
            this.npcW[i] = dataStream.readShort();
            this.npcH[i] = dataStream.readShort();
            this.npcNames[i] = dataStream.readUTF();
         }

         // Built before the NPC placements are read so that their ids overwrite the default cell
         // values.
         this.buildCollision();

         int npcEntryCount = dataStream.readByte();
         if (mode == 0) {
            // With mode 0 the script runner's lineCount grows by the entry count plus 20 and
            // stepCount by one per entry.
            scriptRunner.lineCount += npcEntryCount + 20;
         }

         // 解析失败时沿用上一个 npc 编号
         int npcId = 0;
         int x;
         int y;
         String params;
         for (int entryIdx = 0; entryIdx < npcEntryCount; ++entryIdx) {
            if (mode == 0) {
               ++scriptRunner.stepCount;
            }

            y = dataStream.readByte();
            x = dataStream.readByte();
            int commaPos;
            // "12,3" gives npcId 12 and only checks that 3 parses; a single value that fails to
            // parse keeps the previous npcId, starting from 0.
            if ((commaPos = (params = dataStream.readUTF().toLowerCase()).indexOf(",")) > 0) {
               npcId = Integer.parseInt(params.substring(0, commaPos));
               Integer.parseInt(params.substring(commaPos + 1, params.length()));
            } else {
               try {
                  npcId = Integer.parseInt(params);
               } catch (NumberFormatException e) {
                  System.out.println("地图加的npc有问题----->>iD:" + params + "--位置【" + x + "," + y + "】");
                  e.printStackTrace();
               }

               randomRange(0, 4);
            }

            // The grid is indexed [row][column], so the placement's y comes first.
            this.collisionGrid[y][x] = (short)npcId;
            if (mode == 0) {
               NpcManager.spawnNpc(npcId, x, y);
            }
         }

         this.par = dataStream.readShort();
         // The stored name always starts with a carriage return.
         this.mapName = '\r' + dataStream.readUTF();

         this.selectedNpc = -1;
         dataStream.close();
      } catch (Exception e) {
         e.printStackTrace();
      }

   }

   public final void render(Graphics g) {
      // tileW stays 0 until a map has loaded, so nothing is drawn before that.
      if (this.tileW < 1) {
         return;
      }

      if (this.shaking) {
         // Even ticks add shakeAmount and odd ticks take it away, so each pair of renders leaves
         // offsetY where it started.
         if (this.shakeTick % 2 == 0) {
            this.offsetY += this.shakeAmount;
         } else {
            this.offsetY -= this.shakeAmount;
         }

         ++this.shakeTick;
         // Stopping only on an even tick means the last shift applied was the subtraction, so
         // offsetY ends at its pre-shake value.
         if (this.shakeTick > this.shakeLimit && this.shakeTick % 2 == 0) {
            this.shakeAmount = 0;
            this.shaking = false;
            this.shakeTick = 0;
            this.shakeLimit = 0;
         }
      }

      if (this.scroller != null) {
         // MapRenderer is drawn twice, the second time shifted by shakeAmount with the sign chosen
         // by tick parity.
         MapRenderer.renderOffscreen(this.scroller, g, 0, 0);
         int shiftedY = 0;
         if (this.shaking) {
            if (this.shakeTick % 2 == 0) {
               shiftedY = 0 + this.shakeAmount;
            } else {
               shiftedY = 0 - this.shakeAmount;
            }
         }

         MapRenderer.renderOffscreen(this.scroller, g, 0, -shiftedY);
      } else {
         // Positive offsets are not allowed, so the map never starts below the top edge.
         if (this.offsetY > 0) {
            this.offsetY = 0;
         }

         int startCol = 0;
         // With offsetY -40 and tileH 16, drawing starts at row 2; one extra row below covers the
         // partly visible row at the bottom.
         int startRow = Math.abs(this.offsetY) / this.tileH;
         int imageTileWidth = this.tileImage.getWidth();

         for (int y = startRow; y < startRow + this.viewRows + 1; ++y) {
            for (int x = startCol; x < startCol + this.viewCols; ++x) {
               if (y >= this.mapRows || x >= imageTileWidth || y < 0 || x < 0) {
                  continue;
               }

               int tileIndex = this.tileAt(x, y, 1);
               // Source position comes from tiles per image row: an image 128 wide with 16 by 16
               // tiles has 8 per row, so tile 19 is taken from (48, 32).
               Sprite.drawTransformed(g, this.tileImage, tileIndex % (imageTileWidth / this.tileW) * this.tileW,
                       tileIndex / (imageTileWidth / this.tileW) * this.tileH,
                       this.tileW, this.tileH, 0,
                       x * this.tileW, y * this.tileH + this.offsetY);

               if (this.layerCount == 2) {
                  int overlayIndex;
                  // Only overlay tiles with an index above 0 are drawn; a 0 byte gives -1 from
                  // tileAt.
                  if ((overlayIndex = this.tileAt(x, y, 2)) > 0) {
                     Sprite.drawTransformed(g, this.tileImage,
                             overlayIndex % (imageTileWidth / this.tileW) * this.tileW,
                             overlayIndex / (imageTileWidth / this.tileW) * this.tileH,
                             this.tileW, this.tileH, 0,
                             x * this.tileW, y * this.tileH + this.offsetY);
                  }
               }
            }
         }
      }

      // The clip goes back to the full screen after either path, and the colour is left set to a
      // fixed value.
      g.setClip(0, 0, screenWidth, screenHeight);
      g.setColor(16711680);
   }

   public final void shake(int amplitude, int duration) {
      if (this.shaking) {
         return;
      }

      this.shakeAmount = amplitude;
      this.shaking = true;
      this.shakeTick = 0;
      // After a finished shake shakeLimit is 0, so duration is used as given.
      if (this.shakeLimit % 2 == 0) {
         this.shakeLimit = duration;
      } else {
         this.shakeLimit = duration + 1;
      }
   }

   public final void moveCurrentNpc(byte direction) {
      byte speed = currentNpc.moveSpeed;
      // A successful tryMove moves the NPC and clears boxStopped; a failed one sets it and starts
      // the win phase.
      if (currentNpc.tryMove(direction, speed, 3)) {
         currentNpc.move(direction, speed);
         MainCanvas.boxStopped = false;
      } else {
         MainCanvas.boxStopped = true;
         mainCanvas.startWinPhase();
      }
   }

   public final void onEvent(int eventType) {
      switch (eventType) {
         case -1001:
            this.openMap();
            break;
         case -1000:
            String targetMap = scriptRunner.getArg(0);
            // A name absent from the archive leaves the current map in place.
            if (scriptRunner.getArchive().contains(targetMap)) {
               this.opened = false;
               MainCanvas.resetGame();
               this.offsetX = 0;
               this.offsetY = 0;
               this.tileData = null;
               this.loadMap(targetMap, scriptRunner.getArchive(), 0);
               // The view size becomes the whole map before the renderer buffer is rebuilt.
               this.viewCols = this.mapCols;
               this.viewRows = this.mapRows;
               if (this.scroller != null) {
                  this.scroller.initBuffer();
                  this.scroller.drawTiles();
               }

               this.openMap();
            }
            System.gc();
            break;
         default:
            break;
      }
   }

   public final boolean triggerCollision(int x, int y, Sprite sprite) {
      // Points outside the map's pixel area never collide.
      if (x < 0 || y < 0 || x >= this.getPixelWidth() || y >= this.getPixelHeight()) {
         return false;
      }

      // Reads the first layer at the point's tile: with tileW 16, tileH 16 and 10 columns, (40,
      // 20) is index 12. Bytes of 1 or more block when the map is active; 0 and negative bytes do
      // not.
      if (this.tileData[x / this.tileW + y / this.tileH * this.mapCols] - 1 > -1 && this.enabled) {
         // NPC rectangles are checked only for spriteId 0 while GameScreen.state is 2.
         if (sprite.spriteId == 0 && GameScreen.state == 2) {
            // A point inside no rectangle clears selectedNpc.
            for (int i = 0; i < this.npcX.length; ++i) {
               // Rectangle edges are excluded.
               if (x > this.npcX[i] && x < this.npcX[i] + this.npcW[i]) {
                  if (y > this.npcY[i] && y < this.npcY[i] + this.npcH[i]) {
                     // The script runs once per entry into a rectangle; staying inside only
                     // returns true.
                     if (this.selectedNpc != i) {
                        // Scripts whose names end in "box" reset the runner before starting.
                        if (this.npcNames[i].endsWith("box")) {
                           scriptRunner.reset();
                        }

                        scriptRunner.runScript("/" + this.npcNames[i]);
                        this.selectedNpc = i;
                     }
                     return true;
                  }
               }
            }
            this.selectedNpc = -1;
         }

         // A blocking tile returns true whether or not an NPC rectangle was hit.
         return true;
      } else {
         return false;
      }
   }

   static int pixelWidthOf(TileMap map) {
      return map.getPixelWidth();
   }

   /**
    * Arguments come as (y, x) but are passed on to tileAt as (x, y).
    */
   static int tileXOf(TileMap map, int y, int x, int layer) {
      return map.tileAt(x, y, layer)
              % (map.tileImage.getWidth() / map.tileW)
              * map.tileW;
   }

   static int pixelHeightOf(TileMap map) {
      return map.getPixelHeight();
   }

   static int tileYOf(TileMap map, int y, int x, int layer) {
      return map.tileAt(x, y, layer)
              / (map.tileImage.getWidth() / map.tileW)
              * map.tileH;
   }

   static Image imageOf(TileMap map) {
      return map.tileImage;
   }

   static int tileAtLayer(TileMap map, int x, int y, int layer) {
      // Always reads the second layer.
      return map.tileAt(x, y, 2);
   }

   public final void setActive(boolean enabled) {
      this.enabled = enabled;
   }

   public final boolean isOpened() {
      return this.opened;
   }

   public final short getPar() {
      return this.par;
   }

   /**
    * Returns the array itself, so changes made by callers alter the map's grid.
    */
   public final short[][] getCollisionGrid() {
      return this.collisionGrid;
   }

   private int getPixelWidth() {
      return this.mapCols * this.tileW;
   }

   private int getPixelHeight() {
      return this.mapRows * this.tileH;
   }

   private void openMap() {
      // Sets the script variable "map" to 0, marks the map opened and suspends the script runner.
      ScriptRunner.setVariable("map", 0);
      this.opened = true;
      scriptRunner.suspend();
   }

   private void buildCollision() {
      this.collisionGrid = new short[this.mapRows][this.mapCols];
      for (int row = 0; row < this.mapRows; ++row) {
         for (int col = 0; col < this.mapCols; ++col) {
            if (this.tileData[this.mapCols * row + col] < 0) {
               this.collisionGrid[row][col] = -1;
            } else {
               this.collisionGrid[row][col] = -2;
            }
         }
      }
   }

   private final int tileAt(int x, int y, int layer) {
      // A layer above layerCount yields -1, the same value as an empty cell.
      if (layer > this.layerCount) {
         return -1;
      }
      // The offset (layer - 1) * length / 2 points at the second layer when there are two: with 10
      // by 8 tiles, layer 2 at (3, 1) is index 93. The stored byte's absolute value minus one is
      // the tile, so 5 and -5 both give 4.
      return Math.abs(this.tileData[this.mapCols * y + x + (layer - 1) * this.tileData.length / 2]) - 1;
   }
}
