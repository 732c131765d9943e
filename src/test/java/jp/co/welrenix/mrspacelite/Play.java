/*
 * Base class holding the Launcher with its renderer and activity, plus helpers that play
 * space-separated steps, wait on a condition frame by frame, and pick columns from the wall row
 * kabe[2].
 */
package jp.co.welrenix.mrspacelite;

import static jp.co.welrenix.mrspacelite.MyRenderer.*;
import static org.junit.Assert.assertTrue;

import java.util.function.BooleanSupplier;

// Starts and drives the game through the Launcher, as the start command does.
abstract class Play {
	Launcher l= new Launcher();
	MyRenderer r;
	SpaceActivity act;

	void start() throws Exception {
		l.start();
		r= l.r;
		act= l.act;
	}
	void steps(String s) {
		for (String t : s.split(" ")) l.step(t);
	}
	// Runs frames until c holds, at most 20 s of them.
	void until(BooleanSupplier c) {
		// The last check fails the test if c still does not hold after the 600 slices.
		for (int i= 0; i < 600 && !c.getAsBoolean(); i++) l.frames(33);
		assertTrue(c.getAsBoolean());
	}
	// Taps Start and waits until the first wall has stopped before the player.
	void game() {
		steps("240,560");
		until(() -> r.si_scn == SCN_G_MAIN && r.givar[13] == 5);
	}
	int gap() {
		// The first column, counting from 0, whose kabe[2] entry is 0.
		int i= 0;
		while (r.kabe[2][i] == 0) i++;
		return i;
	}
	int wall() {
		// Scans from the player's column, wrapping at 10, for the first non-zero entry.
		int i= r.givar[20];
		while (r.kabe[2][i] != 0) i= (i + 1) % 10;
		return i;
	}
	// Steps the player to column c with the pads of the default control mode.
	void moveTo(int c) {
		while (r.givar[20] != c) {
			int p= r.givar[20];
			steps(p > c ? "60,750" : "420,750");
			// Each tap must change the column and bring givar[18] back to 0 before the next tap is
			// sent.
			until(() -> r.givar[20] != p && r.givar[18] == 0);
		}
	}
}
