/* Stand-in for the TFS SDK for Java: answers from the in-memory server of com.selvovo.stubs.tfs. Not the real SDK. */
package com.microsoft.tfs.core.clients.workitem.wittype;

import java.util.ArrayList;
import java.util.List;

import com.microsoft.tfs.core.clients.workitem.fields.FieldDefinition;
import com.microsoft.tfs.core.clients.workitem.fields.FieldDefinitionCollection;
import com.microsoft.tfs.core.clients.workitem.form.WIFormDescription;
import com.microsoft.tfs.core.clients.workitem.project.Project;
import com.selvovo.stubs.tfs.server.TfsServer;

/** A work item type of a team project. */
public class WorkItemType {

	private final Project project;

	private final TfsServer.TypeDef definition;

	public WorkItemType(Project project, TfsServer.TypeDef definition) {
		this.project = project;
		this.definition = definition;
	}

	/** The type as the server defines it (stand-in internals). */
	public TfsServer.TypeDef definition() {
		return definition;
	}

	public String getName() {
		return definition.name;
	}

	public Project getProject() {
		return project;
	}

	public FieldDefinitionCollection getFieldDefinitions() {
		List<FieldDefinition> definitions = new ArrayList<>();
		for (String ref : definition.fields) {
			definitions.add(project.getWorkItemClient().fieldDefinition(ref));
		}
		return new FieldDefinitionCollection(definitions.toArray(new FieldDefinition[0]));
	}

	public WIFormDescription getFormDescription() {
		return definition.form == null ? null : new WIFormDescription(definition.form);
	}
}
