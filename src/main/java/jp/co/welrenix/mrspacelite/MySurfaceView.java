/*
 * Creates the renderer, then writes each touch and key event into its *_tmp fields and key_tmp
 * list, in 480x800 game coordinates taken through the letterbox held in view_x, view_y, view_w and
 * view_h.
 */
package jp.co.welrenix.mrspacelite;

import android.content.Context;
import android.opengl.GLSurfaceView;
import android.view.KeyEvent;
import android.view.MotionEvent;

// Hands touches and keys to the renderer, which copies them each frame.
class MySurfaceView extends GLSurfaceView {
	MyRenderer renderer;
	MySurfaceView(Context context){
		super(context);
		renderer=new MyRenderer(context);
		setRenderer(renderer);
	}
	@Override
	public boolean onTouchEvent(MotionEvent e){
		MyRenderer r=renderer;
		// A view_w of 0 would make the mapping below divide by zero, so touches are swallowed
		// until the letterbox is set.
		if(r.view_w==0){
			return true;
		}
		int a=e.getActionMasked();
		int p=e.getActionIndex();
		// For example, with view_x 19 and view_w 282, pixel 160 gives (160-19)*480/282 = 240.
		int x=(int)((e.getX(p)-r.view_x)*480/r.view_w);
		int y=(int)((e.getY(p)-r.view_y)*800/r.view_h);
		if(a==MotionEvent.ACTION_DOWN || a==MotionEvent.ACTION_POINTER_DOWN){
			if(a==MotionEvent.ACTION_DOWN){
				r.si_down_tmp=1;
				r.si_x_down_tmp=r.si_x_tmp=x;
				r.si_y_down_tmp=r.si_y_tmp=y;
			}
			if(r.key_cnt<MyRenderer.KEYMAX){
				r.key_tmp[r.key_cnt][0]=1;
				r.key_tmp[r.key_cnt][1]=x;
				r.key_tmp[r.key_cnt][2]=y;
				r.key_cnt++;
			}
		}else if(a==MotionEvent.ACTION_MOVE || a==MotionEvent.ACTION_UP){
			// a move's index is the first finger's
			if(a==MotionEvent.ACTION_UP){
				r.si_up_tmp=1;
			}
			r.si_x_tmp=x;
			r.si_y_tmp=y;
		}
		return true;
	}
	@Override
	public boolean onKeyDown(int code,KeyEvent e){
		if(code==KeyEvent.KEYCODE_BACK){
			renderer.si_back_tmp=1;
			return true;
		}
		if(code==KeyEvent.KEYCODE_MENU){
			renderer.si_menu_tmp=1;
		}
		return super.onKeyDown(code,e);
	}
}
