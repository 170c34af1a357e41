/*
 * Opens a named JAR resource as a stream, or null if absent.
 */
package com.game.device;

import java.io.InputStream;

public final class ResourceLoader {

	public static InputStream openResource(String name) {

		return "o".getClass().getResourceAsStream(name);

	}

}
