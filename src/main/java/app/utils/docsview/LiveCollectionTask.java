/*
 * Tracked task tied to a live collection view, reported under type "LiveCollectionView".
 */
package app.utils.docsview;

import t3.utils.tracking.TrackedTask;

class LiveCollectionTask extends TrackedTask {

  final LiveCollectionView view;

  LiveCollectionTask(LiveCollectionView view) {
    this.view = view;
  }

  @Override
  public String getType() {
    return "LiveCollectionView";
  }
}
