/*
 * Chains the Rong IM steps for a live room: connect with a token, join the room on success, then
 * fetch the room's member total. Each successful step posts an EventBus event, the room ID on join
 * and the total count afterwards. Every error callback is empty, so a failure ends the chain with
 * no event.
 */
package com.ixsario.khbu.rong;

import io.rong.imlib.RongIMClient;
import io.rong.imlib.model.ChatRoomInfo;

import org.simple.eventbus.EventBus;

/**
 * 融云聊天室：连接、进出直播间、人气值
 */
public class RongUtils {

    public static void connect(String token, final String roomId) {
        RongIMClient.connect(token, new RongIMClient.ConnectCallback() {
            @Override
            public void onSuccess(String userId) {
                joinChatRoom(roomId);
            }

            @Override
            public void onError(RongIMClient.ConnectionErrorCode code) {
            }
        });
    }

    public static void joinChatRoom(final String roomId) {
        RongIMClient.getInstance().joinChatRoom(roomId, -1, new RongIMClient.OperationCallback() {
            @Override
            public void onSuccess() {
                EventBus.getDefault().post(roomId, "SUBSCRIBERCONFIG_JOINCHATROOM");
                // Called with a count of 0; only getTotalMemberCount is taken from the result.
                getChatRoomInfo(roomId, 0);
            }

            @Override
            public void onError(RongIMClient.ErrorCode code) {
            }
        });
    }

    public static void getChatRoomInfo(String roomId, int count) {
        RongIMClient.getInstance().getChatRoomInfo(roomId, count, ChatRoomInfo.ChatRoomMemberOrder.RC_CHAT_ROOM_MEMBER_ASC,
                new RongIMClient.ResultCallback<ChatRoomInfo>() {
                    @Override
                    public void onSuccess(ChatRoomInfo info) {
                        // The count is boxed to an Integer, so subscribers on this tag must accept
                        // that type.
                        EventBus.getDefault().post(info.getTotalMemberCount(), "SUBSCRIBERCONFIG_RONG_CHATROOM_COUNT");
                    }

                    @Override
                    public void onError(RongIMClient.ErrorCode code) {
                    }
                });
    }

    public static void quitChatRoom(String roomId) {
        RongIMClient.getInstance().quitChatRoom(roomId, null);
    }
}
