/*
 * Part of the CDT stand-in (no CDT class): one build configuration read from a project's
 * cdt-configurations.properties; see README. It serves as the configuration's description, its
 * managed-build configuration, toolchain and target platform at once.
 */
package org.eclipse.cdt.managedbuilder.core;

import java.util.Properties;

import org.eclipse.cdt.core.settings.model.ICConfigurationDescription;
import org.eclipse.core.resources.IResource;

public class StandInConfiguration implements ICConfigurationDescription, IConfiguration, IToolChain, ITargetPlatform {

	private final IResource owner;
	private final String name;
	private final Properties properties;

	public StandInConfiguration(IResource owner, String name, Properties properties) {
		this.owner = owner;
		this.name = name;
		this.properties = properties;
	}

	private String get(String key, String defaultValue) {
		return properties.getProperty(name + '.' + key, defaultValue).trim();
	}

	public String getName() {
		return name;
	}

	public IResource getOwner() {
		return owner;
	}

	public boolean isManagedBuildOn() {
		return Boolean.parseBoolean(get("managedBuild", "true")); //$NON-NLS-1$ //$NON-NLS-2$
	}

	public String getArtifactName() {
		return get("artifactName", "${ProjName}"); //$NON-NLS-1$ //$NON-NLS-2$
	}

	public String getArtifactExtension() {
		return get("artifactExtension", "so"); //$NON-NLS-1$ //$NON-NLS-2$
	}

	public String getOutputPrefix(String outputExtension) {
		return get("outputPrefix", "lib"); //$NON-NLS-1$ //$NON-NLS-2$
	}

	public IToolChain getToolChain() {
		return this;
	}

	public ITargetPlatform getTargetPlatform() {
		return this;
	}

	public String[] getArchList() {
		return new String[] { get("arch", "") }; //$NON-NLS-1$ //$NON-NLS-2$
	}
}
