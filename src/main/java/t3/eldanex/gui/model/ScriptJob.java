/*
 * Holds a job as an id plus a list of ScriptJobUnit and converts it to and from plain maps. toMap
 * writes version 2, with the id as a string and each unit's own map under one key. The Map
 * constructor reads that form or version 1, where the id is stored as a UUID object. copy goes
 * through toMap and back, so it builds new unit objects, and copyWithNewId then gives the job and
 * each unit a fresh id. registerConverters sets the XStream field and type aliases that let
 * persisted XML under short or legacy names read into these classes.
 */
package t3.eldanex.gui.model;

import com.thoughtworks.xstream.XStream;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.stream.Collectors;

import org.pmw.tinylog.Logger;

import t3.utils.export.DocsView;
import t3.utils.export.HandlerEntry;

public class ScriptJob {
    /**
     * Written into every exported map; the Map constructor treats any version above 1 as the
     * string-id form.
     */
    private static final int VERSION = 2;
    UUID jobId;
    /**
     * Raw list; toMap and regenerateId cast it to ScriptJobUnit, so any other element type fails
     * there.
     */
    private List units = new ArrayList<>();

    public ScriptJob(UUID jobId) {
        this.jobId = jobId;
    }

    public ScriptJob(Map map){
        this.units = new ArrayList();

        // When jobId is present, version must be too, because unboxing a missing version throws
        // NullPointerException. With version 2 the id is parsed from text, with version 1 it is
        // cast as a UUID, and with no jobId, or a jobId at version 0, a random id is made.
        if( map.containsKey("jobId") && (int)map.get("version") > 1 ){
            jobId = UUID.fromString((String)map.get("jobId"));
        }else if( map.containsKey("jobId") && (int)map.get("version") == 1 ){
            jobId = (UUID)map.get("jobId");
        }else{
            jobId = UUID.randomUUID();
        }

        // This key must be present, since a missing list is null and the loop then throws
        // NullPointerException.
        List<Map> listUnit = (List<Map>)map.get("intelliShellScriptJobUnits");
        for( Map u : listUnit ){
            ScriptJobUnit unit = ScriptJobUnit.fromMap(u);
            this.units.add(unit);
        }


    }

    public UUID getJobId() {
        return jobId;
    }

    /**
     * Keeps the caller's list itself, so later changes to it show up in this job.
     */
    public void setUnits(List units) {
        this.units = units;
    }

    public List getUnits() {
        return units;
    }

    public Map toMap(){
        Map export = new HashMap();
        export.put("version", VERSION);
        export.put("jobId", jobId.toString());
        // Each unit's toMap reads its source and target, so every unit needs both set before
        // export.
        List<Map> listMapUnits = ((List<ScriptJobUnit>) units).stream().map(ScriptJobUnit::toMap).collect(Collectors.toList());
        export.put("intelliShellScriptJobUnits", listMapUnits);
        return export;
    }

    public ScriptJob copy() {
        return new ScriptJob(this.toMap());
    }

    public ScriptJob copyWithNewId() {
        ScriptJob copy = copy();

        copy.regenerateId();

        return copy;
    }

    /**
     * Only ids change; scripts, sources and targets keep their values.
     */
    public void regenerateId() {
        this.jobId = UUID.randomUUID();
        ((List<ScriptJobUnit>) units).forEach(ScriptJobUnit::renewId);
    }

    public static void registerConverters(XStream xstream) {

        try {
            // Field names are looked up by reflection, so a renamed field throws
            // NoSuchFieldException; it is logged below and every alias after the failing one is
            // skipped.
            xstream.aliasField("IZ", ScriptJob.class, ScriptJob.class.getDeclaredField("jobId").getName());
            xstream.aliasField("Ja", ScriptJob.class, ScriptJob.class.getDeclaredField("units").getName());

            xstream.aliasField("Jb", ScriptJobUnit.class, ScriptJobUnit.class.getDeclaredField("unitId").getName());
            xstream.aliasField("fJ", ScriptJobUnit.class, ScriptJobUnit.class.getDeclaredField("sourceId").getName());
            xstream.aliasField("Jc", ScriptJobUnit.class, ScriptJobUnit.class.getDeclaredField("script").getName());
            xstream.aliasField("Jd", ScriptJobUnit.class, ScriptJobUnit.class.getDeclaredField("targetFilePath").getName());
            xstream.aliasField("Je", ScriptJobUnit.class, ScriptJobUnit.class.getDeclaredField("sourceDisplay").getName());
            xstream.aliasField("IA", ScriptJobUnit.class, ScriptJobUnit.class.getDeclaredField("source").getName());
            xstream.aliasField("Jf", ScriptJobUnit.class, ScriptJobUnit.class.getDeclaredField("target").getName());
            xstream.aliasField("Jg", ScriptJobUnit.class, ScriptJobUnit.class.getDeclaredField("listeners").getName());
            xstream.aliasField("Jh", ScriptJobUnit.class, ScriptJobUnit.class.getDeclaredField("unitNumber").getName());

            // The same alias as ScriptJobUnit.source is allowed because field aliases are scoped
            // to their class.
            xstream.aliasField("IA", SourceDisplay.class, SourceDisplay.class.getDeclaredField("source").getName());

            xstream.aliasField("Ji", UnitRow.class, UnitRow.class.getDeclaredField("index").getName());
            xstream.aliasField("Gb", UnitRow.class, UnitRow.class.getDeclaredField("unit").getName());
            xstream.aliasField("Jj", UnitRow.class, UnitRow.class.getDeclaredField("tabItem").getName());

            xstream.aliasField("Jk", ScriptTarget.class, ScriptTarget.class.getDeclaredField("state").getName());
            xstream.aliasField("Jl", ScriptTarget.class, ScriptTarget.class.getDeclaredField("container").getName());

            xstream.aliasField("Jm", TargetState.class, TargetState.class.getDeclaredField("invalidPath").getName());
            xstream.aliasField("Jn", TargetState.class, TargetState.class.getDeclaredField("valid").getName());

            xstream.aliasField("bsa", DocsView.class, DocsView.class.getDeclaredField("folder").getName());
            xstream.aliasField("boa", DocsView.class, DocsView.class.getDeclaredField("fileName").getName());


            // Type aliases map old fully qualified names onto the current classes, so XML saved
            // under those names still resolves.
            xstream.aliasType("t3.eldanex.gui.h.a.b.a", ScriptJob.class);
            xstream.aliasType("t3.eldanex.gui.h.a.b.b", ScriptJobUnit.class);
            xstream.aliasType("t3.eldanex.gui.h.a.b.d", UnitRow.class);
            xstream.aliasType("t3.eldanex.gui.h.a.b.e", ScriptTarget.class);
            xstream.aliasType("t3.eldanex.gui.h.a.b.f", TargetState.class);
            xstream.aliasType("t3.utils.export.u", HandlerEntry.class);
            xstream.aliasType("t3.utils.export.w", DocsView.class);

        } catch (NoSuchFieldException e) {
            Logger.error(e, "Field not found");
        }
    }
}
