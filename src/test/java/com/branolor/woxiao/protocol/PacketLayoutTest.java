/*
 * Checks protocol packet layouts in both directions. Packets the client builds are taken apart at
 * fixed offsets, and server packets are assembled by hand with ByteBuffer, then given to the
 * parsing classes. Each packet starts with a 12-byte head of big-endian ints: total length,
 * command ID and sequence ID, written by packet(). Strings sit in fixed-width fields padded with
 * zero bytes; pad builds them and str reads them back.
 */
package com.branolor.woxiao.protocol;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Arrays;

import org.junit.Test;

/** 协议包布局（见 Login、Login_Resp、IM_Deliver、HomeWork）：客户端组包由测试按布局拆开，服务端包由测试按布局拼出 */
public class PacketLayoutTest {

    /**
     * UTF-8 bytes cut or zero-filled to n bytes; for example, "小明" is 6 bytes followed by 24 zeros
     * in a 30-byte field.
     */
    private static byte[] pad(String s, int n) {
        return Arrays.copyOf(s.getBytes(StandardCharsets.UTF_8), n);
    }

    /**
     * Decodes a fixed-width field and removes its zero padding.
     */
    private static String str(byte[] b, int off, int len) {
        return new String(b, off, len, StandardCharsets.UTF_8).replace("\0", "");
    }

    /**
     * Leaves the position at 12, right after the head, so callers chain body fields onto it.
     */
    private static ByteBuffer packet(int length, int command, int seq) {
        return ByteBuffer.allocate(length).putInt(length).putInt(command).putInt(seq);
    }

    @Test
    public void login_bytesFollowTheLayout() throws Exception {
        String ext = "{\"型号\":\"X\"}";
        int e = ext.getBytes(StandardCharsets.UTF_8).length;
        byte[] b = new Login("13800000001", "secret", "9", 7, 0, ext).getBytes();
        ByteBuffer in = ByteBuffer.wrap(b);

        // 64 fixed bytes plus the extension: 12 head + 16 mobile + 16 MD5 + 1 + 10 + 4 + 1 + 4
        // extension length = 64.
        assertEquals(64 + e, b.length);
        assertEquals(64 + e, in.getInt(0));
        assertEquals(1, in.getInt(4));
        assertEquals("13800000001", str(b, 12, 16));
        byte[] md5 = MessageDigest.getInstance("MD5").digest("secret".getBytes(StandardCharsets.UTF_8));
        // The password travels as its raw 16-byte MD5 digest.
        assertArrayEquals(md5, Arrays.copyOfRange(b, 28, 44));
        assertEquals(1, b[44]);
        // The third constructor argument is right-aligned in a 10-byte field, with zeros in front.
        assertArrayEquals(new byte[]{0, 0, 0, 0, 0, 0, 0, 0, 0, '9'}, Arrays.copyOfRange(b, 45, 55));
        assertEquals(7, in.getInt(55));
        assertEquals(0, b[59]);
        assertEquals(e, in.getInt(60));
        assertEquals(ext, str(b, 64, e));
    }

    @Test
    public void messageReaded_lengthIsItsFields() {
        byte[] b = new Message_Readed(77L, 2, 4).getBytes();
        ByteBuffer in = ByteBuffer.wrap(b);
        // 12-byte head + 8-byte message ID + 1 byte = 21; the command is 68.
        assertEquals(21, b.length);
        assertEquals(21, in.getInt(0));
        assertEquals(68, in.getInt(4));
        assertEquals(77L, in.getLong(12));
        assertEquals(2, b[20]);
    }

    @Test
    public void loginResp_parsed() {
        String key = "0123456789abcdef0123456789abcdef0123";
        // The 36 ASCII key bytes are followed by zeros up to the 75-byte length, and the parsed
        // key must still be exactly those 36 characters.
        byte[] b = packet(75, 2, 9).put((byte) 0).putInt(4711).put(key.getBytes(StandardCharsets.US_ASCII)).array();
        Login_Resp r = new Login_Resp(b);
        assertEquals(0, r.getStatus());
        assertEquals(4711, r.getUserID());
        assertEquals(key, r.getSession_Key());
        assertEquals(9, r.getSequenceID());
    }

    private static byte[] deliver(int sendType, byte[] body, String imageID) {
        // 61 fixed bytes: 12 head + 8 ID + 3 single bytes + 4 + 4 + 1 + 4 body length + 17 date +
        // 8 = 61, then the body, then 36 more bytes when an image ID is given.
        int len = 61 + body.length + (imageID == null ? 0 : 36);
        ByteBuffer bb = packet(len, 15, 3).putLong(123456789012L).put((byte) 1).put((byte) 0).put((byte) sendType)
                .putInt(501).putInt(42).put((byte) 3).putInt(body.length).put(body)
                .put("20240105 08:30:15".getBytes(StandardCharsets.US_ASCII)).put(new byte[8]);
        if (imageID != null) bb.put(pad(imageID, 36));
        return bb.array();
    }

    @Test
    public void imDeliver_textAndImageParsed() {
        byte[] b = deliver(0, "你好[微笑]".getBytes(StandardCharsets.UTF_8), null);
        IM_Deliver d = new IM_Deliver(b);
        assertEquals(123456789012L, d.getMsg_ID());
        // The ID's raw bytes are kept exactly as on the wire, offsets 12 to 19.
        assertArrayEquals(Arrays.copyOfRange(b, 12, 20), d.getMsgIDBytes());
        assertEquals(1, d.getSourceType());
        assertEquals(0, d.getMsg_SendType());
        assertEquals(501, d.getFrom_UserID());
        assertEquals(42, d.getTarget_UserID());
        assertEquals("你好[微笑]", d.getMsg());
        assertEquals("20240105 08:30:15", d.getsDate());

        byte[] image = {1, 2, 3, 4, 5};
        // Send type 1 makes the body the image bytes and adds the image ID field.
        d = new IM_Deliver(deliver(1, image, "img-0001"));
        assertArrayEquals(image, d.getImageMSG());
        assertEquals("img-0001", d.getImageID());
        assertEquals("20240105 08:30:15", d.getsDate());
    }

    @Test
    public void homeWork_parsedWithImageIDs() {
        byte[] msg = "背诵第三课".getBytes(StandardCharsets.UTF_8);
        byte[] ids = "a1|b2".getBytes(StandardCharsets.US_ASCII);
        // 123 fixed bytes: 12 head + 8 + 1 + 4 + 30 school + 4 + 1 + 30 name + 4 message length +
        // 17 date + 8-byte field + 4 ID-list length = 123, then the message, the ID list and 8
        // trailing bytes.
        int len = 123 + msg.length + ids.length + 8;
        byte[] b = packet(len, 17, 5).putLong(77L).put((byte) 3).putInt(900).put(pad("实验小学", 30)).putInt(2)
                .put((byte) 6).put(pad("小明", 30)).putInt(msg.length).put(msg)
                .put("20240105 08:30:15".getBytes(StandardCharsets.US_ASCII)).put("10000000".getBytes(StandardCharsets.US_ASCII))
                .putInt(ids.length).put(ids).put(new byte[8]).array();
        HomeWork h = new HomeWork(b);
        assertEquals(77L, h.getMsg_ID());
        assertEquals(5, h.getSequenceID());
        assertEquals(900, h.getSend_UserID());
        // Fixed-width name fields may keep padding, hence trim.
        assertEquals("实验小学", h.getSchoolName().trim());
        assertEquals(2, h.getSectID());
        assertEquals(6, h.getCourseID());
        assertEquals("小明", h.getStudName().trim());
        assertEquals("背诵第三课", h.getMSG());
        assertEquals("20240105 08:30:15", h.getsDate());
        assertEquals("a1|b2", h.getImageIDs());
    }
}
