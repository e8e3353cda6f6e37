package app.queries.tree;

import java.util.Collection;
import java.util.List;

import t3.utils.gui.icons.IconKey;

/**
 * Stands for Team Sharing in the resource tree while no shared folder could be read (none yet, or
 * the share server was not reached); opening it reads the shared folders again.
 */
public class TeamSharingNode extends TreeNode implements NodeVisitable {

	private final TreeModel model;

	public TeamSharingNode(TreeModel model) {
		// No parent, so this is a root; TreeModel.reload adds it only when no shared folder was
		// read.
		super(null);
		this.model = model;
	}

	/** Reads the shared folders again and rebuilds the tree's roots. */
	public void reload() {
		model.reloadSharedFolders();
	}

	@Override
	public void refresh() {
	}

	@Override
	public String getName() {
		return "Team Sharing (no shared folders)";
	}

	@Override
	public IconKey getIcon() {
		return IconKey.TeamSharingFolder;
	}

	@Override
	public boolean hasChildren() {
		return false;
	}

	@Override
	public Collection getChildren() {
		return List.of();
	}

	@Override
	public boolean isResource() {
		return false;
	}

	@Override
	public boolean isExpandable() {
		// With both this and hasChildren false, TreeModel.hasChildren is false, so the viewer
		// shows no expand arrow.
		return false;
	}

	@Override
	public boolean isMyResources() {
		return false;
	}

	@Override
	public void accept(NodeVisitor visitor) {
		visitor.visitTeamSharing(this);
	}
}
