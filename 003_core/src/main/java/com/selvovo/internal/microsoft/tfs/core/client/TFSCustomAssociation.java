/*
 * Describes one link of a TFS work item as a serializable value with a type, name, link type id,
 * URI, two flags and an optional relation string. Factory methods build it from a TFS Link
 * (related, external or hyperlink) or from a TaskRelation. It can also be rebuilt from a Mylyn
 * TaskAttribute, where applyTo and createFromAttribute form a round trip through child attributes.
 * equals compares every field, while equalsIgnoreFlags leaves out both flags and treats blank
 * relation strings alike.
 */
package com.selvovo.internal.microsoft.tfs.core.client;

import com.microsoft.tfs.core.clients.workitem.link.ExternalLink;
import com.microsoft.tfs.core.clients.workitem.link.Hyperlink;
import com.microsoft.tfs.core.clients.workitem.link.Link;
import com.microsoft.tfs.core.clients.workitem.link.RelatedLink;
import com.selvovo.client.associations.core.TaskAssociationsUtil;
import com.selvovo.client.associations.core.TaskRelation;
import com.selvovo.client.associations.core.TaskRelationKind;
import com.selvovo.internal.microsoft.tfs.core.TFSCoreConstants;
import com.selvovo.internal.microsoft.tfs.core.TFSCorePlugin;
import com.selvovo.internal.microsoft.tfs.core.TFSTaskRelationUtil;
import com.selvovo.internal.microsoft.tfs.core.TFSUtil;

import java.io.Serializable;

import org.apache.commons.lang.StringUtils;
import org.eclipse.core.runtime.Assert;
import org.eclipse.mylyn.tasks.core.data.TaskAttribute;

public class TFSCustomAssociation implements Serializable {
	private static final long serialVersionUID = 5639691032058873896L;

	public enum AssociationType {
		CHILD, PARENT, RELATED, WEBLINK, VSTFS, EXTERNAL_DEPENDENCY, PROXY, REQUIREMENT;

		/**
		 * Any kind without its own case falls to WEBLINK, and a null kind throws
		 * NullPointerException from the switch.
		 */
		static AssociationType getFromRelationKind(TaskRelationKind kind) {
			switch (kind) {
			case DEPENDENCY:
				return EXTERNAL_DEPENDENCY;
			case REQUIREMENT:
				return REQUIREMENT;
			case PROXY:
				return PROXY;
			default:
				return WEBLINK;
			}
		}
	}

	private final AssociationType type;

	private final String name;

	/**
	 * Holds the TFS work item link type id only for related links; external, hyperlink and
	 * relation-based associations store 0.
	 */
	private final int linkTypeId;

	/**
	 * The only mutable field, and it takes part in equals and hashCode, so changing it on an
	 * instance already kept in a hash-based collection changes its hash.
	 */
	private boolean toBeDeleted;

	private final boolean newAssociation;

	private final String uri;

	/**
	 * Non-null only when built from a TaskRelation or restored by createFromAttribute; the three
	 * link factories pass null.
	 */
	private final String taskRelationString;

	/**
	 * Shorthand for the link factories: toBeDeleted starts false and no relation string is kept.
	 */
	private TFSCustomAssociation(AssociationType type, String name, int linkTypeId, String uri, boolean newAssociation) {
		this(type, name, linkTypeId, uri, false, newAssociation, null);
	}

	public TFSCustomAssociation(AssociationType type, String name, int linkTypeId, String uri, boolean toBeDeleted,
			boolean newAssociation, String taskRelationString) {
		this.type = type;
		this.name = name;
		this.linkTypeId = linkTypeId;
		this.uri = uri;
		this.toBeDeleted = toBeDeleted;
		this.newAssociation = newAssociation;
		this.taskRelationString = taskRelationString;
	}

	/**
	 * Takes the relation kind's enum name as name, 0 as link type id, the relation URL as uri and
	 * the relation's toString as relation string.
	 */
	private TFSCustomAssociation(TaskRelation taskRelation, boolean newAssociation) {
		this(AssociationType.getFromRelationKind(taskRelation.getKind()), taskRelation.getKind().name(), 0, taskRelation
				.getUrl(), false, newAssociation, taskRelation.toString());
	}

	public boolean isNewAssociation() {
		return newAssociation;
	}

	public void setToBeDeleted(boolean toBeDeleted) {
		this.toBeDeleted = toBeDeleted;
	}

	public String getUri() {
		return uri;
	}

	public String getTaskRelationString() {
		return taskRelationString;
	}

	public boolean isToBeDeleted() {
		return toBeDeleted;
	}

	public String getName() {
		return name;
	}

	public int getLinkTypeId() {
		return linkTypeId;
	}

	public AssociationType getType() {
		return type;
	}

	private static TFSCustomAssociation createExternalAssociation(ExternalLink link, boolean newAssociation) {
		return new TFSCustomAssociation(AssociationType.VSTFS, link.getLinkType().getName(), 0, link.getURI(),
				newAssociation);
	}

	private static TFSCustomAssociation createRelatedAssociation(String repositoryUrl, RelatedLink link,
			boolean newAssociation) {
		// The task id is built from the target item's id and the target item's project GUID.
		String taskId = TFSUtil.getCompositeTaskIdFromWorkitemId(link.getTargetWorkItemID(), link.getSourceWorkItem()
				.getClient().getWorkItemByID(link.getTargetWorkItemID()).getProject().getGUID().getGUIDString());
		// The composite id needs the target's project GUID, so the target item is loaded through
		// the source item's client. The connector then turns that id into the task URL stored as
		// uri.
		String uri = TFSCorePlugin.getRepositoryConnector().getTaskUrl(repositoryUrl, taskId);

		// Child and parent link type ids select those types; every other id becomes RELATED.
		if (link.getWorkItemLinkTypeID() == TFSCoreConstants.WORKITEM_LINK_TYPE_ID_CHILD) {
			return new TFSCustomAssociation(AssociationType.CHILD, link.getLinkType().getName(), link
					.getWorkItemLinkTypeID(), uri, newAssociation);
		} else if (link.getWorkItemLinkTypeID() == TFSCoreConstants.WORKITEM_LINK_TYPE_ID_PARENT) {
			return new TFSCustomAssociation(AssociationType.PARENT, link.getLinkType().getName(), link
					.getWorkItemLinkTypeID(), uri, newAssociation);
		} else {
			return new TFSCustomAssociation(AssociationType.RELATED, link.getLinkType().getName(), link
					.getWorkItemLinkTypeID(), uri, newAssociation);
		}
	}

	private static TFSCustomAssociation createWeblinkAssociation(Hyperlink link, boolean newAssociation) {
		// A null comment stays null. Otherwise the first "com.selvovo.association-" is removed
		// before the rest is parsed as a relation string.
		String comment = (link.getComment() == null ? null : link.getComment().replaceFirst(
				"com.selvovo.association-", ""));
		TaskRelation taskRelation = TaskAssociationsUtil.getRelationFromRelationString(comment);
		// A comment that parses as a relation gives a relation-based association typed by its
		// kind; otherwise the result is a plain WEBLINK to the hyperlink's location.
		if (taskRelation != null) {
			return new TFSCustomAssociation(taskRelation, newAssociation);
		} else {
			return new TFSCustomAssociation(AssociationType.WEBLINK, link.getLinkType().getName(), 0,
					link.getLocation(), newAssociation);
		}
	}

	/**
	 * Wraps a link that already exists on the work item, so the new flag is false.
	 */
	public static TFSCustomAssociation createCustomAssociation(String repositoryUrl, Link link) {
		return createCustomAssociation(repositoryUrl, link, false);
	}

	/**
	 * Returns null for a Link of any other subclass, so callers must handle null.
	 */
	public static TFSCustomAssociation createCustomAssociation(String repositoryUrl, Link link, boolean newAssociation) {
		if (link instanceof RelatedLink) {
			return createRelatedAssociation(repositoryUrl, (RelatedLink) link, newAssociation);
		} else if (link instanceof ExternalLink) {
			return createExternalAssociation((ExternalLink) link, newAssociation);
		} else if (link instanceof Hyperlink) {
			return createWeblinkAssociation((Hyperlink) link, newAssociation);
		} else {
			return null;
		}
	}

	/**
	 * Writes each field into its own child attribute, in the form createFromAttribute reads back.
	 * The flags and link type id become strings, for example true becomes "true" and id 0 becomes
	 * "0". A null relation string is stored as "".
	 */
	public void applyTo(TaskAttribute attribute) {
		Assert.isNotNull(attribute);

		attribute.createAttribute(TFSTaskAttribute.ASSOCIATION_TYPE).setValue(getType().name());
		attribute.createAttribute(TFSTaskAttribute.ASSOCIATION_TO_BE_DELETED).setValue(
				String.valueOf(isToBeDeleted()));
		attribute.createAttribute(TFSTaskAttribute.ASSOCIATION_ID).setValue(String.valueOf(getLinkTypeId()));
		attribute.createAttribute(TFSTaskAttribute.ASSOCIATION_NAME).setValue(getName());
		attribute.createAttribute(TFSTaskAttribute.ASSOCIATION_URI).setValue(getUri());
		attribute.createAttribute(TFSTaskAttribute.ASSOCIATION_NEW).setValue(String.valueOf(isNewAssociation()));
		attribute.createAttribute(TFSTaskAttribute.ASSOCIATION_RELATION_STRING).setValue(
				StringUtils.defaultIfEmpty(getTaskRelationString(), ""));
	}

	public static TFSCustomAssociation createFromAttribute(TaskAttribute attribute) {
		// An attribute that fails the validity check yields null rather than an exception.
		if (TFSTaskRelationUtil.isValidTFSCustomAssociationAttribute(attribute)) {
			return new TFSCustomAssociation(TFSTaskRelationUtil.getAssociationType(attribute), TFSTaskRelationUtil
					.getAssociationName(attribute), TFSTaskRelationUtil.getAssociationId(attribute),
					TFSTaskRelationUtil.getAssociationUri(attribute), TFSTaskRelationUtil
							.getAssociationToBeDeletedFlag(attribute), TFSTaskRelationUtil
							.getAssociationNewFlag(attribute), TFSTaskRelationUtil
							.getAssociationRelationString(attribute));
		} else {
			return null;
		}
	}

	/**
	 * Associations built from relations are always marked new; a null relation gives null.
	 */
	public static TFSCustomAssociation createFromRelation(TaskRelation relation) {
		if (relation != null) {
			return new TFSCustomAssociation(relation, true);
		} else {
			return null;
		}
	}

	@Override
	public int hashCode() {
		// Hashes all seven fields that equals compares, with 31 as multiplier and 1231 or 1237 for
		// each boolean, so equal objects hash alike.
		final int prime = 31;
		int result = 1;
		result = prime * result + linkTypeId;
		result = prime * result + ((name == null) ? 0 : name.hashCode());
		result = prime * result + (newAssociation ? 1231 : 1237);
		result = prime * result + ((taskRelationString == null) ? 0 : taskRelationString.hashCode());
		result = prime * result + (toBeDeleted ? 1231 : 1237);
		result = prime * result + ((type == null) ? 0 : type.hashCode());
		result = prime * result + ((uri == null) ? 0 : uri.hashCode());
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		}
		if (obj == null) {
			return false;
		}
		if (!(obj instanceof TFSCustomAssociation)) {
			return false;
		}
		TFSCustomAssociation other = (TFSCustomAssociation) obj;
		if (linkTypeId != other.linkTypeId) {
			return false;
		}
		if (name == null) {
			if (other.name != null) {
				return false;
			}
		} else if (!name.equals(other.name)) {
			return false;
		}
		if (newAssociation != other.newAssociation) {
			return false;
		}
		if (taskRelationString == null) {
			if (other.taskRelationString != null) {
				return false;
			}
		} else if (!taskRelationString.equals(other.taskRelationString)) {
			return false;
		}
		if (toBeDeleted != other.toBeDeleted) {
			return false;
		}
		if (type != other.type) {
			return false;
		}
		if (uri == null) {
			if (other.uri != null) {
				return false;
			}
		} else if (!uri.equals(other.uri)) {
			return false;
		}
		return true;
	}

	/**
	 * Compares only type, name, link type id, uri and relation string, so two copies of one link
	 * with different new or delete flags still match. Null, empty and whitespace-only relation
	 * strings count as equal here, for example "" matches null, whereas equals tells them apart.
	 */
	public boolean equalsIgnoreFlags(TFSCustomAssociation obj) {
		if (this == obj) {
			return true;
		}
		if (obj == null) {
			return false;
		}

		TFSCustomAssociation other = obj;
		if (linkTypeId != other.linkTypeId) {
			return false;
		}
		if (name == null) {
			if (other.name != null) {
				return false;
			}
		} else if (!name.equals(other.name)) {
			return false;
		}

		if (type != other.type) {
			return false;
		}
		if (uri == null) {
			if (other.uri != null) {
				return false;
			}
		} else if (!uri.equals(other.uri)) {
			return false;
		}
		if (StringUtils.isBlank(taskRelationString)) {
			if (StringUtils.isNotBlank(other.taskRelationString)) {
				return false;
			}
		} else {
			if (!taskRelationString.equals(other.taskRelationString)) {
				return false;
			}
		}
		return true;
	}

}
