/* Stand-in for the TFS SDK for Java: answers from the in-memory server of com.selvovo.stubs.tfs. Not the real SDK. */
package com.microsoft.tfs.core.httpclient;

/** The logged-in Windows user; the stand-in server knows no such user and refuses it. */
public class DefaultNTCredentials implements Credentials {

	@Override
	public boolean equals(Object o) {
		return o instanceof DefaultNTCredentials;
	}

	@Override
	public int hashCode() {
		return 1;
	}
}
