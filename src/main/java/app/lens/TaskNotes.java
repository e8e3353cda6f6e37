/*
 * Per-kind text hooks: a kind name, a result summary, a monitoring message.
 */
package app.lens;

import java.util.List;
import java.util.Optional;

public interface TaskNotes {

    String getKind();

    Optional<String> summarize(LensSuccess result);

    String monitorMessage(List tasks);
}
