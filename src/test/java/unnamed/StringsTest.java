/*
 * Checks that Strings.format fills each %s from the array in turn and leaves a placeholder as it
 * is once the array runs out, and checks which addresses EmailAddress.isValid accepts.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class StringsTest {

    @Test
    public void formatFillsTheGroupHeaderCounts() {
        assertEquals(" (2/5)", Strings.format(" (%s/%s)", new String[] {"2", "5"}));
        // One argument for two placeholders: the first %s takes "a" and the second stays as it is.
        assertEquals("a %s", Strings.format("%s %s", new String[] {"a"}));
    }

    @Test
    public void emailAddressRules() {
        assertTrue(EmailAddress.isValid("buddy.one@example.com"));
        assertFalse(EmailAddress.isValid(".buddy@example.com"));
        assertFalse(EmailAddress.isValid("bud..dy@example.com"));
        assertFalse(EmailAddress.isValid("buddy@example"));
        assertFalse(EmailAddress.isValid("buddy@example."));
        assertFalse(EmailAddress.isValid("buddy@ex@ample.com"));
        assertFalse(EmailAddress.isValid("bud dy@example.com"));
    }
}
