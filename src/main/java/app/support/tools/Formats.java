package app.support.tools;

import java.time.Duration;
import java.time.Instant;
import java.time.ZoneId;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.Locale;
import java.util.regex.Pattern;

/** 공용 값 서식 메서드 모음. */
public final class Formats {

    private static final String[] UNITS = {"KB", "MB", "GB", "TB"};
    private static final int BINARY_KILO = 1024;

    private Formats() {}

    /**
     * 바이트 수를 사람이 읽는 용량 문자열로 바꾼다. 음수는 0 바이트로 누른다.
     * 1024 단위로 올리고 소수 한 자리를 붙인다 — 예: {@code formatBytes(1536)} → "1.5 KB".
     */
    public static String formatBytes(long bytes) {
        // Negative sizes land here and print as "0 B".
        if (bytes < BINARY_KILO) {
            return Math.max(0, bytes) + " B";
        }
        double value = bytes;
        int unit = -1;
        // Stops at TB, so larger sizes stay in TB, e.g. 2^50 bytes gives "1024.0 TB".
        while (value >= BINARY_KILO && unit < UNITS.length - 1) {
            value /= BINARY_KILO;
            unit++;
        }
        // Locale.ROOT keeps the decimal point a dot whatever the default locale is.
        return String.format(Locale.ROOT, "%.1f %s", value, UNITS[unit]);
    }

    /** 시각을 ISO 오프셋 날짜-시간 문자열로 바꾼다. null이면 "none", 시간대가 null이면 UTC. */
    public static String formatInstant(Instant instant, ZoneId zoneId) {
        if (instant == null) {
            return "none";
        }
        ZonedDateTime zoned = ZonedDateTime.ofInstant(instant, zoneId == null ? ZoneOffset.UTC : zoneId);
        return DateTimeFormatter.ISO_OFFSET_DATE_TIME.format(zoned);
    }

    /**
     * 시간 간격을 사람이 읽는 문자열로 바꾼다.
     * 1초 미만은 "830 ms", 그 이상은 "4.2 s" 꼴로 적는다. null이면 0으로 본다.
     */
    public static String formatDuration(Duration duration) {
        // Negative durations become 0 ms; 4200 ms prints "4.2 s".
        long millis = duration == null ? 0L : Math.max(0L, duration.toMillis());
        if (millis < 1_000L) {
            return millis + " ms";
        }
        return String.format(Locale.ROOT, "%.1f s", millis / 1_000.0);
    }

    private static final Pattern NEWLINE_RUN_PATTERN = Pattern.compile("\\s*\\R\\s*");
    private static final Pattern LINE_BREAK_PATTERN = Pattern.compile("\\R");
    private static final Pattern CONTROL_CHARS_PATTERN = Pattern.compile("[\\p{Cc}&&[^\\n\\t]]");

    /**
     * 값을 한 줄 출력용으로 다듬는다 — 양끝을 잘라내고, 줄바꿈 묶음을 공백 하나로 접고,
     * 탭·줄바꿈 외의 제어 문자를 지운다. null은 빈 문자열로 푼다.
     */
    static String sanitizeSingleLine(String value) {
        // Blanks around each line break fold with it, so "a \r\n  b" becomes "a b".
        String text = value == null ? "" : NEWLINE_RUN_PATTERN.matcher(value.strip()).replaceAll(" ");
        // Runs after folding, so a tab survives; line breaks are already gone by this point.
        return CONTROL_CHARS_PATTERN.matcher(text).replaceAll("");
    }

    /**
     * 값을 여러 줄 출력용으로 다듬는다 — 모든 줄바꿈(\r\n 포함)을 \n으로 정규화하고,
     * 탭·줄바꿈 외의 제어 문자를 지운다. null은 빈 문자열로 푼다.
     */
    static String sanitizeMultiLine(String value) {
        // Converts \r\n as a single break, giving one \n rather than two.
        String text = value == null ? "" : LINE_BREAK_PATTERN.matcher(value).replaceAll("\n");
        return CONTROL_CHARS_PATTERN.matcher(text).replaceAll("");
    }
}
