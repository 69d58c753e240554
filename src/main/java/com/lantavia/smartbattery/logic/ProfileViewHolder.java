/*
 * Holds the child views of one inflated profile row; stored as the row view's tag so getView and
 * selectProfile reach them without new findViewById lookups.
 */
package com.lantavia.smartbattery.logic;

import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

class ProfileViewHolder {
    TextView estimationView;
    View detailsContainer;
    View detailsView;
    ImageButton detailsImage;
    TextView nameView;
    LinearLayout timeContainer;
    LinearLayout rowContainer;
    ImageButton lockButton;
    Button smartDetailsButton;

    ProfileViewHolder() {
    }
}
