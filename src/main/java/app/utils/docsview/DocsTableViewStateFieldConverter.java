/*
 * Reads and writes the saved state of a documents table view through XStream: the current column
 * order and, for each column key, its hidden flag, width, position and per-level expansion
 * settings. marshal and unmarshalField only cast the object and hand it to marshalState and
 * unmarshalState. Writing skips columns whose state is default, so reading starts each column from
 * defaults and overwrites only the elements it finds. Child elements are matched by name, so their
 * order in the stored data does not matter.
 */
package app.utils.docsview;

import com.thoughtworks.xstream.converters.MarshallingContext;
import com.thoughtworks.xstream.converters.UnmarshallingContext;
import com.thoughtworks.xstream.io.HierarchicalStreamReader;
import com.thoughtworks.xstream.io.HierarchicalStreamWriter;

import java.util.Map;

import app.utils.VersionConverter;
import utils.docsview.tableview.SortColumn;

/**
 * Converter for {@link DocsTableViewState}
 *
 * <pre>
 *     <currentColumnOrder/>
 *     <ColumnState>
 *         <path/>
 *         <type/>
 *         <isHidden/>
 *         <width/>
 *         <columnIndex/>
 *         <LevelState>
 *             <path/>
 *             <expandEmbeddedFields/>
 *         </LevelState>
 *     </ColumnState>
 * </pre>
 *
 */
public class DocsTableViewStateFieldConverter implements VersionConverter {

    public static final Integer DEFAULT_VERSION = 1;

    /**
     * Protected, so only this package and subclasses can create instances.
     */
    protected DocsTableViewStateFieldConverter() {}

    /**
     * Handles one child element of the state by its name and returns true when it used it; any
     * other name returns false and is left to the caller. The reader must be positioned on that
     * element, because a ColumnState element reads its own children here.
     */
    public boolean unmarshalState( DocsTableViewState state, String name, HierarchicalStreamReader reader, UnmarshallingContext context ) {
        switch( name ) {
            case "currentColumnOrder":
                state.keyOrder= (SortOrder) context.convertAnother( state, SortOrder.class );
                return true;
            case "ColumnState":
                // Each ColumnState starts from defaults: the root path, SortColumn.Data and a
                // ColumnState sized with the state's defaultColumnWidth. Elements the writer left
                // out keep these values.
                ViewLevelPath viewPath = ViewLevelPath.root();
                SortColumn sortColumn = SortColumn.Data;
                ColumnState columnState = new ColumnState(state.defaultColumnWidth);
                while( reader.hasMoreChildren() ) {
                    reader.moveDown();
                    // Children are matched by name; an unknown name falls through the switch and
                    // is skipped, but moveUp still runs, so every moveDown is paired and the
                    // reader stays at the right depth.
                    switch( reader.getNodeName() ) {
                        case "path":
                            viewPath = (ViewLevelPath) context.convertAnother( state, ViewLevelPath.class );
                            break;
                        case "type":
                            sortColumn = (SortColumn) context.convertAnother( state, SortColumn.class );
                            break;
                        case "isHidden":
                            columnState.isHidden = (Boolean) context.convertAnother( state, Boolean.class );
                            break;
                        case "width":
                            columnState.width = (Integer) context.convertAnother( state, Integer.class );
                            break;
                        case "columnIndex":
                            columnState.columnIndex = (Integer) context.convertAnother( state, Integer.class );
                            break;
                        case "LevelState":
                            LevelState levelState = new LevelState();
                            // A LevelState element with no path child is stored under a null key.
                            ViewLevelPath levelPath = null;
                            while( reader.hasMoreChildren() ) {
                                reader.moveDown();
                                switch(reader.getNodeName()) {
                                    case "path":
                                        levelPath = (ViewLevelPath) context.convertAnother( state, ViewLevelPath.class );
                                        break;
                                    case "expandEmbeddedFields":
                                        levelState.expandEmbeddedFields = (Boolean) context.convertAnother( state, Boolean.class );
                                        break;
                                }
                                reader.moveUp();
                            }
                            columnState.levelStates.put( levelPath, levelState);
                            break;
                    }
                    reader.moveUp();
                }
                // The column is keyed by its path and sort column together, so a second
                // ColumnState with the same pair replaces the first.
                state.columnStates.put( new ColumnSortKey(viewPath,sortColumn),columnState);
                return true;
        }
        return false;
    }

    public void marshalState( DocsTableViewState state, HierarchicalStreamWriter writer, MarshallingContext context ) {
        // A null keyOrder writes no element, and reading such data leaves keyOrder as it was.
        if(state.keyOrder != null) {
            writer.startNode("currentColumnOrder");
            context.convertAnother(state.keyOrder);
            writer.endNode();
        }
        for( Map.Entry<ColumnSortKey,ColumnState> entry : state.columnStates.entrySet() ) {
            ColumnState columnState = entry.getValue();
            ColumnSortKey key = entry.getKey();
            // Only store non-defaults
            if( columnState.isDefault() == false ) {
                writer.startNode("ColumnState");
                // Path and type are always written because the reader rebuilds the ColumnSortKey
                // from them. isHidden and width follow unconditionally, while columnIndex and
                // expandEmbeddedFields are written only when they are non-null.
                writer.startNode("path");
                context.convertAnother( key.viewPath );
                writer.endNode();
                writer.startNode("type");
                context.convertAnother( key.sortColumn );
                writer.endNode();
                writer.startNode("isHidden");
                context.convertAnother( columnState.isHidden );
                writer.endNode();
                writer.startNode("width");
                context.convertAnother( columnState.width );
                writer.endNode();
                if(columnState.columnIndex != null) {
                    writer.startNode("columnIndex");
                    context.convertAnother( columnState.columnIndex );
                    writer.endNode();
                }
                // Every level state of a written column is stored, with its path written before
                // its flag.
                for( Map.Entry<ViewLevelPath,LevelState> innerEntry : columnState.levelStates.entrySet() ) {
                    LevelState levelState = innerEntry.getValue();
                    ViewLevelPath path = innerEntry.getKey();
                    writer.startNode("LevelState");
                    writer.startNode("path");
                    context.convertAnother( path );
                    writer.endNode();
                    if(levelState.expandEmbeddedFields != null) {
                        writer.startNode("expandEmbeddedFields");
                        context.convertAnother( levelState.expandEmbeddedFields );
                        writer.endNode();
                    }
                    writer.endNode();
                }
                writer.endNode();
            }
        }
    }

    @Override
    public void marshal(Object o, HierarchicalStreamWriter writer, MarshallingContext context) {
        // The object must be a DocsTableViewState; any other type fails the cast with a
        // ClassCastException.
        marshalState( (DocsTableViewState) o, writer, context );
    }

    @Override
    public boolean unmarshalField(Object o, String name, HierarchicalStreamReader reader, UnmarshallingContext context) {
        // Uses the same cast; the returned flag tells the caller whether the element name was
        // handled here.
        return unmarshalState( (DocsTableViewState) o, name, reader, context );
    }
}
