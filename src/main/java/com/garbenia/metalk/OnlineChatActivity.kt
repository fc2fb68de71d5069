/*
 * Opens the online chat screen, identifies the client as "<operator login>_android" and sends
 * client info with the organisation id and operator login.
 */
package com.garbenia.metalk

import android.os.Bundle

import com.garbenia.onlinechatsdk.ChatActivity

class OnlineChatActivity : ChatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.online_chat_view)

        val chatView = getChatView()

        var operatorLogin = ""
        // With no operator the login stays empty, so the client id becomes "_android".
        synchronized (G.uiCollection) {
            if (G.uiCollection.oper != null) {
                operatorLogin = G.uiCollection.oper.sJabber
            }
        }

        chatView?.setClientId(operatorLogin+"_android")

        chatView?.load()

        chatView?.callJsSetClientInfo("{questionCategory: \"android\", custom:{orgId: \"${G.uiCollection.orgID}\", operatorLogin: \"${operatorLogin}\"}}")

    }

}
