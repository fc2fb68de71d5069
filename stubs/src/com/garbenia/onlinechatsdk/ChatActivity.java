/*
 * Stand-in for com.garbenia.onlinechatsdk.ChatActivity of the service maker's chat SDK, which is not
 * available. Only what OnlineChatActivity uses: getChatView(), and the file chooser answer handed
 * on to the SDK's ChatChromeClient (request code 0).
 */
package com.garbenia.onlinechatsdk;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.app.AppCompatActivity;

public class ChatActivity extends AppCompatActivity {

    /** The ChatView of the content view (set by setContentView), or null. */
    public ChatView getChatView() {
        return find(findViewById(android.R.id.content));
    }

    private static ChatView find(View v) {
        if (v instanceof ChatView) return (ChatView) v;
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) {
                ChatView c = find(g.getChildAt(i));
                if (c != null) return c;
            }
        }
        return null;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        ChatView chatView = getChatView();
        if (requestCode == 0 && chatView != null)
            chatView.onActivityResult(resultCode, data);
    }
}
