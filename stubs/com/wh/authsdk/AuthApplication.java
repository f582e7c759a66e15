// Stand-in for the auth SDK's entry (a sign-in service, not rebuilt): it notes the activity that
// was attached to it.
package com.wh.authsdk;

import android.app.Activity;

import java.lang.ref.WeakReference;

public final class AuthApplication {
	private static WeakReference<Activity> attached = new WeakReference<> (null);

	public static void attach (Activity activity)
	{
		attached = new WeakReference<> (activity);
	}

	public static Activity getAttachedActivity ()
	{
		return attached.get ();
	}
}
