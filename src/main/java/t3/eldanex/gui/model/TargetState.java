package t3.eldanex.gui.model;

import java.util.Optional;

public class TargetState  {

    /**
     * Holds the invalid path; getInvalidPath turns an empty value into "".
     */
    public Optional aoG;
    private volatile boolean aoH;

    public static TargetState createDefault(){
        return new TargetState(true, Optional.empty());
    }
    /**
     * Passing a null Boolean throws NullPointerException on unboxing.
     */
    public TargetState(Boolean valid, Optional invalidPath) {
        this.aoH = valid;
        this.aoG = invalidPath;
    }

    public boolean isValid() {
        return aoH;
    }

    public void setValid(Boolean valid) {
        this.aoH = valid;
    }

    public void setInvalidPath(String path) {
        aoG = Optional.ofNullable(path);
    }

    public String getInvalidPath() {
        return (String) aoG.orElse("");
    }
}
