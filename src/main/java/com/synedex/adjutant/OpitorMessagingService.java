/*
 * Keeps shown message notifications in step with read and recall events arriving as push data, and
 * sets up a silent notification channel when the service starts. A control message updates a
 * per-user SharedPreferences ledger while holding a lock on ShareSessionStore's class. It then
 * expires old recall entries and cancels active notifications whose tag names a message the ledger
 * marks as read or recalled. After that the superclass handles the message as usual.
 */
package com.synedex.adjutant;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.service.notification.StatusBarNotification;

import com.google.firebase.messaging.RemoteMessage;

import io.capawesome.capacitorjs.plugins.firebase.messaging.MessagingService;

import java.util.Map;

public class OpitorMessagingService extends MessagingService {
    @Override
    public void onCreate() {
        super.onCreate();
        ensureQuietChannel(this);
    }

    /**
     * Only from API 26; repeated calls with the same id do not create a second channel.
     */
    static void ensureQuietChannel(Context context) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return;
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (manager == null) return;
        // Low importance, with sound and vibration turned off below.
        NotificationChannel channel = new NotificationChannel("opitor_im_updates_v1",
                "Message updates", NotificationManager.IMPORTANCE_LOW);
        channel.setSound(null, null);
        channel.enableVibration(false);
        manager.createNotificationChannel(channel);
    }

    @Override
    public void onMessageReceived(RemoteMessage message) {
        // Runs before the superclass, so reconciliation happens before the message is passed on.
        reconcileControl(this, message.getData());
        super.onMessageReceived(message);
    }

    /**
     * One ledger file per user id.
     */
    static SharedPreferences ledger(Context context, String userId) {
        return context.getSharedPreferences("opitor-notification-ledger-v1-" + userId, Context.MODE_PRIVATE);
    }

    static void reconcileControl(Context context, Map<String, String> data) {
        String type = data.get("type"), userId = data.get("userId"), conversationId = data.get("conversationId");
        // Only version 1 payloads with non-empty user and conversation ids go further; a missing
        // or unknown type skips the ledger writes but still runs the pruning and cancelling below.
        if (!"1".equals(data.get("notificationVersion")) || userId == null || conversationId == null
                || userId.isEmpty() || conversationId.isEmpty()) return;
        // Any exception ends reconciliation silently; the message still reaches the superclass.
        try {
            synchronized (ShareSessionStore.class) {
                ShareSessionStore.Record record = ShareSessionStore.load(context);
                // Messages for a user other than the stored session's are ignored.
                if (record == null || !userId.equals(record.userId)) return;
                SharedPreferences ledger = ledger(context, userId);
                // The new read sequence is written only when NotificationIdentity.atMost does not
                // hold for it against the stored value, which defaults to "0".
                if ("im.read".equals(type) && NotificationIdentity.sequence(data.get("lastReadSeq"))) {
                    String sequence = data.get("lastReadSeq"), key = "read:" + conversationId;
                    if (!NotificationIdentity.atMost(sequence, ledger.getString(key, "0")))
                        ledger.edit().putString(key, sequence).commit();
                } else if ("im.recalled".equals(type) && NotificationIdentity.sequence(data.get("messageSeq"))) {
                    // Records when the recall arrived, keyed by conversation and message sequence.
                    ledger.edit().putLong("recall:" + conversationId + ":" + data.get("messageSeq"), System.currentTimeMillis()).commit();
                }
                // 30 days in ms: 30 × 24 × 60 × 60 × 1000 = 2,592,000,000, beyond int range, hence
                // the long literal.
                long cutoff = System.currentTimeMillis() - 30L * 24 * 60 * 60 * 1000;
                SharedPreferences.Editor editor = ledger.edit();
                // Only recall entries holding a Long older than the cutoff are dropped; read
                // entries are kept.
                for (Map.Entry<String, ?> entry : ledger.getAll().entrySet())
                    if (entry.getKey().startsWith("recall:")
                            && entry.getValue() instanceof Long
                            && (long) entry.getValue() < cutoff) editor.remove(entry.getKey());
                editor.apply();

                NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
                if (manager == null) return;
                StatusBarNotification[] live = manager.getActiveNotifications();
                // The session is loaded again after reading active notifications, and nothing is
                // cancelled if it no longer belongs to this user.
                ShareSessionStore.Record current = ShareSessionStore.load(context);
                if (current == null || !userId.equals(current.userId)) return;
                for (StatusBarNotification notification : live) {
                    NotificationIdentity identity = NotificationIdentity.parse(notification.getTag());
                    // Tags that don't parse, or that belong to another user, are left alone.
                    if (identity == null || !userId.equals(identity.userId)) continue;
                    // Cancelled when the stored read sequence covers the message, or when a recall
                    // for it was logged within the last 30 days.
                    if (NotificationIdentity.atMost(identity.messageSeq, ledger.getString("read:" + identity.conversationId, "0")) ||
                            ledger.getLong("recall:" + identity.conversationId + ":" + identity.messageSeq, 0L) >= cutoff)
                        manager.cancel(notification.getTag(), notification.getId());
                }
            }
        } catch (Exception ignored) {}
    }
}
