package t3.eldanex.gui.query;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.antlr.v4.runtime.BaseErrorListener;
import org.antlr.v4.runtime.CharStreams;
import org.antlr.v4.runtime.CommonTokenStream;
import org.antlr.v4.runtime.RecognitionException;
import org.antlr.v4.runtime.Recognizer;
import org.antlr.v4.runtime.tree.ParseTreeWalker;

import t3.utils.script.parser.tree.ScriptLexer;
import t3.utils.script.parser.tree.ScriptParser;
import t3.utils.script.parser.tree.ScriptParser.ArrayLiteralExpressionContext;

/**
 * Reads the aggregate queries of a mongo shell script, such as one that
 * {@link AggregationExporter#toScript} wrote: each {@code db.getCollection("c").aggregate([...],
 * {...})} call becomes an {@link AggregationDefinition}, with the excluded stages that the script
 * keeps in its disabled-stages variable put back in their places. A script holding no aggregate
 * call but a pipeline-shaped array gives that pipeline, without a collection.
 */
public class AggregateQueryReader {

	/**
	 * The variables that hold excluded stages. A name starting with "*" matches every variable
	 * whose name ends with the rest: the exporter's variable carries a prefix of its own.
	 */
	static final List<String> DISABLED_STAGES_VARIABLES = List.of("*_disabled_aggregation_stages");

	final CommonTokenStream tokens;

	private final List<AggregationDefinition> aggregations = new ArrayList<>();
	private final List<AggregateParseError> errors = new ArrayList<>();

	private AggregateQueryReader(String script) {
		// A null script is read as empty text.
		ScriptLexer lexer = new ScriptLexer(CharStreams.fromString(script == null ? "" : script));
		// The default listeners are replaced, so syntax errors go into the errors list instead of
		// the console.
		lexer.removeErrorListeners();
		lexer.addErrorListener(new ErrorCollector());
		tokens = new CommonTokenStream(lexer);
	}

	/** Reads every aggregate query of a script; errors do not stop the reading. */
	public static AggregateQueryReader read(String script) {
		AggregateQueryReader reader = new AggregateQueryReader(script);
		ScriptParser parser = new ScriptParser(reader.tokens);
		parser.removeErrorListeners();
		// The inner collector is bound to this reader, so parser errors land in the same list as
		// the lexer's.
		parser.addErrorListener(reader.new ErrorCollector());
		ScriptParser.ProgramContext program = parser.program();

		AggregateCallVisitor visitor = new AggregateCallVisitor(reader);
		ParseTreeWalker.DEFAULT.walk(visitor, program);

		// The fallback is used only when the walk found no aggregate call. Its pipeline has no
		// collection and no options.
		if (reader.aggregations.isEmpty()) {
			ArrayLiteralExpressionContext pipeline = visitor.findAggregateArray();
			List<AggregationStage> stages = pipeline == null ? null : visitor.parseAggregateStages(pipeline);
			if (stages != null) {
				reader.onAggregate(null, stages, Collections.emptyMap());
			}
		}
		return reader;
	}

	void onAggregate(String collectionName, List<AggregationStage> stages, Map options) {
		aggregations.add(new AggregationDefinition(collectionName, stages, options));
	}

	void onError(AggregateParseError error) {
		errors.add(error);
	}

	/** The aggregate queries read, in the order of the script. */
	public List<AggregationDefinition> getAggregations() {
		return aggregations;
	}

	public List<AggregateParseError> getErrors() {
		return errors;
	}

	/**
	 * A stage's value as the stage keeps it: the text after the operator's colon, with the
	 * indentation that the surrounding script gave its lines taken off.
	 */
	static String convertValue(String value) {
		// The limit -1 keeps trailing empty lines, so the line count does not change.
		String[] lines = value.split("\r?\n", -1);
		int indent = Integer.MAX_VALUE;
		// The first line starts right after the colon, so its indentation is not the script's and
		// it is left out of the minimum. For example, "{" followed by lines indented 6 and 4 gives
		// indent 4.
		for (int i = 1; i < lines.length; i++) {
			if (!lines[i].isBlank()) {
				indent = Math.min(indent, lines[i].length() - lines[i].stripLeading().length());
			}
		}
		// The text is only stripped when there is one line, every further line is blank, or no
		// further line is indented.
		if (indent == Integer.MAX_VALUE || indent == 0) {
			return value.strip();
		}
		StringBuilder text = new StringBuilder(lines[0]);
		for (int i = 1; i < lines.length; i++) {
			// Blank lines become empty, because they may be shorter than indent, where substring
			// would throw.
			text.append('\n').append(lines[i].isBlank() ? "" : lines[i].substring(indent));
		}
		return text.toString().strip();
	}

	/** Syntax errors of the script become parse errors without a collection. */
	private class ErrorCollector extends BaseErrorListener {
		@Override
		public void syntaxError(Recognizer<?, ?> recognizer, Object offendingSymbol, int line, int charPositionInLine,
				String msg, RecognitionException e) {
			onError(new AggregateParseError(AggregateQueryReader.this, null,
					new IllegalArgumentException("line " + line + ":" + (charPositionInLine + 1) + " " + msg)));
		}
	}
}
