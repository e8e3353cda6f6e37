/*
 * Gathers log files under the settings directory into one ordered list: the main log and its
 * numbered rotations, the crash logs, the audit logs, every file in one nested log tree, and the
 * files of an export log folder. Fixed names are added whether or not they exist, and the final
 * filter keeps only regular files that are not symbolic links, so missing entries drop out there.
 * Listing failures are logged with only the exception class and give fewer files rather than an
 * exception.
 */
package t3.eldanex.gui.support;

import java.io.IOException;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Optional;
import java.util.function.Predicate;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;

import org.pmw.tinylog.Logger;

import app.utils.PathUtils;

final class LogFileCollector {

    private static final String LOG_FILE_NAME = "log.txt";
    /**
     * One to four digits: log.3.txt matches, but log.12345.txt and log.txt do not.
     */
    private static final Pattern ROTATED_LOG_PATTERN =
        Pattern.compile("log\\.(\\d{1,4})\\.txt");
    private static final List<String> CRASH_LOG_NAMES = List.of(
        "global_exception.log",
        "last_global_exception.log"
    );
    private static final String AUDIT_LOG_NAME = "audit.log";
    private static final String AUDIT_LOG_SUFFIX = ".audit.log";

    private static final Path MCP_LOG_DIR = Path.of("mcpserver", "logs");
    private static final Path EXPORT_LOG_DIR = Path.of("studio-3t", "export_logs");

    private final Path settingsDir;

    LogFileCollector(Path settingsDirectory) {
        settingsDir = settingsDirectory;
    }

    static LogFileCollector forDefaultDirectory() {
        return new LogFileCollector(PathUtils.getSettingsDirectory());
    }

    /**
     * Empty when the settings directory is null, is not a directory or cannot be resolved.
     */
    List<LogFile> listLogFiles() {
        Optional<Path> resolved = resolveSettingsDir();
        if (resolved.isEmpty()) {
            return List.of();
        }
        Path dir = resolved.orElseThrow();

        List<Path> candidates = new ArrayList<>();
        candidates.addAll(rotatedLogFiles(dir));
        candidates.addAll(crashLogFiles(dir));
        candidates.addAll(auditLogFiles(dir));
        candidates.addAll(walkLogFiles(dir.resolve(MCP_LOG_DIR)));
        candidates.addAll(exportLogFiles(dir.resolve(EXPORT_LOG_DIR)));

        // With NOFOLLOW_LINKS a symbolic link is dropped even if it points to a regular file, and
        // the directories listed by the walk and the export listing are dropped too.
        return candidates.stream()
            .filter(path -> Files.isRegularFile(path, LinkOption.NOFOLLOW_LINKS))
            .map(LogFile::of)
            .toList();
    }

    private Optional<Path> resolveSettingsDir() {
        if (settingsDir == null || !Files.isDirectory(settingsDir)) {
            return Optional.empty();
        }
        try {
            // Later paths hang off the real path, with links in the settings location already
            // resolved.
            return Optional.of(settingsDir.toRealPath());
        } catch (IOException | RuntimeException exception) {
            Logger.warn(
                "Could not resolve the settings directory {0}: {1}",
                settingsDir,
                exception.getClass().getSimpleName()
            );
            return Optional.empty();
        }
    }

    private static List<Path> rotatedLogFiles(Path dir) {
        List<Path> files = new ArrayList<>();
        files.add(dir.resolve(LOG_FILE_NAME));
        // Sorts numerically, then by name: log.2.txt comes before log.10.txt, and log.01.txt and
        // log.1.txt both have index 1, so their names decide their order.
        listMatching(dir, name -> ROTATED_LOG_PATTERN.matcher(name).matches())
            .stream()
            .sorted(
                Comparator.comparingInt(LogFileCollector::rotationIndex)
                    .thenComparing(LogFileCollector::fileName)
            )
            .forEach(files::add);
        return files;
    }

    private static int rotationIndex(Path path) {
        Matcher matcher = ROTATED_LOG_PATTERN.matcher(fileName(path));
        // Names that do not match get MAX_VALUE and sort after every numbered rotation.
        return matcher.matches() ? Integer.parseInt(matcher.group(1)) : Integer.MAX_VALUE;
    }

    private static List<Path> crashLogFiles(Path dir) {
        return CRASH_LOG_NAMES.stream().map(dir::resolve).toList();
    }

    private static List<Path> auditLogFiles(Path dir) {
        List<Path> files = new ArrayList<>();
        files.add(dir.resolve(AUDIT_LOG_NAME));
        // Reverse name order puts b.audit.log before a.audit.log; audit.log itself lacks the
        // leading dot of the suffix, so it is not listed twice.
        listMatching(dir, name -> name.endsWith(AUDIT_LOG_SUFFIX))
            .stream()
            .sorted(Comparator.comparing(LogFileCollector::fileName).reversed())
            .forEach(files::add);
        return files;
    }

    private static List<Path> exportLogFiles(Path dir) {
        // Accepts every entry, subdirectories included; the final regular-file filter removes
        // those.
        return listMatching(dir, _ -> true)
            .stream()
            .sorted(Comparator.comparing(LogFileCollector::fileName))
            .toList();
    }

    private static List<Path> listMatching(Path dir, Predicate<String> namePredicate) {
        List<Path> matched = new ArrayList<>();
        // A missing directory, or a symbolic link to one, yields an empty list.
        if (!Files.isDirectory(dir, LinkOption.NOFOLLOW_LINKS)) {
            return matched;
        }
        // try-with-resources closes the stream, and if iteration fails the entries matched so far
        // are still returned.
        try (DirectoryStream<Path> contents = Files.newDirectoryStream(dir)) {
            for (Path entry : contents) {
                if (namePredicate.test(fileName(entry))) {
                    matched.add(entry);
                }
            }
        } catch (IOException | RuntimeException exception) {
            Logger.warn(
                "Could not list the log files in {0}: {1}",
                dir,
                exception.getClass().getSimpleName()
            );
        }
        return matched;
    }

    private static List<Path> walkLogFiles(Path dir) {
        if (!Files.isDirectory(dir, LinkOption.NOFOLLOW_LINKS)) {
            return List.of();
        }
        // The walk includes the starting directory and any subdirectories, which the final filter
        // removes; sorted() orders the paths by Path's natural order.
        try (Stream<Path> contents = Files.walk(dir)) {
            return contents.sorted().toList();
        } catch (IOException | RuntimeException exception) {
            Logger.warn(
                "Could not list the log files in {0}: {1}",
                dir,
                exception.getClass().getSimpleName()
            );
            // Unlike listMatching, a failure here drops everything found so far.
            return List.of();
        }
    }

    private static String fileName(Path path) {
        return path.getFileName().toString();
    }
}
