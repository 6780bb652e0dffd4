/*
 * Maps RTC work item attribute types to Mylyn task attribute types and converts values between the
 * RTC model and Mylyn `TaskAttribute` strings in both directions. Each constant pairs an RTC type
 * name and a Mylyn type name with a `TypeConverter`, and the outer `setAttributeValue` and
 * `getRtcValue` handle null before handing off to that converter. `getAttributeTypeForRtcAlias`
 * picks the constant for an RTC `IAttribute`, so callers usually resolve the type first and then
 * convert through it. Converters for people, project areas, categories, deliverables and
 * iterations look up the team repository from the task data's repository URL to fetch contributors
 * or build item handles.
 */
package com.selvovo.internal.ibm.rtc.sdk.core;

import com.ibm.team.foundation.common.text.XMLString;
import com.ibm.team.process.common.IIteration;
import com.ibm.team.process.common.IIterationHandle;
import com.ibm.team.process.common.IProjectArea;
import com.ibm.team.repository.client.ITeamRepository;
import com.ibm.team.repository.common.IAuditableHandle;
import com.ibm.team.repository.common.IContributor;
import com.ibm.team.repository.common.IItemHandle;
import com.ibm.team.repository.common.IItemType;
import com.ibm.team.repository.common.ItemNotFoundException;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.UUID;
import com.ibm.team.workitem.client.IWorkItemClient;
import com.ibm.team.workitem.common.internal.model.EnumerationAttributeType;
import com.ibm.team.workitem.common.model.AttributeTypes;
import com.ibm.team.workitem.common.model.IAttribute;
import com.ibm.team.workitem.common.model.ICategory;
import com.ibm.team.workitem.common.model.ICategoryHandle;
import com.ibm.team.workitem.common.model.IDeliverable;
import com.ibm.team.workitem.common.model.IDeliverableHandle;
import com.ibm.team.workitem.common.model.ILiteral;
import com.ibm.team.workitem.common.model.Identifier;
import com.selvovo.commons.core.util.TasktopStatusHandler;
import com.selvovo.internal.ibm.rtc.sdk.core.config.RtcSdkRepositoryConfiguration;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.mylyn.tasks.core.IRepositoryPerson;
import org.eclipse.mylyn.tasks.core.RepositoryStatus;
import org.eclipse.mylyn.tasks.core.TaskRepository;
import org.eclipse.mylyn.tasks.core.data.TaskAttribute;
import org.eclipse.mylyn.tasks.core.data.TaskData;
import org.eclipse.osgi.util.NLS;

/**
 * Enum to identify and convert between RTC/Mylyn attributes
 * 
 */
public enum RtcAttributeType {
	HTML("html", "longRichText", TypeConverter.STRING), //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
	PLAIN_STRING("mediumHtml", "shortRichText", TypeConverter.PLAIN_STRING), //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
	STRING("string", "longText", TypeConverter.STRING), //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
	/**
	 * `STRING_SM` and `STRING_MED` differ only in their RTC name; both surface in Mylyn as
	 * `shortText` with plain string conversion.
	 */
	STRING_SM("smallString", "shortText", TypeConverter.STRING), //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
	STRING_MED("mediumString", "shortText", TypeConverter.STRING), //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
	/**
	 * `PRIORITY`, `SEVERITY`, `COMPLEXITY` and `IMPACT` all use the `ENUMERATION` converter, so
	 * their values must be literal identifiers present in the attribute's Mylyn options.
	 */
	PRIORITY("priority", "singleSelect", TypeConverter.ENUMERATION), //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
	SEVERITY("severity", "singleSelect", TypeConverter.ENUMERATION), //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
	COMPLEXITY("complexity", "singleSelect", TypeConverter.ENUMERATION), //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
	IMPACT("impact", "singleSelect", TypeConverter.ENUMERATION), //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
	// Be very careful of the Rtc Name in this entry: the values of this type are stored as a
	// comma-separated string.
	MULTISELECT_STRING("multiSelectEnumIsStoredAsAString", "multiSelect", TypeConverter.MULTISELECT_STORED_AS_STRING), //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
	/**
	 * Besides its exact RTC name, this constant is also the fallback result of
	 * `getAttributeTypeForRtcAlias` for any enumeration type with another name.
	 */
	SINGLESELECT_ENUM("enumeration", "singleSelect", TypeConverter.ENUMERATION), //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
	/**
	 * Matched in `getAttributeTypeForRtcAlias` by prefix rather than equality, so any RTC type
	 * name beginning with `enumerationList` resolves here.
	 */
	MULTISELECT_ENUM("enumerationList", "multiSelect", TypeConverter.ENUMERATION_LIST), //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
	TYPE("type", "shortText", TypeConverter.STRING), //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
	DURATION("duration", "long", TypeConverter.LONG) ,//$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
	LONG("long", "long", TypeConverter.LONG),//$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
	INTEGER("integer", "integer", TypeConverter.INTEGER),//$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
	/**
	 * The only constant that passes `false` for `isNullable`; every other constant goes through
	 * the three-argument constructor, which passes `true`.
	 */
	BOOLEAN("boolean", "boolean", TypeConverter.BOOLEAN, false),//$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
	TIMESTAMP("timestamp", "dateTime", TypeConverter.TIMESTAMP),//$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
	OBJECT_UUID("uuid", "shortText", TypeConverter.OBJECT_UUID),//$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
	CONTRIBUTOR("contributor", "person", TypeConverter.CONTRIBUTOR),//$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
	PROJECT_AREA("projectArea", "singleSelect", TypeConverter.PROJECTAREA),//$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
	CATEGORY("category", "singleSelect", TypeConverter.CATEGORY),//$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
	DELIVERABLE("deliverable", "singleSelect", TypeConverter.DELIVERABLE),//$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
	INTERVAL("interval", "shortText", TypeConverter.INTERVAL), //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
	ITERATION("iteration", "singleSelect", TypeConverter.ITERATION), //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
	DEPENDENCY("notAWorkItemAttribute!", "taskDepenedency", TypeConverter.STRING), //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
	TAG("tags", "longRichText", TypeConverter.STRING_LIST), //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
	/**
	 * Shown in Mylyn as a single select, but it uses the `STRING` converter, so state values pass
	 * through as raw strings and are not checked against the options.
	 */
	STATE("state", "singleSelect", TypeConverter.STRING); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$

	/**
	 * Each constant overrides the default string pass-through methods at the end of this enum as
	 * needed; `STRING` keeps both defaults unchanged.
	 */
	public enum TypeConverter {
		STRING/* default */,
		LONG {
			@Override
			public Object getRtcValue(TaskAttribute attribute, RtcSdkRepositoryConfiguration configuration) {
				// An empty value means "no value" and returns null. Anything else goes to
				// `Long.valueOf`, so "42" yields 42L and non-numeric text throws
				// `NumberFormatException`.
				String attVal = attribute.getValue();
				if (StringUtils.isEmpty(attVal)) {
					return null;
				}
				return Long.valueOf(attribute.getValue());
			}
		},
		INTEGER {
			@Override
			public Object getRtcValue(TaskAttribute attribute, RtcSdkRepositoryConfiguration configuration) {
				String attVal = attribute.getValue();
				if (StringUtils.isEmpty(attVal)) {
					return null;
				}
				// Same empty-to-null rule as `LONG`; for example "7" yields 7, and text outside
				// the int range throws `NumberFormatException`.
				return Integer.valueOf(attribute.getValue());
			}
		},
		BOOLEAN {
			@Override
			public Object getRtcValue(TaskAttribute attribute, RtcSdkRepositoryConfiguration configuration)
					throws CoreException {
				String value = attribute.getValue();
				if (StringUtils.isEmpty(value)) {
					return null;
				}
				// Only "true" or "false" are accepted, in any letter case, so "TRUE" yields
				// `Boolean.TRUE`. Other text such as "yes" raises a `CoreException` instead of
				// quietly becoming false.
				if (!Boolean.TRUE.toString().equalsIgnoreCase(value)
						&& !Boolean.FALSE.toString().equalsIgnoreCase(value)) {
					throw new CoreException(new RepositoryStatus(IStatus.ERROR, RtcCorePlugin.PLUGIN_ID, RepositoryStatus.ERROR_INTERNAL,
							NLS.bind(Messages.RtcAttributeType_invalid_boolean_0, value)));
				}
				return Boolean.valueOf(value);
			}
		},
		TIMESTAMP {
			public void setAttributeValue(TaskAttribute attribute, Object rtcValue) {
				// Expects a `Timestamp`; the attribute mapper chooses the string form stored in
				// the attribute.
				Timestamp timestamp = (Timestamp) rtcValue;
				attribute.getTaskData().getAttributeMapper().setDateValue(attribute, timestamp);
			}

			public Object getRtcValue(TaskAttribute attribute, RtcSdkRepositoryConfiguration configuration) {
				// Reads the date back through the same mapper and wraps its milliseconds in a new
				// `Timestamp`; a missing date gives null.
				Date date = attribute.getTaskData().getAttributeMapper().getDateValue(attribute);
				if (date == null) {
					return null;
				}
				return new Timestamp(date.getTime());
			}
		},
		ENUMERATION {
			public void setAttributeValue(TaskAttribute attribute, Object rtcValue) {
				@SuppressWarnings("unchecked")
				Identifier<ILiteral> enumLiteral = (Identifier<ILiteral>) rtcValue;
				// Stores only the literal's string identifier, which must match an option key for
				// the reverse conversion to succeed.
				attribute.setValue(enumLiteral.getStringIdentifier());
			}

			public Object getRtcValue(TaskAttribute attribute, RtcSdkRepositoryConfiguration configuration)
					throws CoreException {
				String enumIdentifier = attribute.getValue();
				if (StringUtils.isEmpty(enumIdentifier)) {
					return null;
				}
				// Only identifiers found among the attribute's option keys are accepted; any other
				// identifier raises a `CoreException` naming the value and the attribute id.
				Map<String, String> options = attribute.getTaskData().getAttributeMapper().getOptions(attribute);
				if (options.containsKey(enumIdentifier)) {
					return Identifier.create(ILiteral.class, enumIdentifier);
				} else {
					throw new CoreException(new RepositoryStatus(IStatus.ERROR, RtcCorePlugin.PLUGIN_ID, RepositoryStatus.ERROR_INTERNAL,
							NLS.bind(Messages.RtcAttributeType_invalid_enum_0_for_attribute_1, enumIdentifier,
									attribute.getId())));

				}
			}
		},
		ENUMERATION_LIST {
			public void setAttributeValue(TaskAttribute attribute, Object rtcValue) {
				@SuppressWarnings("unchecked")
				Collection<Identifier<ILiteral>> enumLiterals = (Collection<Identifier<ILiteral>>) rtcValue;
				// The attribute is cleared first, so repeated calls replace the selection instead
				// of appending to it. Literals missing from the options are silently dropped here,
				// while `getRtcValue` throws for them.
				attribute.clearValues();
				Map<String, String> options = attribute.getTaskData().getAttributeMapper().getOptions(attribute);
				for (Identifier<ILiteral> enumLiteral : enumLiterals) {
					if (options.containsKey(enumLiteral.getStringIdentifier())) {
						attribute.addValue(enumLiteral.getStringIdentifier());
					}
				}
			}

			public Object getRtcValue(TaskAttribute attribute, RtcSdkRepositoryConfiguration configuration)
					throws CoreException {
				List<String> enumIdentifiers = attribute.getValues();
				Collection<Identifier<ILiteral>> rtcValues = new ArrayList<Identifier<ILiteral>>();
				Map<String, String> options = attribute.getTaskData().getAttributeMapper().getOptions(attribute);
				for (String enumIdentifier : enumIdentifiers) {
					// Blank entries are skipped, unknown ones throw, and valid ones become
					// `ILiteral` identifiers in their original order.
					if (StringUtils.isEmpty(enumIdentifier)) {
						continue;
						// Error if this is not a valid option
					} else if (!options.containsKey(enumIdentifier)) {
						throw new CoreException(new RepositoryStatus(IStatus.ERROR, RtcCorePlugin.PLUGIN_ID, RepositoryStatus.ERROR_INTERNAL,
								NLS.bind(Messages.RtcAttributeType_invalid_enum_0_for_attribute_1, enumIdentifier,
										attribute.getId())));
					} else {
						rtcValues.add(Identifier.create(ILiteral.class, enumIdentifier));
					}
				}
				// An empty result becomes null, so a selection made only of blank values counts as
				// no value.
				return rtcValues.isEmpty() ? null : rtcValues;
			}
		},
		MULTISELECT_STORED_AS_STRING {
			public void setAttributeValue(TaskAttribute attribute, Object rtcValue) {
				// The RTC value is one comma-separated string; for example "a,b" becomes the two
				// values "a" and "b". `StringUtils.split` ignores empty tokens, and keys not in
				// the options are dropped.
				String multiEnumStr = rtcValue.toString();
				Map<String, String> options = attribute.getTaskData().getAttributeMapper().getOptions(attribute);
				// Allow for multiple calls to super.
				attribute.clearValues();
				for (final String key : StringUtils.split(multiEnumStr, ',')) {
					if (options.containsKey(key)) {
						attribute.addValue(key);
					}
				}
			}

			public Object getRtcValue(TaskAttribute attribute, RtcSdkRepositoryConfiguration configuration)
					throws CoreException {
				// Validates each selected value the same way `ENUMERATION_LIST` does, but rebuilds
				// the single comma-joined string rather than a collection.
				Map<String, String> options = attribute.getTaskData().getAttributeMapper().getOptions(attribute);
				StringBuilder sb = new StringBuilder();
				for (String enumIdentifier : attribute.getValues()) {
					if (StringUtils.isEmpty(enumIdentifier)) {
						continue;
						// Error if this is not a valid option
					} else if (!options.containsKey(enumIdentifier)) {
						throw new CoreException(new RepositoryStatus(IStatus.ERROR, RtcCorePlugin.PLUGIN_ID, RepositoryStatus.ERROR_INTERNAL,
								NLS.bind(Messages.RtcAttributeType_invalid_enum_0_for_attribute_1, enumIdentifier,
										attribute.getId())));
					} else {
						sb.append(enumIdentifier).append(",");
					}
				}
				// Strips the trailing separator, so ["a","b"] builds "a,b," and returns "a,b".
				// With nothing selected the result is an empty string, not null.
				return StringUtils.removeEnd(sb.toString(), ",");
			}
		},
		OBJECT_UUID {
			@Override
			public void setAttributeValue(TaskAttribute attribute, Object rtcValue) {
				UUID uuid = (UUID) rtcValue;
				// Stores the UUID's string form; `getRtcValue` parses that string back through
				// `getUUIDFromTaskAttribute`.
				attribute.setValue(uuid.getUuidValue());
			}

			@Override
			public Object getRtcValue(TaskAttribute attribute, RtcSdkRepositoryConfiguration configuration)
					throws CoreException {

				return getUUIDFromTaskAttribute(attribute);
			}
		},
		CONTRIBUTOR {
			@Override
			public void setAttributeValue(TaskAttribute attribute, Object rtcValue) {
				// Accepts either an item handle or a bare UUID. The RTC client for the task's
				// repository turns that id into a Mylyn person stored through the attribute
				// mapper.
				UUID contributorId = getUUIDFromRTCValue(rtcValue);

				TaskData data = attribute.getTaskData();
				TaskRepository repository = data.getAttributeMapper().getTaskRepository();
				RtcClient client = RtcCorePlugin.getConnector().getClient(repository);
				IRepositoryPerson repoPerson = client.createRepositoryPerson(contributorId);
				data.getAttributeMapper().setRepositoryPerson(attribute, repoPerson);
			}

			@Override
			public Object getRtcValue(TaskAttribute attribute, RtcSdkRepositoryConfiguration configuration)
					throws CoreException {
				TaskData data = attribute.getTaskData();
				ITeamRepository teamRepository = RtcUtil.getRtcTeamRepository(data.getRepositoryUrl());
				String userId = attribute.getValue();
				// An empty user id is replaced with the unassigned-contributor constant, so
				// clearing the field asks RTC for that placeholder contributor rather than sending
				// null.
				if (StringUtils.isEmpty(userId)) {
					userId = IRtcCoreConstants.CONTRIBUTOR_UNASSIGNED;
				}
				// A configuration is needed both for the case-insensitive fallback lookup and for
				// caching the result, so its absence is reported as an error before any fetch.
				if (configuration == null) {
					throw new CoreException(new RepositoryStatus(data.getRepositoryUrl(), IStatus.ERROR,
							RtcCorePlugin.PLUGIN_ID, RepositoryStatus.ERROR_INTERNAL,
							Messages.RtcAttributeType_Could_not_set_contributor_value_No_repository_configuration_found));
				}
				try {
					// fetch the object we want.
					IContributor contributor = fetchContributorCaseInsensitive(configuration, teamRepository, userId);
					if (contributor != null) {
						// Each successfully resolved contributor is cached in the configuration,
						// which is shared state across conversions.
						configuration.putContributor(contributor);
					}
					return contributor;
				} catch (TeamRepositoryException e) {
					String message = NLS.bind(Messages.RtcAttributeType_UnableToFetchContributor, userId);
					// Repository failures, including the case where no contributor is found, are
					// wrapped into a `CoreException` whose message names the user id.
					throw RtcUtil.asCoreException(message, e);
				}
			}

			// Tries an exact user id lookup first. On `ItemNotFoundException` it asks the
			// configuration's cache for a single user id that matches the given one while ignoring
			// case, then fetches by that id. If the cache lookup finds nothing or throws
			// `IllegalStateException`, the original not-found exception is rethrown.
			private IContributor fetchContributorCaseInsensitive(RtcSdkRepositoryConfiguration configuration,
					ITeamRepository teamRepository, String userId) throws TeamRepositoryException {
				try {
					return teamRepository.contributorManager().fetchContributorByUserId(userId, null);
				} catch (ItemNotFoundException e) {
					try {
						String singleUserIdFromCacheCaseInsensitive = configuration
								.getSingleUserIdFromCacheCaseInsensitive(userId);
						if (singleUserIdFromCacheCaseInsensitive != null) {
							return teamRepository.contributorManager().fetchContributorByUserId(
									singleUserIdFromCacheCaseInsensitive, null);
						}
					} catch (IllegalStateException e1) {
						// fall through
					}
					throw e;
				}
			}
		},
		PROJECTAREA {
			@Override
			public void setAttributeValue(TaskAttribute attribute, Object rtcValue) {
				// Like `CONTRIBUTOR`, this accepts either a project area handle or a bare UUID and
				// stores only the UUID string.
				UUID projectAreaId = getUUIDFromRTCValue(rtcValue);
				attribute.setValue(projectAreaId.getUuidValue());
			}

			@Override
			public Object getRtcValue(TaskAttribute attribute, RtcSdkRepositoryConfiguration configuration)
					throws CoreException {
				// An empty attribute yields a null UUID, and `createRtcHandleFromUUID` then
				// returns null without contacting the repository. An `IllegalArgumentException`
				// from handle creation is reported with the attribute id and raw value.
				UUID uuid = getUUIDFromTaskAttribute(attribute);
				try {
					return createRtcHandleFromUUID(uuid, IProjectArea.ITEM_TYPE, attribute);
				} catch (IllegalArgumentException e) {
					throw new CoreException(new RepositoryStatus(IStatus.ERROR, RtcCorePlugin.PLUGIN_ID, RepositoryStatus.ERROR_INTERNAL,
							NLS.bind(Messages.RtcSdkAttributeType_Invalid_project_area_UUID_value_in_attribute,
									attribute.getId(), attribute.getValue())));
				}
			}
		},
		CATEGORY {

			@Override
			public void setAttributeValue(TaskAttribute attribute, Object rtcValue) {
				// Unlike `PROJECTAREA`, this requires an actual `ICategoryHandle`; a bare UUID
				// would fail the cast.
				ICategoryHandle category = (ICategoryHandle) rtcValue;
				attribute.setValue(category.getItemId().getUuidValue());
			}

			@Override
			public Object getRtcValue(TaskAttribute attribute, RtcSdkRepositoryConfiguration configuration)
					throws CoreException {
				UUID uuid = getUUIDFromTaskAttribute(attribute);
				try {
					return createRtcHandleFromUUID(uuid, ICategory.ITEM_TYPE, attribute);
				} catch (IllegalArgumentException e) {
					throw new CoreException(new RepositoryStatus(IStatus.ERROR, RtcCorePlugin.PLUGIN_ID, RepositoryStatus.ERROR_INTERNAL,
							NLS.bind(Messages.RtcSdkAttributeType_Invalid_category_UUID_value_in_attribute,
									attribute.getId(), attribute.getValue())));
				}
			}
		},
		DELIVERABLE {
			@Override
			public void setAttributeValue(TaskAttribute attribute, Object rtcValue) {
				IDeliverableHandle deliverable = (IDeliverableHandle) rtcValue;
				attribute.setValue(deliverable.getItemId().getUuidValue());
			}

			@Override
			public Object getRtcValue(TaskAttribute attribute, RtcSdkRepositoryConfiguration configuration)
					throws CoreException {
				UUID uuid = getUUIDFromTaskAttribute(attribute);
				try {
					return createRtcHandleFromUUID(uuid, IDeliverable.ITEM_TYPE, attribute);
				} catch (IllegalArgumentException e) {
					throw new CoreException(new RepositoryStatus(IStatus.ERROR, RtcCorePlugin.PLUGIN_ID, RepositoryStatus.ERROR_INTERNAL,
							NLS.bind(Messages.RtcSdkAttributeType_Invalid_deliverable_UUID_value_in_attribute,
									attribute.getId(), attribute.getValue())));
				}
			}
		},
		/**
		 * Behaves like `ITERATION` and also creates handles of the `IIteration` item type; the two
		 * differ only in the error message they report.
		 */
		INTERVAL {

			@Override
			public void setAttributeValue(TaskAttribute attribute, Object rtcValue) {
				IIterationHandle interval = (IIterationHandle) rtcValue;
				attribute.setValue(interval.getItemId().getUuidValue());
			}

			@Override
			public Object getRtcValue(TaskAttribute attribute, RtcSdkRepositoryConfiguration configuration)
					throws CoreException {
				UUID uuid = getUUIDFromTaskAttribute(attribute);
				try {
					return createRtcHandleFromUUID(uuid, IIteration.ITEM_TYPE, attribute);
				} catch (IllegalArgumentException e) {
					throw new CoreException(new RepositoryStatus(IStatus.ERROR, RtcCorePlugin.PLUGIN_ID, RepositoryStatus.ERROR_INTERNAL,
							NLS.bind(Messages.RtcSdkAttributeType_Invalid_interval_UUID_value_in_attribute,
									attribute.getId(), attribute.getValue())));
				}
			}
		},
		ITERATION {

			@Override
			public void setAttributeValue(TaskAttribute attribute, Object rtcValue) {
				IIterationHandle iteration = (IIterationHandle) rtcValue;
				attribute.setValue(iteration.getItemId().getUuidValue());
			}

			@Override
			public Object getRtcValue(TaskAttribute attribute, RtcSdkRepositoryConfiguration configuration)
					throws CoreException {
				UUID uuid = getUUIDFromTaskAttribute(attribute);
				try {
					return createRtcHandleFromUUID(uuid, IIteration.ITEM_TYPE, attribute);
				} catch (IllegalArgumentException e) {
					throw new CoreException(new RepositoryStatus(IStatus.ERROR, RtcCorePlugin.PLUGIN_ID, RepositoryStatus.ERROR_INTERNAL,
							NLS.bind(Messages.RtcSdkAttributeType_Invalid_iteration_UUID_value_in_attribute,
									attribute.getId(), attribute.getValue())));
				}
			}
		},
		STRING_LIST {

			@Override
			public void setAttributeValue(TaskAttribute attribute, Object rtcValue) {
				
				//stringList keeps a list of the unstructured tags work items
				@SuppressWarnings("unchecked")
				List<String> stringList = (List<String>) rtcValue;
				List<String> newStringList = new ArrayList<String>();
				for (String strValue : stringList) {
					// Newlines inside each tag become commas before all tags are joined with
					// commas, so ["a","b\nc"] is stored as "a,b,c".
					String str = StringUtils.replace(strValue, "\n", ",");
					newStringList.add(str);
				}
				attribute.setValue(StringUtils.join(newStringList, ","));
			}

			@Override
			public Object getRtcValue(TaskAttribute attribute, RtcSdkRepositoryConfiguration configuration) {
				String stringValue = attribute.getValue();
				if (StringUtils.isEmpty(stringValue)) {
					return null;
				}

				final List<String> stringList = new ArrayList<String>();
				// Newlines are turned into commas and the text is then split on commas without
				// trimming. So "a,,b" yields ["a","","b"], "a, b" keeps " b" with its space, and
				// trailing empty pieces are dropped by `String.split`.
				String newStringValue = StringUtils.replaceChars(stringValue, "\n", ",");
				
				for (String str : newStringValue.split(",")) {
					stringList.add(str);
				}

				return stringList;
			}
		},
		PLAIN_STRING {
			@Override
			public void setAttributeValue(TaskAttribute attribute, Object rtcValue) {
				// The outer `setAttributeValue` already maps null to an empty string; this check
				// covers callers that invoke the converter directly.
				if (rtcValue == null) {
					attribute.setValue("");
				} else {
					try {
						// Treats the RTC value as XML text and stores its plain-text form. If
						// parsing fails, a warning is logged and the raw text is stored unchanged.
						XMLString xmlString = XMLString.createFromXMLText(String.valueOf(rtcValue));
						attribute.setValue(xmlString.getPlainText());
					} catch (Exception e) {
						// fall back to unencoded
						TasktopStatusHandler.log(new Status(IStatus.WARNING, RtcCorePlugin.PLUGIN_ID, NLS.bind(
								Messages.RtcAttributeType_Problem_decoding_0_1_Using_as_is, attribute
										.getMetaData().getLabel(), String.valueOf(rtcValue)), e));
						attribute.setValue(String.valueOf(rtcValue));
					}
				}
			}

			@Override
			public Object getRtcValue(TaskAttribute attribute, RtcSdkRepositoryConfiguration configuration)
					throws CoreException {
				String attVal = attribute.getValue();
				// Uses `isBlank`, not `isEmpty`, so whitespace-only input also counts as no value
				// here, unlike the other converters.
				if (StringUtils.isBlank(attVal)) {
					return null;
				}

				try {
					// Encodes the plain text back into RTC's XML text form. If encoding fails, a
					// warning is logged and the text is sent unencoded.
					return XMLString.createFromPlainText(attVal).getXMLText();
				} catch (Exception e) {
					// fall back to unencoded
					TasktopStatusHandler.log(new Status(IStatus.WARNING, RtcCorePlugin.PLUGIN_ID, NLS.bind(
							Messages.RtcAttributeType_Problem_encoding_0_1_Sent_unencoded, attribute.getMetaData()
									.getLabel(), attVal), e));

					return attVal;
				}
			}
		},
;

		/**
		 * Resolves the team repository from the task data's repository URL and returns its work
		 * item client library, which is used to build handles.
		 */
		private static IWorkItemClient getWorkItemClient(TaskAttribute attribute) {
			TaskData data = attribute.getTaskData();
			ITeamRepository teamRepository = RtcUtil.getRtcTeamRepository(data.getRepositoryUrl());
			return (IWorkItemClient) teamRepository.getClientLibrary(IWorkItemClient.class);

		}

		/**
		 * Empty text yields null, meaning no reference. Malformed UUID text becomes a
		 * `CoreException` that carries the attribute id and the parser's message.
		 */
		private static UUID getUUIDFromTaskAttribute(TaskAttribute attribute) throws CoreException {
			String attVal = attribute.getValue();
			if (StringUtils.isEmpty(attVal)) {
				return null;
			}
			// convert to uuid
			try {
				return UUID.valueOf(attVal);
			} catch (IllegalArgumentException e) {
				throw new CoreException(new Status(IStatus.ERROR, RtcCorePlugin.PLUGIN_ID,
						NLS.bind(Messages.RtcSdkAttributeType_Invalid_UUID_value_in_attribute, new Object[] {
								attribute.getId(), e.getMessage() }), e));
			}
		}

		/**
		 * An item handle contributes its item id; any other value is cast to `UUID`, so other
		 * types fail with `ClassCastException`.
		 */
		private static UUID getUUIDFromRTCValue(Object rtcValue) {
			if (rtcValue instanceof IItemHandle) {
				IItemHandle handle = (IItemHandle) rtcValue;
				return handle.getItemId();
			}
			return (UUID) rtcValue;
		}

		/**
		 * Only builds a handle of the given item type for the UUID; nothing is fetched. A null
		 * UUID short-circuits to null before the repository is looked up.
		 */
		private static IAuditableHandle createRtcHandleFromUUID(UUID uuid, IItemType itemType, TaskAttribute attribute) {
			if (uuid == null) {
				return null;
			}

			// create the handle
			IWorkItemClient workItemClient = getWorkItemClient(attribute);
			return workItemClient.getAuditableCommon().createAuditableHandle(itemType, uuid, null);

		}

		/**
		 * Default for `STRING` and for constants that do not override it: stores `String.valueOf`
		 * of the RTC value.
		 */
		public void setAttributeValue(TaskAttribute attribute, Object rtcValue) {
			// by default, use string conversion
			attribute.setValue(String.valueOf(rtcValue));
		}

		/**
		 * Default read: an empty value becomes null, otherwise the raw string is returned
		 * unchanged.
		 */
		public Object getRtcValue(TaskAttribute attribute, RtcSdkRepositoryConfiguration configuration)
				throws CoreException {
			// default implementation: pass through to String.
			String attVal = attribute.getValue();
			if (StringUtils.isEmpty(attVal)) {
				return null;
			}
			return attVal;
		}

	};
	/**
	 * RTC Name of the attribute
	 */
	private final String rtc;
	/**
	 * Type name in Mylyn
	 */
	private final String mylyn;
	private TypeConverter converter;
	/**
	 * False only for `BOOLEAN`; this enum exposes the flag through `isNullable()` but does not
	 * read it itself.
	 */
	private final boolean isNullable;

	private RtcAttributeType(String rtcName, String mylynName, TypeConverter converter, boolean isNullable) {
		rtc = rtcName;
		mylyn = mylynName;
		this.converter = converter;
		this.isNullable = isNullable;
	}

	/**
	 * Three-argument form used by every constant except `BOOLEAN`; it marks the type as nullable.
	 */
	private RtcAttributeType(String rtcName, String mylynName, TypeConverter converter) {
		this(rtcName, mylynName, converter, true);
	}

	public String getMylynType() {
		return mylyn;
	}

	public boolean isNullable() {
		return isNullable;
	}

	public void setAttributeValue(TaskAttribute attribute, Object rtcValue) {
		// Null RTC values are stored as an empty string here, so converters reached through this
		// method never receive null.
		if (rtcValue == null) {
			attribute.setValue("");//$NON-NLS-1$
		} else {
			converter.setAttributeValue(attribute, rtcValue);
		}
	}

	public Object getRtcValue(TaskAttribute attribute, RtcSdkRepositoryConfiguration configuration) throws CoreException {
		// A missing attribute converts to null without calling the converter, so converters can
		// assume the attribute is present.
		if (attribute == null) {
			return null;
		}
		return converter.getRtcValue(attribute, configuration);
	}

	/**
	 * Resolution happens in three steps. A prefix match on `enumerationList` comes first so that
	 * variant names resolve to `MULTISELECT_ENUM`. Next comes an exact match over `values()` in
	 * declaration order, so "priority" gives `PRIORITY`. Finally, any type registered as an
	 * `EnumerationAttributeType` maps to `SINGLESELECT_ENUM`. Anything else returns null, which
	 * callers must handle.
	 */
	public static RtcAttributeType getAttributeTypeForRtcAlias(IAttribute attribute) {
		String type = attribute.getAttributeType();
		// specially handle multi-select enum types, whose names start with
		// enumerationList
		if (type.startsWith(MULTISELECT_ENUM.rtc)) {
			return MULTISELECT_ENUM;
		}
		for (RtcAttributeType curType : RtcAttributeType.values()) {
			if (curType.rtc.equals(type)) {
				return curType;
			}
		}
		// might be enumeration defined with a different name
		if (AttributeTypes.getAttributeType(attribute.getAttributeType()) instanceof EnumerationAttributeType) {
			return SINGLESELECT_ENUM;
		}
		return null;
	}
}
