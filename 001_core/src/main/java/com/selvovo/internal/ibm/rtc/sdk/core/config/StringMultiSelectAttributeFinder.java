/*
 * Reads the project area's work item editor presentation configuration through the work item
 * client. It picks out which of the given attributes are string-typed and shown with the
 * checkbox-list kind in the details section. findStringMultiSelectAttributes fetches the process,
 * finds the presentations configuration and its details section, then tests each attribute against
 * that section's child presentations. For each match it keeps the presentation's enumeration
 * property element, which resolveEnumeration later reads, so resolveEnumeration needs a prior find
 * that matched the attribute. Found entries accumulate across repeated calls.
 */
package com.selvovo.internal.ibm.rtc.sdk.core.config;

import com.ibm.team.process.common.IProcessConfigurationData;
import com.ibm.team.process.common.IProcessConfigurationElement;
import com.ibm.team.process.common.IProjectArea;
import com.ibm.team.repository.client.ITeamRepository;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.workitem.client.IWorkItemClient;
import com.ibm.team.workitem.common.IAuditableCommonProcess;
import com.ibm.team.workitem.common.internal.WorkItemCommon;
import com.ibm.team.workitem.common.model.IAttribute;
import com.ibm.team.workitem.common.model.IEnumeration;
import com.ibm.team.workitem.common.model.ILiteral;
import com.selvovo.internal.ibm.rtc.sdk.core.RtcAttributeType;
import com.selvovo.internal.ibm.rtc.sdk.core.RtcClient;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang.StringUtils;
import org.eclipse.core.runtime.IProgressMonitor;

/**
 * Finds string-typed attributes that the project area's editor shows as checkbox lists in the
 * details section. Remembers each one's enumeration property for resolveEnumeration. Results
 * accumulate in the instance.
 */
class StringMultiSelectAttributeFinder {

	/**
	 * Process configuration point for work item editor presentations; the constants below name the
	 * attributes and values read from its elements.
	 */
	private static final String SECTION_NAME = "com.ibm.team.workitem.editor.configuration.presentations";
	private static final String SECTION_ID_ATTR = "id";
	private static final String SECTION_CONFIG_ID = "com.ibm.team.workitem.section.details";
	private static final String PRESENTATION_KIND_ATTR = "kind";
	private static final String PRESENTATION_ATTRIBUTE_ID_ATTR = "attributeId";
	/**
	 * Presentation kind marking an attribute shown as a checkbox list, the only kind treated as
	 * multi-select.
	 */
	private static final String PRESENTATION_KIND = "com.ibm.team.workitem.kind.list.checkbox";
	private static final String PROPERTY_KEY_ATTR = "key";
	private static final String PROPERTY_KEY = "enumeration";
	private static final String PROPERTY_VALUE_ATTR = "value";

	private final RtcClient client;
	private final IProjectArea projectArea;
	private final List<IAttribute> attributes;

	/**
	 * Attribute to the enumeration property element of its matching presentation, looked up by
	 * IAttribute's own equals and hashCode.
	 */
	private final Map<IAttribute, IProcessConfigurationElement> foundStringMultiSelectAttributes =
			new HashMap<IAttribute, IProcessConfigurationElement>();

	public StringMultiSelectAttributeFinder(RtcClient client, IProjectArea projectArea, List<IAttribute> attributes) {
		this.client = client;
		this.projectArea = projectArea;
		// Copied into a new list, so later changes to the caller's list do not change which
		// attributes are checked.
		this.attributes = new ArrayList<IAttribute>(attributes);
	}

	public Set<IAttribute> findStringMultiSelectAttributes(IProgressMonitor monitor) throws TeamRepositoryException {
		IAuditableCommonProcess process = fetchProcess(monitor);
		IProcessConfigurationData processConfiguration =
				process.findProcessConfiguration(SECTION_NAME, null);
		// No presentations configuration, or no details section, adds nothing and returns only
		// what earlier calls found.
		if (processConfiguration != null) {
			IProcessConfigurationElement detailsSection = findDetailsSection(processConfiguration);
			if (detailsSection != null) {
				for (IAttribute attribute : attributes) {
					collectAttributeIfStringMultiselect(attribute, detailsSection, monitor);
				}
			}
		}
		// The returned set is a view over the accumulated map's keys, so it also grows if the
		// method is called again.
		return Collections.unmodifiableSet(foundStringMultiSelectAttributes.keySet());
	}

	private IProcessConfigurationElement findDetailsSection(IProcessConfigurationData processConfiguration) {
		for (IProcessConfigurationElement curElem : processConfiguration.getElements()) {
			// The first top-level element whose id equals the details section id wins;
			// StringUtils.equals also handles a missing id attribute.
			if (StringUtils.equals(curElem.getAttribute(SECTION_ID_ATTR), SECTION_CONFIG_ID)) {
				return curElem;
			}
		}
		return null;
	}

	private void collectAttributeIfStringMultiselect(IAttribute attrib, IProcessConfigurationElement curElem,
			IProgressMonitor monitor) throws TeamRepositoryException {
		// Every child presentation is checked; if several match the same attribute, the last one's
		// property element is kept.
		for (IProcessConfigurationElement element : curElem.getChildren()) {
			IProcessConfigurationElement multiSelectConfiguration = getMultiSelectConfiguration(attrib, element);
			// The string-type test comes after the presentation match, so a checkbox-list
			// attribute of another type is skipped.
			if (multiSelectConfiguration != null && isStringType(attrib)) {
				foundStringMultiSelectAttributes.put(attrib, multiSelectConfiguration);
			}
		}
	}

	private boolean isStringType(IAttribute attribute) {
		// Only the three string variants count; any other type returns false.
		RtcAttributeType type = RtcAttributeType.getAttributeTypeForRtcAlias(attribute);
		if (RtcAttributeType.STRING.equals(type)
				|| RtcAttributeType.STRING_MED.equals(type)
				|| RtcAttributeType.STRING_SM.equals(type)) {
			return true;
		}
		return false;
	}

	protected IProcessConfigurationElement getMultiSelectConfiguration(IAttribute attrib,
			IProcessConfigurationElement element) {
		// Both the attribute id and the kind must match. Among the presentation's children, the
		// first whose key is "enumeration" is returned. A matching presentation without such a
		// child yields null, so the attribute is not collected.
		boolean isApplicableForAttribute = StringUtils.equals(attrib.getIdentifier(),
				element.getAttribute(PRESENTATION_ATTRIBUTE_ID_ATTR));
		boolean isMultiSelectKind = StringUtils.equals(element.getAttribute(PRESENTATION_KIND_ATTR),
				PRESENTATION_KIND);
		if (isApplicableForAttribute && isMultiSelectKind) {
			for (IProcessConfigurationElement childElement : element.getChildren()) {
				boolean isEnumerationProperty = StringUtils.equals(childElement.getAttribute(PROPERTY_KEY_ATTR),
						PROPERTY_KEY);
				if (isEnumerationProperty) {
					return childElement;
				}
			}
		}
		return null;
	}

	private IAuditableCommonProcess fetchProcess(IProgressMonitor monitor) throws TeamRepositoryException {
		return getWorkItemClient().getAuditableCommon().getProcess(projectArea, monitor);
	}

	private IWorkItemClient getWorkItemClient() {
		ITeamRepository teamRepository = client.getTeamRepository();
		// Looks up the client library through the repository from RtcClient on each call.
		return (IWorkItemClient) teamRepository.getClientLibrary(IWorkItemClient.class);
	}

	public IEnumeration<? extends ILiteral> resolveEnumeration(IAttribute attribute, IProgressMonitor monitor)
			throws TeamRepositoryException {
		IWorkItemClient workItemClient = getWorkItemClient();
		IProcessConfigurationElement processConfiguration = foundStringMultiSelectAttributes.get(attribute);
		// The value attribute of the stored property element names the enumeration, and the cast
		// to WorkItemCommon gives access to internalResolveEnumeration. An attribute not found
		// earlier has no stored element, so the lookup fails with NullPointerException.
		return ((WorkItemCommon) workItemClient).internalResolveEnumeration(projectArea, processConfiguration.getAttribute(PROPERTY_VALUE_ATTR), monitor);
	}

}
