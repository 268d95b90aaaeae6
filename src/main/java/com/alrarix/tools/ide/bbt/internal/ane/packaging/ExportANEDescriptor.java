/*
 * Holds the settings for exporting a native extension package from a CDT project: the project, an
 * auto-build flag, output container and base name, device and simulator build configurations, SWC,
 * AIR SDK path and extra packaging options, all kept as named properties of a Bean that listeners
 * can observe. Setting a project attaches a per-project Metadata record from a shared catalogue,
 * which copies stored values into the bean and writes them back on save(). Metadata only reads or
 * writes while a settings factory is registered, because doLoad and doSave do nothing without one.
 * getExtensionDescriptor locates and parses the project's extension.xml and caches the result per
 * project. validate() checks the project, extension.xml, SWC, SDK and configurations in order, and
 * getPlatformLibraries maps platform names to built library files.
 */
package com.alrarix.tools.ide.bbt.internal.ane.packaging;

import com.google.common.base.Objects;
import com.google.common.base.Predicates;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.alrarix.tools.bbt.internal.core.packaging.ADTTool;
import com.alrarix.tools.ide.bbt.internal.ane.ANEPlugin;
import com.alrarix.tools.ide.bbt.internal.core.mbs.MBSUtil;
import com.alrarix.tools.ide.core.resources.ResourceMetadataCatalogue;
import com.alrarix.tools.utils.Bean;
import com.alrarix.tools.utils.DOMUtil;
import com.alrarix.tools.utils.ISettings;
import com.alrarix.tools.utils.StringUtil;
import com.alrarix.tools.utils.elements.Pair;

import java.beans.PropertyChangeListener;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.Reference;
import java.lang.ref.WeakReference;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.eclipse.cdt.core.CCorePlugin;
import org.eclipse.cdt.core.settings.model.ICConfigurationDescription;
import org.eclipse.cdt.core.settings.model.ICProjectDescription;
import org.eclipse.cdt.managedbuilder.core.IConfiguration;
import org.eclipse.cdt.managedbuilder.core.ManagedBuildManager;
import org.eclipse.core.resources.IContainer;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.IResourceVisitor;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Path;
import org.eclipse.core.runtime.Status;
import org.eclipse.osgi.util.NLS;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class ExportANEDescriptor {

	/**
	 * Each property name is the key used with the bean; the block comment under it gives the
	 * bean's value class and the type that getters cast to.
	 */
	public static final String
	/* PROPERTY
	 *   Beans:  Object.class
	 *   Type:   IProject
	 */
		PROPERTY_PROJECT = "project" //$NON-NLS-1$
		;

	public static final String
	/* PROPERTY
	 *   Beans:  Boolean.class
	 *   Type:   boolean
	 */
		PROPERTY_AUTO_BUILD = "autoBuild" //$NON-NLS-1$
		;

	public static final String
	/* PROPERTY
	 *   Beans:  IPath.class -> Path.EMPTY
	 *   Type:   IPath
	 */
		PROPERTY_CONTAINER_PATH = "containerPath" //$NON-NLS-1$
		;

	public static final String
	/* PROPERTY
	 *   Beans:  String.class
	 *   Type:   String
	 */
		PROPERTY_DEVICE_CONFIGURATION = "deviceConfiguration" //$NON-NLS-1$
		;

	public static final String
	/* PROPERTY
	 *   Beans:  String.class
	 *   Type:   String
	 */
		PROPERTY_SIMULATOR_CONFIGURATION = "simulatorConfiguration" //$NON-NLS-1$
		;

	public static final String
	/* PROPERTY
	 *   Beans:  String.class
	 *   Type:   String
	 */
		PROPERTY_BASE_NAME = "baseName" //$NON-NLS-1$
		;

	public static final String
	/* PROPERTY
	 *   Beans:  IPath.class -> Path.EMPTY
	 *   Type:   IPath
	 */
		PROPERTY_SWC = "sWC" //$NON-NLS-1$
		;

	public static final String
	/* PROPERTY
	 *   Beans:  IPath.class -> Path.EMPTY
	 *   Type:   IPath
	 */
		PROPERTY_AIR_SDK = "aIRSDK" //$NON-NLS-1$
		;

	public static final String
	/* PROPERTY
	 *   Beans:  String.class
	 *   Type:   String
	 */
		PROPERTY_EXTRA_PACKAGING_OPTIONS = "extraPackagingOptions" //$NON-NLS-1$
		;

	//-----------------------------------------------------------------------

	private static class Metadata extends ResourceMetadataCatalogue.ResourceMetadata {

		/**
		 * Shared catalogue, created lazily and guarded by the Metadata class lock;
		 * Catalogue.dispose nulls it so the next getCatalogue call builds a fresh one.
		 */
		private static Catalogue catalogue;
		/**
		 * Held weakly so this static field alone never keeps a factory reachable; once the factory
		 * is collected, getSettingsFactory drops the reference and loading and saving are skipped.
		 */
		private static Reference<ISettings.Factory<? extends ISettings.Persistent>> settingsFactory;

		/**
		 * Last settings object read or written, kept so that setBean can replay values loaded
		 * before any bean was attached.
		 */
		private ISettings.Persistent settings;
		/**
		 * Bean of the descriptor that most recently attached itself through setProject; load
		 * writes into it and store reads all values from it.
		 */
		private Bean bean;

		private static class Catalogue extends ResourceMetadataCatalogue<Metadata> {

			Catalogue() { super("exportANE"); }

			@Override
			protected Metadata createMetadata(IResource resource) { return new Metadata(); }

			// overriding to reset static catalogue
			@Override
			public void dispose() {
				// Clears the static under the same lock that getCatalogue uses, so a concurrent
				// getCatalogue either sees this catalogue or creates a new one.
				synchronized (Metadata.class) {
					catalogue = null;
				}
				super.dispose();
			}
		}

		/** Retrieves the singleton for this catalogue. */
		static ResourceMetadataCatalogue<Metadata> getCatalogue() {

			// Check and creation happen under the class lock so concurrent first calls share one
			// catalogue instance.
			synchronized (Metadata.class) {
				if (catalogue == null) {
					catalogue = new Catalogue();
				}
			}

			return catalogue;
		}

		static void setSettingsFactory(ISettings.Factory<? extends ISettings.Persistent> factory) {
			// Passing null unregisters the factory, which makes doLoad and doSave no-ops.
			settingsFactory = (factory == null) ? null : new WeakReference<>(factory);
		}

		private ISettings.Factory<? extends ISettings.Persistent> getSettingsFactory() {
			ISettings.Factory<? extends ISettings.Persistent> result = null;

			if (settingsFactory != null) {
				result = settingsFactory.get();
				// A collected factory leaves a stale reference; clearing it lets later calls skip
				// the dereference.
				if (result == null) {
					settingsFactory = null;
				}
			}

			return result;
		}

		@Override
		protected void doLoad(File store) throws IOException {
			ISettings.Factory<? extends ISettings.Persistent> factory = getSettingsFactory();
			// Without a factory nothing is read and any previously loaded settings stay in place.
			if (factory != null) {
				// it doesn't matter what the settings name is because we're going to load
				// it from the specific stream we need
				settings = factory.create("export-ANE"); //$NON-NLS-1$
				// The reader is closed in finally even when parsing or copying fails; load only
				// copies values when a bean is attached.
				FileReader reader = new FileReader(store);
				try {
					settings.load(reader);
					load(settings);
				} finally {
					reader.close();
				}
			}
		}

		void setBean(Bean bean) {
			this.bean = bean;
			// Covers metadata that was loaded before this bean was attached: the stored values are
			// copied in now.
			if (settings != null) {
				load(settings);
			}
		}

		private void load(ISettings settings) {

			if (bean != null) {
				// Stored keys are hyphenated names separate from the property names; path values
				// are rebuilt from their portable strings, e.g. a stored "out/ane" becomes the
				// Path "out/ane".
				bean.set(PROPERTY_AUTO_BUILD, settings.getBoolean("auto-build")); //$NON-NLS-1$

				String path = settings.get("container-path"); //$NON-NLS-1$
				// A null from settings sets the property to null, which replaces the Path.EMPTY
				// default set by the ExportANEDescriptor constructor.
				bean.set(PROPERTY_CONTAINER_PATH, (path == null) ? null : new Path(
						path));

				bean.set(PROPERTY_BASE_NAME, settings.get("base-name")); //$NON-NLS-1$

				bean.set(PROPERTY_DEVICE_CONFIGURATION, settings
						.get("device-config")); //$NON-NLS-1$

				bean.set(PROPERTY_SIMULATOR_CONFIGURATION, settings
						.get("simulator-config")); //$NON-NLS-1$

				path = settings.get("swc"); //$NON-NLS-1$
				bean.set(PROPERTY_SWC, (path == null) ? null : new Path(path));

				path = settings.get("air-sdk"); //$NON-NLS-1$
				bean.set(PROPERTY_AIR_SDK, (path == null) ? null : new Path(
						path));

				bean.set(
						PROPERTY_EXTRA_PACKAGING_OPTIONS,
						settings.get("extra-packaging-options")); //$NON-NLS-1$
			}
		}

		@Override
		public void doSave(File store) throws IOException {

			ISettings.Factory<? extends ISettings.Persistent> factory = getSettingsFactory();
			if (factory != null) {
				// it doesn't matter what the settings name is because we're going to store
				// it to the specific stream we need
				settings = factory.create("export-ANE"); //$NON-NLS-1$

				store(settings);

				// Creates the parent directory when it is missing, so the FileWriter can open the
				// store file.
				File parent = store.getParentFile();
				if (!parent.exists()) {
					parent.mkdirs();
				}

				// The writer is closed in finally even if writing fails.
				FileWriter writer = new FileWriter(store);
				try {
					settings.save(writer);
				} finally {
					writer.close();
				}
			}
		}

		private void store(ISettings settings) {

			// auto-build is always written; every other key is written only when its property is
			// non-null, so a null property is absent from the file and reads back as null.
			settings.put("auto-build", //$NON-NLS-1$
					(Boolean) bean.get(ExportANEDescriptor.PROPERTY_AUTO_BUILD));

			if (bean.get(ExportANEDescriptor.PROPERTY_CONTAINER_PATH) != null) {
				settings.put(
						"container-path", //$NON-NLS-1$
						((IPath) bean
								.get(ExportANEDescriptor.PROPERTY_CONTAINER_PATH))
								.toPortableString());
			}

			if (bean.get(ExportANEDescriptor.PROPERTY_BASE_NAME) != null) {
				settings.put(
						"base-name", //$NON-NLS-1$
						(String) bean.get(ExportANEDescriptor.PROPERTY_BASE_NAME));
			}

			if (bean.get(ExportANEDescriptor.PROPERTY_DEVICE_CONFIGURATION) != null) {
				settings.put(
						"device-config", //$NON-NLS-1$
						(String) bean
								.get(ExportANEDescriptor.PROPERTY_DEVICE_CONFIGURATION));
			}

			if (bean
					.get(ExportANEDescriptor.PROPERTY_SIMULATOR_CONFIGURATION) != null) {
				settings.put(
						"simulator-config", //$NON-NLS-1$
						(String) bean
								.get(ExportANEDescriptor.PROPERTY_SIMULATOR_CONFIGURATION));
			}

			if (bean.get(ExportANEDescriptor.PROPERTY_SWC) != null) {
				settings.put("swc", //$NON-NLS-1$
						((IPath) bean.get(ExportANEDescriptor.PROPERTY_SWC))
								.toPortableString());
			}

			if (bean.get(ExportANEDescriptor.PROPERTY_AIR_SDK) != null) {
				settings.put(
						"air-sdk", //$NON-NLS-1$
						((IPath) bean
								.get(ExportANEDescriptor.PROPERTY_AIR_SDK))
								.toPortableString());
			}

			if (bean
					.get(ExportANEDescriptor.PROPERTY_EXTRA_PACKAGING_OPTIONS) != null) {
				settings.put(
						"extra-packaging-options", //$NON-NLS-1$
						(String) bean
								.get(ExportANEDescriptor.PROPERTY_EXTRA_PACKAGING_OPTIONS));
			}
		}
	}

	//-----------------------------------------------------------------------

	private static final String
		EXTENSION_FILE_NAME = "extension.xml"
		;

	/**
	 * Platform names that extension.xml is expected to declare; they key the getPlatformLibraries
	 * map and are matched against parsed platform names in validate.
	 */
	private static final String
		EXT_PLATFORM_DEVICE = "QNX-ARM",
		EXT_PLATFORM_SIMULATOR = "QNX-x86"
		;		

	//-----------------------------------------------------------------------

	private final Bean
		bean = new Bean(this, PROPERTY_PROJECT, PROPERTY_AUTO_BUILD, new String[]{
			PROPERTY_CONTAINER_PATH,
			PROPERTY_BASE_NAME,
			PROPERTY_SWC,
			PROPERTY_AIR_SDK,
			PROPERTY_EXTRA_PACKAGING_OPTIONS
		})
		;

	/**
	 * Strong reference to the factory that Metadata holds only weakly, keeping it reachable while
	 * this descriptor is alive.
	 */
	private ISettings.Factory<? extends ISettings.Persistent>
		settingsFactory;

	/**
	 * Null until setProject receives a non-null project; save() does nothing while it is null.
	 */
	private Metadata
		metadata;

	/**
	 * Parsed extension.xml paired with the project it was read for, so that a project change
	 * invalidates the cache.
	 */
	private Pair<IProject, ExtensionDescriptor>
		extensionDescriptor;

	public ExportANEDescriptor() {

		// Defaults: auto-build on, and empty paths so that the container, SWC and SDK getters
		// return Path.EMPTY instead of null until values are loaded or set.
		bean.set(PROPERTY_AUTO_BUILD, true);
		bean.set(PROPERTY_CONTAINER_PATH, Path.EMPTY);
		bean.set(PROPERTY_SWC, Path.EMPTY);
		bean.set(PROPERTY_AIR_SDK, Path.EMPTY);
	}

	//-----------------------------------------------------------------------

	public IProject getProject() { return (IProject) bean.get(PROPERTY_PROJECT); }

	/** Gets the metadata catalogue for the project, thereby activating all of its
	 *  metadata attributes.
	 */
	public ExportANEDescriptor setProject(IProject newProject) {

		// Clearing the project detaches the metadata, so later save() calls write nothing.
		if (newProject == null) {
			metadata = null;
		} else {
			// One metadata record per project comes from the shared catalogue; setBean copies any
			// loaded settings into this bean before the project property itself is set.
			metadata = Metadata.getCatalogue().getMetadata(newProject);
			metadata.setBean(bean);
		}
		bean.set(PROPERTY_PROJECT, newProject);

		return this;
	}

	public boolean isAutoBuild() {
		// True only when workspace auto-build is off and the stored flag is on; e.g. with the
		// workspace auto-building, a stored true still yields false.
		return !isProjectAutoBuildEnabled() && (Boolean) bean.get(PROPERTY_AUTO_BUILD);
	}

	public ExportANEDescriptor setAutoBuild(boolean newAutoBuild) {
		bean.set(PROPERTY_AUTO_BUILD, newAutoBuild);
		return this;
	}

	/** predicate returns a value indicating whether project-wide auto build is turned on
	 */
	public boolean isProjectAutoBuildEnabled() {

		IProject project = getProject();

		// Without a project this is false, so isAutoBuild falls back to the stored flag.
		return (project != null) && project.getWorkspace().isAutoBuilding();
	}

	public IPath getContainerPath() {
		return (IPath) bean.get(PROPERTY_CONTAINER_PATH);
	}

	public ExportANEDescriptor setContainerPath(IPath newContainerPath) {
		bean.set(PROPERTY_CONTAINER_PATH, newContainerPath);
		return this;
	}

	/**
	 * Blank text maps to Path.EMPTY, which getContainer treats as the project root.
	 */
	public ExportANEDescriptor setContainerPath(String path) {
		return setContainerPath(
				StringUtil.isBlank(path)
						? Path.EMPTY
						: new Path(path))
				;
	}

	/** helper method finds container resource corresponding to configured location
	 */
	public IContainer getContainer() {

		// Requires a project; an empty path means the project itself, otherwise a folder at that
		// project-relative path.
		return getContainerPath().isEmpty()
				? getProject()
				: getProject().getFolder(getContainerPath());
	}

	public String getBaseName() {

		// A null stored name means the base name follows the project's current name.
		String result = (String) bean.get(PROPERTY_BASE_NAME);

		return (result != null)
				? result
				: getProject().getName();
	}

	public ExportANEDescriptor setBaseName(String newBaseName) {

		// A name equal to the project name is stored as null so it keeps following the project;
		// e.g. project "foo" with setBaseName("foo") stores null and getBaseName() still returns
		// "foo".
		String projectName = (getProject() == null)
				? null
				: getProject().getName();

		bean.set(
				PROPERTY_BASE_NAME,
				Objects.equal(projectName, newBaseName)
						? null
						: StringUtil.preferNull(newBaseName));

		return this;
	}

	public IPath getOutputANEPath() {

		// E.g. container "out" and base name "myext" give "out/myext.ane"; with Path.EMPTY as
		// container the result is "myext.ane".
		return getContainerPath()
				.append(getBaseName())
				.addFileExtension("ane") //$NON-NLS-1$
			;
	}

	public String getDeviceConfiguration() {
		return (String) bean.get(PROPERTY_DEVICE_CONFIGURATION);
	}

	public ExportANEDescriptor setDeviceConfiguration(
			String newDeviceConfiguration) {
		bean.set(PROPERTY_DEVICE_CONFIGURATION, newDeviceConfiguration);
		return this;
	}

	public String getSimulatorConfiguration() {
		return (String) bean.get(PROPERTY_SIMULATOR_CONFIGURATION);
	}

	public ExportANEDescriptor setSimulatorConfiguration(
			String newSimulatorConfiguration) {
		bean.set(PROPERTY_SIMULATOR_CONFIGURATION, newSimulatorConfiguration);
		return this;
	}

	public IPath getSWC() { return (IPath) bean.get(PROPERTY_SWC); }

	public ExportANEDescriptor setSWC(IPath newSWC) {
		bean.set(PROPERTY_SWC, newSWC);
		return this;
	}

	/**
	 * Blank text maps to Path.EMPTY, which validate rejects as a missing SWC.
	 */
	public ExportANEDescriptor setSWC(String path) {
		return setSWC(
				StringUtil.isBlank(path)
						? Path.EMPTY
						: new Path(path))
				;
	}

	public IPath getAIRSDK() { return (IPath) bean.get(PROPERTY_AIR_SDK); }

	public ExportANEDescriptor setAIRSDK(IPath newAIRSDK) {
		bean.set(PROPERTY_AIR_SDK, newAIRSDK);
		return this;
	}

	/**
	 * Blank text maps to Path.EMPTY, which validate rejects as a missing SDK location.
	 */
	public ExportANEDescriptor setAIRSDK(String path) {
		return setAIRSDK(
				StringUtil.isBlank(path)
						? Path.EMPTY
						: new Path(path))
				;
	}

	public String getExtraPackagingOptions() {
		return (String) bean.get(PROPERTY_EXTRA_PACKAGING_OPTIONS);
	}

	public ExportANEDescriptor setExtraPackagingOptions(
			String newExtraPackagingOptions) {
		bean.set(PROPERTY_EXTRA_PACKAGING_OPTIONS, newExtraPackagingOptions);
		return this;
	}

	/**
	 * Keys are the platform names QNX-ARM and QNX-x86, matching the names declared in
	 * extension.xml. A platform whose configuration name is blank, or whose configuration has no
	 * library (it is gone, or has no output folder), is left out.
	 */
	public Map<String, File> getPlatformLibraries() {
		Map<String, File> result;

		// Insertion-ordered, so the device entry precedes the simulator entry, and
		// ImmutableMap.copyOf keeps that order.
		Map<String, File> builder = Maps.newLinkedHashMap();

		// The false argument asks CDT for a read-only project description; it is only read here.
		ICProjectDescription projDesc = CCorePlugin.getDefault()
				.getProjectDescription(getProject(), false);

		String configName;

		configName = getDeviceConfiguration();
		if (StringUtil.isNonBlank(configName)) {
			builder.put(EXT_PLATFORM_DEVICE, getLibrary(projDesc, configName));
		}

		configName = getSimulatorConfiguration();
		if (StringUtil.isNonBlank(configName)) {
			builder.put(EXT_PLATFORM_SIMULATOR, getLibrary(projDesc, configName));
		}

		// Platforms whose library did not resolve are dropped; e.g. a device configuration that
		// resolves and a blank simulator configuration give a one-entry map keyed QNX-ARM.
		result = ImmutableMap.copyOf(Maps.filterValues(builder, Predicates.notNull()));

		return result;
	}

	/** Helper method obtains the location of the library configured for a given
	 *  build configuration.
	 */
	private File getLibrary(ICProjectDescription projDesc, String configName) {

		File result = null;

		// Each lookup (configuration by name, managed configuration, output directory) may fail,
		// and any failure leaves the result null.
		ICConfigurationDescription cconfig = projDesc.getConfigurationByName(configName);
		if (cconfig != null) {

			IConfiguration config = ManagedBuildManager.getConfigurationForDescription(cconfig);
			if (config != null) {
				IPath outputPath = MBSUtil.getBuildOutputDir(config);

				if (!outputPath.isEmpty()) {

					// Managed builds use the resolved artifact name; otherwise the name is
					// composed, e.g. project "foo" with CPU key k gives "libfoo-k.so" in the
					// output directory.
					if (config.isManagedBuildOn()) {
						result = outputPath
							.append(MBSUtil.getResolvedOutputBinaryName(config))
							.toFile();

					} else {
						// build the library name from the project name and CPU
						String
							projName = projDesc.getProject().getName(),
							cpu = MBSUtil.getCPU(config).cpu().key();

						result =
							outputPath.
							append(String.format("lib%s-%s.so", projName, cpu)). //$NON-NLS-1$
							toFile();
					}
				}
			}
		}

		return result;
	}

	public void setSettingsFactory(
			ISettings.Factory<? extends ISettings.Persistent> settingsFactory) {
		// Also registered with Metadata's static weak reference; this field is what keeps it from
		// being collected.
		this.settingsFactory = settingsFactory;
		Metadata.setSettingsFactory(this.settingsFactory);
	}

	/** helper method looks for ane extension.xml descriptor, caching it for later use
	 *
	 * @return a descriptor (which may not exist) for the selected project
	 */
	public ExtensionDescriptor getExtensionDescriptor() {

		ExtensionDescriptor result;

		// The cached descriptor is reused only for the same project, while its file still exists
		// and is in sync with the file system; otherwise extension.xml is searched for and parsed
		// again.
		if ((extensionDescriptor != null) && extensionDescriptor.getFirst().equals(getProject())
				&& (extensionDescriptor.getSecond() != null)
				&& extensionDescriptor.getSecond().exists() 
				&& extensionDescriptor.getSecond().getExtensionXML().isSynchronized(IResource.DEPTH_ZERO)) {

			result = extensionDescriptor.getSecond();

		} else {

			IFile extensionXML = findExtensionXML();
			// An unfound file gives a descriptor with a null file whose exists() is false, so the
			// next call searches again instead of reusing it.
			result = new ExtensionDescriptor(extensionXML);

			if (result.exists()) {
				// parse fills and returns this same instance, or null when parsing fails; a cached
				// null also fails the reuse test and triggers a fresh search next time.
				result = result.parse(extensionXML);
			}

			extensionDescriptor = Pair.of(getProject(), result);
		}

		return result;
	}

	/** helper method looks in the project for the first extension.xml file
	 */
	private IFile findExtensionXML() {

		IFile result = null;

		if (getProject() != null) {

			// The project root is tried first; sync refreshes a stale handle and yields null if
			// the refresh fails.
			result = sync(getProject().getFile(EXTENSION_FILE_NAME));
			if ((result == null) || !result.exists()) {
				// it's not just sitting around at the project root; find it
				final IFile[] found = new IFile[1];

				try {
					getProject().accept(new IResourceVisitor() {

						@Override
						public boolean visit(IResource resource) throws CoreException {
							switch (resource.getType()) {
							case IResource.FILE:
								if (resource.getName().equals(EXTENSION_FILE_NAME)) {
									found[0] = (IFile) resource;
								}
								break;
							}

							// Returning false once a match is recorded stops the visitor from
							// descending into further containers.
							return (found[0] == null);
						}
					});
				} catch (CoreException e) {
					// A failed traversal is logged and whatever was found before the failure is
					// used, possibly null.
					ANEPlugin.log(e.getStatus());
				}

				result = found[0]; // may still be null
			}
		}

		// Also syncs a file found by the traversal; a root file synced above is already in sync
		// and is not refreshed again.
		return sync(result);
	}

	private IFile sync(IFile file) {

		IFile result = file;

		if (result != null) {
			// Refreshes only when out of sync; a failed refresh is logged and treated as no file
			// at all.
			if (!result.isSynchronized(IResource.DEPTH_ZERO)) {
				try {
					result.refreshLocal(IResource.DEPTH_ZERO, null);
				} catch (CoreException e) {
					result = null;
					ANEPlugin.log(e.getStatus());
				}
			}
		}

		return result;
	}

	public IStatus validate() {

		// Checks run in a fixed order, and each later stage runs only while the severity is below
		// ERROR, so the first error found is returned; a non-error status from ADTTool lets the
		// remaining checks run and is returned if none fails.
		IStatus result = Status.OK_STATUS;

		if (getProject() == null) {
			result = ANEPlugin.status(IStatus.ERROR, "No ANE project is selected.", null);
		}

		if (result.getSeverity() < IStatus.ERROR) {
			// look for extension.xml file
			ExtensionDescriptor ext = getExtensionDescriptor();
			// A null descriptor means parsing failed and is reported the same way as a missing
			// file.
			if (ext == null || !ext.exists()) {
				result = ANEPlugin.status(IStatus.ERROR, "No valid extension.xml file found in selected project.", null);
			} else {
				// is it at least plausible?
				if (StringUtil.isBlank(ext.getID())) {
					result = ANEPlugin.status(IStatus.ERROR, "Missing extension ID in extension.xml file.", null);
				} else if (ext.getPlatforms().isEmpty()) {
					result = ANEPlugin.status(IStatus.ERROR, "No target platforms listed in extension.xml file.", null);
				}
			}
		}

		if (result.getSeverity() < IStatus.ERROR) {

			IPath swc = getSWC();
			if ((swc == null) || swc.isEmpty()) {
				result = ANEPlugin.status(IStatus.ERROR, "An extension SWC is required.", null);
			} else {
				// verify that it exists and we can read it
				File file = swc.toFile();
				if (!file.exists()) {
					result = ANEPlugin.status(IStatus.ERROR, "The extension SWC does not exist.", null);
				} else if (!file.isFile()) {
					result = ANEPlugin.status(IStatus.ERROR, "The extension SWC is not a file.", null);
				} else if (!file.canRead()) {
					result = ANEPlugin.status(IStatus.ERROR, "The extension SWC cannot be read.  Insufficient permission?", null);
				}
			}
		}

		if (result.getSeverity() < IStatus.ERROR) {

			IPath airSDK = getAIRSDK();
			if ( (airSDK == null) || airSDK.isEmpty() ) {
				result = ANEPlugin.status(IStatus.ERROR, "The AIR SDK location is required.", null);
			} else {
				ADTTool tool = new ADTTool(airSDK);
				// The status from ADTTool becomes the result even when it is OK or only a warning.
				result = tool.validate();
			}
		}

		if (result.getSeverity() < IStatus.ERROR) {

			if (StringUtil.isBlank(getDeviceConfiguration()) && StringUtil.isBlank(getSimulatorConfiguration())) {
				result = ANEPlugin.status(IStatus.ERROR, "At least one platform library must be exported.", null);
			}
		}

		if (result.getSeverity() < IStatus.ERROR) {

			ExtensionDescriptor ext = getExtensionDescriptor();
			Map<String, File> libraries = getPlatformLibraries();

			// Every platform declared in extension.xml needs a resolved library; e.g. declaring
			// QNX-ARM and QNX-x86 with only a device configuration set fails on QNX-x86, while
			// libraries for undeclared platforms are not rejected.
			EXT_PLATFORMS_LOOP: for (ExtensionDescriptor.Platform nextPlatform : ext.getPlatforms()) {
				if (!libraries.containsKey(nextPlatform.getName())) {
					result = ANEPlugin.status(IStatus.ERROR, NLS.bind("No configuration selected for platform {0} declared in the extension.xml.",
								nextPlatform.getName()), null);
					break EXT_PLATFORMS_LOOP;
				}
			}
		}

		return result;
	}

	// Persistence
	public void save() {

		// Without a project there is no metadata record and nothing is persisted.
		if (metadata != null) {
			metadata.save();
		}
	}

	//-----------------------------------------------------------------------
	// Observability

	public void addPropertyChangeListener(PropertyChangeListener listener) {
		// Listeners are held by the bean, which stores every property this class exposes.
		bean.addPropertyChangeListener(listener);
	}

	public void addPropertyChangeListener(String propertyName, PropertyChangeListener listener) {
		bean.addPropertyChangeListener(propertyName, listener);
	}

	public void removePropertyChangeListener(PropertyChangeListener listener) {
		bean.removePropertyChangeListener(listener);
	}

	public void removePropertyChangeListener(String propertyName, PropertyChangeListener listener) {
		bean.removePropertyChangeListener(propertyName, listener);
	}

	//-----------------------------------------------------------------------

	/** Models parts of an ANE extension.xml descriptor that are of interest to the
	 *  exporter.
	 *
	 */
	public class ExtensionDescriptor {

		/**
		 * Null when no extension.xml was found, in which case exists() is false.
		 */
		private final IFile extensionXML;

		private String id, version;
		/**
		 * Filled while parsing, one entry per platform element, and exposed only as an
		 * unmodifiable view.
		 */
		private List<Platform> platforms = Lists.newArrayListWithExpectedSize(2);

		ExtensionDescriptor(IFile extensionXML) { this.extensionXML = extensionXML; }

		public IFile getExtensionXML() { return extensionXML; }

		public boolean exists() { return (extensionXML != null) && extensionXML.exists(); }

		public String getID() { return id; }

		public String getVersion() { return version; }

		public List<Platform> getPlatforms() { return Collections.unmodifiableList(platforms); }

		public boolean hasDevicePlatform() { return hasPlatform(EXT_PLATFORM_DEVICE); }

		public boolean hasSimulatorPlatform() { return hasPlatform(EXT_PLATFORM_SIMULATOR); }

		private boolean hasPlatform(String name) {
			boolean result = false;

			for (Platform next : platforms) {
				// Calling equals on the requested name tolerates platforms whose name attribute
				// was missing.
				if (name.equals(next.getName())) {
					result = true;
					break;
				}
			}

			return result;
		}

		ExtensionDescriptor parse(IFile file) {
			ExtensionDescriptor result = null;

			// External general and parameter entities, external DTD loading, XInclude and entity
			// expansion are all turned off before the builder is created, so only the file's own
			// content is parsed.
			DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
			InputStream input = null;
			try {
				// do not resolve external entities or DTDs
				dbf.setFeature("http://xml.org/sax/features/external-general-entities", false); //$NON-NLS-1$
				dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false); //$NON-NLS-1$
				dbf.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false); //$NON-NLS-1$
				dbf.setXIncludeAware(false);
				dbf.setExpandEntityReferences(false);

				// The stream from getContents is closed in finally; an error while closing is
				// ignored.
				input = file.getContents();
				DocumentBuilder builder = dbf.newDocumentBuilder();
				Document doc = builder.parse(input);
				result = parse(doc);
			} catch (Exception e) {
				// Any failure, including a parser that rejects one of the features above, is
				// reported and yields null instead of an exception.
				ANEPlugin.error("Failed to parse extension.xml.", e);
			} finally {
				if (input != null) {
					try {
						input.close();
					} catch (IOException e) { /* shouldn't fail */ }
				}
			}

			return result;
		}

		private ExtensionDescriptor parse(Document doc) {

			// The root extension element is handed to DOMUtil.switchParser with this descriptor;
			// the same instance is returned, so parsing fills the descriptor it was called on.
			DOMUtil.switchParser(this).apply(
					DOMUtil.getFirstChildElement(doc, "extension")); //$NON-NLS-1$

			return this;
		}

		boolean caseExtension(Element extension) { return true; }

		void caseId(Element id) {
			// Surrounding whitespace is trimmed, so an ID made only of whitespace becomes empty
			// and validate reports it as missing.
			this.id = id.getTextContent().trim();
		}

		void caseVersion(Element version) {
			this.version = version.getTextContent().trim();
		}

		boolean casePlatforms(Element platforms) { return true; }

		void casePlatform(Element platform) {

			// Each platform element adds a new Platform without merging, so a name declared twice
			// appears twice in the list.
			Platform desc = new Platform();
			DOMUtil.switchParser(desc).apply(platform);

			this.platforms.add(desc);
		}

		//-------------------------------------------------------------------

		public class Platform {
			
			private String name;

			public String getName() { return name; }

			void casePlatform(Element platform) {

				// The platform's name comes from its name attribute; hasPlatform and validate
				// compare it with QNX-ARM and QNX-x86.
				name = StringUtil.safeTrim(DOMUtil.getAttrValue(platform, "name")); //$NON-NLS-1$
			}
		}
	}
}
