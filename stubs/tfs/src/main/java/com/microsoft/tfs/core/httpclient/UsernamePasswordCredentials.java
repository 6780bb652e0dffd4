/* Stand-in for the TFS SDK for Java: answers from the in-memory server of com.selvovo.stubs.tfs. Not the real SDK. */
package com.microsoft.tfs.core.httpclient;

import java.util.Objects;

/** A user name (optionally DOMAIN\name) and password; equal by value. */
public class UsernamePasswordCredentials implements Credentials {

	private final String username, password;

	public UsernamePasswordCredentials(String username, String password) {
		this.username = username;
		this.password = password;
	}

	public String getUsername() {
		return username;
	}

	public String getPassword() {
		return password;
	}

	@Override
	public boolean equals(Object o) {
		return o instanceof UsernamePasswordCredentials && Objects.equals(username, ((UsernamePasswordCredentials) o).username)
				&& Objects.equals(password, ((UsernamePasswordCredentials) o).password);
	}

	@Override
	public int hashCode() {
		return Objects.hash(username, password);
	}
}
