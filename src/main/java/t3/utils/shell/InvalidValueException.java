/*
 * Signals a shell-reported query value of the wrong type.
 */
package t3.utils.shell;

public class InvalidValueException extends Exception {
    public InvalidValueException(String message) {
        super(message);
    }
}
