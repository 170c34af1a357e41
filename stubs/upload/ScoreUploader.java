/*
 * Replacement for the score server's client: no network. Each submitted score is recorded on this
 * machine, in memory, and the answer's element 1 tells the best score recorded so far.
 */
package upload;

import java.util.Vector;

public class ScoreUploader {
	private static final Vector scores = new Vector();

	public static synchronized String[] submitScore(int score, String extra) {
		scores.addElement(new int[] { score });
		int best = score;
		for (int i = 0; i < scores.size(); i++) {
			best = Math.max(best, ((int[]) scores.elementAt(i))[0]);
		}
		return new String[] { "0", "已提交" + scores.size() + "次，最高积分" + best };
	}
}
