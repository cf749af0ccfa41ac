/*
 * Kinds of NMS resource, with NONE standing for no resource.
 */
package com.valsaro.vvm.application.nms;

public enum ResourceType {
    VOICEMAIL,
    TRANSCRIPTION,
    GREETING,
    NONE
}
