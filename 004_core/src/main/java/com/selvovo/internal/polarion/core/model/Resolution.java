package com.selvovo.internal.polarion.core.model;

import java.io.Serializable;

/**
 * A resolution of a Polarion project, as the repository configuration keeps it; equal when the ids are.
 */
public class Resolution implements Serializable {

	private static final long serialVersionUID = 1L;

	private final String id;

	private final String name;

	public Resolution(String id, String name) {
		this.id = id;
		this.name = name;
	}

	public String getId() {
		return id;
	}

	public String getName() {
		return name;
	}

	@Override
	public boolean equals(Object other) {
		return other instanceof Resolution && ((Resolution) other).id.equals(id);
	}

	@Override
	public int hashCode() {
		return id.hashCode();
	}

}
