package com.selvovo.internal.microsoft.tfs.core.client.configuration;

import java.io.Serializable;

import org.apache.commons.lang.ObjectUtils;
import org.apache.commons.lang.StringUtils;
import org.eclipse.osgi.util.NLS;

import com.microsoft.tfs.core.clients.workitem.queryhierarchy.QueryDefinition;

/**
 * A stored query of a team project as the repository configuration keeps it: its GUID (the value
 * of the query attribute "query.guid"), name, project and whether it is a team query (shared) or
 * one of the user's own queries. Equal by GUID.
 */
public class TFSQuery implements Serializable {
	private static final long serialVersionUID = 1L;

	private final String guid;
	private final String name;
	private final String projectGuid;
	private final String projectName;
	private final boolean teamQuery;

	private TFSQuery(String guid, String name, String projectGuid, String projectName, boolean teamQuery) {
		this.guid = guid;
		this.name = name;
		this.projectGuid = projectGuid;
		this.projectName = projectName;
		this.teamQuery = teamQuery;
	}

	/**
	 * @throws IllegalArgumentException
	 *             when the definition has no GUID or no project
	 */
	public static TFSQuery createFromTEEQuery(QueryDefinition definition) {
		String label = StringUtils.defaultIfEmpty(definition.getName(), Messages.TFSQuery_unnamed_query_label);
		if (definition.getID() == null) {
			throw new IllegalArgumentException(NLS.bind(Messages.TFSQuery_invalid_query_0_no_query_GUID, label));
		}
		if (definition.getProject() == null) {
			throw new IllegalArgumentException(NLS.bind(
					Messages.TFSQuery_invalid_query_0_does_not_contain_project_information, label));
		}
		return new TFSQuery(definition.getID().getGUIDString(), definition.getName(), definition.getProject()
				.getGUID().getGUIDString(), definition.getProject().getName(), !definition.isPersonal());
	}

	public String getGuid() {
		return guid;
	}

	public String getName() {
		return name;
	}

	public String getProjectGuid() {
		return projectGuid;
	}

	public String getProjectName() {
		return projectName;
	}

	public boolean isTeamQuery() {
		return teamQuery;
	}

	@Override
	public int hashCode() {
		return ObjectUtils.hashCode(guid);
	}

	@Override
	public boolean equals(Object obj) {
		return obj instanceof TFSQuery && ObjectUtils.equals(guid, ((TFSQuery) obj).guid);
	}
}
