package com.valsaro.vvm.application.export;

import java.io.File;

/**
 * An AMR file to import, paired with the transcription read from its TXT file ("" when none).
 */
public class AmrWithTranscription {

    private final File amrFile;
    private String transcription;

    public AmrWithTranscription(File amrFile, String transcription) {
        this.amrFile = amrFile;
        this.transcription = transcription;
    }

    public File getAmrFile() {
        return amrFile;
    }

    public String getTranscription() {
        return transcription;
    }

    public void setTranscription(String transcription) {
        this.transcription = transcription;
    }
}
