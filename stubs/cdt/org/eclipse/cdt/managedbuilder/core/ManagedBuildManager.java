/*
 * Stand-in for CDT's org.eclipse.cdt.managedbuilder.core.ManagedBuildManager; see README. Only what
 * this plug-in calls. It builds nothing: each configuration's binary is expected where its build
 * would have written it.
 */
package org.eclipse.cdt.managedbuilder.core;

import org.eclipse.cdt.core.settings.model.ICConfigurationDescription;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;

public class ManagedBuildManager {

	public static IConfiguration getConfigurationForDescription(ICConfigurationDescription cfgDes) {
		return (cfgDes instanceof IConfiguration) ? (IConfiguration) cfgDes : null;
	}

	public static void buildConfigurations(IConfiguration[] configs, IProgressMonitor monitor) throws CoreException {
		monitor.done();
	}
}
