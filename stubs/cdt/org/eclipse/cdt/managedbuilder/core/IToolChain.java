/* Stand-in for CDT's interface of the same name; see README. Only what this plug-in calls. */
package org.eclipse.cdt.managedbuilder.core;

public interface IToolChain {

	ITargetPlatform getTargetPlatform();
}
