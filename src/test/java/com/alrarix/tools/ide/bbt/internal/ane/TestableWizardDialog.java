package com.alrarix.tools.ide.bbt.internal.ane;

import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.wizard.IWizard;
import org.eclipse.jface.wizard.WizardDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.ui.PlatformUI;

/** Opens without blocking; a test types into the page, found through the shell, and presses Finish. */
public class TestableWizardDialog extends WizardDialog {

	public TestableWizardDialog(IWizard wizard) {
		super(PlatformUI.getWorkbench().getActiveWorkbenchWindow().getShell(), wizard);
		setBlockOnOpen(false);
	}

	public boolean isFinishEnabled() {
		return getButton(IDialogConstants.FINISH_ID).isEnabled();
	}

	/** As the user clicking Finish: runs performFinish and closes the dialog if it returned true. */
	public void pressFinish() {
		finishPressed();
	}

	/** The control that follows the label with this text (mnemonics aside). */
	@SuppressWarnings("unchecked")
	public <T extends Control> T field(String label) {
		return (T) find(getShell(), label);
	}

	/** As the user choosing an item of the combo that follows the label. */
	public void choose(String label, String item) {
		Combo combo = field(label);
		combo.select(combo.indexOf(item));
		combo.notifyListeners(SWT.Selection, new Event());
	}

	private static Control find(Composite parent, String label) {
		Control[] children = parent.getChildren();
		for (int i = 0; i < children.length; i++) {
			if ((children[i] instanceof Label) && label.equals(((Label) children[i]).getText().replace("&", ""))) {
				return children[i + 1];
			}
			if (children[i] instanceof Composite) {
				Control found = find((Composite) children[i], label);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}
}
