/*
 * Builds and runs the AIR SDK's adt command to package a native extension. validate checks the SDK
 * folder and bin/adt. packageANE assembles the arguments, starts adt with its merged output going
 * to adt.log in the work folder, and polls it so that cancellation can stop it. It then turns the
 * exit code and the log into an SDKToolResult.
 */
package com.alrarix.tools.bbt.internal.core.packaging;

import com.alrarix.tools.bbt.core.sdk.SDKToolResult;
import com.alrarix.tools.ide.bbt.internal.ane.ANEPlugin;

import java.io.File;
import java.io.IOException;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;

/** Runs the AIR SDK's packager, bin/adt. */
public class ADTTool {

	private final IPath airSDK;

	public ADTTool(IPath airSDK) {
		this.airSDK = airSDK;
	}

	private File getExecutable() {
		return airSDK.append("bin").append("adt").toFile(); //$NON-NLS-1$ //$NON-NLS-2$
	}

	public IStatus validate() {
		IStatus result = Status.OK_STATUS;
		// The folder is checked first, so a missing SDK is reported as such rather than as a
		// missing executable.
		if (!airSDK.toFile().isDirectory()) {
			result = ANEPlugin.status(IStatus.ERROR, "The AIR SDK folder does not exist.", null);
		} else if (!getExecutable().isFile()) {
			result = ANEPlugin.status(IStatus.ERROR, "The AIR SDK folder holds no bin/adt.", null);
		}
		return result;
	}

	/**
	 * Runs adt -package -target ane in workDir, with library.swf given relative to workDir and each
	 * platform's library relative to its own folder, and waits for it unless the monitor is cancelled.
	 */
	public SDKToolResult packageANE(File outputFile, File extensionXML, File swc, File librarySWF,
			Map<String, File> platformLibraries, File workDir, IProgressMonitor monitor) {
		List<String> command = new ArrayList<String>();
		command.add(getExecutable().getAbsolutePath());
		command.add("-package"); //$NON-NLS-1$
		command.add("-target"); //$NON-NLS-1$
		command.add("ane"); //$NON-NLS-1$
		command.add(outputFile.getAbsolutePath());
		command.add(extensionXML.getAbsolutePath());
		command.add("-swc"); //$NON-NLS-1$
		command.add(swc.getAbsolutePath());
		// Each platform repeats library.swf alongside its own library. Each -C names the folder
		// that the following relative path is taken from: for example, workDir /w and library
		// /w/bin/library.swf give -C /w bin/library.swf.
		for (Map.Entry<String, File> next : platformLibraries.entrySet()) {
			command.add("-platform"); //$NON-NLS-1$
			command.add(next.getKey());
			command.add("-C"); //$NON-NLS-1$
			command.add(workDir.getAbsolutePath());
			command.add(workDir.toPath().relativize(librarySWF.toPath()).toString());
			command.add("-C"); //$NON-NLS-1$
			command.add(next.getValue().getParent());
			command.add(next.getValue().getName());
		}

		File log = new File(workDir, "adt.log"); //$NON-NLS-1$
		IStatus status;
		try {
			Process process = new ProcessBuilder(command).directory(workDir)
					.redirectErrorStream(true).redirectOutput(log).start();
			// Polling every 100 ms lets a cancel stop adt, in which case the log is never read.
			while (!process.waitFor(100, TimeUnit.MILLISECONDS)) {
				if (monitor.isCanceled()) {
					process.destroy();
					return new SDKToolResult(Status.CANCEL_STATUS);
				}
			}
			// The log is read only after adt has exited, so it holds all of its output; the
			// default charset is assumed.
			String output = Files.readString(log.toPath(), Charset.defaultCharset());
			status = (process.exitValue() == 0) ? Status.OK_STATUS
					: ANEPlugin.status(IStatus.ERROR, "adt failed with exit code " + process.exitValue() + ":\n" + output, null); //$NON-NLS-1$
		} catch (IOException e) {
			status = ANEPlugin.status(IStatus.ERROR, "Failed to run " + command.get(0), e);
		} catch (InterruptedException e) {
			// Catching this exception means waitFor cleared the interrupt flag, so it is set again
			// for callers.
			Thread.currentThread().interrupt();
			status = Status.CANCEL_STATUS;
		}
		return new SDKToolResult(status);
	}
}
