/*
 * Holds whether a target is valid and, when it is not, the path that was recorded. The flag is
 * volatile so that a write from one thread is visible to reads from others. getInvalidPath returns
 * empty text when no path is set.
 */
package t3.eldanex.gui.model;

import java.util.Optional;

public class TargetState  {

    public Optional invalidPath;
    private volatile boolean valid;

    public static TargetState createDefault(){
        return new TargetState(true, Optional.empty());
    }
    /**
     * valid is unboxed, so a null value throws NullPointerException.
     */
    public TargetState(Boolean valid, Optional invalidPath) {
        this.valid = valid;
        this.invalidPath = invalidPath;
    }

    public boolean isValid() {
        return valid;
    }

    public void setValid(Boolean valid) {
        this.valid = valid;
    }

    public void setInvalidPath(String path) {
        invalidPath = Optional.ofNullable(path);
    }

    public String getInvalidPath() {
        return (String) invalidPath.orElse("");
    }
}
