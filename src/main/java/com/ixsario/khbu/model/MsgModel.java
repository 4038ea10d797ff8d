/*
 * Pairs one chat message's raw JSON text with a flag telling whether it was sent or received.
 */
package com.ixsario.khbu.model;

public class MsgModel {
    private String content;//消息 JSON：name、headimg、content、iType
    private int type;//0 自己发送，1 收到

    public MsgModel(String content, int type) {
        this.content = content;
        this.type = type;
    }

    public String getContent() {
        return content;
    }
}
