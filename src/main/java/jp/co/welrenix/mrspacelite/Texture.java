/*
 * Uploads a bitmap, or a line of text drawn into one, as a GL texture padded to power-of-two
 * dimensions. _w and _h keep the source size while _w2 and _h2 keep the padded size. The source
 * image occupies the top-left _w by _h region of the texture.
 */
package jp.co.welrenix.mrspacelite;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.drawable.BitmapDrawable;
import android.opengl.GLUtils;

import javax.microedition.khronos.opengles.GL10;

class Texture {
	int _name;
	int _w, _h;
	int _w2, _h2;
	void createTexture(GL10 gl,Bitmap bmp) {
		int name[]= new int[1];
		_w= bmp.getWidth();
		_h= bmp.getHeight();
		int i;
		// Doubles from 1 until reaching at least the width, so 100 gives 128, 64 stays 64, and a
		// width of 0 or 1 gives 1.
		for (i= 1; i < _w; i*= 2) {}
		_w2= i;
		for (i= 1; i < _h; i*= 2) {}
		_h2= i;
		Bitmap texBmp= Bitmap.createBitmap(_w2, _h2, Bitmap.Config.ARGB_8888);
		Canvas canvas= new Canvas(texBmp);
		BitmapDrawable d= new BitmapDrawable(bmp);
		d.setBounds(0, 0, _w, _h);
		d.draw(canvas);
		gl.glGenTextures(1, name, 0);
		gl.glBindTexture(GL10.GL_TEXTURE_2D, name[0]);
		// Nearest filtering with no mipmaps; the padded area stays transparent from the fresh ARGB
		// bitmap.
		gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MIN_FILTER, GL10.GL_NEAREST);
		gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MAG_FILTER, GL10.GL_NEAREST);
		GLUtils.texImage2D(GL10.GL_TEXTURE_2D, 0, texBmp, 0);
		_name= name[0];
	}
	Texture(GL10 gl,Bitmap bmp) {
		createTexture(gl,bmp);
	}
	Texture(GL10 gl, String text, int size) {
		Paint paint= new Paint();
		paint.setAntiAlias(true);
		paint.setTextSize(size);
		paint.setColor(0xffffffff);
		// The width is the measured advance and the height spans ascent to descent, so drawing at
		// baseline -ascent keeps the glyphs inside.
		Bitmap bmp= Bitmap.createBitmap(
		(int) paint.measureText(text),
		(int) (paint.descent() - paint.ascent()),
		Bitmap.Config.ARGB_8888);
		Canvas canvas= new Canvas(bmp);
		canvas.drawText(text, 0, (int) (-paint.ascent()), paint);
		createTexture(gl,bmp);
	}
	int getWidth() {
		return _w;
	}
	int getHeight() {
		return _h;
	}
}
