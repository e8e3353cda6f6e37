package t3.eldanex.gui.query;

/** Remembers which stage panel was active last. */
class StageOwner {

	int activeStageIndex = -1;
}
