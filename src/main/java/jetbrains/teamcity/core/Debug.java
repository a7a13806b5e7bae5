/*
 * Writes debug lines to standard output only when the named Eclipse debug option is set to "true",
 * in any case. It also measures elapsed time through markers that log under the option they were
 * made with. All callers share one instance, and each marker is an inner instance tied to it.
 */
package jetbrains.teamcity.core;

import org.eclipse.core.runtime.Platform;

/**
 * Debug output, written only when the Eclipse debug option it names is on.
 */
public class Debug {

    private static final Debug ourInstance = new Debug();

    public static Debug getInstance() {
        return ourInstance;
    }

    private static boolean isOn(String option) {
        // An unset option gives null, which equalsIgnoreCase treats as false, so a missing option
        // stays off.
        return "true".equalsIgnoreCase(Platform.getDebugOption(option)); //$NON-NLS-1$
    }

    public void log(String option, String message) {
        if (isOn(option)) {
            System.out.println("[" + option + "] " + message); //$NON-NLS-1$ //$NON-NLS-2$
        }
    }

    public void log(String option, Throwable t) {
        if (isOn(option)) {
            log(option, String.valueOf(t));
            t.printStackTrace(System.out);
        }
    }

    public TimestampMarker createMarker(String option, String name) {
        return new TimestampMarker(option, name);
    }

    /**
     * Reports the time passed since it was made.
     */
    public class TimestampMarker {

        private final String myOption;

        private final String myName;

        /**
         * Taken when the marker is constructed, so every marker, including a child made later,
         * runs its own clock.
         */
        private final long myStart = System.currentTimeMillis();

        TimestampMarker(String option, String name) {
            myOption = option;
            myName = name;
        }

        public void report(String message) {
            // With name "sync", message "done" and 42 ms elapsed, this logs "[option] sync: done
            // (42 ms)".
            log(myOption, String.format("%s: %s (%d ms)", myName, message, System.currentTimeMillis() - myStart)); //$NON-NLS-1$
        }

        /**
         * Keeps the same option and name but starts a new clock, so the parent's elapsed time is
         * unaffected.
         */
        public TimestampMarker createChild() {
            return new TimestampMarker(myOption, myName);
        }
    }
}
