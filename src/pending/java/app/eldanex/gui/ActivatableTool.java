package app.eldanex.gui;

import app.utils.docsview.LiveCollectionView;

public abstract class ActivatableTool extends LiveCollectionView {
	ActivatableTool() { super(null, null, null, null, null); }
}
