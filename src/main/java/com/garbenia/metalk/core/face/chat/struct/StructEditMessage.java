package com.garbenia.metalk.core.face.chat.struct;

import com.garbenia.metalk.core.face.chat.ChatAdapter;

/**
 * The message being edited in the chat input: its visitor's username ("" = not editing) and its row.
 */
public class StructEditMessage {
    public String username = "";
    public ChatAdapter.ViewHolder vh = null;

    public void Reset() {
        username = "";
        vh = null;
    }
}
