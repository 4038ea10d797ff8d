// Stand-in for the RongCloud IM SDK (io.rong.imlib), which no reachable registry serves:
// kinds of conversation.
package io.rong.imlib.model;

public class Conversation {
    public enum ConversationType {
        PRIVATE, GROUP, CHATROOM
    }
}
