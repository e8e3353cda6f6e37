package t3.mcp.tools;

import t3.schema.SamplingMode;

/**
 * How many documents a schema analysis samples, and how it picks them.
 */
record SamplingOptions(int size, SamplingMode sampleMethod) {
}
