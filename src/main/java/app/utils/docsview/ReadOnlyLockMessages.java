package app.utils.docsview;

import java.util.Optional;

import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.widgets.Shell;

import t3.utils.gui.connection.MessageDialogs;

/**
 * Helper class for contents of the read-only lock status and notices in the Docs panel
 */
final class ReadOnlyLockMessages {

  static final NoticeMessage readOnlyByDefaultNotice = new NoticeMessage(
      "This connection is set to read-only by default but read-only has been manually disabled.\n\n"
          + "Any change, update, or deletion will be applied to the database.",
      "Read_only_lock"
  );

  static final NoticeMessage piiMaskingNotice = new NoticeMessage(
      "This connection is read-only while sensitive data protection is on.\n\n"
          + "Any change, update, or deletion will not be available.",
      "Read_only_lock_pii_masking"
  );

  static final NoticeMessage idExcludedNotice = new NoticeMessage(
      "This collection is set to read-only by default as document id is projected out.\n\n"
          + "Any change, update, or deletion will not be available.",
      "Read_only_lock_id_excluded"
  );

  private ReadOnlyLockMessages() {
  }

  /**
   * Text for the lock button representing the current read-only status
   */
  static String lockStatusText(boolean isReadOnly,
      boolean hasPiiMasking) {
    // A PII masking lock outranks the manual lock, so its text is shown whatever isReadOnly says.
    if (hasPiiMasking) {
      // read-only for PII masking takes precedence
      return "Read-only while sensitive data protection is on";
    }
    return isReadOnly
        ? "LOCKED, click to unset read-only status"
        : "UNLOCKED, click to set read-only status";
  }

  /**
   * Masking is checked before an excluded id, so at most one notice is chosen; an empty result
   * means nothing is shown.
   */
  static Optional<NoticeMessage> selectNotice(boolean hasPiiMasking,
      boolean isIdExcluded) {
    if (hasPiiMasking) {
      return Optional.of(piiMaskingNotice);
    }
    if (isIdExcluded) {
      return Optional.of(idExcludedNotice);
    }
    return Optional.empty();
  }

  /**
   * Shows the notice matching the situation, if there is one.
   *
   * @return {@code true} if the notice was displayed
   */
  static boolean showNoticeIfNeeded(Shell shell,
      boolean hasPiiMasking,
      boolean isIdExcluded) {
    // Returns true only when a notice was actually shown.
    Optional<NoticeMessage> oInfo = selectNotice(hasPiiMasking, isIdExcluded);
    oInfo.ifPresent(msg -> showNotice(shell, msg));
    return oInfo.isPresent();
  }

  static void showNotice(Shell shell, NoticeMessage info) {
    // The notice key is passed with the dialog, and OK is the only button and the default.
    MessageDialogs.showChoiceWithLabel(shell, "Attention", info.getMessage(), MessageDialog.INFORMATION,
        info.getKey(), new String[]{IDialogConstants.OK_LABEL}, 0, -1);
  }
}
