package com.xk72.lib;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class PlatformInfoTest {

    @Test
    void comparesVersionPartsNumerically() {
        assertTrue(new PlatformInfo("10.10").isVersionAtLeast("10.9"));
        assertTrue(new PlatformInfo("10.11").isVersionAtLeast("10.11.0"));
        assertTrue(new PlatformInfo("11.2.3").isVersionAtLeast("10.11"));
        assertFalse(new PlatformInfo("10.9.5").isVersionAtLeast("10.10"));
        assertTrue(new PlatformInfo("6.1.0-18-amd64").isVersionAtLeast("6.1"));
    }
}
