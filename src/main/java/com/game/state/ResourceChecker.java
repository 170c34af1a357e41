/*
 * Reports whether a resource is loaded by testing Backend.resource against null.
 */
package com.game.state;

import core.Backend;

public final class ResourceChecker {
   public static boolean isResourceLoaded() {
      return Backend.resource != null;
   }
}
