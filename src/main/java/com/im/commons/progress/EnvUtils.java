package com.im.commons.progress;

/**
 * Helpers for task environments.
 */
public final class EnvUtils {

    private EnvUtils() {
    }

    /**
     * Creates the environment of a sub task that covers the units from
     * {@code start} to {@code end} of the {@code total} units of the master.
     * The progress of the sub task is mapped into that range of the master's
     * feedback; messages and cancellation are the master's.
     */
    public static DFEnvironmentRO createSubTaskEnvironment(DFEnvironmentRO master, String name, int start, int end, int total) {
        final DFFeedback parent = master.getFeedback();
        final int scale = 1000;
        final DFFeedback feedback = new DFFeedback() {
            private int workunits = 1;

            @Override
            public void addMessage(Type type, String message, Throwable exception) {
                parent.addMessage(type, message, exception);
            }

            @Override
            public void switchToDeterminate(int workunits) {
                this.workunits = Math.max(workunits, 1);
                parent.switchToDeterminate(total * scale);
                parent.progress(start * scale);
            }

            @Override
            public void switchToIndeterminate() {
                parent.switchToIndeterminate();
            }

            @Override
            public void progress(int workunit) {
                long span = (long) (end - start) * scale;
                parent.progress((int) (start * scale + span * Math.min(workunit, workunits) / workunits));
            }

            @Override
            public boolean isCancelled() {
                return parent.isCancelled();
            }
        };
        feedback.addMessage(DFFeedback.Type.PROGRESS_NAME, name, null);
        return () -> feedback;
    }
}
