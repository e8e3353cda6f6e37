/*
 * Checked exception that carries only a message and no cause.
 */
package app.eldanex.gui;

public class AppException extends Exception {

  public AppException(String message) {
    super(message);
  }
}
