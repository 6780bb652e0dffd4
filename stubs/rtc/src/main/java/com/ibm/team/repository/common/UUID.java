/*
 * Stand-in for the IBM RTC plain-Java client SDK: only the members the RTC connector calls, answered by
 * the in-memory RTC server of this bundle (com.selvovo.stubs.rtc).
 */
package com.ibm.team.repository.common;

public final class UUID implements java.io.Serializable {

	private static final long serialVersionUID = 1L;

	private final String value;

	private UUID(String value) {
		this.value = value;
	}

	/**
	 * Parses the text form: an underscore and 22 characters of [A-Za-z0-9_-].
	 */
	public static UUID valueOf(String text) {
		if (text == null || !text.matches("_[A-Za-z0-9_-]{22}")) {
			throw new IllegalArgumentException("Not a UUID: " + text);
		}
		return new UUID(text);
	}

	public String getUuidValue() {
		return value;
	}

	@Override
	public boolean equals(Object o) {
		return o instanceof UUID && ((UUID) o).value.equals(value);
	}

	@Override
	public int hashCode() {
		return value.hashCode();
	}

	@Override
	public String toString() {
		return value;
	}
}
