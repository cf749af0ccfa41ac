/*
 * Base class for handlers of parsed push messages: each subclass implements handle. The bundle
 * helpers pack a push object's folder, URL, correlation id and message into a Bundle under the
 * public key constants, so other components can read them back by the same keys.
 */
package com.valsaro.vvm.application.gcm;

import android.content.Context;
import android.os.Bundle;
import android.support.annotation.Nullable;

import com.valsaro.vvm.application.gcm.json.NmsEvent;
import com.valsaro.vvm.application.gcm.json.PNObject;
import com.valsaro.vvm.application.gcm.json.PushMessage;

public abstract class PushMessageHandler {

    public static final String PUSH_MESSAGE = "pushMessage";
    public static final String PARENT_FOLDER = "parentFolder";
    public static final String RESOURCE_URL = "resourceURL";
    public static final String CORRELATION_ID = "correlationId";
    public static final String RESOURCE_TYPE = "resourceType";

    protected Context context;

    public PushMessageHandler(Context applicationContext) {
        this.context = applicationContext;
    }

    public abstract void handle(PushMessage pushMessage);

    /**
     * resourceType is written only when non-null, so readers must treat a missing RESOURCE_TYPE
     * key as no type.
     */
    public Bundle createBundle(PNObject pnObject, @Nullable Integer resourceType) {
        Bundle bundle = new Bundle();
        bundle.putString(PARENT_FOLDER, pnObject.parentFolder);
        bundle.putString(RESOURCE_URL, pnObject.resourceURL);
        bundle.putString(CORRELATION_ID, pnObject.correlationId);
        bundle.putSerializable(PUSH_MESSAGE, pnObject.message);
        if (resourceType != null) {
            bundle.putInt(RESOURCE_TYPE, resourceType);
        }
        return bundle;
    }

    /**
     * deletedObject is used only when the event carries a deletion and no change, and then the
     * resource type is dropped. Every other event, including one with both objects, is bundled
     * from changedObject.
     */
    public Bundle createPushBundle(NmsEvent nmsEvent, @Nullable Integer resourceType) {
        return isTextVoicemailDeletedEvent(nmsEvent)
                ? createBundle(nmsEvent.deletedObject, null)
                : createBundle(nmsEvent.changedObject, resourceType);
    }

    private boolean isTextVoicemailDeletedEvent(NmsEvent nmsEvent) {
        return nmsEvent.deletedObject != null && nmsEvent.changedObject == null;
    }
}
