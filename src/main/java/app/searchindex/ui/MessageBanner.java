package app.searchindex.ui;

import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;
import org.eclipse.swt.widgets.ToolBar;
import org.eclipse.swt.widgets.ToolItem;

import t3.utils.gui.panels.NotificationStyle;
import t3.utils.gui.icons.IconKey;
import t3.utils.gui.icons.IconRegistry;
import t3.utils.gui.icons.LightIconTheme;
import t3.utils.swt.GridDataBuilder;
import t3.utils.swt.GridLayoutBuilder;
import t3.utils.swt.SwtUtils;
import t3.utils.swt.ToolBarFinder;

/// A banner showing a message beside an icon, themed by a `NotificationStyle`.
///
/// The banner is collapsed out of the layout while no message is set and becomes
/// visible once `#setMessage` is called with a non-null argument. An embedded
/// close button lets the user dismiss it; the setter is the only way to reopen
/// it.
///
final class MessageBanner {

  private final Composite panel;
  private final Text messageText;


  MessageBanner(Composite parent, NotificationStyle style) {
    // Each banner owns a new panel; its GridData is what setMessage toggles exclude on.
    panel = new Composite(parent, SWT.NONE);
    panel.setLayout(GridLayoutBuilder.create()
                        .columns(3)
                        .margins(8, 8)
                        .spacing(8, 0)
                        .build());
    panel.setLayoutData(GridDataBuilder.fillDefaults()
                            .grab(true, false)
                            .build());
    panel.setBackground(style.getBackgroundColor());

    final var iconLabel = new Label(panel, SWT.NONE);
    iconLabel.setImage(IconRegistry.getImage(style.getIcon()));
    iconLabel.setBackground(style.getBackgroundColor());
    iconLabel.setLayoutData(GridDataBuilder.fillDefaults()
                                .align(SWT.BEGINNING, SWT.BEGINNING)
                                .build());

    messageText = new Text(panel, SWT.WRAP | SWT.READ_ONLY);
    messageText.setBackground(style.getBackgroundColor());
    messageText.setForeground(style.getTextColor());
    // The width hint keeps the wrapping text from asking for its full single-line width, so it
    // wraps inside the parent instead of widening it.
    messageText.setLayoutData(GridDataBuilder.fillDefaults()
                                  .grab(true, false)
                                  .hint(100, SWT.DEFAULT)
                                  .build());

    buildCloseButton(style);

    // Starts hidden and excluded, because the panel is visible when created and differs from the
    // hidden state.
    setMessage(null);
  }


  /// Sets or clears the message shown by the banner.
  ///
  /// @param message the message to display, or `null` to collapse the banner
  ///                entirely
  ///
  void setMessage(String message) {
    if (SwtUtils.isDisposed(panel)) {
      // The banner has been disposed, so there is nothing left to render.
      return;
    }

    // An empty string stands in for null because a Text does not take null.
    messageText.setText(message == null
                        ? ""
                        : message);

    final var showIt = (message != null);
    // Visibility and exclusion change together, so a shown banner is never excluded and a hidden
    // one never takes space.
    if (panel.getVisible() != showIt) {
      // `GridData#exclude` keeps a collapsed banner out of the layout
      // computation, so it occupies no space at all when hidden.
      panel.setVisible(showIt);
      ((GridData) panel.getLayoutData()).exclude = !showIt;
    }

    // Without a relayout of the parent, the space would not be given up or claimed until the next
    // layout.
    panel.getParent().layout(true, true);
  }


  private void buildCloseButton(NotificationStyle style) {
    final var toolBar = (ToolBar) ToolBarFinder.DEFAULT.createToolBar(panel);
    toolBar.setBackground(style.getBackgroundColor());
    toolBar.setLayoutData(GridDataBuilder.fillDefaults()
                              .align(SWT.END, SWT.BEGINNING)
                              .build());

    final var item = new ToolItem(toolBar, SWT.PUSH);
    item.setImage(new LightIconTheme().getImage(IconKey.ClosePanel));
    item.setToolTipText("Close");

    // Closing is the same as clearing the message; only a later setMessage brings the banner back.
    item.addListener(SWT.Selection, _ -> setMessage(null));
  }
}
