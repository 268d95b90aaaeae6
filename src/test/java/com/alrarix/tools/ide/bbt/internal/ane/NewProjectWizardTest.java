/*
 * Drives new-project wizards, found by ID in the workbench's registry, through
 * TestableWizardDialog. One test finishes each template wizard and checks the project it makes.
 * The other checks that a blank name keeps Finish disabled.
 */
package com.alrarix.tools.ide.bbt.internal.ane;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.alrarix.tools.ide.bbt.internal.ane.packaging.ExportANEDescriptor;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.window.Window;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.IWorkbenchWizard;
import org.eclipse.ui.PlatformUI;
import org.junit.jupiter.api.Test;

public class NewProjectWizardTest {

	private static TestableWizardDialog open(String wizardID) throws Exception {
		IWorkbench workbench = PlatformUI.getWorkbench();
		IWorkbenchWizard wizard = workbench.getNewWizardRegistry().findWizard(wizardID).createWizard();
		// init runs before the dialog opens, as it does in the workbench, so the wizard is set up
		// before its pages are created.
		wizard.init(workbench, StructuredSelection.EMPTY);
		TestableWizardDialog dialog = new TestableWizardDialog(wizard);
		dialog.open();
		return dialog;
	}

	@Test
	public void eachTemplateMakesAnANEProject() throws Exception {
		// Each row holds a wizard ID, a project name, and a file that the template must supply.
		String[][] templates = {
				{ "com.alrarix.tools.ide.bbt.ane.empty", "emptyANE", "extension.xml" },
				{ "com.alrarix.tools.ide.bbt.core.ane.helloWorld", "helloANE", "src/HelloWorld.c" } };
		for (String[] template : templates) {
			TestableWizardDialog dialog = open(template[0]);
			dialog.<Text>field("Project name:").setText(template[1]);
			dialog.pressFinish();
			assertEquals(Window.OK, dialog.getReturnCode());

			IProject project = ResourcesPlugin.getWorkspace().getRoot().getProject(template[1]);
			assertTrue(project.isOpen());
			assertTrue(ANEProjectNature.hasNature(project));
			assertTrue(project.getFile(template[2]).exists(), template[2]);
			// Reads the new project's extension through the export descriptor, so each template
			// must declare an ID and both device and simulator platforms.
			ExportANEDescriptor.ExtensionDescriptor ext = new ExportANEDescriptor().setProject(project).getExtensionDescriptor();
			assertTrue(ext.hasDevicePlatform() && ext.hasSimulatorPlatform() && (ext.getID() != null));
		}
	}

	@Test
	public void blankNameKeepsFinishDisabled() throws Exception {
		TestableWizardDialog dialog = open("com.alrarix.tools.ide.bbt.ane.empty");
		// The creation page trims the name, so a single space counts as blank and Finish stays
		// off.
		dialog.<Text>field("Project name:").setText(" ");
		assertFalse(dialog.isFinishEnabled());
		dialog.close();
	}
}
