package org.evsatix.desktop;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

class SmokeTest extends AppTestBase {
    @Test
    void starts() {
        assertEquals("EvsaTix", stage.getTitle());
        assertEquals("", takeAlerts());
    }
}
