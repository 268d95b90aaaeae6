/*
 * Stand-in for CDT's org.eclipse.cdt.core.CCorePlugin (CDT is served by no package registry
 * reached here); see README. Only what this plug-in calls. A project's build configurations are
 * read from its file cdt-configurations.properties, the stand-in's own format, which the README
 * describes; a project without that file has no description, as a project without the C nature
 * has none in CDT.
 */
package org.eclipse.cdt.core;

import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.Reader;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import org.eclipse.cdt.core.settings.model.ICConfigurationDescription;
import org.eclipse.cdt.core.settings.model.ICProjectDescription;
import org.eclipse.cdt.managedbuilder.core.StandInConfiguration;
import org.eclipse.core.resources.IProject;

public class CCorePlugin {

	public static final String CONFIGURATIONS_FILE = "cdt-configurations.properties"; //$NON-NLS-1$

	private static final CCorePlugin plugin = new CCorePlugin();

	public static CCorePlugin getDefault() {
		return plugin;
	}

	/** Reads the project's configurations file anew; null when the project has none or it cannot be read. */
	public ICProjectDescription getProjectDescription(final IProject project, boolean write) {
		File file = project.getFile(CONFIGURATIONS_FILE).getLocation().toFile();
		if (!file.isFile()) {
			return null;
		}
		Properties properties = new Properties();
		try (Reader reader = new FileReader(file)) {
			properties.load(reader);
		} catch (IOException e) {
			return null;
		}
		final List<ICConfigurationDescription> configurations = new ArrayList<ICConfigurationDescription>();
		for (String name : properties.getProperty("configurations", "").split(",")) { //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
			if (!name.trim().isEmpty()) {
				configurations.add(new StandInConfiguration(project, name.trim(), properties));
			}
		}
		return new ICProjectDescription() {

			public ICConfigurationDescription[] getConfigurations() {
				return configurations.toArray(new ICConfigurationDescription[configurations.size()]);
			}

			public ICConfigurationDescription getConfigurationByName(String name) {
				for (ICConfigurationDescription next : configurations) {
					if (next.getName().equals(name)) {
						return next;
					}
				}
				return null;
			}

			public IProject getProject() {
				return project;
			}
		};
	}
}
