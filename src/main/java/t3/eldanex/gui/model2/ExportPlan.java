/*
 * Holds everything needed to run one export: the source, its scan options, the sampled source
 * schema with its per-field type breakdown, and one target schema per destination collection.
 * createExport turns the target schemas into an ExportWriter with one CollectionSink per
 * destination. toMap and fromMap convert the plan to and from plain maps, storing enums by name
 * and the source schema as JSON text. The insertion policy defaults to inserting with a new id on
 * clash and is passed unchanged to every sink.
 */
package t3.eldanex.gui.model2;

import com.google.common.base.Strings;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;
import java.util.UUID;

import org.apache.commons.math3.util.Pair;
import org.pmw.tinylog.Logger;

import t3.eldanex.gui.model2.schema.ExportSchemaTransformation;
import t3.eldanex.gui.model2.schema.TargetSchema;
import t3.eldanex.gui.model2.transform.Transformation;
import app.utils.connman.MongoConnectionManager;
import app.utils.connman.ConnectionSettings;
import t3.utils.connman.wrapper.ConnectionFactory;
import t3.utils.connman.wrapper.ConnectionWrapper;
import t3.utils.document.DocumentAttribute;
import t3.utils.document.FieldType;
import t3.utils.conversion.ConversionException;
import t3.utils.export.ExportIdPolicy;
import t3.utils.mongo.json.parse.ProjectionParser;
import t3.utils.transfer.format.writer.JsonSerializer;
import t3.utils.transfer.task.sink.CollectionSink;
import t3.utils.export.task.sink.Sink;

public class ExportPlan {
	/**
	 * Written by toMap; fromMap only checks whether the key exists, and that decides how
	 * documentInsertionMode is read.
	 */
	private static final int VERSION = 1;

	private DocumentAttribute sourceSchema;
	
	/**
	 * Maps a field name to a map from FieldType to a Double share, as the casts in toMap require.
	 */
	private Map typeBreakdown = new HashMap();

	private DataSource source;
	
	private QueryOptions scanConfig;
	
	/**
	 * Keyed by CollectionOnConnection destination with TargetSchema values; as a LinkedHashMap, it
	 * iterates in insertion order.
	 */
	private Map schemasMap = new LinkedHashMap();
	
	private ExportIdPolicy insertionMode = ExportIdPolicy.INSERT_WITH_NEW_ID_ON_CLASH;
	
	public ExportPlan(DataSource source, QueryOptions scanConfig) {
		this.source = source;
		this.scanConfig = scanConfig;
	}
	
	private ExportPlan(DocumentAttribute sourceSchema, Map usedTypesMap, DataSource source, QueryOptions scanConfig, Map schemasMap, ExportIdPolicy insertionMode) {
		this.sourceSchema = sourceSchema;
		this.typeBreakdown = usedTypesMap;
		this.source = source;
		this.scanConfig = scanConfig;
		this.schemasMap = schemasMap;
		this.insertionMode = insertionMode;
	}

	public DocumentAttribute getSourceSchema() {
	return sourceSchema;
}

/**
 * Set source schema for export plan
 * 
 * @param source Source schema
 */
public void setSourceSchema(DocumentAttribute source) {
	this.sourceSchema = source;
}

	public Map getTypeBreakdown() {
	return typeBreakdown;
}

public void setTypeBreakdown(Map typeBreakdown) {
	this.typeBreakdown = typeBreakdown;
}

	public DataSource getSource() {
		return source;
	}
	
	public void setSource(DataSource source) {
		this.source = source;
	}

	public QueryOptions getScanConfig() {
	return scanConfig;
}

public void setScanConfig(QueryOptions scanConfig) {
	this.scanConfig = scanConfig;
}




	/**
	 * Concatenates each target schema's transformations in schemasMap iteration order, and
	 * ExportWriter later applies them in this same order.
	 */
	public List getTransformations(){
		List transformations = new ArrayList();
		for(TargetSchema t : (Collection<TargetSchema>)schemasMap.values()){
			transformations.addAll(t.getTransformations());
		}
		
		return transformations;
	}

	public Set getSchemaKeys(){
		return schemasMap.keySet();
	}

	public Map getSchemasMap() {
		return schemasMap;
	}

	public void setSchemasMap(Map schemasMap) {
		this.schemasMap = schemasMap;
	}

	public ExportIdPolicy getInsertionMode() {
		return insertionMode;
	}

	public void setInsertionMode(ExportIdPolicy insertionMode) {
		this.insertionMode = insertionMode;
	}

/**
 * Builds one sink per destination but reuses one ConnectionWrapper per connection id, so two
 * collections on the same connection share a wrapper.
 */
public Sink createExport(File file) {
	
	Map connectionsMap = new HashMap();
	
	Map sinksMap = new HashMap();
	
	for(CollectionOnConnection action : (Set<CollectionOnConnection>)schemasMap.keySet()) {
		UUID connectionId = action.getConnectionId();
		
		ConnectionWrapper  wrapper = null;
		
		//initialize connection if not yet exist
		if(connectionsMap.containsKey(connectionId)) {
			wrapper = (ConnectionWrapper) connectionsMap.get(connectionId);
		} else {
			ConnectionSettings connection = MongoConnectionManager.getInstance().findConnection(connectionId);
			wrapper = ConnectionFactory.wrap(connection);
			connectionsMap.put(connectionId, wrapper);
		}
		
		CollectionSink sink = new CollectionSink(wrapper, action.getDatabase(), action.getCollection(), insertionMode);
		
		sinksMap.put(action, sink);
	}

	List finalSchema = getTransformations();

	// Every transformation is prepared once here, before the writer receives the list.
	for(Transformation t : (List<Transformation>)finalSchema) {
		t.prepare();
	}
	
	return new ExportWriter(sinksMap, finalSchema, file);
}


	
	/**
	 * Converts FieldType keys and the insertion policy to their names and the source schema to
	 * JSON text, and fromMap reverses each of these steps.
	 */
	public Map toMap() {
		Map map = new HashMap();
		
		map.put("version", VERSION);
		
		// A plan whose schema was never sampled omits sourceSchema, and fromMap then leaves it
		// null.
		if(sourceSchema != null)
		map.put("sourceSchema", JsonSerializer.create(true).serialize(sourceSchema));
		
		// source and scanConfig have no null check, so both must be set before saving.
		map.put("source", source.toMap());
		
		map.put("scanConfig", scanConfig.toMap());
		
		Map usedTypesString = new HashMap();
		
		// For example, {age: {UNKNOWN: 1.0}} is stored as {age: {"UNKNOWN": 1.0}}.
		for(Map.Entry<String, Map<FieldType, Double>> t : (Set<Entry<String, Map<FieldType, Double>>>)typeBreakdown.entrySet()) {
			Map typeBreakdown = new HashMap();
		for(Map.Entry<FieldType, Double> tMap : t.getValue().entrySet() ){
			typeBreakdown.put(tMap.getKey().name(), tMap.getValue());
		}
			usedTypesString.put(t.getKey(), typeBreakdown);
		}
		
		map.put("typeBreakdown", usedTypesString);
		
		// Keys are the action maps, not the actions, so fromMap needs CollectionOnConnection.fromMap on each
		// key to rebuild them.
		Map schemasMapStr = new HashMap();
		Map rootSchemasMap = new HashMap();
		
		for(Map.Entry<CollectionOnConnection, TargetSchema> t : (Set<Entry<CollectionOnConnection, TargetSchema>>)schemasMap.entrySet()) {
			schemasMapStr.put(t.getKey().toMap(), t.getValue().toMap());
			
			TargetSchema transformation = t.getValue();
			if(transformation instanceof ExportSchemaTransformation) {
				ExportSchemaTransformation rootTransformation = (ExportSchemaTransformation) transformation;
				
				// Schemas with a root path also record a Pair of root path and enabled flag under
				// the same key map. fromMap uses this record to choose ExportSchemaTransformation
				// over TargetSchema.
				rootSchemasMap.put(t.getKey().toMap(),  new Pair(rootTransformation.getRootPath(), rootTransformation.isRootEnabled()));
			}
		}
		
		map.put("schemasMap", schemasMapStr);
		
		map.put("rootsMap", rootSchemasMap);
		
		map.put("documentInsertionMode", insertionMode.name());
		
		return map;
	}

	/**
	 * The typeBreakdown, source, schemasMap and rootsMap entries are dereferenced without null
	 * checks, so all of them must be present.
	 */
	public static ExportPlan fromMap(Map map) {

		String sourceSchemaStr = (String) map.get("sourceSchema");

		DocumentAttribute sourceSchema = null;
		// A schema that fails to parse is logged and left null, and the rest of the plan still
		// loads.
		if(!Strings.isNullOrEmpty(sourceSchemaStr))
			try {
				sourceSchema = new ProjectionParser().parse(sourceSchemaStr, false);
			} catch (ConversionException e) {
				Logger.error(e, "Failed to deserialize source schema");
			}
		
		Map usedTypesString = (Map) map.get("typeBreakdown");
		
		Map typeBreakdown = new HashMap();
		
		for(Entry<String, Map> t : (Set<Entry<String, Map>>)usedTypesString.entrySet()) {
			Map breakdown = new HashMap();
			for(Entry e : (Set<Entry>)t.getValue().entrySet()) {
				// FieldType.valueOf throws IllegalArgumentException for a name that is not in the
				// enum, which aborts the whole load.
				breakdown.put(FieldType.valueOf((String)e.getKey()), (Double) e.getValue());
			}
			typeBreakdown.put(t.getKey(), breakdown);
		}
		
		DataSource src = DataSource.fromMap((Map)map.get("source"));
		
		Map schemas = (Map)map.get("schemasMap");
		
		Map roots = (Map)map.get("rootsMap");
		
		QueryOptions scanConfig = QueryOptions.fromMap((Map)map.get("scanConfig"));

		Map schemasMap = new HashMap();
		for(Entry e : (Set<Entry>)schemas.entrySet() ) {
			CollectionOnConnection action = CollectionOnConnection.fromMap((Map)e.getKey());

			// The roots and schemas keys come from separate toMap calls, so this lookup matches
			// only when those maps compare equal by content.
			if(roots.containsKey(e.getKey())) {
				schemasMap.put(action, ExportSchemaTransformation.fromMap(action, (Map)e.getValue(), (String)((Pair)roots.get(e.getKey())).getFirst(), (boolean)((Pair)roots.get(e.getKey())).getSecond()));
			} else {
				schemasMap.put(action, TargetSchema.fromMap(action, (Map)e.getValue()));
			}
		}
		
		ExportIdPolicy insertionPolicy;
		
		// Maps without a version key hold the ExportIdPolicy enum object itself, while versioned
		// maps hold its name as toMap writes it.
		if(!map.containsKey("version")) {
			insertionPolicy = (ExportIdPolicy) map.get("documentInsertionMode");
		} else {
			insertionPolicy = ExportIdPolicy.valueOf((String) map.get("documentInsertionMode"));
		}
		
		return new ExportPlan(sourceSchema, typeBreakdown, src, scanConfig, schemasMap, insertionPolicy);
	
	}
}
