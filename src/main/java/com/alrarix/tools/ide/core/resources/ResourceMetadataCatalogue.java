package com.alrarix.tools.ide.core.resources;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.eclipse.core.resources.IResource;
import org.eclipse.core.runtime.ILog;

/**
 * Keeps one metadata object per resource. Each is stored in a file of its own, under the
 * catalogue's name in the workspace's data area for the resource's project.
 */
public abstract class ResourceMetadataCatalogue<T extends ResourceMetadataCatalogue.ResourceMetadata> {

	private final String name;
	private final Map<IResource, T> metadata = new HashMap<IResource, T>();

	protected ResourceMetadataCatalogue(String name) {
		this.name = name;
	}

	protected abstract T createMetadata(IResource resource);

	/**
	 * Creates the resource's metadata on first request, and loads it then when its store file
	 * exists. A failed load is logged, and the metadata is kept as created.
	 */
	public synchronized T getMetadata(IResource resource) {
		T result = metadata.get(resource);
		if (result == null) {
			result = createMetadata(resource);
			File store = resource.getProject().getWorkingLocation(name)
					.append(resource.getProjectRelativePath()).append("metadata.xml").toFile(); //$NON-NLS-1$
			((ResourceMetadata) result).store = store;
			if (store.exists()) {
				try {
					result.doLoad(store);
				} catch (IOException e) {
					log("Failed to load " + store, e); //$NON-NLS-1$
				}
			}
			metadata.put(resource, result);
		}
		return result;
	}

	/** Forgets all metadata; what was saved stays in the store files. */
	public synchronized void dispose() {
		metadata.clear();
	}

	private static void log(String message, Throwable t) {
		ILog.of(ResourceMetadataCatalogue.class).error(message, t);
	}

	public abstract static class ResourceMetadata {

		private File store;

		protected abstract void doLoad(File store) throws IOException;

		protected abstract void doSave(File store) throws IOException;

		/** Writes the metadata to its store file; a failure is logged. */
		public void save() {
			try {
				doSave(store);
			} catch (IOException e) {
				log("Failed to save " + store, e); //$NON-NLS-1$
			}
		}
	}
}
