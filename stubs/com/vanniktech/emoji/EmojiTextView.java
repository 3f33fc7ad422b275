// Stand-in for the Emoji library (com.vanniktech.emoji): a TextView that shows emoji as plain text.
package com.vanniktech.emoji;

import android.content.Context;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatTextView;

public class EmojiTextView extends AppCompatTextView {
    public EmojiTextView(Context context) { super(context); }

    public EmojiTextView(Context context, AttributeSet attrs) { super(context, attrs); }
}
