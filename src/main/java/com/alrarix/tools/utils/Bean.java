package com.alrarix.tools.utils;

import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;
import java.util.HashMap;
import java.util.Map;

/**
 * Holds named property values for a source object and tells listeners of each change, with the
 * source as the events' source. The properties that the constructor names start as null; others
 * come into being when first set.
 */
public class Bean {

	private final PropertyChangeSupport support;
	private final Map<String, Object> values = new HashMap<String, Object>();

	public Bean(Object source, String property, String otherProperty, String[] moreProperties) {
		support = new PropertyChangeSupport(source);
		values.put(property, null);
		values.put(otherProperty, null);
		for (String next : moreProperties) {
			values.put(next, null);
		}
	}

	public Object get(String property) {
		return values.get(property);
	}

	/** Fires a PropertyChangeEvent unless the value equals the one it replaces. */
	public void set(String property, Object value) {
		Object old = values.put(property, value);
		support.firePropertyChange(property, old, value);
	}

	public void addPropertyChangeListener(PropertyChangeListener listener) {
		support.addPropertyChangeListener(listener);
	}

	public void addPropertyChangeListener(String property, PropertyChangeListener listener) {
		support.addPropertyChangeListener(property, listener);
	}

	public void removePropertyChangeListener(PropertyChangeListener listener) {
		support.removePropertyChangeListener(listener);
	}

	public void removePropertyChangeListener(String property, PropertyChangeListener listener) {
		support.removePropertyChangeListener(property, listener);
	}
}
