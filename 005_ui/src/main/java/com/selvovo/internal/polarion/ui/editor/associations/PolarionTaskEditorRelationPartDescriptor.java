/*
 * Describes the task editor part that shows task relations and builds the providers it shows. Each
 * createPart call looks up the Polarion client for the repository and reads its configuration. It
 * then adds providers in a fixed order: one backlinked provider, one WorkItemLinkRoleProvider per
 * link role of the project, and one HyperlinkRoleProvider per hyperlink role for the task's type.
 * Hyperlink providers share the TaskDataModel given to the constructor, so their edits reach the
 * editor.
 */
package com.selvovo.internal.polarion.ui.editor.associations;

import com.polarion.alm.ws.client.types.tracker.EnumOption;
import com.selvovo.client.associations.ui.AbstractCustomRelationsProvider;
import com.selvovo.client.associations.ui.TaskRelationsEditorPart;
import com.selvovo.internal.polarion.core.PolarionCorePlugin;
import com.selvovo.internal.polarion.core.PolarionTaskSchema;
import com.selvovo.internal.polarion.core.client.PolarionClient;
import com.selvovo.internal.polarion.core.client.PolarionRepositoryConfiguration;
import com.selvovo.internal.polarion.core.model.HyperlinkRole;

import java.util.LinkedList;
import java.util.List;

import org.eclipse.mylyn.tasks.core.TaskRepository;
import org.eclipse.mylyn.tasks.core.data.TaskDataModel;
import org.eclipse.mylyn.tasks.ui.editors.AbstractTaskEditorPart;
import org.eclipse.mylyn.tasks.ui.editors.TaskEditorPartDescriptor;

public class PolarionTaskEditorRelationPartDescriptor extends TaskEditorPartDescriptor {

    private final TaskRepository taskRepository;
    /**
     * Selects which project's link roles and hyperlink roles the configuration returns.
     */
    private final String projectId;
    /**
     * Supplies the task type and is handed to each hyperlink provider.
     */
    private final TaskDataModel taskDataModel;

    public PolarionTaskEditorRelationPartDescriptor(String id, String path, TaskRepository taskRepository,
            String projectId, TaskDataModel taskDataModel) {
        super(id);
        this.taskRepository = taskRepository;
        this.projectId = projectId;
        this.taskDataModel = taskDataModel;
        setPath(path);
    }

    @Override
    public AbstractTaskEditorPart createPart() {
        // The providers are built anew on each call, so they reflect the configuration at that
        // moment.
        return new TaskRelationsEditorPart(getCustomRelationsContentProviders());
    }

    private List<AbstractCustomRelationsProvider> getCustomRelationsContentProviders() {
        // The list order is the order in which provider groups are added: backlinked first, then
        // link roles, then hyperlink roles.
        List<AbstractCustomRelationsProvider> contentProviders = new LinkedList<AbstractCustomRelationsProvider>();
        // backlinked
        contentProviders.add(new BackLinkedWorkItemsProvider());

        PolarionClient client = PolarionCorePlugin.getRepositoryConnector().getClientManager()
                .getClient(taskRepository);
        PolarionRepositoryConfiguration config = client.getRepositoryConfiguration();

        // one provider per work item link role
        List<EnumOption> relationRoles = config.getRelationRoles(projectId);
        // A null list from the configuration adds no link role providers, and the part is still
        // built.
        if (relationRoles != null) {
            for (EnumOption enumOption : relationRoles) {
                // The option id is the role stored in the task data, and its name becomes the
                // provider's label and the relation kind it handles.
                contentProviders.add(new WorkItemLinkRoleProvider(enumOption.getId(), enumOption.getName()));
            }
        }

        // Hyperlink roles depend on the task's type, so the TYPE attribute must be present in the
        // task data before a part is created.
        String typeId = taskDataModel.getTaskData().getRoot().getAttribute(PolarionTaskSchema.TYPE.getKey()).getValue();
        List<HyperlinkRole> hyperlinkRoles = config.getHyperlinkRoles(projectId, typeId);
        // As with link roles, a null list adds no hyperlink providers.
        if (hyperlinkRoles != null) {
            for (HyperlinkRole hyperlinkRole : hyperlinkRoles) {
                HyperlinkRoleProvider hyperlinkRoleProvider = new HyperlinkRoleProvider(hyperlinkRole.getId(),
                        hyperlinkRole.getName(), taskDataModel);
                contentProviders.add(hyperlinkRoleProvider);
            }
        }

        return contentProviders;
    }

}
