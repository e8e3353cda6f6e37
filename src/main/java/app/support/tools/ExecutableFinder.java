/*
 * Resolves a bare command name to an executable file path by searching the PATH environment
 * variable. find accepts only a single non-empty path segment and builds candidate names: the name
 * alone on POSIX, and on Windows the name itself (if it already ends in .com or .exe) followed by
 * the name plus each allowed PATHEXT extension. Each PATH folder is joined with every candidate,
 * in order, and the first joined path the validator accepts is returned. Environment lookups fall
 * back to a case-insensitive key match on Windows.
 */
package app.support.tools;

import java.nio.file.Files;
import java.nio.file.InvalidPathException;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.function.Predicate;
import java.util.regex.Pattern;

/** PATH 안에서 이름이 나타내는 실행 파일을 찾는다. 확장자 추가는 운영체제별로 처리한다. */
public final class ExecutableFinder {

    /**
     * Only these two extensions can become candidates; PATHEXT entries outside them are dropped.
     */
    private static final List EXECUTABLE_EXTENSIONS = List.of(".com", ".exe");
    private static final String DEFAULT_PATHEXT = ".COM;.EXE";
    /**
     * The first character may not be a slash, backslash or whitespace, and later characters may
     * not be slashes or backslashes, so an empty name or a name with a directory part never
     * matches.
     */
    private static final Pattern PATH_SEGMENT_PATTERN = Pattern.compile("[^/\\\\\\s][^/\\\\]*");

    private final Map<String, String> environment;
    private final PathSyntax platform;
    private final Predicate validator;

    public ExecutableFinder(Map environment, OperatingSystem nativePlatform) {
        this(environment, nativePlatform, (Predicate<String>) ExecutableFinder::isExecutableFile);
    }

    public ExecutableFinder(Map environment, OperatingSystem nativePlatform, Predicate validator) {
        // A null environment becomes an empty map, so every variable lookup comes back empty.
        this.environment = environment == null ? Map.of() : environment;
        this.platform = PathSyntax.of(nativePlatform);
        this.validator = validator;
    }

    /** 윈도우면 실행 파일 확장자를 붙여, 실제 실행 가능한 파일의 경로 하나를 찾아 돌려준다. */
    public Optional find(String name) {
        if (name == null || !PATH_SEGMENT_PATTERN.matcher(name).matches()) {
            return Optional.empty();
        }
        List<String> candidateNames = candidateNames(name);
        // Folder order outranks candidate order: every candidate is tried in the first folder
        // before the next folder is tried. For example, name "tool.exe" with PATHEXT ".EXE" yields
        // the candidates "tool.exe" and then "tool.exe.EXE".
        return platform.folders(envValue("PATH").orElse("")).stream()
                .flatMap(folder -> candidateNames.stream().map(name2 -> platform.join(folder, name2)))
                .filter(validator)
                .findFirst();
    }

    // 윈도우면 PATHEXT 확장자를 붙인 이름 후보들을 PATHEXT 순서대로 만든다. 이름이 이미 .com이나 .exe로 끝나면 그대로의 이름을 먼저 넣는다.
    private List<String> candidateNames(String name) {
        if (platform == PathSyntax.POSIX) {
            return List.of(name);
        }
        List<String> candidates = new ArrayList<>();
        if (EXECUTABLE_EXTENSIONS.contains(extensionOf(name))) {
            candidates.add(name);
        }
        pathExtensions().forEach(extension -> candidates.add(name + extension));
        return candidates;
    }

    // PATHEXT의 확장자를 등록 순서대로 뽑는다. 실행 가능 집합과 겹치는 것만 두어, 다른 확장자를 후보에서 지운다.
    private List<String> pathExtensions() {
        // The default applies only when PATHEXT is absent; an empty PATHEXT yields no extensions
        // at all.
        String extensions = envValue("PATHEXT").orElse(DEFAULT_PATHEXT);
        return Arrays.stream(extensions.split(";"))
                .map(String::strip)
                .filter(extension -> EXECUTABLE_EXTENSIONS.contains(extension.toLowerCase(Locale.ROOT)))
                .toList();
    }

    private static String extensionOf(String name) {
        int dot = name.lastIndexOf('.');
        // The result keeps the dot and is lowercased, so "Run.EXE" gives ".exe"; a name without a
        // dot gives "", which never matches.
        return dot < 0 ? "" : name.substring(dot).toLowerCase(Locale.ROOT);
    }

    // 정확한 이름으로 못 찾으면, 윈도우에선 대소문자를 무시하고 다시 찾는다.
    private Optional<String> envValue(String key) {
        String value = environment.get(key);
        // When several keys differ only in case, the map's iteration order decides which value
        // wins.
        if (value == null && platform == PathSyntax.WINDOWS) {
            return environment.entrySet().stream()
                    .filter(entry -> key.equalsIgnoreCase(entry.getKey()) && entry.getValue() != null)
                    .map(Map.Entry::getValue)
                    .findFirst();
        }
        return Optional.ofNullable(value);
    }

    private static boolean isExecutableFile(String pathText) {
        try {
            Path path = Path.of(pathText);
            return Files.isRegularFile(path) && Files.isExecutable(path);
        } catch (InvalidPathException e) {
            return false;
        }
    }
}
