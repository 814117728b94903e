// Stand-in for the EaseMob chat SDK (no registry serves it): one chat message. Only one-to-one
// text messages are carried; EMChatManager keeps them on the device (see there).
package com.easemob.chat;

import com.easemob.exceptions.EaseMobException;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.UUID;

public class EMMessage {

    public enum Type {
        TXT, IMAGE, VIDEO, LOCATION, VOICE, FILE
    }

    public enum ChatType {
        Chat, GroupChat
    }

    public enum Direct {
        SEND, RECEIVE
    }

    public Direct direct;

    private String msgId;
    private String from;
    private String to;
    private long msgTime;
    private Type type;
    private ChatType chatType = ChatType.Chat;
    private MessageBody body;
    private Map<String, String> attributes = new HashMap<String, String>();

    public static EMMessage createSendMessage(Type type) {
        EMMessage message = new EMMessage();
        message.type = type;
        message.direct = Direct.SEND;
        message.msgId = UUID.randomUUID().toString();
        message.msgTime = System.currentTimeMillis();
        return message;
    }

    public void addBody(MessageBody body) {
        this.body = body;
    }

    public MessageBody getBody() {
        return body;
    }

    /** The user name the message goes to. */
    public void setReceipt(String username) {
        to = username;
    }

    /** The sender; left unset, sendMessage uses the signed-in user. */
    public void setFrom(String username) {
        from = username;
    }

    public String getFrom() {
        return from;
    }

    public String getTo() {
        return to;
    }

    public String getMsgId() {
        return msgId;
    }

    public long getMsgTime() {
        return msgTime;
    }

    public Type getType() {
        return type;
    }

    public ChatType getChatType() {
        return chatType;
    }

    public void setAttribute(String name, String value) {
        attributes.put(name, value);
    }

    public String getStringAttribute(String name) throws EaseMobException {
        String value = attributes.get(name);
        if (value == null) {
            throw new EaseMobException("attribute " + name + " not found");
        }
        return value;
    }

    public String getStringAttribute(String name, String defaultValue) {
        String value = attributes.get(name);
        return value == null ? defaultValue : value;
    }

    /** The copy kept in one side's conversation: same id, body and attributes, own direction. */
    EMMessage copyWithDirect(Direct d) {
        EMMessage m = new EMMessage();
        m.msgId = msgId;
        m.from = from;
        m.to = to;
        m.msgTime = msgTime;
        m.type = type;
        m.chatType = chatType;
        m.body = body;
        m.attributes.putAll(attributes);
        m.direct = d;
        return m;
    }

    /**
     * Only a TextMessageBody's text is written, and chatType is not, so fromJson gives back any
     * other body as null and marks every reloaded message as Chat. The EaseMob SDK, by contrast,
     * keeps image, voice and file bodies in its own message history.
     */
    JSONObject toJson() throws JSONException {
        JSONObject obj = new JSONObject();
        obj.put("msgid", msgId);
        obj.put("from", from);
        obj.put("to", to);
        obj.put("time", msgTime);
        obj.put("type", type.name());
        obj.put("direct", direct.name());
        if (body instanceof TextMessageBody) {
            obj.put("text", ((TextMessageBody) body).getMessage());
        }
        obj.put("attrs", new JSONObject(attributes));
        return obj;
    }

    static EMMessage fromJson(JSONObject obj) throws JSONException {
        EMMessage m = new EMMessage();
        m.msgId = obj.getString("msgid");
        m.from = obj.getString("from");
        m.to = obj.getString("to");
        m.msgTime = obj.getLong("time");
        m.type = Type.valueOf(obj.getString("type"));
        m.direct = Direct.valueOf(obj.getString("direct"));
        if (obj.has("text")) {
            m.body = new TextMessageBody(obj.getString("text"));
        }
        JSONObject attrs = obj.getJSONObject("attrs");
        Iterator<String> keys = attrs.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            m.attributes.put(key, attrs.getString(key));
        }
        return m;
    }
}
