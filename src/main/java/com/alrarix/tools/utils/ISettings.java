package com.alrarix.tools.utils;

import java.io.IOException;
import java.io.Reader;
import java.io.Writer;

/** String-keyed settings. */
public interface ISettings {

	/** @return the value, or null when the key is absent */
	String get(String key);

	/** @return false when the key is absent */
	boolean getBoolean(String key);

	void put(String key, String value);

	void put(String key, boolean value);

	/** Settings that are read from and written to a character stream. */
	interface Persistent extends ISettings {

		void load(Reader reader) throws IOException;

		void save(Writer writer) throws IOException;
	}

	interface Factory<T extends ISettings> {

		T create(String name);
	}
}
