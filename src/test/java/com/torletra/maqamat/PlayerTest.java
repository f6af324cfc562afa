/*
 * Checks that MaqamatPlayer's show starts PlayerService and posts the media notification with id
 * 7301, and that hide, or the notification's close button, stops it. The buttons are fired as
 * their PendingIntents, and the "next" press must reach the page as an "action" event.
 */
package com.torletra.maqamat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;

import org.junit.Test;

/** MaqamatPlayer: the media notification and its session. */
public class PlayerTest extends AppTest {

    @Test
    public void showPostsTheMediaNotificationWhoseButtonsReachThePage() throws Exception {
        launch();
        call("MaqamatPlayer", "addListener", "{\"eventName\":\"action\"}");
        call("MaqamatPlayer", "show", "{\"title\":\"سورة الكهف\",\"artist\":\"المنشاوي\",\"art\":\"salawat\"}");
        String service = PlayerService.class.getName();
        assertTrue(app.running.containsKey(service));
        Notification n = note(7301);
        assertEquals("سورة الكهف", title(n));
        // The buttons are read by index: 2 is "next" and 3 closes, so reordering the
        // notification's actions breaks these indices.
        assertEquals("التالي", n.actions[2].title);
        n.actions[2].actionIntent.send();
        app.settle();
        String event = shadowOf(app.main.get().getBridge().getWebView()).getLastEvaluatedJavascript();
        assertTrue(event, event.contains("{\"action\":\"next\"}"));
        n.actions[3].actionIntent.send(); // close
        app.settle();
        // Closing must stop the service, yet a later show must start it again, so close leaves
        // nothing behind that blocks the next playback.
        assertFalse(app.running.containsKey(service));
        call("MaqamatPlayer", "show", "{\"title\":\"سورة يس\"}");
        assertTrue(app.running.containsKey(service));
        call("MaqamatPlayer", "hide", "{}");
        assertFalse(app.running.containsKey(service));
    }
}
