/*
 * Tree node for a local git repository folder, always reported as shared and owned, that keeps its
 * folder path plus a status number and an active flag in volatile fields so other threads see
 * updates. register and unregister keep the node's (name, path) pair in RepositoryRegistry's list
 * and persist that list each time.
 */
package t3.git;

import java.nio.file.Path;

import org.apache.commons.lang3.tuple.Pair;

import app.queries.tree.NodeVisitable;
import app.queries.tree.NodeVisitor;
import t3.share.queries.tree.SharingFolderNode;
import app.share.QuickShareRecipient;
import t3.utils.gui.icons.IconKey;

public class LocalGitRepo extends SharingFolderNode implements NodeVisitable {

    private String path;
    private volatile int status;
    private volatile boolean active;

    public LocalGitRepo(QuickShareRecipient recipient, String displayName, String path) {
        super(displayName, recipient);
        this.path = path;
        initialize();
    }

    @Override
    public boolean isShared() {return true;}

    @Override
    public IconKey getIcon() {return IconKey.GitSharingFolder;}

    @Override
    public void accept(NodeVisitor visitor) {
        visitor.visit(this);
    }

    public String getPath() {
        return path;
    }

    /** The repository's own resources are the user's (he commits and pushes them). */
    @Override
    public boolean isOwned() {return true;}

    /** The file in the repository's folder that the queries saved into it are kept in. */
    public Path getQueriesFile() {
        return Path.of(path, "saved-queries.json");
    }

    public int getStatus() {return status;}

    public void setStatus(final int status) {this.status = status;}

    public boolean isActive() {return active;}

    public void setActive(final boolean active) {this.active = active;}

    public void register() {
        // The pair is saved at once and holds the name as it is at this call.
        RepositoryRegistry.INSTANCE.getLocalRepositories().add(Pair.of(this.getName(), this.getPath()));
        RepositoryRegistry.INSTANCE.saveRepositories();
    }

    public void unregister() {
        this.getMongoNode().remove();

        //Remove from the repository file
        RepositoryRegistry.INSTANCE.getLocalRepositories().remove(Pair.of(this.getName(), this.getPath()));
        RepositoryRegistry.INSTANCE.saveRepositories();
    }
}
