/*
 * Declares the one call that writes an object as push text, failing with FormattingException.
 */
package com.motorola.blur.push.common.formatting;

/**
 * Writes an object as the text that travels in a push.
 */
public interface Formatter<T> {
    public String format(T object) throws FormattingException;
}
