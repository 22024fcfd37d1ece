/*
 * Checks the HTTP request the app posts to the messaging endpoint when a chat message is sent or
 * marked as priority. sent() takes the next request the mock server recorded, waiting up to ten
 * seconds. It checks the path and the authorization header before returning the parsed JSON body.
 */
package com.app.papplite;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.app.papplite.Activity.ActivityChat;
import com.app.papplite.Model.Profile;

import org.json.JSONObject;
import org.junit.Test;

import java.util.concurrent.TimeUnit;

import okhttp3.mockwebserver.RecordedRequest;

/** Sending in ActivityChat, and adding priority, push to the other member through FCM. */
public class PushOutTest extends AppTest {

    private JSONObject sent(String key) throws Exception {
        RecordedRequest r = fcm.takeRequest(10, TimeUnit.SECONDS);
        // The path is passed as the assertion message, so a wrong endpoint shows up in the
        // failure.
        assertTrue(r.getPath(), r.getPath().endsWith("/send"));
        assertEquals(key, r.getHeader("Authorization"));
        return new JSONObject(r.getBody().readUtf8());
    }

    @Test
    public void sendAndPriorityPostToFcm() throws Exception {
        Profile me = signIn(user("Ann")), them = user("Bob");
        ActivityChat chat = ChatTest.open(me, them);
        ChatTest.send(chat, "hi");
        // The key from resources is the expected authorization value; the body must target only
        // the other member's device token.
        JSONObject body = sent(app.getString(R.string.fbp_id));
        assertEquals("[\"" + them.getFcmDeviceToken() + "\"]", body.getJSONArray("registration_ids").toString());
        assertEquals("Ann", body.getJSONObject("notification").getString("title"));
        assertEquals("Ann : hi", body.getJSONObject("notification").getString("body"));

        // Marking message 0 as priority sends a second push with its own body text.
        ChatTest.option(chat, 0, R.id.tv_priority);
        assertEquals("Ann add priority to  : hi", sent(app.getString(R.string.fbp_id)).getJSONObject("notification").getString("body"));
    }
}
