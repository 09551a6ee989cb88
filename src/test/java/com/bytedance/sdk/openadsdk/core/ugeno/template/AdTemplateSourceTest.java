/*
 * Checks, under Robolectric, how getTemplate picks a template by mode and what it logs. Modes 2, 7
 * and -1 share one row-layout instance, 3, 5 and 16 share another, 15 gives a video layout, and
 * four of the templates must differ.
 */
package com.bytedance.sdk.openadsdk.core.ugeno.template;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class AdTemplateSourceTest {

    private final AdTemplateSource source = new AdTemplateSource();

    private String template(int mode) {
        return source.getTemplate(null, 1, mode);
    }

    @Test
    public void modePicksLayoutAndLogs() {
        String row = template(2);
        assertTrue(row.contains("flexDirection: \"row\""));
        // assertSame requires the very same instance, not just equal text.
        assertSame(row, template(7));
        assertSame(row, template(-1));
        assertSame(template(3), template(5));
        assertSame(template(3), template(16));
        assertTrue(template(15).contains("video"));
        String[] distinct = {row, template(4), template(3), template(15)};
        for (int i = 0; i < distinct.length; i++) {
            for (int j = i + 1; j < distinct.length; j++) {
                assertNotEquals(distinct[i], distinct[j]);
            }
        }
        // The last "UGenBack" entry comes from template(15) in the array, which is the final
        // getTemplate call, with type 1.
        ShadowLog.LogItem last = ShadowLog.getLogsForTag("UGenBack").get(ShadowLog.getLogsForTag("UGenBack").size() - 1);
        assertEquals("t:1 m:15", last.msg);
    }
}
