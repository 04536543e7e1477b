package unnamed;

/**
 * A phone number found by PhoneNumberDetector: the text as written and the digits to dial.
 */
public final class PhoneSegment extends TextItem {
    public String number;

    public PhoneSegment(String text, String number, int start, int end) {
        super(text, start, end);
        this.number = number;
    }

    public final int getEnd() {
        return endIndex;
    }
}
