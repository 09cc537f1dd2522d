package com.branolor.woxiao.stub;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * The school IM server's side of the app's binary protocol (protocol/*.java), for the stand-in
 * StubServer: a 12-byte head (total length, command ID, sequence ID), then the body; big-endian;
 * strings in fixed slots padded with NUL on the right; dates "yyyyMMdd HH:mm:ss" (17 bytes).
 */
final class Wire {
    static final Charset ASCII = StandardCharsets.US_ASCII, UTF8 = StandardCharsets.UTF_8;

    private Wire() {
    }

    /** Appends the body fields in order; done() puts the head in front. */
    static final class Out {
        private final ByteArrayOutputStream b = new ByteArrayOutputStream();
        private final int cmd, seq;

        Out(int cmd, int seq) {
            this.cmd = cmd;
            this.seq = seq;
        }

        Out i8(int v) {
            b.write(v);
            return this;
        }

        Out i32(int v) {
            return raw(ByteBuffer.allocate(4).putInt(v).array());
        }

        Out i64(long v) {
            return raw(ByteBuffer.allocate(8).putLong(v).array());
        }

        Out raw(byte[] x) {
            b.write(x, 0, x.length);
            return this;
        }

        /** s in a slot of n bytes, cut at a whole character when longer. */
        Out fixed(String s, Charset cs, int n) {
            while (s.getBytes(cs).length > n) s = s.substring(0, s.length() - 1);
            byte[] x = s.getBytes(cs);
            return raw(x).raw(new byte[n - x.length]);
        }

        byte[] done() {
            byte[] body = b.toByteArray();
            return ByteBuffer.allocate(12 + body.length).putInt(12 + body.length).putInt(cmd).putInt(seq).put(body).array();
        }
    }

    static int i32(byte[] p, int off) {
        return ByteBuffer.wrap(p).getInt(off);
    }

    static long i64(byte[] p, int off) {
        return ByteBuffer.wrap(p).getLong(off);
    }

    /** The string in p[off, off+n) with its NUL padding removed (as much of it as the packet holds). */
    static String str(byte[] p, int off, int n, Charset cs) {
        return off >= p.length ? "" : new String(p, off, Math.min(n, p.length - off), cs).trim();
    }

    /** The msg_Fmt byte (protocol/MsgFMTdeclare): 0 ASCII, 1 GBK, 2 UNICODE, 3 UTF-8, else ASCII. */
    static Charset charset(int fmt) {
        return fmt == 1 ? Charset.forName("GBK") : fmt == 2 ? StandardCharsets.UTF_16 : fmt == 3 ? UTF8 : ASCII;
    }

    static String now() {
        return new SimpleDateFormat("yyyyMMdd HH:mm:ss").format(new Date());
    }

    /** Login_Resp (2): 75 bytes whatever the status. */
    static byte[] loginResp(int seq, int status, int userID, String key) {
        return new Out(2, seq).i8(status).i32(userID).fixed(key, ASCII, 36).raw(new byte[22]).done();
    }

    /** Connect_Resp (4): 71 bytes; the client keeps the key it carries as its session key. */
    static byte[] connectResp(int seq, int status, String key) {
        return new Out(4, seq).i8(status).fixed(key, ASCII, 36).raw(new byte[22]).done();
    }

    /** A reply of one status byte: Exit_Resp (12), Push_Token_Resp (30). */
    static byte[] status(int cmd, int seq, int status) {
        return new Out(cmd, seq).i8(status).done();
    }

    /** IM_Deliver (15): text, or an image (JPEG bytes) with its imageID. */
    static byte[] deliver(long msgID, int sourceType, int targetType, int from, int to, String text, byte[] image, String imageID) {
        byte[] body = image != null ? image : text.getBytes(UTF8);
        Out o = new Out(15, 0).i64(msgID).i8(sourceType).i8(targetType).i8(image != null ? 1 : 0)
                .i32(from).i32(to).i8(3).i32(body.length).raw(body).fixed(now(), ASCII, 17).raw(new byte[8]);
        return (image != null ? o.fixed(imageID, ASCII, 36) : o).done();
    }

    /** HomeWork (17) for one student. */
    static byte[] homework(long msgID, int teacherID, String school, int sectID, int courseID, String stud, String text, String imageIDs) {
        byte[] msg = text.getBytes(UTF8);
        return ext(new Out(17, 0).i64(msgID).i8(3).i32(teacherID).fixed(school, UTF8, 30).i32(sectID).i8(courseID)
                .fixed(stud, UTF8, 30).i32(msg.length).raw(msg).fixed(now(), ASCII, 17), imageIDs);
    }

    /** Notice (19). */
    static byte[] notice(long msgID, String sender, String text, String imageIDs) {
        byte[] msg = text.getBytes(UTF8);
        return ext(new Out(19, 0).i64(msgID).i8(3).fixed(sender, UTF8, 40).i32(msg.length).raw(msg)
                .fixed(now(), ASCII, 17), imageIDs);
    }

    /** The ext_flag every HomeWork/Notice carries; "10000000" is followed by the "|"-joined image IDs. */
    private static byte[] ext(Out o, String imageIDs) {
        if (imageIDs.isEmpty()) return o.fixed("00000000", ASCII, 8).done();
        byte[] ids = imageIDs.getBytes(ASCII);
        return o.fixed("10000000", ASCII, 8).i32(ids.length).raw(ids).raw(new byte[8]).done();
    }
}
