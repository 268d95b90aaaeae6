/*
 * Exercises ANE export on real workspace projects: each test builds a project with the ANE nature,
 * an extension.xml, a configurations file that CCorePlugin reads, two prebuilt libraries and an
 * SWC, then drives either the export wizard through TestableWizardDialog or ExportANEDescriptor
 * and ExportANEOperation directly. The helpers layer up, loaded attaching the settings factory and
 * ready adding SWC, AIR SDK and both configurations, so a test can spoil one field at a time.
 * Tests check the packaged entries, the order of validation errors, separate platform folders for
 * same-named libraries, the tool's output in a failure status, and settings kept per project. The
 * AIR SDK folder comes from the system property airSDK.
 */
package com.alrarix.tools.ide.bbt.internal.ane.packaging;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.alrarix.tools.ide.bbt.internal.ane.ANEProjectNature;
import com.alrarix.tools.ide.bbt.internal.ane.TestableWizardDialog;
import com.alrarix.tools.ide.core.resources.ResourceMetadataCatalogue;
import com.alrarix.tools.utils.Settings;

import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Set;
import java.util.TreeSet;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

import org.eclipse.cdt.core.CCorePlugin;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IProjectDescription;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.window.Window;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.IWorkbenchWizard;
import org.eclipse.ui.PlatformUI;
import org.junit.jupiter.api.Test;

public class ExportANETest {

	/**
	 * The second platform name has spaces around it, yet the wizard test expects entries under
	 * plain QNX-x86, so export must trim platform names.
	 */
	private static final String EXTENSION = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
			+ "<extension xmlns=\"http://ns.adobe.com/air/extension/3.1\"><id>com.example.Test</id>"
			+ "<platforms><platform name=\"QNX-ARM\"/><platform name=\" QNX-x86 \"/></platforms></extension>";

	/**
	 * The file is written past the workspace, so the refresh is what lets IFile lookups and the
	 * export see it.
	 */
	private static void write(IProject project, String path, String content) throws Exception {
		Path file = project.getLocation().toFile().toPath().resolve(path);
		Files.createDirectories(file.getParent());
		Files.writeString(file, content);
		project.refreshLocal(IResource.DEPTH_INFINITE, null);
	}

	/**
	 * An open ANE project with an SWC (library.swc) and two stand-in CDT configurations: Device,
	 * a managed build for arm, and Simulator, a makefile build for x86, each with its library in
	 * place.
	 */
	private static IProject aneProject(String name, String extensionXML) throws Exception {
		// The project must be created and opened before anything is written into its location and
		// refreshed.
		IProject project = ResourcesPlugin.getWorkspace().getRoot().getProject(name);
		IProjectDescription description = ResourcesPlugin.getWorkspace().newProjectDescription(name);
		description.setNatureIds(new String[] { ANEProjectNature.NATURE_ID });
		project.create(description, null);
		project.open(null);
		// Passing null leaves extension.xml out, which lets validateReportsTheFirstError start at
		// the earliest error.
		if (extensionXML != null) {
			write(project, "extension.xml", extensionXML);
		}
		// Device has no managedBuild key, so StandInConfiguration defaults it to true; both take
		// the defaults artifactName ${ProjName}, prefix lib and extension so, giving
		// libexported.so for project exported.
		write(project, CCorePlugin.CONFIGURATIONS_FILE, "configurations = Device, Simulator\n"
				+ "Device.arch = arm\nSimulator.arch = x86\nSimulator.managedBuild = false\n");
		write(project, "Device/lib" + name + ".so", "arm library");
		// The simulator library carries a -x86 suffix, and the wizard test expects it packaged
		// under that same name in QNX-x86.
		write(project, "Simulator/lib" + name + "-x86.so", "x86 library");
		// The SWC is a zip holding library.swf; the expected package shows that swf placed in each
		// platform folder.
		try (ZipOutputStream zip = new ZipOutputStream(Files.newOutputStream(swc(project)))) {
			zip.putNextEntry(new ZipEntry("library.swf"));
			zip.write("swf".getBytes());
		}
		return project;
	}

	private static Path swc(IProject project) {
		return project.getLocation().toFile().toPath().resolve("library.swc");
	}

	/** A descriptor for the project as the export wizard makes it, with its saved settings. */
	private static ExportANEDescriptor loaded(IProject project) {
		ExportANEDescriptor descriptor = new ExportANEDescriptor();
		descriptor.setSettingsFactory(Settings.FACTORY);
		return descriptor.setProject(project);
	}

	/** A descriptor that is ready to export the project made by aneProject. */
	private static ExportANEDescriptor ready(IProject project) {
		// Each call builds a new descriptor, so blanking a field for one assertion does not carry
		// into the next.
		return loaded(project).setSWC(swc(project).toString()).setAIRSDK(System.getProperty("airSDK"))
				.setDeviceConfiguration("Device").setSimulatorConfiguration("Simulator");
	}

	private static TestableWizardDialog openExportWizard(IProject project) throws Exception {
		IWorkbench workbench = PlatformUI.getWorkbench();
		IWorkbenchWizard wizard = workbench.getExportWizardRegistry()
				.findWizard("com.alrarix.tools.ide.bbt.ane.exportANE").createWizard();
		wizard.init(workbench, new StructuredSelection(project));
		// The dialog does not block on open, so the test goes on to fill the page while it is
		// showing.
		TestableWizardDialog dialog = new TestableWizardDialog(wizard);
		dialog.open();
		return dialog;
	}

	@Test
	public void exportWizardPackagesTheProject() throws Exception {
		IProject project = aneProject("exported", EXTENSION);
		TestableWizardDialog dialog = openExportWizard(project);
		dialog.<Text>field("Output folder:").setText("bin");
		dialog.<Text>field("SWC file:").setText(swc(project).toString());
		dialog.<Text>field("AIR SDK folder:").setText(System.getProperty("airSDK"));
		dialog.choose("Device configuration:", "Device");
		// Finish stays disabled until both configurations are chosen, so the page must revalidate
		// on each combo selection event.
		assertFalse(dialog.isFinishEnabled());
		dialog.choose("Simulator configuration:", "Simulator");
		assertTrue(dialog.isFinishEnabled());
		dialog.pressFinish();
		// Window.OK is only returned when finishing succeeded and closed the dialog.
		assertEquals(Window.OK, dialog.getReturnCode());

		IFile ane = project.getFile("bin/exported.ane");
		assertTrue(ane.exists());
		Set<String> entries = new TreeSet<String>();
		try (ZipFile zip = new ZipFile(ane.getLocation().toFile())) {
			// Directory entries are dropped and names gathered in a set, so the comparison ignores
			// entry order.
			zip.stream().filter(e -> !e.isDirectory()).forEach(e -> entries.add(e.getName()));
		}
		assertEquals(Set.of("extension.xml", "library.swc", "QNX-ARM/library.swf", "QNX-ARM/libexported.so",
				"QNX-x86/library.swf", "QNX-x86/libexported-x86.so"), entries);

		// reopened, the wizard shows the settings of the export
		dialog = openExportWizard(project);
		// A second wizard on the same project shows the values saved by the finished export.
		assertEquals("bin", dialog.<Text>field("Output folder:").getText());
		assertEquals("Simulator", dialog.<Combo>field("Simulator configuration:").getText());
		dialog.close();
	}

	private static void assertError(String message, ExportANEDescriptor descriptor) {
		String actual = descriptor.validate().getMessage();
		// The actual message is passed as the failure text, so a mismatch shows which error
		// validate reported instead.
		assertTrue(descriptor.validate().matches(IStatus.ERROR) && actual.contains(message), actual);
	}

	@Test
	public void validateReportsTheFirstError() throws Exception {
		IProject project = aneProject("validated", null);
		// Each write below clears the error just asserted, so the next one in validate's order
		// becomes the first.
		assertError("No valid extension.xml", ready(project));
		write(project, "extension.xml", "<extension><id> </id></extension>");
		assertError("Missing extension ID", ready(project));
		write(project, "extension.xml", "<extension><id>x</id></extension>");
		assertError("No target platforms", ready(project));
		write(project, "extension.xml", EXTENSION);
		assertError("SWC is required", ready(project).setSWC(""));
		assertError("SWC does not exist", ready(project).setSWC(swc(project) + ".missing"));
		// The project folder exists but is a directory, reaching the check after existence.
		assertError("SWC is not a file", ready(project).setSWC(project.getLocation().toOSString()));
		assertError("AIR SDK location is required", ready(project).setAIRSDK(""));
		assertError("no bin/adt", ready(project).setAIRSDK(project.getLocation().toOSString()));
		// With both configurations cleared no platform has a library, which is reported before any
		// single platform.
		assertError("At least one platform library", ready(project).setDeviceConfiguration(null).setSimulatorConfiguration(null));
		// Only the device configuration remains, so QNX-x86 from EXTENSION lacks a library.
		assertError("platform QNX-x86", ready(project).setSimulatorConfiguration(null));
		// A name absent from the configurations file leaves QNX-ARM without a library.
		assertError("platform QNX-ARM", ready(project).setDeviceConfiguration("Removed"));
		assertTrue(ready(project).validate().isOK());
	}

	@Test
	public void librariesOfTheSameNameStayApart() throws Exception {
		IProject project = aneProject("sameName", EXTENSION);
		// Dropping Simulator.managedBuild makes both configurations default to lib plus project
		// name plus so, so both libraries are named libsameName.so and are told apart by content.
		write(project, CCorePlugin.CONFIGURATIONS_FILE, "configurations = Device, Simulator\nDevice.arch = arm\nSimulator.arch = x86\n");
		write(project, "Simulator/libsameName.so", "x86 library");
		ExportANEOperation operation = new ExportANEOperation(ready(project));
		operation.execute(new NullProgressMonitor());
		try (ZipFile zip = new ZipFile(operation.getANEFile().getLocation().toFile())) {
			assertEquals("arm library", new String(zip.getInputStream(zip.getEntry("QNX-ARM/libsameName.so")).readAllBytes()));
			assertEquals("x86 library", new String(zip.getInputStream(zip.getEntry("QNX-x86/libsameName.so")).readAllBytes()));
		}
	}

	@Test
	public void adtFailureCarriesTheToolsOutput() throws Exception {
		IProject project = aneProject("adtFails", EXTENSION);
		// A fake SDK whose bin/adt is a shell script that writes to stderr and exits with 2; it
		// needs a POSIX shell and the executable bit.
		Path adt = Files.createTempDirectory("sdk").resolve("bin/adt");
		Files.createDirectories(adt.getParent());
		Files.writeString(adt, "#!/bin/sh\necho 'adt: the SWC is damaged' >&2\nexit 2\n");
		adt.toFile().setExecutable(true);

		ExportANEOperation operation = new ExportANEOperation(ready(project).setAIRSDK(adt.getParent().getParent().toString()));
		CoreException e = assertThrows(CoreException.class, () -> operation.execute(new NullProgressMonitor()));
		assertTrue(e.getStatus().getMessage().contains("the SWC is damaged"), e.getStatus().getMessage());
		// A failed run must leave no ANE file behind.
		assertFalse(operation.getANEFile().exists());
	}

	@Test
	public void settingsAreKeptPerProject() throws Exception {
		IProject project = aneProject("settings", EXTENSION);
		// Container path and base name combine into out/renamed.ane, as assertSaved checks.
		ready(project).setContainerPath("out").setBaseName("renamed").setExtraPackagingOptions("-x").save();
		assertSaved(loaded(project));

		// a fresh catalogue reads them back from the store file
		Method getCatalogue = Class.forName(ExportANEDescriptor.class.getName() + "$Metadata").getDeclaredMethod("getCatalogue");
		getCatalogue.setAccessible(true);
		((ResourceMetadataCatalogue<?>) getCatalogue.invoke(null)).dispose();
		assertSaved(loaded(project));
	}

	private static void assertSaved(ExportANEDescriptor descriptor) {
		assertEquals("out/renamed.ane", descriptor.getOutputANEPath().toString());
		assertEquals(swc(descriptor.getProject()).toString(), descriptor.getSWC().toOSString());
		assertEquals(System.getProperty("airSDK"), descriptor.getAIRSDK().toOSString());
		assertEquals("Device", descriptor.getDeviceConfiguration());
		assertEquals("Simulator", descriptor.getSimulatorConfiguration());
		assertEquals("-x", descriptor.getExtraPackagingOptions());
	}
}
