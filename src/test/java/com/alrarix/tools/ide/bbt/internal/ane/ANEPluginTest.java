/*
 * Checks ANEPlugin's logging and status helpers against a running platform. One test listens on
 * the platform log while ANEPlugin.error runs. The other builds statuses from a CoreException and
 * from a plain exception and inspects their shape.
 */
package com.alrarix.tools.ide.bbt.internal.ane;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.ILogListener;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Platform;
import org.eclipse.core.runtime.Status;
import org.junit.jupiter.api.Test;

public class ANEPluginTest {

	@Test
	public void startedPluginLogsToThePlatformLog() {
		assertNotNull(ANEPlugin.getInstance());
		List<IStatus> logged = new ArrayList<IStatus>();
		// Filtering by plugin ID keeps entries that other plugins log meanwhile out of the count.
		ILogListener listener = (status, plugin) -> {
			if (ANEPlugin.PLUGIN_ID.equals(status.getPlugin())) {
				logged.add(status);
			}
		};
		Platform.addLogListener(listener);
		try {
			ANEPlugin.error("export failed", null);
		} finally {
			// The listener is removed in finally, so a failure cannot leave it attached for later
			// tests.
			Platform.removeLogListener(listener);
		}
		assertEquals(1, logged.size());
		assertEquals(IStatus.ERROR, logged.get(0).getSeverity());
		assertEquals("export failed", logged.get(0).getMessage());
	}

	@Test
	public void statusNestsACoreExceptionsStatus() {
		IStatus nested = new Status(IStatus.ERROR, "other", "inner");
		CoreException e = new CoreException(nested);

		// When the severity matches the nested status, the outer multi-status holds only the
		// nested status as its child.
		IStatus same = ANEPlugin.status(IStatus.ERROR, "outer", e);
		assertTrue(same.isMultiStatus());
		assertEquals("outer", same.getMessage());
		assertArrayEquals(new IStatus[] { nested }, same.getChildren());

		// When the severity differs, the outer message and exception come first as a child of
		// their own, followed by the nested status.
		IStatus other = ANEPlugin.status(IStatus.WARNING, "outer", e);
		IStatus[] children = other.getChildren();
		assertEquals(2, children.length);
		assertEquals(IStatus.WARNING, children[0].getSeverity());
		assertEquals("outer", children[0].getMessage());
		assertSame(e, children[0].getException());
		assertSame(nested, children[1]);

		// An exception other than CoreException gives a single plain status that carries it.
		IOException io = new IOException();
		IStatus plain = ANEPlugin.status(IStatus.WARNING, "plain", io);
		assertFalse(plain.isMultiStatus());
		assertEquals(IStatus.WARNING, plain.getSeverity());
		assertSame(io, plain.getException());
	}
}
