/*
 * Assembles OperationJob instances that pair a DocumentReader for the source with a MongoWriter
 * for the target database and collection. The factory methods differ in how the source is given (a
 * path string, a Path or an ImportSource) and how the target is given (a MongoServerConnection or
 * a ConnectionWrapper). createMasked also routes writes through a masking writer and may limit the
 * reader.
 */
package t3.utils.export.task;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import eldanex.gui.datamasking.datamaskinggui.datamaskingtab.MaskingWriterBuilder;
import eldanex.gui.datamasking.datamaskinggui.datamaskingtab.MaskingDocumentWriter;
import eldanex.gui.datamasking.datamaskinggui.datamaskingtab.MaskingMethod;
import t3.masking.DataMaskingUtil;
import app.utils.connman.MongoServerConnection;
import t3.utils.connman.wrapper.ConnectionWrapper;
import t3.utils.export.ExportIdPolicy;
import t3.utils.export.FileImportInput;
import t3.utils.export.FileImportSource;
import t3.utils.export.ImportSource;
import t3.utils.export.task.operation.OperationJob;
import t3.utils.export.task.reader.DocumentReader;
import t3.utils.export.task.writer.MongoWriter;

public class TaskFactory {

	
	/**
	 * The path string is wrapped in a FileImportSource, and the id policy is passed unchanged to
	 * the writer.
	 */
	public static OperationJob createFromFile(String path, MongoServerConnection connection, String dbName, String collName, ExportIdPolicy policy) {
		return new OperationJob(new DocumentReader(new FileImportSource(path)), new MongoWriter(connection, dbName, collName, policy));
	}
	
	public static OperationJob createFromPath(Path path, MongoServerConnection connection, String dbName, String collName, ExportIdPolicy policy) {
		return new OperationJob(new DocumentReader(FileImportInput.fromPath(path)), new MongoWriter(connection, dbName, collName, policy));
	}
	
	public static OperationJob createFromConnection(ImportSource source, ConnectionWrapper targetWrapper, String dbName, String collName, ExportIdPolicy policy) {
		return new OperationJob(new DocumentReader(source), new MongoWriter(targetWrapper, dbName, collName, policy));
	}
	
	/**
	 * Same as createFromConnection, but the target is given as a MongoServerConnection.
	 */
	public static OperationJob createFromExport(ImportSource source, MongoServerConnection targetWrapper, String dbName, String collName, ExportIdPolicy policy) {
		return new OperationJob(new DocumentReader(source), new MongoWriter(targetWrapper, dbName, collName, policy));
	}
    
	public static OperationJob createMasked(ImportSource source, ConnectionWrapper targetWrapper, String dbName, String collName, ExportIdPolicy policy, MaskingMethod maskingMethods) {
		// Masks stay empty and client-side masking stays off unless data masking is enabled and a
		// MaskingMethod is given.
		boolean needsClientSideDM = false;
    	List masks = new ArrayList();
        if (DataMaskingUtil.isDataMaskingEnabled() && maskingMethods != null) {
        	masks = maskingMethods.getMasks();
        	// Client-side masking is needed when the method reports at least one client-side mask.
        	needsClientSideDM = maskingMethods.getClientSideCount() > 0;
        }
		MongoWriter writer = new MongoWriter(targetWrapper, dbName, collName, policy);
		// The reader gets the client-side masking limit only when client-side masks exist and
		// client-side masking is also enabled; otherwise -1 is passed.
		DocumentReader reader = new DocumentReader(source, (needsClientSideDM && DataMaskingUtil.isClientSideMaskingEnabled()) ? DataMaskingUtil.clientSideMaskingLimit : -1);
		// The job writes through the writer built by MaskingWriterBuilder from the MongoWriter and the
		// masks, not through the MongoWriter directly.
		MaskingDocumentWriter dmWriter = MaskingWriterBuilder.create(writer, masks, null).prepare().getWriter();
		// With no masks, the masking writer is still built over the MongoWriter.
		return new OperationJob(reader, dmWriter);
	}
	    
}
