/*
 * Turns the assets emoji table into a text-to-drawable map and into pages of ChatEmoji ending with
 * a delete key, then uses the map to replace bracketed text in strings with image spans.
 * getFileText must run before the other methods; until then the map and pages are empty, so
 * getExpressionString leaves every string as plain text. Every caller shares the state through the
 * getInstace singleton, and each load swaps both collections in whole.
 */
package com.branolor.woxiao.emoji;

import android.content.Context;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ImageSpan;

import com.branolor.woxiao.R;
import com.branolor.woxiao.util.LogUtil;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * 表情转换工具。表情表在 assets/emoji 中，每行 “图片名,[表情文字]”，图片在 res/drawable 中。
 * getFileText 在 Application.onCreate 中读入一次。
 */
public class FaceConversionUtil {
    private static final String TAG = "FaceConversionUtil";
    /** 每页表情个数（7 列 3 行，最后一格为删除键） */
    private static final int PAGE_SIZE = 20;
    /**
     * Matches one bracketed run with no brackets inside; in "hi[a][b]" it finds "[a]" then "[b]",
     * and in "[[a]" only "[a]".
     */
    private static final Pattern FACE_PATTERN = Pattern.compile("\\[[^\\[\\]]+\\]");

    private static FaceConversionUtil mFaceConversionUtil;

    /** 表情文字 → 图片资源 id */
    private HashMap<String, Integer> emojiMap = new HashMap<String, Integer>();
    /** 分页的表情，每页末尾是删除键 */
    public List<List<ChatEmoji>> emojiLists = new ArrayList<List<ChatEmoji>>();

    /**
     * Lazy singleton under the class lock; the instance and its map live for the whole process.
     */
    public static synchronized FaceConversionUtil getInstace() {
        if (mFaceConversionUtil == null) {
            mFaceConversionUtil = new FaceConversionUtil();
        }
        return mFaceConversionUtil;
    }

    /**
     * 把文字中的表情文字换成表情图片；不在表中的 [..]（如 [图片]）保持文字
     */
    public SpannableString getExpressionString(Context context, String str) {
        // Null input yields an empty SpannableString instead of throwing.
        SpannableString spannableString = new SpannableString(str == null ? "" : str);
        Matcher matcher = FACE_PATTERN.matcher(spannableString);
        while (matcher.find()) {
            Integer resId = emojiMap.get(matcher.group());
            if (resId != null) {
                // The span covers the whole bracket text, which stays in the string underneath the
                // image, so copying the text yields "[..]" again.
                spannableString.setSpan(new ImageSpan(context, resId), matcher.start(), matcher.end(),
                        Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
        }
        return spannableString;
    }

    /**
     * 一个表情：文字为表情文字，显示为表情图片
     */
    public SpannableString addFace(Context context, int imgId, String spannableString) {
        SpannableString ss = new SpannableString(spannableString);
        // The span runs over the whole string; for an empty string it covers 0 to 0 and draws
        // nothing.
        ss.setSpan(new ImageSpan(context, imgId), 0, spannableString.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        return ss;
    }

    /**
     * 读入表情表并分页
     */
    public void getFileText(Context context) {
        // Results go into new local collections and replace the fields only at the end, so a
        // second call starts afresh instead of adding duplicate pages.
        HashMap<String, Integer> map = new HashMap<String, Integer>();
        List<List<ChatEmoji>> lists = new ArrayList<List<ChatEmoji>>();
        List<ChatEmoji> page = null;
        try {
            BufferedReader reader = new BufferedReader(new InputStreamReader(context.getAssets().open("emoji"), "UTF-8"));
            String line;
            while ((line = reader.readLine()) != null) {
                // A row must split into exactly two parts; rows with an extra comma or an empty
                // second part (such as "name,") are skipped.
                String[] text = line.trim().split(",");
                if (text.length != 2) {
                    continue;
                }
                // getIdentifier returns 0 when no drawable has that name, and the row is still
                // added with id 0.
                int resId = context.getResources().getIdentifier(text[0], "drawable", context.getPackageName());
                // If the same text appears twice, the later row's id wins in the map, but both
                // rows still get a place on the pages.
                map.put(text[1], resId);
                // Opens a new page on the first row and after every 20; 45 rows give pages of 20,
                // 20 and 5.
                if (page == null || page.size() == PAGE_SIZE) {
                    page = new ArrayList<ChatEmoji>();
                    lists.add(page);
                }
                page.add(new ChatEmoji(resId, text[1]));
            }
            reader.close();
        } catch (IOException e) {
            // Rows read before the failure are kept and still paged.
            LogUtil.e(TAG, "read emoji table failed: " + e.getMessage());
        }
        // The delete key is added after paging, so pages reach 21 cells and a short last page of 5
        // grows to 6.
        for (List<ChatEmoji> p : lists) {
            p.add(new ChatEmoji(R.drawable.face_del_icon, ""));
        }
        emojiMap = map;
        emojiLists = lists;
    }
}
