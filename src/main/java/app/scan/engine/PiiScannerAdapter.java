package app.scan.engine;

import com.studio3t.pii.scanner.Category;
import com.studio3t.pii.scanner.CategoryFinding;
import com.studio3t.pii.scanner.Finding;
import com.studio3t.pii.scanner.PiiScanException;
import com.studio3t.pii.scanner.PiiScanner;
import com.studio3t.pii.scanner.ScanMode;
import com.studio3t.pii.scanner.ScanReport;
import com.studio3t.pii.scanner.ScanRequest;
import com.studio3t.pii.scanner.ScanType;

import java.io.IOException;
import java.nio.file.InvalidPathException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;

/**
 * The real {@link ScannerEngine} backed by the {@code pii-scanner} library, adding the warm-up,
 * the self-test, and the home-abbreviated library-path rendering.
 */
class PiiScannerAdapter implements ScannerEngine {

  /** The sample fields the self-test checks; each must flag an email. */
  private static final String EMAIL_PATH = "/email";
  /**
   * Both paths must report an email finding for the self-test to pass; the notes field also checks
   * an address inside free text.
   */
  private static final String NOTES_PATH = "/notes";

  private final PiiScanner scanner;

  PiiScannerAdapter(PiiScanner scanner) {
    this.scanner = Objects.requireNonNull(scanner, "scanner");
  }

  @Override
  public ScanReport scan(ScanRequest request) {
    return scanner.scan(request);
  }

  @Override
  public ScanReport scanJson(byte[] requestUtf8) {
    return scanner.scanJson(requestUtf8);
  }

  @Override
  public void warmUp() throws EngineLoadException {
    final ScanReport report;
    try {
      // Any PiiScanException from the probe becomes a load failure, so a scanner that cannot scan
      // the sample is never marked ready.
      report = scanner.scan(sampleRequest());
    } catch (PiiScanException e) {
      // The code names the failure kind; the cause is retained.
      throw new EngineLoadException("WARM_UP_FAILED_" + e.kind().name(), e);
    }
    // A scan that completes but misses either email still fails the warm-up, with no cause
    // attached.
    if (!selfTestPassed(report)) {
      throw new EngineLoadException("SELF_TEST_FAILED");
    }
  }

  @Override
  public String engineVersion() {
    return scanner.engineInfo().engineVersion();
  }

  /**
   * The loaded native library with the home directory abbreviated to {@code ~}. Both the home
   * directory and the library's parent directory are canonicalised first, so a symlinked home
   * still matches. Renders {@code "unknown"} when the library reports no path.
   */
  @Override
  public String libraryPath() {
    // The home is canonicalised like the library's parent, so a symlinked home and a real library
    // path still share a prefix.
    final String home = canonicalHome(System.getProperty("user.home"));
    return scanner.nativeLibraryPath()
        .map(p -> shorten(canonicalPath(p), home))
        .orElse("unknown");
  }

  /** True when each of the {@code /email} and {@code /notes} fields in the report reported an email finding. */
  static boolean selfTestPassed(ScanReport report) {
    return containsCategory(report, EMAIL_PATH, Category.EMAIL)
        && containsCategory(report, NOTES_PATH, Category.EMAIL);
  }

  private static boolean containsCategory(ScanReport report, String path, Category category) {
    // Only findings whose path equals the field exactly count; a finding under another field or a
    // nested path does not satisfy the check.
    return report.findingsReport().stream()
        .filter(f -> path.equals(f.path()))
        .map(Finding::categories)
        .flatMap(Collection::stream)
        .map(CategoryFinding::id)
        .anyMatch(category::equals);
  }

  /** Abbreviates {@code libraryPath}'s home-directory prefix to {@code ~}. */
  static String shorten(Path libraryPath, String home) {
    final Optional<Path> homePath = resolveBase(libraryPath, home);
    // startsWith compares whole name elements, so a home of /home/ann does not match
    // /home/anna/lib.so.
    if (homePath.isEmpty() || !libraryPath.startsWith(homePath.get())) {
      return libraryPath.toString();
    }
    // Equal name counts after a prefix match mean the library path is the home itself.
    if (libraryPath.getNameCount() == homePath.get().getNameCount()) {
      return "~";
    }
    final String relative = homePath.get().relativize(libraryPath).toString();
    // Uses the library path's own separator, e.g. ~/lib/x.so on Unix or ~\lib\x.so on Windows.
    return "~" + libraryPath.getFileSystem().getSeparator() + relative;
  }

  /**
   * The home directory as a path, or {@code empty} when it cannot anchor a shortening: an unset,
   * blank, or syntactically invalid {@code user.home} yields empty rather than an exception.
   */
  private static Optional<Path> resolveBase(Path libraryPath, String home) {
    if (home == null || home.isBlank()) {
      return Optional.empty();
    }
    try {
      // A root home ("/" or a bare drive) has no name elements and cannot anchor a fragment.
      return Optional.of(libraryPath.getFileSystem().getPath(home))
          .filter(base -> base.getNameCount() > 0);
    } catch (InvalidPathException e) {
      return Optional.empty();
    }
  }

  /**
   * {@code path} with its parent directory resolved to its real path and the file name appended.
   * Any failure leaves the path as given.
   */
  static Path canonicalPath(Path path) {
    // Only the parent is resolved, so the file name stays as given even if the file itself is a
    // symlink.
    final Path parent = path.getParent();
    final Path name = path.getFileName();
    // A root or a bare file name has nothing to resolve and is returned unchanged.
    if (parent == null || name == null) {
      return path;
    }
    try {
      return parent.toRealPath().resolve(name);
    } catch (IOException | SecurityException | InvalidPathException e) {
      return path;
    }
  }

  /**
   * {@code home} resolved to its real path. Falls back to the home string as given for an
   * unset/blank home, or when it does not resolve.
   */
  private static String canonicalHome(String home) {
    if (home == null || home.isBlank()) {
      return home;
    }
    try {
      return Paths.get(home).toRealPath().toString();
    } catch (IOException | SecurityException | InvalidPathException e) {
      return home;
    }
  }

  /**
   * The warm-up probe: one record of sample values across several fields, including an email in
   * {@code /email} and one embedded in the {@code /notes} sentence, scanned in full regex mode.
   */
  static ScanRequest sampleRequest() {
    // A LinkedHashMap keeps the fields in insertion order for the scan.
    final Map<String, Object> fields = new LinkedHashMap<>();
    fields.put("full_name", "Jane Example");
    fields.put("email", "jane.example@example.com");
    fields.put("phone", "+44 20 7946 0958");
    fields.put("ssn", "123-45-6789");
    fields.put("card", "4111 1111 1111 1111");
    fields.put("iban", "GB82 WEST 1234 5698 7654 32");
    fields.put("ip", "192.0.2.10");
    fields.put("birth_date", "1990-01-01");
    // A nested map puts a structured value in the probe alongside the flat fields.
    fields.put("address", Map.of("street", "10 Example Road", "city", "Sampletown"));
    fields.put(
        "notes",
        "Call Jane on +44 20 7946 0958 or jane.example@example.com from 192.0.2.10, SSN"
            + " 123-45-6789, card 4111 1111 1111 1111, IBAN GB82 WEST 1234 5698 7654 32.");
    return ScanRequest.builder()
        .data(List.of(fields))
        .scanMode(ScanMode.FULL)
        .scanType(ScanType.REGEX)
        .build();
  }
}
