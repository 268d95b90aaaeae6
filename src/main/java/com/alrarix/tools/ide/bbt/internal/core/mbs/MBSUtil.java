package com.alrarix.tools.ide.bbt.internal.core.mbs;

import org.eclipse.cdt.core.settings.model.ICConfigurationDescription;
import org.eclipse.cdt.managedbuilder.core.IConfiguration;
import org.eclipse.cdt.managedbuilder.core.ManagedBuildManager;
import org.eclipse.core.runtime.IPath;

/** What the packaging reads of a CDT managed-build configuration. */
public final class MBSUtil {

	private MBSUtil() {
	}

	/** A CPU, by the key of the toolchain's target architecture, such as arm or x86. */
	public record CPU(String key) {
	}

	/** The CPU that a configuration builds for. */
	public record Target(CPU cpu) {
	}

	/** True for a configuration that the project's own makefiles build: managed build is off. */
	public static boolean isRecursiveMake(ICConfigurationDescription cfgDescription) {
		IConfiguration config = ManagedBuildManager.getConfigurationForDescription(cfgDescription);
		return (config != null) && !config.isManagedBuildOn();
	}

	/** The folder that the configuration's build writes its binary to: one named after the configuration, in the project. */
	public static IPath getBuildOutputDir(IConfiguration config) {
		return config.getOwner().getProject().getLocation().append(config.getName());
	}

	/** The binary's file name as the build writes it: prefix, artifact name with ${ProjName} resolved, extension. */
	public static String getResolvedOutputBinaryName(IConfiguration config) {
		String extension = config.getArtifactExtension();
		String name = config.getOutputPrefix(extension)
				+ config.getArtifactName().replace("${ProjName}", config.getOwner().getProject().getName()); //$NON-NLS-1$
		return extension.isEmpty() ? name : name + '.' + extension;
	}

	/** The configuration's target CPU: the first architecture of its toolchain's target platform. */
	public static Target getCPU(IConfiguration config) {
		return new Target(new CPU(config.getToolChain().getTargetPlatform().getArchList()[0]));
	}
}
