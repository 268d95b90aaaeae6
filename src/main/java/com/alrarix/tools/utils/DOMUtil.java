package com.alrarix.tools.utils;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

public final class DOMUtil {

	private DOMUtil() {
	}

	/**
	 * Element names are compared without any prefix. A parser that is not namespace-aware gives
	 * no local names, so the node name is used.
	 */
	private static String nameOf(Node node) {
		String name = node.getNodeName();
		return name.substring(name.indexOf(':') + 1);
	}

	/** @return the first child element of parent with the given name, or null */
	public static Element getFirstChildElement(Node parent, String name) {
		for (Node next = parent.getFirstChild(); next != null; next = next.getNextSibling()) {
			if ((next.getNodeType() == Node.ELEMENT_NODE) && nameOf(next).equals(name)) {
				return (Element) next;
			}
		}
		return null;
	}

	/** @return the attribute's value, or null when the element has no such attribute */
	public static String getAttrValue(Element element, String name) {
		return element.hasAttribute(name) ? element.getAttribute(name) : null;
	}

	/** A parser that hands each element to the target's case method for that element's name. */
	public static SwitchParser switchParser(Object target) {
		return new SwitchParser(target);
	}

	public static final class SwitchParser {

		private final Object target;

		private SwitchParser(Object target) {
			this.target = target;
		}

		/**
		 * Calls the target's method case&lt;Name&gt;(Element) for an element named "name", and
		 * descends into the element's children when that method returns true. An element for
		 * which the target has no case method is passed over, with its children.
		 */
		public void apply(Element element) {
			String name = nameOf(element);
			Method method = findCase("case" + Character.toUpperCase(name.charAt(0)) + name.substring(1)); //$NON-NLS-1$
			if (method != null) {
				Object result;
				try {
					method.setAccessible(true);
					result = method.invoke(target, element);
				} catch (IllegalAccessException e) {
					throw new IllegalStateException(e);
				} catch (InvocationTargetException e) {
					throw new IllegalStateException(e.getCause());
				}
				if (Boolean.TRUE.equals(result)) {
					for (Node next = element.getFirstChild(); next != null; next = next.getNextSibling()) {
						if (next.getNodeType() == Node.ELEMENT_NODE) {
							apply((Element) next);
						}
					}
				}
			}
		}

		private Method findCase(String methodName) {
			for (Class<?> type = target.getClass(); type != null; type = type.getSuperclass()) {
				try {
					return type.getDeclaredMethod(methodName, Element.class);
				} catch (NoSuchMethodException e) {
					// look in the superclass
				}
			}
			return null;
		}
	}
}
