/*
 * Reads a JSON array from a stream one top-level object at a time and returns the raw text of each
 * object for the caller to parse. The first next() call skips input up to the first '['. Each call
 * then copies characters until the braces balance. It tracks whether it is inside a string, so
 * braces there are not counted. inArray and endOfArray keep the progress between calls.
 */
package unnamed;

import java.io.IOException;
import java.io.InputStreamReader;

public final class ObjectArrayReader {

  private final InputStreamReader in;

  public boolean inArray = false;
  public boolean endOfArray = false;

  public ObjectArrayReader(InputStreamReader in) {
    if (in != null) {
      this.in = in;
    } else {
      throw new NullPointerException("InputStream cannot be null here.");
    }
  }

  public final String next() throws IOException, ApiException {
    if (this.endOfArray) {
      return null; // no more objects
    }

    if (!this.inArray) {
      readOpeningBracket();
      // If input ends before any '[', endOfArray is set and this and every later call return null.
      if (this.endOfArray || !this.inArray) {
        return null;
      }
    }
    return readObject();
  }

  private void readOpeningBracket() throws IOException {
    int raw;
    char val;
    while ((raw = in.read()) != -1) {
      val = (char)raw;
      if (val == '[') {
        inArray = true;
        return;
      }
    }
    endOfArray = true;
  }
  
  private String readObject() throws IOException {
    boolean instring = false;
    int val = 0;
    char ch;
    StringBuffer sbuf = new StringBuffer();
    int nopens = 0;
    int nclosed = 0;

    while ((val = in.read()) != -1) {
      ch = (char)val;
      
      // Commas between objects come before any brace and are dropped. After the last object, the
      // closing ']' is read and input runs out, so readObject returns null.
      if (nopens == 0 && ch == ',') continue;
      
      if (!instring && ch == '"') {
        if (!isEscaped(sbuf)) {
          instring = true;
        }
        sbuf.append(ch);
      } 
      
      else if (instring && ch == '"') {
        if (!isEscaped(sbuf)) {
          instring = false;
        }
        sbuf.append(ch);
      }
      // characters inside string values are copied as they are
      else if (instring && ch != '"') {
        sbuf.append(ch);
      }
      
      else if (ch == '{') {
        nopens++;
        sbuf.append(ch);
      }
      
      else if (ch == '}') {
        nclosed++;
        sbuf.append(ch);
      }
      
      else {
        sbuf.append(ch);
      }

      // Returns as soon as every opened brace is closed. For {"a":{}}, the final brace brings
      // opens and closes to 2 each.
      if (nopens > 0 && nopens == nclosed) {
        return sbuf.toString();
      }
    }
    return null; // uncomplete object
  }
  
  /**
   * A quote counts as escaped when an odd number of backslashes come right before it. With \" the
   * quote is escaped; with \\" it is not.
   */
  private boolean isEscaped(StringBuffer builder) {

    int len;
    if ((len = builder.length()) == 0 || builder.charAt(len - 1) != '\\') {
      return false;
    }

    if (len == 1 && builder.charAt(0) == '\\') {
      return true; // single char is \ and we escape
    }

    int i, escapes = 0, escIndex = len - 1;
    for (i = escIndex; i > 0; i--) { // count escape chars
      if (builder.charAt(i) == '\\') {
        escapes++;
      } else {
        break;
      }
    }

    // backslashes reaching back to the start do not escape
    if (i <= 0) {
      return false;
    }

    if (escapes > 0 && (escapes) % 2 == 0) {
      return false; // even number of escape chars would be escaped
    }
    return true;
  }
}
