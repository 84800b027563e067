/*
 * Checks that bytes whose start lacks the FLV signature are reported so by FLVHeader.hasSignature
 * and refused by ImageUtils.read with an IOException.
 */
package com.xk72.charles.unsafe;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.ByteArrayInputStream;
import java.io.IOException;

import com.xk72.io.BigEndianReader;
import org.junit.jupiter.api.Test;

class ImageUtilsTest {

    @Test
    void rejectsStreamWithoutFlvSignature() {
        byte[] bytes = { 'C', 'W', 'S', 1, 0x01, 0, 0, 0, 9, 0, 0, 0, 0 };
        assertFalse(com.xk72.lib.FLVHeader.hasSignature(bytes));
        assertThrows(IOException.class, () -> new ImageUtils().read(new BigEndianReader(new ByteArrayInputStream(bytes))));
    }
}
