package com.motorola.blur.push;

import com.motorola.blur.service.push.protocol.PushProtocol._PushDataAction;

/**
 * Collects push data actions and builds the form that is pushed to a device.
 *
 * @param <T> the built form
 */
public interface FormatBuilder<T> {

    public void add(_PushDataAction action);

    /**
     * @return the built form, or null when there is nothing to push
     */
    public T build() throws FormattingException;

    public static class FormattingException extends Exception {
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
}
