/*
 * Static fields hold state the rest of the game reads and writes directly: tile map, NPC manager,
 * screen size, script runner, canvas and current NPC. update and render are empty.
 */
package com.game.engine;

import java.util.Random;

import javax.microedition.lcdui.Graphics;

import com.game.MainCanvas;
import com.game.world.Npc;
import com.game.world.NpcManager;

public class Engine
{
    private static Random random = new Random();
    public static TileMap tileMap = new TileMap();
    public static NpcManager npcManager = new NpcManager();
    public static int screenWidth;
    public static int screenHeight;
    public static ScriptRunner scriptRunner;
    public static MainCanvas mainCanvas;
    public static Npc currentNpc;

    public Engine(){}
    

    public void update(){}
    
    public void render(Graphics graphics) {}
    
    /**
     * Returns min to max-1. For 2 and 5, nextInt -7 gives -7 % 3 = -1, abs 1, result 3. Returns 0
     * when max is 0 or equals min.
     */
    public static int randomRange(int min, int max)
    {
        if ((max == 0) || (max - min == 0))
          return 0;
        return Math.abs(random.nextInt() % (max - min)) + min;
    }
}
