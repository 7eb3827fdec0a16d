/*
 * Robolectric test of OpitorMessagingService. It builds data-only RemoteMessages, feeds them to
 * onMessageReceived, and checks which delivered notifications are withdrawn. It also checks that
 * the push is then passed on to the page's FirebaseMessaging listener. Notifications are posted
 * and listed through AppPluginTest's helpers.
 */
package com.synedex.adjutant;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.content.Context;

import com.getcapacitor.JSObject;
import com.google.firebase.messaging.RemoteMessage;

import java.util.Map;
import java.util.Set;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MessagingServiceTest {
    private static RemoteMessage push(Map<String, String> data) {
        // The type doubles as the message id, so the listener can tell which push it received.
        return new RemoteMessage.Builder("opitor@fcm.googleapis.com").setMessageId(data.get("type")).setData(data).build();
    }

    @Test
    public void controlMessagesWithdrawCoveredNotificationsThenReachTheFirebasePlugin() throws Exception {
        Page page = Page.launch();
        Context context = page.activity();
        // The listener is registered before any push, and its callback id later receives the
        // forwarded message.
        String listener = page.send("FirebaseMessaging", "addListener", Page.options("eventName", "notificationReceived"));
        page.call("OpitorShareSession", "setSession", ShareTest.session("token-1", "scope-1"));
        for (String tag : new String[] {"opitor-im-v1:u1:c1:4", "opitor-im-v1:u1:c1:6", "opitor-im-v1:u1:c1:7:m7",
                "opitor-im-v1:u2:c1:3"}) AppPluginTest.post(context, tag);

        OpitorMessagingService service = Robolectric.buildService(OpitorMessagingService.class).create().get();
        // Creating the service also creates the "opitor_im_updates_v1" channel.
        assertNotNull(AppPluginTest.notifications(context).getNotificationChannel("opitor_im_updates_v1"));

        service.onMessageReceived(push(Map.of("notificationVersion", "1", "type", "im.read", "userId", "u1",
                "conversationId", "c1", "lastReadSeq", "6")));
        // A read up to seq 6 for u1 in c1 withdraws the c1 tags 4 and 6, and keeps 7:m7 and the u2
        // tag.
        assertEquals(Set.of("opitor-im-v1:u1:c1:7:m7", "opitor-im-v1:u2:c1:3"), AppPluginTest.delivered(context));
        JSObject received = page.reply(listener);
        assertEquals("im.read", received.getJSObject("data").getJSObject("notification").getString("id"));

        // Another user's message, or an unversioned one, changes nothing.
        service.onMessageReceived(push(Map.of("notificationVersion", "1", "type", "im.recalled", "userId", "u2",
                "conversationId", "c1", "messageSeq", "3")));
        // This push lacks notificationVersion, so it is ignored even though it names u1.
        service.onMessageReceived(push(Map.of("type", "im.recalled", "userId", "u1", "conversationId", "c1", "messageSeq", "7")));
        assertEquals(2, AppPluginTest.delivered(context).size());
        // The versioned recall of seq 7 removes the tag that ends in :7:m7, so a recall matches on
        // the sequence even when the tag also carries a message id.
        service.onMessageReceived(push(Map.of("notificationVersion", "1", "type", "im.recalled", "userId", "u1",
                "conversationId", "c1", "messageSeq", "7")));
        assertEquals(Set.of("opitor-im-v1:u2:c1:3"), AppPluginTest.delivered(context));
    }
}
