/*
 * Checks under Robolectric that the manifest's application object has run its start-up: it is the
 * runtime application, its buses and preferences exist, its crash handler is the default uncaught
 * handler, and the emoji pages are built. The second test runs getExpressionString on mixed text
 * and expects one image span over the one known token, with the text itself unchanged.
 */
package com.branolor.woxiao;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;

import android.text.SpannableString;
import android.text.style.ImageSpan;

import com.branolor.woxiao.emoji.ChatEmoji;
import com.branolor.woxiao.emoji.FaceConversionUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MyAppTest {

    @Test
    public void manifestApplicationRunsItsStart() {
        MyApp app = MyApp.getInstance();
        assertSame(RuntimeEnvironment.getApplication(), app);
        assertNotNull(app.getUiEventBus());
        assertNotNull(app.getServiceEventBus());
        assertNotNull(app.getHttpEventBus());
        assertNotNull(app.getMySharedPreference());
        assertSame(CrashHandler.getInstance(), Thread.getDefaultUncaughtExceptionHandler());
        // two pages of 20 emoji, each ending with the delete key
        List<List<ChatEmoji>> pages = FaceConversionUtil.getInstace().emojiLists;
        // Only the last page is inspected in detail; index 20 is its 21st entry, the delete key.
        assertEquals(2, pages.size());
        assertEquals(21, pages.get(1).size());
        assertEquals(R.drawable.face_del_icon, pages.get(1).get(20).getId());
        assertEquals("", pages.get(1).get(20).getCharacter());
    }

    @Test
    public void emojiTokensBecomeImagesOtherBracketsStayText() {
        String text = "[微笑]你好[图片][未知]";
        SpannableString s = FaceConversionUtil.getInstace().getExpressionString(MyApp.getInstance(), text);
        assertEquals(text, s.toString());
        ImageSpan[] spans = s.getSpans(0, s.length(), ImageSpan.class);
        assertEquals(1, spans.length);
        // The span covers characters 0 to 4, exactly the four characters of the leading token; the
        // two later bracketed words get no span.
        assertEquals(0, s.getSpanStart(spans[0]));
        assertEquals(4, s.getSpanEnd(spans[0]));
        assertNotNull(spans[0].getDrawable());
    }
}
