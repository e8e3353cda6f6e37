/*
 * Reasons OriginValidator gives for rejecting a request's Host or Origin headers.
 */
package t3.mcp.server;

enum ValidationError {
    HOST_MISSING_OR_REPEATED,
    HOST_NOT_ALLOWED,
    ORIGIN_NOT_ALLOWED
}
