package app.utils.completion;

import com.google.common.collect.ImmutableList;

import java.util.ArrayList;
import java.util.List;

import org.bson.Document;

import t3.eldanex.gui.query.OperatorInfo;
import app.utils.HelpEntry;
import t3.utils.connman.version.ServerVersion2;
import t3.utils.doc.elements.DocElementType;

public class CompletionData {
	
	
	/**
	 * Builds a help document with no link and a single DESCRIPTION element holding the given text.
	 */
	private static Document makeDescription(String text) {
		return buildDocument(
				null,
				DocElementType.DESCRIPTION, text);
	}

	// First element is the link, followed by (DocElementType, String) pairs
	private static Document buildDocument(Object... elements) {
		// The link slot may be null, as makeDescription passes it; the cast then yields null and
		// the document stores a null "link".
		String link = (String) elements[0];

		List elementDocs = new ArrayList();
		// Steps by two from index 1, so elements must hold a link plus whole (type, value) pairs;
		// an odd trailing type throws ArrayIndexOutOfBoundsException at elements[i + 1].
		for (int i = 1; i < elements.length; i+=2) {
			// A value of the wrong class in a pair slot fails here with ClassCastException, and a
			// null type fails on toString below.
			DocElementType type = (DocElementType) elements[i];
			String value = (String) elements[i + 1];
			elementDocs.add(new Document()
				.append("type", type.toString())
				.append("value", value));
		}
		return new Document()
				.append("link", link)
				.append("elements", elementDocs);
		
	}

	private static HelpEntry operatorEntry(OperatorInfo oi) {
		return new HelpEntry(oi.getOperatorName(), "operator", makeDescription(oi.getDefinition()));
	}

	
	/**
	 * Entries with a null first bound in versionRange have no lower limit; the rest carry no range
	 * at all.
	 */
	public static final ImmutableList<HelpEntry> shellHelpers = ImmutableList.of(
			new HelpEntry("help","shell-helper", ""),
			new HelpEntry("show ", "shell-helper", ""),
			new HelpEntry("it", "shell-helper", ""),
			new HelpEntry("exit", "shell-helper", ""),
			new HelpEntry("help admin", "shell-helper", ""),
			new HelpEntry("help connect", "shell-helper", ""),
			new HelpEntry("help keys", "shell-helper", ""),
			new HelpEntry("help misc", "shell-helper", ""),
			new HelpEntry("help mr", "shell-helper", ""),
			new HelpEntry("show databases", "shell-helper", ""),
			new HelpEntry("show dbs", "shell-helper", ""),
			new HelpEntry("show collections", "shell-helper", ""),
			new HelpEntry("show users", "shell-helper", "").versionRange(null, ServerVersion2.version(0, 3, 1)),
			new HelpEntry("show profile", "shell-helper", "").versionRange(null, ServerVersion2.version(0, 3, 1)),
			new HelpEntry("show logs", "shell-helper", "").versionRange(null, ServerVersion2.version(0, 3, 1)),
			new HelpEntry("show log", "shell-helper", "").versionRange(null, ServerVersion2.version(0, 3, 1)),
			
			new HelpEntry("show roles", "shell-helper", ""),
			new HelpEntry("use <database-name>", "shell-helper", "")
	) ;
	
	/**
	 * The description is the call signature, with a trailing "?" marking an optional argument.
	 */
	public static final ImmutableList<HelpEntry> functionHelpers = ImmutableList.of(
			new HelpEntry("ObjectId", "function", "ObjectId(text?)"),
			new HelpEntry("BinData", "function", "BinData(type, base64)"),
			new HelpEntry("Date", "function", "Date(text?)"),
			new HelpEntry("DBRef", "function", "DBRef(ref, id, db?)"),
			new HelpEntry("Code", "function", "Code(script?)"),
			new HelpEntry("NumberInt", "function", "NumberInt(number?)"),
			new HelpEntry("NumberLong", "function", "NumberLong(number?)"),
			new HelpEntry("NumberDecimal", "function", "NumberDecimal(number?)").versionRange(ServerVersion2.version(3, 4, 0), null),
			new HelpEntry("Timestamp", "function", "Timestamp(time?, offset?)"),
			new HelpEntry("MinKey", "function", "MinKey()"),
			new HelpEntry("MaxKey", "function", "MaxKey()"),
			new HelpEntry("convertShardKeyToHashed", "function", "convertShardKeyToHashed()").versionRange(ServerVersion2.version(4, 0, 0), ServerVersion2.version(1, 6, 1))
			
	);
}
