/*
 * Sets a shell's menu and toolbar state to match its active tab. dispatchAction first lets the
 * window's own handler claim the tab type. It then tests the tab against a fixed order of editor
 * types and falls back to a default option set. Most apply methods build a ToggleOptions, pass it
 * to the shell's menu bar through updateMenuState and then call refreshShell. refreshShell enables
 * every root-panel feature on the shell's first activation before it activates the panel.
 */
package app.eldanex.gui;

import java.util.function.UnaryOperator;

import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Widget;

import t3.utils.export.wizard.TransferEditor;
import t3.eldanex.gui.querybuilder.ActivatableWidget;
import t3.eldanex.gui.intellishell.script.UnitsView;
import t3.eldanex.gui.query.AggregationEditor;
import t3.history.gui.HistoryTab;
import t3.utils.export.wizard.ExportPanel;
import t3.utils.swt.SwtUtils;
import t3.utils.swt.tabs.TabFolderManager;
import t3.utils.policy.AdminPolicy;

public final class WindowOpener
{
  private WindowOpener()
  {
  }

  /**
   * Returns without change when the tab folder is null or disposed, or when its shell is disposed.
   */
  public static void dispatchAction(final AppWindow a, final TabFolderManager e)
  {
    if(AppWindow.isNullOrDisposed(e))
    {
      return;
    }

    final var si = e.getShell();
    if(SwtUtils.isDisposed(si))
    {
      return;
    }

    final var tabClass = a.getActiveTabType(e);
    // A true result means the window handled this tab type itself, so no menu state is applied
    // here.
    final boolean runHandler = a.runHandler(tabClass);
    if(runHandler)
    {
      return;
    }

    if(dispatchByType(a, e, si))
    {
      return;
    }

    // Reached only when neither the handler nor a known tab type matched; it enables option 03
    // alone.
    applyDefaultSettings(a, si);
  }

  /**
   * Checks tab types in a fixed order and applies the first match; it returns true when a branch
   * handled the tab, so dispatchAction stops.
   */
  private static boolean dispatchByType(
    final AppWindow a,
    final TabFolderManager t,
    final Shell shell
  )
  {
    // Aggregation editors are activated directly, without changing the menu state.
    final var stat = a.getTabOf(t, AggregationEditor.class);
    if(stat!=null)
    {
      stat.activate();
      return true;
    }

    // An open export dialog gets the edit settings before the ExportPanel tab check is made.
    if(a.hasExportDialog(t))
    {
      applyEditSettings(a, shell);
      return true;
    }

    final var pipe = a.getTabOf(t, ExportPanel.class);
    if(pipe!=null)
    {
      applyExportSettings(a, shell, pipe);
      return true;
    }

    final var we = a.getTabOf(t, ActivatableWidget.class);
    if(we!=null)
    {
      we.activate();
      return true;
    }
    // The remaining types are checked in dispatchByTypeMore, which returns false when none match.
    return dispatchByTypeMore(a, t, shell);
  }

  private static boolean dispatchByTypeMore(
    final AppWindow a,
    final TabFolderManager t,
    final Shell shell
  )
  {
    final var jsw = a.getTabOf(t, ActivatableWidget.class);
    if(jsw!=null)
    {
      jsw.activate();
      return true;
    }

    final var u = a.getTabOf(t, UnitsView.class);
    if(u!=null)
    {
      applyStateSettings(a, shell, u);
      return true;
    }
    final var cpytab = a.getTabOf(t, TransferEditor.class);
    if(cpytab!=null || a.getTabOf(t, TransferEditor.class)!=null)
    {
      applyAboutSettings(a, shell);
      return true;
    }

    // History tabs bypass the menu-state update: the panel is activated directly, and tab
    // navigation and view-mode items are disabled.
    final var op = a.getTabOf(t, HistoryTab.class);
    if(op!=null)
    {
      a.getPanelManager().activate(shell, true);
      a.getRootPanel().getToolbarState()
        .setTabNavigationEnabledWithoutSplit(false);
      a.getRootPanel().getToolbarState()
        .setViewModeItemsEnabled(false);
      return true;
    }
    return false;
  }

  private static void applyDefaultSettings(final AppWindow a, final Shell shell)
  {
    final var path = new ToggleOptions().enableOption03();
    applySettings(a, shell, path);
  }

  /**
   * Turns on every root-panel feature; refreshShell and resetShell call it on a shell's first
   * activation.
   */
  public static void enableAllFlags(final AppWindow a)
  {
    a.getRootPanel().setCollectionTabEnabled(true);
    a.getRootPanel().setIntelliShellEnabled(true);
    a.getRootPanel().setSqlEnabled(true);
    a.getRootPanel().setTasksEnabled(true);
    a.getRootPanel().setAggregationEnabled(true);
    a.getRootPanel().setMapReduceEnabled(true);
  }

  /** Brings the shell's menus and toolbar in line with its active tab, as after a tab was opened there. */
  public static void show(final AppWindow a, final Shell shell)
  {
    dispatchAction(a, TabFolderManager.forShell(shell));
  }

  /** Activates the shell's panel, as after a tab was opened or brought forward in it. */
  public static void activate(final AppWindow a, final Shell shell)
  {
    refreshShell(a, shell);
  }

  private static void refreshShell(final AppWindow a, final Shell shell)
  {
    // All root-panel features are switched on only at a shell's first activation; later
    // activations leave them untouched here.
    if(a.getPanelManager().isFirstActivation(shell))
    {
      enableAllFlags(a);
    }

    // Activation runs on every call, after any first-time flags are set.
    a.getPanelManager().activate(shell, true);
  }

  /**
   * Applies the options to the shell's menu bar and then runs refreshShell, so first-activation
   * flags and panel activation follow every settings change.
   */
  private static void applySettings(
    final AppWindow a,
    final Shell shell,
    final ToggleOptions path
  )
  {
    a.getPanel(shell).updateMenuState(path);
    refreshShell(a, shell);
  }

  public static void applyFullSettings(final AppWindow a, final Shell shell)
  {
    // Option 17 is set only when AdminPolicy does not disable the AI helper; the read, toggle and
    // flag sets follow the same rule.
    final var menuState = new ToggleOptions().enableOption01()
      .enableOption02()
      .enableOption03()
      .enableOption05()
      .enableOption06()
      .setOption17(!AdminPolicy.isAiHelperDisabled())
      .enableOption07()
      .enableOption08()
      .enableOption10();
    applySettings(a, shell, menuState);
  }

  public static void applyReadSettings(final AppWindow a, final Shell shell)
  {
    final var path = new ToggleOptions().enableOption01()
      .enableOption02()
      .enableOption03()
      .enableOption06()
      .setOption17(!AdminPolicy.isAiHelperDisabled())
      .enableOption07()
      .enableOption08();
    applySettings(a, shell, path);
  }

  /**
   * The edit, page, help and about settings all use options 03 and 12.
   */
  public static void applyEditSettings(final AppWindow a, final Shell shell)
  {
    final var path = new ToggleOptions().enableOption03()
      .enableOption12();
    applySettings(a, shell, path);
  }

  public static void applyExportSettings(
    final AppWindow a,
    final Shell shell,
    final ExportPanel pipe
  )
  {
    // When the export panel is ready the menu gets options 03, 12 and 13; otherwise it gets only
    // 03 and 12.
    runWhenReady(pipe, a, shell, new ConditionalOptions(
      pipe::isReady,
      (UnaryOperator<ToggleOptions>)ToggleOptions::enableOption13
    ));
  }

  // Applies the menu state for the widget, adjusted by the rule when its condition holds
  private static void runWhenReady(
    final Widget w,
    final AppWindow a,
    final Shell shell,
    final ConditionalOptions f
  )
  {
    // The condition is evaluated inside the runnable, at the moment SwtUtils.execIfAlive runs it.
    SwtUtils.execIfAlive(w, (Runnable)() -> {
        final ShellMenuBar menuPanel = a.getPanel(shell);
        ToggleOptions flagSettings = new ToggleOptions().enableOption03()
          .enableOption12();
        // When the shell has no menu bar, nothing is applied and the panel is not activated
        // either.
        if(menuPanel==null)
        {
          return;
        }

        if(f.condition().getAsBoolean())
        {
          flagSettings = f.modifier().apply(flagSettings);
        }

        menuPanel.updateMenuState(flagSettings);
        refreshShell(a, shell);
      });
  }

  public static void applyToggleSettings(
    final AppWindow a,
    final Shell shell,
    final boolean toggle,
    final boolean j
  )
  {
    final ShellMenuBar menuPanel = a.getPanel(shell);
    // Unlike applyFlagSettings, a missing menu bar here also skips refreshShell.
    if(menuPanel==null)
    {
      return;
    }

    menuPanel.updateMenuState(buildToggleSettings(toggle, j));

    refreshShell(a, shell);
  }

  /**
   * The base set is 03, 10 and 09 plus the policy-dependent 17; for example, toggle true and j
   * false adds 08, giving 03, 10, 09 and 08.
   */
  static ToggleOptions buildToggleSettings(final boolean toggle, final boolean j)
  {
    var flagSettings = new ToggleOptions().enableOption03()
      .enableOption10()
      .enableOption09()
      .setOption17(!AdminPolicy.isAiHelperDisabled());
    if(toggle)
    {
      flagSettings = flagSettings.enableOption08();
    }

    if(j)
    {
      flagSettings = flagSettings.enableOption15();
    }
    return flagSettings;
  }

  static void applyFlagSettingsFor(final AppWindow a, final Shell shell)
  {
    final var path = new ToggleOptions().enableOption13();
    applySettings(a, shell, path);
  }

  public static void applyFlagSettings(
    final AppWindow a,
    final Shell shell,
    final boolean toggle
  )
  {
    final ShellMenuBar osii = a.getPanel(shell);
    if(null!=osii)
    {
      osii.updateMenuState(buildFlagSettings(toggle));
    }

    // The panel is refreshed even when the shell has no menu bar.
    refreshShell(a, shell);
  }

  /**
   * The base set is 03, 09, 06 and 11 plus the policy-dependent 17; toggle asks for 15 and 08 as
   * well.
   */
  static ToggleOptions buildFlagSettings(final boolean toggle)
  {
    final var flagSettings = new ToggleOptions().enableOption03()
      .enableOption09()
      .enableOption06()
      .setOption17(!AdminPolicy.isAiHelperDisabled())
      .enableOption11()
    ;
    if(toggle)
    {
      flagSettings.enableOption15();
      flagSettings.enableOption08();
    }
    return flagSettings;
  }

  public static void applyPrintSettings(final AppWindow a, final Shell shell)
  {
    final var path = new ToggleOptions().enableOption04()
      .enableOption09()
      .enableOption08()
      .enableOption15()
      .enableOption10();
    applySettings(a, shell, path);
  }

  public static void applyViewSettings(final AppWindow a, final Shell shell)
  {
    final var path = new ToggleOptions().enableOption03()
      .enableOption08();
    applySettings(a, shell, path);
  }

  public static void applyPageSettings(final AppWindow a, final Shell shell)
  {
    final var path = new ToggleOptions().enableOption03()
      .enableOption12();
    applySettings(a, shell, path);
  }

  public static void applyNavSettings(final AppWindow a, final Shell shell)
  {
    final var path = new ToggleOptions().enableOption03();
    applySettings(a, shell, path);
  }

  public static void applyMarkSettings(final AppWindow a, final Shell shell)
  {
    final var path = new ToggleOptions().enableOption03();
    applySettings(a, shell, path);
  }

  public static void applyPartialSettings(
    final AppWindow a,
    final Shell shell,
    final boolean toggle
  )
  {
    a.getPanel(shell).updateMenuState(buildPartialSettings(toggle));
    refreshShell(a, shell);
  }

  /**
   * Options 05 and 09 are always requested; toggle adds 15.
   */
  static ToggleOptions buildPartialSettings(final boolean toggle)
  {
    final var flagSettings = new ToggleOptions().enableOption05()
      .enableOption09();
    if(toggle)
    {
      flagSettings.enableOption15();
    }
    return flagSettings;
  }

  /**
   * Uses option 16 alone, which no other set in this class enables.
   */
  public static void applyLinkSettings(final AppWindow a, final Shell shell)
  {
    final var path = new ToggleOptions().enableOption16();
    applySettings(a, shell, path);
  }

  static void applySearchSettings(final AppWindow a, final Shell shell)
  {
    final var path = new ToggleOptions().enableOption08();
    applySettings(a, shell, path);
  }

  static void applyFindSettings(final AppWindow a, final Shell shell)
  {
    final var path = new ToggleOptions().enableOption08()
      .enableOption12();
    applySettings(a, shell, path);
  }

  public static void applySaveSettings(final AppWindow a, final Shell shell)
  {
    final var path = new ToggleOptions().enableOption03()
      .enableOption08();
    applySettings(a, shell, path);
  }

  public static void applyOpenSettings(final AppWindow a, final Shell shell)
  {
    final var path = new ToggleOptions().enableOption03()
      .enableOption08();
    applySettings(a, shell, path);
  }

  public static void applyCloseSettings(final AppWindow a, final Shell shell)
  {
    final var path = new ToggleOptions().enableOption03();
    applySettings(a, shell, path);
  }

  public static void applyUndoSettings(final AppWindow a, final Shell shell)
  {
    final var path = new ToggleOptions().enableOption03()
      .enableOption08();
    applySettings(a, shell, path);
  }

  /**
   * Passes a ToggleOptions with no option enabled, and refreshShell still follows.
   */
  public static void applyEmptySettings(final AppWindow a, final Shell shell)
  {
    final var path = new ToggleOptions();
    applySettings(a, shell, path);
  }

  public static void applyRedoSettings(final AppWindow a, final Shell shell)
  {
    final var path = new ToggleOptions().enableOption08();
    applySettings(a, shell, path);
  }

  static void applyHelpSettings(final AppWindow a, final Shell shell)
  {
    final var path = new ToggleOptions().enableOption03()
      .enableOption12();
    applySettings(a, shell, path);
  }

  static void applyAboutSettings(final AppWindow a, final Shell shell)
  {
    final var m = new ToggleOptions().enableOption03()
      .enableOption12();
    applySettings(a, shell, m);
  }

  /**
   * Clears the menu state instead of setting one, and never activates the panel, unlike
   * refreshShell.
   */
  static void resetShell(final AppWindow a, final Shell shell)
  {
    final ShellMenuBar osii = a.getPanel(shell);
    if(osii!=null)
    {
      final var ds = new ToggleOptions();
      osii.updateMenuState(ds);
    }

    // First-activation flags are applied even when the shell has no menu bar; only the toolbar
    // step needs the menu bar.
    if(a.getPanelManager().isFirstActivation(shell))
    {
      enableAllFlags(a);
    }

    if(osii==null)
    {
      return;
    }

    // Both tab-navigation arguments follow whether the window has more than one tab.
    boolean toggle = a.hasMultipleTabs();

    final var toolbar = osii.getToolbarState();
    toolbar.setTabNavigationEnabled(toggle, toggle);
  }

  static void applyStateSettings(
    final AppWindow a,
    final Shell shell,
    final UnitsView u
  )
  {
    // When the view has a selected unit the menu gets options 03, 12 and 14; when none is selected
    // it gets only 03 and 12.
    runWhenReady(u, a, shell, new ConditionalOptions(
      () -> u.getSelectedUnit()!=null,
      (UnaryOperator<ToggleOptions>)ToggleOptions::enableOption14
    ));
  }

}
