package com.game.world;

import com.game.GameScreen;
import com.game.MainCanvas;
import com.game.engine.Engine;

public final class ScriptActionHandler extends GameScreen {
   /**
    * Each action sets state to 4 or 2 where shown, then acts on the current script arguments.
    */
   public final void handleAction(int action) {
      switch(action) {
      case 0:
         int npcId = Engine.scriptRunner.getIntArg(0);
         int cellX = Engine.scriptRunner.getIntArg(1);
         int cellY = Engine.scriptRunner.getIntArg(2);
         Engine.scriptRunner.getIntArg(3);
         NpcManager.spawnNpc(npcId, cellX, cellY);
         return;
      case 1:
         state = 4;
         int targetId = Engine.scriptRunner.getIntArg(0);
         // The chosen NPC is kept in Engine.currentNpc, which Npc.render draws with frame 1. The
         // cursor jumps to its position.
         Engine.currentNpc = NpcManager.getNpcById(targetId);
         MainCanvas.cursor.posX = Engine.currentNpc.posX;
         MainCanvas.cursor.posY = Engine.currentNpc.posY;
         Engine.scriptRunner.setState(3);
         return;
      case 2:
         state = 2;
         // Every argument of this command becomes an NPC movement code. The batch is queued as
         // scripted, so the script resumes when it drains.
         Engine.scriptRunner.suspend();
         String[] args = Engine.scriptRunner.getArgs();
         int[] commands = new int[args.length];

         for(int i = 0; i < args.length; ++i) {
            commands[i] = Engine.scriptRunner.getIntArg(i);
         }

         Npc.queueCommands(commands);
         return;
      case 3:
         state = 4;
         Engine.mainCanvas.readPendingMessage();
         return;
      case 4:
         state = 2;
         Engine.mainCanvas.readPendingCode();
         return;
      case 5:
         Engine.mainCanvas.readMessageFlag();
         return;
      case 6:
         state = 2;
         Engine.mainCanvas.readPendingMessage();
         return;
      case 7:
         Engine.mainCanvas.showHint();
         Engine.scriptRunner.suspend();
      default:
      }
   }
}
