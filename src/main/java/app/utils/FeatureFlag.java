/*
 * Holds named feature switches, each with a string key and a default value. On class load,
 * key=value overrides are read from the decoded settings string and then from the decoded
 * 3t.featureFlags system property. Because later entries replace earlier ones, the system property
 * wins. isEnabled returns false when a blocking condition applies; otherwise it uses the override,
 * or the default when there is none.
 */
package app.utils;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.function.Predicate;

import t3.common.license.LicenseStorage;
import t3.common.license.StoredLicense;
import t3.utils.settings.AiSettingsChecker;
import t3.utils.settings.FeatureSettings;

public enum FeatureFlag {
	STARRED_ITEMS("starredItems", false),
	ITEM_ANNOTATIONS("itemAnnotations", true),
	ITEM_ALIASES("itemAliases", true),
	ITEM_LABELS("itemLabels", false),
	INTELLISHELL_MULTI_SCRIPT_MODE("imsm", false),
	TEAM_SHARING("ts", true),
	TEAM_SHARING_COPY_CONNECTION_PASSWORD("tsCopyPassword", false),
	BOOKMARK_MANAGER_TAB("bmt", true),
	SHAREABLE_TASKS("st", false),
	MONGODB_OIDC("oidc", true),
	ROBO("robo", false),
	PUSH_NOTIFICATIONS("pushNotifications", true),
	AUTOMATION_ACCESSIBILITY("accessibility", false),
	GIT_INTEGRATION("git", true),
	CLAUDE_AI_INTEGRATION("claudeAiIntegration", false),
	ACCESS_MANAGER("accessManager", false),
	TOOLS_INTEGRATION("toolsIntegration", false),
	AI_HELPER_GLOBAL("aiHelperGlobal", true),
	AI_HELPER_LEGACY("aiHelperLegacy", false),
	AI_HELPER_LANGCHAIN4J_MIGRATION("aiHelperUseLangChain", true),
	AI_HELPER_PLUS("aiHelperPlus", false),
	STUDIO3T_MCP_SERVER("s3tMcp", true),
	ENTERPRISE_GLOBAL_TOOLBAR("enterpriseGlobalToolBar", false),
	PLAINTEXT_CONNECTIONS("plaintTextConnections", true),
	SEARCH_INDEXES("searchIndexes", false),
	
	VIEWER_PII_MASKING("vpm", false),
	
	SUPPORT_CHAT_TOOLS("supportChatTools", false),
	SUPPORT_CHAT("supportChat", false)
	;

	/**
	 * Maps raw keys to values; keys that match no constant are stored but never read.
	 */
	private static final Map<String, Boolean> flagValues = new HashMap<>();

	static {
		init();
	}

	/**
	 * The map is not cleared, so calling this again adds or replaces entries but never removes one
	 * set earlier.
	 */
	public static void init() {
		parseFlags(FlagStringDecoder.decode(FeatureSettings.getFlagString()));
		parseFlags(FlagStringDecoder.decode(System.getProperties().getProperty("3t.featureFlags")));
	}
	
	private static void parseFlags(String flagString) {
		Arrays.stream(flagString.split(","))
				.filter(Predicate.not(String::isBlank))
				.forEach(flagPair -> {
					// The limit of 2 keeps any further "=" in the value. For "a=true,b", a becomes
					// true and b is ignored; "x=yes" gives false, since Boolean.valueOf accepts
					// only "true", case-insensitively.
					String[] flag = flagPair.split("=", 2);
					if (flag.length == 2) {
						flagValues.put(flag[0], Boolean.valueOf(flag[1]));
					}
				});
	}

	private final String flagKey;
	private final boolean defaultValue;

	FeatureFlag(String flagKey, boolean defaultValue) {
		this.flagKey = flagKey;
		this.defaultValue = defaultValue;
	}

	/**
	 * Only TEAM_SHARING has extra gates: the AI settings checker, the permission, and a stored,
	 * valid license must all pass.
	 */
	public boolean isEnabled() {
		if (this.equals(TEAM_SHARING)) {
			StoredLicense license = LicenseStorage.getInstance()
					.loadLicense();
			boolean enabled = (AiSettingsChecker.getInstance()
							.isEnabled())
					&& PermissionChecker.hasFeature(Feature.TEAM_SHARING)
					&& license != null
					&& license.isValid();
			return isEnabled(enabled);
		}
		return isEnabled(true);
	}

	/**
	 * If TEAM_SHARING is blocked in settings or the condition is false, the result is false
	 * whatever the override says.
	 */
	public boolean isEnabled(boolean anotherCondition) {
		boolean blocked = this.equals(TEAM_SHARING) && FeatureSettings.isTeamSharingBlocked();
		if (!blocked && anotherCondition) {
			if (flagValues.containsKey(flagKey)) {
				return flagValues.get(flagKey);
			} else {
				return defaultValue;
			}
		}
		return false;
	}
}
