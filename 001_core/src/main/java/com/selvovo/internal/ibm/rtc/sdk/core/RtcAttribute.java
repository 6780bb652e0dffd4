/*
 * Describes one work item attribute as it appears in the Mylyn task data model and copies RTC
 * attribute values into it. An instance pairs a display label with either an RTC key or a Mylyn
 * key, plus a value type and hidden and read-only flags. Whichever key is present decides how the
 * attribute is created in TaskData and how it is found again. The static side maps RTC attribute
 * definitions onto instances and looks up the predefined core attributes from RtcCoreAttributes.
 * It also copies a work item's attribute value into task data, adding enumeration options or
 * fetching missing contributors as needed.
 */
package com.selvovo.internal.ibm.rtc.sdk.core;

import com.ibm.team.repository.client.ITeamRepository;
import com.ibm.team.repository.common.IContributor;
import com.ibm.team.repository.common.IContributorHandle;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.UUID;
import com.ibm.team.workitem.client.IWorkItemClient;
import com.ibm.team.workitem.common.IAuditableCommon;
import com.ibm.team.workitem.common.internal.model.EnumerationAttributeType;
import com.ibm.team.workitem.common.model.AttributeType;
import com.ibm.team.workitem.common.model.AttributeTypes;
import com.ibm.team.workitem.common.model.IAttribute;
import com.ibm.team.workitem.common.model.IEnumeration;
import com.ibm.team.workitem.common.model.ILiteral;
import com.ibm.team.workitem.common.model.IWorkItem;
import com.selvovo.internal.ibm.rtc.sdk.core.config.RtcSdkProjectAreaSchema;
import com.selvovo.internal.ibm.rtc.sdk.core.config.RtcSdkRepositoryConfiguration;
import com.selvovo.internal.ibm.rtc.sdk.core.config.RtcSdkRepositoryConfigurationHandler;

import java.io.Serializable;

import org.apache.commons.lang.ObjectUtils;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.mylyn.tasks.core.data.TaskAttribute;
import org.eclipse.mylyn.tasks.core.data.TaskAttributeMetaData;
import org.eclipse.mylyn.tasks.core.data.TaskData;

/**
 * A base class referenced by attributes used by the core task data Rtc Adapter.
 * <p/>
 */

public class RtcAttribute implements Serializable {

    private static final long serialVersionUID = 2234252484177444291L;
    /**
     * Both flags are copied into the task attribute metadata by createAttribute: read-only as is,
     * and hidden as a null kind.
     */
    private final boolean isHidden;
    private final boolean isReadOnly;
    private final String mylynKeyString;
    /**
     * When this is null the attribute is keyed by mylynKeyString as a mapped attribute.
     * createAttribute and getAttribute both test this field the same way.
     */
    private final String rtcKeyString;
    private final String prettyName;
    private final RtcAttributeType type;

    public RtcAttribute(String prettyName, String mylynKey, String rtcKey, RtcAttributeType type, boolean hidden,
            boolean readonly) {
        this.prettyName = prettyName;
        mylynKeyString = mylynKey;
        rtcKeyString = rtcKey;
        this.type = type;
        isHidden = hidden;
        isReadOnly = readonly;
    }

    @Override
    public String toString() {
        // Returns the display label rather than either key.
        return prettyName;
    }

    /**
     * @return the RTc key for a given attribute If this returns null, use the mylynKey
     */
    public String getRtcKey() {
        return rtcKeyString;
    }

    public TaskAttribute createAttribute(TaskData data) {
        return createAttribute(rtcKeyString, mylynKeyString, prettyName, isReadOnly, isHidden, type, data);
    }

    /**
     * The RTC key wins when both keys are given. A non-null rtcKey creates a plain child of the
     * root with that id; otherwise the Mylyn key goes through the root's attribute mapper via
     * createMappedAttribute. For example, rtcKey "x" with mylynKey "y" yields an attribute whose
     * id is "x".
     */
    public static TaskAttribute createAttribute(String rtcKey, String mylynKey, String displayLabel,
            boolean readOnly, boolean hidden, RtcAttributeType type, TaskData data) {
        TaskAttribute retAttribute = null;
        if (rtcKey != null) {
            retAttribute = data.getRoot().createAttribute(rtcKey);
        } else {
            retAttribute = data.getRoot().createMappedAttribute(mylynKey);
        }

        TaskAttributeMetaData metaData = retAttribute.getMetaData();
        metaData.setReadOnly(readOnly);
        metaData.setLabel(displayLabel);
        metaData.setType(type.getMylynType());
        // A null kind keeps the attribute out of the default attribute display, which is how the
        // hidden flag is expressed.
        metaData.setKind(hidden ? null : TaskAttribute.KIND_DEFAULT);
        return retAttribute;
    }

    /**
     * Returns null when the task data lacks the attribute. Otherwise the value type converts the
     * Mylyn value into an RTC value, with the repository configuration passed along for that
     * conversion.
     */
    public Object getRtcValue(TaskData taskData, RtcSdkRepositoryConfiguration configuration) throws CoreException {
        TaskAttribute attrib = getAttribute(taskData);
        if (attrib == null) {
            return null;
        }
        return type.getRtcValue(attrib, configuration);
    }

    public RtcAttributeType getType() {
        return type;
    }

    /**
     * Must make the same key choice as createAttribute, or attributes created by one would not be
     * found by the other.
     */
    public TaskAttribute getAttribute(TaskData data) {
        if (rtcKeyString != null) {
            return data.getRoot().getAttribute(rtcKeyString);
        } else {
            return data.getRoot().getMappedAttribute(mylynKeyString);
        }
    }

    /**
     * Only updates an existing attribute and returns null when there is none;
     * createAndSetAttribute covers the create case.
     */
    public TaskAttribute setAttribute(TaskData data, Object rtcValue) {
        TaskAttribute attrib = getAttribute(data);
        if (attrib != null) {
            setAttribute(attrib, this.type, rtcValue);
        }

        return attrib;
    }

    public TaskAttribute getOrCreateAttribute(TaskData data) {
        TaskAttribute attribute = getAttribute(data);
        if (attribute == null) {
            attribute = createAttribute(data);
        }

        return attribute;
    }

    /**
     * Built with a null Mylyn key, so the result is always keyed by the RTC identifier, and
     * internal RTC attributes become hidden ones. The type is null when the RTC type has no
     * mapping.
     */
    public static RtcAttribute createAttribute(IAttribute attribute, RtcSdkProjectAreaSchema schema) {
        RtcAttributeType type = getAttributeType(attribute, schema);
        return new RtcAttribute(attribute.getDisplayName(), null, attribute.getIdentifier(), type,
                attribute.isInternal(), attribute.isReadOnly());
    }

    public static void populateTaskDataFromRtcAttribute(TaskData data, IAttribute attribute, IWorkItem workItem,
            RtcClient client, IProgressMonitor monitor) throws CoreException, TeamRepositoryException {
        ITeamRepository teamRepository = client.getTeamRepository();
        IWorkItemClient workItemClient = (IWorkItemClient) teamRepository.getClientLibrary(IWorkItemClient.class);
        IAuditableCommon auditableCommon = workItemClient.getAuditableCommon();
        // Attributes the work item does not carry are skipped, leaving the task data untouched.
        if (workItem.hasAttribute(attribute)) {
            String attributeIdentifier = attribute.getIdentifier();
            RtcAttribute rtcCoreAttribute = getCoreAttributeForRtcKey(attributeIdentifier);
            // The project area schema decides whether the attribute is a string multi-select,
            // which getAttributeType needs.
            RtcSdkProjectAreaSchema schema = getRepositorySchema(workItem, client, monitor);
            RtcAttributeType attrType = getAttributeType(attribute, schema);
            // Attributes whose RTC type has no mapped RtcAttributeType are not copied at all.
            if (attrType == null) {
                return;
            }

            Object attributeValue = attribute.getValue(auditableCommon, workItem, monitor);

            // A value equal to the attribute's declared null value is stored as null, so the
            // type's setter sees no value instead of that null value.
            if (isNullValue(attributeValue, attribute, attrType, auditableCommon, monitor)) {
                // check for nullValue
                attributeValue = null;
            }

            if (RtcAttributeType.CONTRIBUTOR.equals(attrType) && attributeValue instanceof IContributorHandle) {
                // The contributor may be missing from the repository configuration (e.g. one from another
                // project area), so fetch it if needed
                IContributorHandle contributorValue = (IContributorHandle) attributeValue;
                ensureContributorExists(contributorValue, client, monitor);
            }

            // Core attributes are written under their predefined keys and get enumeration options.
            // Other attributes are created from the RTC definition, are never hidden and get no
            // options.
            if (rtcCoreAttribute != null) {
                // handle the case where we have a core mylyn value
                TaskAttribute savedAttribute = rtcCoreAttribute.createAndSetAttribute(data, attributeValue);
                addOptionsToTaskAttribute(attribute, savedAttribute, workItemClient);
            } else {
                // create a new one
                TaskAttribute savedAttribute = createAttribute(attributeIdentifier, null, attribute.getDisplayName(),
                        attribute.isReadOnly(), false, attrType, data);
                setAttribute(savedAttribute, attrType, attributeValue);
            }
        }
        // else do nothing
    }

    /**
     * Checks the repository configuration's user map by item id and fetches the full contributor
     * only when it is absent. A null fetch result leaves the map unchanged. After a successful
     * put, later lookups find the contributor without a server call.
     */
    private static void ensureContributorExists(final IContributorHandle itemHandle, RtcClient client,
            IProgressMonitor monitor) throws CoreException, TeamRepositoryException {
        if (!client.getRepositoryConfiguration().getUsersById().containsKey(itemHandle.getItemId())) {
            IContributor contributor = (IContributor) client.getTeamRepository().itemManager()
                    .fetchCompleteItem(itemHandle, 1, monitor);
            if (contributor != null) {
                client.getRepositoryConfiguration().putContributor(contributor);
            }
        }
    }

    /**
     * Check if this is the specified null value for this type of attribute, check if it's this attribute type
     *
     * @param attributeValue
     * @param attribute
     * @param attributeType
     * @param auditableCommon
     * @param monitor
     * @return
     * @throws TeamRepositoryException
     */
    private static boolean isNullValue(Object attributeValue, IAttribute attribute, RtcAttributeType attributeType,
            IAuditableCommon auditableCommon, IProgressMonitor monitor) throws TeamRepositoryException {
        // Only nullable types are compared against the attribute's null value, and every other
        // type returns false. ObjectUtils.equals also returns true when both values are null.
        if (attributeType.isNullable()) {
            return ObjectUtils.equals(attributeValue, attribute.getNullValue(auditableCommon, monitor));
        }
        return false;
    }

    public static RtcAttributeType getAttributeType(IAttribute attribute, RtcSdkProjectAreaSchema schema) {
        RtcAttributeType attrType = RtcAttributeType.getAttributeTypeForRtcAlias(attribute);
        if (attrType == null) {
            return null;
        }
        // For example, an attribute the schema lists as a string multi-select becomes
        // MULTISELECT_STRING, whatever type its alias mapped to.
        if (schema.isStringMultiSelectAttribute(attribute)) {
            // override the mapping from getAttributeTypeForRtcAlias
            attrType = RtcAttributeType.MULTISELECT_STRING;
        }
        return attrType;
    }

    private static RtcSdkProjectAreaSchema getRepositorySchema(IWorkItem workItem, RtcClient client,
            IProgressMonitor monitor) throws CoreException {
        @SuppressWarnings("deprecation")
        UUID projectAreaUuid = workItem.getProjectArea().getItemId();
        RtcSdkRepositoryConfigurationHandler configurationHandler = client.getRepositoryConfigurationHandler();
        // The schema is looked up by the work item's project area UUID through the client's
        // configuration handler.
        return configurationHandler.getOrFetchProjectAreaDetails(projectAreaUuid, monitor);
    }

    private static void addOptionsToTaskAttribute(IAttribute iAttribute, TaskAttribute taskAttrib,
            IWorkItemClient workItemClient) throws TeamRepositoryException {
        AttributeType attType = AttributeTypes.getAttributeType(iAttribute.getAttributeType());

        // Only enumeration-typed attributes get options; other types add none.
        if (attType instanceof EnumerationAttributeType) {
            // Resolved with a null progress monitor, so this call reports no progress.
            IEnumeration<? extends ILiteral> newEnum = workItemClient.resolveEnumeration(iAttribute, null);
            addEnumerationToTaskAttribute(taskAttrib, newEnum);
        }
        // TODO:build reference list from attType
    }

    private static void addEnumerationToTaskAttribute(TaskAttribute taskAttrib,
            IEnumeration<? extends ILiteral> newEnum) {
        if (newEnum == null) {
            // the resolved enumeration can be null
            return;
        }
        for (ILiteral curEnumLiteral : newEnum.getEnumerationLiterals()) {
            // Each option's key is the literal's string identifier and its label is the literal's
            // name.
            taskAttrib.putOption(curEnumLiteral.getIdentifier2().getStringIdentifier(), curEnumLiteral.getName());
        }
    }

    private static void setAttribute(TaskAttribute newAttrib, RtcAttributeType type, Object value) {
        type.setAttributeValue(newAttrib, value);
    }

    /**
     * Creates the attribute, then sets it through getAttribute, which finds the one just created
     * because both use the same key.
     */
    public TaskAttribute createAndSetAttribute(TaskData data, Object value) {
        createAttribute(data);
        return setAttribute(data, value);
    }

    /**
     * Linear search over the predefined core attributes. The first match wins, and a null key
     * never matches, giving null.
     */
    public static RtcAttribute getCoreAttributeForRtcKey(String rtcKey) {
        for (RtcAttribute curAttr : RtcCoreAttributes.values()) {
            if ((curAttr.rtcKeyString != null) && curAttr.rtcKeyString.equals(rtcKey)) {
                return curAttr;
            }
        }
        return null;
    }

    public static RtcAttribute getCoreAttributeForMylynKey(String mylynKey) {
        for (RtcAttribute curAttr : RtcCoreAttributes.values()) {
            if ((curAttr.mylynKeyString != null) && curAttr.mylynKeyString.equals(mylynKey)) {
                return curAttr;
            }
        }
        return null;
    }

    /**
     * The Mylyn key of a core attribute, else the RTC key itself (the key initialization data uses).
     */
    public static String getMylynKeyForRtcKey(String rtcKey) {
        RtcAttribute attribute = getCoreAttributeForRtcKey(rtcKey);
        return attribute == null || attribute.mylynKeyString == null ? rtcKey : attribute.mylynKeyString;
    }

    /**
     * Returns the RTC key of the first core attribute with this Mylyn key, which is null if that
     * attribute has none. With no match the Mylyn key itself is returned, so custom attribute ids
     * pass straight through.
     */
    public static String getCoreRtcKeyForMylynKey(String mylynKey) {
        for (RtcAttribute curAttr : RtcCoreAttributes.values()) {
            if ((curAttr.mylynKeyString != null) && curAttr.mylynKeyString.equals(mylynKey)) {
                return curAttr.rtcKeyString;
            }
        }
        return mylynKey;
    }

    public boolean isHidden() {
        return isHidden;
    }

    public boolean isReadOnly() {
        return isReadOnly;
    }

    public String getPrettyName() {
        return prettyName;
    }
}
