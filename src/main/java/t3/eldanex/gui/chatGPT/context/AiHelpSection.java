/*
 * Wraps a popup-handle widget and an ActiveTabSync so that they stay in step. The widget's toggle
 * callback writes the paused flag into the sync state. The sync state's action callback refreshes
 * the selection panel and the widget. Both callbacks run the context's state-changed hook, and
 * refreshWidget copies the paused flag and the model's current tab back onto the widget.
 * buildContext combines the paused flag with the model's collections, locked tab and selected
 * items to produce the prompt text.
 */
package t3.eldanex.gui.chatGPT.context;

import java.util.List;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;

import t3.utils.swt.GridDataBuilder;
import t3.utils.swt.SwtUtils;

class AiHelpSection {

    private final AiHelpContext context;
    private final PopupHandle widget;
    private final ActiveTabSync state;
    private Runnable onChange;

    AiHelpSection(AiHelpContext context) {
        this.context = context;
        this.widget = createWidget(context.getParent());
        this.state = new ActiveTabSync(context.getContextModel(), context.getActiveTabSource(), this::onWidgetAction);
    }

    void setOnChange(Runnable onChange) {
        this.onChange = onChange;
    }

    PopupHandle getWidget() {
        return widget;
    }

    PopupHandle getPopupHandle() {
        return widget;
    }

    /** Hides what the widget shows over other controls. */
    void hide() {
        if (!SwtUtils.isDisposed(widget)) widget.hideTip();
    }

    boolean isOwnerActive() {
        return !SwtUtils.isDisposed(widget) && widget.isVisible();
    }

    void initialize() {
        // The sync state is set up first, so the following refresh reads its initial paused flag
        // and the model's current tab.
        state.initialize();
        refreshWidget();
    }

    void reset() {
        state.adoptCurrent();
    }

    void setLockEnabled(boolean enabled) {
        state.setSuspended(enabled);
    }

    void applyStateValue(Object value) {
        // Any value that is not a Boolean, null included, is read as false, so the lock is cleared
        // and the widget redrawn unlocked.
        boolean enabled = value instanceof Boolean b ? b : false;
        state.setPaused(enabled);
        refreshWidget();
    }

    boolean isLockEnabled() {
        return state.isPaused();
    }

    void refreshWidget() {
        // Once the widget is disposed, refreshes do nothing instead of touching it.
        if (SwtUtils.isDisposed(widget)) return;
        widget.setLocked(state.isPaused());
        widget.setCurrentTab(context.getContextModel().getCurrentTab());
    }

    String buildContext() {
        List<ContextItem> collections = context.getContextModel().getCollections();
        // An absent locked tab is passed to the prompt builder as null.
        ContextItem lockedTab = context.getContextModel().getLockedTab().orElse(null);
        List<ContextItem> selectedItems = context.getContextModel().getSelectedItems();
        return ContextLockPrompts.buildContextLockPrompt(
                state.isPaused(), lockedTab, collections, selectedItems);
    }

    private PopupHandle createWidget(Composite parent) {
        PopupHandle widget = new PopupHandle(parent, this::onWidgetToggle, context.getWidgetOptions());
        widget.setLayoutData(GridDataBuilder.builder()
                .align(SWT.FILL, SWT.CENTER)
                .indent(5, 0)
                .grab(true, false)
                .build());
        return widget;
    }

    private void onWidgetAction() {
        context.getSelectionPanel().refresh();
        context.getOnStateChanged().run();
        refreshWidget();
    }

    private void onWidgetToggle(boolean suspended) {
        state.setPaused(suspended);
        refreshWidget();
        // onChange is optional; without it the toggle still updates the state and notifies the
        // context.
        if (onChange != null) onChange.run();
        context.getOnStateChanged().run();
    }
}
