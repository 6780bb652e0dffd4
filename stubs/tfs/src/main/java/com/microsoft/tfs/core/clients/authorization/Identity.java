/* Stand-in for the TFS SDK for Java: answers from the in-memory server of com.selvovo.stubs.tfs. Not the real SDK. */
package com.microsoft.tfs.core.clients.authorization;

/** A user or group as the group security service answers it. */
public class Identity {

	private final IdentityType type;

	private final String sid, accountName, displayName;

	private final String[] members, memberOf;

	public Identity(IdentityType type, String sid, String accountName, String displayName, String[] members,
			String[] memberOf) {
		this.type = type;
		this.sid = sid;
		this.accountName = accountName;
		this.displayName = displayName;
		this.members = members;
		this.memberOf = memberOf;
	}

	public IdentityType getType() {
		return type;
	}

	public String getSid() {
		return sid;
	}

	public String getAccountName() {
		return accountName;
	}

	public String getDisplayName() {
		return displayName;
	}

	public String[] getMembers() {
		return members;
	}

	public String[] getMemberOf() {
		return memberOf;
	}
}
