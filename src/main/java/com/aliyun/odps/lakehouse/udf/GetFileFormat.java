/*
 * Turns a file into a short format token such as "csv" or "docx". Tika detects a MIME type from
 * the name, or from the bytes plus the name, and a fixed table maps that type to a token. A final
 * pass then lets an orc, avro or parquet extension override the result. MIME types missing from
 * the table come back with "/" replaced by "-" instead of being treated as failures. A missing
 * name and detection errors go through the same three-way failure policy as the other detector
 * UDFs.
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

public class GetFileFormat extends UDF {
    private static final Tika tika = new Tika();
    /**
     * Keys are matched exactly and case-sensitively. Several keys share a token: application/xml
     * and text/xml both give "xml", video/avi and video/x-msvideo both give "avi", and
     * application/x-gzip and application/gzip both give "gz".
     */
    private static final Map<String, String> MIME_TYPE_FORMATS = new HashMap<>();

    static {
        MIME_TYPE_FORMATS.put("text/plain", "txt");
        MIME_TYPE_FORMATS.put("text/csv", "csv");
        MIME_TYPE_FORMATS.put("text/tab-separated-values", "tsv");
        MIME_TYPE_FORMATS.put("text/html", "html");
        MIME_TYPE_FORMATS.put("text/xml", "xml");
        MIME_TYPE_FORMATS.put("application/json", "json");
        MIME_TYPE_FORMATS.put("application/xml", "xml");
        MIME_TYPE_FORMATS.put("application/pdf", "pdf");
        MIME_TYPE_FORMATS.put("application/msword", "doc");
        MIME_TYPE_FORMATS.put("application/vnd.openxmlformats-officedocument.wordprocessingml.document", "docx");
        MIME_TYPE_FORMATS.put("application/vnd.ms-excel", "xls");
        MIME_TYPE_FORMATS.put("application/vnd.openxmlformats-officedocument.spreadsheetml.sheet", "xlsx");
        MIME_TYPE_FORMATS.put("application/vnd.ms-powerpoint", "ppt");
        MIME_TYPE_FORMATS.put("application/vnd.openxmlformats-officedocument.presentationml.presentation", "pptx");
        MIME_TYPE_FORMATS.put("image/jpeg", "jpg");
        MIME_TYPE_FORMATS.put("image/png", "png");
        MIME_TYPE_FORMATS.put("image/gif", "gif");
        MIME_TYPE_FORMATS.put("image/bmp", "bmp");
        MIME_TYPE_FORMATS.put("image/tiff", "tiff");
        MIME_TYPE_FORMATS.put("image/svg+xml", "svg");
        MIME_TYPE_FORMATS.put("audio/mpeg", "mp3");
        MIME_TYPE_FORMATS.put("audio/wav", "wav");
        MIME_TYPE_FORMATS.put("audio/ogg", "ogg");
        MIME_TYPE_FORMATS.put("audio/aac", "aac");
        MIME_TYPE_FORMATS.put("audio/flac", "flac");
        MIME_TYPE_FORMATS.put("video/mp4", "mp4");
        MIME_TYPE_FORMATS.put("video/avi", "avi");
        MIME_TYPE_FORMATS.put("video/quicktime", "mov");
        MIME_TYPE_FORMATS.put("video/x-msvideo", "avi");
        MIME_TYPE_FORMATS.put("video/webm", "webm");
        MIME_TYPE_FORMATS.put("application/octet-stream", "bin");
        MIME_TYPE_FORMATS.put("application/zip", "zip");
        MIME_TYPE_FORMATS.put("application/x-7z-compressed", "7z");
        MIME_TYPE_FORMATS.put("application/x-tar", "tar");
        MIME_TYPE_FORMATS.put("application/x-gzip", "gz");
        MIME_TYPE_FORMATS.put("application/gzip", "gz");
        MIME_TYPE_FORMATS.put("application/x-bzip2", "bz2");
        MIME_TYPE_FORMATS.put("application/x-parquet", "parquet");
        MIME_TYPE_FORMATS.put("application/x-orc", "orc");
        MIME_TYPE_FORMATS.put("application/avro", "avro");
        MIME_TYPE_FORMATS.put("application/x-hive-default", "hive");
        MIME_TYPE_FORMATS.put("application/x-sequencefile", "sequencefile");
        MIME_TYPE_FORMATS.put("application/x-rcfile", "rcfile");
    }

    /**
     * Under OUTPUT_DEFAULT, an "unknown" returned from convertMimeTypeToFormat still goes through
     * the extension override, so a ".orc" name can replace it. Under WARN_AND_NULL the resulting
     * null is passed along the same way.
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

    // The file extension takes precedence over the detected format for orc, avro and parquet
    private String getFormatFromFileExtension(String fileName, String format) {
        // The extension is lowercased, so "PART-0.ORC" matches "orc". A name with no usable
        // extension yields "", which falls to the default branch and keeps the detected format.
        String ext = getFileExtension(fileName).toLowerCase();
        switch (ext) {
            case "orc":
                return "orc";
            case "avro":
                return "avro";
            case "parquet":
                return "parquet";
            default:
                return format;
        }
    }

    public String evaluate(String fileName, String parseFailPolicy) {
        ParseFailPolicy policy = getPolicy(parseFailPolicy);
        if (fileName == null || fileName.isEmpty()) {
            return dealWithException(policy, "fileName is null");
        }
        
        String mimeType = tika.detect(fileName);
        String format = convertMimeTypeToFormat(mimeType,policy);
        
        // The override runs last so that it wins over the table. For example, a parquet file
        // detected as application/octet-stream would map to "bin", but it ends as "parquet"
        // because of its name.
        return getFormatFromFileExtension(fileName, format);
    }

    public String evaluate(Binary data, String fileName, String parseFailPolicy) {
        // Without content, this delegates to name-only detection, which parses the policy itself.
        // A null or empty name then reports "fileName is null".
        if (data == null) {
            return evaluate(fileName, parseFailPolicy);
        }
        ParseFailPolicy policy = getPolicy(parseFailPolicy);
        try (InputStream is = new ByteArrayInputStream(data.data())) {
            String mimeType = tika.detect(is, fileName);
            String format = convertMimeTypeToFormat(mimeType,policy);
            return getFormatFromFileExtension(fileName, format);
        } catch (Exception e) {
            // Any exception from detection or conversion lands here. That includes the
            // RuntimeException that THROW_EXCEPTION raises inside convertMimeTypeToFormat, which
            // is logged and then passed to the policy again, so it is thrown anew with the same
            // message.
            System.err.println("Failed to detect file format: " + e.getMessage());
            return dealWithException(policy, e.getMessage());
        }
    }

    private static ParseFailPolicy getPolicy(String parseFailPolicy) {
        ParseFailPolicy policy = ParseFailPolicy.OUTPUT_DEFAULT;
        if (StringUtils.isNotBlank(parseFailPolicy)) {
            // This runs before the try block in the Binary overload and with no try in the name
            // overload, so an IllegalArgumentException from an unknown policy name always reaches
            // the caller.
            policy = ParseFailPolicy.valueOf(parseFailPolicy.toUpperCase());
        }
        return policy;
    }

    private String convertMimeTypeToFormat(String mimeType, ParseFailPolicy policy) {
        if (mimeType == null) {
            return dealWithException(policy, "MIME type is null");
        }

        // The exact lookup comes first, so a type with parameters is handled only by the retry
        // below.
        if (MIME_TYPE_FORMATS.containsKey(mimeType)) {
            return MIME_TYPE_FORMATS.get(mimeType);
        }
        
        // Retry without parameters such as "; charset=..."
        if (mimeType.contains(";")) {
            // This keeps the text before the first ';' and trims it. For example, "text/plain;
            // charset=UTF-8" becomes "text/plain" and maps to "txt".
            String baseMimeType = mimeType.split(";")[0].trim();
            if (MIME_TYPE_FORMATS.containsKey(baseMimeType)) {
                return MIME_TYPE_FORMATS.get(baseMimeType);
            }
        }

        // Unlisted types still give a token, for example "application/x-foo" becomes
        // "application-x-foo". If the stripped base is also unlisted, the parameters stay in the
        // result, as in "text/x-foo; charset=UTF-8" becoming "text-x-foo; charset=UTF-8".
        return mimeType.replace("/", "-");
    }

    private String getFileExtension(String fileName) {
        if (fileName == null) {
            return "";
        }
        
        int lastDot = fileName.lastIndexOf('.');
        // lastDot > 0 rejects a leading dot, so ".orc" has no extension. The upper bound rejects a
        // trailing dot, as in "file.". Only the last segment counts, so "a.b.parquet" gives
        // "parquet".
        if (lastDot > 0 && lastDot < fileName.length() - 1) {
            return fileName.substring(lastDot + 1);
        }
        return "";
    }
}
