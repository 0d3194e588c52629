/*
 * Carries a push notification's title and body; Gson maps them to the JSON keys title and body,
 * using the empty constructor.
 */
package com.talrobex.mijiabt.data.model;

import com.google.firebase.messaging.RemoteMessage;
import com.google.gson.annotations.SerializedName;

public final class NotificationMessage {

    @SerializedName("title")
    public String title;
    @SerializedName("body")
    public String body;

    public NotificationMessage(RemoteMessage.Notification message) {
        title = message.getTitle();
        body = message.getBody();
    }

    public NotificationMessage() {
    }
}
