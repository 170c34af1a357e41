/*
 * Translates raw device key codes into the game's internal key values, with remappings chosen by
 * GameScreen's currentMode and DeviceConfig.deviceModel.
 */
package com.game;

import com.game.device.DeviceConfig;

/*
键值匹配类：把按键码转换为游戏内部使用的键值
*/
public final class KeyMapper extends GameScreen { 
    public static int mapKeyCode(int k) { 
        // Negative codes are folded to positive, so -6 and 6 map alike.
        k = Math.abs(k);
        
        // This check comes first, so in left mode 1, 2, 5 and 6 never reach the switches below.
        if (currentMode == modeLeft) {
            switch (k) {
                case 1: return 1; 
                case 2: return 3; 
                case 5: return 4; 
                case 6: return 2; 
            }
        } 
        
        switch (k) { 
            case 20: return 5;
            case 11: return 7;
            // Two models swap the results for 21 and 22.
            case 22:if (DeviceConfig.deviceModel.equals("E2") || DeviceConfig.deviceModel.equals("V8")) { return 7;
                    } else return 6;
            case 21: if (DeviceConfig.deviceModel.equals("E2") || DeviceConfig.deviceModel.equals("V8")) { return 6;
                    } else return 7; 
        } 

        // On one model, letter codes become the codes of the keypad keys named in the comments.
        if (DeviceConfig.deviceModel.equals("E62")) {
            switch (k) { 
                case 'y': return 51; //3键
                case 'n': return 57; //9键
                case 'm': return 48; //0键
                case 'u': return 42; //*号键
                case 'j': return 35; //#键
                case 'b': return 56; //8键
                case 'f': return 52; //4键
                case 'h': return 54; //6键
                case 'v': return 55; //7键
                case 'r': return 49; //1键
                case 't': return 50; //2键
            }
        } 
        
        return k; 
    } 
}
