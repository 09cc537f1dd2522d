/*
 * Checks that DateUtils turns the wire date 20240105 08:30:15 into dashed text and into epoch
 * millis, and that text already in dashed form parses to the same instant.
 */
package com.branolor.woxiao.util;

import static org.junit.Assert.assertEquals;

import java.text.SimpleDateFormat;

import org.junit.Test;

/** 协议中的日期为 17 字节 yyyyMMdd HH:mm:ss，入库前转成 yyyy-MM-dd HH:mm:ss 与毫秒 */
public class DateUtilsTest {

    @Test
    public void wireDate_toTextAndMillis() throws Exception {
        String fmt = "yyyy-MM-dd HH:mm:ss";
        // The reference instant is parsed in the JVM default time zone.
        long millis = new SimpleDateFormat(fmt).parse("2024-01-05 08:30:15").getTime();

        assertEquals("2024-01-05 08:30:15", DateUtils.getDateToString("20240105 08:30:15", fmt));
        assertEquals(millis, DateUtils.getStringToDate("20240105 08:30:15", fmt).getTime());
        // 已是带 - 的文本（如库中的 SDate）原样解析
        assertEquals(millis, DateUtils.getStringToDate("2024-01-05 08:30:15", fmt).getTime());
    }
}
