/*
 * A checked exception that only wraps the cause of a failed parse.
 */
package com.motorola.blur.push.common.formatting;

public class ParsingException extends Exception {
    private static final long serialVersionUID = 1L;

    public ParsingException(Throwable cause) {
        super(cause);
    }
}
