/*
 * Holds an export target's enabled flag and optional display name; createDefault starts it enabled
 * with no name.
 */
package t3.utils.export.target;

import java.util.Optional;

public class TargetState {

    public Optional name;
    private volatile boolean enabled;

    public static TargetState createDefault() {
        return new TargetState(true, Optional.empty());
    }

    /**
     * enabled must be non-null, as it is unboxed into the primitive field.
     */
    public TargetState(Boolean enabled, Optional name) {
        this.enabled = enabled;
        this.name = name;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(Boolean enabled) {
        this.enabled = enabled;
    }

    /**
     * A null name clears it back to empty.
     */
    public void setName(String name) {
        this.name = Optional.ofNullable(name);
    }

    public String getName() {
        return (String)name.orElse("");
    }
}
