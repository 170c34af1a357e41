/*
 * Keeps one static list of sprites for the whole game and works over it: paintAll prunes finished
 * sprites and draws the visible ones in ascending y, while the lookups filter by kind and color.
 * The id, collision and point lookups cast kind-0 sprites to Npc and also reset every kind-0
 * sprite to frame 0. resolveMatches pairs kind-0 with kind-1 sprites and drives a canvas animation
 * from the match count.
 */
package com.game.engine;

import com.game.world.Npc;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public final class SpriteManager {

	/**
	 * Holds the matched-pair count from the previous resolveMatches call, so the animation updates
	 * only when the count changes.
	 */
	private int matchCount = 0;

	private static final Vector sprites = new Vector();

	// 触发绘画（按顺序绘制）
	public static void paintAll(Graphics g)
	{
		int i = 0;
		int[] ypos = new int[sprites.size()];
		int[] zorder = new int[sprites.size()];
		int j;
		for (j = 0; j < sprites.size(); j++)
		{
			Sprite sprite = (Sprite)sprites.elementAt(j);

			if (sprite != null) {
				// 把不要的精灵自动删除
				if (sprite.kind != 0 && sprite.frameInterval < 1 && sprite.spriteId != 0) {
                	sprites.removeElementAt(j--);
                	continue;
                }
				if (sprite.frameInterval < 1) {
					if(sprite.kind == 0 && sprite.color == 4) {
			              sprites.removeElementAt(j--);
			              continue;
			         }
				}
				if (sprite.isOnScreen()) {
					// The sort key is posY shifted by 1000 for priority, so -1 sorts ahead and 1
					// behind: a sprite at y 50 with priority 1 (key 1050) is drawn after one at y
					// 300 with no priority.
					int c = sprite.posY;
					if (sprite.priority == -1 )
						c = sprite.posY - 1000;
					else if (sprite.priority == 1)
						c = sprite.posY + 1000;
					ypos[i] = c;
					zorder[i] = j;
					i++;
				}
			}
		}

		int k = 0;
		int m = 0;
		// A bubble sort ascending by key; equal keys are never swapped, so they keep their list
		// order.
		for (k = 0; k < i; k++) {
			for (m = 0; m < i - k - 1; m++) {
				if (ypos[m] <= ypos[m + 1])
					continue;
				j = ypos[m];
				ypos[m] = ypos[(m + 1)];
				ypos[(m + 1)] = j;
				j = zorder[m];
				zorder[m] = zorder[(m + 1)];
				zorder[(m + 1)] = j;

			}

		}
		for (j = 0; j < i; j++) {
			// An index past the end of the list is skipped.
			if (zorder[j] >= sprites.size())
				continue;
			Sprite sprite = (Sprite) sprites.elementAt(zorder[j]);
			sprite.render(g);

		}

	}

	public static void addSprite(Sprite sprite) {
		sprites.addElement(sprite);

	}

	public final Vector getSpritesByType(int type) {

		return collectSprites(type, 1);
	}

	/**
	 * 通过类型取得精灵
	 */
	private static Vector collectSprites(int type, int matchBy) {
		// matchBy 1 takes sprites of the type whose color isn't 5. matchBy 0 takes all of the
		// type and resets each to frame 0. Other values give an empty list.
		Vector result = new Vector();

		for (int i = 0; i < sprites.size(); i++) {
			Sprite sprite = (Sprite) sprites.elementAt(i);
			if (sprite.kind == type) {
				if ((matchBy == 1) && (sprite.color != 5)) {
					result.addElement(sprite);
				} else if (matchBy == 0) {
					sprite.setFrame(0);
					result.addElement(sprite);
				}
			}
		}
		return result;
	}

	public static boolean containsSprite(Sprite sprite) {
		Sprite other = null;
		for (int i = 0; i < sprites.size(); i++) {
			other = (Sprite) sprites.elementAt(i);
			// Only the other sprite's kind is checked; the argument's kind is not compared.
			if ((other.color == sprite.color)
					&& (other.kind == 1)
					&& (sprite.posX == other.posX)
					&& (sprite.posY == other.posY))
				return true;

		}
		return false;
	}

	// 根据编号取得
	public final Npc findById(int sid) {

		// Every kind-0 sprite must be an Npc, or the cast throws.
		Vector candidates = collectSprites(0, 0);
		for (int i = 0; i < candidates.size(); i++) {
			Npc npc = (Npc) candidates.elementAt(i);
			if (npc.serial == sid)
				return npc;

		}
		return null;
	}

	// 是否碰到精灵了
	public final Npc findCollision(Sprite sprite) {

		Vector candidates = collectSprites(0, 0);
		resetAll(candidates);

		for (int i = 0; i < candidates.size(); i++) {
			Npc npc = (Npc) candidates.elementAt(i);

			if (sprite.collidesWith(npc)) {
				// The sprite is snapped to the first Npc it collides with.
				sprite.posX = npc.posX;
				sprite.posY = npc.posY;
				return npc;
			}

		}
		return null;
	}

	private static void resetAll(Vector list) {
		Npc npc = null;
		for (int i = 0; i < list.size(); i++) {
			npc = (Npc) list.elementAt(i);
			npc.setFrame(0);
		}
	}

	// 取相交的精灵
	public final Npc findAt(int x, int y) {

		Vector candidates = collectSprites(0, 0);
		resetAll(candidates);

		for (int i = 0; i < candidates.size(); i++) {
			Npc npc = (Npc) candidates.elementAt(i);

			if (npc.containsPoint(x, y)) {

				return npc;
			}
		}
		return null;
	}

	public static void clear() {

		sprites.removeAllElements();

	}

	public static Vector getSprites() {

		// This returns the live list, so changes made by callers affect painting and every lookup.
		return sprites;

	}

	// 类型0与类型1的精灵两两位置相同即为匹配，全部匹配时返回true
	public final boolean resolveMatches() {
		int i = 0;
		int j = 0;

		Vector sourceList = collectSprites(0, 1);
		Vector targetList = collectSprites(1, 1);

		// Empty or unequal lists fail at once, leaving matchCount unchanged.
		if ((sourceList.size() < 1) || (targetList.size() < 1)
				|| (sourceList.size() != targetList.size()))
			return false;
		Sprite source = null;
		Sprite target = null;
		int k = 0;
		// Each source is paired with the first target of equal color and position, and both are
		// removed. j-- revisits the index that shifted down.
		for (j = 0; j < sourceList.size(); j++) {
			source = (Sprite) sourceList.elementAt(j);
			for (i = 0; i < targetList.size(); i++) {
				target = (Sprite) targetList.elementAt(i);
				if ((source.color != target.color)
						|| (source.posX != target.posX)
						|| (source.posY != target.posY))
					continue;
				k++;

				sourceList.removeElementAt(j);
				targetList.removeElementAt(i);
				j--;
				break;
			}
		}
		// With 3 pairs and 2 matched, k is 2: the animation shows frame 2 if the last count
		// differed, and false is returned because one target is left.
		if (k != this.matchCount) {

			Engine.mainCanvas.changeAnim.setAction(0);
			Engine.mainCanvas.changeAnim.resetFrame(0);
			Engine.mainCanvas.changeAnim.setFrame(k);
		}
		this.matchCount = k;
		if (targetList.size() == 0)
			return true;

		return false;
	}

}
