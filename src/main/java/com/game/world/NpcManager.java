/*
 * Static front over SpriteManager that places NPCs and answers lookups. Some queries use
 * SpriteManager's static list, while others go through the private instance npcs.
 */
package com.game.world;

import com.game.GameScreen;
import com.game.engine.Engine;
import com.game.engine.Sprite;
import com.game.engine.SpriteManager;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public final class NpcManager extends GameScreen {
   private static SpriteManager npcs = new SpriteManager();

   public final void render(Graphics g) {
      SpriteManager.paintAll(g);
   }

   /**
    * Places the NPC at the centre of the cell. For example, with tileW 16, cellX 3 gives x 56. The
    * NPC is added only if it is visible.
    */
   public static void spawnNpc(int id, int cellX, int cellY) {
      Npc npc;
      // place the NPC in the middle of the given map cell
      (npc = new Npc(id)).posX = (short)(cellX * Engine.tileMap.tileW + Engine.tileMap.tileW / 2);
      npc.posY = (short)(cellY * Engine.tileMap.tileH + Engine.tileMap.tileH / 2);
      if(npc.isVisible()) {
         SpriteManager.addSprite(npc);
      }
   }

   /**
    * Empties the sprite list and the Sprite cache.
    */
   public static void clearNpcs() {
      SpriteManager.clear();
      Sprite.clearCache();
   }

   public static Vector getNpcs() {
      return SpriteManager.getSprites();
   }

   public static Npc findNpcUnder(Sprite sprite) {
      return npcs.findCollision(sprite);
   }

   public static Npc getNpcAt(int x, int y) {
      return npcs.findAt(x, y);
   }

   public static boolean containsNpc(Sprite sprite) {
      return SpriteManager.containsSprite(sprite);
   }

   public static Npc getNpcById(int id) {
      return npcs.findById(id);
   }

   public static boolean allMatched() {
      return npcs.resolveMatches();
   }

   public static int countFlags() {
      // Counts the sprites that SpriteManager returns for type 1.
      return npcs.getSpritesByType(1).size();
   }
}
