// Stand-in for the Mono runtime's peer interface (the host program, not rebuilt).
package mono.android;

public interface IGCUserPeer {
	void monodroidAddReference (Object obj);
	void monodroidClearReferences ();
}
