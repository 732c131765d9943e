/*
 * Robolectric tests drive the game through the inherited helpers and then check the renderer's
 * public fields and the shadows of its media players. Each test calls start() first, which gives
 * the other helpers the live renderer r and launcher l. The graphics test is the exception: it
 * feeds Graphics and Texture a recording GL10 proxy and compares the exact call list.
 */
package jp.co.welrenix.mrspacelite;

import static jp.co.welrenix.mrspacelite.MyRenderer.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.view.MotionEvent;

import java.io.OutputStream;
import java.lang.reflect.Proxy;
import java.nio.FloatBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.microedition.khronos.opengles.GL10;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

// The rules that the features rest on.
@RunWith(RobolectricTestRunner.class)
public class RulesTest extends Play {
	// The default screen, 320x470, is wider than 480:800; this one is taller.
	@Test
	public void letterboxAndTouch() throws Exception {
		start();
		// 470 high at 480:800 gives 282 wide, and (320-282)/2 = 19 is the left margin.
		assertArrayEquals(new int[] { 19, 0, 282, 470 }, new int[] { r.view_x, r.view_y, r.view_w, r.view_h });
		steps("down:100,200");
		assertEquals(1, r.si_touch);
		// The press point is kept apart from the current point, so the following move changes only
		// the first pair.
		assertArrayEquals(new int[] { 100, 200, 100, 200 }, new int[] { r.si_x, r.si_y, r.si_x_down, r.si_y_down });
		steps("move:300,700");
		assertArrayEquals(new int[] { 300, 700, 100, 200 }, new int[] { r.si_x, r.si_y, r.si_x_down, r.si_y_down });
		steps("up:300,700");
		assertEquals(0, r.si_touch);
	}

	@Test
	@Config(qualifiers= "w320dp-h640dp")
	public void letterboxTall() throws Exception {
		start();
		// 320 wide at 480:800 gives 533 high (533.33 cut down), and (640-533)/2 = 53 is the top
		// margin.
		assertArrayEquals(new int[] { 0, 53, 320, 533 }, new int[] { r.view_x, r.view_y, r.view_w, r.view_h });
		steps("down:479,799");
		// The far corner still maps inside the 480x800 range.
		assertArrayEquals(new int[] { 479, 799 }, new int[] { r.si_x, r.si_y });
	}

	@Test
	public void wallEndsGameAndUpdatesTopThree() throws Exception {
		start();
		r.ten[0]= 5;
		r.ten[1]= 3;
		game();
		// The new value 4 lands in second place, pushes 3 down, and leaves the last slot 0.
		r.givar[14]= 4;
		moveTo(wall());
		until(() -> r.givar[13] == 11);
		assertArrayEquals(new int[] { 5, 4, 3, 4, 0 }, r.ten);
		assertEquals(1, r.givar[39]);
	}

	@Test
	public void controlModesAndPoses() throws Exception {
		start();
		game();
		// two fingers down within one frame are two presses
		l.touch(MotionEvent.ACTION_DOWN, 60, 750);
		// These calls go straight to the launcher, so both presses arrive before the next frame
		// runs.
		l.touch(MotionEvent.ACTION_POINTER_DOWN, 60, 750);
		l.touch(MotionEvent.ACTION_UP, 60, 750);
		until(() -> r.givar[20] == 2 && r.givar[18] == 0);
		// the fourth mode puts both pads on the right
		r.sousa= 3;
		steps("300,750");
		until(() -> r.givar[20] == 1 && r.givar[18] == 0);
		// the tap mode walks the shorter way round to the touched column
		r.sousa= 1;
		steps("40,500");
		assertEquals(0, r.givar[24]);
		until(() -> r.givar[20] == 0 && r.givar[18] == 0);
		steps("460,500");
		until(() -> r.givar[20] != 0);
		assertEquals(9, r.givar[20]);
		until(() -> r.givar[18] == 0);
		steps("down:100,300");
		assertEquals(1, r.givar[38]);
		steps("move:400,300");
		assertTrue(r.givar[38] >= 2 && r.givar[38] <= 5);
		steps("up:400,300");
		assertEquals(0, r.givar[38]);
	}

	@Test
	public void volumeAndMute() throws Exception {
		start();
		game();
		steps("60,105 down:230,370");
		assertEquals(1, r.snd_vol_bgm);
		// The player's volume is the level divided by VOL_MAX, so level 1 plays at 1/VOL_MAX.
		assertEquals(1f / VOL_MAX, shadowOf(r.mp).getLeftVolume(), 0);
		steps("move:470,370 up:470,370");
		assertEquals(VOL_MAX, r.snd_vol_bgm);
		assertEquals(1f, shadowOf(r.mp).getLeftVolume(), 0);
		steps("down:300,460 up:300,460");
		assertEquals(4, r.snd_vol_se);
		steps("135,374");
		assertFalse(r.mp.isPlaying());
		steps("135,374");
		assertTrue(r.mp.isPlaying());
		steps("135,462");
		// Sounds played so far are cleared so that only the tap that follows is checked.
		shadowOf(r.sp).clearPlayed();
		steps("240,560");
		assertEquals(SCN_G_MAIN, r.si_scn);
		assertFalse(shadowOf(r.sp).wasResourcePlayed(R.raw.snd004));
	}

	@Test
	public void rankingSceneRestoresToTitle() throws Exception {
		start();
		steps("240,630");
		until(() -> r.si_scn == SCN_M_K1);
		// The activity goes through its full teardown, and a fresh launcher starts again from what
		// was saved.
		l.ctl.pause().stop().destroy();
		l= new Launcher();
		start();
		assertEquals(SCN_T_MAIN, r.si_scn);
		assertNull(r.mp);
	}

	@Test
	public void saveOfAnotherVersionStartsAfresh() throws Exception {
		try (OutputStream o= RuntimeEnvironment.getApplication().openFileOutput("save.dat", 0)) {
			// These bytes are not accepted as a save, so the title scene and the reset values are
			// expected.
			o.write(new byte[] { 3, 0, 0, 0, (byte) 200, 0, 0, 0 });
		}
		start();
		assertEquals(SCN_T_MAIN, r.si_scn);
		assertArrayEquals(new int[] { 1, 1, 1, 1, 0 }, r.ten);
	}

	@Test
	public void rankingReadsBothTablesAndRefusesBadAnswers() throws Exception {
		start();
		GameServer.names.put("a", "ABCDEFG");
		GameServer.values.put("a", new int[] { 50, 1 });
		GameServer.names.put("b", "Z.9");
		GameServer.values.put("b", new int[] { 40, 2 });
		steps("240,630");
		// The first tap leads into the ranking scene, and the second tap is given only once
		// givar[6] is 0 there.
		until(() -> r.si_scn == SCN_M_K1 && r.givar[6] == 0);
		steps("240,630");
		// a name of more than five letters is cut, and the row after it still reads right
		assertArrayEquals(new int[] { 1, 2, 3, 4, 5 }, r.get_name[0][0]);
		assertArrayEquals(new int[] { 26, 37, 36, 0, 0 }, r.get_name[0][1]);
		// The 40 belongs to row "b", so the long name in the row before it did not shift the read.
		assertEquals(40, r.get_score[0][1][0]);
		assertArrayEquals(new int[] { 26, 37, 36, 0, 0 }, r.get_name[1][0]);
		assertEquals(1, r.get_score[1][1][0]);
		// fewer rows clear the rest
		GameServer.names.remove("b");
		assertEquals(0, r.rank_t(1));
		assertEquals(0, r.get_score[0][1][0]);
		assertArrayEquals(new int[5], r.get_name[0][1]);
		// Swapping the handler makes the server answer with the single byte '0'.
		GameServer.srv.removeContext("/android/appli/mrspace/rank.php");
		GameServer.srv.createContext("/android/appli/mrspace/rank.php", x -> GameServer.answer(x, new byte[] { '0' }));
		assertEquals(-1, r.rank_t(1));
	}

	@Test
	public void graphicsBranches() {
		List<String> calls= new ArrayList<>();
		// The proxy records each GL call as its name and arguments. glGenTextures writes 7 into
		// its array so the later binds can be matched, and each FloatBuffer is read through
		// duplicate() so its position is left unchanged.
		GL10 gl= (GL10) Proxy.newProxyInstance(GL10.class.getClassLoader(), new Class<?>[] { GL10.class }, (p, m, a) -> {
			String s= m.getName();
			if (s.equals("glGenTextures")) ((int[]) a[1])[0]= 7;
			for (Object o : a == null ? new Object[0] : a) {
				if (o instanceof FloatBuffer) {
					float[] f= new float[8];
					((FloatBuffer) o).duplicate().get(f);
					o= Arrays.toString(f);
				}
				s+= " " + o;
			}
			calls.add(s);
			return null;
		});
		Texture t= new Texture(gl, Bitmap.createBitmap(100, 60, Bitmap.Config.ARGB_8888));
		calls.clear();
		Graphics g= new Graphics(gl);
		// glOrthof maps a 480x800 space with y pointing down into the letterbox viewport given
		// here.
		g.init(19, 0, 282, 470);
		g.begin();
		g.setColor(51, 102, 153, 51);
		g.fillRect(10, 20, 30, 40);
		g.setImageAlpha(102);
		// The 100x60 bitmap sits in a 128x64 texture, so the source 32,16 with size 64x32 becomes
		// 0.25 to 0.75 on both axes. Alpha 102 becomes 0.4.
		g.drawImage(t, 5, 6, 32, 16, 64, 32);
		// Flip mode 1 swaps the u coordinates, and render mode 1 switches the blend to
		// GL_SRC_ALPHA with GL_ONE.
		g.setFlipMode(1);
		g.setRenderMode(1);
		g.drawScaledImage(t, 0, 0, 128, 64, 32, 16, 64, 32);
		assertEquals(Arrays.asList(
			"glViewport 19 0 282 470", "glMatrixMode 5889", "glLoadIdentity", "glOrthof 0.0 480.0 800.0 0.0 -1.0 1.0",
			"glMatrixMode 5888", "glLoadIdentity", "glEnable 3042", "glBlendFunc 770 771", "glEnableClientState 32884",
			"glDisable 3553", "glDisableClientState 32888", "glColor4f 0.2 0.4 0.6 0.2",
			"glVertexPointer 2 5126 0 [10.0, 20.0, 40.0, 20.0, 10.0, 60.0, 40.0, 60.0]", "glDrawArrays 5 0 4",
			"glColor4f 1.0 1.0 1.0 0.4", "glEnable 3553", "glBindTexture 3553 7", "glEnableClientState 32888",
			"glTexCoordPointer 2 5126 0 [0.25, 0.25, 0.75, 0.25, 0.25, 0.75, 0.75, 0.75]",
			"glVertexPointer 2 5126 0 [5.0, 6.0, 69.0, 6.0, 5.0, 38.0, 69.0, 38.0]", "glDrawArrays 5 0 4",
			"glBlendFunc 770 1",
			"glColor4f 1.0 1.0 1.0 0.4", "glEnable 3553", "glBindTexture 3553 7", "glEnableClientState 32888",
			"glTexCoordPointer 2 5126 0 [0.75, 0.25, 0.25, 0.25, 0.75, 0.75, 0.25, 0.75]",
			"glVertexPointer 2 5126 0 [0.0, 0.0, 128.0, 0.0, 0.0, 64.0, 128.0, 64.0]", "glDrawArrays 5 0 4"), calls);
	}
}
