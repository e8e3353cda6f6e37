package t3.utils.gui.panels;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;
import java.util.Set;

import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.ITreeContentProvider;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.jface.viewers.ViewerFilter;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.StackLayout;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

import t3.utils.gui.keystore.ApplyListener;
import t3.utils.gui.preferences.dialog.profile.UserProfile;
import t3.utils.gui.preferences.model.ConfiguredPreferenceDialog;
import t3.utils.gui.preferences.model.PathNode;
import t3.utils.gui.preferences.model.ProfileSection;
import t3.utils.gui.preferences.model.SettingsTree;
import t3.utils.gui.preferences.model.SettingsTreeBuilder;
import t3.utils.settings.AiSettingsChecker;
import t3.utils.swt.GridDataBuilder;
import t3.utils.swt.GridLayoutBuilder;
import t3.utils.swt.SwtUtils;

/**
 * The preferences dialog: the profile header, a search field and the tree of pages on the left,
 * the breadcrumb and the selected page on the right. OK and Apply check every page that was built
 * and save them all; a page that refuses is shown with its message.
 */
public class ConfigDialog extends PreferenceDialog {

    /**
     * CLIENT_ID is the first id JFace leaves free for a dialog's own buttons, so Apply never
     * collides with OK or Cancel.
     */
    private static final int APPLY_ID = IDialogConstants.CLIENT_ID;

    /**
     * May be null, which means the first root of the tree.
     */
    private final ConfiguredPreferenceDialog initialPage;

    /** The profile header; clicking it shows the profile and licence page. */
    ProfileSection themeSelector;

    TreeViewer selector;

    /**
     * Its show method uses stack, breadcrumb and container, which are set only in
     * createDialogArea, so it must not run before then.
     */
    final PageSwitcher pageSwitcher = new PageSwitcher();

    /** The profile and licence page, which is not in the tree. */
    PathNode page;

    StackLayout stack;

    Composite container;

    private Breadcrumb breadcrumb;

    private SettingsTree settingsTree;

    /**
     * Filled by the settings tree builder and all run each time the shell is activated.
     */
    private final List<Runnable> jdbcLinkRefreshers = new ArrayList<>();

    /**
     * @param initialPage the page to show first; null for the first page of the tree
     */
    public ConfigDialog(Shell parentShell, ConfiguredPreferenceDialog initialPage) {
        super(parentShell);
        this.initialPage = initialPage;
    }

    @Override
    protected void configureShell(Shell newShell) {
        super.configureShell(newShell);
        newShell.setText("Preferences");
        // A licence imported meanwhile may show or hide links of the section pages.
        newShell.addListener(SWT.Activate, e -> jdbcLinkRefreshers.forEach(Runnable::run));
    }

    @Override
    protected Point getInitialSize() {
        return new Point(SwtUtils.scaleWidth(900), SwtUtils.scaleHeight(620));
    }

    @Override
    protected Control createDialogArea(Composite parent) {
        Composite area = (Composite) super.createDialogArea(parent);
        area.setLayout(GridLayoutBuilder.create().numColumns(2).margins(10, 10).spacing(10, 0).build());

        Composite navigation = new Composite(area, SWT.NONE);
        navigation.setLayout(GridLayoutBuilder.create().margins(0, 0).spacing(0, 8).build());
        navigation.setLayoutData(GridDataBuilder.create().grab(false, true).hint(SwtUtils.scaleWidth(240), SWT.DEFAULT).build());

        // themeSelector stays null when the profile is not shown.
        if (showsProfile()) {
            themeSelector = new ProfileSection(navigation, new ResetThemeListener(this));
            themeSelector.showProfile(UserProfile.current());
        }

        Text searchText = new Text(navigation, SWT.SEARCH | SWT.ICON_SEARCH | SWT.ICON_CANCEL);
        searchText.setMessage("Search");
        searchText.setLayoutData(GridDataBuilder.create().grab(true, false).build());

        selector = new TreeViewer(navigation, SWT.SINGLE | SWT.BORDER | SWT.FULL_SELECTION);
        selector.getTree().setLayoutData(GridDataBuilder.create().grab(true, true).build());
        selector.setContentProvider(new NodeContentProvider());
        selector.setLabelProvider(new PreferenceLabelProvider());

        Composite content = new Composite(area, SWT.NONE);
        content.setLayout(GridLayoutBuilder.create().margins(0, 0).spacing(0, 8).build());
        content.setLayoutData(GridDataBuilder.create().grab(true, true).build());
        breadcrumb = new Breadcrumb(this, content);
        container = new Composite(content, SWT.NONE);
        container.setLayoutData(GridDataBuilder.create().grab(true, true).build());
        stack = new StackLayout();
        container.setLayout(stack);

        // The panels are built inside container, so the StackLayout can bring any of them to the
        // top.
        settingsTree = createSettingsTree(container);
        // Built whatever showsProfile says. allNodes lists it only when the profile is shown;
        // otherwise it is neither checked nor saved.
        page = new PathNode(ConfiguredPreferenceDialog.PROFILE_AND_LICENSE, new ProfilePanel(container));

        selector.setInput(settingsTree);
        selector.addSelectionChangedListener(e -> {
            Object selected = ((IStructuredSelection) e.getSelection()).getFirstElement();
            // An empty selection, as select sets for the profile page, leaves the current page on
            // top.
            if (selected != null) {
                pageSwitcher.show((PathNode) selected);
            }
        });
        searchText.addModifyListener(e -> filter(searchText.getText()));

        // Runs after the selection listener is added, because selecting a tree node shows its page
        // only through that listener.
        showInitialPage();
        return area;
    }

    /**
     * The tree of pages, whose panels are built in the given container.
     */
    protected SettingsTree createSettingsTree(Composite parent) {
        return SettingsTreeBuilder.build(parent, node -> select((PathNode) node), refresher -> jdbcLinkRefreshers.add((Runnable) refresher));
    }

    /**
     * Whether the dialog shows the profile header and its page.
     */
    protected boolean showsProfile() {
        return true;
    }

    private void showInitialPage() {
        // The profile page is not in the tree, so it is shown directly. Without a profile,
        // PROFILE_AND_LICENSE is looked up in the tree like any other page.
        if (initialPage == ConfiguredPreferenceDialog.PROFILE_AND_LICENSE && showsProfile()) {
            pageSwitcher.show(page);
            return;
        }
        PathNode node = initialPage == null ? null : settingsTree.findNode(initialPage);
        // An initial page that is null or not found falls back to the first root. An empty tree
        // shows no page.
        if (node == null && !settingsTree.getRoots().isEmpty()) {
            node = (PathNode) settingsTree.getRoots().iterator().next();
        }
        if (node != null) {
            select(node);
        }
    }

    /**
     * Selects the page in the tree and shows it.
     */
    void select(PathNode node) {
        // The tree selection is cleared so that no tree node looks current while the profile page
        // is shown.
        if (node == page) {
            selector.setSelection(StructuredSelection.EMPTY);
            pageSwitcher.show(page);
        } else {
            // The true argument reveals the node by expanding its ancestors. The selection
            // listener then shows the page.
            selector.setSelection(new StructuredSelection(node), true);
        }
    }

    /**
     * Selects the page that shows this panel and shows it.
     */
    public void showPanel(SearchablePanel panel) {
        // Panels are compared by identity. A panel on no page selects nothing.
        allNodes().stream().filter(node -> node.getPanel() == panel).findFirst().ifPresent(this::select);
    }

    /**
     * Keeps the pages whose name or settings match the term, with the sections on their way.
     */
    private void filter(String term) {
        // A blank term, whether empty or only whitespace, clears every panel's marks and shows the
        // whole tree again.
        if (term.isBlank()) {
            allNodes().forEach(node -> node.getPanel().clearSearch());
            selector.resetFilters();
            return;
        }
        Set nameMatches = settingsTree.search(term);
        List<PathNode> matches = new ArrayList<>();
        for (PathNode node : allNodes()) {
            // Every panel marks its matching settings, so each is asked even when the name matches.
            boolean settingsMatch = node.getPanel().filter(term);
            if (settingsMatch || nameMatches.contains(node)) {
                matches.add(node);
            }
        }
        // A node stays visible when it or any descendant matches, so the sections on a match's
        // path remain. Each call replaces the previous filter.
        selector.setFilters(new ViewerFilter() {
            @Override
            public boolean select(Viewer viewer, Object parentElement, Object element) {
                return containsMatch((PathNode) element, matches);
            }
        });
        // Expanded so that matches deep in the tree are visible without opening sections.
        selector.expandAll();
    }

    /**
     * matches is a list, so each lookup scans it.
     */
    private static boolean containsMatch(PathNode node, List<PathNode> matches) {
        if (matches.contains(node)) {
            return true;
        }
        for (PathNode child : node.getChildren()) {
            if (containsMatch(child, matches)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Every page: the profile page and the tree's pages, depth first.
     */
    private List<PathNode> allNodes() {
        List<PathNode> nodes = new ArrayList<>();
        if (showsProfile()) {
            nodes.add(page);
        }
        Deque<PathNode> deque = new ArrayDeque<>();
        for (Object root : settingsTree.getRoots()) {
            deque.add((PathNode) root);
        }
        // pop and push both work at the head, so children come out in reverse. For roots A and D,
        // where A has children B and C, the order is profile, A, C, B, D.
        while (!deque.isEmpty()) {
            PathNode node = deque.pop();
            nodes.add(node);
            node.getChildren().forEach(deque::push);
        }
        return nodes;
    }

    @Override
    protected void createButtonsForButtonBar(Composite parent) {
        // Created before the standard buttons, so Apply comes ahead of them in the bar.
        createButton(parent, APPLY_ID, "Apply", false).addSelectionListener(new ApplyListener(this));
        super.createButtonsForButtonBar(parent);
    }

    @Override
    protected void okPressed() {
        // A refusal keeps the dialog open on the refusing page.
        if (apply()) {
            super.okPressed();
        }
    }

    /**
     * Checks the pages that were built, then saves them.
     *
     * @return whether every page could be saved
     */
    public boolean apply() {
        // Pages whose root is missing are skipped, which leaves their stored values untouched.
        List<PathNode> built = allNodes().stream().filter(node -> !node.getPanel().isRootMissing()).toList();
        for (PathNode node : built) {
            // A non-null result is a refusal. Only the first one in allNodes order is reported,
            // and nothing is saved.
            SearchOptions refusal = node.getPanel().getOptions();
            if (refusal != null) {
                select(node);
                MessageDialog.openError(getShell(), refusal.page(), refusal.message());
                refusal.focusAction().run();
                return false;
            }
        }
        // Every check passes before any page writes, so a refusal never leaves only some pages
        // saved.
        for (PathNode node : built) {
            node.getPanel().onShow();
        }
        // Saved once, after every page has written its values.
        AiSettingsChecker.getInstance().save();
        return true;
    }

    /**
     * Puts a page on top of the stack and shows its path.
     */
    final class PageSwitcher {

        void show(PathNode node) {
            // The root must be a child of container for the StackLayout to show it.
            Composite root = node.getPanel().getRootComposite();
            stack.topControl = root;
            breadcrumb.showPath(node);
            // Lays out all descendants too, so the new top page and the breadcrumb are sized.
            container.layout(true, true);
        }
    }

    private static final class NodeContentProvider implements ITreeContentProvider {

        @Override
        public Object[] getElements(Object inputElement) {
            return ((SettingsTree) inputElement).getRoots().toArray();
        }

        @Override
        public Object[] getChildren(Object parentElement) {
            return ((PathNode) parentElement).getChildren().toArray();
        }

        @Override
        public Object getParent(Object element) {
            // The viewer uses the parent when it reveals a node, to expand the ancestors first.
            return ((PathNode) element).getParent();
        }

        @Override
        public boolean hasChildren(Object element) {
            return ((PathNode) element).hasChildren();
        }
    }
}
