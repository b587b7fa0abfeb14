/*
 * Checks that a setting saved with a null value reads back as the caller's default through both
 * the int and the long getter, while the stored row itself keeps a null int value; AppRun.server()
 * runs once before the class and AppRun.reset() after each test.
 */
package in.renvalio.Yuki.tablet.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import in.renvalio.Yuki.tablet.AppRun;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Rows of the settings table read back through DataMgr. */
@RunWith(RobolectricTestRunner.class)
public class DataMgrTest {

    @BeforeClass
    public static void server() {
        AppRun.server();
    }

    @After
    public void reset() {
        AppRun.reset();
    }

    @Test
    public void aRowWithoutAValueReadsAsTheDefault() {
        DataMgr.getInstance().updateSetting(new Setting("Count", null));
        assertEquals(7, DataMgr.getInstance().getSettingIntValueWithDefault("Count", 7));
        assertEquals(7L, DataMgr.getInstance().getSettingLongValueWithDefault("Count", 7L));
        assertNull(DataMgr.getInstance().getSetting("Count").getIntValue());
    }
}
