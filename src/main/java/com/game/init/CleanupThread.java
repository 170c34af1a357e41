/*
 * Runs Backend.cleanup on its own thread when started; the screen passed to the constructor is not
 * kept.
 */
package com.game.init;

import core.Backend;

final class CleanupThread extends Thread {
   CleanupThread(GateScreen screen) {
   }

   public final void run() {
      Backend.cleanup();
   }
}
