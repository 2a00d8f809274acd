package CaltaRia;

/**
 * Receiver of messages
 */
public interface MessageSink
{
    /**
     * Delivers a message.
     * @param messageType The message type
     * @param content The message content
     */
    void onMessage(
        int messageType,
        String content);
}
