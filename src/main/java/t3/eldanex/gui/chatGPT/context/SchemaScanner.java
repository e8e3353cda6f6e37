package t3.eldanex.gui.chatGPT.context;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;
import java.util.function.BiConsumer;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Supplier;

import org.apache.commons.lang3.ObjectUtils;
import org.apache.commons.lang3.StringUtils;
import org.eclipse.swt.SWTException;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.pmw.tinylog.Logger;

import app.eldanex.gui.AppWindow;
import eldanex.gui.chatGPT.AiHelperUtils;
import t3.eldanex.gui.chatGPT.model.ChatContext;
import t3.eldanex.gui.chatGPT.model.CollectionPromptData;
import t3.eldanex.gui.chatGPT.model.SchemaField;
import t3.eldanex.gui.chatGPT.model.PromptDataInfo;
import t3.eldanex.gui.model2.QueryOptions;
import t3.mcp.tabs.AiHelperService;
import t3.mcp.tabs.GeneratedTarget;
import t3.mcp.tabs.TabKind;
import t3.utils.settings.ai.AiConfig;
import app.utils.connman.MongoServerConnection;
import t3.utils.document.DocumentAttribute;
import t3.utils.export.source.CollectionRef;
import t3.utils.export.source.SchemaExporter;
import t3.utils.gui.connection.MessageDialogs;
import t3.utils.swt.SwtUtils;

/**
 * Owns the schema-scan lifecycle for the prompt panel: deciding which attached
 * tabs are scannable, scanning their collections in the background, caching
 * the results, and building the schema context text that rides along with the
 * prompt. Concurrent scans of the same collection are coalesced into one.
 */
class SchemaScanner {

	/** Cap on fields listed per schema in the compact schema hint. */
	private static final int MAX_FIELDS = 120;
	/** Cap on fields listed across all schemas in the compact schema hint. */
	private static final int MAX_CHARS = 360;
	/** Upper bound on waiting for schema scans before the prompt is sent. */
	private static final long SCAN_TIMEOUT_SECONDS = 30;

	private final Composite composite;
	private final ChatInputPanel chatPanel;
	private final AttachedTabSelection context;
	private final CollapsibleBar busyIndicator;
	private final Map schemaCache = new ConcurrentHashMap<>();
	private final Map pendingScans = new ConcurrentHashMap<>();
	private PromptDataInfo currentSchemas;
	private boolean scanInProgress;

	SchemaScanner(Composite composite, ChatInputPanel chatPanel, AttachedTabSelection context) {
		this(composite, chatPanel, context, new CollapsibleBar(composite, chatPanel));
	}

	SchemaScanner(Composite composite, ChatInputPanel chatPanel, AttachedTabSelection context,
			CollapsibleBar busyIndicator) {
		this.composite = composite;
		this.chatPanel = chatPanel;
		this.context = context;
		this.busyIndicator = busyIndicator;
	}

	/** Restores persisted schemas (cache plus current set) from a state snapshot. */
	void restore(Map schemas) {
		if (ObjectUtils.isEmpty(schemas)) return;
		this.currentSchemas = PromptDataInfo.fromMap(schemas);
		this.currentSchemas.getSchemas()
			.forEach(index -> this.schemaCache.put(index.getKey(), index));
	}

	/** @return a serialisable snapshot of the current schema set */
	Map snapshotMap() {
		return this.currentSchemas != null ? this.currentSchemas.toMap() : Collections.emptyMap();
	}

	/** Drops every cached schema and the current set. */
	void clearSchemas() {
		this.schemaCache.clear();
		this.currentSchemas = null;
	}

	/**
	 * Keeps only the cached schemas for the collections still attached and
	 * clears the current set.
	 */
	void pruneStaleSchemas() {
		List connections = availableConnections();
		Set attached = new HashSet<>();
		// Only keys that resolve now survive; tabs whose connection can no longer be resolved lose
		// their cached schema.
		for (ContextItem tab : (List<ContextItem>) scannableCollections()) {
			ChatContext key = buildKey(tab, connections);
			if (key != null) attached.add(key);
		}
		// The cache is a concurrent map, so its key view can be trimmed in place.
		this.schemaCache.keySet().retainAll(attached);
		this.currentSchemas = null;
	}

	/** @return the current schema id, or an empty string when no schemas have been scanned */
	String currentSchemaId() {
		return this.currentSchemas != null ? this.currentSchemas.getId() : "";
	}

	/** @return the rendered attached-tabs context block for the currently active tabs */
	String describeActiveContext() {
		return ContextPromptBuilder.buildContextText(
			this.context.getSelectedTab().orElse(null),
			this.context.getTabs());
	}

	/** Renders the cached schemas as one compact text block, capped at {@link #MAX_CHARS} fields in total. */
	String buildSchemaPrompt() {
		List cachedSchemas = collectSchemas();
		if (cachedSchemas.isEmpty()) return "";
		StringBuilder builder = new StringBuilder();
		int used = 0;
		for (CollectionPromptData schema : (List<CollectionPromptData>) cachedSchemas) {
			used = appendSchema(builder, schema, used);
			// MAX_CHARS counts emitted fields, not characters: with 360 as the cap, schemas after
			// the 360th field are dropped.
			if (used >= MAX_CHARS) break;
		}
		return builder.toString();
	}

	/** Emits one schema's fields, returning the new running field count. */
	private int appendSchema(StringBuilder builder, CollectionPromptData schema, int used) {
		List fields = visibleFields(schema);
		if (fields.isEmpty()) return used;
		appendSchemaHeader(builder, schema);
		return appendFields(builder, fields, used);
	}

	/** @return the schema's selected fields, or an empty list when it has none */
	private static List visibleFields(CollectionPromptData schema) {
		if (schema.getFields() == null) return List.of();
		return schema.getFields().stream()
			.filter(SchemaField::isSelected)
			.toList();
	}

	/** Emits the per-schema header line. */
	private static void appendSchemaHeader(StringBuilder builder, CollectionPromptData schema) {
		builder.append("\n\nSchema for '").append(schema.getKey().database())
			.append('.').append(schema.getKey().collection())
			.append("' (scanned from a sample of documents):");
	}

	/** Appends schema fields until a safety-valve cap is hit. */
	private static int appendFields(StringBuilder builder, List fields, int used) {
		int emittedFields = 0;
		for (SchemaField field : (List<SchemaField>) fields) {
			// Either cap stops the list with an omission marker; with 120 per schema, the 121st
			// field of a schema is never printed.
			if (emittedFields >= MAX_FIELDS || used >= MAX_CHARS) {
				builder.append("\n- (… additional fields omitted)");
				break;
			}
			builder.append("\n- ").append(field.getFieldName())
				.append(": ").append(field.getType());
			emittedFields++;
			used++;
		}
		return used;
	}

	// ---------- Scheduling ----------

	/**
	 * Schedules scans for the attached scannable collections, when schema
	 * context is enabled.
	 */
	void scanAllEnabled() {
		if (!isSchemaContextEnabled()) return;
		List availableConnections = availableConnections();
		List allTabs = scannableCollections();
		((List<ContextItem>) allTabs).stream()
			.filter(this::isInSelection)
			.forEach(tab -> scheduleScan(tab, availableConnections));
	}

	/**
	 * Scans every attached collection not cached yet and completes once they
	 * are done, when a scan fails, or after {@link #SCAN_TIMEOUT_SECONDS}. The
	 * busy indicator is shown while waiting.
	 */
	CompletableFuture scanAndWait() {
		List tabs = scannableCollections();
		if (tabs.isEmpty()) return CompletableFuture.completedFuture(null);
		CompletableFuture scan = scanAll(tabs);
		// Everything cached already means every future is done, so no busy indicator flashes.
		if (scan.isDone()) return CompletableFuture.completedFuture(null);
		setBusy(true);
		CompletableFuture bounded = scan
			.exceptionally((Function<Throwable, Void>) e -> {
				Logger.warn(e, "Schema scan before sending the prompt failed; sending without it.");
				return null;
			})
			.completeOnTimeout(null, SCAN_TIMEOUT_SECONDS, TimeUnit.SECONDS);
		bounded.whenComplete(
			(BiConsumer<Void, Throwable>) (v, e) -> SwtUtils.asyncExec(this.composite, () -> setBusy(false)));
		return bounded;
	}

	private boolean isSchemaContextEnabled() {
		return this.chatPanel != null && this.chatPanel.isSendAllowed();
	}

	private boolean isInSelection(ContextItem tab) {
		return this.context.getTabs().stream()
			.anyMatch(other -> Objects.equals(other.tabId(), tab.tabId()));
	}

	private CompletableFuture scheduleScan(
			ContextItem tab,
			List availableConnections) {
		ChatContext key = buildKey(tab, availableConnections);
		// Unresolvable tabs and cached collections finish at once, so scanAll only waits on real
		// scans.
		if (key == null || this.schemaCache.containsKey(key)) return CompletableFuture.completedFuture(null);
		return scheduleScanFor(key, () -> scanSchema(tab, availableConnections), tab.displayName());
	}

	/**
	 * Coalesces concurrent schema scans for the same collection: while one
	 * scan is running, further requests join its future instead of starting
	 * another.
	 */
	CompletableFuture scheduleScanFor(ChatContext key, Supplier scanAction, String label) {
		CompletableFuture existing = (CompletableFuture) this.pendingScans.get(key);
		// A first check avoids starting a scan whose work would be thrown away when one is already
		// running.
		if (existing != null) return existing;
		CompletableFuture fresh = (CompletableFuture) scanAction.get();
		// The scan has already started when putIfAbsent loses a race; the loser is not cancelled,
		// but callers get the winner's future.
		existing = (CompletableFuture) this.pendingScans.putIfAbsent(key, fresh);
		if (existing != null) return existing;
		fresh.whenComplete((BiConsumer<Void, Throwable>) (v, e) -> {
			// Two-argument remove deletes only this future, so a newer scan entered under the same
			// key is not dropped.
			this.pendingScans.remove(key, fresh);
			if (e != null) Logger.error(e, "Schema scan for '" + label + "' failed");
		});
		return fresh;
	}

	private List collectSchemas() {
		List out = new ArrayList<>();
		Set seen = new LinkedHashSet<>();
		List connections = availableConnections();
		for (ContextItem tab : (List<ContextItem>) scannableCollections()) {
			ChatContext key = buildKey(tab, connections);
			// Several tabs on the same collection add its schema only once, in tab order.
			if (key == null || !seen.add(key)) continue;
			CollectionPromptData cached = (CollectionPromptData) this.schemaCache.get(key);
			if (cached == null) continue;
			out.add(cached);
		}
		return out;
	}

	private List availableConnections() {
		return Collections.unmodifiableList(AiHelperService.getInstance().listSnapshots());
	}

	private List scannableCollections() {
		return this.context.getActiveDisplayedTabs().stream()
			.filter(tab -> !isSystemCollection(tab))
			.toList();
	}

	private static boolean isSystemCollection(ContextItem tab) {
		String db = StringUtils.lowerCase(
			StringUtils.trimToEmpty(tab.database()));
		String collection = StringUtils.trimToEmpty(tab.collection());
		// Databases match case-insensitively, while the system prefix on collection names is
		// case-sensitive.
		return db.equals("admin") || db.equals("config") || db.equals("local")
			|| collection.startsWith("system.");
	}

	/**
	 * Identifies the (connection, database, collection) key for a tab, or
	 * {@code null} when it cannot be resolved.
	 */
	private ChatContext keyFor(ContextItem tab) {
		return buildKey(tab, availableConnections());
	}

	private ChatContext buildKey(ContextItem tab, List availableConnections) {
		Optional resolved = resolveConnection(tab, availableConnections);
		// A blank collection name cannot form a key, so such tabs are never scanned or cached.
		if (resolved.isEmpty() || StringUtils.isBlank(tab.collection())) return null;
		return new ChatContext(
			((ResolvedConnection) resolved.get()).connectionId(),
			StringUtils.defaultString(((ResolvedConnection) resolved.get()).connectionName()),
			tab.database(),
			tab.collection());
	}

	/**
	 * Scans any attached collections that are not cached yet, then stores the
	 * scanned schemas and opens the prompt preview. Input is disabled while
	 * the scan runs.
	 */
	void sendWithSchemas() {
		// A second send while a scan runs is ignored rather than queued.
		if (this.scanInProgress) return;

		List tabs = scannableCollections();
		if (tabs.isEmpty()) {
			showPromptPreview();
			return;
		}

		CompletableFuture scanFuture = scanAll(tabs);
		if (scanFuture.isDone()) {
			// All cached already: the preview opens straight away, without disabling input.
			finishScan();
		} else {
			this.scanInProgress = true;
			this.chatPanel.disablePrompt();
			this.chatPanel.disableSend();
			setBusy(true);
			scanFuture
				.thenRun(() -> SwtUtils.asyncExec(this.composite, () -> {
					this.scanInProgress = false;
					setBusy(false);
					finishScan();
					this.chatPanel.enablePrompt();
					this.chatPanel.enableSend();
				}))
				.exceptionally((Function<Throwable, Void>) e -> {
					Logger.error(e);
					SwtUtils.asyncExec(this.composite, () -> {
						this.scanInProgress = false;
						setBusy(false);
						MessageDialogs.showErrorDialog(this.composite.getShell(), "Error", e.getMessage());

						this.chatPanel.enablePrompt();
						this.chatPanel.enableSend();
					});
					return null;
				});
		}
	}

	/** Fans in schemas for {@code tabs}, scanning any cache misses. */
	private CompletableFuture scanAll(List tabs) {
		List futures = new ArrayList<>();
		List availableConnections = availableConnections();
		for (ContextItem tab : (List<ContextItem>) tabs)
			futures.add(scheduleScan(tab, availableConnections));
		return CompletableFuture.allOf((CompletableFuture[]) futures.toArray(new CompletableFuture[0]));
	}

	void hideBusy() {
		setBusy(false);
	}

	private void setBusy(boolean busy) {
		this.busyIndicator.setVisible(busy);
	}

	private void finishScan() {
		storeCurrentSchemas();
		showPromptPreview();
		this.chatPanel.focusInput();
	}

	/** Snapshots the in-memory schema cache as the current set. */
	private void storeCurrentSchemas() {
		// The set is built from every cached schema, including ones for tabs no longer attached
		// until pruneStaleSchemas runs.
		this.currentSchemas = new PromptDataInfo(
			new ArrayList<>(this.schemaCache.values()));
	}

	private void showPromptPreview() {
		String finalPrompt = AiHelperUtils.getSystemPrompt(GlobalAiHelpComposite.class)
			+ describeActiveContext()
			+ buildSchemaPrompt();
		openPromptDialog(finalPrompt + "\n\n" + this.chatPanel.getText());
	}

	/** Shows the user the full prompt that will be sent to the AI provider. */
	private void openPromptDialog(String prompt) {
		String provider = AiConfig.getInstance().getActiveProvider().getProviderName();
		String message = "The following prompt will be sent to " + provider
			+ " to generate a response based on your input:";
		new PromptReviewDialog(
			ShellResolver.resolveShell(() -> SwtUtils.isDisposed(this.composite)
				? null : this.composite.getShell()),
			message,
			prompt).open();
	}

	private CompletableFuture scanSchema(
			ContextItem tab,
			List availableConnections) {
		// Unscannable tabs finish as success with no schema, so callers see no error.
		if (tab == null || !tab.isScannable()) return CompletableFuture.completedFuture(null);

		Optional resolved = resolveConnection(tab, availableConnections);
		if (resolved.isEmpty()) {
			Logger.warn("Skipping schema scan for '" + tab.displayName() + "': missing or invalid connection id.");
			return CompletableFuture.completedFuture(null);
		}
		QueryOptions qo = AiHelperUtils.createDefaultOptions();

		// The scan needs an open connection, so open it by id first.
		return openConnection(((ResolvedConnection) resolved.get()).connectionId())
			.thenComposeAsync(liveConnection -> scanOpenedConnection(tab, (ResolvedConnection) resolved.get(),
				(MongoServerConnection) liveConnection, qo))
			.exceptionally((Function<Throwable, Object>) e -> {
				Logger.warn(e, "Skipping schema scan for '" + tab.displayName() + "' due to scan failure.");
				return null;
			});
	}

	/** Skips a scan whose connection did not open. */
	private CompletableFuture scanOpenedConnection(ContextItem tab, ResolvedConnection connection, MongoServerConnection liveConnection, QueryOptions qo) {
		if (liveConnection == null) {
			Logger.debug("Skipping schema scan for '{}': its connection is not open.", tab.displayName());
			return CompletableFuture.completedFuture(null);
		}
		return scanCollectionSchema(tab, connection, liveConnection, qo);
	}

	/**
	 * Opens the connection identified by {@code connectionId} on the SWT UI
	 * thread and completes with it, or with {@code null} when the display is
	 * gone.
	 */
	private CompletableFuture openConnection(UUID connectionId) {
		CompletableFuture opened = new CompletableFuture<>();
		Display display = SwtUtils.getDisplay();
		// With no live display the connection cannot be opened; completing with null makes the
		// scan a skip.
		if (display == null || display.isDisposed()) {
			opened.complete(null);
			return opened;
		}
		try {
			// The connection is opened on the UI thread, and the scan continues asynchronously
			// once the future completes.
			display.asyncExec(() -> {
				try {
					opened.complete(AppWindow.getInstance().getMongoApp().openConnection(connectionId));
				} catch (Exception e) {
					opened.completeExceptionally(e);
				}
			});
		} catch (SWTException disposed) {
			// The display is being disposed; leave the scan un-run.
			opened.complete(null);
		}
		return opened;
	}

	/**
	 * Samples the collection as the query options say and caches the schema of
	 * the sample, keeping the previous field selection.
	 */
	private CompletableFuture scanCollectionSchema(ContextItem tab, ResolvedConnection connection, MongoServerConnection liveConnection, QueryOptions qo) {
		if (liveConnection == null)
			return CompletableFuture.failedFuture(
				new IllegalStateException("Unable to connect to the selected context source."));

		CollectionRef ref =
			new CollectionRef(connection.connectionId(), tab.database(), tab.collection());
		// The sampled documents are merged into one schema, which replaces the cache entry.
		return new SchemaExporter()
			.exportAsync(ref.createDataSource(liveConnection, qo),
			(doc, collName, count) -> {
				try {
					// A tab detached mid-scan stops updating the cache, so a closed tab does not
					// bring its schema back.
					if (!isTracked(tab)) return;
					List fields = readSchema((DocumentAttribute) doc);
					ChatContext key = new ChatContext(
						connection.connectionId(),
						StringUtils.defaultString(connection.connectionName()),
						tab.database(),
						tab.collection());
					CollectionPromptData schema = new CollectionPromptData(key, fields);

					// Carry the previous field selection over to the fresh scan.
					CollectionPromptData prev = (CollectionPromptData) this.schemaCache.get(key);
					if (prev != null) {
						// Fields outside the previous selection are hidden, so user choices
						// survive rescans.
						AiHelperUtils.hideUnlistedFields(schema, prev.getFieldsBySelection(true));
					}

					this.schemaCache.put(key, schema);

				} catch (Exception ex) {
					Logger.error(ex, "Schema-scan post-processing failed for '" + tab.displayName() + "'");
				}
			},
			(Consumer<Throwable>) e -> Logger.warn(e, "Schema scan failed for '" + tab.displayName() + "'; skipping its schema."));
	}

	private boolean isTracked(ContextItem tab) {
		return this.context.getDisplayedTabs().stream()
			.anyMatch(other -> Objects.equals(other, tab));
	}

	private List readSchema(DocumentAttribute doc) {
		return SchemaFieldExtractor.extract(doc);
	}

	private Optional resolveConnection(ContextItem tab, List availableConnections) {
		if (tab == null) return Optional.empty();

		List knownConnections = availableConnections != null ? availableConnections : List.of();
		Optional parsedId = TabStateCodec.parseUuid(tab.connectionId());
		// A parseable id on the tab wins outright; the name comes from the tab, else from a
		// matching open connection, and may be null.
		if (parsedId.isPresent()) {
			String displayName = StringUtils.defaultIfBlank(
				tab.connectionName(),
				connectionNameFor(tab, (UUID) parsedId.get(), knownConnections));
			return Optional.of(new ResolvedConnection((UUID) parsedId.get(), displayName));
		}

		List candidates = ((List<GeneratedTarget>) knownConnections).stream()
			.filter(connection -> matchesConnection(tab, connection))
			.filter(connection -> TabStateCodec.parseUuid(connection.connectionId()).isPresent())
			.toList();

		if (candidates.isEmpty()) return Optional.empty();

		GeneratedTarget selected = pickConnection(tab, candidates);
		// Candidates were filtered to parseable ids, so orElseThrow cannot fail here.
		UUID resolvedId = TabStateCodec.parseUuid(selected.connectionId()).orElseThrow();
		return Optional.of(new ResolvedConnection(resolvedId, selected.connectionName()));

	}

	private String connectionNameFor(ContextItem tab, UUID connectionId, List availableConnections) {
		return ((List<GeneratedTarget>) availableConnections).stream()
			.filter(candidate -> Objects.equals(
				TabStateCodec.parseUuid(candidate.connectionId()).orElse(null),
				connectionId))
			.filter(candidate -> matchesConnection(tab, candidate))
			.map(GeneratedTarget::connectionName)
			.filter(StringUtils::isNotBlank)
			.findFirst()
			.orElse(null);
	}

	private GeneratedTarget pickConnection(ContextItem tab, List candidates) {
		if (candidates.size() == 1) return (GeneratedTarget) candidates.get(0);

		Logger.warn("Ambiguous connection resolution for '{}'; candidates={}. Applying deterministic tie-breaker.",
			tab.displayName(),
			Integer.valueOf(candidates.size()));

		// A candidate from the selected tab breaks ties first.
		Optional selectedDocumentId = this.context.getSelectedTab().map(ContextItem::tabId);
		if (selectedDocumentId.isPresent()) {
			Optional bySelectedTab = ((List<GeneratedTarget>) candidates).stream()
				.filter(candidate -> Objects.equals(candidate.tabId(), selectedDocumentId.get()))
				.findFirst();
			if (bySelectedTab.isPresent()) return (GeneratedTarget) bySelectedTab.get();
		}

		// Otherwise the smallest candidate by name, database, collection, kind, title and tab id
		// wins, so repeated calls pick the same one.
		return ((List<GeneratedTarget>) candidates).stream()
			.min(Comparator
				.comparing((GeneratedTarget candidate) -> StringUtils.defaultString(candidate.connectionName()))
				.thenComparing(candidate -> StringUtils.defaultString(candidate.database()))
				.thenComparing(candidate -> StringUtils.defaultString(candidate.collection()))
				.thenComparing(candidate -> candidate.tabKind() != null ? candidate.tabKind().name() : "")
				.thenComparing(candidate -> StringUtils.defaultString(candidate.title()))
				.thenComparing(candidate -> candidate.tabId() != null ? candidate.tabId().toString() : ""))
			.orElse((GeneratedTarget) candidates.get(0));
	}

	private static boolean matchesConnection(ContextItem tab, GeneratedTarget candidate) {
		// Tab-mode items match by tab id alone; a null or OTHER kind accepts any candidate kind.
		if (tab.viewMode() == ViewMode.TAB) {
			boolean kindMatches = tab.tabKind() == null
				|| tab.tabKind() == TabKind.OTHER
				|| tab.tabKind() == candidate.tabKind();
			return Objects.equals(tab.tabId(), candidate.tabId()) && kindMatches;
		}

		// A blank connection name on the tab matches any connection with the same database and
		// collection.
		if (StringUtils.isNotBlank(tab.connectionName())
				&& !StringUtils.equals(tab.connectionName(), candidate.connectionName()))
			return false;

		return StringUtils.equals(tab.database(), candidate.database())
			&& StringUtils.equals(tab.collection(), candidate.collection());
	}

}
