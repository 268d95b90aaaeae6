/*
 * Groups two new-project wizard templates, each a LegacyTemplateAdapter built with its own fixed
 * template ID string.
 */
package com.alrarix.tools.ide.bbt.internal.ane;

import com.alrarix.tools.bb.project.ui.LegacyTemplateAdapter;

public interface NewWizardAdapter {

	static class AirNativeEmpty extends LegacyTemplateAdapter {

		public AirNativeEmpty() {
			super("com.alrarix.tools.ide.bbt.ane.empty");
		}
	}

	static class AirNativeHelloWorld extends LegacyTemplateAdapter {
		
		public AirNativeHelloWorld() {
			super("com.alrarix.tools.ide.bbt.core.ane.helloWorld");
		}
	}

}
