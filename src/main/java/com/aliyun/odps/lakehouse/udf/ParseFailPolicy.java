/*
 * The constant names are the policy strings the functions accept, in any letter case.
 */
package com.aliyun.odps.lakehouse.udf;

/**
 * What a function gives when it cannot detect a result: throw, log and return null, or return
 * "unknown".
 */
public enum ParseFailPolicy {
    THROW_EXCEPTION,
    WARN_AND_NULL,
    OUTPUT_DEFAULT
}
