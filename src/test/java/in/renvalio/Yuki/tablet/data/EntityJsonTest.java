package in.renvalio.Yuki.tablet.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import in.renvalio.Yuki.tablet.data.deserializer.DeserializerUtils;

import org.junit.Test;

public class EntityJsonTest {

    @Test
    public void readsAnActivityFeedWithItsNestedComment() throws Exception {
        String json = "[{\"_id\":\"a1\",\"type\":10001,\"postedTime\":5,"
                + "\"ownerObject\":{\"_id\":\"u1\",\"nickname\":\"Kei\",\"avatar\":{\"url\":\"http://h/u.png\",\"width\":96,\"height\":96}},"
                + "\"relatedObject\":{\"_id\":\"c1\",\"content\":\"#tag# nice\",\"insertedTime\":1400000000,"
                + "\"replyCount\":2,\"voteCount\":3,\"voted\":true,\"extra\":1,"
                + "\"user\":{\"_id\":\"u1\",\"nickname\":\"Kei\",\"following\":true,\"followerCount\":7},"
                + "\"ep\":{\"_id\":\"e1\",\"number\":4,\"animeId\":\"an1\",\"animeName\":\"Show\",\"animeCategoryNames\":[\"SF\"]}}}]";
        Activity[] activities = DeserializerUtils.DEFAULT_OBJECT_MAPPER.readValue(json, Activity[].class);

        User owner = (User) activities[0].getOwnerObject();
        assertEquals("Kei", owner.getNickname());
        assertEquals(96, owner.getAvatar().getWidth());
        EpComment comment = (EpComment) activities[0].getRelatedObject();
        assertEquals("c1", comment.get_id());
        assertEquals(1400000000L, comment.getInsertedTime());
        assertEquals(3, comment.getVoteCount());
        assertTrue(comment.isVoted());
        assertTrue(comment.getUser().isFollowing());
        assertEquals(7, comment.getUser().getFollowerCount());
        assertEquals("e1", comment.getEp().getId());
        assertEquals(4, comment.getEp().getNumber());
        assertEquals("Show", comment.getEp().getAnimeName());
        // Replies typed Entity (counters, push logs) are read too.
        assertNotNull(DeserializerUtils.DEFAULT_OBJECT_MAPPER.readValue("{\"ok\":true}", Entity.class));
    }

    @Test
    public void imageUrlAsksForTheDrawnSize() {
        Image image = new Image();
        assertNull(image.getUrl(100, 80));
        image.setUrl("http://h/a.png");
        assertEquals("http://h/a.png?imageView/1/w/100/h/80", image.getUrl(100, 80));
        assertEquals("http://h/a.png", image.getUrl(-1, 80));
        image.setUrl("http://h/a.png?v=2");
        assertEquals("http://h/a.png?v=2&imageView/1/w/100/h/80", image.getUrl(100, 80));
    }
}
