/*
 * Turns the link attributes held under one container of the task data into TaskRelation objects
 * for the relation providers. Each child of the container has a "role" and a "linkedWorkitemUri"
 * sub-attribute. Its own value may be the marker "linkedWorkitem.toberemoved". Children that are
 * marked, or whose role differs from a non-null filter, are dropped, and the rest become LINK
 * relations whose URL the connector builds. The has-methods call the get-methods and test for
 * emptiness, and the two-argument forms pass a null filter.
 */
package com.selvovo.internal.polarion.ui.editor.associations;

import com.selvovo.client.associations.core.TaskRelation;
import com.selvovo.client.associations.core.TaskRelationKind;
import com.selvovo.internal.polarion.core.PolarionCorePlugin;
import com.selvovo.internal.polarion.core.PolarionRepositoryConnector;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.eclipse.mylyn.tasks.core.data.TaskAttribute;
import org.eclipse.mylyn.tasks.core.data.TaskData;

/**
 * Helpful for dealing with Polarion attributes
 */
public class PolarionTaskRelationsUtil {

    public static Object[] getTasktopTaskRelations(TaskData taskData, String incomingOrOutgoingAttributeId,
            String roleFilter) {
        // A missing container yields an empty array, so a task without links shows nothing instead
        // of failing.
        TaskAttribute linkUrlAttr = taskData.getRoot().getAttribute(incomingOrOutgoingAttributeId);
        if (linkUrlAttr == null) {
            return new Object[] {};
        }
        Map<String, TaskAttribute> linkUrlAttrs = linkUrlAttr.getAttributes();
        Set<Map.Entry<String, TaskAttribute>> linkUrlAttrsSet = linkUrlAttrs.entrySet();

        PolarionRepositoryConnector repositoryConnector = PolarionCorePlugin.getRepositoryConnector();
        List<TaskRelation> tasktopRelations = new ArrayList<TaskRelation>();
        String kind = repositoryConnector.getConnectorKind();
        // Relations come out in the iteration order of the container's attribute map.
        for (Map.Entry<String, TaskAttribute> entry : linkUrlAttrsSet) {
            // Every child is expected to have a "role" sub-attribute and a non-null value, since
            // both are read without null checks.
            String linkRole = entry.getValue().getAttribute("role").getValue();
            boolean alreadyRemoved = entry.getValue().getValue().equals("linkedWorkitem.toberemoved");
            // A null filter accepts every role, which is how the backlinked provider lists all its
            // links.
            if (roleFilter == null || linkRole.equals(roleFilter)) {
                if (!alreadyRemoved) {
                    String uri = entry.getValue().getAttribute("linkedWorkitemUri").getValue();
                    TaskRelation relation = new TaskRelation(TaskRelationKind.LINK, kind,
                            repositoryConnector.getTaskUrl(taskData.getRepositoryUrl(), uri));
                    tasktopRelations.add(relation);
                }
            }
        }

        return tasktopRelations.toArray(new Object[tasktopRelations.size()]);
    }

    public static boolean hasTasktopTaskRelations(TaskData taskData, String incomingOrOutgoingAttributeId,
            String roleFilter) {

        // The whole relation array is built only to test whether it is empty.
        Object[] tasktopRelations = getTasktopTaskRelations(taskData, incomingOrOutgoingAttributeId, roleFilter);

        if (tasktopRelations.length > 0) {
            return true;
        }

        return false;
    }

    public static Object[] getTasktopTaskRelations(TaskData taskData, String incomingOrOutgoingAttributeId) {
        // A null filter means no role filtering.
        return getTasktopTaskRelations(taskData, incomingOrOutgoingAttributeId, null);
    }

    public static boolean hasTasktopTaskRelations(TaskData taskData, String incomingOrOutgoingAttributeId) {
        return hasTasktopTaskRelations(taskData, incomingOrOutgoingAttributeId, null);
    }

    /**
     * The private constructor keeps the class to its static methods.
     */
    private PolarionTaskRelationsUtil() {
    }
}
