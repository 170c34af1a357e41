/*
 * Declares no methods; implementing it adds no members.
 */
package com.game.state;

public interface StateListener {
}
