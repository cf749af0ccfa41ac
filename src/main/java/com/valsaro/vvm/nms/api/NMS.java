package com.valsaro.vvm.nms.api;

import com.valsaro.vvm.nms.model.json.BooleanResponse;
import com.valsaro.vvm.nms.model.json.MessageObject;

import java.io.IOException;
import java.util.List;

/**
 * Interface for the Network Messaging Service API.
 */
public interface NMS {
    /**
     * Retrieves a message from the NMS API.
     *
     * @param messageId ID of the message to retrieve.
     * @return model object representation of the message
     * @throws java.io.IOException
     */
    MessageObject getMessage(String messageId) throws IOException;

    /**
     * Retrieves messages from the NMS API.
     *
     * @param limit limit to apply to the result list
     * @return model object representation for each of the messages retrieved.
     * @throws java.io.IOException
     */
    List<MessageObject> getMessages(long limit) throws IOException;

    /**
     * Retrieves a list of messages within a given folder from the NMS API.
     *
     * @param folderId The ID of the folder to load messages from.
     * @param limit    The limit of messages to return.
     * @return The list of messages.
     * @throws IOException if an error occurred.
     */
    List<MessageObject> getMessagesInFolder(String folderId, long limit) throws IOException;

    /**
     * Deletes a message from the NMS API.
     *
     * @param messageId ID of the message to delete
     * @return true if the delete was successful
     * @throws IOException
     */
    boolean deleteMessage(String messageId) throws IOException;

    /**
     * Changes the flag on a greeting via the NMS API.
     *
     * @param messageId ID of the message to update
     * @param flag      whether the flag is to be set
     * @throws java.io.IOException
     */
    void greetingFlag(String messageId, boolean flag) throws IOException;

    /**
     * Issues a POST to the NMS deposit greeting endpoint.
     *
     * @param messageObject The message to deposit, in the form of a MessageObject object.
     * @return the server response for the deposited greeting
     * @throws IOException
     */
    String depositGreeting(MessageObject messageObject) throws IOException;

    /**
     * Set flag for a message
     *
     * @param messageId - id of the message
     * @param flag      - the flag to be set for the message
     * @return - a BooleanResponse object containing the server response and http code
     */
    BooleanResponse setFlag(String messageId, String flag) throws IOException;

    /**
     * Clear flags for a message
     *
     * @param messageId - id of the message
     * @param flag      - the flag to be cleared for the message
     * @return - a BooleanResponse object containing the server response and http code
     */
    BooleanResponse clearFlag(String messageId, String flag) throws IOException;
}
