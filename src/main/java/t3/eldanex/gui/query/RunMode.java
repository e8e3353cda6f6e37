package t3.eldanex.gui.query;

/** What a run of the Aggregation Editor shows: the whole pipeline, or the input or output of one stage. */
public enum RunMode {
	FullPipeline,
	StageInput,
	StageOutput
}
