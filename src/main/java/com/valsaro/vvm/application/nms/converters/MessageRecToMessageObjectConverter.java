/*
 * Builds an NMS message object from a local MessageRec, the reverse of
 * MessageObjectToMessageRecConverter. It sets the uid and message id, then the flags, then the
 * attributes, then one payload part per attachment. Each step writes its own part of the new
 * object. Fields such as the parent folder and transcription state are not set here.
 */
package com.valsaro.vvm.application.nms.converters;

import com.valsaro.vvm.application.mail.Flag;
import com.valsaro.vvm.application.nms.NMSUtils;
import com.valsaro.vvm.model.AttachmentEncoding;
import com.valsaro.vvm.model.AttachmentRec;
import com.valsaro.vvm.model.MessageRec;
import com.valsaro.vvm.nms.model.json.Attribute;
import com.valsaro.vvm.nms.model.json.AttributeNames;
import com.valsaro.vvm.nms.model.json.Attributes;
import com.valsaro.vvm.nms.model.json.Flags;
import com.valsaro.vvm.nms.model.json.MessageObject;
import com.valsaro.vvm.nms.model.json.PayloadPart;

import java.util.ArrayList;
import java.util.List;

public class MessageRecToMessageObjectConverter {

    public MessageObject convert(MessageRec messageRec) {
        MessageObject messageObject = new MessageObject();

        convertFields(messageObject, messageRec);
        convertFlags(messageObject, messageRec);
        convertAttributes(messageObject, messageRec);
        convertAttachments(messageObject, messageRec);

        return messageObject;
    }

    private void convertFields(MessageObject messageObject, MessageRec messageRec) {
        messageObject.resourceURL = messageRec.getUid();
        messageObject.correlationId = messageRec.getMessageId();
    }

    /**
     * Builds flag labels in a fixed order: SEEN, DELETED, CNS_GREETING_ON, X_DESTROYED. A record
     * with none of them gets an empty array, not null.
     */
    private void convertFlags(MessageObject messageObject, MessageRec messageRec) {
        List<String> flags = new ArrayList<>();

        if (messageRec.getFlagSeen()) {
            flags.add(Flag.SEEN.getLabel());
        }

        if (messageRec.getFlagDeleted()) {
            flags.add(Flag.DELETED.getLabel());
        }

        if (messageRec.getFlagGreetingOn()) {
            flags.add(Flag.CNS_GREETING_ON.getLabel());
        }

        // Only a pending value of exactly 1 adds X_DESTROYED, matching the 1/0 written by the
        // reverse converter; any other number adds nothing.
        if (messageRec.getDeletePending().intValue() == 1) {
            flags.add(Flag.X_DESTROYED.getLabel());
        }

        messageObject.flags = new Flags();
        messageObject.flags.flag = flags.toArray(new String[flags.size()]);
    }

    private void convertAttributes(MessageObject messageObject, MessageRec messageRec) {
        List<Attribute> attribute = new ArrayList<>();

        // Dates are written as UTC with a "+0000" offset, and a null date gives a null value.
        attribute.add(new Attribute(AttributeNames.DATE.toString(), NMSUtils.dateToString(messageRec.getDate())));
        // The sender and recipient go out as stored: a bare phone number and a single comma-joined
        // string.
        attribute.add(new Attribute(AttributeNames.FROM.toString(), messageRec.getSender()));
        attribute.add(new Attribute(AttributeNames.TO.toString(), messageRec.getRecipient()));
        // The subject always goes to SUBJECT, whatever folder the record is in.
        attribute.add(new Attribute(AttributeNames.SUBJECT.toString(), messageRec.getSubject()));

        // CONTENT_DURATION is left out entirely when the length is null, while the other
        // attributes are always added, even with null values.
        if (messageRec.getLength() != null) {
            attribute.add(new Attribute(AttributeNames.CONTENT_DURATION.toString(), messageRec.getLength().toString()));
        }

        messageObject.attributes = new Attributes();
        messageObject.attributes.attribute = attribute;
    }

    private void convertAttachments(MessageObject messageObject, MessageRec messageRec) {
        List<AttachmentRec> attachmentRecs = messageRec.getAttachments();

        // A null attachment list gives an empty payload array, so readers never see a null
        // payloadPart.
        if (attachmentRecs == null) {
            messageObject.payloadPart = new PayloadPart[0];
            return;
        }

        messageObject.payloadPart = new PayloadPart[attachmentRecs.size()];

        for (int i = 0, attachmentCount = attachmentRecs.size(); i < attachmentCount; ++i) {
            AttachmentRec attachmentRec = attachmentRecs.get(i);

            PayloadPart payload = new PayloadPart();
            payload.href = attachmentRec.getContentUri();
            payload.size = attachmentRec.getSize().intValue();
            payload.contentType = attachmentRec.getMimeType();
            // Maps the stored integer code to an AttachmentEncoding and sends its stringValue;
            // getSize and getContentEncoding must not be null here.
            payload.contentEncoding = AttachmentEncoding.valueOf(attachmentRec.getContentEncoding().intValue()).stringValue;

            // Parts are stored at the same index as their attachments, so the order is kept.
            messageObject.payloadPart[i] = payload;
        }

    }

}
