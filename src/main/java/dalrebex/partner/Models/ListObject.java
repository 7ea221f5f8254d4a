package dalrebex.partner.Models;

/**
 * A row of the chat list: a day header or a message, sent or received as seen by userId.
 */
public abstract class ListObject {
    public static final int TYPE_DATE = 0;
    public static final int TYPE_GENERAL_RIGHT = 1;
    public static final int TYPE_GENERAL_LEFT = 2;

    public abstract int getType(int userId);
}
