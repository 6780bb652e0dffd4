/*
 * Shows and edits Polarion work item links of one role, stored as children of the LINKED_WORKITEMS
 * container. Reading goes through PolarionTaskRelationsUtil, with roleId as the filter.
 * addCustomRelation accepts only URLs from which PolarionUtil can extract a work item URI. It
 * stores that URI encoded, together with the role and the marker "linkedWorkitem.isnew".
 * removeCustomRelation decodes each stored URI and marks every match "linkedWorkitem.toberemoved".
 * Unlike HyperlinkRoleProvider, neither edit calls attributeChanged on a TaskDataModel.
 */
package com.selvovo.internal.polarion.ui.editor.associations;

import com.selvovo.client.associations.core.CustomTaskRelation;
import com.selvovo.client.associations.core.TaskRelation;
import com.selvovo.client.associations.core.TaskRelationKind;
import com.selvovo.client.associations.ui.AbstractCustomRelationsProvider;
import com.selvovo.internal.polarion.core.PolarionCorePlugin;
import com.selvovo.internal.polarion.core.PolarionRepositoryConnector;
import com.selvovo.internal.polarion.core.PolarionTaskSchema;
import com.selvovo.internal.polarion.core.PolarionUtil;

import java.util.Collection;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.mylyn.tasks.core.data.TaskAttribute;
import org.eclipse.mylyn.tasks.core.data.TaskData;

public class WorkItemLinkRoleProvider extends AbstractCustomRelationsProvider {

    /**
     * Stored in the "role" child of links added here, and used as the filter when reading.
     */
    private final String roleId;
    /**
     * The label is both the singular category label and the only relation kind
     * canHandleRelationKind accepts.
     */
    private final String roleLabel;

    public WorkItemLinkRoleProvider(String roleId, String roleLabel) {
        this.roleId = roleId;
        this.roleLabel = roleLabel;
    }

    @Override
    public Object[] getElements(Object inputElement) {
        return PolarionTaskRelationsUtil.getTasktopTaskRelations(getTaskData(),
                PolarionTaskSchema.LINKED_WORKITEMS.getKey(), roleId);
    }

    @Override
    public Object getParent(Object element) {
        return null;
    }

    @Override
    public boolean hasChildren(Object element) {
        return PolarionTaskRelationsUtil.hasTasktopTaskRelations(getTaskData(),
                PolarionTaskSchema.LINKED_WORKITEMS.getKey(), roleId);
    }

    @Override
    public String getRelationCategoryLabel(boolean plural) {
        if (plural) {
            // For a label "Blocks", the plural form is "Linked Work Items [Blocks]" and the
            // singular form is just "Blocks".
            return "Linked Work Items [" + roleLabel + "]";
        }
        return roleLabel;
    }

    @Override
    public boolean canHandleRelationKind(String relationKind) {
        return relationKind.equals(roleLabel);
    }

    @Override
    public CustomTaskRelation addCustomRelation(String workitemUrlOrNull) throws CoreException {
        // can only add if a workitem uri exists
        String workitemUri = PolarionUtil.getWorkitemUriFromUrl(workitemUrlOrNull);
        // A null result means the URL is not a Polarion work item, so nothing is added and a
        // warning-level CoreException reaches the caller.
        if (workitemUri == null) {
            // this is not a polarion workitem
            throw new CoreException(new Status(IStatus.WARNING, "com.selvovo.polarion.ui",
                    "Non-Polarion tasks can only be added as hyperlinks."));
        }

        // The URI is stored encoded, so removeCustomRelation decodes stored values before
        // comparing them.
        String encodedWorkitemUri = PolarionUtil.encode(workitemUri);

        TaskData taskData = getTaskData();
        // The container must already exist here, since it is used without a null check, unlike in
        // PolarionTaskRelationsUtil.
        TaskAttribute attributesContainer = taskData.getRoot().getAttribute(
                PolarionTaskSchema.LINKED_WORKITEMS.getKey());

        // The child name comes from the current child count, so two existing children give
        // "linkedWorkitem_3". Children marked for removal still count.
        int itemNumber = attributesContainer.getAttributes().size() + 1;
        // Add new link head
        TaskAttribute attribute = attributesContainer.createAttribute("linkedWorkitem_" + itemNumber);
        // This value is not the removal marker, so the util lists the new link at once.
        attribute.setValue("linkedWorkitem.isnew");
        // Add the link uri
        TaskAttribute linkedWorkitemAttribute = attribute.createAttribute("linkedWorkitemUri");
        linkedWorkitemAttribute.setValue(encodedWorkitemUri);
        // Add the link role
        TaskAttribute roleAttribute = attribute.createAttribute("role");
        // The role is set so that the util's role filter shows the link under this provider.
        roleAttribute.setValue(roleId);

        PolarionRepositoryConnector connector = PolarionCorePlugin.getRepositoryConnector();
        // The returned relation carries the URL as passed in, not the encoded URI.
        return new CustomTaskRelation(new TaskRelation(TaskRelationKind.LINK, connector.getConnectorKind(),
                workitemUrlOrNull), roleId);
    }

    @Override
    public void removeCustomRelation(String workitemUrlOrNull) throws CoreException {
        String workitemUri = PolarionUtil.getWorkitemUriFromUrl(workitemUrlOrNull);
        TaskData taskData = getTaskData();
        TaskAttribute attributesContainer = taskData.getRoot().getAttribute(
                PolarionTaskSchema.LINKED_WORKITEMS.getKey());

        Collection<TaskAttribute> values = attributesContainer.getAttributes().values();
        for (TaskAttribute attr : values) {
            // Children without a "linkedWorkitemUri" sub-attribute are skipped.
            TaskAttribute linkedWorkitemAttribute = attr.getAttribute("linkedWorkitemUri");
            if (linkedWorkitemAttribute != null && PolarionUtil.decode(linkedWorkitemAttribute.getValue()).equals(workitemUri)) {
                // Matching is by decoded URI alone, with no role check, so the same work item
                // under another role is marked too. Marked links stay in the task data and the
                // util leaves them out of every list.
                attr.setValue("linkedWorkitem.toberemoved");
            }
        }
    }

}
