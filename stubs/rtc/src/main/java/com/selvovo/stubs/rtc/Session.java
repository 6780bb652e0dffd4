/*
 * Stand-in for the IBM RTC plain-Java client SDK: a team repository (connection and login to one server URL),
 * with its item, contributor and content managers, talking to the in-memory RTC server of this bundle.
 */
package com.selvovo.stubs.rtc;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.net.URI;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.eclipse.core.runtime.IProgressMonitor;

import com.ibm.team.links.client.ILinkManager;
import com.ibm.team.process.client.IProcessItemService;
import com.ibm.team.repository.client.IContentManager;
import com.ibm.team.repository.client.IContributorManager;
import com.ibm.team.repository.client.IItemManager;
import com.ibm.team.repository.client.ITeamRepository;
import com.ibm.team.repository.client.ITeamRepositoryService;
import com.ibm.team.repository.client.ServerVersionCheckException;
import com.ibm.team.repository.common.IContent;
import com.ibm.team.repository.common.IContributor;
import com.ibm.team.repository.common.IItem;
import com.ibm.team.repository.common.IItemHandle;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.internal.util.ComponentConfigurationRegistry;
import com.ibm.team.repository.common.transport.TeamServiceException;
import com.ibm.team.repository.transport.client.AuthenticationException;
import com.ibm.team.workitem.client.IQueryClient;
import com.ibm.team.workitem.client.IWorkItemClient;
import com.ibm.team.workitem.common.IWorkItemCommon;

public class Session implements ITeamRepository, IItemManager, IContributorManager, IContentManager {

	/** The team repository service: one session per URL. */
	public static class Service implements ITeamRepositoryService {

		private final Map<String, Session> sessions = new HashMap<String, Session>();

		public synchronized ITeamRepository getTeamRepository(String url) {
			String key = RtcServer.key(url);
			Session session = sessions.get(key);
			if (session == null) {
				session = new Session(url);
				sessions.put(key, session);
			}
			return session;
		}

		public synchronized void removeTeamRepository(ITeamRepository repository) {
			sessions.values().remove(repository);
		}
	}

	private final String url;

	private final RtcServer server;

	private final WorkItemClient client;

	private volatile Model.Contributor user;

	private volatile ILoginHandler loginHandler;

	Session(String url) {
		this.url = url;
		this.server = RtcServer.get(url);
		this.client = new WorkItemClient(this);
	}

	/** The session of the team repository service for this server's URL. */
	public static Session of(RtcServer server) {
		return (Session) com.ibm.team.repository.client.TeamPlatform.getTeamRepositoryService()
				.getTeamRepository(server.getUrl());
	}

	public RtcServer serverOrNull() {
		return server;
	}

	/** The server; fails when the URL's host can't be reached. */
	public RtcServer server() throws TeamRepositoryException {
		// No network connection is ever made in this stub: a URL whose host has no in-memory
		// server fails here with an UnknownHostException as cause, where the SDK would try to
		// reach the host.
		if (server == null) {
			String host = URI.create(url).getHost();
			throw new TeamServiceException("Could not connect to " + url, 0, new UnknownHostException(host));
		}
		return server;
	}

	/** The server, for a logged-in session only. */
	public RtcServer checkedServer() throws TeamRepositoryException {
		RtcServer s = server();
		if (user == null) {
			throw new TeamRepositoryException("Not logged in to " + url);
		}
		return s;
	}

	Model.Contributor user() {
		return user;
	}

	public boolean loggedIn() {
		return user != null;
	}

	public IContributor loggedInContributor() {
		return user;
	}

	public void logout() {
		user = null;
	}

	public void registerLoginHandler(ILoginHandler handler) {
		this.loginHandler = handler;
	}

	/**
	 * Asks the login handler for user and password; a server of another major or minor version than the client
	 * refuses the login.
	 */
	public void login(IProgressMonitor monitor) throws TeamRepositoryException {
		RtcServer s = server();
		if (loginHandler == null) {
			throw new AuthenticationException("No login handler registered for " + url);
		}
		ILoginHandler.ILoginInfo info = loginHandler.challenge(this);
		Model.Contributor contributor = s.authenticate(info.getUserId(), info.getPassword());
		String clientVersion = ComponentConfigurationRegistry.INSTANCE.getClientCompatibilityMap().get("com.ibm.team.rtc");
		String[] c = clientVersion.split("\\.");
		String[] v = s.getVersion().split("[.\\sM]");
		if (v.length < 2 || !c[0].equals(v[0]) || !c[1].equals(v[1])) {
			throw new ServerVersionCheckException(s.getVersion(), clientVersion);
		}
		user = contributor;
	}

	/**
	 * All four arguments are ignored in this stub, unlike the SDK, where the proxy host, port and
	 * credentials are used for the repository's connections.
	 */
	public void setProxy(String host, int port, String proxyUser, String password) {
		// the in-memory server is reached without a proxy
	}

	/**
	 * A single WorkItemClient answers all five library classes; any other class gives null in this
	 * stub, while the SDK also serves other client libraries.
	 */
	public Object getClientLibrary(Class<?> library) {
		if (library == IWorkItemClient.class || library == IWorkItemCommon.class || library == IQueryClient.class
				|| library == ILinkManager.class || library == IProcessItemService.class) {
			return client;
		}
		return null;
	}

	public IItemManager itemManager() {
		return this;
	}

	public IContributorManager contributorManager() {
		return this;
	}

	public IContentManager contentManager() {
		return this;
	}

	public String getRepositoryURI() {
		return url;
	}

	public IItem fetchCompleteItem(IItemHandle handle, int flags, IProgressMonitor monitor) throws TeamRepositoryException {
		return checkedServer().fetch(handle.getItemId());
	}

	public List<?> fetchCompleteItems(List<? extends IItemHandle> handles, int flags, IProgressMonitor monitor)
			throws TeamRepositoryException {
		RtcServer s = checkedServer();
		List<IItem> items = new ArrayList<IItem>();
		for (IItemHandle handle : handles) {
			IItem item = s.fetchOrNull(handle.getItemId());
			if (item != null) {
				items.add(item);
			}
		}
		return items;
	}

	public IContributor fetchContributorByUserId(String userId, IProgressMonitor monitor) throws TeamRepositoryException {
		return checkedServer().contributor(userId);
	}

	public InputStream retrieveContentStream(IContent content, IProgressMonitor monitor) throws TeamRepositoryException {
		checkedServer();
		return new ByteArrayInputStream(((Model.Content) content).data);
	}
}
