package com.alrarix.tools.bb.project.ui;

import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.InvocationTargetException;
import java.net.URI;
import java.net.URL;
import java.util.Enumeration;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IProjectDescription;
import org.eclipse.core.resources.IWorkspace;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.ILog;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.SubMonitor;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.wizard.Wizard;
import org.eclipse.ui.INewWizard;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.dialogs.WizardNewProjectCreationPage;
import org.osgi.framework.Bundle;
import org.osgi.framework.FrameworkUtil;

/**
 * A new-project wizard that makes a project from a template shipped in this bundle's folder
 * templates/&lt;template ID&gt;/. The template's .project gives the new project its description,
 * natures included, under the name that the user types; every other file is copied in.
 */
public class LegacyTemplateAdapter extends Wizard implements INewWizard {

	private static final String PROJECT_FILE = ".project"; //$NON-NLS-1$

	private final String templateID;
	private WizardNewProjectCreationPage page;

	public LegacyTemplateAdapter(String templateID) {
		this.templateID = templateID;
		setNeedsProgressMonitor(true);
	}

	@Override
	public void init(IWorkbench workbench, IStructuredSelection selection) {
		setWindowTitle("New Project");
	}

	@Override
	public void addPages() {
		// The page keeps Finish disabled, and says why, while the name is blank, invalid or taken.
		page = new WizardNewProjectCreationPage("project"); //$NON-NLS-1$
		page.setTitle("Project");
		page.setDescription("Create a project from the template " + templateID + ".");
		addPage(page);
	}

	@Override
	public boolean performFinish() {
		final IProject project = page.getProjectHandle();
		final URI location = page.useDefaults() ? null : page.getLocationURI();
		try {
			getContainer().run(false, true, monitor -> {
				try {
					createProject(project, location, monitor);
				} catch (CoreException | IOException e) {
					throw new InvocationTargetException(e);
				}
			});
			return true;
		} catch (InvocationTargetException e) {
			ILog.of(getClass()).error("Failed to create project " + project.getName(), e.getCause());
			page.setErrorMessage(e.getCause().getMessage());
		} catch (InterruptedException e) {
			// cancelled: the wizard stays open
		}
		return false;
	}

	private void createProject(IProject project, URI location, IProgressMonitor pmon) throws CoreException, IOException {
		SubMonitor monitor = SubMonitor.convert(pmon, "Creating " + project.getName(), 3);
		Bundle bundle = FrameworkUtil.getBundle(LegacyTemplateAdapter.class);
		String root = "templates/" + templateID + '/'; //$NON-NLS-1$
		IWorkspace workspace = ResourcesPlugin.getWorkspace();

		IProjectDescription description;
		try (InputStream input = bundle.getEntry(root + PROJECT_FILE).openStream()) {
			description = workspace.loadProjectDescription(input);
		}
		description.setName(project.getName());
		description.setLocationURI(location);
		project.create(description, monitor.split(1));
		project.open(monitor.split(1));

		Enumeration<URL> entries = bundle.findEntries(root, "*", true); //$NON-NLS-1$
		while (entries.hasMoreElements()) {
			String path = entries.nextElement().getPath().substring(root.length() + 1);
			// A folder comes before its contents.
			if (path.endsWith("/")) { //$NON-NLS-1$
				project.getFolder(path).create(true, true, null);
			} else if (!path.equals(PROJECT_FILE)) {
				try (InputStream input = bundle.getEntry(root + path).openStream()) {
					project.getFile(path).create(input, true, null);
				}
			}
		}
		monitor.worked(1);
	}
}
