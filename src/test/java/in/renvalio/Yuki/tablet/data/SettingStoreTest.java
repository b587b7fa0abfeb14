package in.renvalio.Yuki.tablet.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import in.renvalio.Yuki.tablet.AppRun;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SettingStoreTest {
    @After
    public void reset() {
        AppRun.reset();
    }

    private static void cache(String key, Object data) {
        CachedData cachedData = new CachedData();
        cachedData.setData(data);
        cachedData.setUpdatedAt(System.currentTimeMillis());
        cachedData.save(DataMgr.getInstance(), key);
    }

    private static User user(String id, String token) {
        User user = new User();
        user.set_id(id);
        user.setToken(token);
        user.setAvatar(new Image());
        user.getAvatar().setUrl("http://127.0.0.1/a.png");
        return user;
    }

    @Test
    public void keepsSettingsAndTheCurrentUserThroughTheProvider() {
        String card = RuntimeEnvironment.getApplication().getFilesDir() + "/card/";
        cache(DataMgr.CACHE_KEY_DOWNLOAD_PATH, card);
        assertEquals(card, DataReader.getInstance().getDownloadRoot());

        // Login inserts the row, a second login updates it, logout stores an empty record.
        assertNull(DataReader.getInstance().getCurrentUser());
        cache("User", user("u1", "t1"));
        cache("User", user("u2", "t2"));
        User current = DataReader.getInstance().getCurrentUser();
        assertEquals("u2", current.get_id());
        assertEquals("t2", current.getToken());
        assertEquals("http://127.0.0.1/a.png", current.getAvatar().getUrl());
        cache("User", null);
        assertNull(DataReader.getInstance().getCurrentUser());
    }
}
