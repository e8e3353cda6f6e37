package app.eldanex.gui;

import java.util.UUID;

import org.eclipse.swt.widgets.Display;

import eldanex.gui.chatGPT.AiHelperMessage;
import t3.eldanex.gui.resources.ContentPanelController;
import t3.eldanex.gui.resources.HelpTarget;
import app.utils.FeatureFlag;
import t3.utils.swt.SwtUtils;
import t3.utils.logging.TelemetryReporter;

/// AI-helper wiring for [AppWindow].
///
/// The open and toggle methods return early when the
/// [FeatureFlag#AI_HELPER_GLOBAL] flag is off.
final class AiHelperGlobalActions {

   private AiHelperGlobalActions() {}

   /// Open the AI Helper with text from an "internal" source.
   static void openAiHelper(AppWindow appWindow, String text) {
      openAiHelperWithMessage(appWindow, new AiHelperMessage(text, "internal"));
   }

   /// Open the AI Helper with a message, on the UI thread, and log the
   /// message's source.
   static void openAiHelperWithMessage(AppWindow appWindow, AiHelperMessage message) {
      // The message is dropped, not queued, when the flag is off or the window is gone.
      if (!FeatureFlag.AI_HELPER_GLOBAL.isEnabled()) return;
      if (SwtUtils.isDisposed(AppWindow.getShell()) || appWindow.getLayoutManager() == null) return;
      // Panel work and telemetry run later on the UI thread; the caller returns before the message
      // is shown.
      SwtUtils.runLater(() -> {
         // The shell or layout manager may be disposed or cleared between scheduling and running,
         // so the guard is repeated here.
         if (SwtUtils.isDisposed(AppWindow.getShell()) || appWindow.getLayoutManager() == null) {
            return;
         }
         // A missing content panel does not stop the message from being logged and delivered.
         ContentPanelController contentPanel = appWindow.getLayoutManager().getAiHelperController();
         if (contentPanel != null) {
            contentPanel.showPanel();
         }
         TelemetryReporter.INSTANCE.logAiHelperGlobalOpened(message.getSource());
         appWindow.getListenerHub().notifyListeners(message);
      });
   }

   /// Toggle the AI Helper panel on the UI thread; runs directly when
   /// already on a UI thread.
   static void showAiHelperMessage(AppWindow appWindow, String text) {
      if (!FeatureFlag.AI_HELPER_GLOBAL.isEnabled()) return;
      if (SwtUtils.isDisposed(AppWindow.getShell()) || appWindow.getLayoutManager() == null) return;
      Runnable showPanel = () -> logAiHelperOpened(appWindow, text);
      // Display.getCurrent() is non-null only on a UI thread, so the panel is toggled
      // synchronously there instead of being rescheduled.
      if (Display.getCurrent() != null) {
         showPanel.run();
         return;
      }
      SwtUtils.runOnDisplay(AppWindow.getShell(), showPanel);
   }

   /// Toggles the panel and logs only when it went from hidden to shown.
   private static void logAiHelperOpened(AppWindow appWindow, String text) {
      // Repeated because the runnable may run after the shell was disposed.
      if (SwtUtils.isDisposed(AppWindow.getShell()) || appWindow.getLayoutManager() == null) return;
      ContentPanelController contentPanel = appWindow.getLayoutManager().getAiHelperController();
      if (contentPanel == null) return;
      // Read before toggling so only a hidden-to-shown change is logged; closing the panel logs
      // nothing.
      boolean wasOpen = contentPanel.isPanelShowing();
      contentPanel.togglePanel();
      if (!wasOpen && contentPanel.isPanelShowing()) {
         TelemetryReporter.INSTANCE.logAiHelperGlobalOpened(text);
      }
   }

   /// True when the AI Helper panel is currently shown.
   static boolean isAiHelperOpen(AppWindow appWindow) {
      // Reports closed whenever the flag is off, whatever the panel state.
      if (!FeatureFlag.AI_HELPER_GLOBAL.isEnabled()) return false;
      if (appWindow.getLayoutManager() == null) return false;
      ContentPanelController contentPanel = appWindow.getLayoutManager().getAiHelperController();
      return contentPanel != null && contentPanel.isPanelShowing();
   }

   /// Forward a documentId-based selection request to the current panel,
   /// if there is one.
   static void selectDocumentById(AppWindow appWindow, UUID docId) {
      // Unlike the open methods, this ignores the feature flag and shell state.
      if (appWindow.getLayoutManager() == null) return;
      HelpTarget helpTarget = appWindow.getLayoutManager().getAiHelperWindow();
      if (helpTarget == null) return;
      helpTarget.selectDocument(docId);
   }
}
