/*
 * Detects a file's MIME type with one shared Tika instance, either from the name alone or from the
 * bytes plus the name, and returns Tika's result unchanged. Both entry points parse the failure
 * policy first. On a missing name or a detection error they pass a message to the policy handler,
 * which throws, returns null or returns "unknown".
 */
package com.aliyun.odps.lakehouse.udf;

import com.aliyun.odps.data.Binary;
import com.aliyun.odps.udf.UDF;

import java.io.ByteArrayInputStream;
import java.io.InputStream;

import org.apache.commons.lang.StringUtils;
import org.apache.tika.Tika;

public class GetFileContentType extends UDF {
    private static final Tika tika = new Tika();
    
    /**
     * THROW_EXCEPTION throws. WARN_AND_NULL writes the message to stderr and falls through to the
     * final null. OUTPUT_DEFAULT gives "unknown", and any other value gives null without logging.
     */
    private String dealWithException(ParseFailPolicy policy, String msg) {
        if (policy == ParseFailPolicy.THROW_EXCEPTION) {
            throw new RuntimeException(msg);
        } else if (policy == ParseFailPolicy.WARN_AND_NULL) {
            System.err.println(msg);
        } else if (policy == ParseFailPolicy.OUTPUT_DEFAULT) {
            return "unknown";
        } else {
            return null;
        }
        return null;
    }
    
    private static ParseFailPolicy getPolicy(String parseFailPolicy) {
        ParseFailPolicy policy = ParseFailPolicy.OUTPUT_DEFAULT;
        if (StringUtils.isNotBlank(parseFailPolicy)) {
            // A null or blank argument keeps OUTPUT_DEFAULT, and matching is case-insensitive, so
            // "warn_and_null" works. An unmatched name makes valueOf throw before detection
            // starts, outside any catch.
            policy = ParseFailPolicy.valueOf(parseFailPolicy.toUpperCase());
        }
        return policy;
    }

    public String evaluate(String fileName, String parseFailPolicy) {
        ParseFailPolicy policy = getPolicy(parseFailPolicy);
        if (fileName == null || fileName.isEmpty()) {
            return dealWithException(policy, "fileName is null");
        }
        return tika.detect(fileName);
    }

    public String evaluate(Binary data, String fileName, String parseFailPolicy) {
        ParseFailPolicy policy = getPolicy(parseFailPolicy);
        if (data == null) {
            // No content: fall back to detection by file name only
            return evaluate(fileName, parseFailPolicy);
        }
        try (InputStream is = new ByteArrayInputStream(data.data())) {
            return tika.detect(is, fileName);
        } catch (Exception e) {
            System.err.println("Failed to detect file content type: " + e.getMessage());
            return dealWithException(policy, e.getMessage());
        }
    }
}
