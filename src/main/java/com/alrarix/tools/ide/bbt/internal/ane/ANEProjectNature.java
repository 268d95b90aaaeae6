/*
 * Declares a project nature that needs no configure or deconfigure work, plus static helpers that
 * test, add and remove it in a project's description. Add and remove copy the nature ID array into
 * a list, edit the list, and write the description back only when it changed.
 */
package com.alrarix.tools.ide.bbt.internal.ane;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IProjectDescription;
import org.eclipse.core.resources.IProjectNature;
import org.eclipse.core.runtime.CoreException;

/**
 * Manipulates ANE project nature
 */
public class ANEProjectNature implements IProjectNature {

	public static final String NATURE_ID = "com.alrarix.tools.ide.bbt.core.anenature";
	
	private IProject project;
	
	public void configure() throws CoreException {
		// no configuration is required
	}

	public void deconfigure() throws CoreException {
		// no cleanup is required		
	}

	public IProject getProject() {
		return project;
	}

	public void setProject(IProject project) {
		this.project = project;
	}

	public static boolean hasNature(IProject project) {
		boolean result = false;
		try {
			// Short-circuiting means hasNature is only asked of projects that exist and are open.
			// A CoreException is logged and reported as false.
			result = project.exists() && project.isOpen() && project.hasNature(NATURE_ID);
		} catch (CoreException e) {
			ANEPlugin.error("Failed to test nature for project " + project.getName(), e);
		}
		return result;
	}
	
	public static void addNature(IProject project) throws CoreException {
		IProjectDescription desc = project.getDescription();
		// The IDs are copied into an ArrayList because the list from Arrays.asList is fixed-size
		// and would reject add.
		List<String> natureIDs = new ArrayList<String>(Arrays.asList(desc.getNatureIds()));
		if (!natureIDs.contains(NATURE_ID)) {
			natureIDs.add(NATURE_ID);
			desc.setNatureIds(natureIDs.toArray(new String[natureIDs.size()]));
			project.setDescription(desc, null);
		}
	}

	public static void removeNature(IProject project) throws CoreException {
		IProjectDescription desc = project.getDescription();
		List<String> natureIDs = new ArrayList<String>(Arrays.asList(desc.getNatureIds()));
		// remove returns false when the ID is absent, which skips writing the description.
		if (natureIDs.remove(NATURE_ID)) {
			desc.setNatureIds(natureIDs.toArray(new String[natureIDs.size()]));
			project.setDescription(desc, null);
		}
	}
}
