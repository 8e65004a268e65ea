package com.jalvilix.androidsdk.apiv2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import com.jalvilix.androidsdk.integration.JalvilixConfig;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The rules of the backend POST body that jobs 5 and 15 send. */
@RunWith(RobolectricTestRunner.class)
public class PostPayloadRulesTest {

    // Jobs 5/15: a content id replaces the earlier one on its side of the boundary, and a copy serializes
    @Test
    public void contentIdsReplaceAndCopySerializes() throws Exception {
        JalvilixConfig.init(RuntimeEnvironment.getApplication(), "k", "s", new JSONObject());
        PostPayload post = new PostPayload(RuntimeEnvironment.getApplication());
        post.setContentParam(PostPayload.ContentKey.mcp_event_id, "e1");
        post.toString();
        post.setContentParam(PostPayload.ContentKey.mcp_upid, "u1");
        JSONObject content = new JSONObject(post.toString()).getJSONObject("content");
        assertEquals("u1", content.getString("mcp_upid"));
        assertFalse(content.has("mcp_event_id"));

        PostPayload copy = post.copy();
        copy.setEvent("ev");
        assertEquals("u1", new JSONObject(copy.toString()).getJSONObject("content").getString("mcp_upid"));
    }
}
