/*
 * Stand-in for the score platform's SDK (a sign-in and score service that is not rebuilt here):
 * its resource is loaded from the start, and cleanup() releases it.
 */
package core;

public class Backend {
	public static Object resource = new Object();

	public static void cleanup() {
		resource = null;
	}
}
