package com.aliyun.odps.udf;

/**
 * Stand-in for the ODPS SDK class of the same name: the base class of a user-defined function,
 * whose evaluate methods the SQL engine calls.
 */
public abstract class UDF {
}
