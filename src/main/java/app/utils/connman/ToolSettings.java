/*
 * Holds per-connection tool preferences. Two flags redirect many getters to the global values of
 * the settings-checker singleton instead of the stored fields. The package-level Raw getters
 * return the stored fields whatever the flags say. The Ssl-named accessors read and write the same
 * fields under other names, so the two sets of accessors share state.
 */
package app.utils.connman;

import t3.utils.settings.AiSettingsChecker;
import t3.utils.shell.ShellBinary;
import t3.utils.shell.ShellVersion;
import t3.utils.tools.ToolBinary;
import t3.utils.tools.ToolVersion;

public final class ToolSettings {
  /**
   * When true, getCustomDumpTool and findTool ignore the stored dump tool fields and use the
   * global location and search.
   */
  private boolean useBundledTools = true;
  /**
   * Seeded from the singleton at construction; it changes only through setBundledDumpTool.
   */
  private ToolVersion bundledDumpTool = AiSettingsChecker.getInstance().getToolsLocation();
  /**
   * The primary, secondary and tertiary tools, and the restore cache below, are only stored and
   * returned through package accessors; no getter here derives anything from them.
   */
  private ShellBinary primaryTool = null;
  private ToolBinary secondaryTool = null;
  private ToolBinary tertiaryTool = null;

  private ShellVersion restoreToolCache = null;
  private boolean verbose = false;
  private String extraArgs = "";
  /**
   * Boxed so that null can mean "not set", which getEnforceOverride treats as "use the global
   * value".
   */
  private Boolean enforceOverride;
  private boolean useCompression = true;
  /**
   * When true, the shell tool, restore tool location, verbose, extra args, enforce override and
   * compression getters all return global values.
   */
  private boolean useDefaultSettings = true;
  private ShellBinary shellTool = null;
  /**
   * These defaults are read from the singleton once, when the object is built, so later global
   * changes do not update them.
   */
  private ToolVersion customDumpTool = AiSettingsChecker.getInstance().getToolsLocation();
  private ToolBinary dumpTool = null;
  private ToolBinary restoreTool = null;
  private ShellVersion customRestoreTool = AiSettingsChecker.getInstance().getShellLocation();

  public boolean getUseBundledTools() {
    return useBundledTools;
  }

  public void setUseBundledTools(boolean useBundledTools) {
    this.useBundledTools = useBundledTools;
  }

  public boolean getUseDefaultSettings() {
    return this.useDefaultSettings;
  }

  public void setUseDefaultSettings(boolean useDefaultSettings) {
    this.useDefaultSettings = useDefaultSettings;
  }

  public ToolVersion getCustomDumpTool() {
    // With useBundledTools false, whatever setCustomDumpTool stored is returned; with it true, the
    // global location is returned and the stored value is kept but hidden.
    return useBundledTools ? AiSettingsChecker.getInstance().getToolsLocation() : customDumpTool;
  }

  public void setCustomDumpTool(ToolVersion customDumpTool) {
    this.customDumpTool = customDumpTool;
  }

  public ShellVersion getCustomRestoreTool() {
    return useDefaultSettings ? AiSettingsChecker.getInstance().getShellLocation() : this.customRestoreTool;
  }

  public void setCustomRestoreTool(ShellVersion restoreTool) {
    this.customRestoreTool = restoreTool;
  }

  private ToolBinary findTool(String toolName, AiSettingsChecker mongoToolsSearch) {
    // Bundled mode looks the tool up by name; otherwise "mongodump" maps to dumpTool,
    // "mongorestore" to restoreTool, and any other name gives null.
    return (useBundledTools
        ? mongoToolsSearch.findTool(toolName)
        : ("mongodump".equals(toolName) ? dumpTool
        : ("mongorestore".equals(toolName) ? restoreTool
        : null)));
  }

  public ShellBinary getShellTool() {
    return useDefaultSettings ? AiSettingsChecker.getInstance().getShellBinary() : shellTool;
  }

  public void setShellTool(ShellBinary shellTool) {
    this.shellTool = shellTool;
  }

  public void setDumpTool(ToolBinary dumpTool) {
    this.dumpTool = dumpTool;
  }

  public ToolBinary findDumpTool(AiSettingsChecker mongoToolsSearch) {
    return findTool("mongodump", mongoToolsSearch);
  }

  public void setRestoreTool(ToolBinary restoreTool) {
    this.restoreTool = restoreTool;
  }

  public ToolBinary findRestoreTool(AiSettingsChecker mongoToolsSearch) {
    return findTool("mongorestore", mongoToolsSearch);
  }

  public boolean getVerbose() {
    return useDefaultSettings ? AiSettingsChecker.getInstance().isVerbose() : verbose;
  }

  public void setVerbose(boolean verbose) {
    this.verbose = verbose;
  }

  public String getExtraArgs() {
    return useDefaultSettings ? AiSettingsChecker.getInstance().getExtraArgs() : extraArgs;
  }

  public void setExtraArgs(String extraArgs) {
    this.extraArgs = extraArgs;
  }

  public Boolean getEnforceOverride() {
    // A null stored override also falls back to the default from AiSettingsChecker. As a result, the
    // stored value is used only when it is set and defaults are off.
    return useDefaultSettings || enforceOverride == null ? AiSettingsChecker.getInstance().getEnforceOverride() : enforceOverride;
  }

  public void setEnforceOverride(Boolean enforceOverride) {
    this.enforceOverride = enforceOverride;
  }

  public boolean getUseCompression() {
    return useDefaultSettings ? AiSettingsChecker.getInstance().isUseCompression() : useCompression;
  }

  public void setUseCompression(boolean useCompression) {
    this.useCompression = useCompression;
  }

  /**
   * The Raw getters skip the default flags, so with useDefaultSettings true getVerbose returns the
   * global value while this returns the stored one.
   */
  boolean getVerboseRaw() {
    return verbose;
  }

  String getExtraArgsRaw() {
    return extraArgs;
  }

  Boolean getEnforceOverrideRaw() {
    return enforceOverride;
  }

  boolean getUseCompressionRaw() {
    return useCompression;
  }

  ShellBinary getShellToolRaw() {
    return shellTool;
  }

  ToolBinary getDumpToolRaw() {
    return dumpTool;
  }

  ToolBinary getRestoreToolRaw() {
    return restoreTool;
  }

  ToolVersion getCustomDumpToolRaw() {
    return this.customDumpTool;
  }

  ToolBinary getSecondaryTool() {
    return secondaryTool;
  }

  void setSecondaryTool(ToolBinary secondaryTool) {
    this.secondaryTool = secondaryTool;
  }

  ToolBinary getTertiaryTool() {
    return tertiaryTool;
  }

  void setTertiaryTool(ToolBinary tertiaryTool) {
    this.tertiaryTool = tertiaryTool;
  }

  ShellVersion getCustomRestoreToolRaw() {
    return customRestoreTool;
  }

  ToolVersion getBundledDumpTool() {
    return bundledDumpTool;
  }

  void setBundledDumpTool(ToolVersion bundledDumpTool) {
    this.bundledDumpTool = bundledDumpTool;
  }

  ShellVersion getRestoreToolCache() {
    return restoreToolCache;
  }

  void setRestoreToolCache(ShellVersion restoreToolCache) {
    this.restoreToolCache = restoreToolCache;
  }

  ShellBinary getPrimaryTool() {
    return primaryTool;
  }

  void setPrimaryTool(ShellBinary primaryTool) {
    this.primaryTool = primaryTool;
  }

  // The connection settings read and write these values under the names below.
  boolean isSslEnabled() {
    // Shares useBundledTools, so setSslEnabled(false) also switches dump tool lookup away from the
    // bundled search.
    return getUseBundledTools();
  }

  void setSslEnabled(boolean value) {
    setUseBundledTools(value);
  }

  /**
   * Shares useDefaultSettings, so setting it to false makes every flag-guarded getter return its
   * stored value.
   */
  boolean isSslInvalidHostAllowed() {
    return getUseDefaultSettings();
  }

  void setSslInvalidHostAllowed(boolean value) {
    setUseDefaultSettings(value);
  }

  boolean isSslOcspEnabled() {
    // Reads the raw verbose field, so the result does not depend on useDefaultSettings, unlike
    // getVerbose.
    return getVerboseRaw();
  }

  void setSslOcspEnabled(boolean value) {
    setVerbose(value);
  }

  boolean isSslEnabledFlag() {
    // Reads the raw compression field, unaffected by the default flag.
    return getUseCompressionRaw();
  }

  void setSslEnabledFlag(boolean value) {
    setUseCompression(value);
  }

  String getSslKeyStorePassword() {
    // This value is the same field that getExtraArgs returns when defaults are off.
    return getExtraArgsRaw();
  }

  void setSslKeyStorePassword(String value) {
    setExtraArgs(value);
  }

  Boolean getSslSocketTimeout() {
    // Returns the raw field, so null is passed through here instead of being replaced by the
    // global value.
    return getEnforceOverrideRaw();
  }

  void setSslSocketTimeout(Boolean value) {
    setEnforceOverride(value);
  }
}
