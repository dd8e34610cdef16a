/*
 * A checked exception that only wraps the cause of a failed formatting.
 */
package com.motorola.blur.push.common.formatting;

public class FormattingException extends Exception {
    private static final long serialVersionUID = 1L;

    public FormattingException(Throwable cause) {
        super(cause);
    }
}
