package com.brivanix.game.base;

import android.support.v4.app.Fragment;
import android.view.View;

/**
 * Base of the main screen's pages. Subclasses give onCreateView and may handle clicks in onClick.
 */
public class BaseFragment extends Fragment implements View.OnClickListener {

    @Override
    public void onClick(View v) {
    }
}
