package albenix;

import android.os.Bundle;

import com.wh.authsdk.AuthApplication;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowActivity;

import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;

/**
 * The managed side of MainActivity under Robolectric: each n_* method does what a managed
 * override that only calls base does.
 */
@Implements(MainActivity.class)
public class ShadowMainActivity extends ShadowActivity {
	@RealObject
	private MainActivity real;
	/** Whether the auth SDK had the activity when the managed onCreate ran. */
	public boolean authAttachedBeforeCreate;

	/** Calls the peer's superclass method, not the peer's own override. */
	static Object callBase (Object peer, String name, MethodType type, Object... args) throws Throwable
	{
		Class<?> peerClass = peer.getClass ();
		return MethodHandles.privateLookupIn (peerClass, MethodHandles.lookup ())
			.findSpecial (peerClass.getSuperclass (), name, type, peerClass)
			.bindTo (peer).invokeWithArguments (args);
	}

	@Implementation
	protected void n_onCreate (Bundle state) throws Throwable
	{
		authAttachedBeforeCreate = AuthApplication.getAttachedActivity () == real;
		callBase (real, "onCreate", MethodType.methodType (void.class, Bundle.class), state);
	}

	@Implementation
	protected void n_onRequestPermissionsResult (int requestCode, String[] permissions, int[] results) throws Throwable
	{
		callBase (real, "onRequestPermissionsResult",
			MethodType.methodType (void.class, int.class, String[].class, int[].class), requestCode, permissions, results);
	}

	@Implementation
	protected void n_onResume () throws Throwable
	{
		callBase (real, "onResume", MethodType.methodType (void.class));
	}

	@Implementation
	protected void n_onPause () throws Throwable
	{
		callBase (real, "onPause", MethodType.methodType (void.class));
	}
}
