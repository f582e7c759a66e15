// Stand-in for the Mono runtime (the game's host program, not rebuilt): it keeps each Java peer
// that registers with it, by managed type name.
package mono.android;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class Runtime {
	public static final Map<String, Class<?>> registered = new ConcurrentHashMap<> ();

	public static void register (String managedType, Class<?> javaType, String methods)
	{
		registered.put (managedType, javaType);
	}
}
