/*
 * Npc sprites are built from rows of a table that loadNpcTable must load first, and they are moved
 * by one static command queue shared by all NPCs. queueCommand and queueCommands fill the queue.
 * updateMove takes its head as currentCommand, records the start point and asks
 * Engine.tileMap.moveCurrentNpc for a step. tryMove tests a step against the tile map and against
 * other solid NPCs. When a step is blocked, onMoveFailed pops the command, may play an animation
 * and set the script state, and resumes the script once a scripted batch has drained.
 */
package com.game.world;

import com.game.GameScreen;
import com.game.engine.DataTable;
import com.game.engine.Engine;
import com.game.engine.ResourceArchive;
import com.game.engine.Sprite;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public final class Npc extends Sprite {
   private static DataTable npcTable;
   public byte moveSpeed;
   /**
    * Each entry is an int[1] that holds one command code.
    */
   public static Vector commandQueue = new Vector();
   private Vector trail;
   /**
    * Next serial for kind 0 NPCs, starting at 1.
    */
   public static int nextNpcId = 1;
   public int serial;
   /**
    * Counts commands during which the NPC left its start point.
    */
   public static int moveCount;
   /**
    * savedX and savedY hold the position when the current command began.
    */
   private static int savedX;
   private static int savedY;
   public static boolean moved = false;
   /**
    * Negative means no command is active: -10 at start and -20 just after a command ends.
    */
   public static int currentCommand = -10;
   /**
    * Counts updateMove calls while scripted; it is used to end the pause after a command.
    */
   private static int waitTicks = 0;
   private static boolean waiting = false;
   /**
    * True from queueCommands until its batch has drained in onMoveFailed.
    */
   private static boolean scripted = false;

   /**
    * loadNpcTable must have run first. Column 3 of the table becomes kind: 1 lowers draw
    * priority, and 0 gives a serial and makes the NPC block others in tryMove.
    */
   public Npc(int id) {
      this.trail = new Vector();
      this.spriteId = (byte)id;
      this.moveSpeed = 20;
      this.kind = npcTable.getByte(id, 3);
      this.color = npcTable.getByte(id, 4);
      if(this.kind == 1) {
         this.priority = -1;
      } else if(this.kind == 0) {
         this.serial = nextNpcId;
         ++nextNpcId;
      }

      // The animation path is "/" + column 2 + ".at".
      this.loadAnimationDefault((new StringBuffer()).append("/").append(npcTable.getString(id, 2)).append(".at").toString());
      this.posY = 0;
      this.posX = 0;
      // The id is checked only after the table has been read; this prints a message and
      // construction goes on.
      if(id > npcTable.rowCount) {
         System.out.println((new StringBuffer()).append(id).append("超过npc的上限了").toString());
      }

   }

   /**
    * Reads "/Npc.xls" from the archive into the static table that every later constructor reads.
    */
   public static void loadNpcTable(ResourceArchive archive) {
      npcTable = new DataTable("/Npc.xls", archive);
   }

   /**
    * Direction 0 lowers y, 1 raises y, 2 lowers x and 3 raises x; other values test the current
    * point. For example, posX 40, direction 2 and distance 4 test x 36. The method only tests and
    * changes no position.
    */
   public final boolean tryMove(byte direction, int distance, int flags) {
      int newX = this.posX;
      int newY = this.posY;
      switch(direction) {
      case 0:
         newY -= distance;
         break;
      case 1:
         newY += distance;
         break;
      case 2:
         newX -= distance;
         break;
      case 3:
         newX += distance;
         break;
      }

      if(!Engine.tileMap.triggerCollision(newX, newY, this)) {
         this.onMoveFailed();
         return false;
      } else {
         // another solid NPC standing on the target point blocks the move
         Vector npcs = NpcManager.getNpcs();

         for(int i = 0; i < npcs.size(); ++i) {
            Sprite other;
            // Only other kind 0 sprites block, and the NPC itself is skipped.
            if((other = (Sprite)npcs.elementAt(i)) != this && other.kind == 0 && other.containsPoint(newX, newY)) {
               this.onMoveFailed();
               return false;
            }
         }

         return true;
      }
   }

   /**
    * Marks the current command finished with -20, which updateMove turns into a wait. moveCount grows
    * only if the NPC left the point where the command started.
    */
   private void onMoveFailed() {
      currentCommand = -20;
      if(this.posX != savedX || this.posY != savedY) {
         ++moveCount;
      }

      // The head of the queue is the command that has just ended; it is removed.
      if(commandQueue.size() >= 1) {
         commandQueue.elementAt(0);
         if(commandQueue.size() > 0) {
            commandQueue.removeElementAt(0);
         }

         // A registered NPC with a spriteId other than 8 that moved during the command gets an
         // okAnim with a random action and frame color - 1, and the script state is set to 2.
         if(this.spriteId != 8 && NpcManager.containsNpc(this) && (this.posX != savedX || this.posY != savedY)) {
            moved = true;
            Engine.mainCanvas.okAnim.setAction(Engine.randomRange(0, 4));
            Engine.mainCanvas.okAnim.setFrame(this.color - 1);
            Engine.mainCanvas.okAnim.resetFrame(0);
            Engine.scriptRunner.setState(2);
         }

         // After the last command of a scripted batch, the script runs again.
         if(scripted && commandQueue.size() == 0) {
            scripted = false;
            Engine.scriptRunner.run();
         }

      }
   }

   /**
    * Uses the same direction codes as tryMove but applies them without any check; other codes
    * change nothing.
    */
   public final void move(int direction, int distance) {
      switch(direction) {
      case 0:
         this.posY -= distance;
         return;
      case 1:
         this.posY += distance;
         return;
      case 2:
         this.posX -= distance;
         return;
      case 3:
         this.posX += distance;
      default:
      }
   }

   /**
    * Only y is shifted, by the tile map's offsetY.
    */
   public final void render(Graphics g) {
      int x = this.posX;
      int y = this.posY + Engine.tileMap.offsetY;
      if(this.kind == 0) {
         int[] point = new int[]{x, y};
         if(this.trail == null) {
            this.trail = new Vector();
         }

         this.trail.addElement(point);

         // After the add, up to four points are drawn, the newest last, each with trail frame i %
         // 3. The trail is then trimmed back to three.
         for(int i = 0; i < this.trail.size(); ++i) {
            int[] trailPoint = (int[])this.trail.elementAt(i);
            GameScreen.trailPanel.drawFrame(g, trailPoint[0] - GameScreen.trailPanel.width / 2, trailPoint[1] - GameScreen.trailPanel.height / 2, i % 3);
         }

         // keep only the last few positions
         if(this.trail.size() > 3) {
            this.trail.removeElementAt(0);
         }
      }

      this.paintAnimation(g, x, y);
      // Frame 1 is set after painting, so it shows on the next render.
      if(this == Engine.currentNpc) {
         this.setFrame(1);
      }

   }

   /**
    * Drops the command when four are already queued, and does not set scripted.
    */
   public static void queueCommand(int command) {
      int[] entry = new int[]{command};
      if(commandQueue.size() < 4) {
         commandQueue.addElement(entry);
      }
   }

   /**
    * Queues the whole batch with no cap and marks it scripted, so onMoveFailed resumes the script
    * when it drains.
    */
   public static void queueCommands(int[] commands) {
      scripted = true;

      for(int i = 0; i < commands.length; ++i) {
         int[] entry = new int[]{commands[i]};
         commandQueue.addElement(entry);
      }

   }

   /**
    * A -20 starts a pause. While scripted, waitTicks counts every call and ends the pause when it
    * exceeds 10, so a pause lasts from 1 to 11 calls. When not scripted, the pause ends at once. A
    * new command starts only when none is active.
    */
   public final void updateMove() {
      if(currentCommand == -20) {
         waiting = true;
      }

      if(scripted) {
         ++waitTicks;
         if(waitTicks > 10) {
            waitTicks = 0;
            waiting = false;
         }
      } else {
         waiting = false;
      }

      if(!waiting && currentCommand < 0 && commandQueue.size() > 0) {
         int[] entry;
         currentCommand = (entry = (int[])commandQueue.elementAt(0))[0];
         savedX = this.posX;
         savedY = this.posY;
      } else if(commandQueue.size() > 0) {
         // While a command runs or a pause lasts and the queue is not empty, moveCurrentNpc is
         // also called with -10.
         Engine.tileMap.moveCurrentNpc((byte)-10);
      }

      // script codes 1-4 and the keypad codes of '2', '8', '4', '6' steer up, down, left, right
      switch(currentCommand) {
      // currentCommand stays set after the switch, so the same step is asked for on every call
      // until onMoveFailed replaces it with -20. Case 1 falls into default, which only breaks.
      case 1:
      case 50:
         Engine.tileMap.moveCurrentNpc((byte)0);
      default:
         break;
      case 2:
      case 56:
         Engine.tileMap.moveCurrentNpc((byte)1);
         break;
      case 3:
      case 52:
         Engine.tileMap.moveCurrentNpc((byte)2);
         break;
      case 4:
      case 54:
         Engine.tileMap.moveCurrentNpc((byte)3);
      }

   }
}
