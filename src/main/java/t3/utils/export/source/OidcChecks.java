package t3.utils.export.source;

import java.util.List;
import java.util.UUID;

import app.utils.connman.AuthMechanism;
import app.utils.connman.MongoConnectionManager;
import app.utils.connman.ConnectionSettings;

public class OidcChecks
{
    /**
     * Returns false as soon as any source's connection uses OIDC; an empty list gives true. Every
     * entry must be an ExportSourceItem.
     */
    public static boolean noneUsesOidc(List exportSources)
    {
        for (ExportSourceItem exportSource : (List<ExportSourceItem>) exportSources)
        {
            UUID connectionId = exportSource.getConnectionId();
            ConnectionSettings connection = MongoConnectionManager.getInstance().findConnection(connectionId);
            if (connection != null && connection.getAuthMechanism().equals(AuthMechanism.OIDC))
            {
                return false;
            }
        }
        return true;
    }
}
