package com.alrarix.tools.bbt.core.sdk;

import org.eclipse.core.runtime.IStatus;

/** The outcome of one run of an SDK tool. */
public class SDKToolResult {

	private final IStatus status;

	public SDKToolResult(IStatus status) {
		this.status = status;
	}

	/** OK when the tool succeeded; otherwise the status carries the tool's output. */
	public IStatus getStatus() {
		return status;
	}
}
