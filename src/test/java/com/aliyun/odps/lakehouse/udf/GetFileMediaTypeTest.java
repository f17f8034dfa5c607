/*
 * Checks that GetFileMediaType reduces a detected type to its top-level part, such as image for a
 * JPEG name, and gives unknown for a part it does not know.
 */
package com.aliyun.odps.lakehouse.udf;

import static org.junit.Assert.assertEquals;

import com.aliyun.odps.data.Binary;

import org.junit.Test;

/**
 * Tests for {@link GetFileMediaType}, called as the engine calls it.
 */
public class GetFileMediaTypeTest {
    @Test
    public void categorizesTypeDetectedByName() {
        GetFileMediaType udf = new GetFileMediaType();
        assertEquals("image", udf.evaluate("photo.jpg", null));
        // "chemical/x-pdb" has no known top-level prefix.
        assertEquals("unknown", udf.evaluate("a.pdb", null));
    }

    @Test
    public void detectsByContent() {
        Binary gzip = new Binary(new byte[] {0x1f, (byte) 0x8b, 0x08, 0, 0, 0, 0, 0, 0, 3});
        // The name blob has no extension, so this result comes from the bytes.
        assertEquals("application", new GetFileMediaType().evaluate(gzip, "blob", null));
    }

    @Test
    public void followsParseFailPolicy() {
        PolicyCheck.check(new GetFileMediaType()::evaluate);
    }
}
