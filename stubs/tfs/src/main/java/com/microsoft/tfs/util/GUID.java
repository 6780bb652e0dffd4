/* Stand-in for the TFS SDK for Java: answers from the in-memory server of com.selvovo.stubs.tfs. Not the real SDK. */
package com.microsoft.tfs.util;

import java.io.Serializable;
import java.util.UUID;

/** A GUID; getGUIDString() and toString() give its plain lower-case form. */
public class GUID implements Serializable {

	private static final long serialVersionUID = 1L;

	private final UUID uuid;

	public GUID(String guid) {
		uuid = UUID.fromString(guid.trim().replace("{", "").replace("}", "")); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
	}

	public String getGUIDString() {
		return uuid.toString();
	}

	@Override
	public String toString() {
		return uuid.toString();
	}

	@Override
	public boolean equals(Object o) {
		return o instanceof GUID && uuid.equals(((GUID) o).uuid);
	}

	@Override
	public int hashCode() {
		return uuid.hashCode();
	}
}
