/*
 * Hosts a GL game view with an ad banner laid over it, and drives rendering with a Handler loop
 * that requests a frame about every 33 ms. The sound pool is rebuilt on resume and released on
 * pause. On pause the renderer also saves to "save.dat" when its ondraw_cnt is at least 1. If the
 * lock screen is still up at resume, the restart waits for the user-present broadcast; resume_flag
 * is shared between onResume, the receiver and onPause to track that pending state.
 */
package jp.co.welrenix.mrspacelite;

import android.app.Activity;
import android.app.KeyguardManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.media.SoundPool;
import android.opengl.GLSurfaceView;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.Window;
import android.view.WindowManager;
import android.widget.LinearLayout;

import com.admob.android.ads.AdListener;
import com.admob.android.ads.AdView;

public class SpaceActivity extends Activity implements AdListener {
	class MyHandler extends Handler{
		/**
		 * Removing pending messages first keeps at most one tick queued, so repeated calls never
		 * start parallel loops.
		 */
		void sleep(int delay){
			removeMessages(0);
			sendMessageDelayed(obtainMessage(0), delay);
		}
		@Override
		public void handleMessage(Message msg){
			onTick();
		}
	}
	MySurfaceView glview;
	MyHandler handler;
	LinearLayout layout;
	AdView adview;
	boolean resume_flag=false;
	static final int FPS=30;
	/**
	 * Finishes a resume that onResume held back because the keyguard was up; clearing resume_flag
	 * at the end makes it run once per deferred resume.
	 */
	BroadcastReceiver receiver=new BroadcastReceiver(){
		@Override
		public void onReceive(Context con,Intent intent){
			if(resume_flag){
				glview.renderer.sp=new SoundPool(glview.renderer.snd.length,AudioManager.STREAM_MUSIC,0);
				for(int i=0;i<glview.renderer.snd.length;i++){
					// Only sound effects are loaded; the others keep their previous snd value.
					if((MyRenderer.snd_ele[i]&MyRenderer.IS_SE)!=0)glview.renderer.snd[i]=glview.renderer.sp.load(glview.renderer.context,MyRenderer.snd_list[i],1);
				}
				handler=new MyHandler();
				handler.sleep(0);
				glview.renderer.soundResume();
				resume_flag=false;
			}
		}
	};
	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        //非スリープモード
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    	requestWindowFeature(Window.FEATURE_NO_TITLE);
    	setVolumeControlStream(AudioManager.STREAM_MUSIC);
        glview=new MySurfaceView(this);
        glview.setFocusableInTouchMode(true);
        // Frames are drawn only on requestRender, so the handler loop alone sets the frame rate.
        glview.setRenderMode(GLSurfaceView.RENDERMODE_WHEN_DIRTY);
        IntentFilter filter=new IntentFilter(Intent.ACTION_USER_PRESENT);
		// A RuntimeException from registration is swallowed so creation continues.
		try{registerReceiver(receiver,filter);
		}catch(java.lang.RuntimeException e){}
        setContentView(glview);
        glview.renderer.initSound();
        layout=new LinearLayout(this);
        adview=new AdView(this);
        adview.setAdListener(this);
        adview.setRequestInterval(60);
        layout.addView(adview);
        // Added as a second content view so the banner sits over the GL surface instead of
        // replacing it.
        addContentView(layout,new LinearLayout.LayoutParams(
		   LinearLayout.LayoutParams.FILL_PARENT,
		   LinearLayout.LayoutParams.FILL_PARENT));
    }
    @Override
    public void onStart(){
        super.onStart();
    }
    @Override
    public void onResume(){
        super.onResume();
		KeyguardManager km=(KeyguardManager)glview.renderer.context.getSystemService(KEYGUARD_SERVICE);
		// While input is restricted by the lock screen, sound and ticking are not started; the
		// ACTION_USER_PRESENT receiver does that work after unlock.
		if(!km.inKeyguardRestrictedInputMode()){
			glview.renderer.sp=new SoundPool(glview.renderer.snd.length,AudioManager.STREAM_MUSIC,0);
			for(int i=0;i<glview.renderer.snd.length;i++){
				if((MyRenderer.snd_ele[i]&MyRenderer.IS_SE)!=0)glview.renderer.snd[i]=glview.renderer.sp.load(glview.renderer.context,MyRenderer.snd_list[i],1);
			}
    		handler=new MyHandler();
			handler.sleep(0);
			glview.renderer.soundResume();
		}else{
			resume_flag=true;
		}
    }
    @Override
    public void onPause(){
    	super.onPause();
		// Nulling handler ends the loop: the next queued tick finds null in onTick and neither
		// renders nor reschedules.
		handler=null;
		glview.renderer.soundPause();
		glview.renderer.soundRelease();
		if(glview.renderer.ondraw_cnt>=1){
			glview.renderer.save_flag=true;
			glview.renderer.save("save.dat");
		}
		// Cleared so an unlock broadcast arriving while paused does nothing.
		resume_flag=false;
    }
    @Override
    public void onStop(){
        super.onStop();
    }
    @Override
    public void onDestroy(){
        super.onDestroy();
		try{unregisterReceiver(receiver);
		}catch(java.lang.RuntimeException e){}
    }
    @Override
    public void onRestart(){
        super.onRestart();
    }
    void onTick(){
		if(handler!=null){
			glview.requestRender();
			// The integer delay is 1000/30 = 33 ms, giving slightly over 30 ticks per second
			// before render time is counted.
			handler.sleep(1000/FPS);
		}
    }

	/**
	 * The ad callbacks only log success or failure; the banner itself is managed by AdView.
	 */
	@Override
	public void onFailedToReceiveAd(AdView arg0){
		Log.v("MyLog","error");
	}
	@Override
	public void onFailedToReceiveRefreshedAd(AdView arg0){
		Log.v("MyLog","error2");
	}
	@Override
	public void onReceiveAd(AdView arg0){
		Log.v("MyLog","ok");
	}
	@Override
	public void onReceiveRefreshedAd(AdView arg0){
		Log.v("MyLog","ok2");
	}
}
