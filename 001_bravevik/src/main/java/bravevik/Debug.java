package bravevik;

import java.util.Stack;

/**
 * Times nested operations. An operation is reported only when it takes longer than
 * ReportThresholdMs, so normal frames print nothing.
 */
public class Debug {

    private static final long ReportThresholdMs = 1000;

    private static final Stack<String> operationNameStack = new Stack<String>();
    private static final Stack<Long> operationStartTimeStack = new Stack<Long>();

    public static void StartTimingOperation(String operationName) {
        operationNameStack.push(operationName);
        operationStartTimeStack.push(System.nanoTime());
    }

    /**
     * Ends the operation started last.
     */
    public static void ReportTimeElapsed() {
        String operationName = operationNameStack.pop();
        long elapsedMs = (System.nanoTime() - operationStartTimeStack.pop()) / 1000000;
        if (elapsedMs > ReportThresholdMs) {
            System.out.println(operationName + " took " + elapsedMs + " ms.");
        }
    }
}
