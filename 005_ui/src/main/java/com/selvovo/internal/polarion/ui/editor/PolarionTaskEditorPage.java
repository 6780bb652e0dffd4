/*
 * Builds the Mylyn task editor page for this connector: it rearranges the set of editor parts,
 * picks attribute editors by attribute id or type, and checks required fields before a submit
 * reaches the base class. init registers a model listener that clears the header message and, for
 * existing tasks, toggles whether the resolution can be edited; dispose removes that same
 * listener. doSubmit takes one validation path for new tasks (summary, then required custom
 * fields) and another for existing ones (the fields the chosen workflow operation requires).
 * createPartDescriptors returns a LinkedHashSet whose iteration order follows the fixed id list in
 * orderDescriptors.
 */
package com.selvovo.internal.polarion.ui.editor;

import com.selvovo.commons.tasks.ui.editors.TasktopRichHtmlAttributeEditor;
import com.selvovo.commons.tasks.ui.parts.TasktopRichHtmlDescriptionPart;
import com.selvovo.internal.polarion.core.PolarionAuthenticationUtil;
import com.selvovo.internal.polarion.core.PolarionTaskSchema;
import com.selvovo.internal.polarion.core.PolarionUtil;
import com.selvovo.internal.polarion.core.tasktop.DefaultTaskSchema;
import com.selvovo.internal.polarion.ui.editor.associations.PolarionTaskEditorRelationPartDescriptor;
import com.selvovo.internal.polarion.ui.tasktop.DynamicSingleSelectionAttributeEditor;
import com.selvovo.internal.polarion.ui.tasktop.PolarionRichHtmlAttributeEditor;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.eclipse.jface.dialogs.IMessageProvider;
import org.eclipse.mylyn.internal.tasks.ui.editors.DoubleAttributeEditor;
import org.eclipse.mylyn.internal.tasks.ui.editors.TextAttributeEditor;
import org.eclipse.mylyn.tasks.core.data.TaskAttribute;
import org.eclipse.mylyn.tasks.core.data.TaskDataModel;
import org.eclipse.mylyn.tasks.core.data.TaskDataModelEvent;
import org.eclipse.mylyn.tasks.core.data.TaskDataModelListener;
import org.eclipse.mylyn.tasks.ui.editors.AbstractAttributeEditor;
import org.eclipse.mylyn.tasks.ui.editors.AbstractTaskEditorPage;
import org.eclipse.mylyn.tasks.ui.editors.AbstractTaskEditorPart;
import org.eclipse.mylyn.tasks.ui.editors.AttributeEditorFactory;
import org.eclipse.mylyn.tasks.ui.editors.TaskEditor;
import org.eclipse.mylyn.tasks.ui.editors.TaskEditorPartDescriptor;
import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.IEditorInput;
import org.eclipse.ui.IEditorSite;
import org.eclipse.ui.forms.IManagedForm;

public class PolarionTaskEditorPage extends AbstractTaskEditorPage {

    /**
     * Like the revisions, work records and approvals ids below, this id appears in the fixed order
     * list in orderDescriptors, which gives any part with that id a set position.
     */
    private static final String ID_PART_HYPERLINKS = "com.selvovo.polarion.ui.editors.parts.hyperlinks";

    private static final String ID_PART_REVISIONS = "com.selvovo.polarion.ui.editors.parts.revisions";

    private static final String ID_PART_WORKRECORDS = "com.selvovo.polarion.ui.editors.parts.workrecords";

    private static final String ID_PART_APPROVALS = "com.selvovo.polarion.ui.editors.parts.approvals";

    /**
     * Kept in a field so that dispose removes the same listener instance that init added.
     */
    private TaskDataModelListener validationListener;

    public PolarionTaskEditorPage(TaskEditor editor) {
        // The second argument is the connector kind that the base page is built with.
        super(editor, "com.selvovo.polarion");
        setNeedsSubmitButton(true);
        setNeedsPrivateSection(true);
    }

    @Override
    public void init(IEditorSite site, IEditorInput input) {
        super.init(site, input);

        // Runs on every attribute change in the model, including changes fired by this page
        // itself.
        validationListener = new TaskDataModelListener() {

            @Override
            public void attributeChanged(TaskDataModelEvent event) {
                // Only existing tasks carry the workflow operation data read by
                // updateResolutionEnablement, so new tasks skip it.
                if (!getModel().getTaskData().isNew()) {
                    String attributeType = event.getTaskAttribute().getMetaData().getType();
                    if ("operation".equals(attributeType)) {
                        updateResolutionEnablement();
                    }
                }

                TaskAttribute taskAttribute = event.getTaskAttribute();
                String attributeKey = taskAttribute.getId();
                // Editing a required custom field clears the header message, so a "Please fill in"
                // error from validateRequiredCustomFields goes away once the user starts typing.
                if (attributeKey.startsWith("custom.attribute.")) {
                    TaskAttribute requiredAttribute = taskAttribute.getAttribute("custom.required");
                    boolean isRequired = getModel().getTaskData().getAttributeMapper().getBooleanValue(
                            requiredAttribute);
                    if (isRequired) {
                        clearMessage();
                    }
                }

                // Picking another operation or resolution clears any workflow validation error
                // left by validateRequiredWorkflowFields.
                if (attributeKey.equals("task.common.operation")
                        || attributeKey.equals(DefaultTaskSchema.RESOLUTION.getKey())) {
                    clearMessage();
                }
            }

        };
        getModel().addModelListener(validationListener);
    }

    @Override
    public void dispose() {
        // The listener is removed before the base class tears the page down, so it no longer fires
        // on a disposed page.
        getModel().removeModelListener(validationListener);
        super.dispose();
    }

    /**
     * Makes the resolution editable only when the selected operation requires it.
     */
    private void updateResolutionEnablement() {
        // The operation value names an option attribute, so an operation "resolve" leads to
        // "task.common.operation-resolve", whose "workflow.required" child lists the field ids
        // that the operation needs; resolution is editable only when that list contains
        // "resolution".
        TaskAttribute root = getModel().getTaskData().getRoot();

        TaskAttribute operation = root.getMappedAttribute("task.common.operation");
        String operationId = operation.getValue();

        TaskAttribute optionAttr = root.getAttribute("task.common.operation" + "-" + operationId);

        List<String> requiredFields = optionAttr.getAttribute("workflow.required").getValues();
        boolean resolutionRequired = requiredFields.contains("resolution");

        TaskAttribute attribute = root.getMappedAttribute(DefaultTaskSchema.RESOLUTION.getKey());
        attribute.getMetaData().setReadOnly(!resolutionRequired);
        // Firing the change lets the resolution editor pick up its new read-only state; the
        // listener then sees the resolution key and clears the header message.
        getModel().attributeChanged(attribute);
    }

    /**
     * Checks every field id listed as required by the selected workflow operation. Because &= does
     * not short-circuit, every field is checked, and the message left on screen is the one for the
     * last failing field. An empty list returns true.
     */
    protected boolean validateRequiredWorkflowFields() {
        TaskAttribute root = getModel().getTaskData().getRoot();

        TaskAttribute operation = root.getMappedAttribute("task.common.operation");
        String operationId = operation.getValue();

        TaskAttribute optionAttr = root.getAttribute("task.common.operation" + "-" + operationId);

        List<String> requiredFields = optionAttr.getAttribute("workflow.required").getValues();

        boolean valid = true;

        // Cleared first so an error from an earlier attempt does not stay visible when every field
        // passes.
        clearMessage();

        for (String requiredAttribute : requiredFields) {
            // The raw field id is shown as the label when no mapped attribute exists for it.
            String label = requiredAttribute;
            TaskAttribute mappedAttribute = root.getMappedAttribute(requiredAttribute);
            if (mappedAttribute != null) {
                label = mappedAttribute.getMetaData().getLabel();
            }
            valid &= validateAttribute(requiredAttribute, "org.eclipse.mylyn.tasks.ui.editors.parts.attributes",
                    "Please provide: " + label);
        }

        return valid;
    }

    /**
     * Collects the root attributes whose ids start with "custom.attribute." and checks only those
     * whose "custom.required" child holds true. As with the workflow check, every required field
     * is tested, and the last failure's message remains.
     */
    protected boolean validateRequiredCustomFields() {
        TaskAttribute root = getModel().getTaskData().getRoot();

        Map<String, TaskAttribute> allAttributes = root.getAttributes();
        List<TaskAttribute> customFields = new ArrayList<TaskAttribute>();

        for (String attributeKey : allAttributes.keySet()) {
            if (attributeKey.startsWith("custom.attribute.")) {
                customFields.add(allAttributes.get(attributeKey));
            }
        }

        boolean valid = true;

        clearMessage();

        for (TaskAttribute taskAttribute : customFields) {
            TaskAttribute requiredAttribute = taskAttribute.getAttribute("custom.required");
            boolean isRequired = getModel().getTaskData().getAttributeMapper().getBooleanValue(requiredAttribute);
            if (isRequired) {
                final String label = taskAttribute.getMetaData().getLabel();
                valid &= validateAttribute(taskAttribute.getId(),
                /* whichever field contains the property */"org.eclipse.mylyn.tasks.ui.editors.parts.attributes",
                        "Please fill in the required field: '" + label + "'.");
            }
        }

        return valid;
    }

    /**
     * New tasks must pass the summary and custom-field checks, while existing tasks are checked
     * only against the fields required by their workflow. When a check fails, super.doSubmit is
     * not called and the error message stays in the header.
     */
    @Override
    public void doSubmit() {
        boolean isNew = getModel().getTaskData().isNew();
        if (isNew && validateFields()) {
            super.doSubmit();
        } else if (!isNew) {
            boolean validRequiredWorkflowFields = validateRequiredWorkflowFields();
            if (validRequiredWorkflowFields) {
                super.doSubmit();
            }
        }

    }

    /**
     * The custom fields are checked only when a summary is present, because
     * validateRequiredCustomFields begins with clearMessage and would otherwise erase the summary
     * error.
     */
    private boolean validateFields() {
        boolean valid = true;
        valid &= validateAttribute(DefaultTaskSchema.SUMMARY.getKey(), "org.eclipse.mylyn.tasks.ui.editors.parts.summary",
                "New tasks need a summary");
        if (valid) {
            valid &= validateRequiredCustomFields();
        }

        return valid;
    }

    /**
     * Tests the given Attribute ID for non-empty Attribute contents. If invalid, it also sets the current error message.
     * 
     * @param id
     *            The Attribute ID to test
     * @param editorPartId
     *            The part id for {@link AbstractTaskEditorPart} (used for focus purposes)
     * @param errorMessage
     *            The message to display in the form's error message section
     * @return <code>true</code> if the value was valid, <code>false</code> otherwise
     */
    private boolean validateAttribute(String id, String editorPartId, String errorMessage) {
        String value = PolarionUtil.getStringValue(getModel().getTaskData(), id);
        if (value == null || value.length() == 0) {
            getTaskEditor().setMessage(errorMessage, IMessageProvider.ERROR);
            AbstractTaskEditorPart part = getPart(editorPartId);
            if (part != null) {
                part.setFocus();
            }
            return false;
        }
        return true;
    }

    @Override
    protected Set<TaskEditorPartDescriptor> createPartDescriptors() {
        // The base set is iterated while a separate HashSet copy is changed, so removing and
        // replacing descriptors inside the loop cannot break the iteration.
        Set<TaskEditorPartDescriptor> partDescriptors = super.createPartDescriptors();
        Set<TaskEditorPartDescriptor> polarionPartDescriptors = new HashSet<TaskEditorPartDescriptor>();
        polarionPartDescriptors.addAll(partDescriptors);
        final boolean isNew = getModel().getTaskData().isNew();

        for (TaskEditorPartDescriptor descriptor : partDescriptors) {
            // The default description part is swapped for a rich HTML part bound to
            // "task.common.description" and placed under the "comments" path. For new tasks it
            // expands vertically.
            if (descriptor.getId().equals("org.eclipse.mylyn.tasks.ui.editors.parts.descriptions")) {
                polarionPartDescriptors.remove(descriptor);
                polarionPartDescriptors.add(new TaskEditorPartDescriptor("org.eclipse.mylyn.tasks.ui.editors.parts.descriptions") {
                    @Override
                    public AbstractTaskEditorPart createPart() {
                        TasktopRichHtmlDescriptionPart part = new TasktopRichHtmlDescriptionPart(getEditorSite(),
                                PolarionTaskEditorPage.this, "task.common.description") {
                            @Override
                            protected TasktopRichHtmlAttributeEditor createRichHtmlAttributeEditor(
                                    TaskDataModel model, TaskAttribute attribute, IEditorSite site,
                                    AbstractTaskEditorPage page, boolean isSafeToEncodeExistingHtml,
                                    TasktopRichHtmlAttributeEditor.IHTMLAttributeCleaner htmlCleaner) {
                                return new PolarionRichHtmlAttributeEditor(model, attribute, site, page,
                                        isSafeToEncodeExistingHtml, htmlCleaner);
                            }
                        };

                        if (isNew) {
                            part.setExpandVertically(true);
                        }
                        return part;
                    }
                }.setPath("comments"));
            }
            // For existing tasks the associations part is replaced by a relation part with the
            // same id and path. The project id comes from the decoded task id.
            if (descriptor.getId().equals("com.selvovo.client.associations") && !isNew) {
                polarionPartDescriptors.remove(descriptor);
                String taskId = getModel().getTask().getTaskId();
                taskId = PolarionUtil.decode(taskId);
                String projectId = PolarionUtil.extractProjectIdFromUri(taskId);
                polarionPartDescriptors.add(new PolarionTaskEditorRelationPartDescriptor(
                        "com.selvovo.client.associations", descriptor.getPath(), getTaskRepository(),
                        projectId, getModel()));
                continue;
            }
            if (descriptor.getId().equals("org.eclipse.mylyn.tasks.ui.editors.parts.planning") && !isNew) {
                // Remove the default "Planning" section for existing tasks
                // as we will use a custom section
                polarionPartDescriptors.remove(descriptor);
                continue;
            }
        }

        // These four parts are added only for existing tasks. The planning descriptor reuses the
        // default planning id that was removed in the loop above, while new tasks keep the default
        // planning part.
        if (!isNew) {
            addWorkRecordsPart(polarionPartDescriptors);
            addRevisionsPart(polarionPartDescriptors);
            addPlanningPart(polarionPartDescriptors);
            addApprovalsPart(polarionPartDescriptors);
        }

        addCustomAttributesPart(polarionPartDescriptors);

        return orderDescriptors(polarionPartDescriptors);
    }

    /**
     * For each id in the fixed list, the first descriptor with that id is moved into a
     * LinkedHashSet and removed from the input set, which this method changes. Anything left over,
     * such as a second descriptor with the same id or an id not in the list, is appended
     * afterwards in the input set's own iteration order. For example, the associations part comes
     * right after the summary and attributes parts when those are present.
     */
    private Set<TaskEditorPartDescriptor> orderDescriptors(Set<TaskEditorPartDescriptor> descriptors) {
        String[] order = new String[] {
                "org.eclipse.mylyn.tasks.ui.editors.parts.summary",
                "org.eclipse.mylyn.tasks.ui.editors.parts.attributes",
                "com.selvovo.client.associations", "org.eclipse.mylyn.tasks.ui.editors.parts.planning",
                "com.selvovo.reporting.timesummary.repository", ID_PART_APPROVALS,
                "org.eclipse.mylyn.tasks.ui.editors.parts.attachments",
                ID_PART_HYPERLINKS, ID_PART_REVISIONS, ID_PART_WORKRECORDS,
                "org.eclipse.mylyn.tasks.ui.editors.parts.descriptions",
                "org.eclipse.mylyn.tasks.ui.editors.parts.comments", "org.eclipse.mylyn.tasks.ui.editors.parts.actions",
                "org.eclipse.mylyn.tasks.ui.editors.parts.people" };

        Set<TaskEditorPartDescriptor> ordered = new LinkedHashSet<TaskEditorPartDescriptor>();

        for (String id : order) {
            Iterator<TaskEditorPartDescriptor> itr = descriptors.iterator();
            while (itr.hasNext()) {
                TaskEditorPartDescriptor taskEditorPartDescriptor = itr.next();
                if (taskEditorPartDescriptor.getId().equals(id)) {
                    ordered.add(taskEditorPartDescriptor);
                    itr.remove();
                    break;
                }
            }
        }
        ordered.addAll(descriptors);

        return ordered;
    }

    private void addRevisionsPart(Set<TaskEditorPartDescriptor> polarionPartDescriptors) {
        // The part object is built only when the editor asks the descriptor for it; the work
        // records and approvals descriptors below work the same way.
        polarionPartDescriptors.add(new TaskEditorPartDescriptor(ID_PART_REVISIONS) {
            @Override
            public AbstractTaskEditorPart createPart() {
                return new PolarionRevisionsPart();
            }
        });
    }

    private void addWorkRecordsPart(Set<TaskEditorPartDescriptor> polarionPartDescriptors) {
        polarionPartDescriptors.add(new TaskEditorPartDescriptor(ID_PART_WORKRECORDS) {
            @Override
            public AbstractTaskEditorPart createPart() {
                return new PolarionWorkRecordsPart();
            }
        });
    }

    private void addApprovalsPart(Set<TaskEditorPartDescriptor> polarionPartDescriptors) {
        polarionPartDescriptors.add(new TaskEditorPartDescriptor(ID_PART_APPROVALS) {
            @Override
            public AbstractTaskEditorPart createPart() {
                return new PolarionApprovalsPart();
            }
        });
    }

    private void addPlanningPart(Set<TaskEditorPartDescriptor> polarionPartDescriptors) {
        // Reusing the default planning id puts this part in the planning slot of orderDescriptors.
        polarionPartDescriptors.add(new TaskEditorPartDescriptor("org.eclipse.mylyn.tasks.ui.editors.parts.planning") {
            @Override
            public AbstractTaskEditorPart createPart() {
                return new PolarionPlanningAttributePart();
            }
        }.setPath("planning"));
    }

    private void addCustomAttributesPart(Set<TaskEditorPartDescriptor> polarionPartDescriptors) {
        TaskAttribute root = getModel().getTaskData().getRoot();
        Set<String> allAttributes = root.getAttributes().keySet();
        boolean foundCustomFields = false;

        for (String attributeKey : allAttributes) {
            if (!foundCustomFields && attributeKey.startsWith("custom.attribute.")) {
                foundCustomFields = true;
            }
        }

    }

    @Override
    protected void createFormContent(IManagedForm managedForm) {
        super.createFormContent(managedForm);
        // if the user is already authenticated, do nothing.
        if (getModel() != null && !PolarionAuthenticationUtil.isAuthenticated(null, getTaskRepository())) {
            // The runnable runs later on the UI thread, and the editor may have closed by then, so
            // the disposed check stops it from writing to a form that no longer exists.
            Display.getDefault().asyncExec(new Runnable() {
                @Override
                public void run() {
                    if (getEditor().getHeaderForm().getForm().isDisposed()) {
                        return;
                    }
                    getEditor().setMessage(PolarionAuthenticationUtil.getAuthenticationMessage(),
                            IMessageProvider.WARNING, null);
                }
            });

        }

    }

    @Override
    protected AttributeEditorFactory createAttributeEditorFactory() {
        // The attribute id is checked before the type, so planning constraints and resolution get
        // their own editors whatever their type. Duration gets its own editor, time is edited as
        // plain text, float and currency as a double, and all other types fall through to the
        // default factory.
        return new AttributeEditorFactory(getModel(), getTaskRepository(), getEditorSite()) {
            @Override
            public AbstractAttributeEditor createEditor(String type, TaskAttribute taskAttribute) {
                if (PolarionTaskSchema.PLANNING_CONSTRAINTS.getKey().equals(taskAttribute.getId())) {
                    return new PlanningConstraintAttributeEditor(getModel(), taskAttribute);
                } else if (DefaultTaskSchema.RESOLUTION.getKey().equals(taskAttribute.getId())) {
                    return new DynamicSingleSelectionAttributeEditor(getModel(), taskAttribute);
                } else if (type.equals("type.duration")) {
                    return new DurationAttributeEditor(getModel(), taskAttribute);
                } else if (type.equals("type.time")) {
                    return new TextAttributeEditor(getModel(), taskAttribute);
                } else if (type.equals("type.float") || type.equals("type.currency")) {
                    return new DoubleAttributeEditor(getModel(), taskAttribute);
                }
                return super.createEditor(type, taskAttribute);
            }
        };
    }

    private void clearMessage() {
        // Setting a null message with type NONE clears the editor header message.
        getTaskEditor().setMessage(null, IMessageProvider.NONE);
    }
}
