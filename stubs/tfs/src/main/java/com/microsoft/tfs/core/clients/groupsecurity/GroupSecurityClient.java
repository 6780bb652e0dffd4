/* Stand-in for the TFS SDK for Java: answers from the in-memory server of com.selvovo.stubs.tfs. Not the real SDK. */
package com.microsoft.tfs.core.clients.groupsecurity;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import com.microsoft.tfs.core.TFSTeamProjectCollection;
import com.microsoft.tfs.core.clients.authorization.Identity;
import com.microsoft.tfs.core.clients.authorization.IdentityType;
import com.microsoft.tfs.core.clients.authorization.QueryMembership;
import com.microsoft.tfs.core.clients.authorization.SearchFactor;
import com.microsoft.tfs.core.clients.webservices.TeamFoundationIdentity;
import com.microsoft.tfs.core.exceptions.TECoreException;
import com.selvovo.stubs.tfs.server.TfsServer;

import ms.tfs.services.groupsecurity._03._GroupSecurityServiceSoap;

/** Reads users and groups of the collection. */
public class GroupSecurityClient {

	private final TfsServer server;

	public GroupSecurityClient(TFSTeamProjectCollection collection, _GroupSecurityServiceSoap webService) {
		// The web service argument is ignored in this stub; the SDK sends its reads through it.
		this.server = collection.getWorkItemClient().server();
	}

	/** Reads a user or group by SID; members and memberships only with EXPANDED. */
	public Identity readIdentity(SearchFactor factor, String sid, QueryMembership membership) {
		// The search factor is ignored and the value always treated as a SID; the SDK interprets
		// it by factor.
		boolean expanded = membership == QueryMembership.EXPANDED;
		TfsServer.Group group = server.groups.get(sid);
		if (group != null) {
			Set<String> members = new LinkedHashSet<>();
			collect(group, members);
			return new Identity(IdentityType.APPLICATION_GROUP, sid, group.name, group.name,
					expanded ? members.toArray(new String[0]) : new String[0], new String[0]);
		}
		TfsServer.User user = server.userBySid(sid);
		if (user == null) {
			throw new TECoreException("TF50605: No identity with SID " + sid); //$NON-NLS-1$
		}
		List<String> memberOf = new ArrayList<>();
		for (TfsServer.Group g : server.groups.values()) {
			Set<String> members = new LinkedHashSet<>();
			collect(g, members);
			if (members.contains(sid)) {
				memberOf.add(g.sid);
			}
		}
		return new Identity(IdentityType.WINDOWS_USER, sid, user.uniqueName, user.displayName, new String[0],
				expanded ? memberOf.toArray(new String[0]) : new String[0]);
	}

	private void collect(TfsServer.Group group, Set<String> members) {
		for (String member : group.members) {
			if (members.add(member) && server.groups.containsKey(member)) {
				collect(server.groups.get(member), members);
			}
		}
	}

	public TeamFoundationIdentity convert(Identity identity) {
		return new TeamFoundationIdentity(identity.getSid(), identity.getAccountName(), identity.getDisplayName());
	}
}
