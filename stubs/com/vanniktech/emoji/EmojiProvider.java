// Stand-in for the Emoji library (com.vanniktech.emoji): the emoji set type that EmojiManager installs.
package com.vanniktech.emoji;

/**
 * It declares no members, while the library's provider supplies the emoji categories.
 */
public interface EmojiProvider {
}
