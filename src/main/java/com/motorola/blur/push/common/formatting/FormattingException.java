package com.motorola.blur.push.common.formatting;

public class FormattingException extends Exception {
    private static final long serialVersionUID = 1L;

    public FormattingException(String message) {
        super(message);
    }

    public FormattingException(Throwable cause) {
        super(cause);
    }

    public FormattingException(String message, Throwable cause) {
        super(message, cause);
    }
}
