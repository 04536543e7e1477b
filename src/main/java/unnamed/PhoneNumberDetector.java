package unnamed;

// Detects a phone number in a string, one character at a time. Characters are
// appended to a StringBuffer depending on the type of characters seen when
// step() is called.
public final class PhoneNumberDetector extends TextBuffer {

  private boolean afterSeparator = false; // Indicated whether the last typed character was a separator
  private boolean closeParenSeen = false; // Indicates whether a close parenthesis character has been found
  private StringBuffer digits = new StringBuffer(); // Holds the digits, '*', '#' and '+' of the number
  private int digitCount;

  // Returns a result object if a possible phone number has been detected. Otherwise, this method returns null.
  public final Result getMatch() {
    // State 2 means a number was found; any other state gives null.
    if (state == FINAL) {
      TextItem segment = new PhoneSegment(
          text.toString(), digits.toString(), selStart, selEnd);
      segment.mode = this.mode;
      segment.textColor = this.textColor;
      return segment;
    } else {
      return null;
    }
  }

  /*
  This is the main method for the parser. It tracks the number of digits seen
  and controls the state of the parser object: 1 while scanning, 2 when a number
  was found, 0 when the characters seen cannot be a number.
  */
  public final int step(String str, int index) {
    // In states 0 and 2 nothing changes, so the state stays as it is until reset().
    if (this.state == SEARCHING) {
      char ch = str.charAt(index);
      // '+' is not included here; it is accepted only as the first character, below.
      boolean isPhoneChar = "1234567890*#".indexOf(ch) != -1;
      boolean firstChar = this.text.length() == 0;

      if (isPhoneChar) { // Handle when ch is a valid phone number character
        this.text.append(ch);

        if (firstChar) {
          this.selStart = index;
        }
        this.selEnd = index;
        this.digits.append(ch);
        this.state = SEARCHING;
        this.afterSeparator = false;
        this.closeParenSeen = false;

        if ((ch >= '0') && (ch <= '9')) {
          this.digitCount++;
        }

        // if the current character is the last character to be inspected, set the state as a successful match.
        // however, we need to qualify the digits with length test
        if ((index == (str.length() - 1)) && (this.digits.length() > 4) &&
            (this.digits.length() < 32) && (this.digitCount > 4)) {
          // digits also counts '*', '#' and '+', so at least 5 real digits are required as well.
          // For example, "555-1234" gives 7 and 7, which matches.
          this.state = FINAL;
        }
      } else { // ch is a valid phone number separator or an invalid character
        // "()-. " may appear after the first character, while only '(' or '+' may start a number.
        boolean isSeparator = ("()-. ".indexOf(ch) != -1) && !firstChar;
        if (!isSeparator) {
          isSeparator = ("(+".indexOf(ch) != -1) && firstChar;
        }
        // Two separators in a row are refused, except for a space after ')'.
        if (isSeparator && !this.afterSeparator) { // Handles when ch is a valid separator character
          this.text.append(ch);
          if ("+".indexOf(ch) != -1) {
            this.digits.append(ch);
          }
          if (firstChar) {
            this.selStart = index;
          }
          this.selEnd = index;
          this.afterSeparator = true;
          if (ch == ')') {
            this.closeParenSeen = true;
          }
        } else if ((ch == ' ') && this.closeParenSeen) { // A space may follow a closing parenthesis
          // This lets a space follow ')', as in "(555) 123".
          this.closeParenSeen = false;
          this.afterSeparator = true;
          this.text.append(ch);
          this.selEnd = index;
        } else if (this.digits.length() > 4 && this.digits.length() < 32 && this.digitCount > 4) {
          // An invalid character ends the number. A trailing separator is dropped, so "555-1234-a"
          // keeps "555-1234".
          this.state = FINAL;
          if (this.afterSeparator) {
            this.selEnd -= 1;
            this.text.deleteCharAt(this.text.length() - 1);
          }
        } else { // Too few digits: start over
          // State 0 is final until reset().
          this.text.delete(0, this.text.length());
          this.digits.delete(0, digits.length());
          this.digitCount = 0;
          this.state = NO_MATCH;
        }
      }
    }
    return this.state;
  }

  public final void reset() {

    super.reset();
    this.afterSeparator = false;
    this.closeParenSeen = false;
    this.digits.delete(0, this.digits.length());
    this.digitCount = 0;
  }
}
