/*
 * Shows one chat conversation and sends text messages into it. onCreate picks the conversation id
 * from the extras, loads that conversation and registers a new-message receiver. The adapter reads
 * messages straight from the conversation field, so refreshList fetches the conversation again and
 * redraws. Both sending and receiving end in refreshList, which scrolls to the newest message.
 */
package com.mc.danshen.ui;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.easemob.chat.EMChatManager;
import com.easemob.chat.EMConversation;
import com.easemob.chat.EMMessage;
import com.easemob.chat.TextMessageBody;
import com.easemob.exceptions.EaseMobException;
import com.mc.danshen.DSApplication;
import com.mc.danshen.R;
import com.mc.danshen.domain.UserInfo;
import com.mc.danshen.utils.Utils;

import java.util.List;

/**
 * One chat conversation. Extras: "to_username" ("user_<uid>"), "to_nickname", "chatType"
 * (1 single, 2 group; absent means single) and "groupId" for a group.
 */
public class ChatActivity extends BaseActivity {

    /**
     * The chat screen now showing, or null. MainActivity reads it to skip the notification for
     * messages of this conversation.
     */
    public static ChatActivity activityInstance = null;

    Context mContext;
    ListView listView;
    EditText etContent;
    TextView btnSend, pageTitle;

    String toChatUsername;
    String toNickname;
    int chatType;
    EMConversation conversation;
    MessageAdapter adapter;
    NewMessageReceiver receiver;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_chat);
        activityInstance = this;
        mContext = this;

        // A missing extra defaults to 1. With chatType 2 and groupId "g1" the conversation id is
        // "g1"; otherwise it is the to_username extra, such as "user_42".
        chatType = getIntent().getIntExtra("chatType", 1);
        if (chatType == 2) {
            toChatUsername = getIntent().getStringExtra("groupId");
        } else {
            toChatUsername = getIntent().getStringExtra("to_username");
        }
        toNickname = getIntent().getStringExtra("to_nickname");
        // A missing nickname becomes "", so the title and the to_nickname attribute are never
        // null.
        if (toNickname == null) {
            toNickname = "";
        }

        pageTitle = (TextView) findViewById(R.id.page_title);
        pageTitle.setText(toNickname);

        conversation = EMChatManager.getInstance().getConversation(toChatUsername);
        // Opening the conversation marks all of its messages as read.
        conversation.resetUnreadMsgCount();

        listView = (ListView) findViewById(R.id.listView);
        adapter = new MessageAdapter();
        listView.setAdapter(adapter);
        listView.setSelection(adapter.getCount() - 1);

        etContent = (EditText) findViewById(R.id.et_content);
        btnSend = (TextView) findViewById(R.id.btn_send);
        btnSend.setOnTouchListener(Utils.TouchDark);
        btnSend.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sendText(etContent.getText().toString());
            }
        });

        // A higher priority than MainActivity's receiver (3), so this screen sees the message first.
        receiver = new NewMessageReceiver();
        IntentFilter filter = new IntentFilter(EMChatManager.getInstance().getNewMessageBroadcastAction());
        filter.setPriority(5);
        // The receiver stays registered until onDestroy, so it also handles this conversation's
        // messages while the screen is paused behind another.
        registerReceiver(receiver, filter);
    }

    /**
     * Returns the conversation id in use: the group id for a group chat, otherwise the peer's user
     * name.
     */
    public String getToChatUsername() {
        return toChatUsername;
    }

    private void sendText(String content) {
        // Whitespace-only input such as "   " trims to length 0 and is dropped; any other text is
        // sent untrimmed.
        if (content.trim().length() == 0) {
            return;
        }
        UserInfo loginInfo = DSApplication.getInstance().getUserInfo();
        EMMessage message = EMMessage.createSendMessage(EMMessage.Type.TXT);
        message.addBody(new TextMessageBody(content));
        message.setReceipt(toChatUsername);
        // Both nicknames travel inside the message. With no stored user the sender name is "".
        message.setAttribute("from_nickname", loginInfo == null ? "" : loginInfo.getNickname());
        message.setAttribute("to_nickname", toNickname);
        try {
            EMChatManager.getInstance().sendMessage(message);
            // The box is cleared only when sendMessage returns normally; on an exception the text
            // stays so it can be sent again.
            etContent.setText("");
        } catch (EaseMobException e) {
            e.printStackTrace();
            Utils.showToast(mContext, "发送失败");
        }
        refreshList();
    }

    private void refreshList() {
        // Fetched again: a new chat sign-in replaces the chat manager's conversations.
        conversation = EMChatManager.getInstance().getConversation(toChatUsername);
        adapter.notifyDataSetChanged();
        listView.setSelection(adapter.getCount() - 1);
    }

    private class NewMessageReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String from = intent.getStringExtra("from");
            EMMessage message = EMChatManager.getInstance().getMessage(intent.getStringExtra("msgid"));
            // For a group message the peer is its target group; otherwise it is the sender. A
            // group message from user_7 to group g1 gives "g1". If the message can't be looked up,
            // from is used.
            String peer = message != null && message.getChatType() == EMMessage.ChatType.GroupChat ? message.getTo() : from;
            // Messages of other conversations go on to MainActivity's notification.
            if (toChatUsername != null && toChatUsername.equals(peer)) {
                EMChatManager.getInstance().getConversation(toChatUsername).resetUnreadMsgCount();
                refreshList();
                // Keeps the broadcast from lower-priority receivers such as MainActivity's, so a
                // message already on screen raises no notification.
                abortBroadcast();
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Each return to the front marks the conversation read and redraws the list.
        EMChatManager.getInstance().getConversation(toChatUsername).resetUnreadMsgCount();
        refreshList();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        unregisterReceiver(receiver);
        // Cleared only if it still points here. A newer chat screen may have replaced it in its
        // own onCreate before this onDestroy ran, and that one must stay visible.
        if (activityInstance == this) {
            activityInstance = null;
        }
    }

    class MessageAdapter extends BaseAdapter {

        private List<EMMessage> messages() {
            // Reads through the current conversation field on every call, so the adapter follows
            // the object that refreshList fetched.
            return conversation.getAllMessages();
        }

        @Override
        public int getCount() {
            return messages().size();
        }

        @Override
        public Object getItem(int position) {
            return messages().get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            if (convertView == null) {
                convertView = LayoutInflater.from(mContext).inflate(R.layout.item_chat_message, null);
            }
            TextView tvTime = (TextView) convertView.findViewById(R.id.tv_time);
            TextView tvContent = (TextView) convertView.findViewById(R.id.tv_content);
            LinearLayout msgWrap = (LinearLayout) convertView.findViewById(R.id.msg_wrap);

            EMMessage message = messages().get(position);
            // The time shows above a message sent more than five minutes after the one before.
            if (position == 0 || message.getMsgTime() - messages().get(position - 1).getMsgTime() > 5 * 60 * 1000) {
                // Divided by 1000 into seconds, the same unit as the Visitor times passed to
                // Utils.transTime.
                tvTime.setText(Utils.transTime((int) (message.getMsgTime() / 1000)));
                tvTime.setVisibility(View.VISIBLE);
            } else {
                tvTime.setVisibility(View.GONE);
            }
            tvContent.setText(Utils.getMessageDigest(message, mContext));
            // Each branch sets the gravity and both colors, because a recycled row may still carry
            // the other direction's look.
            if (message.direct == EMMessage.Direct.SEND) {
                msgWrap.setGravity(Gravity.RIGHT);
                tvContent.setBackgroundColor(0xffff5555);
                tvContent.setTextColor(0xffffffff);
            } else {
                msgWrap.setGravity(Gravity.LEFT);
                tvContent.setBackgroundColor(0xffffffff);
                tvContent.setTextColor(0xff333333);
            }
            return convertView;
        }
    }
}
