/*
 * Robolectric tests that start the game through Play's Launcher, drive it with taps and keys at
 * 480x800 game coordinates, then check renderer fields, played sounds, started intents and the
 * activity's state. Scenes are told apart by MyRenderer's SCN_ constants. until waits frame by
 * frame for a condition, so only the tests that count frames themselves depend on exact timing.
 * GameServer answers in the background, and tests that stop it see how the game behaves with no
 * server.
 */
package jp.co.welrenix.mrspacelite;

import static jp.co.welrenix.mrspacelite.MyRenderer.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.KeyguardManager;
import android.content.Intent;
import android.media.MediaPlayer;
import android.telephony.TelephonyManager;
import android.view.ViewGroup;
import android.view.WindowManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowMediaPlayer;

// One test a feature of the game, each driven from the start as a user would.
@RunWith(RobolectricTestRunner.class)
public class FeaturesTest extends Play {
	@Test
	public void startAndLoad() throws Exception {
		start();
		assertEquals(SCN_T_MAIN, r.si_scn);
		assertEquals(17, r.img.length);
		// Every texture got a GL name above 0, which the ShadowGLSurfaceView stub hands out from 1
		// upward.
		for (Texture t : r.img) assertTrue(t._name > 0);
		assertTrue((act.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0);
		ViewGroup content= act.findViewById(android.R.id.content);
		assertSame(act.glview, content.getChildAt(0));
		assertNotNull(r.sp);
		int c= r.si_cnt;
		// frames runs 33 ms slices, so 990 ms is exactly 30 slices, and si_cnt must rise by one
		// per slice.
		l.frames(990);
		assertEquals(30, r.si_cnt - c);
		assertEquals(2, r.ondraw_cnt);
	}

	@Test
	public void titleMenu() throws Exception {
		start();
		steps("240,698");
		until(() -> r.si_scn == SCN_T_OPT && r.givar[6] == 0);
		steps("back");
		until(() -> r.si_scn == SCN_T_MAIN && r.givar[6] == 0);
		steps("240,630");
		// The sound is checked right after the tap, before the change to SCN_M_K1 has finished.
		assertTrue(shadowOf(r.sp).wasResourcePlayed(R.raw.snd004));
		until(() -> r.si_scn == SCN_M_K1 && r.givar[6] == 0);
		steps("back");
		until(() -> r.si_scn == SCN_T_MAIN && r.givar[6] == 0);
		steps("back");
		// Back on the title scene finishes the activity.
		assertTrue(act.isFinishing());
	}

	@Test
	public void shareLinks() throws Exception {
		start();
		steps("440,750");
		Intent i= shadowOf(act).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, i.getAction());
		// link.php builds this URL from the page and lang values it was sent, so the string shows
		// which page and language the game asked for.
		assertEquals("http://www.twitter.example/share?lang=en", i.getDataString());
		GameServer.stop();
		steps("40,750");
		// With the server stopped, the other share button starts nothing and leaves givar[1] at 2,
		// which a tap at the middle clears.
		assertNull(shadowOf(act).getNextStartedActivity());
		assertEquals(2, r.givar[1]);
		steps("240,400");
		assertEquals(0, r.givar[1]);
	}

	@Test
	public void options() throws Exception {
		start();
		steps("240,698");
		until(() -> r.si_scn == SCN_T_OPT && r.givar[6] == 0);
		// A tap at 347,235, a drag along the row at y 370 from x 241 to 400, and taps at 135,374
		// and 135,462 must give mode 3, BGM volume 11 and both mutes on.
		steps("347,235 down:241,370 move:400,370 up:400,370 135,374 135,462");
		assertEquals(3, r.sousa);
		assertEquals(11, r.snd_vol_bgm);
		assertEquals(1, r.snd_mute_bgm);
		assertEquals(1, r.snd_mute_se);
		steps("240,698");
		until(() -> r.si_scn == SCN_T_MAIN);
	}

	@Test
	public void play() throws Exception {
		start();
		game();
		assertTrue(shadowOf(r.sp).wasResourcePlayed(R.raw.snd003));
		MediaPlayer m= r.mp;
		// Passing the gap raises givar[14] from 1 to 2; stepping into a wall column afterwards
		// takes givar[13] to 11.
		moveTo(gap());
		until(() -> r.givar[14] == 2);
		until(() -> r.givar[13] == 5);
		moveTo(wall());
		until(() -> r.givar[13] == 11);
		// From the fresh {1, 1, 1, 1, 0}, the score 2 goes first among the top three in ten[0..2],
		// and ten[3] holds the last score.
		assertArrayEquals(new int[] { 2, 1, 1, 2, 0 }, r.ten);
		until(() -> r.givar[7] >= 225);
		// the game's BGM, stopped at the end, is released when the next one starts
		assertEquals(ShadowMediaPlayer.State.END, shadowOf(m).getState());
		steps("240,630");
		// The tap after that starts a new game, where givar[14] begins at 1 again.
		until(() -> r.si_scn == SCN_G_MAIN && r.givar[13] == 4);
		assertEquals(1, r.givar[14]);
	}

	@Test
	public void trialLimit() throws Exception {
		start();
		game();
		// With 39 set, one more gap makes 40, which ends the game in SCN_TAIKEN and is kept as the
		// best score.
		r.givar[14]= 39;
		moveTo(gap());
		until(() -> r.si_scn == SCN_TAIKEN && r.givar[6] == 0);
		assertEquals(40, r.ten[0]);
		steps("240,400");
		until(() -> r.si_scn == SCN_T_MAIN);
	}

	@Test
	public void inGameMenu() throws Exception {
		start();
		game();
		steps("60,105");
		// The menu opens within the tap's own frames, with no wait.
		assertEquals(SCN_G_OPT, r.si_scn);
		steps("347,159 240,560");
		assertEquals(SCN_G_MAIN, r.si_scn);
		assertEquals(1, r.sousa);
		// Switching to mode 1 sets the target column givar[24] to the current column givar[20].
		assertEquals(r.givar[20], r.givar[24]);
		steps("back 240,630");
		// Back and then 240,630 give givar[1] 1, which the tap at 346,438 returns to 0.
		assertEquals(1, r.givar[1]);
		steps("346,438");
		assertEquals(0, r.givar[1]);
		steps("240,698 134,438");
		until(() -> r.si_scn == SCN_T_MAIN);
	}

	@Test
	public void ranking() throws Exception {
		start();
		for (int i= 0; i < 30; i++) {
			// Rows P0 to P29 hold {i, 100 - i}, so P29 leads table 0 with 29 and P0 leads table 1
			// with 100.
			GameServer.names.put("id" + i, "P" + i);
			GameServer.values.put("id" + i, new int[] { i, 100 - i });
		}
		steps("240,630");
		until(() -> r.si_scn == SCN_M_K1 && r.givar[6] == 0);
		steps("240,630");
		assertEquals(SCN_M_K7, r.si_scn);
		// P29 reads {16, 29, 36, 0, 0}: letters A to Z are 1 to 26, digits 0 to 9 are 27 to 36,
		// and unused places are 0.
		assertArrayEquals(new int[] { 16, 29, 36, 0, 0 }, r.get_name[0][0]);
		assertEquals(29, r.get_score[0][0][0]);
		assertEquals(100, r.get_score[1][0][0]);
		steps("down:240,600 move:240,300 up:240,300");
		// The drag makes givar[44] positive.
		assertTrue(r.givar[44] > 0);
		steps("424,131");
		assertEquals(1, r.givar[1]);
		steps("back");
		GameServer.stop();
		steps("240,630");
		assertEquals(2, r.givar[1]);
		steps("240,400 back");
		until(() -> r.si_scn == SCN_T_MAIN);
	}

	@Test
	public void registration() throws Exception {
		start();
		// The device id is the id the game sends, so the stored row is read back under "355".
		shadowOf(act.getSystemService(TelephonyManager.class)).setDeviceId("355");
		r.ten[0]= 9;
		r.ten[3]= 7;
		r.ten[4]= 1;
		steps("240,630");
		until(() -> r.si_scn == SCN_M_K1 && r.givar[6] == 0);
		steps("240,560");
		assertEquals(SCN_M_K3, r.si_scn);
		steps("down:50,500 move:50,446 up:50,446");
		assertEquals(1, r.name_e[0]);
		steps("126,697");
		assertEquals(SCN_M_K5, r.si_scn);
		assertEquals("A    ", GameServer.names.get("355"));
		// The server stores the name padded to five characters, and {ten[0], ten[3]} as hiscore
		// and score.
		assertArrayEquals(new int[] { 9, 7 }, GameServer.values.get("355"));
		assertEquals(1, r.get_rank[0]);
		// Sending the entry clears ten[4].
		assertEquals(0, r.ten[4]);
	}

	@Test
	public void saveAndRestore() throws Exception {
		start();
		game();
		r.sousa= 2;
		r.snd_vol_se= 5;
		r.givar[14]= 12;
		l.ctl.pause().stop().destroy();
		l= new Launcher();
		start();
		// A destroyed activity and a fresh Launcher must bring back the game scene, the givar[14]
		// count, the control mode and the SE volume, with the BGM playing.
		assertEquals(SCN_G_MAIN, r.si_scn);
		assertEquals(12, r.givar[14]);
		assertEquals(2, r.sousa);
		assertEquals(5, r.snd_vol_se);
		assertTrue(r.mp.isPlaying());
	}

	@Test
	public void sound() throws Exception {
		start();
		game();
		assertTrue(r.mp.isPlaying());
		assertTrue(r.mp.isLooping());
		l.ctl.pause();
		// Pausing releases the player and drops r.mp to null.
		assertNull(r.mp);
		// In restricted input mode, resume does not restart the game loop: si_cnt stays put until
		// ACTION_USER_PRESENT arrives.
		shadowOf(act.getSystemService(KeyguardManager.class)).setinRestrictedInputMode(true);
		l.ctl.resume();
		int c= r.si_cnt;
		l.frames(500);
		assertEquals(c, r.si_cnt);
		act.sendBroadcast(new Intent(Intent.ACTION_USER_PRESENT));
		l.frames(500);
		assertTrue(r.si_cnt > c);
		assertTrue(r.mp.isPlaying());
	}

	@Test
	public void adBanner() throws Exception {
		start();
		assertSame(act.layout, act.adview.getParent());
		assertSame(act.glview.getParent(), act.layout.getParent());
		// The AdView stub reports no ad as soon as it is attached, and the game must log "error"
		// under MyLog.
		assertTrue(ShadowLog.getLogsForTag("MyLog").stream().anyMatch(e -> e.msg.equals("error")));
	}
}
