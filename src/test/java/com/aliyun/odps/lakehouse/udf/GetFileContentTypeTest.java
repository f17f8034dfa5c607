/*
 * Checks that GetFileContentType finds a MIME type from the name alone, prefers the content bytes
 * when given, and falls back to the name when content is null.
 */
package com.aliyun.odps.lakehouse.udf;

import static org.junit.Assert.assertEquals;

import com.aliyun.odps.data.Binary;

import org.junit.Test;

/**
 * Tests for {@link GetFileContentType}, called as the engine calls it.
 */
public class GetFileContentTypeTest {
    private static final byte[] PNG_SIGNATURE = {(byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1a, '\n'};

    @Test
    public void detectsByName() {
        assertEquals("application/pdf", new GetFileContentType().evaluate("report.pdf", null));
    }

    @Test
    public void detectsByContentAndFallsBackToNameWithoutContent() {
        GetFileContentType udf = new GetFileContentType();
        // The .bin name alone would not give image/png, so this result comes from the bytes.
        assertEquals("image/png", udf.evaluate(new Binary(PNG_SIGNATURE), "upload.bin", null));
        // The cast selects the Binary overload.
        assertEquals("application/pdf", udf.evaluate((Binary) null, "report.pdf", null));
    }

    @Test
    public void followsParseFailPolicy() {
        // Against a BiFunction target, the method reference binds to the two-String overload.
        PolicyCheck.check(new GetFileContentType()::evaluate);
    }
}
