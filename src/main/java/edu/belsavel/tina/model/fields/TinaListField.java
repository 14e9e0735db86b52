package edu.belsavel.tina.model.fields;

import edu.belsavel.tina.model.AbstractTinaField;
import edu.belsavel.tina.model.TinaDocumentElement;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Function;
import java.util.regex.Pattern;

/**
 * A field holding a list of values, written as their texts separated by a separator (";" unless
 * another is given) and read back, one text at a time, by the parser given. Its value is never
 * null: unset, it is an empty list.
 */
public class TinaListField<T> extends AbstractTinaField<List<T>> {

    private final String fSeparator;
    private final Function<String, T> fParser;

    public TinaListField(TinaDocumentElement container, String name, Function<String, T> parser) {
        this(container, name, ";", parser);
    }

    public TinaListField(TinaDocumentElement container, String name, String separator, Function<String, T> parser) {
        super(container, name);
        fSeparator = separator;
        fParser = parser;
    }

    protected List<T> parse(String text) {
        List<T> values = new ArrayList<T>();
        // The separator is quoted, so "|" or "." is taken literally. Items are trimmed and blank
        // ones are dropped: " a ; ;b" gives [a, b]. A value whose text contains the separator does
        // not read back as one value.
        for (String item : text.split(Pattern.quote(fSeparator))) {
            if (item.trim().length() > 0) {
                values.add(fParser.apply(item.trim()));
            }
        }
        return values;
    }

    protected String format(List<T> values) {
        StringBuffer text = new StringBuffer();
        for (T value : values) {
            text.append(text.length() > 0 ? fSeparator : "").append(value);
        }
        return text.toString();
    }

    public List<T> getValue() {
        List<T> values = super.getValue();
        // When unset, each call returns a new empty list, so adding to it never changes the field.
        return values == null ? new ArrayList<T>() : values;
    }

    public boolean isSpecified() {
        return !getValue().isEmpty();
    }
}
