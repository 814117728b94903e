// Stand-in for the EaseMob chat SDK (no registry serves it): an in-process chat service with no
// server. Conversations are kept in the app's SharedPreferences ("easemob_chat"), one entry per
// user name, so a message one user sends is found by the other after they sign in on the same
// device. A message stored for the signed-in user is announced with the ordered broadcast
// getNewMessageBroadcastAction() (extras "msgid" and "from"), as the SDK announces incoming ones.
package com.easemob.chat;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.easemob.EMCallBack;
import com.easemob.exceptions.EaseMobException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.LinkedHashMap;
import java.util.Map;

public class EMChatManager {

    public static final String NEW_MESSAGE_ACTION = "com.easemob.chat.NEW_MESSAGE";

    private static final String PREFS = "easemob_chat";
    private static final String KEY_CURRENT_USER = "current_user";
    private static final String KEY_CONVERSATIONS = "conversations_";

    private static EMChatManager instance;

    // The application whose preferences this instance read; a new application (a restart, or
    // the next Robolectric test) gets a fresh instance.
    private Context loadedFrom;
    private String currentUser;
    // The signed-in user's conversations, keyed by the other user's name.
    private Map<String, EMConversation> conversations = new LinkedHashMap<String, EMConversation>();

    public static synchronized EMChatManager getInstance() {
        Context context = EMChat.getInstance().getAppContext();
        if (instance == null || instance.loadedFrom != context) {
            instance = new EMChatManager();
            instance.loadedFrom = context;
            instance.currentUser = instance.prefs().getString(KEY_CURRENT_USER, null);
            if (instance.currentUser != null) {
                instance.conversations = instance.load(instance.currentUser);
            }
        }
        return instance;
    }

    /** Signs the user in (any password is accepted) and reports success to the callback. */
    public void login(String username, String password, EMCallBack callback) {
        synchronized (this) {
            currentUser = username;
            conversations = load(username);
            prefs().edit().putString(KEY_CURRENT_USER, username).commit();
        }
        if (callback != null) {
            callback.onSuccess();
        }
    }

    public synchronized void logout() {
        currentUser = null;
        conversations = new LinkedHashMap<String, EMConversation>();
        prefs().edit().remove(KEY_CURRENT_USER).commit();
    }

    /** The signed-in user's name, or null. */
    public synchronized String getCurrentUser() {
        return currentUser;
    }

    public String getNewMessageBroadcastAction() {
        return NEW_MESSAGE_ACTION;
    }

    /** Unread messages over all of the signed-in user's conversations. */
    public synchronized int getUnreadMsgsCount() {
        int count = 0;
        for (EMConversation conversation : conversations.values()) {
            count += conversation.unreadCount;
        }
        return count;
    }

    /** A message of the signed-in user's conversations, or null. */
    public synchronized EMMessage getMessage(String msgId) {
        for (EMConversation conversation : conversations.values()) {
            for (EMMessage message : conversation.getAllMessages()) {
                if (message.getMsgId().equals(msgId)) {
                    return message;
                }
            }
        }
        return null;
    }

    /** The signed-in user's conversation with username (empty if they have none yet). */
    public synchronized EMConversation getConversation(String username) {
        EMConversation conversation = conversations.get(username);
        if (conversation == null) {
            conversation = new EMConversation(username);
            conversations.put(username, conversation);
        }
        return conversation;
    }

    /** The signed-in user's conversations that hold messages, keyed by the other user's name. */
    public synchronized Map<String, EMConversation> getAllConversations() {
        Map<String, EMConversation> result = new LinkedHashMap<String, EMConversation>();
        for (EMConversation conversation : conversations.values()) {
            if (conversation.getMsgCount() > 0) {
                result.put(conversation.getUserName(), conversation);
            }
        }
        return result;
    }

    /**
     * Sends a message made with EMMessage.createSendMessage, addBody and setReceipt. It is kept
     * in the sender's conversation with the receiver and, unread, in the receiver's conversation
     * with the sender. The sender is the signed-in user unless setFrom named another.
     */
    public void sendMessage(EMMessage message) throws EaseMobException {
        String from;
        String to = message.getTo();
        synchronized (this) {
            from = message.getFrom() != null ? message.getFrom() : currentUser;
            if (from == null) {
                throw new EaseMobException("not logged in");
            }
            if (to == null) {
                throw new EaseMobException("no receiver");
            }
            message.setFrom(from);
            message.direct = EMMessage.Direct.SEND;
            store(from, to, message, false);
            store(to, from, message.copyWithDirect(EMMessage.Direct.RECEIVE), true);
        }
        if (to.equals(getCurrentUser())) {
            Intent intent = new Intent(NEW_MESSAGE_ACTION);
            intent.setPackage(context().getPackageName());
            intent.putExtra("msgid", message.getMsgId());
            intent.putExtra("from", from);
            context().sendOrderedBroadcast(intent, null);
        }
    }

    private void store(String owner, String peer, EMMessage message, boolean unread) {
        boolean current = owner.equals(currentUser);
        Map<String, EMConversation> map = current ? conversations : load(owner);
        EMConversation conversation = map.get(peer);
        if (conversation == null) {
            conversation = new EMConversation(peer);
            map.put(peer, conversation);
        }
        conversation.getAllMessages().add(message);
        if (unread) {
            conversation.unreadCount++;
        }
        save(owner, map);
    }

    synchronized void saveCurrent() {
        if (currentUser != null) {
            save(currentUser, conversations);
        }
    }

    private Map<String, EMConversation> load(String owner) {
        Map<String, EMConversation> map = new LinkedHashMap<String, EMConversation>();
        String json = prefs().getString(KEY_CONVERSATIONS + owner, null);
        if (json == null) {
            return map;
        }
        try {
            JSONArray array = new JSONArray(json);
            for (int i = 0; i < array.length(); i++) {
                JSONObject obj = array.getJSONObject(i);
                EMConversation conversation = new EMConversation(obj.getString("user"));
                conversation.unreadCount = obj.getInt("unread");
                JSONArray msgs = obj.getJSONArray("msgs");
                for (int j = 0; j < msgs.length(); j++) {
                    conversation.getAllMessages().add(EMMessage.fromJson(msgs.getJSONObject(j)));
                }
                map.put(conversation.getUserName(), conversation);
            }
        } catch (JSONException e) {
            throw new IllegalStateException("stored conversations of " + owner + " are unreadable", e);
        }
        return map;
    }

    private void save(String owner, Map<String, EMConversation> map) {
        try {
            JSONArray array = new JSONArray();
            for (EMConversation conversation : map.values()) {
                if (conversation.getMsgCount() == 0) {
                    continue;
                }
                JSONObject obj = new JSONObject();
                obj.put("user", conversation.getUserName());
                obj.put("unread", conversation.unreadCount);
                JSONArray msgs = new JSONArray();
                for (EMMessage message : conversation.getAllMessages()) {
                    msgs.put(message.toJson());
                }
                obj.put("msgs", msgs);
                array.put(obj);
            }
            prefs().edit().putString(KEY_CONVERSATIONS + owner, array.toString()).commit();
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    private Context context() {
        return loadedFrom;
    }

    private SharedPreferences prefs() {
        return context().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }
}
