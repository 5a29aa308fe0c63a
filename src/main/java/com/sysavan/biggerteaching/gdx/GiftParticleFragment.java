package com.sysavan.biggerteaching.gdx;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.badlogic.gdx.backends.android.AndroidFragmentApplication;

/**
 * The fragment of gdx_play_layout that shows the gift particles of the coin celebration.
 */
public class GiftParticleFragment extends AndroidFragmentApplication {
    private GiftParticleEffectView effectView;

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container,
            @Nullable Bundle savedInstanceState) {
        effectView = new GiftParticleEffectView(requireContext().getApplicationContext());
        return initializeForView(effectView);
    }

    /**
     * Plays the gift of file path; type is the kind of gift (0: particles), (x, y) where it shows.
     */
    public void PlayAdd(int type, String path, int x, int y) {
        effectView.addGift(path);
    }
}
