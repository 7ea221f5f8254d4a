package dalrebex.partner.Networks;

/**
 * The message of a failed request: read by Gson from an error reply's body ({"message": ...}), or
 * made from Volley's own message.
 */
public class ErrorMessage {

    private String message;

    public ErrorMessage(String message) {
        this.message = message;
    }

    public String getMessage() {
        return message;
    }
}
