/*
 * Holds two checks for pasting indexes. Each returns true when it finds no problem, and otherwise
 * sends one message to the error consumer and returns false. The first check finds indexes whose
 * names already exist; the second rejects a partial filter on servers older than 3.2.
 */
package t3.utils.export.task.sink;

import java.util.List;
import java.util.Optional;
import java.util.function.Consumer;
import java.util.stream.Collectors;

import org.bson.Document;

import t3.utils.connlist.ConnectionGroup;
import t3.utils.connlist.ConnectionIdentity;
import t3.utils.connman.version.ServerVersion;
import t3.utils.document.DocumentAttribute;
import app.utils.hex.JsonDocumentReader;

public class IndexValidator {

    private final String partialFilterField = "partialFilterExpression";
    private final ServerVersion minVersion = ServerVersion.of(3,2);

    public boolean checkNoConflictingIndexes(List<ConnectionIdentity> indexesToCheck, List<String> existingNames, Consumer<String> errorConsumer) {
        // For example, pasting indexes a and b when the existing names are [b, c] leaves the
        // conflicting list as [b].
        List<ConnectionIdentity> indexesConflictingNames = indexesToCheck.stream()
                .filter(index -> existingNames.stream()
                        .anyMatch(name -> name.equals(index.getName())))
                .collect(Collectors.toList());

        boolean errorsCaught = false;
        if (!indexesConflictingNames.isEmpty()) {
            // Names are bracketed and joined with newlines, so two conflicts produce "[a]\n[b]".
            String conflictingNames = indexesConflictingNames.stream()
                    .map(ConnectionIdentity::getName)
                    .collect(Collectors.joining("]\n[", "[", "]"));
            // A single conflict reads "an index which already exists"; more than one reads
            // "indices which already exist".
            String pluralIndex = indexesConflictingNames.size() == 1 ? "an index" : "indices";
            String pluralVerb = indexesConflictingNames.size() == 1 ? "exists" : "exist";
            errorConsumer.accept(String.format(
                    "You are trying to paste %s which already %s:\n%s", pluralIndex, pluralVerb, conflictingNames
            ));
            errorsCaught = true;
        }
        return !errorsCaught;
    }

    public boolean checkPartialIndexSupported(Document indexDocument, ConnectionGroup connectionGroup, Consumer<String> errorConsumer) {
        boolean errorsCaught = false;
        // The server version comes from the group's connection.
        ServerVersion connectionVersion = connectionGroup.getConnection().getServerVersion();
        // The rejection applies only to servers below version 3.2. Servers at 3.2 or higher always
        // pass this check.
        if(!connectionVersion.isAtLeast(minVersion)){
            DocumentAttribute documentAttribute = JsonDocumentReader.fromDocument(indexDocument);
            // Only the presence of the partialFilterExpression entry counts; its value is not
            // examined. The reported name falls back to "" when the document has none.
            Optional<?> rawNodeOptional = documentAttribute.findChildValue(partialFilterField);
            if (rawNodeOptional.isPresent()){
                errorConsumer.accept(String.format("Partial index [%s] is not supported in current mongodb version [%s]",
                        documentAttribute.findChildString("name").orElse(""),
                        connectionVersion.getVersionString()));
                errorsCaught = true;
            }
        }

        return !errorsCaught;
    }

}
