package com.im.commons.progress;

/**
 * The environment a task runs in.
 */
public interface DFEnvironmentRO {

    DFFeedback getFeedback();
}
