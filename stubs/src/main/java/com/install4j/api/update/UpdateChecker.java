// Stand-in for the install4j API (com.install4j.api), which no public registry serves: only the
// members this program calls. It reads a real update descriptor over HTTP; it never downloads or
// installs anything, so no update is ever scheduled.
package com.install4j.api.update;

import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import com.install4j.api.context.UserCanceledException;

/**
 * Fetches an update descriptor: {@code <updateDescriptor><entry newVersion="..." archive="false"
 * singleBundle="false"/>...</updateDescriptor>}. The installed version comes from the system
 * property {@code install4j.sys.version}, which an install4j launcher would set.
 */
public final class UpdateChecker {

	private static final Duration TIMEOUT = Duration.ofSeconds(10);

	private UpdateChecker() {
	}

	/**
	 * The mode is ignored here: nothing is shown, whereas install4j shows a progress dialog in GUI
	 * mode.
	 */
	public static UpdateDescriptor getUpdateDescriptor(String url, ApplicationDisplayMode mode) throws UserCanceledException, IOException {
		HttpClient http = HttpClient.newBuilder().connectTimeout(TIMEOUT).build();
		HttpResponse<InputStream> response;
		try {
			response = http.send(HttpRequest.newBuilder(URI.create(url)).timeout(TIMEOUT).GET().build(), HttpResponse.BodyHandlers.ofInputStream());
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
			throw new UserCanceledException("Update check interrupted");
		}
		try (InputStream in = response.body()) {
			if (response.statusCode() != 200) throw new IOException("Update descriptor " + url + ": HTTP " + response.statusCode());
			NodeList nodes = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(in).getElementsByTagName("entry");
			List<UpdateDescriptorEntry> entries = new ArrayList<>();
			for (int i = 0; i < nodes.getLength(); i++) {
				Element e = (Element) nodes.item(i);
				entries.add(new UpdateDescriptorEntry(e.getAttribute("newVersion"), Boolean.parseBoolean(e.getAttribute("archive")), Boolean.parseBoolean(e.getAttribute("singleBundle"))));
			}
			return new UpdateDescriptor(entries, System.getProperty("install4j.sys.version"));
		} catch (IOException e) {
			throw e;
		} catch (Exception e) {
			throw new IOException("Cannot read the update descriptor " + url, e);
		}
	}

	/** Whether a downloaded update waits to be installed; this stand-in never downloads one. */
	public static boolean isUpdateScheduled() {
		return false;
	}

	/** Installs a scheduled update; with none scheduled there is nothing to do. */
	public static void executeScheduledUpdate(List<?> updateDescriptorEntries, boolean restart, Runnable restartRunnable) {
	}

	/** Compares dotted versions number by number ("2024.10.1" > "2024.9"). */
	static int compareVersions(String a, String b) {
		String[] x = a.split("[.\\-]"), y = b.split("[.\\-]");
		for (int i = 0; i < Math.max(x.length, y.length); i++) {
			int p = i < x.length ? parse(x[i]) : 0, q = i < y.length ? parse(y[i]) : 0;
			if (p != q) return Integer.compare(p, q);
		}
		return 0;
	}

	private static int parse(String s) {
		try {
			return Integer.parseInt(s);
		} catch (NumberFormatException e) {
			return 0;
		}
	}
}
