package app.util.text;

/**
 * Builds a log line piece by piece: TextBuilder.start("a").append(1).toString() gives "a1".
 */
public final class TextBuilder {

    public final StringBuilder builder;

    private TextBuilder(String text) {
        this.builder = new StringBuilder(text);
    }

    public static TextBuilder start(String text) {
        return new TextBuilder(text);
    }

    /**
     * null appends as the text "null", as StringBuilder does.
     */
    public TextBuilder append(Object value) {
        builder.append(value);
        return this;
    }

    @Override
    public String toString() {
        return builder.toString();
    }
}
