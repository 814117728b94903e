/*
 * Plain unit tests, run under Robolectric, that fix what the rest of the app relies on from Utils:
 * JSON mapping, phone and integer checks and the relative time labels.
 */
package com.mc.danshen;

import com.mc.danshen.domain.Feed;
import com.mc.danshen.domain.UserInfo;
import com.mc.danshen.utils.Utils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** The rules in Utils that the app rests on. */
@RunWith(RobolectricTestRunner.class)
public class UtilsTest {
    @Test
    public void jsonBecomesDomainObjectsAndNothingBecomesNullOrEmpty() {
        UserInfo u = Utils.readJson2Entity("{\"uid\":7,\"nickname\":\"小明\",\"money\":12}", new UserInfo());
        assertEquals(7, u.getUid());
        assertEquals("小明", u.getNickname());
        assertEquals(12L, u.getMoney());
        List<Feed> feeds = Utils.readJson2EntityList("[{\"fid\":3},{\"fid\":2}]", new Feed());
        assertEquals(2, feeds.get(1).getFid());
        // Empty text and the literal "null" both give null, and an empty list string gives an
        // empty list rather than null.
        assertNull(Utils.readJson2Entity("", new UserInfo()));
        assertNull(Utils.readJson2Entity("null", new UserInfo()));
        assertTrue(Utils.readJson2EntityList("", new Feed()).isEmpty());
    }

    @Test
    public void phoneNumbersAndIntegers() {
        assertTrue(Utils.isMobileNO("13812345678"));
        assertFalse(Utils.isMobileNO("1381234567"));
        assertFalse(Utils.isMobileNO("12812345678"));
        assertTrue(Utils.isInteger("120"));
        assertFalse(Utils.isInteger("12.5"));
        assertFalse(Utils.isInteger(""));
    }

    @Test
    public void timeLabels() {
        // Times are Unix seconds, so now is milliseconds divided by 1000; 10 s back reads 刚刚, 300
        // s reads 5分钟前, 10,800 s reads 3小时前, and 40 days back falls to a date of two two-digit
        // fields.
        int now = (int) (System.currentTimeMillis() / 1000);
        assertEquals("刚刚", Utils.transTime(now - 10));
        assertEquals("5分钟前", Utils.transTime(now - 300));
        assertEquals("3小时前", Utils.transTime(now - 3 * 3600));
        assertTrue(Utils.transTime(now - 40 * 86400).matches("\\d\\d-\\d\\d"));
        assertTrue(Utils.transTimeNormal(now).matches("\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d"));
    }
}
