package com.galmebex.dp.books.android.net.decode;

import java.util.ArrayList;

import org.apache.commons.lang3.StringUtils;

/**
 * Class providing utilization methods for debugging purposes.
 */
public class UtilDebug {
    /**
     * Created eagerly when the class loads, so getInstance never returns null.
     */
    private static UtilDebug ourInstance = new UtilDebug();

    public static UtilDebug getInstance() {
        return ourInstance;
    }

    private UtilDebug() {
    }

    /**
     * Turns the current thread's stack trace into a String. This function ignores the first two levels.
     * @return the stack trace elements joined by line breaks
     */
    public String serializeStackTrace() {
        ArrayList<String> serializations = new ArrayList<String>();
        StackTraceElement[] elements = Thread.currentThread().getStackTrace();
        int idx = -1;
        for (StackTraceElement element: elements) {

            // On typical VMs, index 0 is getStackTrace itself and index 1 is this method, so the
            // result starts at the caller.
            if (++idx < 2)
                continue;

            String serialization = element.toString();
            serializations.add(serialization);
        }
        // An empty list gives an empty string.
        return StringUtils.join(serializations, "\n");
    }
}
