/*
 * Robolectric test of the game's launch path. It sets up MainActivity and checks three things: the
 * auth SDK had the activity before the managed onCreate, and both peers were registered and
 * activated under their managed type names. It then confirms that one touch on the Game view
 * reaches the shadowed handler exactly once.
 */
package albenix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.os.SystemClock;
import android.view.MotionEvent;

import androidx.lifecycle.Lifecycle;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest {
	@Test
	public void launcherStartsThePeerAndTheGameViewForwardsTouches ()
	{
		MainActivity activity = Robolectric.setupActivity (MainActivity.class);

		assertEquals (Lifecycle.State.RESUMED, activity.getLifecycle ().getCurrentState ());
		// ShadowMainActivity records this flag when its n_onCreate runs, so it reflects the moment
		// before the base onCreate.
		assertTrue (((ShadowMainActivity) Shadow.extract (activity)).authAttachedBeforeCreate);
		assertSame (MainActivity.class, mono.android.Runtime.registered.get ("iFGameA.MainActivity, iFGameA"));
		assertEquals ("iFGameA.MainActivity, iFGameA", mono.android.TypeManager.activated.get (activity));

		Game game = new Game (activity);
		activity.setContentView (game);
		assertEquals ("iFGameA.Game, iFGameA", mono.android.TypeManager.activated.get (game));
		long now = SystemClock.uptimeMillis ();
		// A single DOWN at (1, 1) with equal down and event times; ShadowGame counts every event
		// handed to n_onTouchEvent.
		game.dispatchTouchEvent (MotionEvent.obtain (now, now, MotionEvent.ACTION_DOWN, 1, 1, 0));
		assertEquals (1, ((ShadowGame) Shadow.extract (game)).touches);
	}
}
