/*
 * Immutable pair of a drawable resource id and its emoji text, made per table row by
 * FaceConversionUtil, plus the delete key.
 */
package com.branolor.woxiao.emoji;

/**
 * 表情对象
 */
public class ChatEmoji {
    /** 表情图片的资源 id */
    private int id;
    /** 表情文字，如 [微笑]；删除键为空 */
    private String character;

    public ChatEmoji(int id, String character) {
        this.id = id;
        this.character = character;
    }

    public int getId() {
        return id;
    }

    public String getCharacter() {
        return character;
    }
}
