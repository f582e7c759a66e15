package albenix;

import android.view.MotionEvent;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowSurfaceView;

import java.lang.invoke.MethodType;

/**
 * The managed side of Game under Robolectric: the touch handler does what base does, and counts
 * the events it was handed.
 */
@Implements(Game.class)
public class ShadowGame extends ShadowSurfaceView {
	@RealObject
	private Game real;
	public int touches;

	@Implementation
	protected boolean n_onTouchEvent (MotionEvent event) throws Throwable
	{
		touches++;
		return (boolean) ShadowMainActivity.callBase (real, "onTouchEvent",
			MethodType.methodType (boolean.class, MotionEvent.class), event);
	}
}
