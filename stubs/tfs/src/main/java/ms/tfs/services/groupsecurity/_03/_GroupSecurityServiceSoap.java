/* Stand-in for the TFS SDK for Java: answers from the in-memory server of com.selvovo.stubs.tfs. Not the real SDK. */
package ms.tfs.services.groupsecurity._03;

/** The group security web service, as handed out by a connection. */
public interface _GroupSecurityServiceSoap {
}
