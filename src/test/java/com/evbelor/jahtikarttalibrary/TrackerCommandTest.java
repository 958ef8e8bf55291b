/*
 * Checks how a tracker command derives its label, description, value type and numeric limits from
 * its English text and validation rule, and when updateContent reports failure.
 */
package com.evbelor.jahtikarttalibrary;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class TrackerCommandTest {

    @Test
    public void labelDescriptionAndRangeComeFromEnglishTextAndRules() {
        TrackerCommand command = new TrackerCommand();
        // The English text is split at the colon into label and description.
        command.setEn("Interval:Seconds between position reports");
        // The rule names the value type first, then key=value limits.
        command.setValidate("numeric,min=10,max=3600,default=60");

        assertTrue(command.updateContent());
        assertEquals("Interval", command.getLabel());
        assertEquals("Seconds between position reports", command.getDesc());
        assertEquals(TrackerCommand.ValueType.TypeNumeric, command.getType());
        assertEquals(Integer.valueOf(10), command.getMinValue());
        assertEquals(Integer.valueOf(3600), command.getMaxValue());
        assertEquals(Integer.valueOf(60), command.getDefaultValue());
    }

    @Test
    public void textWithoutExactlyOneColonOrBadRuleIsInvalid() {
        TrackerCommand command = new TrackerCommand();
        // Two colons give three parts, so the text is refused.
        command.setEn("Led:on:off");
        command.setValidate("toggle");
        assertFalse(command.updateContent());

        command.setEn("Led:Status light");
        command.setValidate("toggle,min=x");
        assertFalse(command.updateContent());
        // The type from the rule's first part is already set even though min=x makes the update
        // fail.
        assertEquals(TrackerCommand.ValueType.TypeToggle, command.getType());
    }
}
