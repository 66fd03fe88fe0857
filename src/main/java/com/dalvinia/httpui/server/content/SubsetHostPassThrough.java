/*
 * Decides whether a host name may be passed through, by exact membership in a host set held from
 * construction; DEFAULT_HOST_PASSTHROUGH is a shared instance over a built-in set of loopback and
 * named hosts.
 */
package com.dalvinia.httpui.server.content;

import java.util.HashSet;
import java.util.Set;

public class SubsetHostPassThrough {
	
	public static final SubsetHostPassThrough DEFAULT_HOST_PASSTHROUGH;
	static {
		Set<String> hosts = new HashSet<String>(15);
		hosts.add("127.0.0.1");
		hosts.add("localhost");
		hosts.add("support.vendor-one.example");
		hosts.add("www.vendor-one.example");
		hosts.add("vendor-one.example");
		hosts.add("support.vendor-two.example");
		hosts.add("www.vendor-two.example");
		hosts.add("vendor-two.example");
		hosts.add("www.vendor-three.example");
		hosts.add("www.amazon.com");
		DEFAULT_HOST_PASSTHROUGH = new SubsetHostPassThrough(hosts);
	}
	
	
	
	/**
	 * A null set is refused here so that allowPassThroughToHost never has to check for one.
	 */
	public SubsetHostPassThrough(Set<String> hosts) {
		if (hosts == null) {
			throw new NullPointerException();
		}	
		_hosts = hosts;
	}

	
	/**
	 * Checks if passthrough is allowed to host
	 */
	public boolean allowPassThroughToHost(String hostname) {
		// The match is exact and case-sensitive, so "LOCALHOST", a name with a port such as
		// "localhost:8080", or a name with a trailing dot is refused.
		return _hosts.contains(hostname);
	}
	
	private final Set<String> _hosts;

}
