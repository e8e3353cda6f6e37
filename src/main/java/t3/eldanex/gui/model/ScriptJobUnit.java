/*
 * Represents one part of a job: a script, the export source it reads and the target it writes to,
 * plus listeners told about output files. create builds a bare unit from a source, while toMap and
 * fromMap carry the full state, with version 2 storing ids as strings and the source as its own
 * map. setSource and setTarget also refresh the derived sourceId, sourceDisplay and
 * targetFilePath, so those stay consistent only when changed through them. describe looks up the
 * source connection by sourceId in MongoConnectionManager.
 */
package t3.eldanex.gui.model;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.function.Consumer;

import app.utils.connman.MongoConnectionManager;
import app.utils.connman.ConnectionSettings;
import t3.utils.export.source.NodeType;
import t3.utils.export.source.ExportSourceItem;
import t3.utils.export.source.SerializableExportSource;
import t3.utils.io.files.OutputFiles;

/**
 * Unit defines smallest part of a script job - one script and its execution on data returned
 * by respective source
 */
public class ScriptJobUnit {
    UUID unitId;
    /**
     * Derived from source.getConnectionId() by both constructors and setSource, but it can be
     * overwritten on its own through setSourceId.
     */
    UUID sourceId;
    String script;
    String targetFilePath;
    SourceDisplay sourceDisplay;
    ExportSourceItem source;
    ScriptTarget target;
    /**
     * Raw list of consumers; notifyListeners casts each one to Consumer<String>.
     */
    private List listeners = new ArrayList<>();
    private Integer unitNumber;

    private ScriptJobUnit(UUID unitId, String script, String targetFilePath, ExportSourceItem source, Integer unitNumber, ScriptTarget target) {
        this.unitId = unitId;
        this.sourceId = source.getConnectionId();
        this.script = script;
        this.targetFilePath = targetFilePath;
        this.source = source;
        this.unitNumber = unitNumber;
        this.target = target;
        setSourceDisplay(new SourceDisplay(source));
    }

    /**
     * Leaves script, target, targetFilePath and unitNumber null, so a target must be set before
     * toMap or describe, both of which dereference it.
     */
    private ScriptJobUnit(UUID unitId, ExportSourceItem source) {
        this.unitId = unitId;
        this.sourceId = source.getConnectionId();
        this.source = source;
        setSourceDisplay(new SourceDisplay(source));
    }

    public static ScriptJobUnit create(UUID unitId, ExportSourceItem source) {
        // A null id means a new random one, so callers can create fresh units or restore known
        // ids.
        UUID id = null != unitId ? unitId : UUID.randomUUID();
        return new ScriptJobUnit(id, source);
    }

    public UUID getUnitId() {
        return unitId;
    }

    public void setSourceDisplay(SourceDisplay sourceDisplay) {
        this.sourceDisplay = sourceDisplay;
    }

    public Integer getUnitNumber() {
        return unitNumber;
    }

    public void setUnitNumber(Integer unitNumber) {
        this.unitNumber = unitNumber;
    }

    public SourceDisplay getSourceDisplay() {
        return sourceDisplay;
    }

    public UUID getSourceId() {
        return sourceId;
    }

    public void setSourceId(UUID sourceId) {
        this.sourceId = sourceId;
    }

    public String getScript() {
        return script;
    }

    public void setScript(String script) {
        this.script = script;
    }

    public ExportSourceItem getSource() {
        return source;
    }

    public String getTargetFilePath() {
        return targetFilePath;
    }

    public void setTargetFilePath(String targetFilePath) {
        this.targetFilePath = targetFilePath;
    }

    /**
     * The source must be non-null, since its connection id is read at once.
     */
    public void setSource(ExportSourceItem source) {
        this.source = source;
        this.sourceId = source.getConnectionId();
        setSourceDisplay(new SourceDisplay(source));
    }

    public boolean hasSource() {
        return null != source && source.isDefined();
    }

    public ScriptTarget getTarget() {
        return target;
    }

    public void setTarget(ScriptTarget target) {
        this.target = target;
        // targetFilePath mirrors the target's description, which is its container's toString.
        this.targetFilePath = target.describe();
    }

    public String getFileExtension() {
        return ".txt";
    }

    public void renewId() {
        this.unitId = UUID.randomUUID();
    }

    public void addListener(Consumer consumer) {
        this.listeners.add(consumer);
    }

    public Path createOutputFile(Path outputDir){
        // The file is created first; then every listener receives its path as a string before it
        // is returned.
        Path sourceDataFile = OutputFiles.create(outputDir);
        notifyListeners(sourceDataFile);
        return sourceDataFile;
    }

    public void notifyListeners(Path sourceDataFile){
        this.listeners.forEach((consumer) -> {
            ((Consumer<String>) consumer).accept(sourceDataFile.toString());
        });
    }

    public String describe(){
        ConnectionSettings connectionSettings = MongoConnectionManager.getInstance().findConnection(this.getSourceId());
        StringBuilder sb = new StringBuilder();
        // An id with no matching connection gives placeholder text instead of failing.
        sb.append("Source connection (MongoDB):\n\t").append(connectionSettings != null ? connectionSettings.getDisplayName() : "<Connection not found>");
        sb.append("\nTarget File path:\n\t ").append(this.getTarget().describe());
        return sb.toString();
    }

    public Map toMap(){
        Map export = new HashMap();
        export.put("version", 2);
        export.put("unitId", unitId.toString());
        export.put("script", script);
        export.put("targetFilePath", targetFilePath);
        export.put("source", source.toMap());
        // unitNumber may be null here and is read back as null by fromMap.
        export.put("unitNumber", unitNumber);
        export.put("intelliShellScriptTarget", target.toMap());

        return export;
    }

    public static ScriptJobUnit fromMap(Map map){
        // Without a version above 1, the unit id and source are read as stored objects rather than
        // rebuilt from strings and nested maps. Version 2 rebuilds the source by the node type
        // named in its "type" entry.
        UUID unitId = null != map.get("version") && (int)map.get("version") > 1 ? UUID.fromString((String)map.get("unitId")) :
                (UUID)map.get("unitId");
        String script = (String)map.get("script");
        String targetFilePath = (String)map.get("targetFilePath");
        ExportSourceItem source = null != map.get("version") && (int)map.get("version") > 1 ?
                SerializableExportSource.fromMap(NodeType.valueOf((String)((Map)map.get("source")).get("type")), (Map)map.get("source"))
                : (ExportSourceItem)map.get("source");
        Integer unitNumber = (Integer) map.get("unitNumber");
        // The target map must be present, because ScriptTarget.fromMap reads from it directly.
        ScriptTarget target = ScriptTarget.fromMap((Map)map.get("intelliShellScriptTarget"));
        // This constructor takes sourceId from the source, so a null source throws here.
        return new ScriptJobUnit(unitId, script, targetFilePath, source, unitNumber, target);
    }
}
