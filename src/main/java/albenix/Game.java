/*
 * Java-side peer of the managed type registered as "iFGameA.Game, iFGameA", a subclass of
 * AndroidGameView. The static block registers the native method table with the Mono runtime before
 * any instance exists. Each constructor runs the Java superclass constructor and then activates
 * the managed counterpart. Touch events go to native code, and the reference list holds objects
 * strongly until it is cleared.
 */
package albenix;


public class Game
	extends opentk_1_0.platform.android.AndroidGameView
	implements
		mono.android.IGCUserPeer
{
/** @hide */
	public static final String __md_methods;
	static {
		// Each entry gives the native name, JNI signature and handler name separated by colons,
		// ended by a newline; onTouchEvent is the only entry.
		__md_methods = 
			"n_onTouchEvent:(Landroid/view/MotionEvent;)Z:GetOnTouchEvent_Landroid_view_MotionEvent_Handler\n" +
			"";
		mono.android.Runtime.register ("iFGameA.Game, iFGameA", Game.class, __md_methods);
	}

	public Game (android.content.Context p0)
	{
		super (p0);
		// Activation runs only for exact Game instances, so a subclass constructor does not
		// activate this managed type.
		if (getClass () == Game.class)
			mono.android.TypeManager.Activate ("iFGameA.Game, iFGameA", "Android.Content.Context, Mono.Android", this, new java.lang.Object[] { p0 });
	}

	public Game (android.content.Context p0, android.util.AttributeSet p1)
	{
		super (p0, p1);
		if (getClass () == Game.class)
			mono.android.TypeManager.Activate ("iFGameA.Game, iFGameA", "Android.Content.Context, Mono.Android:Android.Util.IAttributeSet, Mono.Android", this, new java.lang.Object[] { p0, p1 });
	}

	public Game (android.content.Context p0, android.util.AttributeSet p1, int p2)
	{
		super (p0, p1, p2);
		if (getClass () == Game.class)
			mono.android.TypeManager.Activate ("iFGameA.Game, iFGameA", "Android.Content.Context, Mono.Android:Android.Util.IAttributeSet, Mono.Android:System.Int32, mscorlib", this, new java.lang.Object[] { p0, p1, p2 });
	}

	public Game (android.content.Context p0, android.util.AttributeSet p1, int p2, int p3)
	{
		super (p0, p1, p2, p3);
		if (getClass () == Game.class)
			mono.android.TypeManager.Activate ("iFGameA.Game, iFGameA", "Android.Content.Context, Mono.Android:Android.Util.IAttributeSet, Mono.Android:System.Int32, mscorlib:System.Int32, mscorlib", this, new java.lang.Object[] { p0, p1, p2, p3 });
	}


	public boolean onTouchEvent (android.view.MotionEvent p0)
	{
		return n_onTouchEvent (p0);
	}

	private native boolean n_onTouchEvent (android.view.MotionEvent p0);

	private java.util.ArrayList refList;
	public void monodroidAddReference (java.lang.Object obj)
	{
		if (refList == null)
			refList = new java.util.ArrayList ();
		refList.add (obj);
	}

	public void monodroidClearReferences ()
	{
		if (refList != null)
			refList.clear ();
	}
}
