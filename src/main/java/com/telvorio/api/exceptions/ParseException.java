/*
 * Checked exception for a parse failure that carries only a message.
 */
package com.telvorio.api.exceptions;

public class ParseException extends Exception {
    private static final long serialVersionUID = -2403757409866452876L;

    public ParseException(String e) {
        super(e);
    }
}
