package t3.mcp.mongo;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.ObjectWriter;

/**
 * Shared Jackson {@link ObjectMapper} and {@link ObjectWriter} instances
 * for JSON serialization.
 *
 * <p>This class is not instantiable.
 */
public final class JsonMapper {

    /**
     * ObjectMapper is thread-safe once configured, so one shared instance serves every caller.
     */
    private static final ObjectMapper MAPPER = new ObjectMapper();

    private static final ObjectWriter PRETTY_WRITER = MAPPER.writerWithDefaultPrettyPrinter();

    private JsonMapper() {
        // Static utility — no instantiation
    }

    /**
     * Returns the shared {@link ObjectMapper}.
     *
     * @return singleton ObjectMapper
     */
    public static ObjectMapper mapper() {
        return MAPPER;
    }

    /**
     * Returns the shared pretty-printing {@link ObjectWriter}.
     *
     * @return singleton pretty-print writer
     */
    public static ObjectWriter prettyWriter() {
        return PRETTY_WRITER;
    }
}
