/*
 * Stand-in for the IBM RTC plain-Java client SDK: base of the item handles and items of the in-memory RTC
 * server of this bundle.
 */
package com.selvovo.stubs.rtc;

import com.ibm.team.repository.common.IItemHandle;
import com.ibm.team.repository.common.UUID;

/**
 * A reference to an item of one server; equal to every other handle or item with the same UUID.
 */
public class Handle implements IItemHandle {

	protected final RtcServer server;

	private final UUID id;

	private final String typeName;

	public Handle(RtcServer server, UUID id, String typeName) {
		this.server = server;
		this.id = id;
		this.typeName = typeName;
	}

	public UUID getItemId() {
		return id;
	}

	/** The item type name used in item locations, e.g. com.ibm.team.workitem.WorkItem. */
	public String getTypeName() {
		return typeName;
	}

	public RtcServer getServer() {
		return server;
	}

	@Override
	public boolean equals(Object o) {
		return o instanceof Handle && ((Handle) o).id.equals(id);
	}

	@Override
	public int hashCode() {
		return id.hashCode();
	}

	@Override
	public String toString() {
		return typeName + ":" + id;
	}
}
