/*
 * Shows and edits the hyperlinks of one role, each held in the task data as an attribute of type
 * "type.hyperlink" with "hyperlink.uri" and "hyperlink-role" children. getElements and hasChildren
 * scan every hyperlink attribute and skip those marked "hyperlink.to.be.removed" or carrying
 * another role. addCustomRelation creates a new child of the root marked "hyperlink.is.new".
 * removeCustomRelation only sets the removal marker. Both edits call attributeChanged on the
 * shared TaskDataModel so the editor sees the change.
 */
package com.selvovo.internal.polarion.ui.editor.associations;

import com.selvovo.client.associations.core.CustomTaskRelation;
import com.selvovo.client.associations.core.TaskRelation;
import com.selvovo.client.associations.core.TaskRelationKind;
import com.selvovo.client.associations.ui.AbstractCustomRelationsProvider;
import com.selvovo.commons.ui.TasktopCommonsImages;
import com.selvovo.internal.polarion.core.PolarionCorePlugin;
import com.selvovo.internal.polarion.core.PolarionRepositoryConnector;

import java.util.LinkedList;
import java.util.List;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.mylyn.tasks.core.data.TaskAttribute;
import org.eclipse.mylyn.tasks.core.data.TaskData;
import org.eclipse.mylyn.tasks.core.data.TaskDataModel;

/**
 * Provides relations of type "hyperlink".
 */
public class HyperlinkRoleProvider extends AbstractCustomRelationsProvider {

    /**
     * Compared with each link's "hyperlink-role" value to decide which links belong to this
     * provider, and written into every link this provider adds.
     */
    private final String roleId;
    /**
     * The singular label is also the only relation kind that canHandleRelationKind accepts.
     */
    private final String fullRoleLabelSingle;
    private final String fullRoleLabelPlural;
    /**
     * Receives attributeChanged after each add or remove.
     */
    private final TaskDataModel taskDataModel;

    public HyperlinkRoleProvider(String roleId, String roleLabel, TaskDataModel taskDataModel) {
        this.roleId = roleId;
        this.taskDataModel = taskDataModel;
        // For example, roleLabel "Reference" gives "Hyperlink [Reference]" and "Hyperlinks
        // [Reference]".
        this.fullRoleLabelSingle = "Hyperlink [" + roleLabel + "]";
        this.fullRoleLabelPlural = "Hyperlinks [" + roleLabel + "]";
    }

    @Override
    public Object[] getElements(Object inputElement) {
        TaskData taskData = getTaskData();
        // for this hyperlink
        // 1. get all hyperlinks
        List<TaskAttribute> links = taskData.getAttributeMapper().getAttributesByType(taskData, "type.hyperlink");
        List<TaskRelation> relations = new LinkedList<TaskRelation>();
        PolarionRepositoryConnector repositoryConnector = PolarionCorePlugin.getRepositoryConnector();
        String kind = repositoryConnector.getConnectorKind();
        for (TaskAttribute link : links) {
            // Each hyperlink attribute is expected to have a "hyperlink-role" child, since its
            // value is read without a null check.
            String role = link.getAttribute("hyperlink-role").getValue();
            // 2. If removed, don't return
            boolean alreadyRemoved = "hyperlink.to.be.removed".equals(link.getValue());
            // 3. if it is the same role as this role, get the url
            if (!alreadyRemoved && role.equals(roleId)) {
                String url = link.getAttribute("hyperlink.uri").getValue();
                // The stored URL is used as it is, unlike work item links, which go through the
                // connector's getTaskUrl.
                relations.add(new TaskRelation(TaskRelationKind.LINK, kind, url));
            }
        }

        // If no link matches, this is an empty array.
        return relations.toArray();
    }

    @Override
    public Object getParent(Object element) {
        return null;
    }

    @Override
    public boolean hasChildren(Object element) {
        TaskData taskData = getTaskData();
        // for this hyperlink
        // 1. get all hyperlinks
        List<TaskAttribute> links = taskData.getAttributeMapper().getAttributesByType(taskData, "type.hyperlink");
        for (TaskAttribute link : links) {
            String role = link.getAttribute("hyperlink-role").getValue();
            // 2. skip links marked for removal
            boolean alreadyRemoved = "hyperlink.to.be.removed".equals(link.getValue());
            // 3. check if it is the same role as this role
            if (!alreadyRemoved && role.equals(roleId)) {
                // This stops at the first match and uses the same filter as getElements, so it is
                // true exactly when getElements would return at least one relation.
                return true;
            }
        }
        return false;
    }

    @Override
    public String getRelationCategoryLabel(boolean plural) {
        if (plural) {
            return fullRoleLabelPlural;
        }
        return fullRoleLabelSingle;
    }

    @Override
    public boolean canHandleRelationKind(String relationKind) {
        // Only the singular label matches, so "Hyperlink [Reference]" is handled and "Hyperlinks
        // [Reference]" is not.
        return relationKind.equals(fullRoleLabelSingle);
    }

    @Override
    public CustomTaskRelation addCustomRelation(String workitemUrlOrNull) throws CoreException {
        TaskData taskData = getTaskData();
        TaskAttribute root = taskData.getRoot();
        // The child id comes from the hash code of role and URL, so adding the same URL twice in
        // one role targets the same id.
        TaskAttribute attribute = root.createAttribute("hyperlinks." + (roleId + workitemUrlOrNull).hashCode());
        // The type must be set, or getAttributesByType would not find this link in getElements,
        // hasChildren or removeCustomRelation.
        attribute.getMetaData().setType("type.hyperlink");

        TaskAttribute urlAttribute = attribute.createAttribute("hyperlink.uri");
        urlAttribute.setValue(workitemUrlOrNull);

        TaskAttribute hyperlinkRoleAttribute = attribute.createAttribute("hyperlink-role");
        hyperlinkRoleAttribute.setValue(roleId);

        // This value differs from the removal marker, so the new link shows in getElements at
        // once.
        attribute.setValue("hyperlink.is.new");

        PolarionRepositoryConnector repositoryConnector = PolarionCorePlugin.getRepositoryConnector();
        String kind = repositoryConnector.getConnectorKind();
        // The model is told only after the uri, role and value are all set, so listeners see the
        // finished link.
        taskDataModel.attributeChanged(attribute);
        // The returned relation carries the URL as given and is tagged with this provider's role.
        return new CustomTaskRelation(new TaskRelation(TaskRelationKind.LINK, kind, workitemUrlOrNull), roleId);
    }

    @Override
    public void removeCustomRelation(String workitemUrlOrNull) throws CoreException {
        TaskData taskData = getTaskData();
        List<TaskAttribute> links = taskData.getAttributeMapper().getAttributesByType(taskData, "type.hyperlink");
        for (TaskAttribute link : links) {
            // Every hyperlink attribute is expected to have a "hyperlink.uri" child with a value,
            // since equals is called on it.
            TaskAttribute urlAttr = link.getAttribute("hyperlink.uri");
            String url = urlAttr.getValue();
            // Removal only sets a marker and the attribute stays in the task data. Only hyperlinks
            // with this URL in this provider's role are marked, and the editor model is notified.
            if (url.equals(workitemUrlOrNull) && roleId.equals(link.getAttribute("hyperlink-role").getValue())) {
                // After this, getElements and hasChildren skip the link even though it stays in
                // the task data.
                link.setValue("hyperlink.to.be.removed");
                taskDataModel.attributeChanged(link);
            }
        }
    }

    @Override
    public ImageDescriptor getFolderImage() {
        // The folder icon differs from the default one, which marks hyperlink groups apart from
        // work item groups.
        return TasktopCommonsImages.WEB_FOLDER;
    }
}
