/*
 * Stand-in of Mylyn's TaskAttachmentWizard (org.eclipse.mylyn.internal.tasks.ui.wizards): attaches a file or a
 * screenshot to a task through the connector's attachment handler.
 */
package org.eclipse.mylyn.internal.tasks.ui.wizards;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.jface.dialogs.IMessageProvider;
import org.eclipse.jface.wizard.Wizard;
import org.eclipse.jface.wizard.WizardPage;
import org.eclipse.mylyn.internal.tasks.core.data.FileTaskAttachmentSource;
import org.eclipse.mylyn.internal.tasks.ui.TasksUiPlugin;
import org.eclipse.mylyn.tasks.core.AbstractRepositoryConnector;
import org.eclipse.mylyn.tasks.core.ITask;
import org.eclipse.mylyn.tasks.core.TaskRepository;
import org.eclipse.mylyn.tasks.core.data.AbstractTaskAttachmentSource;
import org.eclipse.mylyn.tasks.core.data.TaskAttachmentMapper;
import org.eclipse.mylyn.tasks.core.data.TaskAttribute;
import org.eclipse.mylyn.tasks.core.data.TaskData;
import org.eclipse.mylyn.tasks.core.sync.SubmitJob;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.ImageData;
import org.eclipse.swt.graphics.ImageLoader;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.FileDialog;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;

/**
 * Attaches a file (or, in screenshot mode, a picture of the screen) to a task.
 */
public class TaskAttachmentWizard extends Wizard {

	/**
	 * What the wizard attaches.
	 */
	public enum Mode {
		DEFAULT, SCREENSHOT
	}

	private final TaskRepository taskRepository;

	private final ITask task;

	private AbstractTaskAttachmentSource source;

	private Mode mode = Mode.DEFAULT;

	private Text fileText;

	private Text descriptionText;

	private Text commentText;

	public TaskAttachmentWizard(TaskRepository taskRepository, ITask task, AbstractTaskAttachmentSource source) {
		this.taskRepository = taskRepository;
		this.task = task;
		this.source = source;
		setWindowTitle(Messages.TaskAttachmentWizard_Attach);
		setNeedsProgressMonitor(true);
	}

	public void setMode(Mode mode) {
		this.mode = mode;
	}

	@Override
	public void addPages() {
		// This stub puts the file, description and comment on a single page, while Mylyn's
		// attachment wizard spreads its steps over several pages, including a preview page.
		addPage(new WizardPage("attachment") { //$NON-NLS-1$
			public void createControl(Composite parent) {
				setTitle(Messages.TaskAttachmentWizard_Attach);
				Composite composite = new Composite(parent, SWT.NONE);
				composite.setLayout(new GridLayout(3, false));
				if (source == null && mode == Mode.DEFAULT) {
					setMessage(Messages.TaskAttachmentWizard_Choose_a_file);
					new Label(composite, SWT.NONE).setText(Messages.TaskAttachmentWizard_File);
					fileText = new Text(composite, SWT.BORDER);
					fileText.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
					fileText.addModifyListener(e -> setPageComplete(new File(fileText.getText()).isFile()));
					Button browse = new Button(composite, SWT.PUSH);
					browse.setText(Messages.TaskAttachmentWizard_Browse);
					browse.addListener(SWT.Selection, e -> {
						String path = new FileDialog(getShell(), SWT.OPEN).open();
						if (path != null) {
							fileText.setText(path);
						}
					});
					setPageComplete(false);
				} else if (mode == Mode.SCREENSHOT) {
					setMessage(Messages.TaskAttachmentWizard_Screenshot_taken);
				}
				new Label(composite, SWT.NONE).setText(Messages.TaskAttachmentWizard_Description);
				descriptionText = new Text(composite, SWT.BORDER);
				descriptionText.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 2, 1));
				new Label(composite, SWT.NONE).setText(Messages.TaskAttachmentWizard_Comment);
				commentText = new Text(composite, SWT.BORDER | SWT.MULTI | SWT.WRAP);
				GridData data = new GridData(SWT.FILL, SWT.FILL, true, true, 2, 1);
				data.heightHint = 60;
				commentText.setLayoutData(data);
				setControl(composite);
			}
		});
	}

	/**
	 * Takes a picture of the whole display into a temporary PNG file.
	 */
	private File takeScreenshot() throws IOException {
		Display display = Display.getCurrent();
		Rectangle bounds = display.getBounds();
		Image image = new Image(display, bounds.width, bounds.height);
		GC gc = new GC(display);
		try {
			gc.copyArea(image, 0, 0);
			ImageLoader loader = new ImageLoader();
			loader.data = new ImageData[] { image.getImageData() };
			File file = File.createTempFile("screenshot", ".png"); //$NON-NLS-1$ //$NON-NLS-2$
			file.deleteOnExit();
			loader.save(file.getAbsolutePath(), SWT.IMAGE_PNG);
			return file;
		} finally {
			gc.dispose();
			image.dispose();
		}
	}

	/**
	 * Posts the attachment through the connector in the wizard's container and reads the task again.
	 */
	@Override
	public boolean performFinish() {
		try {
			if (source == null) {
				// In screenshot mode this stub silently captures the whole display when Finish is
				// pressed, unlike Mylyn's wizard, which gives the user a page of its own for
				// taking the screenshot.
				File file = mode == Mode.SCREENSHOT ? takeScreenshot() : new File(fileText.getText());
				FileTaskAttachmentSource fileSource = new FileTaskAttachmentSource(file);
				fileSource.setContentType(mode == Mode.SCREENSHOT ? "image/png" //$NON-NLS-1$
						: FileTaskAttachmentSource.getContentTypeFromFilename(file.getName()));
				source = fileSource;
			}
		} catch (IOException e) {
			((WizardPage) getStartingPage()).setMessage(e.getMessage(), IMessageProvider.ERROR);
			return false;
		}
		AbstractRepositoryConnector connector = TasksUiPlugin.getRepositoryManager().getRepositoryConnector(
				taskRepository.getConnectorKind());
		TaskAttachmentMapper mapper = new TaskAttachmentMapper();
		mapper.setDescription(descriptionText.getText());
		mapper.setComment(commentText.getText());
		mapper.setContentType(source.getContentType());
		mapper.setFileName(source.getName());
		TaskData attachmentData = new TaskData(connector.getTaskDataHandler().getAttributeMapper(taskRepository),
				taskRepository.getConnectorKind(), taskRepository.getRepositoryUrl(), ""); //$NON-NLS-1$
		TaskAttribute attribute = attachmentData.getRoot().createMappedAttribute(TaskAttribute.NEW_ATTACHMENT);
		mapper.applyTo(attribute);
		final SubmitJob job = TasksUiPlugin.getTaskJobFactory().createSubmitTaskAttachmentJob(connector,
				taskRepository, task, source, commentText.getText(), attribute);
		try {
			getContainer().run(true, false, monitor -> {
				monitor.beginTask(Messages.TaskAttachmentWizard_Attaching, org.eclipse.core.runtime.IProgressMonitor.UNKNOWN);
				job.schedule();
				job.join();
				monitor.done();
			});
		} catch (InvocationTargetException | InterruptedException e) {
			((WizardPage) getStartingPage()).setMessage(String.valueOf(e.getMessage()), IMessageProvider.ERROR);
			return false;
		}
		IStatus status = job.getStatus();
		if (status != null && !status.isOK()) {
			((WizardPage) getStartingPage()).setMessage(status.getMessage(), IMessageProvider.ERROR);
			return false;
		}
		return true;
	}

}
