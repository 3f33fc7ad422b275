// Stand-in for the Emoji library (com.vanniktech.emoji): the system font draws emoji, so installing a provider changes nothing.
package com.vanniktech.emoji;

public final class EmojiManager {
    private EmojiManager() { }

    public static void install(EmojiProvider provider) { }
}
