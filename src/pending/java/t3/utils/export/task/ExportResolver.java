/*
 * Creates container writers for export targets and resolves the output path for a file input.
 */
package t3.utils.export.task;

import java.nio.file.Path;

import t3.utils.export.ContainerTarget;
import t3.utils.export.FileImportInput;
import t3.utils.export.task.writer.container.ContainerWriter;

public interface ExportResolver {
	
    ContainerWriter createWriter(ContainerTarget containerTarget);

    Path resolveOutputPath(FileImportInput view);
    
}
