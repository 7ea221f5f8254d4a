package dalrebex.partner.Models;

/**
 * One chat message as stored under Chat/&lt;key&gt;: text, the sender's user id, the server time it
 * was written, and whether the other side has seen it. key is the message's node name.
 */
public class ChatMessage {

    private String message;
    private String sender;
    private Long timestamp;
    public boolean isSeen;
    private String key;

    public String getMessage() {
        return message;
    }

    public String getSender() {
        return sender;
    }

    public Long getTimestamp() {
        return timestamp;
    }

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }
}
