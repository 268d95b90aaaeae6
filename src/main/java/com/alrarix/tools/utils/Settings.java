package com.alrarix.tools.utils;

import org.eclipse.jface.dialogs.DialogSettings;

/** Persistent settings kept as JFace dialog settings, whose XML form is what load and save read and write. */
public class Settings extends DialogSettings implements ISettings.Persistent {

	public static final ISettings.Factory<Settings> FACTORY = Settings::new;

	public Settings(String name) {
		super(name);
	}
}
