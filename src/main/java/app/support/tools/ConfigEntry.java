package app.support.tools;

import java.util.Arrays;
import java.util.Collection;
import java.util.EnumSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Stream;

/** 이름과 원시 값을 쥔 설정 항목 하나. */
public final class ConfigEntry {

    private final String name;
    private final Object value;

    ConfigEntry(String name, Object value) {
        this.name = name;
        this.value = value;
    }

    /**
     * 항목을 열거형 값 목록으로 읽는다. 값은 쉼표로 묶여 있어도 되고, 이름은 대소문자를 가리지 않는다.
     * 값이 없으면 null, 모르는 이름이 있으면 {@link IllegalArgumentException}을 던진다.
     */
    public List enumList(Class enumClass) {
        // EnumSet drops duplicates and orders values by declaration, not by input order.
        Set values = EnumSet.noneOf(enumClass);
        for (String token : splitValues()) {
            values.add(toEnum(token, enumClass));
        }
        // An absent value or one holding only blanks and commas yields null, never an empty list.
        return values.isEmpty() ? null : List.copyOf(values);
    }

    /** 항목을 글 한 줄로 읽는다. 항목이 없거나 글이 비었으면 null. */
    public String text() {
        // Any object is read through toString; whitespace alone counts as absent.
        String content = value == null ? "" : value.toString().trim();
        return content.isEmpty() ? null : content;
    }

    // 컬렉션이든 단일 값이든 값을 쉼표로 쪼개 받은 순서대로 다듬은 조각들로 편다. 빈 조각은 버린다.
    private List<String> splitValues() {
        if (value == null) {
            return List.of();
        }
        // A collection's elements are each split on commas too, so ["a,b", "c"] gives a, b, c;
        // null elements are skipped.
        return (value instanceof Collection
                ? ((Collection<?>) value).stream()
                : Stream.of(value))
                .filter(Objects::nonNull)
                .flatMap(v -> Arrays.stream(v.toString().split(",")))
                .map(String::trim)
                .filter(s -> !s.isEmpty())
                .toList();
    }

    private Enum toEnum(String token, Class enumClass) {
        for (Enum constant : (Enum[]) enumClass.getEnumConstants()) {
            // The first constant matching case-insensitively wins.
            if (constant.name().equalsIgnoreCase(token)) {
                return constant;
            }
        }
        throw new IllegalArgumentException(
                name + " must be a list of " + ValueMap.enumNames(enumClass) + "; '" + token + "' is not one of them.");
    }
}
