/*
 * Binds a list of ChatMessage objects to chat rows. Messages sent by me are mirrored to the right
 * with no avatar, and others sit on the left with an avatar. The first message of a run from one
 * sender gets a "_9" bubble drawable and follow-ups get a plain background. Run detection compares
 * each message with the one at the position before it.
 */
package edu.solbeto.aiml.seniorcare.screen.chat;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import edu.solbeto.aiml.seniorcare.R;

import java.util.List;

public class ChatAdapter extends RecyclerView.Adapter<ChatAdapter.ChatViewHolder> {
    /**
     * The list is held by reference, so callers change it in place and then notify the adapter.
     */
    private List<ChatMessage> chatMessages;

    public ChatAdapter(List<ChatMessage> chatMessages) {
        this.chatMessages = chatMessages;
    }

    @NonNull
    @Override
    public ChatViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_chat, parent, false);
        return new ChatViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull ChatViewHolder holder, int position) {
        ChatMessage chatMessage = chatMessages.get(position);
        holder.message.setText(chatMessage.getMessage());
        holder.avatar.setClipToOutline(true);
        holder.time.setText(chatMessage.getCurrent_time());
        holder.time.setVisibility(View.VISIBLE);

        // For the order me, me, other, the rows get the tail bubble, the plain bubble, then the
        // tail bubble. The first position always takes the tail style.
        if (position > 0) {
            if (chatMessages.get(position - 1).isSentByMe() == chatMessage.isSentByMe()) {
                attachViewHolder(holder, chatMessage, false);
                return;
            }
        }
        attachViewHolder(holder, chatMessage, true);
    }

    /**
     * startsRun true selects the "_9" drawable that starts a run; false selects the plain
     * background for follow-ups.
     */
    private void attachViewHolder(ChatViewHolder holder, ChatMessage chatMessage, boolean startsRun) {
        if (chatMessage.isSentByMe()) {
            holder.avatar.setVisibility(View.GONE);
            holder.message.setBackgroundResource(startsRun ? R.drawable.chat_dialog_human_9 : R.drawable.my_message_background);
            // RTL mirrors the row layout so my messages sit on the right side.
            holder.itemView.setLayoutDirection(View.LAYOUT_DIRECTION_RTL);
        } else {
            holder.avatar.setVisibility(View.VISIBLE);
            holder.avatar.setImageResource(R.mipmap.ic_launcher_elf);
            holder.message.setBackgroundResource(startsRun ? R.drawable.chat_dialog_ai_9 : R.drawable.other_message_background);
            holder.itemView.setLayoutDirection(View.LAYOUT_DIRECTION_LTR);
        }
    }

    @Override
    public int getItemCount() {
        // If reading the list size throws, for example when the list is null, the adapter reports
        // zero rows.
        try {
            return chatMessages.size();
        } catch (Exception ex) {
            return 0;
        }
    }

    public static class ChatViewHolder extends RecyclerView.ViewHolder {
        ImageView avatar;
        TextView message;
        TextView time;

        public ChatViewHolder(@NonNull View itemView) {
            super(itemView);
            avatar = itemView.findViewById(R.id.chat_avatar);
            message = itemView.findViewById(R.id.chat_message);
            time = itemView.findViewById(R.id.chat_time);
        }
    }

}
