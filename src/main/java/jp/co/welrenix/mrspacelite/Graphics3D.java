/*
 * Its field is set once, in the constructor.
 */
package jp.co.welrenix.mrspacelite;

import javax.microedition.khronos.opengles.GL10;

// Nothing draws in 3D yet; it only keeps the GL10.
class Graphics3D {
	GL10 _gl;
	Graphics3D(GL10 gl) {
		_gl= gl;
	}
}
