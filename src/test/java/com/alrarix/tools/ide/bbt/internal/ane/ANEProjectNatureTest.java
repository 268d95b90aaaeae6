/*
 * Exercises ANEProjectNature's add, query and remove helpers on real workspace projects, which
 * openProject creates and opens under the names the tests give.
 */
package com.alrarix.tools.ide.bbt.internal.ane;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.junit.jupiter.api.Test;

public class ANEProjectNatureTest {

	private static IProject openProject(String name) throws CoreException {
		IProject project = ResourcesPlugin.getWorkspace().getRoot().getProject(name);
		project.create(null);
		project.open(null);
		return project;
	}

	@Test
	public void natureIsAddedOnceAndRemoved() throws CoreException {
		IProject project = openProject("natureAdded");
		ANEProjectNature.addNature(project);
		assertTrue(ANEProjectNature.hasNature(project));
		// getNature builds the nature object, and it must be linked to the project it was added
		// to.
		ANEProjectNature nature = assertInstanceOf(ANEProjectNature.class, project.getNature(ANEProjectNature.NATURE_ID));
		assertEquals(project, nature.getProject());

		// A second add must not duplicate the nature ID in the project description.
		ANEProjectNature.addNature(project);
		assertEquals(1, Arrays.stream(project.getDescription().getNatureIds())
				.filter(ANEProjectNature.NATURE_ID::equals).count());

		ANEProjectNature.removeNature(project);
		assertFalse(ANEProjectNature.hasNature(project));
	}

	@Test
	public void closedOrMissingProjectHasNoNature() throws CoreException {
		IProject project = openProject("natureClosed");
		ANEProjectNature.addNature(project);
		// A closed project, and one that does not exist, both report no nature instead of
		// throwing.
		project.close(null);
		assertFalse(ANEProjectNature.hasNature(project));
		assertFalse(ANEProjectNature.hasNature(ResourcesPlugin.getWorkspace().getRoot().getProject("missing")));
	}
}
