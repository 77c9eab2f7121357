/*
 * Checked exception that carries only a message string, handed to Exception's constructor.
 */
package com.zenlevio.dawnofcivilization;

public class HTTPException extends Exception {

    public HTTPException(String message) {
        super(message);
    }

}
