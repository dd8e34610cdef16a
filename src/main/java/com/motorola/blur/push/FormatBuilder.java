/*
 * Lets a caller feed push data actions one at a time through add, then call build to get the form
 * pushed to a device, or null when there is nothing to push.
 */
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

    /** The formatting package's exception, under the name builders throw. */
    public static class FormattingException
            extends com.motorola.blur.push.common.formatting.FormattingException {
        private static final long serialVersionUID = 1L;

        /**
         * Because this class extends the formatting package's FormattingException, a catch of that
         * type also catches this one.
         */
        public FormattingException(Throwable cause) {
            super(cause);
        }
    }
}
