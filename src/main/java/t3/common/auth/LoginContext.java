package t3.common.auth;

/**
 * Where a sign-in was started from; a sign-in service may use it to place its own windows.
 */
public interface LoginContext {
}
