// Stand-in for Google Play services' GoogleCloudMessaging (the GCM service is not served here):
// registration answers at once with an id of its own making for this app and sender.
package com.google.android.gms.gcm;

import android.content.Context;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.UUID;

/**
 * Registers this app for push messages. One instance per process, so the same app and sender get
 * the same registration id for the whole run.
 */
public class GoogleCloudMessaging {

    private static GoogleCloudMessaging sInstance;

    private final String mPackageName;
    private final String mInstanceId = UUID.randomUUID().toString();

    private GoogleCloudMessaging(String packageName) {
        mPackageName = packageName;
    }

    /**
     * The process's instance, made on the first call from the given context's package.
     */
    public static synchronized GoogleCloudMessaging getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new GoogleCloudMessaging(context.getPackageName());
        }
        return sInstance;
    }

    /**
     * Returns a registration id derived from the package name, the sender ids and this instance's
     * random id.
     *
     * @throws IOException when no sender id is given
     */
    public String register(String... senderIds) throws IOException {
        if (senderIds == null || senderIds.length == 0) {
            throw new IOException("INVALID_SENDER");
        }
        StringBuilder source = new StringBuilder(mPackageName);
        for (String senderId : senderIds) {
            source.append('|').append(senderId);
        }
        source.append('|').append(mInstanceId);
        return "gcm-" + UUID.nameUUIDFromBytes(source.toString().getBytes(StandardCharsets.UTF_8));
    }
}
