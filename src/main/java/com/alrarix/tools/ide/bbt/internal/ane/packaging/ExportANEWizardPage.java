/*
 * Lays out the export page's fields and keeps them in step with an ExportANEDescriptor. Each
 * widget's listener writes its value straight into the descriptor. A project change on the
 * descriptor makes refresh reload every widget from it, and any property change reruns validate,
 * which turns the descriptor's status into the page's message and completeness. Widgets are built
 * first, then refreshed and validated once, so the page opens showing the descriptor's current
 * state.
 */
package com.alrarix.tools.ide.bbt.internal.ane.packaging;

import com.alrarix.tools.ide.bbt.internal.ane.ANEProjectNature;
import com.alrarix.tools.utils.StringUtil;

import java.util.function.Consumer;

import org.eclipse.cdt.core.CCorePlugin;
import org.eclipse.cdt.core.settings.model.ICConfigurationDescription;
import org.eclipse.cdt.core.settings.model.ICProjectDescription;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.jface.dialogs.IMessageProvider;
import org.eclipse.jface.wizard.WizardPage;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;

/**
 * The export's one page: a field for each setting of the descriptor. The page shows what
 * validate() reports, and is complete while that is no error.
 */
class ExportANEWizardPage extends WizardPage {

	private final ExportANEDescriptor descriptor;

	private Combo projectCombo, deviceCombo, simulatorCombo;
	private Text containerText, baseNameText, swcText, airSDKText, optionsText;
	private Button autoBuildButton;

	ExportANEWizardPage(ExportANEDescriptor descriptor) {
		super("exportANE"); //$NON-NLS-1$
		this.descriptor = descriptor;
		setTitle("AIR Native Extension");
		setDescription("Package an ANE project's extension.xml, SWC and platform libraries into an .ane file.");
	}

	@Override
	public void createControl(Composite parent) {
		Composite composite = new Composite(parent, SWT.NONE);
		composite.setLayout(new GridLayout(2, false));

		projectCombo = combo(composite, "Project:", name -> descriptor.setProject(
				ResourcesPlugin.getWorkspace().getRoot().getProject(name)));
		for (IProject next : ResourcesPlugin.getWorkspace().getRoot().getProjects()) {
			if (ANEProjectNature.hasNature(next)) {
				projectCombo.add(next.getName());
			}
		}
		containerText = text(composite, "Output folder:", descriptor::setContainerPath);
		baseNameText = text(composite, "Base name:", descriptor::setBaseName);
		swcText = text(composite, "SWC file:", descriptor::setSWC);
		airSDKText = text(composite, "AIR SDK folder:", descriptor::setAIRSDK);
		// A blank combo entry becomes null through preferNull, which means no configuration is
		// chosen for that platform.
		deviceCombo = combo(composite, "Device configuration:",
				name -> descriptor.setDeviceConfiguration(StringUtil.preferNull(name)));
		simulatorCombo = combo(composite, "Simulator configuration:",
				name -> descriptor.setSimulatorConfiguration(StringUtil.preferNull(name)));
		autoBuildButton = new Button(composite, SWT.CHECK);
		autoBuildButton.setText("Build the configurations before packaging");
		autoBuildButton.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 2, 1));
		autoBuildButton.addSelectionListener(SelectionListener.widgetSelectedAdapter(
				e -> descriptor.setAutoBuild(autoBuildButton.getSelection())));
		optionsText = text(composite, "Extra packaging options:", descriptor::setExtraPackagingOptions);

		// The text fields' modify listeners already exist, so refresh's setText calls pass each
		// shown value back to the descriptor's setters.
		refresh();
		// Only a project change reloads the widgets; the other changes come from the widgets
		// themselves and need only revalidation.
		descriptor.addPropertyChangeListener(ExportANEDescriptor.PROPERTY_PROJECT, e -> refresh());
		descriptor.addPropertyChangeListener(e -> validate());
		// Sets the first message and completeness, since no change event has fired yet.
		validate();
		setControl(composite);
	}

	private static Text text(Composite parent, String label, Consumer<String> setter) {
		new Label(parent, SWT.NONE).setText(label);
		Text text = new Text(parent, SWT.BORDER);
		text.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
		// Every keystroke passes the whole untrimmed text to the setter.
		text.addModifyListener(e -> setter.accept(text.getText()));
		return text;
	}

	/** A read-only combo; only the user's choice reaches the setter. */
	private static Combo combo(Composite parent, String label, Consumer<String> setter) {
		new Label(parent, SWT.NONE).setText(label);
		Combo combo = new Combo(parent, SWT.READ_ONLY);
		combo.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
		combo.addSelectionListener(SelectionListener.widgetSelectedAdapter(e -> setter.accept(combo.getText())));
		return combo;
	}

	private static String toText(Object value) {
		// A null value shows as empty, and a path shows in the platform's separator form.
		return (value == null) ? "" : (value instanceof IPath) ? ((IPath) value).toOSString() : value.toString(); //$NON-NLS-1$
	}

	/** Shows the selected project's settings; its configurations are offered for each platform. */
	private void refresh() {
		IProject project = descriptor.getProject();
		projectCombo.select(projectCombo.indexOf((project == null) ? "" : project.getName())); //$NON-NLS-1$
		containerText.setText(toText(descriptor.getContainerPath()));
		baseNameText.setText((project == null) ? "" : descriptor.getBaseName()); //$NON-NLS-1$
		swcText.setText(toText(descriptor.getSWC()));
		airSDKText.setText(toText(descriptor.getAIRSDK()));
		optionsText.setText(toText(descriptor.getExtraPackagingOptions()));
		// The check box is disabled when the project auto-builds anyway, but it still shows the
		// descriptor's own setting.
		autoBuildButton.setEnabled(!descriptor.isProjectAutoBuildEnabled());
		autoBuildButton.setSelection(descriptor.isAutoBuild());

		// Passing false asks CDT for a read-only description. A project without CDT data gives
		// null, which leaves the configuration combos with only their blank entry.
		ICProjectDescription projDesc = (project == null) ? null
				: CCorePlugin.getDefault().getProjectDescription(project, false);
		ExportANEDescriptor.ExtensionDescriptor ext = (project == null) ? null : descriptor.getExtensionDescriptor();
		for (Combo next : new Combo[] { deviceCombo, simulatorCombo }) {
			// Both combos start with an empty first item, so index 0 means no configuration;
			// setItems also drops the previous project's configurations.
			next.setItems(""); //$NON-NLS-1$
			if (projDesc != null) {
				for (ICConfigurationDescription config : projDesc.getConfigurations()) {
					next.add(config.getName());
				}
			}
		}
		// A saved configuration that no longer exists gives indexOf -1, which Math.max turns into
		// the blank item 0. The descriptor is not told, because select fires no selection event.
		deviceCombo.select(Math.max(0, deviceCombo.indexOf(toText(descriptor.getDeviceConfiguration()))));
		simulatorCombo.select(Math.max(0, simulatorCombo.indexOf(toText(descriptor.getSimulatorConfiguration()))));
		// With no project, ext is null and both combos are disabled.
		deviceCombo.setEnabled((ext != null) && ext.hasDevicePlatform());
		simulatorCombo.setEnabled((ext != null) && ext.hasSimulatorPlatform());
	}

	private void validate() {
		IStatus status = descriptor.validate();
		// ERROR and CANCEL, the two highest severities, block completion; INFO and WARNING do not.
		boolean error = status.getSeverity() >= IStatus.ERROR;
		setErrorMessage(error ? status.getMessage() : null);
		// A status that is neither OK nor an error shows as a warning, even at INFO severity. An
		// error clears any earlier warning.
		setMessage((error || status.isOK()) ? null : status.getMessage(), IMessageProvider.WARNING);
		setPageComplete(!error);
	}
}
