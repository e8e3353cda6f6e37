/*
 * Static helpers shared by the global AI help UI. They cover a feature-flag guard, layout and
 * styling for container composites, and title construction that appends the configured model name.
 * They also open the AI helper preferences page and log telemetry before doing so.
 */
package t3.eldanex.gui.chatGPT.context;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.pmw.tinylog.Logger;

import eldanex.gui.chatGPT.AiHelperUtils;
import app.utils.FeatureFlag;
import t3.utils.settings.ai.AiConfig;
import t3.utils.gui.ColorUtils;
import t3.utils.gui.panels.PreferencesDialogLauncher;
import t3.utils.gui.preferences.model.ConfiguredPreferenceDialog;
import t3.utils.gui.theming.Theme;
import t3.utils.swt.GridDataBuilder;
import t3.utils.swt.GridLayoutBuilder;
import t3.utils.swt.SwtUtils;
import t3.utils.logging.TelemetryReporter;

final class GlobalAiHelpSupport {
private GlobalAiHelpSupport() {
}

/**
 * Throws instead of returning a flag, so callers fail fast when the global AI helper flag is off.
 */
static void requireGlobalFlag() {
	if (!FeatureFlag.AI_HELPER_GLOBAL.isEnabled()) {
		throw new IllegalStateException("GlobalAiHelpComposite requires AI_HELPER_GLOBAL feature flag to be enabled.");
	}
}

static Composite createFillComposite(Composite parent) {
	Composite composite = new Composite(parent, SWT.NONE);
	composite.setLayout(GridLayoutBuilder.create().columns(1).spacing(0, 0).build());
	composite.setLayoutData(GridDataBuilder.create().grab(true, true).build());
	return composite;
}

static PromptTitle createPromptTitle(String baseTitle) {
	// Starts empty so that a failure reading the configuration still yields a title. PromptTitle
	// then shows only the base title, because an empty subtitle is omitted.
	String modelName = "";
	try {
		modelName = AiConfig.getInstance().getModelName();
	} catch (Exception e) {
		Logger.error(e);
	}
	return new PromptTitle(baseTitle, modelName);
}

static void openSettings(Shell currentShell) {
	// Telemetry is recorded before the dialog opens, tagged with the context type of
	// GlobalAiHelpComposite rather than the caller's class.
	TelemetryReporter.INSTANCE.logAiHelperSettingsOpened(
			AiHelperUtils.getContextType(GlobalAiHelpComposite.class));
	// The given shell goes through ShellResolver before it is used as the dialog parent.
	PreferencesDialogLauncher.openPreferences(ShellResolver.resolveShell(currentShell),
			ConfiguredPreferenceDialog.AIHELPER);
}

static void styleContainer(Composite container) {
	container.setLayout(
			GridLayoutBuilder.create().columns(1).margins(0, 0).spacing(0, 0).build());
	// The border is redrawn on every paint with the theme's smooth-border colour, and the system
	// gray is passed as the default.
	container.addPaintListener(paintEvent -> SwtUtils.drawBorder(paintEvent.gc, container,
			Theme.getColor("smooth-border", Display.getDefault().getSystemColor(SWT.COLOR_GRAY))));
	// Light gray (227, 227, 227) is passed as the default when the theme supplies no
	// primary-background colour.
	container.setBackground(
			Theme.getColor("primary-background", ColorUtils.getColor(227, 227, 227)));
	container.setLayoutData(
			GridDataBuilder.create().grab(true, true).build());
}

}
