/*
 * Checks that SchemaExporter can run a second scan after a failed one. The first exportAsync gets
 * a null source and an error handler that throws. A second scan on the same exporter must still
 * run and hand its own error to the new handler within five seconds.
 */
package t3.utils.export.source;

import static org.junit.jupiter.api.Assertions.assertInstanceOf;

import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;

/**
 * The schema scan of an export source, run on its background thread.
 */
class SchemaExporterTest {

	@Test
	void aScanWhoseHandlerThrowsLeavesTheExporterFreeForTheNextScan() throws Exception {
		SchemaExporter exporter = new SchemaExporter();
		exporter.exportAsync(null, (d, q, n) -> {
		}, e -> {
			throw new IllegalStateException("handler failed");
		}).get(5, TimeUnit.SECONDS);

		// The second scan's error handler completes this future, so get() waits for the error to
		// arrive and fails on timeout if the scan never starts.
		CompletableFuture<Object> next = new CompletableFuture<>();
		exporter.exportAsync(null, (d, q, n) -> {
		}, next::complete);
		assertInstanceOf(IllegalStateException.class, next.get(5, TimeUnit.SECONDS));
	}
}
