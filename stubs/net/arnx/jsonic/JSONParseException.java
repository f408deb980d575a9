/*
 * Stand-in for the parse error of older jsonic releases, which no served release has: from 1.2 on
 * jsonic reports every error as JSONException. Nothing in jsonic 1.3.10 throws this type.
 */
package net.arnx.jsonic;

public class JSONParseException extends JSONException {
  public JSONParseException(String message) {
    super(message, PARSE_ERROR);
  }
}
