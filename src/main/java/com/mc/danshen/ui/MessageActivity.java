/*
 * Runs the message tab, which has a notification row with a count badge, the chat conversations
 * held by EMChatManager sorted newest first, and a user search list. On every resume, refresh
 * rebuilds the conversation list from the chat manager and re-reads the notification count from
 * the logged-in UserInfo. onResume then sends an empty Message to the hosting MainActivity's
 * msgHandler. ConversationAdapter draws the shared conversations list, and both its rows and the
 * row click use getNickname to take the peer's name from message attributes. The search list is
 * filled only by searchUser's HTTP callback and is hidden again when the keyword is empty.
 */
package com.mc.danshen.ui;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.easemob.chat.EMChatManager;
import com.easemob.chat.EMConversation;
import com.easemob.chat.EMMessage;
import com.mc.danshen.DSApplication;
import com.mc.danshen.R;
import com.mc.danshen.adapter.ContactUserAdapter;
import com.mc.danshen.domain.ContactUser;
import com.mc.danshen.domain.UserInfo;
import com.mc.danshen.http.AbstractHttpRequestCallBack;
import com.mc.danshen.http.HttpRequest;
import com.mc.danshen.utils.Utils;
import com.mc.danshen.widget.ExpandableHeightListView;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * Message tab: the notification centre entry, the chat conversations (newest first) and a
 * search for users by keyword.
 */
public class MessageActivity extends BaseActivity {

    /**
     * Set in initView and used as the context by both adapters, the intents and the HTTP
     * callbacks.
     */
    Context mContext;
    ExpandableHeightListView listView, searchList;
    EditText etSearch;
    TextView btnSearch, tvNotiNum, tvEmpty;
    View notiWrap;

    ConversationAdapter adapter;
    /**
     * Shared by refresh, which refills it, by ConversationAdapter and by the row click, so adapter
     * positions index straight into it; it is changed in place and followed by
     * notifyDataSetChanged.
     */
    List<EMConversation> conversations = new ArrayList<EMConversation>();
    ContactUserAdapter searchAdapter;
    /**
     * This same list instance is handed to ContactUserAdapter, so results are swapped with
     * clear/addAll rather than by assigning a new list, which the adapter would never see.
     */
    List<ContactUser> searchData = new ArrayList<ContactUser>();
    ImageLoader imageLoader = ImageLoader.getInstance();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_message);
        // The data is not loaded here, because onResume runs right after onCreate and calls
        // refresh.
        initView();
    }

    private void initView() {
        mContext = this;
        tvNotiNum = (TextView) findViewById(R.id.tv_noti_num);
        tvEmpty = (TextView) findViewById(R.id.tv_empty);
        notiWrap = findViewById(R.id.noti_wrap);
        notiWrap.setOnTouchListener(Utils.TouchDark);
        notiWrap.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(mContext, NotificationActivity.class));
            }
        });

        listView = (ExpandableHeightListView) findViewById(R.id.listView);
        listView.setExpanded(true);
        adapter = new ConversationAdapter();
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The position is valid as an index because ConversationAdapter.getCount is
                // conversations.size().
                EMConversation conversation = conversations.get(position);
                Intent intent = new Intent(mContext, ChatActivity.class);
                intent.putExtra("to_username", conversation.getUserName());
                // The name is computed at click time by the same getNickname the row uses, so the
                // chat screen opens with the name the row showed.
                intent.putExtra("to_nickname", getNickname(conversation));
                intent.putExtra("chatType", 1);
                startActivity(intent);
            }
        });

        searchList = (ExpandableHeightListView) findViewById(R.id.search_list);
        searchList.setExpanded(true);
        searchAdapter = new ContactUserAdapter(mContext, searchData);
        searchList.setAdapter(searchAdapter);
        searchList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The clicked result's f_uid picks the profile to open.
                startActivity(new Intent(mContext, ProfileActivity.class).putExtra("p_uid", searchData.get(position).getF_uid()));
            }
        });

        etSearch = (EditText) findViewById(R.id.et_search);
        btnSearch = (TextView) findViewById(R.id.btn_search);
        btnSearch.setOnTouchListener(Utils.TouchDark);
        btnSearch.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                searchUser();
            }
        });
    }

    private void searchUser() {
        // Trimming makes a whitespace-only keyword count as empty.
        String keyword = etSearch.getText().toString().trim();
        if (keyword.equals("")) {
            // An empty keyword closes the result list.
            searchData.clear();
            searchAdapter.notifyDataSetChanged();
            searchList.setVisibility(View.GONE);
            return;
        }
        // The request is asynchronous, and results from an earlier search stay on screen until
        // this one succeeds.
        HttpRequest.searchUserList(mContext, keyword, new AbstractHttpRequestCallBack<List<ContactUser>>(mContext) {
            @Override
            public void onSuccess(List<ContactUser> list) {
                searchData.clear();
                searchData.addAll(list);
                searchAdapter.notifyDataSetChanged();
                searchList.setVisibility(View.VISIBLE);
                // An empty result still makes the list visible, now with no rows, and a toast
                // explains it.
                if (list.size() == 0) {
                    Utils.showToast(mContext, "没有找到相关用户");
                }
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Refreshing on every resume means messages exchanged on the chat screen show up when the
        // user comes back.
        refresh();
        // Notify the hosting tab activity
        MainActivity tabHost = (MainActivity) this.getParent();
        Message message = new Message();
        tabHost.msgHandler.sendMessage(message);
    }

    /**
     * Re-reads the conversations and the notification count. MainActivity calls it while this
     * tab shows, so it only reads what the chat manager keeps in memory.
     */
    public void refresh() {
        conversations.clear();
        // The map's values are copied into the list, and any order the map had is replaced by the
        // sort below.
        conversations.addAll(EMChatManager.getInstance().getAllConversations().values());
        // Sorts by last message time, newest first. For times 200 and 100, compare(200, 100)
        // returns -1, so 200 comes first. Explicit comparisons avoid casting a long difference to
        // int.
        Collections.sort(conversations, new Comparator<EMConversation>() {
            @Override
            public int compare(EMConversation a, EMConversation b) {
                long ta = a.getLastMessage().getMsgTime();
                long tb = b.getLastMessage().getMsgTime();
                return ta == tb ? 0 : (ta > tb ? -1 : 1);
            }
        });
        adapter.notifyDataSetChanged();
        tvEmpty.setVisibility(conversations.size() == 0 ? View.VISIBLE : View.GONE);

        UserInfo loginInfo = DSApplication.getInstance().getUserInfo();
        // With no logged-in user the count is 0, which hides the badge.
        int notiNum = loginInfo == null ? 0 : loginInfo.getNoti_num();
        if (notiNum > 0) {
            tvNotiNum.setText(String.valueOf(notiNum));
            tvNotiNum.setVisibility(View.VISIBLE);
        } else {
            tvNotiNum.setVisibility(View.GONE);
        }
    }

    /**
     * The peer's nickname, as carried by the messages: from_nickname on received ones,
     * to_nickname on sent ones. Falls back to the user name.
     */
    private String getNickname(EMConversation conversation) {
        List<EMMessage> messages = conversation.getAllMessages();
        // Walks from the newest message backwards, so the most recent non-empty nickname wins.
        // With messages [received from_nickname "A", sent to_nickname "B"], it returns "B".
        for (int i = messages.size() - 1; i >= 0; i--) {
            EMMessage message = messages.get(i);
            // The direction decides which attribute holds the peer's name: the sender's name on
            // received messages and the recipient's name on sent ones.
            String name = message.direct == EMMessage.Direct.RECEIVE
                    ? message.getStringAttribute("from_nickname", null)
                    : message.getStringAttribute("to_nickname", null);
            if (name != null && !name.equals("")) {
                return name;
            }
        }
        // This is reached when there are no messages or none carries a non-empty nickname.
        return conversation.getUserName();
    }

    /**
     * The uid in a "user_<uid>" name, or 0.
     */
    private int getUid(String username) {
        try {
            // Parses whatever follows the first '_'. For "user_42" that is 42. With no '_',
            // indexOf gives -1, so the whole string is parsed ("42" gives 42). "user_abc" or a
            // null name throws and yields 0.
            return Integer.parseInt(username.substring(username.indexOf('_') + 1));
        } catch (Exception e) {
            return 0;
        }
    }

    /**
     * Reads each conversation's last message, nickname and unread count when the row is drawn, so
     * notifyDataSetChanged after refresh is enough to update the rows.
     */
    class ConversationAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return conversations.size();
        }

        @Override
        public Object getItem(int position) {
            return conversations.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            // This is the view-holder pattern: a row is inflated once, its child views are cached
            // in the tag, and recycled rows reuse them.
            if (convertView == null) {
                convertView = LayoutInflater.from(mContext).inflate(R.layout.item_conversation, null);
                holder = new ViewHolder();
                holder.avatar = (ImageView) convertView.findViewById(R.id.avatar);
                holder.tvNickname = (TextView) convertView.findViewById(R.id.tv_nickname);
                holder.tvDigest = (TextView) convertView.findViewById(R.id.tv_digest);
                holder.tvTime = (TextView) convertView.findViewById(R.id.tv_time);
                holder.tvUnread = (TextView) convertView.findViewById(R.id.tv_unread);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }
            EMConversation conversation = conversations.get(position);
            EMMessage last = conversation.getLastMessage();
            String username = conversation.getUserName();
            // holder.username records whose avatar a recycled row already shows, so the image is
            // reloaded only when the row now belongs to a different user, not on every
            // notifyDataSetChanged.
            if (!username.equals(holder.username)) {
                holder.username = username;
                // The avatar URL is built from the uid parsed out of the user name, which is 0
                // when that name has no numeric part.
                imageLoader.displayImage(Utils.getAvatarUrl(getUid(username)), holder.avatar, DSApplication.options);
            }
            holder.tvNickname.setText(getNickname(conversation));
            holder.tvDigest.setText(Utils.getMessageDigest(last, mContext));
            // Message time is in milliseconds; it is converted to seconds and narrowed to int
            // before formatting.
            holder.tvTime.setText(Utils.transTime((int) (last.getMsgTime() / 1000)));
            int unread = conversation.getUnreadMsgCount();
            if (unread > 0) {
                holder.tvUnread.setText(String.valueOf(unread));
                holder.tvUnread.setVisibility(View.VISIBLE);
            } else {
                holder.tvUnread.setVisibility(View.GONE);
            }
            return convertView;
        }
    }

    /**
     * Static, so it holds no reference to the activity. username starts as null, so the first bind
     * of a row always loads its avatar.
     */
    static class ViewHolder {
        String username;
        ImageView avatar;
        TextView tvNickname, tvDigest, tvTime, tvUnread;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back goes to MainActivity's double-back exit, as on the other tabs.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // This skips super.onKeyDown, so the default back handling does not run for this tab.
            return false;
        } else {
            return super.onKeyDown(keyCode, event);
        }
    }
}
