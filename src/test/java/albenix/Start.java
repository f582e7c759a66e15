/*
 * Uses the Robolectric runner to drive one launch. It asserts nothing and prints one line for the
 * screen plus every visible, non-empty text of the newest dialog.
 */
package albenix;

import android.app.Dialog;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import ralvilin.com.taptoifaction.TapModule;

import static org.robolectric.Shadows.shadowOf;

/**
 * The start (not part of the tests): Android launches MainActivity, the game sets its view, starts
 * the SDK and checks the license; this prints what the screen then shows.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {
	@Test
	public void start ()
	{
		MainActivity activity = Robolectric.setupActivity (MainActivity.class);
		activity.setContentView (new Game (activity));
		TapModule.init (activity, "albenix-client", "albenix-token", true);
		TapModule.checkLicense ();
		// The check finishes through background work and the main looper, so the looper is idled
		// up to 20 times until some dialog exists. With no store app installed, that dialog is the
		// install dialog.
		for (int i = 0; i < 20 && ShadowDialog.getLatestDialog () == null; i++)
			shadowOf (Looper.getMainLooper ()).idle ();

		System.out.println ("Screen: " + activity.getClass ().getSimpleName () + " showing "
			+ ((ViewGroup) activity.findViewById (android.R.id.content)).getChildAt (0).getClass ().getSimpleName ());
		Dialog dialog = ShadowDialog.getLatestDialog ();
		// If no dialog appeared within the 20 idles, only the screen line is printed.
		if (dialog != null)
			print (dialog.getWindow ().getDecorView ());
	}

	private static void print (View view)
	{
		// A hidden view ends its whole branch, so only the dialog panel currently in view has its
		// texts printed.
		if (!view.isShown ())
			return;
		if (view instanceof TextView && ((TextView) view).getText ().length () > 0)
			System.out.println ("Dialog: " + ((TextView) view).getText ());
		if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) view).getChildCount (); i++)
				print (((ViewGroup) view).getChildAt (i));
	}
}
