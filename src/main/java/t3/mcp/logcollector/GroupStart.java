package t3.mcp.logcollector;

import java.time.Instant;

/** Count and earliest time of an evicted group, carried over when the group is seen again. */
record GroupStart(int count, Instant earliest) {
}
