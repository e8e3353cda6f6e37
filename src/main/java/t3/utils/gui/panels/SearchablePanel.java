/*
 * Base class for settings panels whose controls can be searched. Subclasses build their widgets
 * lazily in createControls and register controls under text keys with addEntry. filter flips each
 * SearchEntry's matched flag by key, redraws the affected parents and re-lays out the root.
 * rootComposite links creation and search: getRootComposite builds it on first use.
 * createScrolledArea sets it to a ScrolledComposite whose content is sized by updateScrollContent
 * and refreshScroll. Helpers also build spacers, vertical dividers and a "Requires restart" badge.
 */
package t3.utils.gui.panels;

import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.function.Supplier;

import org.apache.commons.math3.util.Pair;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.ScrolledComposite;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.FontData;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Layout;

import app.utils.PlatformUtils;
import t3.utils.gui.ColorUtils;
import t3.utils.gui.preferences.model.SearchEntry;
import t3.utils.gui.theming.Theme;
import t3.utils.swt.GridDataBuilder;
import t3.utils.swt.GridLayoutBuilder;
import t3.utils.swt.SwtUtils;

public abstract class SearchablePanel {
    
    /**
     * Maps a lower-cased key to the set of SearchEntry objects under it. Through addEntry and
     * removeEntry, a key is dropped once its set empties, so no key maps to an empty set.
     */
    protected final Map searchIndex = new HashMap<>();
    /**
     * createControls must assign this, directly or through createScrolledArea; while it stays
     * null, every getRootComposite call runs createControls again.
     */
    public Composite rootComposite = null;
    protected Composite contentComposite = null;
    protected Composite parentComposite = null;
    
    public SearchablePanel(Composite parent) {
        this.parentComposite = parent;
    }

    protected abstract void createControls(Composite parent);
    
    /**
     * Returns null if nothing was built and the parent is already disposed.
     */
    public Composite getRootComposite() {
        if (rootComposite == null && !SwtUtils.isDisposed(parentComposite)) {
            createControls(parentComposite);
        }
        return rootComposite;
    }
    
    /**
     * Unlike getRootComposite, this never triggers creation.
     */
    public boolean isRootMissing() {
        return rootComposite == null;
    }

    protected abstract void prepareLayout();
    
    public abstract void reset();
    
    /**
     * Marks the entries whose key contains the given value and returns whether any matched.
     */
    @SuppressWarnings("unchecked")
    public boolean filter(String value) {
        // Holds every entry under a matching key, whether it was already matched or newly matched.
        // The result therefore reflects the whole query, not only the changes.
        var touched = new LinkedHashSet();
        // A set, so a parent with many changed children is redrawn once.
        var redraw = new HashSet();
        
        for (Map.Entry entry : (Set<Map.Entry>) searchIndex.entrySet()) {
            if (value.isEmpty()) {
                for (SearchEntry e : (Set<SearchEntry>) entry.getValue()) {
                    if (e.isMatched()) {
                        e.setMatched(false);
                        redraw.add(e.getControl().getParent());
                    }
                }
            } else if (((String) entry.getKey()).contains(value.toLowerCase())) {
                // A flag is set, and its parent queued, only when the flag actually changes, so
                // repeated identical queries cause no redraws.
                for (SearchEntry e : (Set<SearchEntry>) entry.getValue()) {
                    if (!e.isMatched()) {
                        e.setMatched(true);
                        redraw.add(e.getControl().getParent());
                    }
                }
                
                touched.addAll((Collection) entry.getValue());
            } else {
                for (SearchEntry e : (Set<SearchEntry>) entry.getValue()) {
                    if (e.isMatched()) {
                        e.setMatched(false);
                        redraw.add(e.getControl().getParent());
                    }
                }
            }
        }
        
        // Redraws run after every flag is final, so each repaint sees the complete result.
        for (Control control : (Set<Control>) redraw) {
            control.redraw();    
        }

        // May build the panel if it has not been built yet.
        Composite root = getRootComposite();
        if (!SwtUtils.isDisposed(root)) {
            // Passing true twice makes SWT drop cached sizes and lay out every descendant, not
            // just direct children.
            root.layout(true, true);
        }

        return !touched.isEmpty();
    }
    
    @SuppressWarnings("unchecked")
    public void addEntry(Supplier entrySupplier) {
        Pair entry = (Pair) entrySupplier.get();
        // Lower-cased here so that filter's case-insensitive contains check works. Removal uses
        // the same key form.
        String key = ((String) entry.getKey()).toLowerCase();
        Control value = (Control) entry.getValue();

        SearchEntry se = new SearchEntry(value, getRootComposite());
        // Several controls may share one key; each gets its own entry in the key's set.
        if (searchIndex.containsKey(key)) {
            Set otherSet = (Set) searchIndex.get(key);
            otherSet.add(se);
        } else {
            Set set = new HashSet<>();
            set.add(se);
            searchIndex.put(key, set);
        }
    }
    
    @SuppressWarnings("unchecked")
    public void removeEntry(Supplier entrySupplier) {
        Pair entry = (Pair) entrySupplier.get();
        String key = ((String) entry.getKey()).toLowerCase();
        Control value = (Control) entry.getValue();
        
        if (searchIndex.containsKey(key)) {
            Set otherSet = (Set) searchIndex.get(key);
            SearchEntry se = (SearchEntry) otherSet.stream()
                .filter(s -> ((SearchEntry) s).getControl().equals(value))
                .findFirst()
                .orElse(null);
            if (se != null) {
                otherSet.remove(se);
            }
            
            // Keeps the rule that no key maps to an empty set.
            if (otherSet.isEmpty()) {
                searchIndex.remove(key);
            }
        }
    }
    
    /**
     * Returns false unless a subclass overrides it.
     */
    protected boolean isSearchEnabled() {
        return false;
    }
    
    /**
     * Null unless a subclass overrides it, so callers must handle null.
     */
    public SearchOptions getOptions() {
        return null;
    }

    /**
     * No-op hooks for subclasses.
     */
    protected void onShow() {}
    protected void onHide() {}
    
    /**
     * Adds an empty composite that fills the width; only its layout margins give it size.
     */
    protected void createSpacer(Composite parent) {
        var spacerComposite = new Composite(parent, SWT.NONE);
        spacerComposite.setLayout(
                GridLayoutBuilder.create()
                    .margins(5, 5)
                    .build()
        );
        spacerComposite.setLayoutData(
                GridDataBuilder.create()
                    .fill(true, false)
                    .build()
        );
        
        SwtUtils.applyDefaults(spacerComposite);
    }
    
    /**
     * Must run inside createControls, because it assigns rootComposite. Children go into the
     * returned composite. The scroller shows nothing until updateScrollContent attaches that
     * composite, so call it after the children exist.
     */
    protected Composite createScrolledArea(Composite parent, Layout layout) {
        var scrollComp = new ScrolledComposite(parent, SWT.V_SCROLL);
        scrollComp.setLayoutData(GridDataBuilder.create().fill(true, true).build());
        rootComposite = scrollComp;
        
        contentComposite = new Composite(scrollComp, SWT.NONE);
        contentComposite.setLayout(layout);
        return contentComposite;
    }
    
    /**
     * Expanding both ways lets the content fill the viewport. The minimum size then decides when
     * scroll bars appear, and the Resize listener recomputes it as the viewport changes.
     */
    protected void updateScrollContent() {
        if (!SwtUtils.isDisposed(contentComposite) && rootComposite instanceof ScrolledComposite scrollComp) {
            scrollComp.setContent(contentComposite);
            scrollComp.setExpandHorizontal(true);
            scrollComp.setExpandVertical(true);
            scrollComp.addListener(SWT.Resize, e -> updateMinSize());
            updateMinSize();
        }
    }

    /**
     * Lays out the content again and updates the minimum size of the scrolled area.
     */
    public void refreshScroll() {
        if (SwtUtils.isDisposed(contentComposite)) {
            return;
        }
        
        contentComposite.layout(true, true);
        updateMinSize();
    }
    
    /**
     * Computes the content height at the current viewport width, so wrapping text gets the right
     * height. Before the scroller is sized the width is 0, and the content's preferred width is
     * used instead. At a 400-pixel width, a content height of 900 in a 600-pixel viewport gives a
     * vertical scroll bar.
     */
    private void updateMinSize() {
        if (!SwtUtils.isDisposed(contentComposite) && rootComposite instanceof ScrolledComposite scrollComp) {
            int width = scrollComp.getClientArea().width;
            scrollComp.setMinSize(contentComposite.computeSize(width > 0 ? width : SWT.DEFAULT, SWT.DEFAULT));
        }
    }
    
    /**
     * Builds a composite that fills vertically and paints a one-pixel line at half its width; a
     * 10-pixel-wide divider draws at x 5.
     */
    protected void createDivider(Composite parent) {
        var divider = new Composite(parent, SWT.NONE);
        divider.setLayout(
                GridLayoutBuilder.create()
                    .margins(5, 5)
                    .build()
        );
        divider.setLayoutData(
                GridDataBuilder.create()
                    .fill(false, true)
                    .hint(SWT.FILL, SWT.FILL)
                    .build()
        );
        divider.addPaintListener(e -> {
            var bounds = divider.getBounds();
            e.gc.setAntialias(SWT.ON);
            e.gc.setLineStyle(SWT.LINE_SOLID);
            e.gc.setLineWidth(1);
            // Theme colour "smooth-border", with the system gray passed as the fallback.
            e.gc.setForeground(Theme.getColor("smooth-border", Display.getDefault().getSystemColor(SWT.COLOR_GRAY)));
            e.gc.drawLine((bounds.width / 2), bounds.y, bounds.width / 2, bounds.height);
        });
    }
    
    @SuppressWarnings("unchecked")
    public void clearSearch() {
        var redraw = new HashSet();
        Iterator iterator = searchIndex.entrySet().iterator();
        while(iterator.hasNext()) {
            var entry = (Map.Entry) iterator.next();
            for (SearchEntry e : (Set<SearchEntry>) entry.getValue()) {
                if (e.isMatched()) {
                    e.setMatched(false);
                    redraw.add(e.getControl().getParent());
                }
            }
        }
        
        for (Control control : (Set<Control>) redraw) {
            control.redraw();    
        }

        Composite root = getRootComposite();
        if (!SwtUtils.isDisposed(root)) {
            root.layout(true, true);
        }
    }
    
    /**
     * Adds a centred "Requires restart" badge: a smaller label drawn over a rounded rectangle that
     * the composite paints behind it, in theme colours.
     */
    protected void createRestartNotice(Composite parent) {
        Composite restartComposite = new RestartComposite(this, parent, SWT.NONE);
        restartComposite.setLayout(
                GridLayoutBuilder.create().margins(5, 5).build()
        );
        restartComposite.setLayoutData(
                GridDataBuilder.create()
                    .fill(false, false)
                    .align(SWT.CENTER, SWT.CENTER)
                    .build()
        );
        
        Label labelLabel = new Label(restartComposite, SWT.NONE);
        labelLabel.setLayoutData(
                GridDataBuilder.create()
                    .align(SWT.CENTER, SWT.CENTER)
                    .build()
        );
        
        // Shrinks the label font by 3 points on macOS and by 1 elsewhere; an 11-point font becomes
        // 8 points on macOS.
        FontData[] fontData = labelLabel.getFont().getFontData();
        if (fontData.length > 0) {
            int fontHeight = fontData[0].getHeight();
            if (PlatformUtils.isMac()) {
                fontHeight = fontHeight - 3;
            } else {
                fontHeight = fontHeight - 1;
            }
            Font baseFont = new Font(Display.getDefault(), fontData[0].getName(), fontHeight, SWT.NONE);
            // A Font made with new must be disposed by its creator, so it is released with the
            // parent.
            parent.addDisposeListener(e -> {
                baseFont.dispose();
            });
            labelLabel.setFont(baseFont);
        }
        
        labelLabel.setText("Requires restart");
        
        Color bg = Theme.getColor("requires-restart-background", ColorUtils.getColor(225, 225, 225));
        Color fg = Theme.getColor("requires-restart-foreground", ColorUtils.getColor(36, 36, 36));
        restartComposite.addPaintListener(e -> {
            var bounds = labelLabel.getBounds();
            e.gc.setAntialias(SWT.ON);
            e.gc.setBackground(bg);
            e.gc.setForeground(fg);
            e.gc.setFont(labelLabel.getFont());
            // Draws 4 pixels past the label on each side and 2 above and below, with corner radius
            // 15. A label at (10, 5) sized 100×16 gets a rectangle at (6, 3) sized 108×20.
            e.gc.fillRoundRectangle(bounds.x - 4, bounds.y - 2, bounds.width + 8, bounds.height + 4, 15, 15);
        });
        // Giving the label the badge fill colour makes it blend into the painted rectangle.
        labelLabel.setBackground(bg);
        labelLabel.setForeground(fg);
    }
}
