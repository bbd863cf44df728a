package com.im.commons.progress;

/**
 * Receives the messages and the progress of a task and tells whether it was cancelled.
 */
public interface DFFeedback {

    enum Type {
        INFO, ERROR, PROGRESS_NAME, PROGRESS_MESSAGE
    }

    /**
     * Feedback that drops everything and is never cancelled.
     */
    DFFeedback DEV_NULL = new DFFeedback() {
        @Override
        public void addMessage(Type type, String message, Throwable exception) {
        }

        @Override
        public void switchToDeterminate(int workunits) {
        }

        @Override
        public void switchToIndeterminate() {
        }

        @Override
        public void progress(int workunit) {
        }

        @Override
        public boolean isCancelled() {
            return false;
        }
    };

    void addMessage(Type type, String message, Throwable exception);

    void switchToDeterminate(int workunits);

    void switchToIndeterminate();

    void progress(int workunit);

    boolean isCancelled();
}
