/*
 * Holds four short edges; the constructor does nothing with its sprite.
 */
package com.game.engine;

final class Rect {

	Rect(Sprite sprite) {

	}

	public short left, top, right, bottom;
}
