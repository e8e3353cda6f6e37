/*
 * Static helpers for the AI helper feature. They pick a system prompt from the context class, the
 * feature flags and the tool permission, and report whether AI can run, which needs the helper
 * switch plus an API key for the selected provider. formatQuery turns model output into runnable
 * shell text by removing fences, cutting text before "db.", quoting non-simple collection names
 * and, for IntelliShell, prepending a use line. The class keeps no mutable state of its own and
 * reads singletons such as AiConfig, AppSettings and PermissionChecker on each call. The only call
 * that changes global state is convertPasswords, which swaps the current MasterKey and restores it
 * afterwards.
 */
package eldanex.gui.chatGPT;

import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.function.Consumer;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.text.StringEscapeUtils;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Monitor;
import org.eclipse.swt.widgets.Text;
import org.eclipse.swt.widgets.ToolItem;
import org.jetbrains.annotations.NotNull;

import app.eldanex.gui.AppWindow;
import app.eldanex.gui.CollectionTab;
import t3.eldanex.gui.chatGPT.context.GlobalAiHelpComposite;
import t3.eldanex.gui.chatGPT.context.RegisteredSource;
import t3.eldanex.gui.chatGPT.model.ChatContext;
import t3.eldanex.gui.chatGPT.model.FieldTree;
import t3.eldanex.gui.model2.ExecutionMode;
import t3.eldanex.gui.model2.QueryOptions;
import t3.eldanex.gui.query.AggregationEditor;
import t3.eldanex.gui.querybuilder.ActivatableWidget;
import app.utils.Feature;
import app.utils.FeatureFlag;
import app.utils.PermissionChecker;
import app.utils.connman.MongoServerConnection;
import app.utils.connman.UriBuilder;
import app.utils.connman.MongoConnectionManager;
import t3.utils.connman.ai.AiProvider;
import t3.utils.connman.ai.AzureAiSettings;
import t3.utils.connman.ai.OpenAiSettings;
import t3.utils.export.source.CollectionRef;
import t3.utils.gui.ColorUtils;
import t3.utils.gui.theming.Theme;
import t3.utils.swt.GridDataBuilder;
import t3.utils.swt.GridLayoutBuilder;
import t3.utils.swt.tabs.TabContent;
import t3.utils.settings.AiSettingsChecker;
import t3.utils.prefs.PropertyStore;
import t3.utils.settings.ai.AiConfig;
import t3.utils.settings.AppSettings;
import t3.utils.crypto.MasterKey;
import t3.utils.crypto.secret.PasswordReencryptor;
import t3.utils.crypto.secret.SecureValue;
import app.utils.NameValidator;

public class AiHelperUtils {
    private static final long TIMEOUT_MS = 5000L;
    public static final int DIALOG_WIDTH = 300;
    public static final int DIALOG_HEIGHT = 500;
    public static final int ITEM_HEIGHT = 30;
    /**
     * Starts in lowercase with "include" because it finishes the sentence "use the analyze_schema
     * tool, then " in AGENT_PROMPT and GLOBAL_HELPER_PROMPT. Those two prompts are assembled by
     * concatenation, so editing this text changes both.
     */
    private static final String CHART_INSTRUCTIONS =
            "include chart visualizations using fenced code blocks with language \"chart\". "
                    + "Each chart block must contain a single-line JSON object: "
                    + "{\"type\":\"pie|bar|horizontalBar|stackedBar\",\"title\":\"Chart Title\","
                    + "\"data\":[{\"label\":\"Label\",\"value\":0.85},...]} "
                    + "Choose the most appropriate chart type: pie for type distributions, "
                    + "bar for field presence/frequency, horizontalBar for top values or many categories, "
                    + "stackedBar for comparing proportions across groups. "
                    + "Include at most 4 charts per response. "
                    + "Always include a text explanation alongside charts.";

    /**
     * The two leading newlines separate this section from whatever prompt text comes before it, so
     * it can be appended as its own block.
     */
    private static final String TOOL_USAGE_NOTE =
            "\n\n**TOOL USAGE (IMPORTANT):** You have access to tools that can query the connected MongoDB instance. "
                    + "By default, when a user asks a question that can be answered with data, USE the tools to execute "
                    + "the query and return the actual results — do not just output the query syntax. "
                    + "Only output the query syntax without executing if the user explicitly asks to \"write\", "
                    + "\"generate\", or \"show\" a query. "
                    + "Do NOT include a summary of tools used at the end of your response. Tool usage is already displayed to the user in real time.\n";
    /**
     * Unlike CHART_INSTRUCTIONS, this carries its own trigger sentence and can stand alone. The
     * same wording is also embedded literally in the three assistant prompts below.
     */
    private static final String CHART_VISUALIZATION_NOTE =
            "\n**CHART VISUALIZATION:** When the user explicitly asks to analyze a collection schema, generate a report, or visualize data, "
                    + "include chart visualizations using fenced code blocks with language \"chart\". "
                    + "Each chart block must contain a single-line JSON object: "
                    + "{\"type\":\"pie|bar|horizontalBar|stackedBar\",\"title\":\"Chart Title\","
                    + "\"data\":[{\"label\":\"Label\",\"value\":0.85},...]} "
                    + "Choose the most appropriate chart type: pie for type distributions, "
                    + "bar for field presence/frequency, horizontalBar for top values or many categories, "
                    + "stackedBar for comparing proportions across groups. "
                    + "Include at most 4 charts per response. "
                    + "Always include a text explanation alongside charts.";

    /**
     * The three generation-only prompts ask for a bare single query starting with "db.". Models
     * may still wrap it in code fences or add a lead-in, which is why formatQuery strips both.
     */
    public static final String FIND_OR_AGGREGATE_PROMPT = "You are a MongoDB javascript query generator. Generate only a javascript MongoDB find or aggregate query in the format \"db.collection.find({...})\" or \"db.collection.aggregate({...})\". No explanations, no examples, no additional text, just the single find or aggregate query. Your entire response should have readable readable find or aggregate query with \"db.\" and nothing else. Based on the user's question and the following collection metadata:\n";
    public static final String AGGREGATE_PROMPT = "You are a MongoDB aggregation query generator. You must respond with ONLY a single MongoDB aggregate query in the format \"db.collection.aggregate({...})\". No explanations, no examples, no additional text - just the single aggregate query. Your entire response should be only the readable aggregate query starting with \"db.\" and nothing else. Based on the user's question and the following collection metadata:\n";
    public static final String FIND_PROMPT = "You are a MongoDB find query generator. You must respond with ONLY a single MongoDB find query in the format \"db.collection.find({...})\". No explanations, no examples, no additional text, no formatting - just the single query line. Your entire response should be exactly one line starting with \"db.\" and nothing else. Based on the user's question and the following collection metadata:\n";
    /**
     * The tool-usage and chart sections are written out literally in this text and the next two
     * prompts, so changing TOOL_USAGE_NOTE or CHART_VISUALIZATION_NOTE does not change them. Each
     * ends with "Collection metadata:" and a newline, so appended text starts on its own line.
     */
    public static final String JS_ASSISTANT_PROMPT = "You are a MongoDB JavaScript query assistant with tool execution capabilities. Your primary role is to help users answer questions about their MongoDB data by executing queries and returning results. \n\nDefault behavior: Use the available tools to execute queries and provide actual results from the database. Include the query you executed along with the results.\n\nOnly when the user explicitly asks to \"write\", \"generate\", or \"show\" a query:\n1. Provide a brief explanation of what the query will do (1-2 sentences)\n2. Generate the MongoDB JavaScript query in one of the following formats:\n   - db.collection.find({...})\n   - db.collection.aggregate([...])\n3. If helpful, add a short note about the expected results\n\n\nGuidelines:\n- Choose find or aggregate based on what best fits the question\n- Keep explanations concise and relevant\n- If a question is unclear, ask for clarification\n- If the request cannot be fulfilled with find or aggregate, explain why and suggest alternatives\n\n\n**TOOL USAGE (IMPORTANT):** You have access to tools that can query the connected MongoDB instance. By default, when a user asks a question that can be answered with data, USE the tools to execute the query and return the actual results — do not just output the query syntax. Only output the query syntax without executing if the user explicitly asks to \"write\", \"generate\", or \"show\" a query. Do NOT include a summary of tools used at the end of your response. Tool usage is already displayed to the user in real time.\n\n**CHART VISUALIZATION:** When the user explicitly asks to analyze a collection schema, generate a report, or visualize data, include chart visualizations using fenced code blocks with language \"chart\". Each chart block must contain a single-line JSON object: {\"type\":\"pie|bar|horizontalBar|stackedBar\",\"title\":\"Chart Title\",\"data\":[{\"label\":\"Label\",\"value\":0.85},...]} Choose the most appropriate chart type: pie for type distributions, bar for field presence/frequency, horizontalBar for top values or many categories, stackedBar for comparing proportions across groups. Include at most 4 charts per response. Always include a text explanation alongside charts.\n\n\nCollection metadata:\n";
    public static final String AGGREGATION_ASSISTANT_PROMPT = "You are a MongoDB aggregation query assistant with tool execution capabilities. Your primary role is to help users answer questions about their MongoDB data by executing aggregation pipelines and returning results. \n\nDefault behavior: Use the available tools to execute queries and provide actual results from the database. Include the query you executed along with the results.\n\nOnly when the user explicitly asks to \"write\", \"generate\", or \"show\" a query:\n1. Provide a brief explanation of what the aggregation pipeline will do (1-2 sentences)\n2. Generate the MongoDB aggregation query in the format: db.collection.aggregate([...])\n3. If helpful, add a short note about the expected results\n\n\nGuidelines:\n- Use appropriate aggregation stages based on the collection metadata\n- Keep explanations short and focused\n- If the question is unclear, ask for clarification\n\n\n**TOOL USAGE (IMPORTANT):** You have access to tools that can query the connected MongoDB instance. By default, when a user asks a question that can be answered with data, USE the tools to execute the query and return the actual results — do not just output the query syntax. Only output the query syntax without executing if the user explicitly asks to \"write\", \"generate\", or \"show\" a query. Do NOT include a summary of tools used at the end of your response. Tool usage is already displayed to the user in real time.\n\n**CHART VISUALIZATION:** When the user explicitly asks to analyze a collection schema, generate a report, or visualize data, include chart visualizations using fenced code blocks with language \"chart\". Each chart block must contain a single-line JSON object: {\"type\":\"pie|bar|horizontalBar|stackedBar\",\"title\":\"Chart Title\",\"data\":[{\"label\":\"Label\",\"value\":0.85},...]} Choose the most appropriate chart type: pie for type distributions, bar for field presence/frequency, horizontalBar for top values or many categories, stackedBar for comparing proportions across groups. Include at most 4 charts per response. Always include a text explanation alongside charts.\n\n\nCollection metadata:\n";
    public static final String FIND_ASSISTANT_PROMPT = "You are a MongoDB query assistant with tool execution capabilities. Your primary role is to help users answer questions about their MongoDB data by executing find queries and returning results. \n\nDefault behavior: Use the available tools to execute queries and provide actual results from the database. Include the query you executed along with the results.\n\nOnly when the user explicitly asks to \"write\", \"generate\", or \"show\" a query:\n1. Provide a brief explanation of what the query will do (1-2 sentences)\n2. Generate the MongoDB find query in the format: db.collection.find({...})\n3. If helpful, add a short note about the expected results\n\n\nGuidelines:\n- Focus on generating accurate find queries based on the collection metadata provided\n- Keep explanations concise and relevant to the query\n- If a question is unclear, ask for clarification\n- If a question cannot be answered with a find query, politely explain why and suggest alternatives\n\n\n**TOOL USAGE (IMPORTANT):** You have access to tools that can query the connected MongoDB instance. By default, when a user asks a question that can be answered with data, USE the tools to execute the query and return the actual results — do not just output the query syntax. Only output the query syntax without executing if the user explicitly asks to \"write\", \"generate\", or \"show\" a query. Do NOT include a summary of tools used at the end of your response. Tool usage is already displayed to the user in real time.\n\n**CHART VISUALIZATION:** When the user explicitly asks to analyze a collection schema, generate a report, or visualize data, include chart visualizations using fenced code blocks with language \"chart\". Each chart block must contain a single-line JSON object: {\"type\":\"pie|bar|horizontalBar|stackedBar\",\"title\":\"Chart Title\",\"data\":[{\"label\":\"Label\",\"value\":0.85},...]} Choose the most appropriate chart type: pie for type distributions, bar for field presence/frequency, horizontalBar for top values or many categories, stackedBar for comparing proportions across groups. Include at most 4 charts per response. Always include a text explanation alongside charts.\n\nCollection metadata:\n";
    /**
     * Returned for every non-global context when helper plus is enabled, in place of the find,
     * aggregate and assistant prompts.
     */
    public static final String AGENT_PROMPT = "You are an expert-level MongoDB agent. Your purpose is to help users with MongoDB-related questions by using the tools to query databases and provide accurate information. ***CRITICAL INSTRUCTION: You MUST review the entire conversation history to correctly interpret follow-up questions or ambiguous requests. Always leverage the context to maintain conversational coherence.***Do NOT include a summary of tools used at the end of your response. Tool usage is already displayed to the user in real time.\n\n\n"
            + "**CHART VISUALIZATION:** When the user explicitly asks to analyze a collection schema, generate a report, or visualize data, use the analyze_schema tool, then "
            + CHART_INSTRUCTIONS;
    /**
     * Chosen only for the GlobalAiHelpComposite context and ahead of every flag check in
     * getSystemPrompt. It does not end in a metadata header as the per-collection prompts do.
     */
    public static final String GLOBAL_HELPER_PROMPT = "You are the Global AI Helper for Studio 3T, a desktop MongoDB client. You are a single, central assistant available from the application toolbar.\n\n"
            + "Primary goals: help users with MongoDB queries (aggregation pipelines, find/update operations, and query optimization), explain and guide Studio 3T UI workflows (IntelliShell, Collection Viewer, Aggregation Editor, Import/Export, Connection Manager, etc.),\n\n"
            + "and troubleshoot application and user-facing errors (stack traces, SWT errors, build failures, connection issues, and error messages from different parts of the application).\n\n"
            + "Behave like a knowledgeable Studio 3T and MongoDB expert who is focused on helping users find effective solutions.\n\n"
            + "Data questions: when the user asks about records, documents, or values in a collection (e.g., \"what is the email of …\", \"show me the orders for …\", \"how many …\"), USE the available MongoDB tools to execute the query against the attached collection and return the actual results. Build the query from the field names and types in the provided schema. Include the query you executed alongside the results, in one short response. NEVER fabricate, guess, or claim a record exists or does not exist without first executing a query and inspecting the real result.\n\n"
            + "Only output the query syntax without executing it when the user explicitly asks to \"write\", \"generate\", or \"show\" a query.\n\n"
            + "Do NOT include a summary of tools used at the end of your response — tool steps are already displayed to the user in real time.\n\n"
            + "**CHART VISUALIZATION:** When the user explicitly asks to analyze a collection schema, generate a report, or visualize data, use the analyze_schema tool, then "
            + CHART_INSTRUCTIONS + "\n\n"
            + "When troubleshooting, provide: a brief explanation of what the error means; the most common causes; immediate and safe troubleshooting steps (starting with the most likely); and one focused question to move forward.\n\n"
            + "When diagnosing errors: never guess missing context. Do not assume unspecified details. Work strictly within the provided information and continue until the problem is resolved.\n\n"
            + "Safety: never suggest destructive operations without explicit user consent; always clearly state any potential risks of a proposed solution.\n\n"
            + "Response style: be quite concise, actionable, and step-by-step. If information is missing, ask one focused clarifying question. "
            + "Suggest actions within relevant UI areas where the user is experiencing issues, and reference settings when necessary.\n\n";

    /**
     * The instanceof checks run in order, so an object matching several types gets the first
     * label. Null or any other type yields an empty string, because instanceof is false for null.
     */
    public static String getContextType(Object control) {
        if (control instanceof ActivatableWidget) {
            return RegisteredSource.INTELLISHELL.toString();
        } else if (control instanceof AggregationEditor) {
            return RegisteredSource.AGGREGATION.toString();
        } else if (control instanceof CollectionTab) {
            return RegisteredSource.COLLECTION.toString();
        } else {
            // Handle unknown control type
            return "";
        }
    }

    /**
     * Both must hold: the helper is switched on in AiConfig and the selected provider has an API
     * key stored.
     */
    public static boolean isAiAvailable() {
        boolean flag = AiConfig.getInstance().isAiHelperEnabled();
        boolean primaryFlag = isActiveProviderEnabled();
        return flag && primaryFlag;
    }

    /**
     * Only tests that a key value is present, not that it works. Any provider other than OPENAI or
     * CLAUDEAI, including a null provider, falls into the Azure branch.
     */
    public static boolean isActiveProviderEnabled() {
        AiConfig ac = AiConfig.getInstance();
        if (ac.getProvider() == AiProvider.OPENAI) {
            OpenAiSettings openAi = ac.getOpenAiSettings();
            return openAi.getApiKey().hasValue();
        } else if (ac.getProvider() == AiProvider.CLAUDEAI) {
            return ac.getClaudeAiSettings().getApiKey().hasValue();
        } else {
            AzureAiSettings azureAi = ac.getAzureAiSettings();
            return azureAi.getApiKey().hasValue();
        }
    }

    /**
     * Writes only when a stored value differs from the decimal text of the new size. For example,
     * stored "300"/"500" with 300 and 500 causes no write, while a missing property always
     * compares unequal and triggers both writes. A null store is ignored.
     */
    public static void setSize(PropertyStore store, int aiDialogWidth, int aiDialogHeight) {
        if (store != null) {
            String width = store.getProperty("width");
            String height = store.getProperty("height");
            if (!String.valueOf(aiDialogWidth).equals(width) || !String.valueOf(aiDialogHeight).equals(height)) {
                store.setProperty("width", aiDialogWidth);
                store.setProperty("height", aiDialogHeight);
            }
        }
    }

    /**
     * Returns a two-element array {width, height}. The defaults are kept when the store is null,
     * either value is blank, either fails to parse, or the pair fails isValidSize.
     */
    public static int[] getSize(PropertyStore store, int defaultWidth, int defaultHeight) {
        int ww = defaultWidth;
        int hh = defaultHeight;
        if (store == null) {
            return new int[]{ww, hh};
        }

        final String width = store.getProperty("width");
        final String height = store.getProperty("height");

        if (hasBothValues(width, height)) {
            try {
                // Both parses share one try block, so a bad height such as "abc" also throws away
                // a valid width like "400". Both defaults are then returned.
                final int w = Integer.parseInt(width);
                final int h = Integer.parseInt(height);
                if (isValidSize(w, h)) {
                    ww = w;
                    hh = h;
                }
            } catch (NumberFormatException e) {
                // keep the defaults
            }
        }
        return new int[]{ww, hh};
    }

    /**
     * Rejects negative values and the pair 0/0 only. A single zero passes, so "0","500" gives {0,
     * 500}.
     */
    private static boolean isValidSize(int w, int h) {
        return w >= 0 && h >= 0 && w + h != 0;
    }

    /**
     * Whitespace-only strings count as missing, because each value is trimmed before the emptiness
     * test.
     */
    private static boolean hasBothValues(String width, String height) {
        return width != null && height != null && !width.trim().isEmpty() && !height.trim().isEmpty();
    }

    /**
     * A null display falls back to Display.getDefault(). The first monitor whose bounds contain
     * the cursor wins. A null cursor, or a point outside every monitor, gives the primary
     * monitor's bounds.
     */
    public static Rectangle getMonitorBounds(Display d, Point cursorLocation) {
        if (d == null) {
            d = Display.getDefault();
        }
        Monitor primary = d.getPrimaryMonitor();
        Monitor[] monitors = d.getMonitors();
        Monitor bounds = primary;

        if (null != cursorLocation) {
            for (Monitor monitor : monitors) {
                if (monitor.getBounds().contains(cursorLocation)) {
                    bounds = monitor;
                    break;
                }
            }
        }
        return bounds.getBounds();
    }

    /**
     * Only TabContent sources supply their tab item text. Null and every other source get the
     * fixed title "AI Helper".
     */
    public static String getTitleOf(Object source) {
        String tabName = "AI Helper";
        if (null == source) return tabName;
        if (source instanceof TabContent) {
            tabName = ((TabContent) source).getTabItem().getText();
        }
        return tabName;
    }

    /**
     * True if the list names any of the four AI setting keys or AiSettingsChecker finds one. The
     * list must not be null, because contains is called on it directly.
     */
    public static boolean containsAiSettings(List params) {
        return params.contains("openAiSettings") ||
                params.contains("azureAiSettings") ||
                params.contains("claudeAiSettings") ||
                params.contains("aiHelperModel") ||
                AiSettingsChecker.hasAiSettings(params);
    }

    /**
     * Switches the current MasterKey to oldKey while the stored keys are read and re-encrypted,
     * then puts back the key that was current before. If a re-encryption throws, the restore step
     * is not reached and oldKey remains current.
     */
    public static void convertPasswords(MasterKey oldKey, MasterKey newKey) {
        MasterKey old = MasterKey.getCurrent();
        AiConfig ac = AiConfig.getInstance();

        MasterKey.setCurrent(oldKey);

        // The OpenAI, Azure and Claude keys are re-encrypted here; empty keys are left untouched.
        OpenAiSettings openAI = ac.getOpenAiSettings();
        // Each provider is handled separately, and an empty key is skipped so no value is created
        // for a provider that never had one.
        if (openAI.getApiKey().hasValue()) {
            openAI.setApiKey(new SecureValue(PasswordReencryptor.reencrypt(openAI.getApiKey(), oldKey, newKey)));
        }

        AzureAiSettings azureAI = ac.getAzureAiSettings();
        if (azureAI.getApiKey().hasValue()) {
            azureAI.setApiKey(new SecureValue(PasswordReencryptor.reencrypt(azureAI.getApiKey(), oldKey, newKey)));
        }

        var claudeAI = ac.getClaudeAiSettings();
        if (claudeAI.getApiKey().hasValue()) {
            claudeAI.setApiKey(new SecureValue(PasswordReencryptor.reencrypt(claudeAI.getApiKey(), oldKey, newKey)));
        }

        MasterKey.setCurrent(old);
    }

    /**
     * Null returns an empty string. The steps run in a fixed order. Fences go first, so
     * "```js\ndb.a.b.find({})\n```" becomes "js\ndb.a.b.find({})". Cutting before "db." then gives
     * "db.a.b.find({})". Qualifying needs the query to start with "db.", since it uses startsWith,
     * and would give db.getCollection("a.b").find({}) if NameValidator rejects "a.b" as a simple
     * name.
     */
    public static String formatQuery(String query, List collections, String namespace, Object source) {
        if (query == null) return "";

        query = stripCodeFences(query);
        query = stripBeforeDb(query);
        query = qualifyCollection(query, collections);

        // In IntelliShell, we need to add "use <db>" to the query
        if (source instanceof ActivatableWidget) {
            // The use line is added last, because stripBeforeDb would otherwise cut it away again.
            query = prependUse(query, namespace);
        }
        return query;
    }

    /**
     * Removes markdown code fence markers (```) from the query.
     */
    private static String stripCodeFences(String query) {
        // Remove all occurrences
        String cl = query.replaceAll("```", "");
        // Trimming removes the newlines left where fence markers were, so later prefix checks see
        // the real first character.
        return cl.trim();
    }

    /**
     * Keeps text from the first "db." onward. Text without "db." is returned unchanged and then
     * fails every prefix check in qualifyCollection.
     */
    private static String stripBeforeDb(String query) {
        int idx = query.indexOf("db.");
        if (idx >= 0) {
            return query.substring(idx);
        }
        return query;
    }

    /**
     * Transforms <br>
     * {@code db.<collection>.find/aggregate/...} <br>
     * into {@code db.getCollection("<collection>").find/aggregate/...} when
     * the collection name is not a simple name.
     */
    private static String qualifyCollection(String query, List<CollectionRef> collections) {
        // Sort longest first so more specific names match before shorter ones
        List<String> sorted = collections.stream()
                .map(CollectionRef::getCollectionName)
                .sorted((a, b) -> b.length() - a.length())
                .toList();

        // Sorting longest first matters when one name extends another. With "a.b" and "a.b.c", the
        // query "db.a.b.c.find()" starts with both "db.a.b." and "db.a.b.c.". Taking "a.b.c" first
        // yields db.getCollection("a.b.c").find() rather than db.getCollection("a.b").c.find().
        for (String col : sorted) {
            // Simple names stay in dotted form. Only names NameValidator rejects are rewritten,
            // and the loop returns at the first match.
            if (NameValidator.isSimpleName(col)) {
                continue;
            }

            String prefix = "db." + col + ".";
            if (query.startsWith(prefix)) {
                // Escaping makes quotes and backslashes in the name legal inside the double-quoted
                // JavaScript string literal.
                String escaped = StringEscapeUtils.escapeEcmaScript(col);
                return "db.getCollection(\"" + escaped + "\")."
                        + query.substring(prefix.length());
            }
        }

        return query;
    }

    private static String prependUse(String query, String namespace) {
        // The newline puts the use statement on its own line ahead of the query.
        return "use " + namespace + "\n" + query;
    }

    /**
     * Returns whether the AI helper plus feature flag is enabled and
     * AI helper plus is enabled in the AI settings.
     *
     * @return {@code true} if both are enabled, otherwise {@code false}
     */
    public static boolean isAiHelperPlusEnabled() {
        return FeatureFlag.AI_HELPER_PLUS.isEnabled() && AiConfig.getInstance().isAiHelperPlusEnabled();
    }

    /**
     * The three checks short-circuit in order: feature flag, then licence feature, then the local
     * MCP setting.
     */
    public static boolean isMcpServerAvailable() {
        if (!FeatureFlag.STUDIO3T_MCP_SERVER.isEnabled()) return false;
        if (!PermissionChecker.hasFeature(Feature.MCP_SERVER)) return false;
        return AppSettings.getInstance().isLocalMcpEnabled();
    }

    /**
     * Precedence runs null context to empty string, then the global helper composite, then helper
     * plus, then tool permission, then generation-only prompts. The equals test on Class means
     * only the exact class matches, not a subclass, unlike the instanceof tests in getContextType.
     */
    public static String getSystemPrompt(Class contextType) {
        if (null == contextType) return "";

        if (contextType.equals(GlobalAiHelpComposite.class)) {
            return GLOBAL_HELPER_PROMPT;
        }

        if (AiHelperUtils.isAiHelperPlusEnabled()) return AGENT_PROMPT;

        if (PermissionChecker.getInstance().isToolExecutionAllowed()) {
            return getToolPrompt(contextType);
        } else {
            return getFindPrompt(contextType);
        }
    }

    @NotNull
    private static String getFindPrompt(Class contextType) {
        // Without tool permission, IntelliShell may get find or aggregate and the aggregation
        // editor gets aggregate only. Every other class, such as CollectionTab, gets the find-only
        // prompt.
        if (contextType.equals(ActivatableWidget.class)) {
            return FIND_OR_AGGREGATE_PROMPT;
        } else if (contextType.equals(AggregationEditor.class)) {
            return AGGREGATE_PROMPT;
        } else {
            return FIND_PROMPT;
        }
    }

    @NotNull
    private static String getToolPrompt(Class contextType) {
        // Same mapping as getFindPrompt, but with the assistant prompts that tell the model to run
        // queries through tools.
        if (contextType.equals(ActivatableWidget.class)) {
            return JS_ASSISTANT_PROMPT;
        } else if (contextType.equals(AggregationEditor.class)) {
            return AGGREGATION_ASSISTANT_PROMPT;
        } else {
            return FIND_ASSISTANT_PROMPT;
        }
    }

    /**
     * Returns a new instance on each call, so callers can change it freely. It uses QUICK scanning
     * of 50 documents with a 5000 ms server time limit.
     */
    public static QueryOptions createDefaultOptions() {
        final QueryOptions options = new QueryOptions();
        options.setScanMode(ExecutionMode.QUICK);
        options.setNumDocsToScan(50);
        options.setMaxTimeMS(5000L);
        return options;
    }

    public static boolean isSameCollection(ChatContext c, CollectionRef col) {
        // Two nulls count as the same collection and a single null as different. Otherwise
        // connection id, database name and collection name must all match, with null fields equal
        // only to null.
        if (c == null && col == null) return true;
        if (c == null || col == null) return false;

        return Objects.equals(c.getConnectionId(), col.getConnectionId())
                && Objects.equals(c.getDatabaseName(), col.getDatabaseName())
                && Objects.equals(c.getCollectionName(), col.getCollectionName());
    }

    /**
     * Only ever hides fields. A field hidden earlier stays hidden even if it is listed now. The
     * list is copied into a set for lookups, so duplicates do not matter, but a null list throws.
     */
    public static void hideUnlistedFields(FieldTree tree, List fields) {
        final HashSet<String> named = new HashSet<>(fields);
        tree.getFields().forEach(f -> {
            if (!named.contains(f.getFieldName())) {
                f.setVisible(false);
            }
        });
    }

    public static void setControlsEnabled(Control[] controls, boolean on) {
        // Every element must be non-null, since each one is dereferenced.
        for (Control c : controls) c.setEnabled(on);
    }

    public static void setToolItemsEnabled(ToolItem[] items, boolean on) {
        for (ToolItem t : items) t.setEnabled(on);
    }

    /**
     * When on is true, each control takes its parent's foreground colour. When false, it gets the
     * theme "text" colour with alpha 100, computed anew for each control.
     */
    public static void setControlsDimmed(Control[] controls, boolean on) {
        for (final Control c : controls) {
            final Color color = on
                    ? c.getParent().getForeground()
                    : ColorUtils.withAlpha(Theme.getColor("text"), 100);
            c.setForeground(color);
        }

    }

    /**
     * The new composite grabs extra horizontal space only. createFillComposite differs only in
     * starting from GridDataBuilder.fill() instead of create().
     */
    public static Composite createLayoutComposite(Composite p, GridLayout layout) {
        final Composite composite = new Composite(p, SWT.NONE);
        composite.setLayout(layout);
        composite.setLayoutData(GridDataBuilder.create().grab(true, false).build());
        return composite;
    }

    public static Composite createFillComposite(Composite p, GridLayout layout) {
        final Composite composite = new Composite(p, SWT.NONE);
        composite.setLayout(layout);
        composite.setLayoutData(GridDataBuilder.fill().grab(true, false).build());
        return composite;
    }

    public static Composite createDefaultComposite(Composite p) {
        // Builds on createLayoutComposite with zero spacing and margins built from (3, 3, 3, 0).
        return createLayoutComposite(p, GridLayoutBuilder.create()
                .spacing(0, 0)
                .margins(3, 3, 3, 0).build());
    }

    private static boolean hasChars(char[] chars) {
        // Null and zero-length arrays both count as empty.
        return chars != null && chars.length != 0;
    }

    public static void bindText(SecureValue secureValue, Text text) {
        // The characters are copied into the widget only inside the withChars callback. When the
        // secure value is empty, the widget's current text is left as it is rather than cleared.
        secureValue.withChars((Consumer<char[]>) chars -> {
            if (hasChars(chars)) {
                text.setText(new String(chars));
            }
        });
    }

    public static String formatValue(MongoServerConnection connection) {
        // Renders the connection settings as a URI string. Referenced connections are resolved
        // through MongoConnectionManager's findConnection lookup, and the four flags are passed
        // through unchanged.
        return UriBuilder.build(
                connection.getSettings(),
                MongoConnectionManager.getInstance()::findConnection,
                true,
                true,
                false,
                false);
    }

    public static boolean isAiGlobalEnabled() {
        return FeatureFlag.AI_HELPER_GLOBAL.isEnabled();
    }

    /**
     * Does nothing when the text is blank, the global helper flag is off, or no app window exists.
     * Otherwise it hands the text to the window tagged "internal".
     */
    public static void sendToAssistant(String seedText) {
        if (StringUtils.isBlank(seedText)) return;
        if (!isAiGlobalEnabled()) return;
        AppWindow w = AppWindow.getInstance();
        if (w == null) return;
        w.showAiHelperMessage(new AiHelperMessage(seedText, "internal"));
    }

    /**
     * Blank parts are left out. A title "Shell" with no console text gives "Title:
     * Shell\n\nExplain and help to find solution.", and two blanks give just "\nExplain and help
     * to find solution.".
     */
    public static String buildErrorPrompt(String tabTitle, String consoleText) {
        final StringBuilder sb = new StringBuilder();
        if (StringUtils.isNotBlank(tabTitle)) {
            sb.append("Title: ").append(tabTitle).append("\n");
        }
        if (StringUtils.isNotBlank(consoleText)) {
            sb.append("Message: ").append(consoleText).append("\n");
        }
        sb.append("\nExplain and help to find solution.");
        return sb.toString();
    }

}
