// The start command: runs SpaceActivity in Robolectric, the host here, the way a device starts it,
// and plays the steps given in -Dsteps. Surefire runs it only when it is named:
//   mvn test -Dtest=Launcher -Dsteps="240,560 wait:2000 60,750"
// Steps: "x,y" a tap at game coordinates (480x800), "down:x,y", "move:x,y", "up:x,y", "back",
// "wait:ms". After the steps it lets the game run two more seconds. The tests start and drive the
// game through it too.
package jp.co.welrenix.mrspacelite;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;

import java.time.Duration;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowMediaPlayer;

@RunWith(RobolectricTestRunner.class)
public class Launcher {
	ActivityController<SpaceActivity> ctl;
	SpaceActivity act;
	MyRenderer r;

	// Starts the game server stand-in and the activity, and runs until the title is up.
	void start() throws Exception {
		GameServer.start();
		// media last a day, so that no run sees a looping BGM complete: the host queues two events at each loop
		ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo(24 * 3600 * 1000, 0));
		ShadowLog.stream= System.out;
		ctl= Robolectric.buildActivity(SpaceActivity.class).create().start().resume().visible();
		act= ctl.get();
		r= act.glview.renderer;
		frames(1000);
	}
	// Lets the main looper run for ms, so that the activity's own MyHandler draws the frames.
	void frames(int ms) {
		for (int t= 0; t < ms; t+= 33) {
			int s= r.si_scn;
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(Math.min(33, ms - t)));
			if (r.si_scn != s) System.out.println("scene " + s + " -> " + r.si_scn);
		}
	}
	// A touch at game coordinates, mapped through the renderer's letterbox to window pixels.
	void touch(int action, int x, int y) {
		int[] l= new int[2];
		act.glview.getLocationInWindow(l);
		long t= SystemClock.uptimeMillis();
		act.dispatchTouchEvent(MotionEvent.obtain(t, t, action, l[0] + r.view_x + (x + .5f) * r.view_w / 480,
			l[1] + r.view_y + (y + .5f) * r.view_h / 800, 0));
	}
	void step(String s) {
		String[] p= s.split("[:,]");
		if (s.equals("back")) {
			act.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
			act.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		} else if (p[0].equals("wait")) {
			frames(Integer.parseInt(p[1]));
		} else if (p.length == 2) {
			touch(MotionEvent.ACTION_DOWN, Integer.parseInt(p[0]), Integer.parseInt(p[1]));
			frames(33);
			touch(MotionEvent.ACTION_UP, Integer.parseInt(p[0]), Integer.parseInt(p[1]));
		} else {
			int a= p[0].equals("down") ? MotionEvent.ACTION_DOWN : p[0].equals("up") ? MotionEvent.ACTION_UP : MotionEvent.ACTION_MOVE;
			touch(a, Integer.parseInt(p[1]), Integer.parseInt(p[2]));
		}
		// a frame takes the input, and one more runs what it started
		frames(66);
	}
	void print(String s) {
		Intent i= shadowOf(act).getNextStartedActivity();
		if (i != null) System.out.println("started " + i.getAction() + " " + i.getData());
		System.out.println(s + ": scene " + r.si_scn + ", column " + r.givar[20] + ", spaces " + r.givar[14] + ", ten "
			+ Arrays.toString(r.ten) + (act.isFinishing() ? ", finishing" : ""));
	}

	@Test
	public void run() throws Exception {
		start();
		print("start");
		for (String s : System.getProperty("steps", "").trim().split("\\s+")) {
			if (s.isEmpty()) continue;
			step(s);
			print(s);
		}
		frames(2000);
		print("end");
		ctl.pause().stop().destroy();
		GameServer.stop();
	}
}
