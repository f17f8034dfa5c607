/*
 * Reduces a file's detected MIME type to its top-level media category, such as "image" or "text".
 * Tika detects the type from the name, or from the bytes plus the name. categorizeMimeType then
 * lowercases it, tries a lookup table and falls back to matching the type prefix. A missing name,
 * a null or empty type and detection errors go through the failure policy. A type whose prefix is
 * not recognised returns "unknown" whatever the policy is.
 */
package com.aliyun.odps.lakehouse.udf;

import com.aliyun.odps.data.Binary;
import com.aliyun.odps.udf.UDF;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.apache.tika.Tika;

public class GetFileMediaType extends UDF {
    private static final Tika tika = new Tika();

    /**
     * Every value in this table equals the key's own prefix before '/', so a table hit gives the
     * same answer the prefix chain would. An entry mapped to any other value would take precedence
     * over the prefix rule, because the table is checked first.
     */
    private static final Map<String, String> MIME_TYPE_CATEGORIES = new HashMap<>();

    static {
        MIME_TYPE_CATEGORIES.put("application/json", "application");
        MIME_TYPE_CATEGORIES.put("application/xml", "application");
        MIME_TYPE_CATEGORIES.put("application/pdf", "application");
        MIME_TYPE_CATEGORIES.put("application/msword", "application");
        MIME_TYPE_CATEGORIES.put("application/vnd.openxmlformats-officedocument.wordprocessingml.document", "application");
        MIME_TYPE_CATEGORIES.put("application/vnd.ms-excel", "application");
        MIME_TYPE_CATEGORIES.put("application/vnd.openxmlformats-officedocument.spreadsheetml.sheet", "application");
        MIME_TYPE_CATEGORIES.put("application/vnd.ms-powerpoint", "application");
        MIME_TYPE_CATEGORIES.put("application/vnd.openxmlformats-officedocument.presentationml.presentation", "application");
        MIME_TYPE_CATEGORIES.put("application/zip", "application");
        MIME_TYPE_CATEGORIES.put("application/x-7z-compressed", "application");
        MIME_TYPE_CATEGORIES.put("application/x-tar", "application");
        MIME_TYPE_CATEGORIES.put("application/x-gzip", "application");
        MIME_TYPE_CATEGORIES.put("application/gzip", "application");
        MIME_TYPE_CATEGORIES.put("application/x-bzip2", "application");
        MIME_TYPE_CATEGORIES.put("application/octet-stream", "application");
        MIME_TYPE_CATEGORIES.put("application/x-parquet", "application");
        MIME_TYPE_CATEGORIES.put("application/x-orc", "application");
        MIME_TYPE_CATEGORIES.put("application/avro", "application");
        MIME_TYPE_CATEGORIES.put("application/x-hive-default", "application");
        MIME_TYPE_CATEGORIES.put("application/x-sequencefile", "application");
        MIME_TYPE_CATEGORIES.put("application/x-rcfile", "application");
        MIME_TYPE_CATEGORIES.put("application/x-7z-compressed", "application");
        
        MIME_TYPE_CATEGORIES.put("audio/mpeg", "audio");
        MIME_TYPE_CATEGORIES.put("audio/wav", "audio");
        MIME_TYPE_CATEGORIES.put("audio/ogg", "audio");
        MIME_TYPE_CATEGORIES.put("audio/mp4", "audio");
        MIME_TYPE_CATEGORIES.put("audio/aac", "audio");
        MIME_TYPE_CATEGORIES.put("audio/flac", "audio");
        MIME_TYPE_CATEGORIES.put("audio/x-aiff", "audio");
        
        MIME_TYPE_CATEGORIES.put("image/jpeg", "image");
        MIME_TYPE_CATEGORIES.put("image/png", "image");
        MIME_TYPE_CATEGORIES.put("image/gif", "image");
        MIME_TYPE_CATEGORIES.put("image/bmp", "image");
        MIME_TYPE_CATEGORIES.put("image/tiff", "image");
        MIME_TYPE_CATEGORIES.put("image/svg+xml", "image");
        MIME_TYPE_CATEGORIES.put("image/webp", "image");
        
        MIME_TYPE_CATEGORIES.put("text/plain", "text");
        MIME_TYPE_CATEGORIES.put("text/html", "text");
        MIME_TYPE_CATEGORIES.put("text/css", "text");
        MIME_TYPE_CATEGORIES.put("text/csv", "text");
        MIME_TYPE_CATEGORIES.put("text/xml", "text");
        MIME_TYPE_CATEGORIES.put("text/tab-separated-values", "text");
        MIME_TYPE_CATEGORIES.put("text/markdown", "text");
        
        MIME_TYPE_CATEGORIES.put("video/mp4", "video");
        MIME_TYPE_CATEGORIES.put("video/avi", "video");
        MIME_TYPE_CATEGORIES.put("video/quicktime", "video");
        MIME_TYPE_CATEGORIES.put("video/mpeg", "video");
        MIME_TYPE_CATEGORIES.put("video/webm", "video");
        MIME_TYPE_CATEGORIES.put("video/x-msvideo", "video");
        
        MIME_TYPE_CATEGORIES.put("multipart/form-data", "multipart");
        
        MIME_TYPE_CATEGORIES.put("message/rfc822", "message");
        
        MIME_TYPE_CATEGORIES.put("font/woff", "font");
        MIME_TYPE_CATEGORIES.put("font/woff2", "font");
        
        MIME_TYPE_CATEGORIES.put("model/gltf+json", "model");
    }

    /**
     * Only this handler consults the policy. THROW_EXCEPTION raises a RuntimeException,
     * WARN_AND_NULL logs and returns null, OUTPUT_DEFAULT returns "unknown", and any other value
     * returns null silently.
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

    public String evaluate(String fileName, String parseFailPolicy) {
        ParseFailPolicy policy = getPolicy(parseFailPolicy);
        // A null name and an empty name are treated alike and reported with the same message.
        if (fileName == null || fileName.isEmpty()) {
            return dealWithException(policy, "fileName is null");
        }
        
        // Name-only detection reads no bytes, so the category follows the name alone.
        String mimeType = tika.detect(fileName);
        return categorizeMimeType(mimeType, policy);
    }

    public String evaluate(Binary data, String fileName, String parseFailPolicy) {
        if (data == null) {
            // Null content falls back to name-only detection, which parses the policy itself, so
            // the policy is not parsed twice.
            return evaluate(fileName, parseFailPolicy);
        }
        ParseFailPolicy policy = getPolicy(parseFailPolicy);
        try (InputStream is = new ByteArrayInputStream(data.data())) {
            String mimeType = tika.detect(is, fileName);
            return categorizeMimeType(mimeType, policy);
        } catch (Exception e) {
            // This catches detection failures, including the RuntimeException that THROW_EXCEPTION
            // raises for a null or empty type. The error is logged here and then handed to the
            // policy again, which throws a new exception with the same message.
            System.err.println("Failed to detect file media type: " + e.getMessage());
            return dealWithException(policy, e.getMessage());
        }
    }

    private static ParseFailPolicy getPolicy(String parseFailPolicy) {
        ParseFailPolicy policy = ParseFailPolicy.OUTPUT_DEFAULT;
        if (StringUtils.isNotBlank(parseFailPolicy)) {
            // The name is uppercased before matching. An unknown name throws from valueOf before
            // detection starts, and this call sits outside the try block, so that exception is
            // never caught here.
            policy = ParseFailPolicy.valueOf(parseFailPolicy.toUpperCase());
        }
        return policy;
    }

    private String categorizeMimeType(String mimeType, ParseFailPolicy policy) {
        // An empty string is treated like null, so both produce the "MIME type is null" message
        // under the chosen policy.
        if (mimeType == null || mimeType.isEmpty()) {
            return dealWithException(policy, "MIME type is null");
        }
        
        // Lowercasing first lets "IMAGE/PNG" hit the table, whose keys are all lowercase.
        mimeType = mimeType.toLowerCase();

        // A type with parameters, such as "text/plain; charset=UTF-8", misses the table but still
        // matches the "text/" prefix below.
        if (MIME_TYPE_CATEGORIES.containsKey(mimeType)) {
            return MIME_TYPE_CATEGORIES.get(mimeType);
        }

        // Fall back to the top-level type prefix
        if (mimeType.startsWith("application/")) {
            return "application";
        } else if (mimeType.startsWith("audio/")) {
            return "audio";
        } else if (mimeType.startsWith("image/")) {
            return "image";
        } else if (mimeType.startsWith("text/")) {
            return "text";
        } else if (mimeType.startsWith("video/")) {
            return "video";
        } else if (mimeType.startsWith("multipart/")) {
            return "multipart";
        } else if (mimeType.startsWith("message/")) {
            return "message";
        } else if (mimeType.startsWith("font/")) {
            return "font";
        } else if (mimeType.startsWith("model/")) {
            return "model";
        } else if (mimeType.startsWith("example/")) {
            // The "example" and "haptics" categories have no table entries and are reached only
            // through this chain.
            return "example";
        } else if (mimeType.startsWith("haptics/")) {
            return "haptics";
        }

        // This is reached for unrecognised prefixes, for example "chemical/x-pdb". It bypasses the
        // failure policy, so even THROW_EXCEPTION gets "unknown" here.
        return "unknown";
    }
}
