package app.utils.docsview;

/**
 * A view state that can be written as text, or reports itself empty so the stored entry is
 * removed.
 */
public interface ViewState {
    public boolean isEmpty();

    public String asText();
}
