package com.alrarix.tools.ide.bbt.internal.ane.packaging;

import com.alrarix.tools.ide.bbt.internal.ane.ANEPlugin;
import com.alrarix.tools.ide.bbt.internal.ane.ANEProjectNature;
import com.alrarix.tools.utils.Settings;

import java.lang.reflect.InvocationTargetException;

import org.eclipse.core.resources.IResource;
import org.eclipse.core.runtime.Adapters;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.wizard.Wizard;
import org.eclipse.ui.IExportWizard;
import org.eclipse.ui.IWorkbench;

/** File &gt; Export &gt; AIR Native Extension: packages an ANE project into an .ane file. */
public class ExportANEWizard extends Wizard implements IExportWizard {

	private final ExportANEDescriptor descriptor = new ExportANEDescriptor();
	private ExportANEWizardPage page;

	@Override
	public void init(IWorkbench workbench, IStructuredSelection selection) {
		setWindowTitle("Export AIR Native Extension");
		setNeedsProgressMonitor(true);
		// The factory is set first, so that setProject loads the project's saved settings.
		descriptor.setSettingsFactory(Settings.FACTORY);
		IResource resource = Adapters.adapt(selection.getFirstElement(), IResource.class);
		if ((resource != null) && ANEProjectNature.hasNature(resource.getProject())) {
			descriptor.setProject(resource.getProject());
		}
	}

	@Override
	public void addPages() {
		page = new ExportANEWizardPage(descriptor);
		addPage(page);
	}

	/** A failure is shown on the page, and the wizard stays open. */
	@Override
	public boolean performFinish() {
		try {
			getContainer().run(true, true, monitor -> {
				try {
					new ExportANEOperation(descriptor).execute(monitor);
				} catch (CoreException e) {
					throw new InvocationTargetException(e);
				}
			});
			return true;
		} catch (InvocationTargetException e) {
			IStatus status = (e.getCause() instanceof CoreException)
					? ((CoreException) e.getCause()).getStatus()
					: ANEPlugin.status(IStatus.ERROR, "The export failed.", e.getCause());
			ANEPlugin.log(status);
			page.setErrorMessage(status.getMessage());
		} catch (InterruptedException e) {
			// cancelled: the wizard stays open
		}
		return false;
	}
}
