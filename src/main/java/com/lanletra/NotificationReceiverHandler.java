/*
 * Two static notification hooks that take a context and intent; both bodies are empty, so calling
 * them has no effect.
 */
package com.lanletra;

import android.content.Context;
import android.content.Intent;

public class NotificationReceiverHandler {

    public static void handleNotification(Context context, Intent intent) {
    }

    public static void updateNotification(Context context, Intent intent) {
    }

}
