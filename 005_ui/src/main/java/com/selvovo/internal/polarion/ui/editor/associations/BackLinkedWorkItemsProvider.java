/*
 * Supplies the backlinked work items category of the task relations view, read from the task
 * data's backlinked container with no role filter. It only reads: canAddCustomRelation and
 * canHandleRelationKind both return false, removeCustomRelation does nothing and addCustomRelation
 * returns null.
 */
package com.selvovo.internal.polarion.ui.editor.associations;

import com.selvovo.client.associations.core.CustomTaskRelation;
import com.selvovo.client.associations.ui.AbstractCustomRelationsProvider;
import com.selvovo.internal.polarion.core.PolarionTaskSchema;

import org.eclipse.core.runtime.CoreException;

/**
 * Read-only provider for work items that link back to this task.
 */
public class BackLinkedWorkItemsProvider extends AbstractCustomRelationsProvider {

    @Override
    public boolean canAddCustomRelation() {
        return false;
    }

    @Override
    public Object[] getElements(Object inputElement) {
        // With no role filter, every child of the backlinked container that is not marked for
        // removal becomes a relation, whatever its role.
        return PolarionTaskRelationsUtil.getTasktopTaskRelations(getTaskData(),
                PolarionTaskSchema.BACKLINKED_WORKITEMS.getKey());
    }

    @Override
    public Object getParent(Object element) {
        return null;
    }

    @Override
    public boolean hasChildren(Object element) {
        // This builds the same array as getElements and tests its length, so it is true exactly
        // when getElements would return a non-empty array.
        return PolarionTaskRelationsUtil.hasTasktopTaskRelations(getTaskData(),
                PolarionTaskSchema.BACKLINKED_WORKITEMS.getKey());
    }

    @Override
    public String getRelationCategoryLabel(boolean plural) {
        return "Backlinked Work Items";
    }

    @Override
    public boolean canHandleRelationKind(String relationKind) {
        // No relation kind is accepted, so no kind is ever routed to this provider.
        return false;
    }

    @Override
    public boolean isEnabled() {
        return true;
    }

    @Override
    public void removeCustomRelation(String id) throws CoreException {
    }

    @Override
    public CustomTaskRelation addCustomRelation(String workitemUrl) throws CoreException {
        return null;
    }

}
