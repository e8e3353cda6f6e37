/*
 * Shows a section page made of a wrapping description label and a column of links, with one link
 * per child node. Each piece is registered through addEntry as a text and control pair. The
 * constructor only stores its arguments, and createControls builds the widgets from them. The JDBC
 * drivers child is handled apart: the caller's jdbc handler receives a callback that re-runs
 * updateLink, so that link can be shown or hidden later, depending on whether PermissionChecker
 * reports a limited state.
 */
package t3.utils.gui.preferences.model;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import org.apache.commons.math3.util.Pair;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Link;

import app.utils.PermissionChecker;
import t3.utils.gui.panels.SearchablePanel;
import t3.utils.swt.GridDataBuilder;
import t3.utils.swt.GridLayoutBuilder;

public class DescriptionSection extends SearchablePanel {
  private String description;
  /**
   * Filled from the constructor argument with addAll, so later changes to the caller's list do not
   * alter the links; a null list throws.
   */
  private List children = new ArrayList();
  Consumer selectionHandler;
  private Consumer jdbcHandler;

  public DescriptionSection(Composite composite, String description, Consumer consumer, List children) {
    this(composite, description, consumer, children, null);
  }

  public DescriptionSection(Composite composite, String description, Consumer consumer, List children, Consumer jdbchandler) {
    super(composite);
    this.description = description;
    this.children.addAll(children);
    selectionHandler = consumer;
    this.jdbcHandler = jdbchandler;
  }

  @Override
  protected void createControls(Composite parent) {
    rootComposite = new Composite(parent, SWT.NONE);
    rootComposite.setLayout(GridLayoutBuilder.create().margins(20, 10).spacing(25, 0).build());
    rootComposite.setLayoutData(GridDataBuilder.create().grab(true, true).align(SWT.FILL, SWT.FILL).build());

    Composite description = new Composite(rootComposite, SWT.NONE);
    description.setLayout(GridLayoutBuilder.create().spacing(5, 5).build());
    description.setLayoutData(GridDataBuilder.create().grab(true, false).align(SWT.FILL, SWT.FILL).build());
    
    addEntry(() -> {

      Label descriptionLabel = new Label(description, SWT.WRAP);
      String document = this.description;
      descriptionLabel.setText(document);
      descriptionLabel.setLayoutData(GridDataBuilder.newBuilder().grab(true, false).build());
      return new Pair(document, descriptionLabel);
    });

    // Unlike the description composite, the links composite grabs extra height rather than extra
    // width.
    Composite links = new Composite(rootComposite, SWT.NONE);
    links.setLayout(GridLayoutBuilder.create().margins(5, 5).spacing(5, 5).build());
    links.setLayoutData(GridDataBuilder.create().grab(false, true).align(SWT.FILL, SWT.FILL).build());

    // Add a link for each child panel
    for (PathNode child : (List<PathNode>) children) {
      Link childLink = new Link(links, SWT.NONE);
      String childName = child.getName();
      childLink.setText("<a href=\"" + childName + "\">" + childName + "</a>");
      childLink.setLayoutData(GridDataBuilder.create().build());

      // The pair is built once, outside any lambda, so every supplier below returns this same
      // pair.
      Pair entry = new Pair(childName, childLink);

      childLink.addSelectionListener(new LinkSelectionListener(this, child));

      // The JDBC drivers link is not registered here; updateLink decides whether it is added or
      // removed, both now and whenever the handler runs the callback.
      if (jdbcHandler != null && child.getName() == ConfiguredPreferenceDialog.JDBC_DRIVERS.getCategoryName()) {
        jdbcHandler.accept((Runnable) () -> updateLink(entry, childLink));
        updateLink(entry, childLink);
      } else {
        addEntry(() -> entry);
      }

    }
    new Link(links, SWT.NONE);
  }

  private void updateLink(Pair entry, Link childLink) {
    boolean missingEncryptionKey = PermissionChecker.get()
            .isLimited();
    // In the limited state the link is hidden and also excluded from the grid, so it leaves no
    // gap; layout(true, true) then recomputes sizes for every descendant so the remaining links
    // close up.
    if (missingEncryptionKey) {
      removeEntry(() -> entry);
    } else {
      addEntry(() -> entry);
    }
    ((GridData) childLink.getLayoutData()).exclude = missingEncryptionKey;
    childLink.setVisible(!missingEncryptionKey);
    rootComposite.layout(true, true);
  }

  @Override
  protected void prepareLayout() {
  }

  @Override
  public void reset() {
    prepareLayout();
  }
}
