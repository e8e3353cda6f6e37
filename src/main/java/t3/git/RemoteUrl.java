package t3.git;

/** Remote git URL. Auto-generates accessors, equals/hashCode, and toString. */
public record RemoteUrl(String value) {}
