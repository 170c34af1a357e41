/*
 * Holds a ShortTable array field that both constructors leave null.
 */
package com.game.engine;

final class TableHolder
{
  public ShortTable[] tables;

  private TableHolder(Sprite sprite, byte unused)
  {
  }

  TableHolder(Sprite sprite) { this(sprite, (byte) 0); }

}
