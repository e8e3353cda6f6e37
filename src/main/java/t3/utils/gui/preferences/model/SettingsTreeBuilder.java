/*
 * Assembles the settings tree from fixed and flag-dependent root nodes, each pairing a key from
 * ConfiguredPreferenceDialog with a panel. Group nodes hold a DescriptionSection that links to the
 * same children the node holds. build returns the tree at once and queues work on the display
 * thread that indexes node names for search, so a search made before that work runs finds nothing.
 * Feature flags, PermissionChecker and whether a stored SSH key exists decide which nodes exist;
 * the jdbc handler reaches only the external tools section.
 */
package t3.utils.gui.preferences.model;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Deque;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.function.Consumer;

import org.eclipse.swt.widgets.Composite;

import t3.eldanex.gui.ssh.config.keys.SshKey;
import t3.eldanex.gui.ssh.config.keys.SshKeyStore;
import t3.eldanex.gui.ssh.panels.SshPanel;
import app.utils.Feature;
import app.utils.FeatureFlag;
import app.utils.PermissionChecker;
import t3.utils.document.FieldType;
import t3.utils.gui.keystore.AiHelperPanel;
import t3.utils.gui.keystore.AppearancePanel;
import t3.utils.gui.keystore.AuthenticationPanel;
import t3.utils.gui.keystore.BackgroundOperationsPanel;
import t3.utils.gui.keystore.BehaviorPanel;
import t3.utils.gui.keystore.EncryptionPreferencePage;
import t3.utils.gui.keystore.CollectionHistoryPanel;
import t3.utils.gui.keystore.DataViewPanel;
import t3.utils.gui.keystore.IntelliShellPanel;
import t3.utils.gui.keystore.JdbcDriversPanel;
import t3.utils.gui.keystore.KeyStoreOwner;
import t3.utils.gui.keystore.KeymapPanel;
import t3.utils.gui.keystore.LegacyUuidPanel;
import t3.utils.gui.keystore.McpPanel;
import t3.utils.gui.keystore.MongoDbToolsPanel;
import t3.utils.gui.keystore.NotificationsPanel;
import t3.utils.gui.keystore.OnlinePanel;
import t3.utils.gui.keystore.TeamSharingPanel;
import t3.utils.gui.preferences.dialog.pages.colors.CategoryLink;
import t3.utils.gui.prefs.dialog.colors.model.DataTypeView;
import t3.utils.gui.preferences.dialog.pages.colors.EditorKind;
import t3.utils.settings.AiSettingsChecker;
import t3.utils.settings.views.AiViewModelRegistry;
import t3.utils.settings.ViewModel;

public class SettingsTreeBuilder {

    public static SettingsTree build(Composite composite, Consumer consumer, Consumer jdbchandler) {

        // Insertion order is kept, so roots appear in the order they are added below.
        Set roots = new LinkedHashSet<>();

        roots.add(createAppearanceAndBehavior(composite, consumer));
        roots.add(createTools(composite, consumer));
        roots.add(createExternalTools(composite, consumer, jdbchandler));

        // The authentication and team sharing roots are added only when their feature flags are
        // on; the other roots are always added.
        if (FeatureFlag.ACCESS_MANAGER.isEnabled()) {
            roots.add(new PathNode(ConfiguredPreferenceDialog.AUTHENTICATION_MANAGER, new AuthenticationPanel(composite)));
        }

        if (FeatureFlag.TEAM_SHARING.isEnabled(true)) {
            roots.add(new PathNode(ConfiguredPreferenceDialog.TEAM_SHARING, new TeamSharingPanel(composite)));
        }

        roots.add(new PathNode(ConfiguredPreferenceDialog.COLLECTION_HISTORY, new CollectionHistoryPanel(composite)));
        roots.add(new PathNode(ConfiguredPreferenceDialog.BACKGROUND_OPERATIONS, new BackgroundOperationsPanel(composite)));
        roots.add(new PathNode(ConfiguredPreferenceDialog.KEYMAP, new KeymapPanel(composite)));
        roots.add(new PathNode(ConfiguredPreferenceDialog.ONLINE, new OnlinePanel(composite)));
        // Advanced settings is added last, after the keymap and online roots.
        roots.add(createAdvancedSettings(composite, consumer));

        SettingsTree settingsTree = new SettingsTree(roots);

        // Index node names for search and initialize every panel once the dialog is shown
        composite.getShell()
                .getDisplay()
                .asyncExec(() -> {

                    // Pops from the head and pushes each child onto the head, so nodes are visited
                    // depth-first, with a node's children taken in reverse list order.
                    Deque deque = new ArrayDeque<>(roots);

                    while (!deque.isEmpty()) {
                        PathNode value = (PathNode) deque.pop();

                        // Names are lowercased to match SettingsTree.search, which lowercases only
                        // the term; in the limited state this loop indexes nothing, so search
                        // returns an empty set.
                        if (!PermissionChecker.get()
                                .isLimited()) {
                            settingsTree.addToIndex(value, value.getName()
                                    .toLowerCase());
                        }
                        value.getPanel()
                                .getRootComposite();

                        for (Object child : value.getChildren()) {
                            deque.push((PathNode) child);
                        }
                    }
                });

        return settingsTree;
    }

    private static PathNode createTools(Composite composite, Consumer consumer) {
        // List.of gives an immutable one-element list that serves both as the section's links and
        // as the node's children.
        List tools = List.of(

                new PathNode(ConfiguredPreferenceDialog.INTELLISHELL, new IntelliShellPanel(composite)));

        // The description text embeds the product name from PermissionChecker at construction
        // time.
        return new PathNode(ConfiguredPreferenceDialog.TOOLS,
                new DescriptionSection(composite, "Customize the main tools available in " + PermissionChecker.getProductName() + ", and tailor their features to suit your workflow and needs.",
                        consumer, tools),
                tools);
    }

    private static PathNode createExternalTools(Composite composite, Consumer consumer, Consumer jdbchandler) {
        PathNode mongoDBTools = new PathNode(ConfiguredPreferenceDialog.MONGODB_TOOLS, new MongoDbToolsPanel(composite));
        PathNode aiHelper = new PathNode(ConfiguredPreferenceDialog.AIHELPER, new AiHelperPanel(composite));
        PathNode jdbcTools = new PathNode(ConfiguredPreferenceDialog.JDBC_DRIVERS, new JdbcDriversPanel(composite));

        // A mutable ArrayList is needed because the MCP node may be appended below.
        List tools;

        // With the ROBO flag off, the children are, in order, the AI helper, the MongoDbToolsPanel
        // node and the JDBC drivers; with it on, only the MongoDbToolsPanel node remains. All
        // three panels are constructed either way.
        if (!FeatureFlag.ROBO.isEnabled()) {
            tools = new ArrayList<>(Arrays.asList(aiHelper, mongoDBTools, jdbcTools));
        } else {
            tools = new ArrayList<>(Arrays.asList(mongoDBTools));
        }

        // The MCP node needs both the feature flag and the MCP_SERVER feature from
        // PermissionChecker, and it is appended last.
        if (FeatureFlag.STUDIO3T_MCP_SERVER.isEnabled() && PermissionChecker.hasFeature(Feature.MCP_SERVER)) {
            tools.add(new PathNode(ConfiguredPreferenceDialog.MCP, new McpPanel(composite)));
        }

        // Only this section receives jdbchandler, so only its JDBC drivers link can be toggled
        // later.
        return new PathNode(ConfiguredPreferenceDialog.EXTERNAL_TOOLS,
                new DescriptionSection(composite, "Integrate external applications and services to enhance functionality and leverage cutting-edge technologies.", consumer, tools, jdbchandler), tools);
    }

    private static PathNode createAdvancedSettings(Composite composite, Consumer consumer) {
        PathNode network = new PathNode(ConfiguredPreferenceDialog.NETWORK, new KeyStoreOwner(composite));

        PathNode security = new PathNode(ConfiguredPreferenceDialog.SECURITY, new EncryptionPreferencePage(composite));

        PathNode ssh = null;

        // The SSH node exists only when SshKeyStore.find returns a key, and it then comes last
        // among the children.
        Optional SshKey = SshKeyStore.find();
        if (SshKey.isPresent()) {
            ssh = new PathNode(ConfiguredPreferenceDialog.SSH, new SshPanel(composite, (SshKey) SshKey.get()));
        }

        PathNode legacyUUID = new PathNode(ConfiguredPreferenceDialog.LEGACY_UUID, new LegacyUuidPanel(composite));

        List children;
        if (ssh != null) {
            children = Arrays.asList(network, security, legacyUUID, ssh);
        } else {
            children = Arrays.asList(network, security, legacyUUID);
        }
        // Arrays.asList gives a fixed-size list, shared by the section's links and the node's
        // children.
        return new PathNode(ConfiguredPreferenceDialog.ADVANCED_SETTINGS,
                new DescriptionSection(composite, "Enhance data security through authentication protocols, encryption methods, and access controls, while enabling compatibility with older systems using legacy UUID support.", consumer,
                        children),
                children

        );
    }

    private static PathNode createAppearanceAndBehavior(Composite composite, Consumer consumer) {
        PathNode appearance = new PathNode(ConfiguredPreferenceDialog.APPEARANCE, new AppearancePanel(composite));
        PathNode behavior = new PathNode(ConfiguredPreferenceDialog.BEHAVIOR, new BehaviorPanel(composite));
        PathNode notifications = new PathNode(ConfiguredPreferenceDialog.NOTIFICATIONS, new NotificationsPanel(composite));
        PathNode colors = createColors(composite, consumer);

        // Children appear in this order both as links and as tree nodes.
        List children = Arrays.asList(appearance, behavior, notifications, colors);

        return new PathNode(ConfiguredPreferenceDialog.APPEARANCE_AND_BEHAVIOR,
                new DescriptionSection(composite, "Customize " + PermissionChecker.getProductName() + " appearance and behavior to fit your needs: change themes, colors and notifications.", consumer, children),
                children);
    }

    private static PathNode createColors(Composite composite, Consumer consumer) {

        // The table and tree panels list the selectable field types, while the JSON panel lists
        // every editor kind.
        List fieldTypes = List.of(FieldType.getSelectableTypes());
        List editorKinds = List.of(EditorKind.values());

        ConfiguredPreferenceDialog key = ConfiguredPreferenceDialog.TABLE_VIEW;
        // Table colors are read from and written to AiSettingsChecker only.
        DataViewPanel tableViewPanel = new DataViewPanel(composite, key.getCategoryName(), DataTypeView.defaultForDataTypes(), fieldTypes,
                () -> AiSettingsChecker.getInstance()
                        .getTableViewColors(),
                dataType -> AiSettingsChecker.getInstance()
                        .setTableViewColors(dataType), true);
        PathNode tableNode = new PathNode(key, tableViewPanel);

        ConfiguredPreferenceDialog key1 = ConfiguredPreferenceDialog.TREE_VIEW;
        ViewModel tree = ViewModel.getInstance();
        // Tree colors are read from ViewModel but written to both AiSettingsChecker and ViewModel,
        // so both hold the same value after a change.
        DataViewPanel treeViewPanel = new DataViewPanel(composite, key1.getCategoryName(), DataTypeView.defaultForDataTypes(), fieldTypes,
                () -> tree.getTreeViewColors(),
                dataType -> {
                    AiSettingsChecker.getInstance()
                            .setTreeViewColors(dataType);
                    tree.setTreeViewColors(dataType);
                }, true);
        PathNode treeNode = new PathNode(key1, treeViewPanel);

        ConfiguredPreferenceDialog key2 = ConfiguredPreferenceDialog.JSON_VIEW_EDITORS;
        // JSON view colors follow the same pattern with AiViewModelRegistry as the read source;
        // this panel uses the editor defaults and passes false as the last argument where the
        // other two pass true.
        DataViewPanel jsonViewPanel = new DataViewPanel(composite, key2.getCategoryName(), DataTypeView.defaultForEditors(), editorKinds,
                () -> AiViewModelRegistry.getInstance()
                        .getJsonViewColors(),
                dataType -> {
                    AiSettingsChecker.getInstance()
                            .setJsonViewColors(dataType);
                    AiViewModelRegistry.getInstance()
                            .setJsonViewColors(dataType);
                }, false);
        PathNode jsonNode = new PathNode(key2, jsonViewPanel);

        // Table and tree views link to each other
        tableViewPanel.setCategoryLinks(List.of(new CategoryLink(key1.getCategoryName(), treeViewPanel::select)));

        // Each link names the other panel's category and calls its select, so both panels must
        // exist before the links are set.
        treeViewPanel.setCategoryLinks(List.of(new CategoryLink(key.getCategoryName(), tableViewPanel::select)));

        // The JSON view comes first, ahead of the table and tree views.
        List children = Arrays.asList(jsonNode, tableNode, treeNode);

        return new PathNode(ConfiguredPreferenceDialog.COLORS, new DescriptionSection(composite, "Customize the color scheme of selected data types in Datavale.\n", consumer, children),
                children);
    }

}
