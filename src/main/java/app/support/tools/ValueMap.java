package app.support.tools;

import java.util.Arrays;
import java.util.Map;
import java.util.stream.Collectors;

/**
 * 읽기 전용 설정 값 묶음. 항목을 {@link ConfigEntry}로 제공한다.
 */
public final class ValueMap {

    private final Map values;

    private ValueMap(Map values) {
        // A null map becomes an empty map, so lookups never need a null check; a given map is held
        // as passed, not copied.
        this.values = values == null ? Map.of() : values;
    }

    /** 설정 값 맵을 감싼다. null이면 빈 맵으로 본다. */
    public static ValueMap of(Map values) {
        return new ValueMap(values);
    }

    /**
     * 이름(대소문자 구분)에 해당하는 설정 항목 하나를 돌려준다. 값이 없으면 값이 null인 항목이 된다.
     * 항목의 변환 규칙은 {@link ConfigEntry}에 담긴다.
     */
    public ConfigEntry entry(String name) {
        return new ConfigEntry(name, values.get(name));
    }

    /** 열거형 후보 이름들을 쉼표로 이어 붙인다. */
    static String enumNames(Class enumClass) {
        // Assumes enumClass is an enum type; for any other class getEnumConstants yields null and
        // the stream call fails.
        return Arrays.stream((Enum[]) enumClass.getEnumConstants())
                .map(Enum::name)
                .collect(Collectors.joining(", "));
    }
}
