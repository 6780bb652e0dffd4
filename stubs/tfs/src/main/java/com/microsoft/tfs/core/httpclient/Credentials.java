/* Stand-in for the TFS SDK for Java: answers from the in-memory server of com.selvovo.stubs.tfs. Not the real SDK. */
package com.microsoft.tfs.core.httpclient;

/** Credentials given to a connection. */
public interface Credentials {
}
