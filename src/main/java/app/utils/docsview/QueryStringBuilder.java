/*
 * Builds shell-style query text from selected document nodes: an _id filter (using $in for several
 * entries), a field filter, or a $set update. Each value is rendered by the view's formatValue, as
 * a bare value for ids and with its full path name for fields.
 */
package app.utils.docsview;

import java.util.List;
import java.util.function.Supplier;

import app.utils.FieldFormat;
import t3.utils.document.DocumentAttribute;
import t3.utils.document.DocumentNode;

final class QueryStringBuilder
{
	private QueryStringBuilder()
	{
	}

	/**
	 * More than one element gives an _id $in filter; exactly one element with selections gives a
	 * field filter; anything else gives "".
	 */
	static String buildQuery(List<DocumentAttribute> elements, List<DocumentNode> selections,
		DocumentNode aRenderNode, DocsController aView)
	{
		if(elements.size() > 1)
			return buildIdInFilter(elements, aView);

		if(elements.size() == 1 && !selections.isEmpty())
			return buildFieldFilter(selections, aRenderNode, aView);

		return "";
	}

	static String buildIdFilter(List<DocumentAttribute> entries, DocsController aView)
	{
		if(entries.size() > 1)
			return buildIdInFilter(entries, aView);

		if(entries.size() == 1)
		{
			// A single entry gives a plain equality filter on its root entry, e.g. "{ _id: 5 }"
			// when the value formats as 5.
			String idValue = aView.formatValue
			(entries.get(0).findRootEntry(), FieldFormat.FIELD_VALUE_ONLY);
			return "{ _id: " + idValue + " }";
		}

		return "";
	}

	/**
	 * Attributes and self-references are skipped. If nothing was appended, the node from
	 * revertFetcher is used instead. If that also fails, the result is "{ $set: { } }" for
	 * non-empty selections and "" for empty ones.
	 */
	static String buildSetUpdate
	(List<DocumentNode> selections, Supplier<DocumentNode> revertFetcher,
		DocsController aView)
	{
		StringBuilder sb = new StringBuilder();
		int appended = 0;

		if(!selections.isEmpty())
		{
			sb.append("{ $set: {");

			boolean firstEntry = true;
			for(DocumentNode node : selections)
			{
				if(!isUpdatable(node))
					continue;

				if(!firstEntry)
					sb.append(",");

				String formatted = formatField(node, aView);
				sb.append(formatted);
				firstEntry = false;
				appended++;
			}

			sb.append(" } }");
		}

		if(appended > 0)
			return sb.toString();

		DocumentNode fallback = revertFetcher.get();
		if(fallback != null && isUpdatable(fallback))
			return "{ $set: { " + formatField(fallback, aView) + " } }";

		return sb.toString();
	}

	/**
	 * Attributes are never updatable, and neither are self-references.
	 */
	private static boolean isUpdatable(DocumentNode node)
	{
		if(node instanceof DocumentAttribute)
			return false;

		return node.isSelfReference() == false;
	}

	private static String buildIdInFilter(List<DocumentAttribute> entries, DocsController aView)
	{
		StringBuilder sb = new StringBuilder();
		sb.append("{ _id: { $in: [");

		for(int i = 0; i < entries.size(); i++)
		{
			DocumentNode value = entries.get(i).findRootEntry();
			sb.append(aView.formatValue(value, FieldFormat.FIELD_VALUE_ONLY));

			// Commas go between values, never after the last; two entries that format as 1 and 2
			// give "{ _id: { $in: [1,2] } }".
			if(i < entries.size() - 1)
				sb.append(',');
		}

		sb.append("] } }");
		return sb.toString();
	}

	private static String buildFieldFilter
	(List<DocumentNode> selections, DocumentNode aRenderNode, DocsController aView)
	{
		StringBuilder sb = new StringBuilder("{ ");
		boolean used = false;
		int appended = 0;

		for(DocumentNode node : selections)
		{
			// An attribute is replaced by its root entry, and a null result is then dropped.
			DocumentNode target = unwrapField(node);
			if(!isIncluded(target, used))
				continue;

			// Only the first self-reference is included; the used flag makes isIncluded reject any
			// later one.
			if(target.isSelfReference())
				used = true;

			if(appended > 0)
				sb.append(",");

			sb.append(formatField(target, aView));
			appended++;
		}

		sb.append(" }");

		if(appended > 0)
			return sb.toString();

		// With nothing appended, sb holds "{  }". That text is returned unless a non-attribute
		// render node can supply the filter instead.
		return wrapIfNeeded(aRenderNode, aView, sb.toString());
	}

	private static DocumentNode unwrapField(DocumentNode node)
	{
		if(node instanceof DocumentAttribute)
		{
			DocumentAttribute attr = (DocumentAttribute) node;
			return attr.findRootEntry();
		}

		return node;
	}

	private static boolean isIncluded(DocumentNode target, boolean used)
	{
		if(target == null)
			return false;

		if(!target.isSelfReference())
			return true;

		return used == false;
	}

	private static String wrapIfNeeded
	(DocumentNode aRenderNode, DocsController aView, String fallback)
	{
		if(aRenderNode != null && !(aRenderNode instanceof DocumentAttribute))
			return "{ " + formatField(aRenderNode, aView) + " }";

		return fallback;
	}

	private static String formatField(DocumentNode node, DocsController aView)
	{
		return aView.formatValue(node, FieldFormat.FIELD_WITH_FULL_PATHNAME);
	}
}
