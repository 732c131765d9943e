/*
 * Draws filled rectangles and texture regions through OpenGL ES 1.0 fixed-function calls, in game
 * coordinates mapped onto the viewport rectangle given to init. begin must run first in each
 * frame: it sets that viewport, a y-down orthographic projection, alpha blending and the vertex
 * array. Colour, image alpha, blend mode and flip persist between calls, and every draw refills
 * the same two quad buffers and draws them as one four-vertex triangle strip.
 */
package jp.co.welrenix.mrspacelite;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

import javax.microedition.khronos.opengles.GL10;

// Draws on the 480x800 game screen, origin top left, colours and alphas 0-255.
class Graphics {
	GL10 _gl;
	int _x, _y, _w, _h;
	float _r= 1, _g= 1, _b= 1, _a= 1;
	/**
	 * Alpha for images only, 0 to 1, kept apart from _a so that rectangles and text keep their own
	 * alpha.
	 */
	float _ia= 1;
	int _flip;
	/**
	 * Eight floats each, the x,y pairs of one quad's four corners, reused by every draw.
	 */
	FloatBuffer _vb= buffer(), _tb= buffer();
	static FloatBuffer buffer() {
		return ByteBuffer.allocateDirect(8 * 4).order(ByteOrder.nativeOrder()).asFloatBuffer();
	}
	Graphics(GL10 gl) {
		_gl= gl;
	}
	void init(int x, int y, int w, int h) {
		_x= x;
		_y= y;
		_w= w;
		_h= h;
	}
	void begin() {
		_gl.glViewport(_x, _y, _w, _h);
		_gl.glMatrixMode(GL10.GL_PROJECTION);
		_gl.glLoadIdentity();
		// Bottom 800 and top 0 make y grow downwards, so game coordinates go straight onto the
		// viewport.
		_gl.glOrthof(0, 480, 800, 0, -1, 1);
		_gl.glMatrixMode(GL10.GL_MODELVIEW);
		_gl.glLoadIdentity();
		_gl.glEnable(GL10.GL_BLEND);
		_gl.glBlendFunc(GL10.GL_SRC_ALPHA, GL10.GL_ONE_MINUS_SRC_ALPHA);
		_gl.glEnableClientState(GL10.GL_VERTEX_ARRAY);
	}
	void clear() {
		_gl.glClearColor(0, 0, 0, 1);
		_gl.glClear(GL10.GL_COLOR_BUFFER_BIT);
	}
	void setColor(int r, int g, int b) {
		setColor(r, g, b, 255);
	}
	void setColor(int r, int g, int b, int a) {
		_r= r / 255f;
		_g= g / 255f;
		_b= b / 255f;
		_a= a / 255f;
	}
	void setImageAlpha(int a) {
		_ia= a / 255f;
	}
	// 1 adds the images to the frame, 0 blends them by their alpha.
	void setRenderMode(int m) {
		_gl.glBlendFunc(GL10.GL_SRC_ALPHA, m == 1 ? GL10.GL_ONE : GL10.GL_ONE_MINUS_SRC_ALPHA);
	}
	// 1 mirrors the following images left to right.
	void setFlipMode(int f) {
		_flip= f;
	}
	void fillRect(int x, int y, int w, int h) {
		// texture() leaves texturing on, so it is turned off here or the rectangle would sample
		// the last bound texture.
		_gl.glDisable(GL10.GL_TEXTURE_2D);
		_gl.glDisableClientState(GL10.GL_TEXTURE_COORD_ARRAY);
		_gl.glColor4f(_r, _g, _b, _a);
		quad(_vb, x, y, x + w, y + h);
		_gl.glVertexPointer(2, GL10.GL_FLOAT, 0, _vb);
		_gl.glDrawArrays(GL10.GL_TRIANGLE_STRIP, 0, 4);
	}
	void drawImage(Texture t, int x, int y) {
		drawImage(t, x, y, 0, 0, t._w, t._h);
	}
	void drawImage(Texture t, int x, int y, int sx, int sy, int w, int h) {
		drawScaledImage(t, x, y, w, h, sx, sy, w, h);
	}
	void drawScaledImage(Texture t, int dx, int dy, int dw, int dh, int sx, int sy, int sw, int sh) {
		_gl.glColor4f(1, 1, 1, _ia);
		texture(t, dx, dy, dw, dh, sx, sy, sw, sh);
	}
	// A text texture is white, so the current colour tints it.
	void drawString(Texture t, int x, int y) {
		_gl.glColor4f(_r, _g, _b, _a);
		texture(t, x, y, t._w, t._h, 0, 0, t._w, t._h);
	}
	void texture(Texture t, int dx, int dy, int dw, int dh, int sx, int sy, int sw, int sh) {
		_gl.glEnable(GL10.GL_TEXTURE_2D);
		_gl.glBindTexture(GL10.GL_TEXTURE_2D, t._name);
		_gl.glEnableClientState(GL10.GL_TEXTURE_COORD_ARRAY);
		// Texture coordinates divide by _w2 and _h2, not by the image size: sx 32 and sw 64 on a
		// _w2 of 128 give u from 0.25 to 0.75.
		float u0= (float) sx / t._w2, u1= (float) (sx + sw) / t._w2;
		// Swapping the two u values mirrors the image within the same destination rectangle.
		if (_flip == 1) {
			float u= u0;
			u0= u1;
			u1= u;
		}
		quad(_tb, u0, (float) sy / t._h2, u1, (float) (sy + sh) / t._h2);
		quad(_vb, dx, dy, dx + dw, dy + dh);
		_gl.glTexCoordPointer(2, GL10.GL_FLOAT, 0, _tb);
		_gl.glVertexPointer(2, GL10.GL_FLOAT, 0, _vb);
		_gl.glDrawArrays(GL10.GL_TRIANGLE_STRIP, 0, 4);
	}
	static void quad(FloatBuffer b, float x0, float y0, float x1, float y1) {
		b.clear();
		// Corners go top-left, top-right, bottom-left, bottom-right, the order a four-vertex
		// triangle strip needs.
		b.put(x0).put(y0).put(x1).put(y0).put(x0).put(y1).put(x1).put(y1);
		// Back to the start, so that GL reads the floats from index 0.
		b.position(0);
	}
}
