/*
 * Checks that GetFileFormat turns a detected type into a short format name: mapped types get a
 * fixed name, others get their slash replaced by a hyphen, and some extensions decide the format
 * themselves.
 */
package com.aliyun.odps.lakehouse.udf;

import static org.junit.Assert.assertEquals;

import com.aliyun.odps.data.Binary;

import java.nio.charset.StandardCharsets;

import org.junit.Test;

/**
 * Tests for {@link GetFileFormat}, called as the engine calls it.
 */
public class GetFileFormatTest {
    @Test
    public void mapsTypeDetectedByName() {
        GetFileFormat udf = new GetFileFormat();
        assertEquals("docx", udf.evaluate("letter.docx", null));
        // An unmapped type comes back with its slash swapped.
        assertEquals("audio-vnd.wave", udf.evaluate("sound.wav", null));
    }

    @Test
    public void extensionOverridesDetectedFormat() {
        GetFileFormat udf = new GetFileFormat();
        // The extension match ignores case, so PARQUET in capitals still gives parquet.
        assertEquals("parquet", udf.evaluate("part-0.PARQUET", null));
        assertEquals("orc", udf.evaluate("x.orc", null));
    }

    @Test
    public void detectsByContent() {
        Binary pdf = new Binary("%PDF-1.4".getBytes(StandardCharsets.US_ASCII));
        // The name scan has no extension, so pdf can only come from the bytes.
        assertEquals("pdf", new GetFileFormat().evaluate(pdf, "scan", null));
    }

    @Test
    public void followsParseFailPolicy() {
        PolicyCheck.check(new GetFileFormat()::evaluate);
    }
}
