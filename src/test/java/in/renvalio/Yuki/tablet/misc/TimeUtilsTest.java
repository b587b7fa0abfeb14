/*
 * Checks TimeUtils.format on Unix-second timestamps counted back from now, expecting each unit to
 * be the whole quotient, so 5400 seconds gives one hour, not two.
 */
package in.renvalio.Yuki.tablet.misc;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class TimeUtilsTest {
    /**
     * Now in Unix seconds minus the given amount; a negative amount gives a time in the future.
     */
    private static long ago(long seconds) {
        return System.currentTimeMillis() / 1000 - seconds;
    }

    @Test
    public void formatsEachUnitByIntegerDivision() {
        assertEquals("刚刚", TimeUtils.format(ago(30)));
        // A time ten minutes ahead reads the same as the 30-second case.
        assertEquals("刚刚", TimeUtils.format(ago(-600)));
        assertEquals("5分钟前", TimeUtils.format(ago(5 * 60 + 10)));
        assertEquals("1小时前", TimeUtils.format(ago(5400)));
        assertEquals("2天前", TimeUtils.format(ago(2 * 86400 + 60)));
        assertEquals("1月前", TimeUtils.format(ago(40L * 86400)));
        assertEquals("2年前", TimeUtils.format(ago(800L * 86400)));
    }
}
