/*
 * Defines a top-level header row for a workspace in the connection list, holding a workspace ID
 * and a display name. It has no parent, connection or view, and it draws its name with one styler
 * shared by every header. The static block runs once per class load: it registers three colors
 * under fixed keys in the shared JFace color registry and then builds that styler.
 */
package t3.utils.connlist;

import java.util.UUID;

import org.eclipse.jface.resource.ColorRegistry;
import org.eclipse.jface.resource.JFaceResources;
import org.eclipse.jface.viewers.StyledString;
import org.eclipse.swt.graphics.RGB;

import app.utils.connman.MongoServerConnection;

public class ConnectionHeaderNode extends ColorableItem {

    /**
     * Public registry keys for the light and dark line colors; the pale color key is private to
     * this class.
     */
    public static final String HEADER_LINE_LIGHT = "__workspace_header_line_light";
    public static final String HEADER_LINE_DARK = "__workspace_header_line_dark";
    private static final String HEADER_PALE_COLOR = "__workspace_header_pale_color";
    private static final StyledString.Styler HEADER_STYLER;

    static {
        ColorRegistry registry = JFaceResources.getColorRegistry();
        registry.put(HEADER_PALE_COLOR, new RGB(112, 112, 112));
        registry.put(HEADER_LINE_LIGHT, new RGB(188, 188, 188));
        registry.put(HEADER_LINE_DARK, new RGB(73, 75, 78));

        HEADER_STYLER = new HeaderStyler();
    }

    private final UUID workspaceId;
    private final String name;

    public ConnectionHeaderNode(UUID workspaceId, String name) {
        this.workspaceId = workspaceId;
        this.name = name;
    }

    public UUID getWorkspaceId() {
        return workspaceId;
    }

    /**
     * Null parent, connection and view mean callers must treat a header as a root with no backing
     * connection.
     */
    @Override
    public ColorableItem getParent() {
        return null;
    }

    @Override
    public MongoServerConnection getConnection() {
        return null;
    }

    @Override
    public ConnectionTreeNode getView() {
        return null;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public StyledString getStyledName() {
        return new StyledString(name, HEADER_STYLER);
    }
}
