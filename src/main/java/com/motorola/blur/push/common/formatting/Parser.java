package com.motorola.blur.push.common.formatting;

/**
 * Reads an object back from the text a {@link Formatter} wrote.
 */
public interface Parser<T> {
    public T parse(String data) throws ParsingException;
}
