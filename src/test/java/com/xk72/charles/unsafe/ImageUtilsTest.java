package com.xk72.charles.unsafe;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.xk72.charles.gui.CharlesFrame;
import com.xk72.proxy.http.HttpUtils;

import java.awt.Image;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.URL;
import java.util.List;

import org.QShW.DnjX.DnjX.tfwl;
import org.junit.jupiter.api.Test;

class ImageUtilsTest {

    private static void tag(ByteArrayOutputStream out, int type, int timestamp, byte[] data) {
        int size = data.length;
        out.writeBytes(new byte[] { (byte) type, (byte) (size >> 16), (byte) (size >> 8), (byte) size,
                (byte) (timestamp >> 16), (byte) (timestamp >> 8), (byte) timestamp, (byte) (timestamp >> 24), 0, 0, 0 });
        out.writeBytes(data);
        int previous = 11 + size;
        out.writeBytes(new byte[] { 0, 0, (byte) (previous >> 8), (byte) previous });
    }

    @Test
    void readsFlvHeaderAndTagsUntilEnd() throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // "FLV", version 1, audio and video flags, header size 9, PreviousTagSize0.
        out.writeBytes(new byte[] { 'F', 'L', 'V', 1, 0x05, 0, 0, 0, 9, 0, 0, 0, 0 });
        tag(out, 18, 0, new byte[] { 2, 0, 1, 'x' });
        tag(out, 9, 0x01000203, new byte[] { 0x12, 7, 7 });
        // A tag cut short is dropped.
        out.writeBytes(new byte[] { 8, 0, 0, 5, 0 });

        ImageUtils reader = new ImageUtils();
        reader.read(new tfwl(new ByteArrayInputStream(out.toByteArray())));

        assertEquals(1, reader.getReader().UTsu());
        assertTrue(reader.getReader().sZNF());
        assertTrue(reader.getReader().zINA());
        List<HttpUtils> tags = reader.getEntries();
        assertEquals(2, tags.size());
        assertEquals(18, tags.get(0).wHZk());
        assertEquals(0, tags.get(0).sZNF());
        assertArrayEquals(new byte[] { 2, 0, 1, 'x' }, tags.get(0).UTsu());
        assertEquals(9, tags.get(1).wHZk());
        assertEquals(0x01000203, tags.get(1).sZNF());
        assertEquals(3, tags.get(1).UTsu().length);
        assertEquals(2, tags.get(1).zINA());
    }

    @Test
    void rejectsStreamWithoutFlvSignature() {
        byte[] bytes = { 'C', 'W', 'S', 1, 0x01, 0, 0, 0, 9, 0, 0, 0, 0 };
        assertFalse(com.xk72.lib.MessageReader.wHZk(bytes));
        assertThrows(IOException.class, () -> new ImageUtils().read(new tfwl(new ByteArrayInputStream(bytes))));
    }

    @Test
    void loadsPlaceholderIconWithoutVariants() {
        URL url = CharlesFrame.class.getResource("icons/tree/generic.png");
        Image image = ImageUtils.loadImage(url, null, null, null);
        assertEquals(16, image.getWidth(null));
        assertEquals(16, image.getHeight(null));
    }
}
