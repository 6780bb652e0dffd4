/*
 * Stand-in for the IBM RTC plain-Java client SDK: only the members the RTC connector calls, answered by
 * the in-memory RTC server of this bundle (com.selvovo.stubs.rtc).
 */
package com.ibm.team.workitem.common.model;

public final class Identifier<T> {

	private final String id;

	private Identifier(String id) {
		this.id = id;
	}

	public static <T> Identifier<T> create(Class<T> type, String id) {
		return new Identifier<T>(id);
	}

	public String getStringIdentifier() {
		return id;
	}

	@Override
	public boolean equals(Object o) {
		return o instanceof Identifier && ((Identifier<?>) o).id.equals(id);
	}

	@Override
	public int hashCode() {
		return id.hashCode();
	}

	@Override
	public String toString() {
		return id;
	}
}
