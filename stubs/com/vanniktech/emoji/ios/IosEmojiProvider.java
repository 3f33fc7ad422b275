// Stand-in for the Emoji library (com.vanniktech.emoji): the iOS emoji set; the stand-in keeps the system emoji font.
package com.vanniktech.emoji.ios;

import com.vanniktech.emoji.EmojiProvider;

public class IosEmojiProvider implements EmojiProvider {
}
