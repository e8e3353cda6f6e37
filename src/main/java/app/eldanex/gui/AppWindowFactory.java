/*
 * Builds AppWindow objects for the RestorableFactory mechanism, identifying them by the type
 * "AppWindow" at version 1; createRestorable simply delegates to createAppWindow.
 */
package app.eldanex.gui;

import java.util.Map;

import t3.utils.state.CompositeKind;
import t3.utils.state.Restorable;
import t3.utils.state.RestorableFactory;

/**
 * A factory to create (or restore) new {@link AppWindow} objects and their graphical UI.
 *
 */
public class AppWindowFactory extends RestorableFactory {

  public AppWindowFactory() {
    super();
  }

  public AppWindowFactory(final Restorable win) {
    super(win);
  }

  public AppWindowFactory(final Map attrMap) {
    super(attrMap);
  }

  @Override
  public int getVersion() {
    return 1;
  }

  @Override
  public String getType() {
    return "AppWindow";
  }

  @Override
  public Restorable createRestorable(CompositeKind father) {
    return createAppWindow(father);
  }

  public AppWindow createAppWindow(final CompositeKind father) {
    // The new window receives this factory itself together with the parent composite.
    return new AppWindow(this, father);
  }
}
