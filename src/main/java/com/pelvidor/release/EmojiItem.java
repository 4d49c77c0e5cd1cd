package com.pelvidor.release;

/**
 * One emoji of the game's list; the native side makes each with its code.
 */
public class EmojiItem {
    public long emojiCode;

    public EmojiItem(long emojiCode) {
        this.emojiCode = emojiCode;
    }
}
