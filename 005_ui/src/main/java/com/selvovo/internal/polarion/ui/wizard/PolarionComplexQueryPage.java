/*
 * Builds a Mylyn query page that lets the user pick projects, work-item types, statuses,
 * severities, categories, time points and resolutions from multi-select lists, plus free text with
 * title, description and comment checkboxes. doRefresh loads the repository configuration, fills
 * every list with the union of values across all projects plus "Any" and "None" entries, then
 * restores a saved query's selections. Selecting projects pushes that selection into a
 * ProjectFilter on each of the other six lists and refreshes them, so they show only values
 * defined for the chosen projects. applyTo writes every choice back into the query as string
 * attributes, joining ids with a "||" separator that restoreListSelection later splits.
 */
package com.selvovo.internal.polarion.ui.wizard;

import static com.selvovo.internal.polarion.core.PolarionCoreConstants.ANY_ID;

import com.polarion.alm.ws.client.types.projects.Project;
import com.polarion.alm.ws.client.types.tracker.Category;
import com.polarion.alm.ws.client.types.tracker.TimePoint;
import com.selvovo.internal.polarion.core.PolarionRepositoryConnector;
import com.selvovo.internal.polarion.core.client.PolarionClient;
import com.selvovo.internal.polarion.core.client.PolarionRepositoryConfiguration;
import com.selvovo.internal.polarion.core.model.Resolution;
import com.selvovo.internal.polarion.core.model.Severity;
import com.selvovo.internal.polarion.core.model.WorkItemStatus;
import com.selvovo.internal.polarion.core.model.WorkItemType;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.eclipse.jface.viewers.ArrayContentProvider;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.jface.viewers.ListViewer;
import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.viewers.StructuredViewer;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.jface.viewers.ViewerFilter;
import org.eclipse.jface.viewers.ViewerSorter;
import org.eclipse.mylyn.internal.provisional.tasks.ui.wizards.AbstractRepositoryQueryPage2;
import org.eclipse.mylyn.tasks.core.IRepositoryQuery;
import org.eclipse.mylyn.tasks.core.TaskRepository;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;

/**
 * Needed because getSelectionAsList returns a raw List that the getSelected* methods and the
 * project listener assign to typed lists.
 */
@SuppressWarnings("unchecked")
public class PolarionComplexQueryPage extends AbstractRepositoryQueryPage2 {

	/**
	 * Sentinel project shown as "None" in the project list; while it is selected, ProjectFilter
	 * lets every element through, and its id "##NONE##" is what the sorter uses to keep it near
	 * the top.
	 */
	private static final Project NONE_PROJECT = new Project(true, null, null, "##NONE##", null, null, null, "None", null,
			null, null, null, false);

	/**
	 * Sentinel project shown as "Any" in the project list; it has the same pass-everything effect
	 * in ProjectFilter as NONE_PROJECT, and the sorter places it first.
	 */
	private static final Project ANY_PROJECT = new Project(true, null, null, ANY_ID, null, null, null, "Any", null,
			null, null, null, false);

	/**
	 * Viewer filter that limits one attribute list to values belonging to the currently selected
	 * projects; subclasses supply the per-attribute membership test in isInProject.
	 */
	private abstract class ProjectFilter extends ViewerFilter {
		/**
		 * Copy of the project list's current selection, replaced wholesale by setProjects on every
		 * selection change.
		 */
		private final Set<Project> projects = new HashSet<Project>();
		/**
		 * The viewer this filter is attached to, kept so the project listener can refresh it after
		 * changing the projects.
		 */
		private final StructuredViewer viewer;

		public ProjectFilter(StructuredViewer viewer) {
			this.viewer = viewer;
		}

		/**
		 * An element is kept if any selected project accepts it, so selecting two projects shows
		 * the union of their values.
		 */
		@Override
		public boolean select(Viewer viewer, Object parent, Object element) {
			// No project selected, or "Any"/"None" among the selection, means no narrowing at all.
			if (projects.size() == 0 || projects.contains(ANY_PROJECT) || projects.contains(NONE_PROJECT)) {
				return true;
			}
			// Before fillListViewer has loaded the configuration there is nothing to test against,
			// so everything is shown.
			if (config == null) {
				return true;
			}
			for (Project project : projects) {
				if (isInProject(config, project, element)) {
					return true;
				}
			}
			return false;
		}

		protected abstract boolean isInProject(PolarionRepositoryConfiguration config, Project project, Object element);

		public StructuredViewer getViewer() {
			return this.viewer;
		}

		/**
		 * A null collection simply clears the set, which makes select pass every element.
		 */
		public void setProjects(Collection<Project> projects) {
			this.projects.clear();
			if (projects != null) {
				this.projects.addAll(projects);
			}
		}
	}

	/**
	 * Every filter registered through addFilter, so the project listener can update and refresh
	 * them all.
	 */
	private final List<ProjectFilter> filters = new ArrayList<PolarionComplexQueryPage.ProjectFilter>();
	/**
	 * Joins stored ids; an example with ids A and B gives "A||B||", with a trailing separator.
	 */
	private static final String SEPARATOR = "||";
	private PolarionClient client;
	private final LabelProvider attributeLabelProvider = new PolarionAttributeLabelProvider();
	private ListViewer projectList;
	private ListViewer typesList;
	private ListViewer resolutionList;
	private ListViewer timePointList;
	private ListViewer categoryList;
	private ListViewer severityList;
	private ListViewer statusesList;
	private Text searchText;
	private Button searchTitle;
	private Button searchDescription;
	private Button searchComments;

	/**
	 * Repository configuration loaded by fillListViewer; null until the first refresh, which
	 * ProjectFilter treats as "show all".
	 */
	private PolarionRepositoryConfiguration config;

	public PolarionComplexQueryPage(TaskRepository repository, IRepositoryQuery query) {
		super("Polarion Query", repository, query);
	}

	public PolarionComplexQueryPage(TaskRepository repository) {
		this(repository, null);
	}

	/**
	 * The client must be obtained before doRefresh and hasRepositoryConfiguration run, since both
	 * use it without a null check.
	 */
	@Override
	protected void createPageContent(Composite parent) {
		Composite optionsComposite = new Composite(parent, SWT.NONE);
		// Four columns: the text search spans a full row, and the seven list composites wrap into
		// a row of four and a row of three.
		optionsComposite.setLayout(new GridLayout(4, false));
		client = getConnector().getClientManager().getClient(getTaskRepository());
		createTextSearch(optionsComposite);
		createProjectList(optionsComposite);

		createTypeList(optionsComposite);

		createStatusList(optionsComposite);

		createSeverityList(optionsComposite);

		createCategoryList(optionsComposite);

		createTimePointList(optionsComposite);

		createResolutionList(optionsComposite);
	}

	private void createTextSearch(Composite optionsComposite) {
		Composite textSearchComposite = new Composite(optionsComposite, SWT.NONE);
		textSearchComposite.setLayout(new GridLayout(4, false));
		textSearchComposite.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 4, 1));
		new Label(textSearchComposite, SWT.NONE).setText("Search text:");
		searchText = new Text(textSearchComposite, SWT.BORDER);
		// The text field spans the remaining three of the four columns beside its label.
		searchText.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 3, 1));
		searchText.setFocus();
		Label lblIn = new Label(textSearchComposite, SWT.NONE);
		lblIn.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false, false, 1, 1));
		lblIn.setAlignment(SWT.RIGHT);
		lblIn.setText("in:");
		searchTitle = new Button(textSearchComposite, SWT.CHECK);
		searchTitle.setText("Title");
		searchDescription = new Button(textSearchComposite, SWT.CHECK);
		searchDescription.setText("Description");
		searchComments = new Button(textSearchComposite, SWT.CHECK);
		searchComments.setText("Comments");
	}

	/**
	 * The project list carries no filter itself; instead, its selection drives the filters on all
	 * other lists.
	 */
	private void createProjectList(Composite optionsComposite) {
		Composite projectComposite = createListComposite(optionsComposite);
		new Label(projectComposite, SWT.NONE).setText("Project:");
		projectList = createListViewer(projectComposite);

		projectList.addSelectionChangedListener(new ISelectionChangedListener() {
			// Each change, including programmatic ones from restoreListSelection, resets every
			// filter's projects and refreshes its viewer.
			public void selectionChanged(SelectionChangedEvent event) {
				List<Project> projects = getSelectionAsList(projectList);

				for (ProjectFilter filter : filters) {
					filter.setProjects(projects);
					filter.getViewer().refresh();
				}
			}

		});
	}

	private ListViewer createListViewer(Composite listComposite) {
		// SWT.MULTI allows several values per attribute, which getSelected* joins into one
		// attribute string.
		ListViewer viewer = new ListViewer(listComposite, SWT.BORDER | SWT.MULTI | SWT.V_SCROLL);
		GridData layoutData = new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1);
		// Tall enough for five rows; for example, an item height of 17 pixels gives a hint of 85.
		layoutData.heightHint = viewer.getList().getItemHeight() * 5;
		viewer.getControl().setLayoutData(layoutData);
		viewer.setLabelProvider(attributeLabelProvider);
		viewer.setContentProvider(new ArrayContentProvider());
		// put "any" at top then "none"
		viewer.setSorter(new ViewerSorter() {
			@Override
			public int compare(Viewer viewer, Object e1, Object e2) {
				// Ids come from getItemId, which returns null for unknown element types; such
				// elements fall through to the label-based comparison.
				Object firstItemId = getItemId(e1);
				Object secondItemId = getItemId(e2);
				// "Any" sorts before "None", and both sort before all ordinary values, which are
				// then ordered by the superclass comparison of their labels.
				if (firstItemId != null && secondItemId != null && firstItemId.equals(ANY_ID)
						&& secondItemId.equals("##NONE##")) {
					return -1;
				} else if (firstItemId != null && secondItemId != null && firstItemId.equals("##NONE##")
						&& secondItemId.equals(ANY_ID)) {
					return 1;
				} else if (firstItemId != null && (firstItemId.equals(ANY_ID) || firstItemId.equals("##NONE##"))) {
					return -1;
				} else if (secondItemId != null && (secondItemId.equals(ANY_ID) || secondItemId.equals("##NONE##"))) {
					return 1;
				} else {
					return super.compare(viewer, e1, e2);
				}
			}

		});
		return viewer;
	}

	@Override
	protected PolarionRepositoryConnector getConnector() {
		return (PolarionRepositoryConnector) super.getConnector();
	}

	/**
	 * Registers the filter both on the viewer and in filters, so it is applied and also receives
	 * project updates; a null filter is ignored.
	 */
	private void addFilter(final StructuredViewer viewer, ProjectFilter filter) {
		if (filter != null) {
			filters.add(filter);
			viewer.addFilter(filter);
		}
	}

	private void createTypeList(Composite optionsComposite) {
		Composite typeComposite = createListComposite(optionsComposite);
		new Label(typeComposite, SWT.NONE).setText("Type");
		typesList = createListViewer(typeComposite);
		addFilter(typesList, new ProjectFilter(typesList) {
			@Override
			protected boolean isInProject(PolarionRepositoryConfiguration config, Project project, Object element) {
				// Values are looked up by project id; a null list means the project defines none
				// of this attribute, and the element is then accepted rather than hidden.
				List<WorkItemType> types = config.getTypes(project.getId());
				if (types == null) {
					return true;
				}
				if (element instanceof WorkItemType) {
					WorkItemType item = (WorkItemType) element;
					// The "Any" and "None" entries stay visible for every project, so they remain
					// selectable after narrowing.
					if (ANY_ID.equals(item.getTypeId()) || "##NONE##".equals(item.getTypeId())) {
						return true;
					}
				}
				// Membership relies on the element type's equals, since the same values are also
				// held in the viewer's input set.
				return types.contains(element);
			}
		});
	}

	private void createResolutionList(Composite optionsComposite) {
		Composite resolutionComposite = createListComposite(optionsComposite);
		new Label(resolutionComposite, SWT.NONE).setText("Resolution:");
		resolutionList = createListViewer(resolutionComposite);

		addFilter(resolutionList, new ProjectFilter(resolutionList) {
			@Override
			protected boolean isInProject(PolarionRepositoryConfiguration config, Project project, Object element) {
				// The null second argument is passed through to the configuration lookup exactly
				// as fillListViewer does, so both see the same value lists.
				List<Resolution> resolutions = config.getResolutions(project.getId(), null);
				if (resolutions == null) {
					return true;
				}
				if (element instanceof Resolution) {
					Resolution item = (Resolution) element;
					if (ANY_ID.equals(item.getId()) || "##NONE##".equals(item.getId())) {
						return true;
					}
				}
				return resolutions.contains(element);
			}
		});
	}

	private void createTimePointList(Composite optionsComposite) {
		Composite timepointComposite = createListComposite(optionsComposite);
		new Label(timepointComposite, SWT.NONE).setText("Time Point:");
		timePointList = createListViewer(timepointComposite);
		addFilter(timePointList, new ProjectFilter(timePointList) {
			@Override
			protected boolean isInProject(PolarionRepositoryConfiguration config, Project project, Object element) {
				List<TimePoint> timePoints = config.getTimePoints(project.getId());
				if (timePoints == null) {
					return true;
				}
				if (element instanceof TimePoint) {
					TimePoint item = (TimePoint) element;
					if (ANY_ID.equals(item.getId()) || "##NONE##".equals(item.getId())) {
						return true;
					}
				}
				return timePoints.contains(element);
			}
		});
	}

	private void createCategoryList(Composite optionsComposite) {
		Composite categoryComposite = createListComposite(optionsComposite);
		new Label(categoryComposite, SWT.NONE).setText("Category:");
		categoryList = createListViewer(categoryComposite);
		addFilter(categoryList, new ProjectFilter(categoryList) {
			@Override
			protected boolean isInProject(PolarionRepositoryConfiguration config, Project project, Object element) {
				List<Category> categories = config.getCategories(project.getId());
				if (categories == null) {
					return true;
				}
				if (element instanceof Category) {
					Category item = (Category) element;
					if (ANY_ID.equals(item.getId()) || "##NONE##".equals(item.getId())) {
						return true;
					}
				}
				return categories.contains(element);
			}
		});
	}

	private void createSeverityList(Composite optionsComposite) {
		Composite severityComposite = createListComposite(optionsComposite);
		new Label(severityComposite, SWT.NONE).setText("Severity:");
		severityList = createListViewer(severityComposite);
		addFilter(severityList, new ProjectFilter(severityList) {
			@Override
			protected boolean isInProject(PolarionRepositoryConfiguration config, Project project, Object element) {
				// Same null second argument as the severity lookup in fillListViewer, keeping the
				// filter consistent with the list contents.
				List<Severity> severities = config.getSeverities(project.getId(), null);
				if (severities == null) {
					return true;
				}
				if (element instanceof Severity) {
					Severity item = (Severity) element;
					if (ANY_ID.equals(item.getId()) || "##NONE##".equals(item.getId())) {
						return true;
					}
				}
				return severities.contains(element);
			}
		});
	}

	private void createStatusList(Composite optionsComposite) {
		Composite statusComposite = createListComposite(optionsComposite);
		new Label(statusComposite, SWT.NONE).setText("Status");
		statusesList = createListViewer(statusComposite);
		addFilter(statusesList, new ProjectFilter(statusesList) {
			@Override
			protected boolean isInProject(PolarionRepositoryConfiguration config, Project project, Object element) {
				List<WorkItemStatus> statuses = config.getStatuses(project.getId(), null);
				if (statuses == null) {
					return true;
				}
				if (element instanceof WorkItemStatus) {
					WorkItemStatus item = (WorkItemStatus) element;
					if (ANY_ID.equals(item.getId()) || "##NONE##".equals(item.getId())) {
						return true;
					}
				}
				return statuses.contains(element);
			}
		});
	}

	private Composite createListComposite(Composite parentComposite) {
		Composite listComposite = new Composite(parentComposite, SWT.NONE);
		// Each list cell fills its grid column horizontally, and the one-column inner layout
		// stacks the label above the list.
		listComposite.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, false, 1, 1));
		GridLayout layout = new GridLayout(1, false);
		layout.marginWidth = 1;
		listComposite.setLayout(layout);
		return listComposite;
	}

	@Override
	protected boolean hasRepositoryConfiguration() {
		return client.hasRepositoryConfiguration();
	}

	@Override
	protected void doRefresh() {
		fillListViewer();

		if (getQuery() != null) {
			restoreState(getQuery());
		}
	}

	private void fillListViewer() {
		config = client.getRepositoryConfiguration();

		// Inputs are HashSets, so a value defined by several projects appears once, as judged by
		// its equals and hashCode.
		Project[] allProjects = config.getProjects();
		HashSet<Project> projectSet = new HashSet<Project>(Arrays.asList(allProjects));
		// The sentinels are added after the server projects so the project list always offers
		// "Any" and "None".
		projectSet.add(ANY_PROJECT);
		projectSet.add(NONE_PROJECT);
		projectList.setInput(projectSet);

		Set<WorkItemType> allTypes = new HashSet<WorkItemType>();
		Set<Severity> allSeverities = new HashSet<Severity>();
		Set<TimePoint> allTimepoints = new HashSet<TimePoint>();
		Set<Category> allCategories = new HashSet<Category>();
		Set<Resolution> allResolutions = new HashSet<Resolution>();
		Set<WorkItemStatus> allStatuses = new HashSet<WorkItemStatus>();

		// Each attribute set starts with its own "Any"/"None" entries, built with the same
		// sentinel ids the sorter and filters recognise.
		allTypes.add(new WorkItemType(ANY_ID, "Any"));
		allTypes.add(new WorkItemType("##NONE##", "None"));

		allSeverities.add(new Severity(ANY_ID, "Any"));
		allSeverities.add(new Severity("##NONE##", "None"));

		allTimepoints.add(new TimePoint(false, null, null, ANY_ID, "Any", null, null, false));
		allTimepoints.add(new TimePoint(false, null, null, "##NONE##", "None", null, null, false));

		allCategories.add(new Category(null, ANY_ID, "Any", null, false));
		allCategories.add(new Category(null, "##NONE##", "None", null, false));

		allResolutions.add(new Resolution(ANY_ID, "Any"));
		allResolutions.add(new Resolution("##NONE##", "None"));

		allStatuses.add(new WorkItemStatus(ANY_ID, "Any"));
		allStatuses.add(new WorkItemStatus("##NONE##", "None"));

		// Merges every project's values; addAll skips projects whose lookup returns null.
		for (Project project : allProjects) {
			addAll(allTypes, config.getTypes(project.getId()));
			addAll(allSeverities, config.getSeverities(project.getId(), null));
			addAll(allTimepoints, config.getTimePoints(project.getId()));
			addAll(allCategories, config.getCategories(project.getId()));
			addAll(allResolutions, config.getResolutions(project.getId(), null));
			addAll(allStatuses, config.getStatuses(project.getId(), null));
		}

		typesList.setInput(allTypes);
		severityList.setInput(allSeverities);
		timePointList.setInput(allTimepoints);
		categoryList.setInput(allCategories);
		resolutionList.setInput(allResolutions);
		statusesList.setInput(allStatuses);
	}

	/**
	 * Adds the values to the set; a project without such values (null) adds nothing.
	 */
	private static <T> void addAll(Set<T> set, Collection<? extends T> values) {
		if (values != null) {
			set.addAll(values);
		}
	}

	/**
	 * A null query leaves the widgets as they are and still reports success.
	 */
	@Override
	protected boolean restoreState(IRepositoryQuery query) {
		if (query == null) {
			return true;
		}
		searchText.setText(query.getAttribute("com.selvovo.polarion.search.string"));
		// A checkbox is ticked only when the stored attribute is exactly "true", matching what
		// applyTo writes via String.valueOf.
		searchTitle.setSelection(query.getAttribute("com.selvovo.polarion.search.title").equals("true"));
		searchDescription.setSelection(query.getAttribute("com.selvovo.polarion.search.description")
				.equals("true"));
		searchComments.setSelection(query.getAttribute("com.selvovo.polarion.search.comments").equals(
				"true"));
		// Projects are restored first: setSelection fires the project listener, so the other lists
		// are filtered before their own selections are applied.
		restoreListSelection(projectList, query, "com.selvovo.polarion.query.project");
		restoreListSelection(typesList, query, "com.selvovo.polarion.query.type");
		restoreListSelection(statusesList, query, "com.selvovo.polarion.query.status");
		restoreListSelection(severityList, query, "com.selvovo.polarion.query.severity");
		restoreListSelection(categoryList, query, "com.selvovo.polarion.query.category");
		restoreListSelection(timePointList, query, "com.selvovo.polarion.query.timepoint");
		restoreListSelection(resolutionList, query, "com.selvovo.polarion.query.resolution");

		return true;
	}

	/**
	 * Skipped when the viewer has no input yet, because the input set is needed to map stored ids
	 * back to elements.
	 */
	private void restoreListSelection(ListViewer viewer, IRepositoryQuery query, String attribute) {
		if (viewer.getInput() == null) {
			return;
		}
		Set<?> allItems = (Set<?>) viewer.getInput();
		// Trailing empty pieces are dropped by String.split, so "A||B||" yields the ids A and B.
		String[] items = splitAttribute(query.getAttribute(attribute));
		List<Object> selectedItems = new ArrayList<Object>();
		// Every element whose id matches a stored id is selected; ids with no matching element are
		// silently dropped.
		for (String itemId : items) {
			for (Object item : allItems) {
				if (getItemId(item).equals(itemId)) {
					selectedItems.add(item);
				}
			}
		}
		viewer.setSelection(new StructuredSelection(selectedItems));
	}

	/**
	 * Maps a list element to the id that is persisted and compared; WorkItemType uses getTypeId
	 * while the other types use getId.
	 */
	private Object getItemId(Object item) {
		if (item instanceof WorkItemStatus) {
			return ((WorkItemStatus) item).getId();
		}
		if (item instanceof WorkItemType) {
			return ((WorkItemType) item).getTypeId();
		}
		if (item instanceof Project) {
			return ((Project) item).getId();
		}
		if (item instanceof Severity) {
			return ((Severity) item).getId();
		}
		if (item instanceof TimePoint) {
			return ((TimePoint) item).getId();
		}
		if (item instanceof Category) {
			return ((Category) item).getId();
		}
		if (item instanceof Resolution) {
			return ((Resolution) item).getId();
		}
		return null;
	}

	private String[] splitAttribute(String attribute) {
		// The pipes are escaped because split takes a regular expression and "|" is alternation
		// there.
		return attribute.split("\\|\\|");
	}

	@Override
	public void applyTo(IRepositoryQuery query) {
		query.setSummary(getQueryTitle());

		// Marks the query as built by this page, alongside the individual search and list
		// attributes.
		query.setAttribute("com.selvovo.polarion.query.complex", Boolean.TRUE.toString());
		query.setAttribute("com.selvovo.polarion.search.string", searchText.getText());
		query.setAttribute("com.selvovo.polarion.search.title",
				String.valueOf(searchTitle.getSelection()));
		query.setAttribute("com.selvovo.polarion.search.description",
				String.valueOf(searchDescription.getSelection()));
		query.setAttribute("com.selvovo.polarion.search.comments",
				String.valueOf(searchComments.getSelection()));
		// Each list is stored as ids joined by SEPARATOR, in the order of the viewer's selection,
		// and an empty selection gives an empty string.
		query.setAttribute("com.selvovo.polarion.query.project", getSelectedProjects());
		query.setAttribute("com.selvovo.polarion.query.type", getSelectedTypes());
		query.setAttribute("com.selvovo.polarion.query.status", getSelectedStatuses());
		query.setAttribute("com.selvovo.polarion.query.severity", getSelectedSeverities());
		query.setAttribute("com.selvovo.polarion.query.category", getSelectedCategories());
		query.setAttribute("com.selvovo.polarion.query.timepoint", getSelectedTimepoints());
		query.setAttribute("com.selvovo.polarion.query.resolution", getSelectedResolutions());
	}

	/**
	 * Appends the separator after every id, so the stored string always ends with "||" when
	 * anything is selected.
	 */
	private String getSelectedProjects() {
		List<Project> projects = getSelectionAsList(projectList);
		StringBuilder key = new StringBuilder();
		for (Project project : projects) {
			key.append(project.getId());
			key.append(SEPARATOR);
		}
		return key.toString();
	}

	private String getSelectedTypes() {
		List<WorkItemType> types = getSelectionAsList(typesList);
		StringBuilder key = new StringBuilder();
		for (WorkItemType type : types) {
			key.append(type.getTypeId());
			key.append(SEPARATOR);
		}
		return key.toString();
	}

	private String getSelectedStatuses() {
		List<WorkItemStatus> statuses = getSelectionAsList(statusesList);
		StringBuilder key = new StringBuilder();
		for (WorkItemStatus status : statuses) {
			key.append(status.getId());
			key.append(SEPARATOR);
		}
		return key.toString();
	}

	private String getSelectedSeverities() {
		List<Severity> severities = getSelectionAsList(severityList);
		StringBuilder key = new StringBuilder();
		for (Severity severity : severities) {
			key.append(severity.getId());
			key.append(SEPARATOR);
		}
		return key.toString();
	}

	private String getSelectedCategories() {
		List<Category> categories = getSelectionAsList(categoryList);
		StringBuilder key = new StringBuilder();
		for (Category category : categories) {
			key.append(category.getId());
			key.append(SEPARATOR);
		}
		return key.toString();
	}

	private String getSelectedTimepoints() {
		List<TimePoint> timepoints = getSelectionAsList(timePointList);
		StringBuilder key = new StringBuilder();
		for (TimePoint timepoint : timepoints) {
			key.append(timepoint.getId());
			key.append(SEPARATOR);
		}
		return key.toString();
	}

	private String getSelectedResolutions() {
		List<Resolution> resolutions = getSelectionAsList(resolutionList);
		StringBuilder key = new StringBuilder();
		for (Resolution resolution : resolutions) {
			key.append(resolution.getId());
			key.append(SEPARATOR);
		}
		return key.toString();
	}

	/**
	 * ListViewer selections are structured, so the cast holds; the raw list holds whatever element
	 * type that viewer was given as input.
	 */
	private List getSelectionAsList(ListViewer viewer) {
		ISelection selection = viewer.getSelection();
		return ((IStructuredSelection) selection).toList();
	}

}
