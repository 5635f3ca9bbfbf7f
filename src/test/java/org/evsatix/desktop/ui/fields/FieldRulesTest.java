/*
 * Pins how FieldDefinitions entries turn text into numbers and check ranges: CONFIG_ID takes whole
 * numbers from 1 to 500, HASHRATE decimals from 0 to 1.
 */
package org.evsatix.desktop.ui.fields;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

/** The parse and range rules that the validated spinners rest on. */
class FieldRulesTest {

    @Test
    void parseTrimsAndRejectsTextThatIsNoNumberOfTheType() {
        // Surrounding spaces are trimmed; non-integer text such as "1.5" and null both end in
        // NumberFormatException, not in a rounded value or another exception.
        assertEquals(5, FieldDefinitions.CONFIG_ID.parse(" 5 "));
        assertEquals(0.5, FieldDefinitions.HASHRATE.parse("0.5"));
        assertThrows(NumberFormatException.class, () -> FieldDefinitions.CONFIG_ID.parse("1.5"));
        assertThrows(NumberFormatException.class, () -> FieldDefinitions.HASHRATE.parse(null));
    }

    @Test
    void rangeIsInclusiveAndRejectsNaN() {
        // Both ends count as inside, so 0.0 and 1.0 pass while 1.01 and NaN do not.
        assertTrue(FieldDefinitions.HASHRATE.isInRange(0.0));
        assertTrue(FieldDefinitions.HASHRATE.isInRange(1.0));
        assertFalse(FieldDefinitions.HASHRATE.isInRange(1.01));
        assertFalse(FieldDefinitions.HASHRATE.isInRange(Double.NaN));
        assertFalse(FieldDefinitions.CONFIG_ID.isInRange(501));
        assertEquals("Config ID must be between 1 and 500", FieldDefinitions.CONFIG_ID.getErrorMessage());
    }
}
