/*
 * Holds one snapshot of a shell session's state: identifier, success flag, host, database, user,
 * prompt and read preference. All fields are final and set once by the constructor. Each has a
 * getter except the shell id, which is used only in equality, hashing and the text form.
 */
package t3.utils.shell;

import app.utils.connman.ReadPreferenceMode;

/**
 * Represents the current status of a MongoDB shell session.
 * <p>
 * This immutable class captures the connection state including host information,
 * user, database, prompt string, and read preference settings.
 * </p>
 */
public class ShellStatus {

    /**
     * Tells sessions apart: two statuses from different shells are unequal even when every other
     * field matches.
     */
    private final int shellId;

    private final boolean statusOk;

    private final String host;

    private final String db;

    private final String user;

    private final String prompt;

    private final ReadPreferenceMode readPrefMode;

    /**
     * Tag sets are kept as a single string, so equals compares them as text.
     */
    private final String readPrefTagSets;

    public ShellStatus(int shellId, boolean statusOk, String host, String db, String user, String prompt, ReadPreferenceMode readPrefMode, String readPrefTagSets) {
        this.shellId = shellId;
        this.statusOk = statusOk;
        this.host = host;
        this.db = db;
        this.user = user;
        this.prompt = prompt;
        this.readPrefMode = readPrefMode;
        this.readPrefTagSets = readPrefTagSets;
    }

    public boolean isStatusOk() {
        return statusOk;
    }

    public String getDb() {
        return db;
    }

    public String getHost() {
        return host;
    }

    public String getUser() {
        return user;
    }

    public String getPrompt() {
        return prompt;
    }

    public ReadPreferenceMode getReadPrefMode() {
        return readPrefMode;
    }

    public String getReadPrefTagSets() {
        return readPrefTagSets;
    }

    @Override
    public String toString() {
        // Lists every field, including the shell id that has no getter; null strings print as
        // null.
        return "ShellStatus{" +
                "shellId=" + shellId +
                ", statusOk=" + statusOk +
                ", host='" + host + '\'' +
                ", db='" + db + '\'' +
                ", user='" + user + '\'' +
                ", prompt='" + prompt + '\'' +
                ", readPrefMode='" + readPrefMode + '\'' +
                ", readPrefTagSets='" + readPrefTagSets + '\'' +
                '}';
    }

    /**
     * Compares all eight fields, and two nulls count as equal; for example, two statuses whose
     * user is null still match on that field.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        ShellStatus that = (ShellStatus) o;

        if (shellId != that.shellId) return false;
        if (statusOk != that.statusOk) return false;
        if (host != null ? !host.equals(that.host) : that.host != null) return false;
        if (db != null ? !db.equals(that.db) : that.db != null) return false;
        if (user != null ? !user.equals(that.user) : that.user != null) return false;
        if (readPrefMode != null ? !readPrefMode.equals(that.readPrefMode) : that.readPrefMode != null) return false;
        if (readPrefTagSets != null ? !readPrefTagSets.equals(that.readPrefTagSets) : that.readPrefTagSets != null) return false;
        return prompt != null ? prompt.equals(that.prompt) : that.prompt == null;
    }

    /**
     * Combines six fields with the usual 31 multiplier and leaves out read preference mode and tag
     * sets. Statuses that differ only there share a hash but stay unequal, which still meets the
     * equals and hashCode contract.
     */
    @Override
    public int hashCode() {
        int result = shellId;
        result = 31 * result + (statusOk ? 1 : 0);
        result = 31 * result + (host != null ? host.hashCode() : 0);
        result = 31 * result + (db != null ? db.hashCode() : 0);
        result = 31 * result + (user != null ? user.hashCode() : 0);
        result = 31 * result + (prompt != null ? prompt.hashCode() : 0);
        return result;
    }

}
