/*
 * Turns user actions, connection events and an application snapshot into telemetry: each public
 * log method builds a BSON Document of parameters and hands it, with a TelemetryEvent constant, to
 * every registered TelemetryListener. The single enum instance holds the listener list, the app
 * version, the license type, the two connection managers and a set of collection keys whose
 * document count was reported. Connection events share helpers that classify a connection as
 * local, network or other and name its cloud provider from host name fragments.
 * createGeneralDetails returns a larger snapshot of license, OS, display and connection statistics
 * instead of dispatching it, and needs both connection managers set first. Opened-file and
 * database or collection count events send hashes in place of paths, ids and names.
 */
package t3.utils.logging;

import static java.util.Map.entry;

import com.google.common.base.Strings;
import com.google.common.hash.Hashing;
import com.mongodb.MongoException;
import com.mongodb.connection.ClusterConnectionMode;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Supplier;

import javax.annotation.Nullable;

import org.bson.Document;
import org.bson.types.ObjectId;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.widgets.Display;
import org.pmw.tinylog.Logger;

import t3.common.license.TrialStatus;
import t3.common.license.LicenseEdition;
import t3.common.license.LicenseStorage;
import t3.common.license.trial.TrialEdition;
import t3.datacompare.gui.DataCompareJob;
import t3.datacompare.model.CompareRowBase;
import app.eldanex.gui.AppWindow;
import t3.eldanex.gui.datamasking.datamaskinggui.datamaskingtab.commands.MaskingCommand;
import t3.eldanex.gui.ssh.credentials.model.SshCredentialMode;
import t3.eldanex.gui.tours.FeatureTourId;
import app.share.QuickShareRecipient;
import app.veltavio.SqlFormat;
import t3.veltavio.model.SqlConnection;
import t3.masking.DataMaskingUtil;
import t3.tasks.ui.TaskType;
import app.utils.DocumentMessages;
import app.utils.FeatureFlag;
import app.utils.PermissionChecker;
import app.utils.PlatformUtils;
import t3.utils.bookmarks.ui.model.BookmarkEditOutcome;
import t3.utils.bookmarks.ui.model.BookmarkItem;
import t3.utils.bookmarks.ui.model.BookmarkRecord;
import t3.utils.bookmarks.ui.model.BookmarkTab;
import t3.utils.connlist.CollectionNode;
import t3.utils.connlist.ConnectionTreeNode;
import t3.utils.connlist.DatabaseNode;
import app.utils.connman.ConnectionDescriptor;
import app.utils.connman.ConnectionError;
import app.utils.connman.SqlConnectionManager;
import app.utils.connman.MongoConnectionManager;
import app.utils.connman.ConnectionMode;
import app.utils.connman.ConnectionSettings;
import app.utils.connman.ConnectionStore;
import app.utils.connman.ColorPreferenceStore;
import app.utils.connman.UriBuilder;
import app.utils.docsview.DocumentsViewType;
import t3.utils.explain.ExplainVerbosity;
import t3.utils.export.ExportJob;
import t3.utils.export.ExportFormat;
import t3.utils.export.source.ExportSourceItem;
import t3.utils.export.unit.ExportUnit;
import t3.utils.process.ProcessRunner;
import t3.utils.settings.AiSettingsChecker;
import t3.utils.settings.OnlineSettingsStore;
import t3.utils.settings.SessionSettings;
import t3.utils.swt.SwtUtils;

/**
 * Single-constant enum used as a process-wide singleton; the bookmark edit callback refers to the
 * same INSTANCE that callers reach.
 */
public enum TelemetryReporter {
	INSTANCE;

	/**
	 * Half-open ranges [low, high) that getBucket turns into count labels; the rows ascend and
	 * each lower bound equals the previous upper bound, so a value matches at most one row.
	 */
	private static final double[][] THROUGHPUT_BRACKET_BOUNDS = new double[][]{
		 { 0, 1000 },
		 { 1000, 10000 },
		 { 10000, 100000 },
		 { 100000, 1000000 },
		 { 1000000, 10000000 },
		 { 10000000, 100000000 },
		 { 100000000, 1000000000 }
	};

	/**
	 * Scans the rows in order and returns the first label that fits: the zero-based row gives
	 * "<1000" rather than "0-1000", later rows give "low-high", and anything at or above the last
	 * upper bound gives ">1000000000". For 25000, rows 0 and 1 fail and row 2 matches, giving
	 * "10000-100000"; a negative value also gives "<1000". Bounds are cast to int for the text,
	 * which is exact for every bound in the table.
	 */
	private static String getBucket(final long value) {
		String bucketValue = "";
		// The labelled block lets a match jump past the fallback assignment; only when no row
		// matches does execution reach it.
		lookForBucket: {
			for (int x = 0; x < THROUGHPUT_BRACKET_BOUNDS.length; x++) {
				// Only row 0 has a zero lower bound, so this branch can fire only when x is 0,
				// which is why it reads row 0 directly.
				if ((THROUGHPUT_BRACKET_BOUNDS[x][0] == 0) && (value < THROUGHPUT_BRACKET_BOUNDS[x][1])) {
					bucketValue = "<" + (int) THROUGHPUT_BRACKET_BOUNDS[0][1];
					break lookForBucket;
				}
				if (value >= THROUGHPUT_BRACKET_BOUNDS[x][0] && value < THROUGHPUT_BRACKET_BOUNDS[x][1]) {
					bucketValue = (int) THROUGHPUT_BRACKET_BOUNDS[x][0] + "-" + (int) THROUGHPUT_BRACKET_BOUNDS[x][1];
					break lookForBucket;
				}

			}
			// Reached only when every row failed, meaning the value is at least the last upper
			// bound.
			bucketValue = ">" + (int) THROUGHPUT_BRACKET_BOUNDS[THROUGHPUT_BRACKET_BOUNDS.length - 1][1];
		}

		return bucketValue;
	}

	/**
	 * Runs lsb_release -a and joins its output lines, each followed by a newline; if the process
	 * is interrupted or fails with an I/O error, the error is logged at debug level and an empty
	 * string is returned.
	 */
	private static String getLinuxDistroInfo() {
		final StringBuilder builder = new StringBuilder();
		final List<String> command = List.of("lsb_release", "-a");
		try {
			ProcessRunner.runAndReadLines(command).forEach(l -> builder.append(l).append('\n'));
		}
		catch (InterruptedException | IOException exc) {
			Logger.debug(exc, "Error whilst attempting to read distro info.");
		}
		return builder.toString();
	}

	/**
	 * Read only when createGeneralDetails builds the snapshot; stays null, and is sent as null,
	 * until setAppVersion is called.
	 */
	private String appVersion;
	/**
	 * Like appVersion, copied into the snapshot as given and null until set.
	 */
	private String licenseType;
	/**
	 * Source of the Mongo connection list counted by collectMongoConnectionStats; connection
	 * events look up sharing through MongoConnectionManager.getInstance() instead.
	 */
	private MongoConnectionManager connectionManager;
	/**
	 * Source of the SQL connection list counted by collectSqlConnectionStats.
	 */
	private SqlConnectionManager sqlConnectionHandler;
	/**
	 * Copy-on-write list: log iterates a snapshot, so a listener added or removed while an event
	 * is being dispatched takes effect from the next event.
	 */
	private final List<TelemetryListener> listeners = new CopyOnWriteArrayList<>();
	/**
	 * Holds keys of the form node name, database and collection joined by dots, one per
	 * logDocumentCount call; this class only adds to it, so a key stays present for the life of
	 * the process.
	 */
	private final Set collectionDataSendPerSession = new HashSet();
	/**
	 * Consulted only for the checkForUpdates value in the general snapshot.
	 */
	private final OnlineSettingsStore onlineSettingsStore = new OnlineSettingsStore();

	/**
	 * Duplicates are not rejected, so a listener added twice receives every event twice;
	 * removeListener drops one occurrence at a time.
	 */
	public void addListener(final TelemetryListener listener) {
		listeners.add(listener);
	}

	public void removeListener(final TelemetryListener listener) {
		listeners.remove(listener);
	}

	public void setAppVersion(final String version) {
		appVersion = version;
	}

	public void setLicenseType(final String lt) {
		licenseType = lt;
	}

	public void setConnectionManager(final MongoConnectionManager cm) {
		connectionManager = cm;
	}

	public void setSQLConnectionManager(final SqlConnectionManager sqlCnHandler) {
		sqlConnectionHandler = sqlCnHandler;
	}

	/**
	 * Sends the event with a null Document, so listeners must accept null parameters.
	 */
	private void log(final TelemetryEvent event) {
		log(event, null);
	}

	/**
	 * Calls receive on each listener in registration order on the caller's thread; an exception
	 * from one listener propagates to the caller and the listeners after it do not get the event.
	 */
	private void log(final TelemetryEvent event, final Document params) {
		for (TelemetryListener listener : listeners) {
			listener.receive(event, params);
		}
	}

	/**
	 * Builds the shared parameters for Mongo connection events: type and cloudDB from the host
	 * checks, whether an ancestor folder is shared, mode and success only when non-null
	 * (disconnect and failure events pass null for both), the proxy kind and the authentication
	 * mode name.
	 */
	private Document createConnectionDetails(final ConnectionSettings connection, final ConnectionMode mode,
		final Boolean success) {
		final Document params = new Document();

		createConnectionTypeDetails(connection, params);
		params.append("shared", isInSharedFolder(MongoConnectionManager.getInstance(), connection));
		if (mode != null) {
			params.append("mode", mode.toString());
		}
		if (success != null) {
			params.append("success", success);
		}

		createConnectionProxyDetails(connection, params);

		// getAuthMode() must be non-null; its name is sent rather than the object.
		params.append("authMode", connection.getAuthMode().getName());

		return params;
	}

	/**
	 * Local wins over network, so a connection whose first host contains localhost is "local" even
	 * if its URI text matches a cloud suffix. cloudDB is added only for network connections,
	 * tested Atlas, then DocumentDB, then Cosmos DB; a connection found network only through a
	 * hosting suffix such as .mlab.com gets "other". A connection that is neither local nor
	 * network gets type "other" and no cloudDB key. For a first host ending in .mongodb.net the
	 * result is type "network" with cloudDB "atlas".
	 */
	private void createConnectionTypeDetails(final ConnectionSettings connection, final Document params) {
		String type = "other";

		if (isLocalConnection(connection)) {
			type = "local";
		}
		else if (isNetworkConnection(connection)) {
			type = "network";

			if (isAtlasConnection(connection)) {
				params.append("cloudDB", "atlas");
			}
			else if (isDocumentDBConnection(connection)) {
				params.append("cloudDB", "documentdb");
			}
			else if (isCosmosDBConnection(connection)) {
				params.append("cloudDB", "cosmosdb");
			}
			else {
				params.append("cloudDB", "other");
			}
		}

		params.append("type", type);
	}

	/**
	 * Maps the proxy scheme by prefix: any scheme starting with socks, such as socks5, becomes
	 * "socks", any starting with http, including https, becomes "http", and a null, empty or other
	 * scheme adds no proxy key. getProxy() must not return null.
	 */
	private static void createConnectionProxyDetails(final ConnectionDescriptor cs, final Document params) {
		final String proxy = Strings.nullToEmpty(cs.getProxy().getScheme());
		if (proxy.startsWith("socks")) {
			params.append("proxy", "socks");
		}
		else if (proxy.startsWith("http")) {
			params.append("proxy", "http");
		}
	}

	/** Whether the connection is kept in the store folder of a shared folder (or below it). */
	private static boolean isInSharedFolder(final ConnectionStore store, final ConnectionDescriptor connection) {
		// Starts at the connection's parent, so the connection itself is not tested, and climbs
		// until getParent returns null; the first shared ancestor ends the walk with true.
		for (ConnectionDescriptor folder = store.getParent(connection); folder != null; folder = store.getParent(folder)) {
			if (folder.isSharedFolder()) {
				return true;
			}
		}
		return false;
	}

	/**
	 * SQL connections get a smaller document than Mongo ones: type, shared and proxy only, with no
	 * cloudDB, mode, success or authMode keys.
	 */
	private Document createConnectionDetails(final SqlConnection connection) {
		final Document params = new Document();

		// Anything not local counts as network here, including a connection with no hosts; the
		// Mongo path would call such a connection "other".
		String stype = isLocalConnection(connection) ? "local" : "network";

		params.append("type", stype);

		params.append("shared", isInSharedFolder(SqlConnectionManager.getInstance(), connection));
		createConnectionProxyDetails(connection, params);

		return params;
	}

	/**
	 * success is forwarded as given; null leaves the success key out.
	 */
	public void logConnected(final ConnectionSettings connection, final ConnectionMode mode, final Boolean success) {
		final Document params = createConnectionDetails(connection, mode, success);
		log(TelemetryEvent.CONNECTED, params);
	}

	/**
	 * A null error still logs the event, only without a message key.
	 */
	public void logFailedConnection(final ConnectionError error, final ConnectionSettings connection) {
		final Document params = createConnectionDetails(connection, null, null);
		if (error != null) {
			params.append("message", error.getMessage());
		}
		log(TelemetryEvent.CONNECTION_FAILED, params);
	}

	public void logConnected(final SqlConnection connection) {
		final Document params = createConnectionDetails(connection);
		log(TelemetryEvent.SQL_CONNECTED, params);
	}

	/**
	 * The version text is sent as given; logSQLConnectedVersion below sends the same shape under
	 * the SQL event.
	 */
	public void logConnectedVersion(final String version) {
		final Document params = new Document()
			.append("version", version);
		log(TelemetryEvent.CONNECTED_VERSION, params);
	}

	public void logSQLConnectedVersion(final String version) {
		final Document params = new Document()
			.append("version", version);
		log(TelemetryEvent.SQL_CONNECTED_VERSION, params);
	}

	/**
	 * All three values are passed through unchanged, nulls included.
	 */
	public void logObtainAccessTokenFailed(final String domain, final String lmApiUrl, final String response) {
		final Document params = new Document()
			.append("domain", domain)
			.append("lmApiUrl", lmApiUrl)
			.append("response", response);
		log(TelemetryEvent.OBTAIN_ACCESS_TOKEN_FAILED, params);
	}

	public void logDisconnected(final ConnectionSettings connection) {
		final Document params = createConnectionDetails(connection, null, null);
		log(TelemetryEvent.DISCONNECTED, params);
	}

	public void logDisconnected(final SqlConnection connection) {
		final Document params = createConnectionDetails(connection);
		log(TelemetryEvent.SQL_DISCONNECTED, params);
	}

	public void logOpenedConnectionFromMyConnectionResources() {
		log(TelemetryEvent.OPENED_CONNECTION_FROM_MY_CONNECTION_RESOURCES);
	}

	public void logOpenedConnectionFromConnectionManagerList() {
		log(TelemetryEvent.OPENED_CONNECTION_FROM_CONNECTION_MANAGER_LIST);
	}

	public void logOpenedConnectionFromToolbarDropDown() {
		log(TelemetryEvent.OPENED_CONNECTION_FROM_TOOLBAR_DROP_DOWN);
	}

	public void logOpenedConnectionFromQuickstartPage() {
		log(TelemetryEvent.OPENED_CONNECTION_FROM_QUICKSTART_PAGE);
	}

	/**
	 * registeredFrom is converted through DocumentMessages.toTelemetryValue; logValidatorOpen and
	 * the AI helper methods send their registeredFrom text unchanged.
	 */
	public void logOpenedCollectionView(final String registeredFrom) {
		final Document params = new Document("registeredFrom", DocumentMessages.toTelemetryValue(registeredFrom));
		log(TelemetryEvent.OPENED_COLLECTION_VIEW, params);
	}

	public void logColorCodeConnection() {
		log(TelemetryEvent.COLOR_CODE_CONNECTION);
	}

	/**
	 * This overload sends the same OPENED_COLLECTION_VIEW event as the one above but with a null
	 * Document, so listeners see that event in both shapes.
	 */
	public void logOpenedCollectionView() {
		log(TelemetryEvent.OPENED_COLLECTION_VIEW);
	}

	public void logOpenedCollectionViewCustomPageSize() {
		log(TelemetryEvent.OPENED_COLLECTION_VIEW_CUSTOM_PAGE_SIZE);
	}

	public void logOpenedViewView() {
		log(TelemetryEvent.OPENED_VIEW_VIEW);
	}

	public void logOpenedReferenceView() {
		log(TelemetryEvent.OPENED_REFERENCE_VIEW);
	}

	/**
	 * Sends one flag per find option plus the view type, so the event records which options were
	 * used but none of their values.
	 */
	public void logExecutedFindQueryInCollectionView(final boolean queryIsSet, final boolean projectionIsSet,
		final boolean sortIsSet, final boolean skipIsSet, final boolean limitIsSet,
		final boolean buiderIsSet, final String viewType, final boolean isView, final boolean isAllowDiskUse,
		final boolean isCollation) {
		final Document params = new Document()
			.append("isQuery", queryIsSet)
			.append("isProjection", projectionIsSet)
			.append("isSort", sortIsSet)
			.append("isSkip", skipIsSet)
			.append("isLimit", limitIsSet)
			.append("isQueryBuilder", buiderIsSet)
			.append("viewType", viewType)
			.append("isView", isView)
			.append("allowDiskUse", isAllowDiskUse)
			.append("isCollation", isCollation);

		log(TelemetryEvent.EXECUTED_FIND_QUERY_IN_COLLECTION_VIEW, params);
	}

	public void logCopyAndPasteItemBetweenConnections() {
		log(TelemetryEvent.COPY_AND_PASTE_ITEM_BETWEEN_CONNECTIONS);
	}

	public void logOpenedIndexTab() {
		log(TelemetryEvent.OPENED_INDEX_TAB);
	}

	public void logOpenedIntelliShell(final String registeredFrom) {
		final Document params = new Document("registeredFrom", DocumentMessages.toTelemetryValue(registeredFrom));
		log(TelemetryEvent.OPENED_INTELLISHELL, params);
	}

	/**
	 * Logs nothing for a null path; otherwise only the int from hash is sent, so the same path
	 * gives the same number within a run while the path itself is not passed on.
	 */
	public void logOpenedFileInIntelliShell(final String filepath) {
		if (filepath == null) return;
		final Document params = new Document("hash", hash(filepath));
		log(TelemetryEvent.OPENED_FILE_IN_INTELLISHELL, params);
	}

	public void logEnabledQueryAssist() {
		log(TelemetryEvent.ENABLED_QUERY_ASSIST);
	}

	public void logDisabledQueryAssist() {
		log(TelemetryEvent.DISABLED_QUERY_ASSIST);
	}

	public void logExecutedQueryInIntelliShell(final String executionStyle, final String viewType) {
		final Document params = new Document()
			.append("executionStyle", executionStyle)
			.append("viewType", viewType);
		log(TelemetryEvent.EXECUTED_QUERY_IN_INTELLISHELL, params);
	}

	public void logOpenedSqlTab(final String registeredFrom) {
		final Document params = new Document("registeredFrom", DocumentMessages.toTelemetryValue(registeredFrom));
		log(TelemetryEvent.OPENED_SQL_TAB, params);
	}

	/**
	 * Same null rule and hashing as logOpenedFileInIntelliShell.
	 */
	public void logOpenedFileInSqlTab(final String filepath) {
		if (filepath == null) return;
		final Document params = new Document("hash", hash(filepath));
		log(TelemetryEvent.OPENED_FILE_IN_SQL_TAB, params);
	}

	/**
	 * The three strings are sent as given; this class does not check them against any fixed set.
	 */
	public void logExecutedQueryInSqlTab(final String activeTab, final String viewType, final String querySource) {
		final Document params = new Document()
			.append("activeTab", activeTab)
			.append("viewType", viewType)
			.append("querySource", querySource);

		log(TelemetryEvent.EXECUTED_QUERY_IN_SQL_TAB, params);
	}

	public void logOpenedAggregationScreen(final String registeredFrom) {
		final Document params = new Document("registeredFrom", DocumentMessages.toTelemetryValue(registeredFrom));
		log(TelemetryEvent.OPENED_AGGREGATION_SCREEN, params);
	}

	/**
	 * Same null rule and hashing as logOpenedFileInIntelliShell.
	 */
	public void logOpenedFileInAggregationScreen(final String filepath) {
		if (filepath == null) return;
		final Document params = new Document("hash", hash(filepath));
		log(TelemetryEvent.OPENED_FILE_IN_AGGREGATION_SCREEN, params);
	}

	/**
	 * numStages is the whole pipeline length; the two stage variants below send the chosen stage
	 * number alongside it.
	 */
	public void logExecutedEntirePipelineInAggregationScreen(final int numStages, final boolean retainingResults,
		final String viewType, final boolean isView) {
		final Document params = new Document()
			.append("numStages", numStages)
			.append("isRetainResults", retainingResults)
			.append("viewType", viewType)
			.append("isView", isView);

		log(TelemetryEvent.EXECUTED_FULL_PIPELINE_IN_AGGREGATION_SCREEN, params);
	}

	public void logExecutedInputToStageInAggregationScreen(final int stageNum, final int numStages,
		final boolean retainingResults, final String viewType, final boolean isView) {
		final Document params = new Document()
			.append("stageNum", stageNum)
			.append("numStages", numStages)
			.append("isRetainResults", retainingResults)
			.append("viewType", viewType)
			.append("isView", isView);

		log(TelemetryEvent.EXECUTED_INPUT_TO_STAGE_IN_AGGREGATION_SCREEN, params);
	}

	public void logExecutedOutputFromStageInAggregationScreen(final int stageNum, final int numStages,
		final boolean retainingResults, final String viewType, final boolean isView) {
		final Document params = new Document()
			.append("stageNum", stageNum)
			.append("numStages", numStages)
			.append("isRetainResults", retainingResults)
			.append("viewType", viewType)
			.append("isView", isView);

		log(TelemetryEvent.EXECUTED_OUTPUT_FROM_STAGE_IN_AGGREGATION_SCREEN, params);
	}

	public void logOpenedSearchTab() {
		log(TelemetryEvent.OPENED_SEARCH_TAB);
	}

	public void logOpenedCreateView() {
		log(TelemetryEvent.OPENED_CREATE_VIEW);
	}

	public void logOpenedEditView() {
		log(TelemetryEvent.OPENED_EDIT_VIEW);
	}

	public void logOpenedMapReduceScreen() {
		log(TelemetryEvent.OPENED_MAP_REDUCE_SCREEN);
	}

	/**
	 * Same null rule and hashing as logOpenedFileInIntelliShell.
	 */
	public void logOpenedFileInMapReduceScreen(final String filepath) {
		if (filepath == null) return;
		final Document params = new Document("hash", hash(filepath));
		log(TelemetryEvent.OPENED_FILE_IN_MAP_REDUCE_SCREEN, params);
	}

	public void logOpenedVisualQueryBuilder(final String activeTab) {
		final Document params = new Document("activeTab", activeTab);
		log(TelemetryEvent.OPENED_VQB, params);
	}

	public void logExecutedVisualQueryBuilder(final String activeTab) {
		final Document params = new Document("activeTab", activeTab);
		log(TelemetryEvent.EXECUTED_VQB, params);
	}

	/**
	 * The map-reduce events record only the retain flag, view type and, for the stage variants,
	 * the stage name.
	 */
	public void logExecutedFullJobInMapReduceScreen(final boolean retainingResults, final String viewType) {
		final Document params = new Document()
			.append("isRetainResults", retainingResults)
			.append("viewType", viewType);

		log(TelemetryEvent.EXECUTED_FULL_JOB_IN_MAP_REDUCE_SCREEN, params);
	}

	public void logExecutedInputToStageInMapReduceScreen(final String stageName, final boolean retainingResults,
		final String viewType) {
		final Document params = new Document()
			.append("stage", stageName)
			.append("isRetainResults", retainingResults)
			.append("viewType", viewType);

		log(TelemetryEvent.EXECUTED_INPUT_TO_STAGE_IN_MAP_REDUCE_SCREEN, params);
	}

	public void logExecutedOutputFromStageInMapReduceScreen(final String stageName, final boolean retainingResults,
		final String viewType) {
		final Document params = new Document()
			.append("stage", stageName)
			.append("isRetainResults", retainingResults)
			.append("viewType", viewType);

		log(TelemetryEvent.EXECUTED_OUTPUT_TO_STAGE_IN_MAP_REDUCE_SCREEN, params);
	}

	/**
	 * Both view types go through toTelemetryValue, so the event carries their telemetry labels
	 * rather than the enum objects.
	 */
	public void logSwitchedViewType(final DocumentsViewType from, final DocumentsViewType to) {
		final Document params = new Document()
			.append("from", DocumentMessages.toTelemetryValue(from))
			.append("to", DocumentMessages.toTelemetryValue(to));
		log(TelemetryEvent.SWITCHED_VIEW_TYPE, params);
	}

	public void logOpenedStoredJsManager() {
		log(TelemetryEvent.OPENED_STORED_JS_MANAGER);
	}

	public void logOpenedSqlImportTab() {
		log(TelemetryEvent.OPENED_SQL_IMPORT_TAB);
	}

	public void logOpenedMigrationFromSqlTab() {
		log(TelemetryEvent.OPENED_MIGRATION_FROM_SQL_TAB);
	}

	public void logOpenedMigrationToSqlTab() {
		log(TelemetryEvent.OPENED_MIGRATION_TO_SQL_TAB);
	}

	public void logHackoladeSqlMigrationFileAdded() {
		log(TelemetryEvent.HACKOLADE_SQL_MIGRATION_FILE_ADDED);
	}

	public void logHackoladeSqlMigrationStarted() {
		log(TelemetryEvent.HACKOLADE_SQL_MIGRATION_STARTED);
	}

	public void logOpenedUsersTab() {
		log(TelemetryEvent.OPENED_USERS_TAB);
	}

	public void logOpenedRolesTab() {
		log(TelemetryEvent.OPENED_ROLES_TAB);
	}

	public void logOpenedGridFsTab() {
		log(TelemetryEvent.OPENED_GRIDFS_TAB);
	}

	public void logOpenedDataCompareAndSync() {
		log(TelemetryEvent.OPENED_DATA_COMPARE_AND_SYNC);
	}

	/**
	 * Builds one summary Document per comparison and sends them all as a list under comparisons; a
	 * job with no comparisons still logs the event with an empty list. Only counts, modes and
	 * flags are sent, never field names or filter contents.
	 */
	public void logRanComparisonInDataCompareAndSync(final DataCompareJob job) {
		final List comparisonsInfo = new ArrayList();

		for (CompareRowBase comparison : job.getComparisons()) {
			// which fields are being used for matching documents (match on _id field or use a selection of field)
			final String matchOnFieldsType = comparison.usesDefaultMatch() ? "ID" : "SELECTED_FIELDS";

			// How many fields are being used for matching documents (if not using _id field for matching)
			final int numberOfFieldsUsedForMatching = comparison.matchFields().size();

			// Documents comparison type selected by user
			final String comparisonType = comparison.fieldMode().toString();

			// How many fields are used as specified fields
			final int numberOfSpecifiedFields = comparison.specificFields().size();

			// How many fields are used as ignored fields
			final int numberOfIgnoredFields = comparison.ignoredFields().size();

			// Number of records in each bulk while running the command.
			final int batchSize = comparison.batchSize();

			// Does a filter exist for the source collection?
			final boolean hasSourceCollectionFilter = !DocumentMessages.isNullOrEmpty(comparison.getSource().getFilter());

			// Does a filter exist for the target collection?
			final boolean hasTargetCollectionFilter = !DocumentMessages.isNullOrEmpty(comparison.getTarget().getFilter());

			// Check if both collection filters are equal (true if both are null)
			final boolean hasSameCollectionFilters = Objects.equals(comparison.getSource().getFilter(), comparison.getTarget().getFilter());

			// treatNumbersEqually is read straight from the row; the other values were worked out
			// above.
			final Document comparisonInfo = new Document()
				.append("matchOn", matchOnFieldsType)
				.append("numSelectedFields", numberOfFieldsUsedForMatching)
				.append("compare", comparisonType)
				.append("numSpecifiedFields", numberOfSpecifiedFields)
				.append("numIgnoredFields", numberOfIgnoredFields)
				.append("batchSize", batchSize)
				.append("isSourceFilter", hasSourceCollectionFilter)
				.append("isTargetFilter", hasTargetCollectionFilter)
				.append("isSameFilter", hasSameCollectionFilters)
				.append("treatNumbersEqually", comparison.treatNumbersEqually());

			comparisonsInfo.add(comparisonInfo);
		}

		final Document params = new Document("comparisons", comparisonsInfo);
		log(TelemetryEvent.RAN_COMPARISON_IN_DATA_COMPARE_AND_SYNC, params);
	}

	public void logOpenedSchemaExplorer() {
		log(TelemetryEvent.OPENED_SCHEMA_EXPLORER);
	}

	/**
	 * Records the schema analysis options: what was analysed, the sample size, whether array
	 * elements were omitted and whether a query or sort was set.
	 */
	public void logRanAnalysisInSchemaExplorer(final String analyzeWhat, final int analyzeN, final boolean omitArrays,
		final boolean query, final boolean sort) {
		final Document params = new Document()
			.append("analyze", analyzeWhat)
			.append("analyzeN", analyzeN)
			.append("isOmitArrayElements", omitArrays)
			.append("isQuery", query)
			.append("isSort", sort);

		log(TelemetryEvent.RAN_ANALYSIS_IN_SCHEMA_EXPLORER, params);
	}

	/**
	 * sqlFormat is fixed to "N/A" for plain imports; the SQL migration events below put a real
	 * SqlFormat name under the same key.
	 */
	public void logExecutedImport(final String fileType, final boolean isFromClipboard) {
		final Document params = new Document()
			.append("sourceFormat", fileType)
			.append("isFromClipboard", isFromClipboard)
			.append("sqlFormat", "N/A");

		log(TelemetryEvent.EXECUTED_IMPORT, params);
	}

	/**
	 * format must be non-null; its enum name is sent.
	 */
	public void logExecutedMigrationFromSql(final SqlFormat format) {
		final Document params = new Document()
			.append("sqlFormat", format.name());

		log(TelemetryEvent.EXECUTED_MIGRATION_FROM_SQL, params);
	}

	/**
	 * The unit counts are sent as given; createExportExecutionDetails derives the same two counts
	 * itself from an ExportJob.
	 */
	public void logExecutedMigrationToSql(final SqlFormat format, final int totalExportUnits,
		final int totalIncrementalUnits) {
		final Document params = new Document()
			.append("sqlFormat", format.name())
			.append("numberOfExportUnits", totalExportUnits)
			.append("numberOfIncrementalUnits", totalIncrementalUnits);

		log(TelemetryEvent.EXECUTED_MIGRATION_TO_SQL, params);
	}

	public void logExecutedReschema(final int numTargets) {
		final Document params = new Document().append("numUnits", numTargets);

		log(TelemetryEvent.EXECUTED_RESCHEMA, params);
	}

	public void logOpenExportTab(final List<ExportSourceItem> sources, final ExportFormat format,
		final String registeredFrom) {
		log(TelemetryEvent.OPENED_EXPORT_TAB, createExportTelemetryDetails(sources, format, registeredFrom));
	}

	/**
	 * Lists each source's type in input order, keeping duplicates, so two sources of the same kind
	 * appear twice. format must be non-null.
	 */
	private Document createExportTelemetryDetails(final List<ExportSourceItem> sources, final ExportFormat format,
		final String registeredFrom) {
		final List<String> sourceNames = sources.stream().map(ExportSourceItem::getSourceType).toList();
		return new Document("format", format.name())
			.append("exportSources", sourceNames)
			.append("origin", registeredFrom);
	}

	public void logExecutedExport(final ExportJob exportJob, final List exportDetails) {
		log(TelemetryEvent.EXECUTED_EXPORT, createExportExecutionDetails(exportJob, exportDetails));
	}

	/**
	 * Counts units flagged incremental among all export units: with 5 units of which 2 are
	 * incremental it sends numberOfExportUnits 5 and numberOfIncrementalUnits 2. exportDetails is
	 * passed through as the caller built it.
	 */
	private Document createExportExecutionDetails(final ExportJob exportJob, final List exportDetails) {
		final int totalIncrementalUnits = (int) exportJob.getExportUnits()
			.stream()
			.filter(ExportUnit::isIncremental)
			.count();
		return new Document()
			.append("numberOfExportUnits", exportJob.getExportUnits().size())
			.append("numberOfIncrementalUnits", totalIncrementalUnits)
			.append("exportDetails", exportDetails);
	}

	/**
	 * The connection is identified only by a hash of its settings id, so counts from one
	 * connection can be grouped without sending the id.
	 */
	private Document createDatabaseCountDetails(final ConnectionTreeNode cn, final int count) {
		return new Document()
			.append("hash", hash(cn.getConnection().getSettings().getId().toString()))
			.append("count", count);
	}

	public void logDatabaseCount(final ConnectionTreeNode cn, final int count) {
		final Document params = createDatabaseCountDetails(cn, count);
		log(TelemetryEvent.DATABASE_COUNT, params);
	}

	/**
	 * The hash input joins the connection id and database name with a dot, so the same database
	 * name under two connections yields two different hashes.
	 */
	private Document createCollectionCountDetails(final DatabaseNode dbn, final int count) {
		return new Document()
			.append("hash", hash(dbn.getConnection().getSettings().getId() + "." + dbn.getName()))
			.append("count", count);
	}

	public void logCollectionCount(final DatabaseNode dbn, final int count) {
		final Document params = createCollectionCountDetails(dbn, count);
		log(TelemetryEvent.COLLECTION_COUNT, params);
	}

	/**
	 * True once logDocumentCount has run for the key during this process; the key must be built
	 * the same way, as node name, database and collection joined by dots.
	 */
	public boolean isCollectionDataAlreadySent(final String key) {
		return collectionDataSendPerSession.contains(key);
	}

	/**
	 * Sends only the count bucket, never the key: 25000 documents give countRange "10000-100000".
	 * The key is recorded after dispatch, so if a listener throws, the key is not added.
	 */
	public void logDocumentCount(final CollectionNode cn, final int count) {
		final String key = cn.getConnectionTreeNode().getName() + "." + cn.getDatabaseName() + "." + cn.getName();

		final Document params = new Document()
			.append("countRange", getBucket(count));

		log(TelemetryEvent.DOCUMENT_COUNT, params);

		collectionDataSendPerSession.add(key);
	}

	public void logInlineEditStarted() {
		log(TelemetryEvent.INLINE_EDIT_STARTED);
	}

	/**
	 * The second key contains a space, "current language", so anything reading the event must
	 * match it exactly.
	 */
	public void logOpenedQueryCodeTab(final String parentTab, final String currentLanguage) {
		final Document params = new Document()
			.append("parentTab", parentTab)
			.append("current language", currentLanguage);
		log(TelemetryEvent.OPEN_QUERY_CODE_SUBTAB, params);
	}

	public void logQueryCodeSwitchComboLanguage(final String parentTab, final String fromLanguage,
		final String toLanguage) {
		final Document params = new Document()
			.append("parentTab", parentTab)
			.append("from", fromLanguage)
			.append("to", toLanguage);
		log(TelemetryEvent.QUERY_CODE_SWITCHED_LANGUAGE_DETAILS, params);
	}

	public void logClickOnToolbarIcon(final String toolIconId) {
		final Document params = new Document()
			.append("toolIconId", toolIconId);
		log(TelemetryEvent.TOOLBAR_ICON_CLICK, params);
	}

	public void logOpenedCurrentOps() {
		log(TelemetryEvent.OPENED_CURRENT_OPS);
	}

	/**
	 * A null exception still logs the event, with an empty Document rather than a null one.
	 */
	public void logFailedReadingCurrentOps(final MongoException mongoEx) {
		final Document params = new Document();
		if (mongoEx != null) {
			params
				.append("code", mongoEx.getCode())
				.append("message", mongoEx.getMessage());
		}
		log(TelemetryEvent.FAILED_READING_CURRENT_OPS, params);
	}

	/**
	 * dialogType goes under the action key and selectedAction under result.
	 */
	public void logNonCommercialRestrictionsOnConnectionsDialogShown(final String dialogType,
		final String selectedAction) {
		final Document params = new Document()
			.append("action", dialogType)
			.append("result", selectedAction);
		log(TelemetryEvent.NON_COMMERCIAL_RESTRICTIONS_ON_CONNECTIONS_DIALOG_SHOWN, params);
	}

	public void logNonCommercialRestrictionsOnSelectConnectionsWizardAction(final String selectedAction) {
		final Document params = new Document()
			.append("action", selectedAction);
		log(TelemetryEvent.NON_COMMERCIAL_RESTRICTIONS_ON_SELECT_CONNECTIONS_WIZARD_ACTION, params);
	}

	/**
	 * exitCode is sent as given alongside the before and after versions.
	 */
	public void logUpdateDownload(final String newVersionBeforeUpdate, final String newVersionAfterUpdate,
		final int exitCode) {
		final Document params = new Document()
			.append("updatingFromVersion", newVersionBeforeUpdate)
			.append("updatingToVersion", newVersionAfterUpdate)
			.append("exitCode", exitCode);
		log(TelemetryEvent.UPDATE_DOWNLOAD, params);
	}

	public void logUpdatePromptDecision(final String clickedButton) {
		final Document params = new Document()
			.append("clickedButton", clickedButton);
		log(TelemetryEvent.UPDATE_PROMPT_DECISION, params);
	}

	public void logChangedDefaultCollectionView(final String previousDefaultView, final String newDefaultView) {
		final Document params = new Document()
			.append("previousViewType", previousDefaultView)
			.append("newViewType", newDefaultView);
		log(TelemetryEvent.DEFAULT_COLLECTION_VIEW_CHANGED, params);
	}

	/**
	 * verbosity must be non-null; its toString text is sent.
	 */
	public void logExplainFailed(final ExplainVerbosity verbosity) {
		final Document params = new Document().append("verbosity", verbosity.toString());
		log(TelemetryEvent.EXPLAIN_FAILED, params);
	}

	public void logExplainExecuted(final ExplainVerbosity verbosity) {
		final Document params = new Document().append("verbosity", verbosity.toString());
		log(TelemetryEvent.EXPLAIN_EXECUTED, params);
	}

	public void logReschemaAddedTarget(final boolean isNewTarget) {
		final Document params = new Document().append("isNewTarget", isNewTarget);
		log(TelemetryEvent.RESCHEMA_ADDED_TARGET, params);
	}

	/**
	 * launch is "scheduled" or "manual" from the flag; taskType must be non-null.
	 */
	public void logTaskExecuted(final TaskType taskType, final boolean scheduled) {
		final Document params = new Document()
			.append("type", taskType.getType())
			.append("launch", scheduled ? "scheduled" : "manual");
		log(TelemetryEvent.TASK_EXECUTED, params);
	}

	/**
	 * Both collections are stored in the Document by reference, not copied.
	 */
	public void logTaskScheduled(final List taskUnitTypes, final Map schedule) {
		final Document params = new Document()
			.append("type", taskUnitTypes)
			.append("schedule", schedule);
		log(TelemetryEvent.TASK_SCHEDULED, params);
	}

	public void logTaskSchedulerOpened(final List taskUnitTypes) {
		final Document params = new Document().append("type", taskUnitTypes);
		log(TelemetryEvent.OPENED_TASK_SCHEDULER, params);
	}

	public void logTasksCloned(final Map typesInfo) {
		final Document params = new Document().append("type", typesInfo);
		log(TelemetryEvent.TASKS_CLONED, params);
	}

	public void logDataMaskingOpened() {
		log(TelemetryEvent.OPENED_DATA_MASKING_TAB);
	}

	public void logIntelliShellScriptTabOpened() {
		log(TelemetryEvent.OPENED_INTELLISHELL_SCRIPT_TAB);
	}

	/**
	 * The whole parameter document comes from DataMaskingUtil.createExecutionDetails.
	 */
	public void logDataMaskingExecuted(final List collectedInfo) {
		final Document params = DataMaskingUtil.createExecutionDetails(collectedInfo);
		log(TelemetryEvent.EXECUTED_DATA_MASKING, params);
	}

	/**
	 * The same parameters go to one of two events: RUN_ALL_TASK_UNITS when runAllEnabled is true,
	 * RUN_SELECTED_UNITS otherwise.
	 */
	public void logRunTaskUnits(final String taskTabName, final String runType, final boolean runAllEnabled) {
		final Document params = new Document()
			.append("taskTab", taskTabName)
			.append("runType", runType);
		if (runAllEnabled) {
			log(TelemetryEvent.RUN_ALL_TASK_UNITS, params);
		}
		else {
			log(TelemetryEvent.RUN_SELECTED_UNITS, params);
		}
	}

	/**
	 * put has the same effect here as append; taskID must be non-null.
	 */
	public void logDataMaskingCmdExecuted(final UUID taskID, final MaskingCommand cmd) {
		final Document params = new Document();
		params.put("unitID", taskID.toString());
		params.put("executed_command", DataMaskingUtil.describeCommand(cmd));
		log(TelemetryEvent.EXECUTED_DATA_MASKING_COMMAND, params);
	}

	/**
	 * Shown and dismissed banners send the banner text; the link event below sends the clicked
	 * link instead.
	 */
	public void logInAppBannerShown(final String notificationKey, final String text) {
		final Document params = new Document("bannerText", text).append("notificationKey", notificationKey);
		log(TelemetryEvent.INAPP_BANNER_SHOWN, params);
	}

	public void logInAppBannerDismissed(final String notificationKey, final String text) {
		final Document params = new Document("bannerText", text).append("notificationKey", notificationKey);
		log(TelemetryEvent.INAPP_BANNER_DISMISS_CLICKED, params);
	}

	public void logInAppBannerLinkClicked(final String notificationKey, final String link) {
		final Document params = new Document("linkClicked", link).append("notificationKey", notificationKey);
		log(TelemetryEvent.INAPP_BANNER_LINK_CLICKED, params);
	}

	/**
	 * Evaluates onValidate exactly once, logs BOOKMARK_ADDED only when it returns true, and
	 * returns that result. A supplier returning null makes the unboxing throw, and a null tab or
	 * item returns true without logging, because logBookmarkEvent drops it.
	 */
	public boolean logBookmarkAdded(final BookmarkTab bookmarkTab, final BookmarkItem item,
		final Supplier<Boolean> onValidate) {
		boolean bookmarkAdded = false;
		if (onValidate.get()) {
			logBookmarkEvent(bookmarkTab, item, TelemetryEvent.BOOKMARK_ADDED);
			bookmarkAdded = true;
		}
		return bookmarkAdded;
	}

	/**
	 * Logs without validation, apart from the null checks in logBookmarkEvent.
	 */
	public void logBookmarkAdded(final BookmarkTab bookmarkTab, final BookmarkItem item) {
		logBookmarkEvent(bookmarkTab, item, TelemetryEvent.BOOKMARK_ADDED);
	}

	/**
	 * Logs the opening at once and registers a callback for the edit result. The callback runs on
	 * the thread that completes the future, or right away if it is already complete; an outcome
	 * that was not saved, or a future that completes exceptionally, logs nothing more.
	 */
	public void logEditBookmarkOpenedAndBookmarkEdited(final BookmarkTab bookmarkTab, final BookmarkItem item,
		final CompletableFuture<BookmarkEditOutcome> onEditFinishedFuture) {
		logEditBookmarkOpened(bookmarkTab, item);
		onEditFinishedFuture.thenAccept(outcome -> {
			if (outcome.isSaved()) {
				INSTANCE.logBookmarkEdited(bookmarkTab, item, outcome);
			}
		});
	}

	public void logEditBookmarkOpened(final BookmarkTab bookmarkTab, final BookmarkItem item) {
		logBookmarkEvent(bookmarkTab, item, TelemetryEvent.OPEN_EDIT_BOOKMARK);
	}

	public void logBookmarkEdited(final BookmarkTab bookmarkTab, final BookmarkItem item, final BookmarkEditOutcome outcome){
		logBookmarkEvent(bookmarkTab, item, TelemetryEvent.BOOKMARK_EDITED, outcome);
	}

	private void logBookmarkEvent(final BookmarkTab bookmarkTab, final BookmarkItem item, final TelemetryEvent eventName) {
		logBookmarkEvent(bookmarkTab, item, eventName, null);
	}
	/**
	 * A null tab or item drops the event without logging. isBookmarkChanged is added only when an
	 * outcome is given, and is true only for BOOKMARK_SAVED_AND_CHANGED.
	 */
	private void logBookmarkEvent(final BookmarkTab bookmarkTab, final BookmarkItem item, final TelemetryEvent eventName, final BookmarkEditOutcome outcome) {
		if (bookmarkTab == null || item == null) {
			return;
		}
		final Document params = new Document("parentTab", bookmarkTab.getTabName())
			.append("registeredFrom", item.getLocation())
			.append("method", item.getMethod());
		if (outcome != null) {
			params.append("isBookmarkChanged", outcome == BookmarkEditOutcome.BOOKMARK_SAVED_AND_CHANGED);
		}
		log(eventName, params);
	}

	/**
	 * A null array logs nothing; tourId must be non-null.
	 */
	public void logFeatureTourUsage(final FeatureTourId tourId, final long[] stepsTimes) {
		if (stepsTimes == null){
			return;
		}
		// The cap is written into the caller's array, so the caller sees the capped values too;
		// {120000, 450} is sent as "[99999, 450]".
		for (int i = 0; i < stepsTimes.length; i++) {
			// Cap each step time at 99999
			if (stepsTimes[i] > 99999L) {
				stepsTimes[i] = 99999L;
			}
		}
		final Document params = new Document("tourId", tourId.toString()).append("stepsTimes", Arrays.toString(stepsTimes));
		log(TelemetryEvent.FEATURE_TOUR_SHOWN, params);
	}

	/**
	 * Same null rule and parameter keys as logBookmarkEvent, read from the record rather than an
	 * item.
	 */
	public void logBookmarkApplied(final BookmarkTab bookmarkTab, final BookmarkRecord bookmarkRecord) {
		if (bookmarkTab == null || bookmarkRecord == null) {
			return;
		}
		final Document params = new Document("parentTab", bookmarkTab.getTabName())
			.append("registeredFrom", bookmarkRecord.getLocation())
			.append("method", bookmarkRecord.getMethod());
		log(TelemetryEvent.BOOKMARK_APPLIED, params);
	}
	/**
	 * bookmarkTab must be non-null; this method does not apply the null check that
	 * logBookmarkApplied does.
	 */
	public void logHistoryItemApplied(final BookmarkTab bookmarkTab){
		final Document params = new Document("parentTab", bookmarkTab.getTabName());
		log(TelemetryEvent.HISTORY_ITEM_APPLIED, params);
	}

	/**
	 * registeredFrom is always "Run button" for this event.
	 */
	public void logBookmarkExecuted(final String parentTab, final boolean isBookmarkChanged){
		final Document params = new Document("parentTab", parentTab);
		params.append("registeredFrom", "Run button");
		params.append("isBookmarkChanged", isBookmarkChanged);
		log(TelemetryEvent.BOOKMARK_EXECUTED, params);
	}

	public void logCreateNewSharedFolder() {
		log(TelemetryEvent.CREATE_SHARED_FOLDER_OPENED);
	}

	/**
	 * errors must be non-null; an empty list leaves the error key out.
	 */
	public void logCreateNewSharedFolderFinished(final Map resourceCount, final int userCount, final boolean success, final List errors) {
		final Document params = new Document("resourceCount", resourceCount);
		params.append("userCount", userCount);
		params.append("success", success);
		if (!errors.isEmpty()) {
			params.append("error", errors);
		}
		log(TelemetryEvent.CREATE_SHARED_FOLDER_FINISHED, params);
	}

	public void logManageUserRoleForSharedFolderOpened() {
		log(TelemetryEvent.MANAGE_SHARED_FOLDER_USER_ROLES_OPENED);
	}

	/**
	 * Same rule as above: error must be non-null and an empty list leaves the key out.
	 */
	public void logUserRoleChangedForSharedFolder(final boolean success, final List error) {
		final Document params = new Document("success", success);
		if (!error.isEmpty()) {
			params.append("error", error);
		}
		log(TelemetryEvent.MANAGE_SHARED_FOLDER_USER_ROLES_ATTEMPTED, params);
	}

	public void logEmailVerificationBannerOpened(final String location){
		final Document params = new Document("location", location);
		log(TelemetryEvent.EMAIL_VERIFICATION_PROMPT_ATTEMPTED, params);
	}

	public void logRefreshServerResourcesClicked(){
		log(TelemetryEvent.REFRESH_RESOURCE_INFO_PANE_ATTEMPT);
	}

	/**
	 * The flag is stored under the teamSharingDisabled key as given.
	 */
	public void logDisableTeamSharingFromPreference(final boolean onOffStatus){
		final Document params = new Document("teamSharingDisabled", onOffStatus);
		log(TelemetryEvent.DISABLE_TEAM_SHARING_PREFERENCE_TAB, params);
	}

	/**
	 * recipient must be non-null; its enum name is sent as type.
	 */
	public void logQuickShareInvitationOpened(final QuickShareRecipient recipient) {
		final Document params = new Document("type", recipient.name());
		log(TelemetryEvent.QUICKSHARE_SEND_INVITE_OPENED, params);
	}

	public void logOnQuickShareInvitationSent(final QuickShareRecipient recipient, final int userCount, final boolean success) {
		final Document params = new Document("type", recipient.name());
		params.append("userCount", userCount);
		params.append("success", success);
		log(TelemetryEvent.QUICKSHARE_SEND_INVITE_FINISHED, params);
	}

	/**
	 * The accept and reject events share the sharedFolder and type keys and differ in their two
	 * flag keys.
	 */
	public void logQuickShareAcceptInvite(final boolean sharedFolder, final QuickShareRecipient recipient, final boolean accept, final boolean acceptAll) {
		final Document params = new Document("sharedFolder", sharedFolder);
		params.append("type", recipient.name());
		params.append("accepted", accept);
		params.append("acceptAll", acceptAll);
		log(TelemetryEvent.QUICKSHARE_ACCEPT_INVITE, params);
	}

	public void logQuickShareRejectInvite(final boolean sharedFolder, final QuickShareRecipient recipient, final boolean reject, final boolean rejectAll) {
		final Document params = new Document("sharedFolder", sharedFolder);
		params.append("type", recipient.name());
		params.append("rejected", reject);
		params.append("rejectAll", rejectAll);
		log(TelemetryEvent.QUICKSHARE_REJECT_INVITE, params);
	}

	public void logInAppRegistrationBrowserLaunch() {
		log(TelemetryEvent.PRODUCT_ACTIVATION_IN_APP_REGISTRATION_BROWSER_LAUNCH);
	}

	public void logInAppRegistrationCancelPressed(final String currentPage) {
		final Document params = new Document("currentPage", currentPage);
		log(TelemetryEvent.PRODUCT_ACTIVATION_IN_APP_REGISTRATION_CANCEL_PRESSED, params);
	}

	public void logDisableTrialConfirmationDialogShown(final boolean result) {
		final Document params = new Document("trialDisabled", result);
		log(TelemetryEvent.DISABLE_TRIAL_CONFIRMATION_DIALOG_SHOWN, params);
	}

	public void logDisabledQueryAssistByDefaultForNewIntelliShellTabs(){
		log(TelemetryEvent.DISABLE_QUERY_ASSIST_BY_DEFAULT_FOR_NEW_INTELLISHELL_TABS);
	}

	public void logEnabledQueryAssistByDefaultForNewIntelliShellTabs(){
		log(TelemetryEvent.ENABLE_QUERY_ASSIST_BY_DEFAULT_FOR_NEW_INTELLISHELL_TABS);
	}

	/**
	 * The index, validator, profiler and Git methods from here on mostly send bare events with a
	 * null Document.
	 */
	public void logIndexOpen() {
		log(TelemetryEvent.INDEX_OPEN);
	}

	public void logIndexAdd() {
		log(TelemetryEvent.INDEX_ADD);
	}

	public void logIndexModify() {
		log(TelemetryEvent.INDEX_MODIFY);
	}

	public void logIndexDrop() {
		log(TelemetryEvent.INDEX_DROP);
	}

	public void logIndexHide() {
		log(TelemetryEvent.INDEX_HIDE);
	}

	public void logIndexUnHide() {
		log(TelemetryEvent.INDEX_UNHIDE);
	}

	public void logIndexCopy() {
		log(TelemetryEvent.INDEX_COPY);
	}

	public void logIndexPaste() {
		log(TelemetryEvent.INDEX_PASTE);
	}

	public void logCreateIndex() {
		log(TelemetryEvent.CREATE_INDEX);
	}

	public void logDropAndRecreateIndex() {
		log(TelemetryEvent.DROP_AND_RECREATE_INDEX);
	}

	/**
	 * registeredFrom is sent as given, without the toTelemetryValue conversion.
	 */
	public void logValidatorOpen(final String registeredFrom){
		final Document params = new Document("registeredFrom", registeredFrom);
		log(TelemetryEvent.VALIDATOR_OPEN, params);
	}

	public void logValidatorAdded() {
		log(TelemetryEvent.VALIDATION_ADDED);
	}

	public void logValidatorModified() {
		log(TelemetryEvent.VALIDATION_MODIFIED);
	}

	public void logValidatorSavedNoChanges() {
		log(TelemetryEvent.VALIDATION_SAVED_WITH_NO_CHANGES);
	}

	public void logServerStatusSuccessful(){
		log(TelemetryEvent.SERVER_STATUS_SUCCESSFUL);
	}

	/**
	 * Same empty-Document rule for a null exception as logFailedReadingCurrentOps.
	 */
	public void logFailedReadingServerStatus(final MongoException mongoEx){
		final Document params = new Document();
		if (mongoEx != null) {
			params
				.append("code", mongoEx.getCode())
				.append("message", mongoEx.getMessage());
		}
		log(TelemetryEvent.FAILED_READING_SERVER_STATUS, params);
	}

	public void logServerStatusChartsSuccessful(){
		log(TelemetryEvent.SERVER_STATUS_CHARTS_SUCCESSFUL);
	}

	public void logFailedReadingServerStatusCharts(final MongoException mongoEx){
		final Document params = new Document();
		if (mongoEx != null) {
			params
				.append("code", mongoEx.getCode())
				.append("message", mongoEx.getMessage());
		}
		log(TelemetryEvent.FAILED_READING_SERVER_STATUS_CHARTS, params);
	}

	public void logServerBuildInfoSuccessful(){
		log(TelemetryEvent.SERVER_BUILD_INFO_SUCCESSFUL);
	}

	public void logFailedReadingServerBuildInfo(final MongoException mongoEx){
		final Document params = new Document();
		if (mongoEx != null) {
			params
				.append("code", mongoEx.getCode())
				.append("message", mongoEx.getMessage());
		}
		log(TelemetryEvent.FAILED_READING_SERVER_BUILD_INFO, params);
	}

	public void logAiHelperOpened(final String registeredFrom) {
		final Document params = new Document("registeredFrom", registeredFrom);
		log(TelemetryEvent.AI_HELPER_OPENED, params);
	}

	public void logAiHelperSettingsOpened(final String registeredFrom) {
		final Document params = new Document("registeredFrom", registeredFrom);
		log(TelemetryEvent.AI_HELPER_SETTINGS_OPEN, params);
	}

	public void logAiHelperError(final String registeredFrom, final String message) {
		final Document params = new Document("registeredFrom", registeredFrom);
		params.append("message", message);
		log(TelemetryEvent.AI_HELPER_ERROR, params);
	}

	public void logAiHelperAskQuestion(final String registeredFrom) {
		final Document params = new Document("registeredFrom", registeredFrom);
		log(TelemetryEvent.AI_HELPER_ASK_QUESTION, params);
	}

	public void logAiHelperGlobalOpened(final String source) {
		final Document params = new Document("source", source);
		log(TelemetryEvent.AI_HELPER_GLOBAL_OPENED, params);
	}

	/**
	 * Only the two counts are sent, not which tabs or collections were selected.
	 */
	public void logAiHelperGlobalAskQuestion(final int selectedTabCount, final int selectedCollectionCount) {
		final Document params = new Document("tabCount", selectedTabCount)
			.append("collectionCount", selectedCollectionCount);
		log(TelemetryEvent.AI_HELPER_GLOBAL_ASK_QUESTION, params);
	}

	public void logAiHelperGlobalError(final String errorType, final int httpStatusCode, final String exceptionType) {
		final Document params = new Document("errorType", errorType)
			.append("httpStatus", httpStatusCode)
			.append("exceptionType", exceptionType);
		log(TelemetryEvent.AI_HELPER_GLOBAL_ERROR, params);
	}

	public void logAiHelperGlobalCodeApplied(final String action) {
		final Document params = new Document("action", action);
		log(TelemetryEvent.AI_HELPER_GLOBAL_CODE_APPLIED, params);
	}

	public void logAiHelperGlobalCommonErrorExplanationClicked(final String exceptionType) {
		final Document params = new Document("exceptionType", exceptionType);
		log(TelemetryEvent.AI_HELPER_GLOBAL_COMMON_ERROR_EXPLANATION_CLICKED, params);
	}

	public void logAiHelperGlobalConnectionErrorExplanationClicked(final String errorType, final int mongoErrorCode,
		final String exceptionType) {
		final Document params = new Document("errorType", errorType)
			.append("mongoErrorCode", mongoErrorCode)
			.append("exceptionType", exceptionType);
		log(TelemetryEvent.AI_HELPER_GLOBAL_CONNECTION_ERROR_EXPLANATION_CLICKED, params);
	}

	public void logAiHelperGlobalDrawGraph(final String graphType) {
		final Document params = new Document("chartType", graphType);
		log(TelemetryEvent.AI_HELPER_GLOBAL_DRAW_GRAPH, params);
	}

	public void logAiHelperGlobalNewConversation(final String outcome, final int sessionCountBefore,
		final int sessionCountAfter) {
		final Document params = new Document("outcome", outcome)
			.append("sessionCountBefore", sessionCountBefore)
			.append("sessionCountAfter", sessionCountAfter);
		log(TelemetryEvent.AI_HELPER_GLOBAL_NEW_CONVERSATION, params);
	}

	public void logAiHelperGlobalDeleteConversation(final String outcome, final int sessionCountBefore,
		final int sessionCountAfter) {
		final Document params = new Document("outcome", outcome)
			.append("sessionCountBefore", sessionCountBefore)
			.append("sessionCountAfter", sessionCountAfter);
		log(TelemetryEvent.AI_HELPER_GLOBAL_DELETE_CONVERSATION, params);
	}

	public void logAiHelperGlobalSwitchConversation(final String outcome, final String source,
		final int sessionCount) {
		final Document params = new Document("outcome", outcome)
			.append("source", source)
			.append("sessionCount", sessionCount);
		log(TelemetryEvent.AI_HELPER_GLOBAL_SWITCH_CONVERSATION, params);
	}

	public void logAiHelperGlobalRenameConversation(final String outcome) {
		final Document params = new Document("outcome", outcome);
		log(TelemetryEvent.AI_HELPER_GLOBAL_RENAME_CONVERSATION, params);
	}

	public void logAiHelperGlobalEvictionPromptDecision(final String outcome,
		final int sessionCountAtLimit, final int maxSessions) {
		final Document params = new Document("outcome", outcome)
			.append("sessionCountAtLimit", sessionCountAtLimit)
			.append("maxSessions", maxSessions);
		log(TelemetryEvent.AI_HELPER_GLOBAL_EVICTION_PROMPT_DECISION, params);
	}

	/**
	 * Maps the tool name to its own event through TOOL_EVENT_MAP; a name missing from the map is
	 * dropped without logging, and a null name throws, because a map from Map.ofEntries rejects
	 * null lookups.
	 */
	public void logAiHelperToolExecution(final String toolName, final boolean success, final long durationMs) {
		final TelemetryEvent event = TOOL_EVENT_MAP.get(toolName);
		if (null == event) {
			return;
		}
		log(event, new Document()
			.append("success", success)
			.append("durationMs", durationMs));
	}

	/**
	 * Immutable map: a duplicate or null key would fail when the class initializes. Reporting a
	 * new tool needs both a TelemetryEvent constant and an entry here.
	 */
	private static final Map<String, TelemetryEvent> TOOL_EVENT_MAP = Map.ofEntries(
		entry("list_connected_tabs", TelemetryEvent.AI_HELPER_TOOL_LIST_CONNECTED_TABS),
		entry("list_connections", TelemetryEvent.AI_HELPER_TOOL_LIST_CONNECTIONS),
		entry("connect", TelemetryEvent.AI_HELPER_TOOL_CONNECT),
		entry("list_databases", TelemetryEvent.AI_HELPER_TOOL_LIST_DATABASES),
		entry("list_collections", TelemetryEvent.AI_HELPER_TOOL_LIST_COLLECTIONS),
		entry("list_indexes", TelemetryEvent.AI_HELPER_TOOL_LIST_INDEXES),
		entry("find_documents", TelemetryEvent.AI_HELPER_TOOL_FIND_DOCUMENTS),
		entry("explain_query", TelemetryEvent.AI_HELPER_TOOL_EXPLAIN_QUERY),
		entry("analyze_schema", TelemetryEvent.AI_HELPER_TOOL_ANALYZE_SCHEMA),
		entry("get_collection_stats", TelemetryEvent.AI_HELPER_TOOL_GET_COLLECTION_STATS),
		entry("assess_collection_health", TelemetryEvent.AI_HELPER_TOOL_ASSESS_COLLECTION_HEALTH),
		entry("list_search_indexes", TelemetryEvent.AI_HELPER_TOOL_LIST_SEARCH_INDEXES),
		entry("get_search_indexes_help", TelemetryEvent.AI_HELPER_TOOL_GET_SEARCH_INDEXES_HELP)
	);

	public void logMcpServerStarted() {
		log(TelemetryEvent.MCP_SERVER_STARTED);
	}

	/**
	 * Only the error class name is sent, not the message.
	 */
	public void logMcpServerStartFailed(final String errorClass) {
		final Document params = new Document("errorClass", errorClass);
		log(TelemetryEvent.MCP_SERVER_START_FAILED, params);
	}

	public void logMcpServerStopped() {
		log(TelemetryEvent.MCP_SERVER_STOPPED);
	}

	/**
	 * The assigned-connection count is sent as a String, not a number; mode must be non-null.
	 */
	public void logSshCredentialEvent(final String registeredFrom, final SshCredentialMode mode, final int numOfAssignedConnections){
		final Document params = new Document("registeredFrom",registeredFrom);
		params.append("mode", mode.toString());
		params.append("numOfAssignedConnections", String.valueOf(numOfAssignedConnections));
		log(TelemetryEvent.SSH_CREDENTIAL_EVENT, params);
	}

	public void logCollectionHistoryTreeItemClick(){
		log(TelemetryEvent.COLLECTION_HISTORY_TREE_ITEM_CLICK);
	}

	/**
	 * The collection history events use snake_case keys, unlike the camelCase keys elsewhere in
	 * this class.
	 */
	public void logCollectionHistoryRestoreOperationInit(final long restoreCount){
		log(TelemetryEvent.COLLECTION_HISTORY_RESTORE_OPERATION_INIT, new Document("restore_count", restoreCount));
	}

	public void logCollectionHistoryResolveConflictDialogOpen(final long conflictsCount){
		log(TelemetryEvent.COLLECTION_HISTORY_RESOLVE_CONFLICT_DIALOG_OPEN, new Document("conflicts_count", conflictsCount));
	}

	public void logCollectionHistorySummaryTableHasRecordsOnFirstOpen(int totalAmountOfRecordsInTable){
		log(TelemetryEvent.COLLECTION_HISTORY_SUMMARY_TABLE_HAS_RECORDS_ON_OPEN, new Document("summary_table_amount_records", totalAmountOfRecordsInTable));
	}

	public void logCollectionHistoryEnabledViaPrefTabGlobally(){
		log(TelemetryEvent.COLLECTION_HISTORY_ENABLED_VIA_PREF_TAB_GLOBALLY);
	}

	public void logCollectionHistoryEnabledViaSuggestDialog(){
		log(TelemetryEvent.COLLECTION_HISTORY_ENABLED_VIA_FIRST_TIME_SUGGEST_DIALOG);
	}

	public void logCollectionHistoryEnabledForSpecificConnection(){
		log(TelemetryEvent.COLLECTION_HISTORY_ENABLED_FOR_SPECIFIC_CONNECTION);
	}

	/**
	 * The query profiler events carry no parameters except the error text of the two failure
	 * events.
	 */
	public void logQueryProfilerOnSuccess(){
		log(TelemetryEvent.QUERY_PROFILER_ON_SUCCESS);
	}

	public void logQueryProfilerOffSuccess(){
		log(TelemetryEvent.QUERY_PROFILER_OFF_SUCCESS);
	}

	public void logQueryProfilerOnFailed(final String error){
		log(TelemetryEvent.QUERY_PROFILER_ON_FAILED, new Document("error", error));
	}

	public void logQueryProfilerOffFailed(final String error){
		log(TelemetryEvent.QUERY_PROFILER_OFF_FAILED, new Document("error", error));
	}

	public void logQueryProfilerWithViewAndEdit(){
		log(TelemetryEvent.QUERY_PROFILER_WITH_VIEW_AND_EDIT);
	}

	public void logQueryProfilerWithViewOnly(){
		log(TelemetryEvent.QUERY_PROFILER_WITH_VIEW_ONLY);
	}

	public void logQueryProfilerWithEditOnly(){
		log(TelemetryEvent.QUERY_PROFILER_WITH_EDIT_ONLY);
	}

	public void logQueryProfilerWithNoPermission(){
		log(TelemetryEvent.QUERY_PROFILER_WITH_NO_PERMISSION);
	}

	public void logQueryProfilerFromConnectionTreeDatabase(){
		log(TelemetryEvent.QUERY_PROFILER_FROM_CONNECTION_TREE_DATABASE);
	}

	public void logQueryProfilerFromConnectionTreeCollection(){
		log(TelemetryEvent.QUERY_PROFILER_FROM_CONNECTION_TREE_COLLECTION);
	}

	public void logQueryProfilerFromShellMenuDatabase(){
		log(TelemetryEvent.QUERY_PROFILER_FROM_SHELL_MENU_DATABASE);
	}

	public void logQueryProfilerFromShellMenuCollection(){
		log(TelemetryEvent.QUERY_PROFILER_FROM_SHELL_MENU_COLLECTION);
	}

	public void logQueryProfilerOpenExplainPlan(){
		log(TelemetryEvent.QUERY_PROFILER_OPEN_EXPLAIN_PLAN);
	}

	public void logQueryProfilerOpenViewFullJson(){
		log(TelemetryEvent.QUERY_PROFILER_OPEN_VIEW_FULL_JSON);
	}

	public void logQueryProfilerOpenInIntelliShell(){
		log(TelemetryEvent.QUERY_PROFILER_OPEN_IN_INTELLISHELL);
	}

	public void logQueryProfilerOpenInCollectionTab(){
		log(TelemetryEvent.QUERY_PROFILER_OPEN_IN_COLLECTION_TAB);
	}

	public void logQueryProfilerOpenInAggregationEditor(){
		log(TelemetryEvent.QUERY_PROFILER_OPEN_IN_AGGREGATION_EDITOR);
	}

	public void logQueryProfilerOpenedInStandaloneServer(){
		log(TelemetryEvent.QUERY_PROFILER_OPENED_IN_STANDALONE_SERVER);
	}

	public void logQueryProfilerOpenedInReplicaset(){
		log(TelemetryEvent.QUERY_PROFILER_OPENED_IN_REPLICASET);
	}

	public void logQueryProfilerOpenedInReplicasetDirectConnection(){
		log(TelemetryEvent.QUERY_PROFILER_OPENED_IN_REPLICASET_DIRECT_CONNECTION);
	}

	public void logQueryProfilerOpenedInShardedCluster(){
		log(TelemetryEvent.QUERY_PROFILER_OPENED_IN_SHARDED_CLUSTER);
	}

	public void logQueryProfilerUnsupportedServer(){
		log(TelemetryEvent.QUERY_PROFILER_UNSUPPORTED_SERVER);
	}

	/**
	 * The Git events carry no parameters.
	 */
	public void logGitAddRepo(){
		log(TelemetryEvent.GIT_ADD_REPO);
	}

	public void logGitRemoveRepo(){
		log(TelemetryEvent.GIT_REMOVE_REPO);
	}

	public void logGitAddItemToRepo(){
		log(TelemetryEvent.GIT_ADD_ITEM_TO_REPO);
	}

	public void logGitRemoveItemFromRepo(){
		log(TelemetryEvent.GIT_REMOVE_ITEM_FROM_REPO);
	}

	public void logGitFetch(){
		log(TelemetryEvent.GIT_FETCH);
	}

	public void logGitPush(){
		log(TelemetryEvent.GIT_PUSH);
	}

	public void logGitPull(){
		log(TelemetryEvent.GIT_PULL);
	}

	public void logGitDiscardAndSync(){
		log(TelemetryEvent.GIT_DISCARD_AND_SYNC);
	}

	/**
	 * Builds the snapshot with a fresh ObjectId as _id and returns it instead of passing it to
	 * listeners. The connection stats read the managers given to setConnectionManager and
	 * setSQLConnectionManager, so both must be set first or this call throws. Each call also
	 * blocks on the UI thread for display details and, on Linux, starts an lsb_release process.
	 */
	Document createGeneralDetails() {
		final ConnectionStats cs = collectMongoConnectionStats();
		final Document sqlDetails = collectSqlConnectionStats();
		final boolean showConnectionManagerAtStartUp = AiSettingsChecker.getInstance().isShowConnectionManagerAtStartUp();
		final int numOpenConnections = countNumOpenConnections();

		final String eventEdition = PermissionChecker.getEditionInfo().getEventEdition();
		final String osVersion = getOsVersion();

		// numSQLConnections holds the whole per-database breakdown Document, not a single number.
		// lmRegistered is true when the license object is a LicenseEdition or a TrialEdition, and
		// totalNumColours is the size of the collected colour collection.
		final Document documentToSend = new Document("_id", new ObjectId())
			.append("event", TelemetryEvent.GENERAL.toString())
			.append("app", AiSettingsChecker.getInstance().getAppName())
			.append("edition", PermissionChecker.getLicense().getEdition().getFullAppName())
			.append("version", appVersion)
			.append("theme", AiSettingsChecker.getInstance().getThemeName())
			.append("sessionRestoreEnabled", Boolean.TRUE.equals(SessionSettings.getInstance().isSessionRestoreEnabled()))
			.append("licenseType", licenseType)
			.append("lmRegistered", Boolean.TRUE.equals((PermissionChecker.getLicense() instanceof LicenseEdition)
				|| PermissionChecker.getLicense() instanceof TrialEdition))
			.append("currentlyOnTrial", Boolean.TRUE.equals(PermissionChecker.getTrialInfo().isOnTrial()))
			.append("currentEdition",
				(PermissionChecker.getCurrentLicense().isNone() ? "None" : PermissionChecker.getCurrentLicense().getEdition().displayString()))
			.append("emailVerified", LicenseStorage.isVerified())
			.append("teamSharingAppProperty", AiSettingsChecker.getInstance().isTeamSharingEnabled())
			.append("teamsSharingFeatureFlag", FeatureFlag.TEAM_SHARING.isEnabled())
			.append("enterpriseBuild", FeatureFlag.ACCESS_MANAGER.isEnabled())
			.append("trialHasExpired", Boolean.TRUE.equals(new TrialStatus().isExpired()))
			.append("firstInstalledVersion", AiSettingsChecker.getInstance().getFirstInstalledVersion())
			.append("os", PlatformUtils.get().toString())
			.append("osName", System.getProperty("os.name", "unknown"))
			.append("osArch", System.getProperty("os.arch", "unknown"))
			.append("osVersion", osVersion)
			.append("osTheme", (Display.isSystemDarkTheme() ? "dark" : "light"))
			.append("checkForUpdates", onlineSettingsStore.isCheckForUpdates())
			.append("notifyAboutUpdates", AiSettingsChecker.getInstance().isNotifyAboutUpdates())
			.append("totalNumConnections", cs.totalNumConnections)
			.append("numLocalConnections", cs.numLocalConnections)
			.append("numNetworkConnections", cs.numNetworkConnections)
			.append("numOtherConnections", cs.numOtherConnections)
			.append("numAtlasConnections", cs.numAtlasConnections)
			.append("numCosmosDBConnections", cs.numCosmosDBConnections)
			.append("numDocumentDBConnections", cs.numDocumentDBConnections)
			.append("numDirectConnections", cs.numDirectConnections)
			.append("numRsOrClusterConnections", cs.numRsOrClusterConnections)
			.append("numColouredConnections", cs.numColouredConnections)
			.append("totalNumColours", cs.colours.size())
			.append("showConnectionManagerAtStartUp", showConnectionManagerAtStartUp)
			.append("mongoToolInfo", cs.mongoToolInfo)
			.append("mongodumpToolInfo", cs.mongodumpToolInfo)
			.append("mongorestoreToolInfo", cs.mongorestoreToolInfo)
			.append("numOpenConnections", numOpenConnections)
			.append("numSQLConnections", sqlDetails)
			.append("eventEdition", eventEdition);
		// dpi and screen are added only if reading them succeeds.
		appendDisplayDetails(documentToSend);

		// distroInfo appears only on Linux and is an empty string when lsb_release cannot be run.
		if (PlatformUtils.isLinux()) {
			documentToSend.append("distroInfo", getLinuxDistroInfo());
		}
		return documentToSend;
	}

	/**
	 * Temporary connections are skipped, so every counter in the returned stats covers only the
	 * remaining connections.
	 */
	private ConnectionStats collectMongoConnectionStats() {
		final ConnectionStats cs = new ConnectionStats();

		final List<ConnectionSettings> connections = connectionManager.getConnectionList();
		for (ConnectionSettings c : connections) {
			if (!c.isTemporary()) {
				countMongoConnection(cs, c);
			}
		}
		return cs;
	}

	/**
	 * Each counted connection adds 1 to the total, to exactly one location counter, to at most one
	 * cloud counter (Atlas, then Cosmos DB, then DocumentDB), and to exactly one of direct or
	 * replica set/cluster.
	 */
	private void countMongoConnection(final ConnectionStats cs, final ConnectionSettings c) {
		cs.totalNumConnections ++;
		countByLocation(cs, c);
		if (isAtlasConnection(c)) {
			cs.numAtlasConnections ++;
		}
		else if (isCosmosDBConnection(c)) {
			cs.numCosmosDBConnections ++;
		}
		else if (isDocumentDBConnection(c)) {
			cs.numDocumentDBConnections ++;
		}

		// Any cluster mode other than SINGLE, including null, counts as replica set or cluster.
		if (ClusterConnectionMode.SINGLE.equals(c.getClusterConnectionMode())) {
			cs.numDirectConnections ++;
		}
		else {
			cs.numRsOrClusterConnections ++;
		}

		// A connection counts as coloured when the colour lookup for its id returns non-null, and
		// that colour is also kept in cs.colours.
		final Color color = ColorPreferenceStore.forUuid(c.getId()).get();
		if (color != null) {
			cs.numColouredConnections ++;
			cs.colours.add(color);
		}

		// Counts connections per tool info value. merge starts each new key at 1 and adds 1 for
		// every later occurrence.
		// The shell's version, and the version of the bundled tools that dump and restore run.
		cs.mongoToolInfo.merge(String.valueOf(c.getCustomRestoreTool()), 1, Integer::sum);
		cs.mongodumpToolInfo.merge(String.valueOf(c.getCustomDumpTool()), 1, Integer::sum);
		cs.mongorestoreToolInfo.merge(String.valueOf(c.getCustomDumpTool()), 1, Integer::sum);
	}

	/**
	 * The three branches are exclusive, so local plus network plus other equals the total; a
	 * localhost connection counts once as local even if its URI text holds a cloud suffix.
	 */
	private void countByLocation(final ConnectionStats cs, final ConnectionSettings c) {
		if (isLocalConnection(c)) {
			cs.numLocalConnections ++;
		}
		else if (isNetworkConnection(c)) {
			cs.numNetworkConnections ++;
		}
		else {
			cs.numOtherConnections ++;
		}
	}

	/**
	 * Every counter is seeded with 0 because incrementCounter adds 1 to getInteger's result, which
	 * is null for a missing key. Each connection adds to total, to its database key when one is
	 * known, and to local or network: one local MySQL connection plus one remote connection of an
	 * unlisted format gives total 2, mysql 1, local 1, network 1.
	 */
	private Document collectSqlConnectionStats() {
		final Document sqlDetails = new Document()
			.append("total", 0)
			.append("oracle", 0)
			.append("mysql", 0)
			.append("db2", 0)
			.append("mssql", 0)
			.append("postgresql", 0)
			.append("sybase", 0)
			.append("local", 0)
			.append("network", 0);

		// Only list entries that are SqlConnection instances are counted; any other entries are
		// left out of every counter.
		final List<SqlConnection> sqlCons = sqlConnectionHandler.getSqlConnectionList().stream()
			.filter(SqlConnection.class::isInstance).map(SqlConnection.class::cast).toList();
		for (SqlConnection c : sqlCons) {
			incrementCounter(sqlDetails, "total");

			final String key = getSqlFormatKey(c);
			if (key != null) {
				incrementCounter(sqlDetails, key);
			}

			incrementCounter(sqlDetails, isLocalConnection(c) ? "local" : "network");
		}
		return sqlDetails;
	}

	@Nullable
	private static String getSqlFormatKey(final SqlConnection c) {
		final SqlFormat f = c.getSqlFormat();
		if (f.isOracle()) {
			return "oracle";
		}
		else if (f.isMySQL()) {
			return "mysql";
		}
		else if (f.isDB2()) {
			return "db2";
		}
		else if (f.isMSSQL()) {
			return "mssql";
		}
		else if (f.isPostgreSQL()) {
			return "postgresql";
		}
		else if (f.isSybase()) {
			return "sybase";
		}
		else {
			return null;
		}
	}

	/**
	 * key must already hold an Integer; for a missing key getInteger returns null and the unboxing
	 * throws.
	 */
	private static void incrementCounter(final Document doc, final String key) {
		doc.put(key, doc.getInteger(key) + 1);
	}

	/**
	 * Returns "unknown" when either the version object or its name is null.
	 */
	private static String getOsVersion() {
		if (PlatformUtils.get().getVersion() == null ||
			PlatformUtils.get().getVersion().getVersionName() == null) {
			return "unknown";
		}
		return PlatformUtils.get().getVersion().getVersionName();
	}

	/**
	 * Reads the values on the SWT UI thread through syncExec, which blocks until the runnable has
	 * run; the single-element arrays carry the results out, because a lambda can only capture
	 * effectively final locals. Any exception, such as no usable display, is logged at debug level
	 * and both keys are left out.
	 */
	private static void appendDisplayDetails(final Document doc) {
		try {
			final int[] dpiXArr = new int[] { -1 };
			final int[] dpiYArr = new int[] { -1 };
			final int[] widthArr = new int[] { -1 };
			final int[] heightArr = new int[] { -1 };

			Display.getDefault().syncExec(() -> {
				dpiXArr[0] = SwtUtils.getDpiX();
				dpiYArr[0] = SwtUtils.getDpiY();
				widthArr[0] = Display.getCurrent().getClientArea().width;
				heightArr[0] = Display.getCurrent().getClientArea().height;
			});

			doc.append("dpi", new Document()
				.append("x", dpiXArr[0])
				.append("y", dpiYArr[0]));

			doc.append("screen", new Document()
				.append("w", widthArr[0])
				.append("h", heightArr[0]));
		}
		catch (Exception exc) {
			Logger.debug(exc, "Unable to determine DPI.");
		}
	}

	/**
	 * Determines if the provided connection is local, or not.
	 */
	private boolean isLocalConnection(final ConnectionDescriptor cs) {
		// A connection through an SSH tunnel is never local, whatever host it names.
		if (cs.isUsingSshTunnel()) {
			return false;
		}

		// Only the first host is tested, by substring, so a name such as localhost.example.org
		// also counts as local, while ::1 must match exactly; with no hosts the empty name matches
		// nothing.
		final String hostname = cs.getHosts().isEmpty() ? "" : cs.getHosts().get(0).getHost();
		return hostname.contains("localhost") || hostname.contains("127.0.0.1") || hostname.equals("::1");
	}

	/**
	 * Determines if the provided connection is a non-local connection, or not.
	 */
	private boolean isNetworkConnection(final ConnectionSettings cs) {
		// True for any of the three cloud providers or when a listed hosting suffix appears in the
		// first host or the built URI text. A plain private host name matches none of these, so
		// such a connection is neither local nor network and is reported as other.
		return isAtlasConnection(cs) || isDocumentDBConnection(cs) || isCosmosDBConnection(cs) ||
			isConnectionContainsHostnames(List.of(
				".mlab.com",
				".dblayer.com",
				".objectrocket.com",
				".objectrocket.net",
				".scalegrid.io",
				".scalegrid.net",
				".digitalocean.com",
				".amazonaws.com"
			), cs);
	}

	/**
	 * Determines if the provided connection string points to Cosmos DB or not.
	 */
	private boolean isCosmosDBConnection(final ConnectionSettings cs) {
		return isConnectionContainsHostnames(
			List.of(
				".mongo.cosmos.azure.com",
				".documents.azure.com"
			), cs);
	}

	/**
	 * Determines if the provided connection string points to DocumentDB or not.
	 */
	private boolean isDocumentDBConnection(final ConnectionSettings cs) {
		return isConnectionContainsHostnames(
			List.of(
				".docdb.amazonaws.com"
			), cs);
	}

	/**
	 * Determines if the provided connection string points to Atlas or not.
	 */
	private boolean isAtlasConnection(final ConnectionSettings cs) {
		return isConnectionContainsHostnames(
			List.of(
				".mongodb.net",
				".mongodb.com"
			), cs);
	}

	/**
	 * Returns false at once for a connection with no hosts, so the URI text is never examined in
	 * that case. Otherwise each fragment is searched as a substring of the first host and of the
	 * URI text from UriBuilder with every flag false (null treated as empty); any further host
	 * matters only through that text, and the first fragment found returns true.
	 */
	private boolean isConnectionContainsHostnames(final List<String> hostnames, final ConnectionSettings cs) {
		if (cs.getHosts().isEmpty()) {
			return false;
		}

		final String hostname = cs.getHosts().isEmpty() ? "" : cs.getHosts().get(0).getHost();
		final String connectionName = Strings.nullToEmpty(UriBuilder.build(cs, null, false, false, false, false));
		for (String name : hostnames) {
			if (hostname.contains(name) || connectionName.contains(name)) {
				return true;
			}
		}
		return false;
	}

	private int countNumOpenConnections() {
		// Needs the AppWindow singleton and its Mongo app to exist when the snapshot is built.
		return AppWindow.getInstance().getMongoApp().getNumOpenConnections();
	}

	/**
	 * Hashes the string's bytes in the platform default charset with SHA-512 and keeps the first
	 * four bytes as an int through Guava's asInt, so distinct inputs can collide and the value
	 * holds only for the same charset.
	 */
	private int hash(final String filepath) {
		return Hashing.sha512().hashBytes(filepath.getBytes()).asInt();
	}

	/**
	 * Like the other parameterless methods, these send their event with a null Document.
	 */
	public void sendTelemetryEnabled(){
		log(TelemetryEvent.TELEMETRY_ENABLED);
	}
	public void sendTelemetryDisabled(){
		log(TelemetryEvent.TELEMETRY_DISABLED);
	}

	/**
	 * The caller's Document goes to listeners unchanged, and a null one is forwarded as null.
	 */
	public void logUiError(final Document params) {
		log(TelemetryEvent.UI_ERROR, params);
	}

}
