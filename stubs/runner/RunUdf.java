/*
 * Unlike the SQL engine, which can pass NULL, this runner always passes strings, so a null name or
 * policy can't be tried.
 */
package runner;

import com.aliyun.odps.data.Binary;
import com.aliyun.odps.udf.UDF;

import java.lang.reflect.InvocationTargetException;
import java.nio.file.Files;
import java.nio.file.Paths;

/**
 * Stands in for the ODPS SQL engine: loads a function by its class name, calls evaluate on a file
 * name and a parse-fail policy, with a file's bytes as content when a path is given, and prints
 * the result.
 * Arguments: FUNCTION FILE_NAME POLICY [PATH]
 */
public class RunUdf {
    public static void main(String[] args) throws Throwable {
        if (args.length < 3 || args.length > 4) {
            System.err.println("usage: RunUdf FUNCTION FILE_NAME POLICY [PATH]");
            System.exit(2);
        }
        Class<?> cls = Class.forName("com.aliyun.odps.lakehouse.udf." + args[0]);
        UDF udf = (UDF) cls.getDeclaredConstructor().newInstance();
        Object result;
        try {
            if (args.length == 3) {
                result = cls.getMethod("evaluate", String.class, String.class).invoke(udf, args[1], args[2]);
            } else {
                Binary content = new Binary(Files.readAllBytes(Paths.get(args[3])));
                result = cls.getMethod("evaluate", Binary.class, String.class, String.class)
                        .invoke(udf, content, args[1], args[2]);
            }
        } catch (InvocationTargetException e) {
            // What evaluate threw, such as the RuntimeException of THROW_EXCEPTION, ends the run.
            throw e.getCause();
        }
        System.out.println(result);
    }
}
