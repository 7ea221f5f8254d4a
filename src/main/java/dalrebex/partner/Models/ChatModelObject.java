package dalrebex.partner.Models;

public class ChatModelObject extends ListObject {

    private ChatMessage chatModel;

    public ChatMessage getChatModel() {
        return chatModel;
    }

    public void setChatModel(ChatMessage chatModel) {
        this.chatModel = chatModel;
    }

    /**
     * Messages the user sent go right, the friend's go left.
     */
    @Override
    public int getType(int userId) {
        return String.valueOf(userId).equals(chatModel.getSender()) ? TYPE_GENERAL_RIGHT : TYPE_GENERAL_LEFT;
    }
}
