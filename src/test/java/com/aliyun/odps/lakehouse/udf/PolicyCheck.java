/*
 * Runs one function through each policy value with an empty or null name, so detection fails and
 * the policy alone decides the result.
 */
package com.aliyun.odps.lakehouse.udf;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;

import java.util.function.BiFunction;

/**
 * Checks the parse-fail policy that each function keeps its own copy of, on an empty file name.
 */
final class PolicyCheck {
    private PolicyCheck() {
    }

    static void check(BiFunction<String, String, String> evaluate) {
        assertEquals("unknown", evaluate.apply("", null));
        // A blank policy acts like none and gives unknown.
        assertEquals("unknown", evaluate.apply("", " "));
        assertEquals("unknown", evaluate.apply(null, "OUTPUT_DEFAULT"));
        assertNull(evaluate.apply("", "WARN_AND_NULL"));
        // Policy names match in any letter case.
        assertNull(evaluate.apply("", "warn_and_null"));
        assertThrows(RuntimeException.class, () -> evaluate.apply("", "THROW_EXCEPTION"));
        // A name that is detectable still throws here, so an unrecognised policy is rejected even
        // when detection would succeed.
        assertThrows(IllegalArgumentException.class, () -> evaluate.apply("a.pdf", "ignore"));
    }
}
