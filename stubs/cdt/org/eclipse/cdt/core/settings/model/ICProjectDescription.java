/* Stand-in for CDT's interface of the same name; see README. Only what this plug-in calls. */
package org.eclipse.cdt.core.settings.model;

import org.eclipse.core.resources.IProject;

public interface ICProjectDescription {

	ICConfigurationDescription[] getConfigurations();

	ICConfigurationDescription getConfigurationByName(String name);

	IProject getProject();
}
