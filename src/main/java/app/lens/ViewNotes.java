/*
 * Produces the 3T Lens texts for a task that creates a view: a warning summary for the prepared
 * result, and the message telling the user where to look after it runs. Both methods read only the
 * first element and cast it to ViewDefinition, so they expect at least one element of that type.
 */
package app.lens;

import java.util.List;
import java.util.Optional;

public final class ViewNotes implements TaskNotes
{
    private static final WarningTemplate VIEW_WARNING =
        new WarningTemplate("view", "Some settings of this query are not part of the view:");

    @Override
    public String getKind()
    {
        return "view";
    }

    @Override
    public Optional summarize(LensSuccess success)
    {
        ViewDefinition definition = (ViewDefinition)success.tasks().get(0);
        // Starts from the template's warnings for the task count and notes, appends the view
        // explanation, and join merges them into one text.
        List warnings = VIEW_WARNING.startWarnings(success.tasks().size(), success.notes());
        warnings.add("3T Lens creates the view " + viewName(definition) + " on "
                     + sourceName(definition) + " when the task runs.\n"
                     + "A view stores the query, not the documents: it always shows "
                     + "the current matching documents of " + sourceName(definition) + ".\n"
                     + "The task fails if a collection or view named " + viewName(definition)
                     + " already exists, so running it again fails until the view is dropped.\n"
                     + "3T Lens creates the view with simple binary collation. "
                     + "If " + sourceName(definition) + " has a default collation, the view "
                     + "can match different documents than the query.");
        return Optional.of(WarningTemplate.join(warnings));
    }

    @Override
    public String monitorMessage(List list)
    {
        ViewDefinition definition = (ViewDefinition)list.get(0);
        return "Monitor it in 3T Lens. Once it has run, refresh the "
               + definition.database() + " database in the connection tree to see the view "
               + viewName(definition) + ".";
    }

    private static String viewName(ViewDefinition definition)
    {
        // Builds a qualified name: for example, database shop and view active give shop.active.
        return definition.database() + "." + definition.viewName();
    }

    private static String sourceName(ViewDefinition definition)
    {
        return definition.database() + "." + definition.sourceCollection();
    }
}
