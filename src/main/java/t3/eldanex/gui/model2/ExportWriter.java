/*
 * Fans each source document out to several destination collections. For every document it runs the
 * plan's transformations, gathers the documents each one emits per destination, and then hands
 * each gathered document to that destination's CollectionSink. open must run before writeDocument
 * so the sinks and the log file are ready, and close ends the sinks and writes a closing line to
 * the log.
 */
package t3.eldanex.gui.model2;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;

import org.pmw.tinylog.Logger;

import t3.eldanex.gui.model2.transform.Transformation;
import t3.utils.document.DocumentAttribute;
import t3.utils.transfer.task.sink.CollectionSink;
import t3.utils.export.task.sink.RowProgressListener;
import t3.utils.export.task.sink.Sink;

/**
 * Takes a map of sinks and a list of transformations and writes rows to the sinks
 * 
 *
 */
public class ExportWriter implements Sink {
	
	/**
	 * Maps each CollectionOnConnection destination to its CollectionSink; a transformation output
	 * keyed by any other destination is dropped.
	 */
	private Map sourceWriters;
	
	private List transformations;
	
	private File file;
	
	/**
	 * Stays null if the log file could not be opened, and every use checks for that.
	 */
	private PrintWriter pw;


	/**
	 * Constructor for ExportWriter
	 * 
	 * @param sourceWriters Map of sinks keyed by target
	 * @param transformations Transformations to apply to each document
	 * @param file File to store logging from the transformations
	 */
	public ExportWriter(Map sourceWriters, List transformations, File file) {
		super();
		this.sourceWriters = sourceWriters;
		this.transformations = transformations;
		this.file = file;
	}
	
	@Override
	public void open() {
		for(Entry<CollectionOnConnection, CollectionSink> connection : (Set<Entry<CollectionOnConnection, CollectionSink>>)sourceWriters.entrySet()) {
			connection.getValue().open();
		}
		
		try {
			// A failure to create the log is only logged, so the export still runs without a
			// transformation log.
			pw = new PrintWriter(new BufferedWriter(new FileWriter(file)));
		} catch (IOException e) {
			Logger.error("Failed to write to export log");
		}
	}
	
	
	@Override
	public void writeDocument(DocumentAttribute document, RowProgressListener rowProgress) {
		
		// Each destination starts with one empty document for the transformations to fill.
		Map documents = new HashMap();
		
		for(Entry<CollectionOnConnection, CollectionSink> connection : (Set<Entry<CollectionOnConnection, CollectionSink>>)sourceWriters.entrySet()) {
			List docList = new ArrayList();
			docList.add(new DocumentAttribute());
			documents.put(connection.getKey(), docList);
		}
		
		for(Transformation t : (List<Transformation>)transformations) {
			CollectionOnConnection connectionId = t.getTarget();
			
			List initialDocuments = (List)documents.get(connectionId);
			
			// The target's list is emptied before applying, so its documents are replaced by
			// whatever the transformations emit. For example, if one empty document goes in and
			// two are emitted for the same target, the next transformation on that target sees
			// two.
			documents.put(connectionId, new ArrayList());
			
			for(DocumentAttribute initialDocument : (List<DocumentAttribute>)initialDocuments) {
					for(Entry<CollectionOnConnection, List> action : (Set<Entry<CollectionOnConnection, List>>)t.apply(initialDocument, document, (String s) -> {if(pw != null)pw.println(s);}).getOutputs().entrySet() ) {
						List initList = (List)documents.get(action.getKey());
						
						if(initList != null)
						initList.addAll(action.getValue());
					}
				
			}
		
		}
		
		for(Entry<CollectionOnConnection, List> d : (Set<Entry<CollectionOnConnection, List>>)documents.entrySet()) {
			CollectionSink sink = (CollectionSink)sourceWriters.get(d.getKey());
		
			for(DocumentAttribute doc : (List<DocumentAttribute>)d.getValue()) 
				sink.writeDocument(doc, rowProgress);
		}
		
	}
	
	@Override
	public void close() {
		
		for(Entry<CollectionOnConnection, CollectionSink> connection : (Set<Entry<CollectionOnConnection, CollectionSink>>)sourceWriters.entrySet()) {
			connection.getValue().close();
		}
		
		if(pw != null) {
			pw.println("Reschema finished.");
			pw.close();
		}
	}
	
	@Override
	public void finish(RowProgressListener progress) {
		for(Entry<CollectionOnConnection, CollectionSink> connection : (Set<Entry<CollectionOnConnection, CollectionSink>>)sourceWriters.entrySet()) {
			connection.getValue().finish(progress);;
		}
	}

}
