/*
 * Supplies the preferences, path resolver and connection source that export tasks use.
 */
package t3.utils.export.task;

import t3.tools.ToolPreferences;
import t3.utils.connman.wrapper.ExportSource;

public interface ServiceFactory {

    ToolPreferences getPreferences();
    
    ExportResolver getPathResolver();
    
    ExportSource getConnectionProvider();
    
}
