package app.scan.engine;

/**
 * Package-private carrier for an engine load/warm-up failure. The message is a stable code.
 */
class EngineLoadException extends Exception {

  /**
   * The stable code also used as the message and as the logged reason.
   */
  private final String code;

  EngineLoadException(String code) {
    super(code);
    this.code = code;
  }

  EngineLoadException(String code, Throwable cause) {
    super(code, cause);
    this.code = code;
  }

  String getCode() {
    return code;
  }
}
