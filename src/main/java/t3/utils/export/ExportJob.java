package t3.utils.export;

import java.util.List;

import t3.utils.export.run.ExportSpec;
import t3.utils.export.unit.ExportUnit;

/**
 * An export handed to the program to run: its configuration, split into one unit per source.
 */
public class ExportJob {

	private final ExportSpec spec;
	private final List<ExportUnit> units;

	public ExportJob(ExportSpec spec) {
		this.spec = spec;
		// One unit per source, in source order, each built with false; Stream.toList gives a list
		// that cannot be modified.
		this.units = spec.getSources().stream().map(source -> new ExportUnit(source, false)).toList();
	}

	public ExportSpec getSpec() {
		return spec;
	}

	public List<ExportUnit> getExportUnits() {
		return units;
	}
}
