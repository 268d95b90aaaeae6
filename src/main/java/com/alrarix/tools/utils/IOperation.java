package com.alrarix.tools.utils;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;

/** A unit of work that reports progress and fails with a status. */
public interface IOperation {

	void execute(IProgressMonitor monitor) throws CoreException;
}
