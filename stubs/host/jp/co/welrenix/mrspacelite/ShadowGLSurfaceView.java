// Stand-in for the GL thread and the GPU: a Robolectric shadow of GLSurfaceView that runs the
// renderer on the calling thread, with a GL10 that only hands out texture names.
package jp.co.welrenix.mrspacelite;

import android.opengl.GLSurfaceView;

import java.lang.reflect.Proxy;

import javax.microedition.khronos.opengles.GL10;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowSurfaceView;

@Implements(GLSurfaceView.class)
public class ShadowGLSurfaceView extends ShadowSurfaceView {
	@RealObject GLSurfaceView view;
	GLSurfaceView.Renderer renderer;
	GL10 gl;
	int names;

	@Implementation
	protected void setRenderer(GLSurfaceView.Renderer r) {
		renderer= r;
	}
	@Implementation
	protected void setRenderMode(int mode) {
	}
	@Implementation
	protected void requestRender() {
		if (view.getWidth() == 0) return;
		if (gl == null) {
			gl= (GL10) Proxy.newProxyInstance(GL10.class.getClassLoader(), new Class<?>[] { GL10.class }, (p, m, a) -> {
				if (m.getName().equals("glGenTextures")) {
					for (int i= 0; i < (int) a[0]; i++) ((int[]) a[1])[(int) a[2] + i]= ++names;
				}
				return null;
			});
			// EGLConfig is null here, unlike GLSurfaceView.
			renderer.onSurfaceCreated(gl, null);
			renderer.onSurfaceChanged(gl, view.getWidth(), view.getHeight());
		}
		renderer.onDrawFrame(gl);
	}
}
