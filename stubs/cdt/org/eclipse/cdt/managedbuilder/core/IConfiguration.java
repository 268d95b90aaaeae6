/* Stand-in for CDT's interface of the same name; see README. Only what this plug-in calls. */
package org.eclipse.cdt.managedbuilder.core;

import org.eclipse.core.resources.IResource;

public interface IConfiguration {

	String getName();

	IResource getOwner();

	boolean isManagedBuildOn();

	String getArtifactName();

	String getArtifactExtension();

	String getOutputPrefix(String outputExtension);

	IToolChain getToolChain();
}
