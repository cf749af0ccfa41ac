package com.valsaro.vvm.application.activity;

import android.content.Context;
import android.database.Cursor;
import android.view.ViewGroup;

/**
 * Base for voicemail list adapters that also host an inline player; subclasses track which message
 * plays and expose its controls.
 */
public abstract class AbstractListPlayerAdapter extends VoicemailsCursorAdapterV2 {

    public AbstractListPlayerAdapter(Context context, Cursor c) {
        super(context, c);
    }

    /**
     * @param messageId
     *            id of playing message
     */
    public abstract void setCurrentPlayingMessage(String messageId);

    /**
     * @return view group containing player controls
     */
    public abstract ViewGroup getCurrentPlayerPanel();
}
