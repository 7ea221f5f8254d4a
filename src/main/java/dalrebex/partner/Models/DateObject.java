/*
 * A chat-list header row that holds the day text; its type is TYPE_DATE for any user id.
 */
package dalrebex.partner.Models;

public class DateObject extends ListObject {

    private String date;

    public String getDate() {
        return date;
    }

    public void setDate(String date) {
        this.date = date;
    }

    @Override
    public int getType(int userId) {
        return TYPE_DATE;
    }
}
