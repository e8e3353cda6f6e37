/*
 * Immutable holder for what an authorization redirect returns: code, error, error description and
 * state. Each set method returns a new instance with one value replaced, so a response is built by
 * chaining from empty().
 */
package t3.common.oidc;

public class AuthResponse {

    private final String code;
    private final String error;
    private final String errorDescription;
    private final String state;

    /**
     * The parameter shadows the field, so the new code comes from the argument and the other three
     * from this instance; the receiver never changes.
     */
    public AuthResponse setCode(String code) {
        return new AuthResponse(code, error, errorDescription, state);
    }

    public AuthResponse setError(String error) {
        return new AuthResponse(code, error, errorDescription, state);
    }

    public AuthResponse setErrorDescription(String errorDescription) {
        return new AuthResponse(code, error, errorDescription, state);
    }

    public AuthResponse setState(String state) {
        return new AuthResponse(code, error, errorDescription, state);
    }

    /**
     * Starting point with all four values null.
     */
    public static AuthResponse empty() {
        return new AuthResponse(null, null, null, null);
    }

    private AuthResponse(String code, String error, String errorDescription, String state) {
        this.code = code;
        this.error = error;
        this.errorDescription = errorDescription;
        this.state = state;
    }

    public String getCode() {
        return code;
    }

    public String getError() {
        return error;
    }

    public String getErrorDescription() {
        return errorDescription;
    }

    public String getState() {
        return state;
    }
}
