/*
 * Holds a variable's name; value and count start at zero.
 */
package com.game.engine;

final class VarEntry
{
  public int value;
  public int count;
  public String name;

  public VarEntry(ScriptRunner runner, String name, int initial)
  {
    this.name = name;
    this.value = 0;
    this.count = 0;
  }
}
