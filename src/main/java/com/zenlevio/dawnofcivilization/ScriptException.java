/*
 * Checked exception that carries only a message.
 */
package com.zenlevio.dawnofcivilization;

public class ScriptException extends Exception {
  public ScriptException(String message) {
    super(message);
  }
}
