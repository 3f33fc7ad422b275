/*
 * Builds the third introduction page from the shared fragment_introduce layout: it sets a two-line
 * caption, hides first_image and gives second_image the introduce_image_3 background.
 */
package com.f2p.face2place.controllers.introduce;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.f2p.face2place.R;

public class IntroduceThirdFragment extends Fragment {
    private View view;
    TextView text;
    ImageView first_image, second_image;

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.fragment_introduce, null);

        text = view.findViewById(R.id.text);
        // The embedded newline splits the caption into exactly two lines.
        text.setText(
                "Знакомься с новыми людьми\n" +
                        "и наблюдай за жизнью города"
        );

        first_image = view.findViewById(R.id.first_image);
        // GONE rather than INVISIBLE, so the hidden image takes no space; only the first page
        // shows it.
        first_image.setVisibility(View.GONE);

        second_image = view.findViewById(R.id.second_image);
        second_image.setBackgroundResource(R.drawable.introduce_image_3);

        return view;
    }
}
