// Stand-in for the RongCloud IM SDK (io.rong.imlib), which no reachable registry serves:
// clients talk to a chat server kept in memory for the process; callbacks arrive
// asynchronously on the main thread.
package io.rong.imlib;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import io.rong.imlib.model.ChatRoomInfo;
import io.rong.imlib.model.Conversation;
import io.rong.imlib.model.Message;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class RongIMClient {
    public enum ErrorCode {
        NOT_IN_CHATROOM, IPC_DISCONNECT
    }

    public enum ConnectionErrorCode {
        RC_CONN_TOKEN_INCORRECT
    }

    public abstract static class ConnectCallback {
        public abstract void onSuccess(String userId);

        public abstract void onError(ConnectionErrorCode code);
    }

    public abstract static class OperationCallback {
        public abstract void onSuccess();

        public abstract void onError(ErrorCode code);
    }

    public abstract static class ResultCallback<T> {
        public abstract void onSuccess(T t);

        public abstract void onError(ErrorCode code);
    }

    public abstract static class OnReceiveMessageWrapperListener {
        public abstract boolean onReceived(Message message, int left, boolean hasPackage, boolean offline);
    }

    /** The chat server of the process: rooms with their member clients. */
    private static final Map<String, Set<RongIMClient>> ROOMS = new HashMap<>();
    private static final RongIMClient INSTANCE = new RongIMClient();
    private static Context appContext;
    private static String appKey;

    private volatile String userId;
    private volatile OnReceiveMessageWrapperListener receiveListener;

    public RongIMClient() {
    }

    public static void init(Context context, String key) {
        appContext = context;
        appKey = key;
    }

    public static RongIMClient getInstance() {
        return INSTANCE;
    }

    public static void connect(String token, ConnectCallback cb) {
        INSTANCE.connectClient(token, cb);
    }

    public static void setOnReceiveMessageListener(OnReceiveMessageWrapperListener listener) {
        INSTANCE.setReceiveListener(listener);
    }

    public void setReceiveListener(OnReceiveMessageWrapperListener listener) {
        receiveListener = listener;
    }

    public void connectClient(final String token, final ConnectCallback cb) {
        if (token == null || token.isEmpty()) {
            onMain(cb == null ? null : () -> cb.onError(ConnectionErrorCode.RC_CONN_TOKEN_INCORRECT));
            return;
        }
        // Any non-empty token succeeds and is kept as the user id exactly as given. The SDK
        // instead sends the token to the server, which checks it and returns the user id it
        // belongs to.
        userId = token;
        onMain(cb == null ? null : () -> cb.onSuccess(token));
    }

    public void joinChatRoom(String roomId, int defMessageCount, final OperationCallback cb) {
        boolean joined = false;
        synchronized (ROOMS) {
            if (userId != null) {
                // defMessageCount is ignored, so no earlier room messages reach the listener after
                // joining. The SDK fetches that many of the room's latest messages when joining.
                ROOMS.computeIfAbsent(roomId, k -> new LinkedHashSet<>()).add(this);
                joined = true;
            }
        }
        finish(cb, joined ? null : ErrorCode.IPC_DISCONNECT);
    }

    public void quitChatRoom(String roomId, final OperationCallback cb) {
        synchronized (ROOMS) {
            Set<RongIMClient> members = ROOMS.get(roomId);
            if (members != null && members.remove(this) && members.isEmpty()) {
                ROOMS.remove(roomId);
            }
        }
        finish(cb, null);
    }

    public void getChatRoomInfo(String roomId, int defMemberCount, ChatRoomInfo.ChatRoomMemberOrder order,
                                final ResultCallback<ChatRoomInfo> cb) {
        int count;
        synchronized (ROOMS) {
            Set<RongIMClient> members = ROOMS.get(roomId);
            count = members == null ? 0 : members.size();
        }
        // defMemberCount and order are ignored, and the info holds only the member count. The SDK
        // also returns up to defMemberCount members, sorted by the given order.
        final ChatRoomInfo info = new ChatRoomInfo(roomId, count);
        onMain(cb == null ? null : () -> cb.onSuccess(info));
    }

    public void sendMessage(final Message message, String pushContent, String pushData,
                            final IRongCallback.ISendMessageCallback cb) {
        final List<RongIMClient> recipients = new ArrayList<>();
        ErrorCode error = null;
        synchronized (ROOMS) {
            // Only chat rooms are used by the app: a member's message goes to the other members.
            Set<RongIMClient> members = ROOMS.get(message.getTargetId());
            // Only CHATROOM messages are delivered: private or group messages fail with
            // NOT_IN_CHATROOM, unlike in the SDK. The push content and push data are ignored.
            if (message.getConversationType() != Conversation.ConversationType.CHATROOM
                    || members == null || !members.contains(this)) {
                error = ErrorCode.NOT_IN_CHATROOM;
            } else {
                recipients.addAll(members);
            }
            recipients.remove(this);
            if (error == null) {
                message.setSenderUserId(userId);
            }
        }
        final ErrorCode failure = error;
        onMain(() -> {
            if (failure != null) {
                if (cb != null) {
                    cb.onError(message, failure);
                }
                return;
            }
            if (cb != null) {
                cb.onAttached(message);
            }
            for (RongIMClient client : recipients) {
                OnReceiveMessageWrapperListener listener = client.receiveListener;
                if (listener != null) {
                    listener.onReceived(message, 0, false, false);
                }
            }
            if (cb != null) {
                cb.onSuccess(message);
            }
        });
    }

    private static void finish(final OperationCallback cb, final ErrorCode error) {
        if (cb != null) {
            onMain(() -> {
                if (error == null) {
                    cb.onSuccess();
                } else {
                    cb.onError(error);
                }
            });
        }
    }

    private static void onMain(Runnable task) {
        if (task != null) {
            new Handler(Looper.getMainLooper()).post(task);
        }
    }
}
