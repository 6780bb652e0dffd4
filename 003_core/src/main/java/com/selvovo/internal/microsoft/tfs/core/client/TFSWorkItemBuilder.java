/*
 * Copies changed Mylyn task attributes onto a TFS work item and records which attribute set which
 * field. The static factory creates a builder and runs the update. Each attribute is first tried
 * against the standard mapping (title, description, assignee, state, associations, new comment,
 * parent). If it is not one of those, its id is looked up among the work item's fields. Fields
 * written either way are remembered in fieldAttributeMap so that getUpdatedAttributeFromField can
 * map a field back to its attribute; association and parent attributes change the link collection
 * instead and leave no map entry. The work item is changed in place and nothing here saves it.
 */
package com.selvovo.internal.microsoft.tfs.core.client;

import com.microsoft.tfs.core.clients.workitem.WorkItem;
import com.microsoft.tfs.core.clients.workitem.fields.Field;
import com.microsoft.tfs.core.clients.workitem.link.Link;
import com.microsoft.tfs.core.clients.workitem.link.LinkFactory;
import com.microsoft.tfs.core.clients.workitem.link.RelatedLink;
import com.selvovo.client.associations.core.TaskAssociationsUtil;
import com.selvovo.client.associations.core.TaskRelation;
import com.selvovo.client.associations.core.TaskRelationKind;
import com.selvovo.internal.microsoft.tfs.core.TFSCoreConstants;
import com.selvovo.internal.microsoft.tfs.core.TFSUtil;
import com.selvovo.internal.microsoft.tfs.core.client.configuration.TFSRepositoryConfiguration;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.math.NumberUtils;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.mylyn.tasks.core.data.TaskAttribute;

public class TFSWorkItemBuilder {
	private final TFSRepositoryConfiguration repositoryConfiguration;
	private final WorkItem workItem;
	/**
	 * Stays null until updateFromAttributes runs; the constructor is private, so the factory is
	 * the only way in and always fills it before the builder is returned.
	 */
	private Map<String, TaskAttribute> fieldAttributeMap;

	/**
	 * Attributes are applied in collection order, so a duplicate-user exception leaves the
	 * attributes before it already written to the work item.
	 */
	public static TFSWorkItemBuilder updateFromChangedAttributes(
			Collection<TaskAttribute> changedAttributes, WorkItem workItem,
			TFSRepositoryConfiguration repositoryConfiguration)
			throws CoreException {
		TFSWorkItemBuilder builder = new TFSWorkItemBuilder(
				repositoryConfiguration, workItem);

		builder.updateFromAttributes(changedAttributes);

		return builder;
	}

	private TFSWorkItemBuilder(
			TFSRepositoryConfiguration repositoryConfiguration,
			WorkItem workItem) {
		this.repositoryConfiguration = repositoryConfiguration;
		this.workItem = workItem;
	}

	public TaskAttribute getUpdatedAttributeFromField(Field field) {
		// Gives null for any field this builder did not write, including fields reached only
		// through links.
		if (fieldAttributeMap.containsKey(field.getReferenceName())) {
			return fieldAttributeMap.get(field.getReferenceName());
		}
		return null;
	}

	private void updateFromAttributes(Collection<TaskAttribute> attributes)
			throws CoreException {
		fieldAttributeMap = new HashMap<String, TaskAttribute>();
		for (TaskAttribute changedAttribute : attributes) {
			updateWorkItemFromAttribute(changedAttribute);
		}
	}

	private void updateWorkItemFromAttribute(TaskAttribute changedAttribute)
			throws CoreException {
		// Standard handling wins, so an attribute with a standard id is looked up as a custom
		// field only when the standard branch returns false.
		if (!readStandardAttributeFromTaskData(changedAttribute)) {
			readCustomAttributeFromTaskData(changedAttribute);
		}
	}

	// returns true if the attribute was a standard one and has been read
	private boolean readStandardAttributeFromTaskData(TaskAttribute attribute)
			throws CoreException {
		String attributeId = attribute.getId();
		Field field = null;

		// find field for each standard TaskAttribute
		if (attributeId.equals(TFSTaskSchema.getDefault().SUMMARY.getKey())) {
			field = workItem.getFields().getField(
					"System.Title");
			field.setValue(attribute.getValue());
		} else if (attributeId.equals(TaskAttribute.DESCRIPTION)) {
			// An optional child attribute can point the description at another field; without it,
			// System.Description is used.
			TaskAttribute refNameAttribute = attribute
					.getAttribute("task.tfs.description.refname");
			String refName = "System.Description";
			if (refNameAttribute != null) {
				refName = refNameAttribute.getValue();
			}
			field = workItem.getFields().getField(refName);
			field.setValue(attribute.getValue());
		} else if (attributeId.equals(TFSTaskSchema.getDefault().USER_ASSIGNED
				.getKey())) {

			// An ambiguous user is rejected before the field is touched; otherwise the value is
			// turned into the display name that is written.
			if (repositoryConfiguration.isDuplicateUser(attribute.getValue())) {
				throw TFSUtil.createDuplicateUserException(attribute.getValue());
			}

			String userName = repositoryConfiguration
					.getUserDisplayName(attribute.getValue());

			field = workItem.getFields().getField(
					"System.AssignedTo");
			field.setValue(userName);
		} else if (attributeId.equals(TFSTaskSchema.getDefault().STATUS
				.getKey())) {
			field = workItem.getFields()
					.getField("System.State");
			field.setValue(attribute.getValue());
		} else if (attributeId.equals(TFSTaskSchema.getDefault().ASSOCIATIONS
				.getKey())) {
			readTaskAssociationsFromAssociationsAttribute(attribute);
		} else if (attributeId.equals(TFSTaskSchema.getDefault().NEW_COMMENT
				.getKey()) && StringUtils.isNotBlank(attribute.getValue())) {
			field = workItem.getFields()
					.getField("System.History");
			field.setValue(attribute.getValue());
		} else if (attributeId.equals(TFSTaskSchema.getDefault().PARENT_TASK_ID
				.getKey())) {
			readWorkItemParentFromTaskAttribute(attribute);
		} else {
			// Also reached by a new-comment attribute with a blank value, which then goes on to
			// the custom-field lookup under its own id instead of writing an empty history entry.
			return false;
		}

		if (field != null) {
			// Keyed by the field's reference name, so a description redirected by the refname
			// child is stored under that other field's name.
			fieldAttributeMap.put(field.getReferenceName(), attribute);
		}
		return true;
	}

	// tries to find in the field list of the work item
	private void readCustomAttributeFromTaskData(TaskAttribute attribute)
			throws CoreException {
		// Attributes whose id matches no field are ignored and not recorded in the map.
		if (workItem.getFields().contains(attribute.getId())) {

			if ("dateTime".equals(attribute.getMetaData()
					.getType())) {
				// the value holds milliseconds
				if (!StringUtils.isEmpty(attribute.getValue())) {
					// An empty value leaves the field as it was rather than clearing it. A value
					// of "1000" becomes a Date one second after the epoch, and text that is not a
					// number becomes Date(Long.MIN_VALUE) through the toLong default.
					workItem.getFields()
							.getField(attribute.getId())
							.setValue(
									new Date(NumberUtils.toLong(attribute
											.getValue(), Long.MIN_VALUE)));
				}
			} else if ("integer".equals(attribute
					.getMetaData().getType())
					|| "long".equals(attribute.getMetaData()
							.getType())
					|| "double".equals(attribute
							.getMetaData().getType())) {
				// blank numeric values clear the field
				workItem.getFields().getField(attribute.getId()).setValue(
						StringUtils.isBlank(attribute.getValue()) ? null
								: attribute.getValue());
			} else if ("person".equals(attribute.getMetaData()
					.getType())) {

				if (repositoryConfiguration.isDuplicateUser(attribute
						.getValue())) {
					throw TFSUtil.createDuplicateUserException(attribute
							.getValue());
				}

				String userName = repositoryConfiguration
						.getUserDisplayName(attribute.getValue());
				workItem.getFields().getField(attribute.getId()).setValue(
						userName);
			} else {
				workItem.getFields().getField(attribute.getId()).setValue(
						attribute.getValue());
			}
			// Recorded under the attribute id, the same key that was used to find the field.
			fieldAttributeMap.put(attribute.getId(), attribute);
		}
	}

	private List<TFSCustomAssociation> getLinksFromTaskData(
			TaskAttribute associationsAttribute) {
		List<TFSCustomAssociation> associations = new ArrayList<TFSCustomAssociation>();
		// A proxy relation held in the attribute's own value comes after the child associations,
		// unless one of them already holds it.
		TFSCustomAssociation proxyAssociation = getTasktopProxyAssociation(associationsAttribute);

		for (TaskAttribute attribute : associationsAttribute.getAttributes()
				.values()) {
			// Null child attributes are skipped, so they neither add an association nor clear the
			// pending proxy.
			if (attribute != null) {
				associations
						.add(TFSCustomAssociation.createFromAttribute(attribute));
				// the proxy already linked is read back as a child: it is not added again
				if (proxyAssociation != null
						&& proxyAssociation.equalsIgnoreFlags(associations.get(associations.size() - 1))) {
					proxyAssociation = null;
				}
			}
		}
		if (proxyAssociation != null) {
			associations.add(proxyAssociation);
		}

		return associations;
	}

	private TFSCustomAssociation getTasktopProxyAssociation(
			TaskAttribute associationsAttribute) {
		// Only a relation of PROXY kind, parsed from the attribute's own value, becomes an
		// association; an unparseable value or any other kind gives null.
		TaskRelation relation = TaskAssociationsUtil
				.getRelationFromRelationString(associationsAttribute
						.getValue());
		if (relation != null
				&& TaskRelationKind.PROXY.equals(relation.getKind())) {
			return TFSCustomAssociation.createFromRelation(relation);
		} else {
			return null;
		}
	}

	private void readTaskAssociationsFromAssociationsAttribute(
			TaskAttribute associationsAttribute) {
		// An existing association marked for deletion is removed from the links. A new association
		// not marked for deletion is added. One flagged both new and deleted changes nothing.
		for (TFSCustomAssociation association : getLinksFromTaskData(associationsAttribute)) {
			Link toRemove = null;
			if (association != null && association.isToBeDeleted()
					&& !association.isNewAssociation()) {
				// Each current link is turned into an association using the task data's repository
				// URL and compared ignoring flags; only the first match is removed.
				for (Link link : workItem.getLinks()) {
					if (association
							.equalsIgnoreFlags(TFSCustomAssociation
									.createCustomAssociation(associationsAttribute
											.getTaskData().getRepositoryUrl(),
											link))) {
						toRemove = link;
						break;
					}
				}
				if (toRemove != null) {
					workItem.getLinks().remove(toRemove);
				}
			}

			if (association != null && association.isNewAssociation()
					&& !association.isToBeDeleted()) {
				Link newLink = null;
				// CHILD and PARENT use fixed link type ids, and RELATED uses the association's own
				// type id. In those three cases the target work item is found by the id taken from
				// the association's task URL.
				switch (association.getType()) {
				case CHILD:
					newLink = LinkFactory
							.newRelatedLink(
									workItem,
									workItem
											.getClient()
											.getWorkItemByID(
													TFSUtil
															.getWorkitemIdFromTaskUrl(association
																	.getUri())),
									TFSCoreConstants.WORKITEM_LINK_TYPE_ID_CHILD, null, false);

					break;
				case PARENT:
					newLink = LinkFactory
							.newRelatedLink(
									workItem,
									workItem
											.getClient()
											.getWorkItemByID(
													TFSUtil
															.getWorkitemIdFromTaskUrl(association
																	.getUri())),
									TFSCoreConstants.WORKITEM_LINK_TYPE_ID_PARENT, null, false);

					break;
				case RELATED:
					newLink = LinkFactory
							.newRelatedLink(
									workItem,
									workItem
											.getClient()
											.getWorkItemByID(
													TFSUtil
															.getWorkitemIdFromTaskUrl(association
																	.getUri())),
									association.getLinkTypeId(), null, false);

					break;
				case WEBLINK:
					newLink = LinkFactory.newHyperlink(association.getUri(),
							null, false);

					break;
				case EXTERNAL_DEPENDENCY:
				case PROXY:
				case REQUIREMENT:
					// These kinds become a hyperlink to the relation's URL, with the full relation
					// string as the second argument; a relation string that does not parse adds no
					// link.
					TaskRelation relation = TaskAssociationsUtil
							.getRelationFromRelationString(association
									.getTaskRelationString());
					if (relation != null) {
						newLink = LinkFactory.newHyperlink(relation.getUrl(),
								association.getTaskRelationString(), false);
					}
					break;
				default:
					break;
				}
				// Null when the kind has no case or the relation string did not parse, so nothing
				// is added.
				if (newLink != null) {
					workItem.getLinks().add(newLink);
				}
			}
		}
	}

	private void readWorkItemParentFromTaskAttribute(TaskAttribute attribute) {
		// A value that is not a number parses to 0; if no work item is found, the existing links
		// stay untouched.
		WorkItem parentWorkItem = workItem.getClient().getWorkItemByID(
				NumberUtils.toInt(attribute.getValue()));
		if (parentWorkItem != null) {
			// -2 is the link type of a parent link
			for (Link link : workItem.getLinks()) {
				if (link instanceof RelatedLink) {
					if (((RelatedLink) link).getWorkItemLinkTypeID() == TFSCoreConstants.WORKITEM_LINK_TYPE_ID_PARENT) {
						// Only the first parent-type related link is removed, and the loop stops
						// at once so iteration does not go on over the changed collection.
						workItem.getLinks().remove(link);
						break;
					}
				}
			}
			// The parent link is always replaced, even when the same parent was already linked.
			workItem.getLinks().add(
					LinkFactory.newRelatedLink(workItem, parentWorkItem,
							TFSCoreConstants.WORKITEM_LINK_TYPE_ID_PARENT, null, false));
		}
	}

}
