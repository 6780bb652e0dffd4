/*
 * Reads and writes TFS associations stored as child attributes under one associations attribute of
 * the task data, and turns them into generic task relations. getAssociationsRoot creates that
 * parent attribute on demand, so every lookup and insert starts from it, and associations are
 * rebuilt from each child with TFSCustomAssociation.createFromAttribute. Each child keeps its
 * fields in sub-attributes under fixed task.tfs.association keys, which the validity check and the
 * accessor methods read. All members are static and the private constructor blocks instantiation.
 */
package com.selvovo.internal.microsoft.tfs.core;

import com.selvovo.client.associations.core.TaskAssociationsUtil;
import com.selvovo.client.associations.core.TaskRelation;
import com.selvovo.client.associations.core.TaskRelationKind;
import com.selvovo.internal.microsoft.tfs.core.client.TFSCustomAssociation;
import com.selvovo.internal.microsoft.tfs.core.client.TFSCustomAssociation.AssociationType;
import com.selvovo.internal.microsoft.tfs.core.client.TFSTaskSchema;

import java.util.LinkedList;
import java.util.List;

import org.apache.commons.lang.BooleanUtils;
import org.apache.commons.lang.math.NumberUtils;
import org.eclipse.mylyn.tasks.core.data.TaskAttribute;
import org.eclipse.mylyn.tasks.core.data.TaskData;

public class TFSTaskRelationUtil {

	/**
	 * Get associations attribute from task data. Create it, if it does not exist.
	 * 
	 * @param taskData
	 * @return the {@link TaskAttribute} containing associations.
	 */
	public static TaskAttribute getAssociationsRoot(TaskData taskData) {
		// create task attributes on the task data, if they are not already there
		if (taskData.getRoot().getMappedAttribute(TFSTaskSchema.getDefault().ASSOCIATIONS.getKey()) == null) {
			// Created only when missing, so repeated calls reuse the same attribute and keep
			// existing associations.
			TFSTaskSchema.getDefault().ASSOCIATIONS.createAttribute(taskData.getRoot());
		}

		return taskData.getRoot().getMappedAttribute(
				TFSTaskSchema.getDefault().ASSOCIATIONS.getKey());
	}

	public static List<TFSCustomAssociation> getTFSCustomAssociations(TaskData taskData, AssociationType type) {
		TaskAttribute associationsAttribute = getAssociationsRoot(taskData);
		List<TFSCustomAssociation> result = new LinkedList<TFSCustomAssociation>();
		if (associationsAttribute != null && associationsAttribute.getAttributes() != null) {
			for (TaskAttribute attribute : associationsAttribute.getAttributes().values()) {
				TFSCustomAssociation association = TFSCustomAssociation.createFromAttribute(attribute);
				// Keeps only children that parse into an association of the requested type and are
				// not marked for deletion; the result is an empty list, not null, when none match.
				if (association != null && association.getType() == type && !association.isToBeDeleted()) {
					result.add(association);
				}
			}
		}
		return result;
	}

	public static boolean isValidTFSCustomAssociationAttribute(TaskAttribute attribute) {
		if (attribute == null) {
			return false;
		}
		TaskAttribute typeAttribute = attribute.getAttribute("task.tfs.association.type");
		TaskAttribute nameAttribute = attribute.getAttribute("task.tfs.association.name");
		TaskAttribute uriAttribute = attribute.getAttribute("task.tfs.association.uri");
		TaskAttribute toBeDeletedAttribute = attribute.getAttribute("task.tfs.association.to-be-deleted");
		TaskAttribute idAttribute = attribute.getAttribute("task.tfs.association.id");
		TaskAttribute newAttribute = attribute.getAttribute("task.tfs.association.new");
		TaskAttribute relationAttribute = attribute.getAttribute("task.tfs.association.relation.string");

		// All seven sub-attributes must exist and all but the relation string must have a value;
		// the relation string may be present with a null value.
		if (typeAttribute != null
				&& typeAttribute.getValue() != null
				&& nameAttribute != null
				&& nameAttribute.getValue() != null
				&& uriAttribute != null
				&& uriAttribute.getValue() != null
				&& toBeDeletedAttribute != null
				&& toBeDeletedAttribute.getValue() != null
				&& idAttribute != null
				&& idAttribute.getValue() != null
				&& newAttribute != null
				&& newAttribute.getValue() != null
				&& relationAttribute != null) {
			return true;
		} else {
			return false;
		}
	}
	
	// Convenience methods to access the attribute values of a given attribute

	public static boolean getAssociationNewFlag(TaskAttribute associationAttribute) {
		// BooleanUtils reads "true", "yes" or "on" in any case as true and everything else, null
		// included, as false. Like the accessors below, this expects the sub-attribute to exist,
		// as isValidTFSCustomAssociationAttribute checks.
		return BooleanUtils.toBoolean(associationAttribute.getAttribute("task.tfs.association.new").getValue());
	}
	
	public static boolean getAssociationToBeDeletedFlag(TaskAttribute associationAttribute) {
		return BooleanUtils.toBoolean(associationAttribute.getAttribute("task.tfs.association.to-be-deleted").getValue());
	}
	
	public static String getAssociationUri(TaskAttribute associationAttribute) {
		return associationAttribute.getAttribute("task.tfs.association.uri").getValue();
	}
	
	public static int getAssociationId(TaskAttribute associationAttribute) {
		// An id that is null or not a number yields 0; for example "abc" gives 0 while "42" gives
		// 42.
		return NumberUtils.toInt(associationAttribute.getAttribute("task.tfs.association.id").getValue(), 0);
	}
	
	public static String getAssociationName(TaskAttribute associationAttribute) {
		return associationAttribute.getAttribute("task.tfs.association.name").getValue();
	}
	
	public static AssociationType getAssociationType(TaskAttribute associationAttribute) {
		// The stored string must match an AssociationType constant name exactly, or valueOf throws
		// IllegalArgumentException.
		return AssociationType.valueOf(associationAttribute.getAttribute("task.tfs.association.type").getValue());
	}
	
	public static String getAssociationRelationString(TaskAttribute associationAttribute) {
		return associationAttribute.getAttribute("task.tfs.association.relation.string").getValue();
	}


	public static List<TaskRelation> getTaskRelationsFromAssociations(List<TFSCustomAssociation> associations) {
		List<TaskRelation> relations = new LinkedList<TaskRelation>();

		for (TFSCustomAssociation association : associations) {
			relations.add(getTaskRelationFromAssociation(association));
		}

		return relations;
	}

	public static TaskRelation getTaskRelationFromAssociation(TFSCustomAssociation association) {
		// A stored relation string wins; only when it yields no relation is a default built from
		// the association type and URI.
		TaskRelation relation = TaskAssociationsUtil.getRelationFromRelationString(association.getTaskRelationString());
		if (relation == null) {
			// no relationType string, generate default
			TaskRelationKind kind;
			String repositoryKind;
			switch (association.getType()) {
			case CHILD:
				// fall through;
			case PARENT:
				// fall through;
			case RELATED:
				// Child, parent and related associations become dependencies of this connector's
				// repository kind; every other type becomes a link of kind "web" to the same URI.
				kind = TaskRelationKind.DEPENDENCY;
				repositoryKind = "com.selvovo.microsoft.tfs";
				break;

			default:
				kind = TaskRelationKind.LINK;
				repositoryKind = "web";
				break;
			}
			relation = new TaskRelation(kind, repositoryKind, association.getUri());
		}
		return relation;
	}

	public static TFSCustomAssociation findCustomAssociation(TaskData taskData, String url, AssociationType type) {
		// A null URL matches nothing; otherwise the first non-deleted association of the given
		// type with an equal URI is returned.
		if (url == null) {
			return null;
		}
		List<TFSCustomAssociation> currentAssociations = TFSTaskRelationUtil.getTFSCustomAssociations(taskData, type);
		for (TFSCustomAssociation association : currentAssociations) {
			if (url.equals(association.getUri())) {
				return association;
			}
		}
		return null;
	}

	public static TaskAttribute findAttributeForCustomAssociation(TaskData taskData, TFSCustomAssociation association) {
		TaskAttribute associationsRoot = TFSTaskRelationUtil.getAssociationsRoot(taskData);
		if (association == null || associationsRoot == null || associationsRoot.getAttributes() == null) {
			return null;
		}
		// Each child is rebuilt and compared with equals, so the result depends on how
		// TFSCustomAssociation defines equality; the first match wins.
		for (TaskAttribute current : associationsRoot.getAttributes().values()) {
			TFSCustomAssociation currentAssociation = TFSCustomAssociation.createFromAttribute(current);
			if (association.equals(currentAssociation)) {
				return current;
			}
		}
		return null;
	}

	public static void addAssociationToTaskData(TFSCustomAssociation association, TaskData data) {
		if (association == null) {
			return; // a link kind without association
		}
		TaskAttribute associationsRoot = getAssociationsRoot(data);
		int firstUnusedIndex = 0;
		// find the first index that is not used by an existing association attribute
		for (int i = 0; i <= associationsRoot.getAttributes().size(); i++) {
			if (associationsRoot.getAttribute("task.tfs.association-" + i) == null) {
				firstUnusedIndex = i;
				break;
			}
		}

		// add unused index to complete task attribute name
		String key = "task.tfs.association-" + firstUnusedIndex;
		TaskAttribute newAssociationAttribute = associationsRoot.createMappedAttribute(key);
		association.applyTo(newAssociationAttribute);
	}
	
	private TFSTaskRelationUtil() {
		
	}
}
