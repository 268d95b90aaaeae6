/*
 * Keeps the started bundle in a static field between start and stop, and uses it to write status
 * entries to the bundle log. Every logging helper builds its entry through status and reaches the
 * log through getInstance, so the helpers only work while the bundle is started.
 */
package com.alrarix.tools.ide.bbt.internal.ane;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.MultiStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.ui.plugin.AbstractUIPlugin;
import org.osgi.framework.BundleContext;

public class ANEPlugin extends AbstractUIPlugin {

	public static final String PLUGIN_ID = "com.alrarix.tools.ide.bbt.ane";

	private static ANEPlugin plugin;

	@Override
	public void start(BundleContext context) throws Exception {
		super.start(context);
		plugin = this;
	}

	@Override
	public void stop(BundleContext context) throws Exception {
		plugin = null;
		super.stop(context);
	}

	public static ANEPlugin getInstance() {
		return plugin;
	}

	/**
	 * A CoreException keeps its own status as a child. With matching severity that status is the
	 * only child under the message; otherwise a new status of the requested severity sits beside
	 * it. For example, ERROR over a WARNING cause yields the children ERROR and WARNING.
	 */
	public static IStatus status(int severity, String message, Throwable t) {
		IStatus status;
		if (t instanceof CoreException) {
			IStatus nested = ((CoreException) t).getStatus();
			if (nested.getSeverity() == severity) {
				status = new MultiStatus(PLUGIN_ID, -1, new IStatus[] { nested }, message, t);
			} else {
				IStatus parent = new Status(severity, PLUGIN_ID, -1, message, t);
				status = new MultiStatus(PLUGIN_ID, -1, new IStatus[] { parent, nested }, message, null);
			}
		} else {
			status = new Status(severity, PLUGIN_ID, -1, message, t);
		}
		return status;
	}

	public static void log(IStatus status) {
		getInstance().getLog().log(status);
	}

	public static void log(int severity, String message, Throwable t) {
		getInstance().getLog().log(status(severity, message, t));
	}

	public static void error(String message, Throwable t) {
		getInstance().getLog().log(status(IStatus.ERROR, message, t));
	}

	public static void warning(String message, Throwable t) {
		getInstance().getLog().log(status(IStatus.WARNING, message, t));
	}

}
