package app.utils.docsview;

/**
 * Record holding one int, with getValue as a getter beside value().
 */
public record IntValue(int value) {

    public int getValue() {
        return this.value;
    }
}
