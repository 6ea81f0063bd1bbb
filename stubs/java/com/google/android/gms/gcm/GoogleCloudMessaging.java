package com.google.android.gms.gcm;

import android.content.Context;

import java.io.IOException;
import java.util.UUID;

/**
 * Stand-in for Google Cloud Messaging, which no package registry serves and which is not rebuilt
 * here: it holds only the members the app calls. A registration gets a new id for the sender; a
 * missing sender fails as the real service does.
 */
public class GoogleCloudMessaging {

    public static GoogleCloudMessaging getInstance(Context context) {
        return new GoogleCloudMessaging();
    }

    public String register(String... senderIds) throws IOException {
        for (String senderId : senderIds) {
            if (senderId == null || senderId.isEmpty()) {
                throw new IOException("INVALID_SENDER");
            }
        }
        return senderIds[0] + ":" + UUID.randomUUID();
    }
}
