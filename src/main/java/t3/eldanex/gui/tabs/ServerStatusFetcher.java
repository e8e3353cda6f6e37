/*
 * Callable that runs the serverStatus command on the "admin" database of the panel's connection.
 * It returns the resulting document, or null if the command fails. The first success is reported
 * to telemetry once per panel, guarded by the panel's chartsLogged flag.
 */
package t3.eldanex.gui.tabs;

import com.mongodb.MongoInterruptedException;
import com.mongodb.client.MongoDatabase;

import java.util.concurrent.Callable;

import org.bson.Document;
import org.pmw.tinylog.Logger;

import t3.utils.logging.TelemetryReporter;

class ServerStatusFetcher implements Callable<Document> {
	final ServerStatusPanel panel;

	ServerStatusFetcher(ServerStatusPanel panel) {
		this.panel = panel;
	}

	public Document fetchStatus() {
		MongoDatabase db = panel.getConnection().getDatabase("admin");
		Document status = null;

		try {
			status = db.runCommand(new Document("serverStatus", 1));

			if (!panel.chartsLogged) {
				TelemetryReporter.INSTANCE.logServerStatusChartsSuccessful();
				panel.chartsLogged = true;
			}
		} catch (MongoInterruptedException e) {
			throw e;
		} catch (Exception e) {
			panel.showFetchError(e);
			Logger.warn(e, "Failed to execute db.runCommand({serverStatus: 1})");
		}

		return status;
	}

	@Override
	public Document call() throws Exception {
		return fetchStatus();
	}
}
