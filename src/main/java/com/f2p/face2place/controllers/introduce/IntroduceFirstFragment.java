/*
 * Builds the first introduction page from the shared fragment_introduce layout: it sets the
 * caption, shows first_image, which the other pages hide, and gives second_image the
 * introduce_image_1 background.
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

public class IntroduceFirstFragment extends Fragment {
    private View view;
    TextView text;
    ImageView first_image, second_image;

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        // Inflated with no parent and returned unattached as the page view.
        view = inflater.inflate(R.layout.fragment_introduce, null);

        text = view.findViewById(R.id.text);
        text.setText("Отмечайся в любимых заведениях");

        first_image = view.findViewById(R.id.first_image);
        // Visibility is set explicitly on every page because all four fragments share this layout,
        // and only this page shows the image.
        first_image.setVisibility(View.VISIBLE);

        second_image = view.findViewById(R.id.second_image);
        second_image.setBackgroundResource(R.drawable.introduce_image_1);

        return view;
    }
}
