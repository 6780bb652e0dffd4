/*
 * Stand-in for the IBM RTC plain-Java client SDK: only the members the RTC connector calls, answered by
 * the in-memory RTC server of this bundle (com.selvovo.stubs.rtc).
 */
package com.ibm.team.repository.common;

import java.net.URI;

import com.selvovo.stubs.rtc.Handle;

public final class Location {

	private final URI uri;

	private Location(URI uri) {
		this.uri = uri;
	}

	/** The item's address: repositoryUri/resource/itemOid/&lt;item type&gt;/&lt;uuid&gt;. */
	public static Location itemLocation(IItem item, String repositoryUri) {
		String base = repositoryUri.endsWith("/") ? repositoryUri.substring(0, repositoryUri.length() - 1) : repositoryUri;
		return new Location(URI.create(base + "/resource/itemOid/" + ((Handle) item).getTypeName() + "/"
				+ item.getItemId().getUuidValue()));
	}

	public URI toAbsoluteUri() {
		return uri;
	}
}
