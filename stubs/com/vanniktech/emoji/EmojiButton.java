// Stand-in for the Emoji library (com.vanniktech.emoji): a Button that shows emoji as plain text.
package com.vanniktech.emoji;

import android.content.Context;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatButton;

public class EmojiButton extends AppCompatButton {
    public EmojiButton(Context context) { super(context); }

    public EmojiButton(Context context, AttributeSet attrs) { super(context, attrs); }
}
