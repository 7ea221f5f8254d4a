/*
 * Holds one flat list that mixes DateObject headers and ChatModelObject messages. Each row's view
 * type comes from that object's getType with the current userId, so the id set through setUser
 * decides which messages count as sent; until then it is 0. Every row uses TextHolder, inflated
 * from either the date layout or the message layout. setDataChange swaps in a whole list, while
 * addtoAdapter appends single messages to it.
 */
package dalrebex.partner.Adapters;

import android.content.Context;
import android.graphics.Color;
import android.support.v7.widget.RecyclerView;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import dalrebex.partner.Models.ChatMessage;
import dalrebex.partner.Models.ChatModelObject;
import dalrebex.partner.Models.DateObject;
import dalrebex.partner.Models.DateParser;
import dalrebex.partner.Models.ListObject;
import dalrebex.partner.R;

import java.util.ArrayList;
import java.util.List;

/**
 * The chat list: a header for each day, then that day's messages, sent ones on the right and
 * received ones on the left.
 */
public class ChatAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private List<ListObject> listObjects;
    private final Context context;
    private int userId;

    public ChatAdapter(List<ListObject> listObjects, Context context, String user) {
        // A null list becomes an empty ArrayList, so addtoAdapter and getItemViewType can iterate
        // it from the start.
        this.listObjects = listObjects == null ? new ArrayList<ListObject>() : listObjects;
        this.context = context;
    }

    public void setUser(int userId) {
        this.userId = userId;
    }

    /**
     * Shows the grouped list (day headers and messages) in place of the current one.
     */
    public void setDataChange(List<ListObject> listObjects) {
        // Stored as given, not copied; later addtoAdapter calls append to this same list.
        this.listObjects = listObjects;
        notifyDataSetChanged();
    }

    /**
     * Adds one message at the end, under its day, unless the list shows it already.
     */
    public void addtoAdapter(ChatMessage message) {
        // One pass does two things: it returns early if a message with the same key is already
        // listed, and it remembers the last header seen, which is the day of the newest group.
        String day = null;
        for (ListObject object : listObjects) {
            if (object instanceof ChatModelObject && ((ChatModelObject) object).getChatModel().getKey().equals(message.getKey())) {
                return;
            }
            if (object instanceof DateObject) {
                day = ((DateObject) object).getDate();
            }
        }
        String messageDay = DateParser.convertDateToString(message.getTimestamp());
        // If the message's day string equals the last header, it joins that group. If not, or if
        // the list has no header yet (day is null), a new header goes in first. Only the last
        // header is compared, so a message from an earlier day gets a fresh header at the end.
        if (!messageDay.equals(day)) {
            DateObject dateObject = new DateObject();
            dateObject.setDate(messageDay);
            listObjects.add(dateObject);
        }
        ChatModelObject chatModelObject = new ChatModelObject();
        chatModelObject.setChatModel(message);
        listObjects.add(chatModelObject);
        // Refreshes every row, not just the one or two appended.
        notifyDataSetChanged();
    }

    @Override
    public int getItemViewType(int position) {
        // DateObject always gives TYPE_DATE; ChatModelObject gives right or left by comparing its
        // sender with userId.
        return listObjects.get(position).getType(userId);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(context);
        // Both sent and received messages share the message layout; only TYPE_DATE rows use the
        // date layout.
        if (viewType == ListObject.TYPE_DATE) {
            return new TextHolder(inflater.inflate(R.layout.chat_date_row, parent, false), R.id.chat_date_txt);
        }
        return new TextHolder(inflater.inflate(R.layout.chat_message_row, parent, false), R.id.chat_message_txt);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        ListObject object = listObjects.get(position);
        TextView text = ((TextHolder) holder).text;
        if (object instanceof DateObject) {
            text.setText(((DateObject) object).getDate());
            return;
        }
        // Sent means the message's sender string equals userId written as a string, for example
        // "42" for 42.
        boolean sent = object.getType(userId) == ListObject.TYPE_GENERAL_RIGHT;
        text.setText(((ChatModelObject) object).getChatModel().getMessage());
        // The colour is set on the TextView and the side on the row's root, which this cast
        // requires to be a LinearLayout.
        text.setBackgroundColor(sent ? Color.parseColor("#1565C0") : Color.parseColor("#546E7A"));
        ((LinearLayout) holder.itemView).setGravity(sent ? Gravity.END : Gravity.START);
    }

    @Override
    public int getItemCount() {
        // Null counts as empty, so a null passed to setDataChange shows no rows.
        return listObjects == null ? 0 : listObjects.size();
    }

    static class TextHolder extends RecyclerView.ViewHolder {
        final TextView text;

        TextHolder(View itemView, int textId) {
            super(itemView);
            text = (TextView) itemView.findViewById(textId);
        }
    }
}
