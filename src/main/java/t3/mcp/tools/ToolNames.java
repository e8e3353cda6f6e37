package t3.mcp.tools;

import dev.langchain4j.agent.tool.Tool;

import java.lang.annotation.Annotation;
import java.util.Arrays;
import java.util.Set;
import java.util.stream.Collectors;

/**
 * Resolves the MCP tool names of marked tool methods.
 */
final class ToolNames {
    private ToolNames() {
    }

    /**
     * Collects the public tool names exposed by an LLM-facing tool class.
     *
     * @param toolClass class whose methods may be annotated with {@link Tool}
     * @param enabledMarker marker annotation a method must also carry to be included
     * @return immutable set of MCP tool names
     */
    static Set<String> collectToolNames(Class<?> toolClass,
                                        Class<? extends Annotation> enabledMarker) {
        // getMethods sees only public methods, inherited ones included; a method needs both
        // annotations to count.
        return Arrays.stream(toolClass.getMethods())
                .filter(method -> method.isAnnotationPresent(Tool.class) && method.isAnnotationPresent(enabledMarker))
                .map(method -> {
                    String name = method.getAnnotation(Tool.class).name();
                    // An empty tool name falls back to the Java method name; equal names collapse
                    // into one entry, and set order is unspecified.
                    return name.isEmpty() ? method.getName() : name;
                })
                .collect(Collectors.toUnmodifiableSet());
    }
}
