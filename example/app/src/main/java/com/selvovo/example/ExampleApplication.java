/*
 * Runs a job file as an Eclipse application. start registers a Jobs object per connector with
 * Mylyn's repository manager, keyed by connector kind, then reads the file line by line. Each line
 * that is not blank and not a # comment has its ${name} variables replaced and is split into
 * tokens. It then defines a named repository, opens a screen, or hands a job to the Jobs of the
 * repository's kind. A failing line is counted and printed while later lines still run, and the
 * count decides the exit code.
 */
package com.selvovo.example;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.eclipse.equinox.app.IApplication;
import org.eclipse.equinox.app.IApplicationContext;
import org.eclipse.mylyn.commons.net.AuthenticationCredentials;
import org.eclipse.mylyn.commons.net.AuthenticationType;
import org.eclipse.mylyn.internal.tasks.core.TaskRepositoryManager;
import org.eclipse.mylyn.internal.tasks.ui.TasksUiPlugin;
import org.eclipse.mylyn.tasks.core.TaskRepository;

import com.selvovo.client.core.TasktopCoreUtil;
import com.selvovo.example.ui.Screens;
import com.selvovo.example.ui.UiMode;
import com.selvovo.internal.polarion.core.PolarionCoreConstants;
import com.selvovo.example.polarion.PolarionJobs;
import com.selvovo.example.polarion.ui.PolarionScreens;
import com.selvovo.example.rtc.RtcJobs;
import com.selvovo.example.tfs.TfsJobs;

/**
 * Does the host's part: creates the connectors, registers them and the task repositories with Mylyn's repository
 * manager, and runs the lines of a job file the way Mylyn calls the connectors.
 * <p>
 * Arguments: <code>&lt;job file&gt;</code>.
 */
public class ExampleApplication implements IApplication {

	/**
	 * Matches either a double-quoted token, group 1 without its quotes, or a run of non-blank
	 * characters, group 2; e.g. a "b c" d gives a, b c and d.
	 */
	private static final Pattern TOKEN = Pattern.compile("\"([^\"]*)\"|(\\S+)"); //$NON-NLS-1$

	private static final Pattern VARIABLE = Pattern.compile("\\$\\{([^}]+)\\}"); //$NON-NLS-1$

	/**
	 * Static and shared by all lines, so a variable set while one line runs is available to every
	 * later line.
	 */
	private static final Map<String, String> variables = new HashMap<String, String>();

	private final TaskRepositoryManager manager = TasksUiPlugin.getRepositoryManager();

	/**
	 * Keeps registration order; runLine looks entries up by the repository's connector kind.
	 */
	private final Map<String, Jobs> jobsByKind = new LinkedHashMap<String, Jobs>();

	/**
	 * Repositories by the name the job file gave them, not by URL.
	 */
	private final Map<String, TaskRepository> repositories = new HashMap<String, TaskRepository>();

	/**
	 * Stores a variable that later lines of the job file use as <code>${name}</code>.
	 */
	public static void setVariable(String name, String value) {
		variables.put(name, value);
		System.out.println("  ${" + name + "} = " + value); //$NON-NLS-1$ //$NON-NLS-2$
	}

	public Object start(IApplicationContext context) throws Exception {
		String[] args = (String[]) context.getArguments().get(IApplicationContext.APPLICATION_ARGS);
		// Exit code 2 when no job file is given.
		if (args == null || args.length == 0) {
			System.err.println("usage: -application com.selvovo.example.run <job file>"); //$NON-NLS-1$
			return Integer.valueOf(2);
		}
		// The core gets the manager before any connector is registered or any job runs.
		TasktopCoreUtil.setRepositoryManager(manager);
		for (Jobs jobs : createJobs()) {
			manager.addRepositoryConnector(jobs.getConnector());
			jobsByKind.put(jobs.getConnector().getConnectorKind(), jobs);
		}
		// With -ui, the job file is the second argument and runs through UiMode; an IOException
		// there is printed, not counted.
		if ("-ui".equals(args[0]) && args.length > 1) { //$NON-NLS-1$
			final String file = args[1];
			return UiMode.run(() -> {
				try {
					runFile(file);
				} catch (IOException e) {
					System.out.println("  FAILED: " + e); //$NON-NLS-1$
				}
			});
		}
		// EXIT_OK when every line succeeded, otherwise 1.
		return runFile(args[0]) == 0 ? EXIT_OK : Integer.valueOf(1);
	}

	private int runFile(String file) throws IOException {
		int failures = 0;
		for (String line : Files.readAllLines(Paths.get(file), StandardCharsets.UTF_8)) {
			line = line.trim();
			// Blank lines and lines starting with # are skipped and not counted.
			if (line.length() == 0 || line.startsWith("#")) { //$NON-NLS-1$
				continue;
			}
			System.out.println("> " + line); //$NON-NLS-1$
			try {
				runLine(tokens(line));
			} catch (Throwable e) {
				failures++;
				System.out.println("  FAILED: " + e); //$NON-NLS-1$
			}
		}
		System.out.println(failures + " failed"); //$NON-NLS-1$
		return failures;
	}

	private List<Jobs> createJobs() {
		List<Jobs> jobs = new ArrayList<Jobs>();
		jobs.add(new RtcJobs());
		jobs.add(new TfsJobs());
		jobs.add(new PolarionJobs());
		return jobs;
	}

	private void runLine(List<String> tokens) throws Exception {
		if ("repository".equals(tokens.get(0))) { //$NON-NLS-1$
			// The form is repository <name> <kind> <url> <user> <password> followed by key=value
			// pairs; the credentials are set with savePassword false.
			TaskRepository repository = new TaskRepository(tokens.get(2), tokens.get(3));
			repository.setCredentials(AuthenticationType.REPOSITORY,
					new AuthenticationCredentials(tokens.get(4), tokens.get(5)), false);
			for (String property : tokens.subList(6, tokens.size())) {
				// Splits at the first =, so "a=b=c" sets a to "b=c"; a property without = gives -1
				// here and the substring throws, failing the line.
				int i = property.indexOf('=');
				repository.setProperty(property.substring(0, i), property.substring(i + 1));
			}
			manager.addRepository(repository);
			// A later definition under the same name replaces this one for the lines after it.
			repositories.put(tokens.get(1), repository);
			System.out.println("  " + repository.getConnectorKind() + " " + repository.getRepositoryUrl()); //$NON-NLS-1$ //$NON-NLS-2$
			return;
		}
		// Every other line starts with a repository name, followed by ui and a screen, or by a job
		// name and its arguments.
		TaskRepository repository = repositories.get(tokens.get(0));
		if (repository == null) {
			throw new IllegalArgumentException("no repository named " + tokens.get(0)); //$NON-NLS-1$
		}
		if ("ui".equals(tokens.get(1))) { //$NON-NLS-1$
			List<String> screen = tokens.subList(2, tokens.size());
			// Polarion repositories try Polarion's own screens first; any repository falls back to
			// the common screens, and the line fails when neither knows the screen.
			if (!(PolarionCoreConstants.CONNECTOR_KIND.equals(repository.getConnectorKind())
					&& PolarionScreens.open(repository, screen)) && !Screens.open(repository, screen)) {
				throw new IllegalArgumentException("unknown screen " + tokens.get(2)); //$NON-NLS-1$
			}
			return;
		}
		Jobs jobs = jobsByKind.get(repository.getConnectorKind());
		// Fails when no Jobs object handles the kind or its run returns false; the tokens after
		// the job name are its arguments.
		if (jobs == null || !jobs.run(repository, tokens.get(1), tokens.subList(2, tokens.size()))) {
			throw new IllegalArgumentException("unknown job " + tokens.get(1)); //$NON-NLS-1$
		}
	}

	private static List<String> tokens(String line) throws IOException {
		Matcher variable = VARIABLE.matcher(line);
		StringBuffer replaced = new StringBuffer();
		// Variables are replaced before tokenizing, so a value containing spaces splits into
		// several tokens unless the line quotes it.
		while (variable.find()) {
			String value = variables.get(variable.group(1));
			if (value == null) {
				// An unknown variable fails the line with an IOException, which runFile counts
				// like any other failure.
				throw new IOException("no variable " + variable.group(1)); //$NON-NLS-1$
			}
			// quoteReplacement keeps any $ or \ in the value literal.
			variable.appendReplacement(replaced, Matcher.quoteReplacement(value));
		}
		variable.appendTail(replaced);
		List<String> tokens = new ArrayList<String>();
		Matcher token = TOKEN.matcher(replaced);
		while (token.find()) {
			tokens.add(token.group(1) != null ? token.group(1) : token.group(2));
		}
		return tokens;
	}

	public void stop() {
	}

}
