// Stand-in for the Mono runtime's type manager (the host program, not rebuilt): it keeps each
// Java peer whose managed object was activated, with the managed type name.
package mono.android;

import java.util.Collections;
import java.util.Map;
import java.util.WeakHashMap;

public final class TypeManager {
	public static final Map<Object, String> activated = Collections.synchronizedMap (new WeakHashMap<> ());

	public static void Activate (String managedType, String signature, Object instance, Object[] arguments)
	{
		activated.put (instance, managedType);
	}
}
