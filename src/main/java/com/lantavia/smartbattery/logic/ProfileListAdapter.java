/*
 * Backs a list of profile rows, each showing a display name, a days/hours/minutes estimate from
 * BatteryEstimator for the stored battery level, a lock icon and a radio image. The selected
 * profile is the one whose KeyedStore is marked closed: selectProfile moves that mark, restyles
 * the visible rows and notifies the context, while getView rebuilds each row's look from the mark
 * on every bind. A row's estimate turns the battery_29 color when compare(currentEstimate,
 * rowEstimate) returns 1, else battery_100. The context must be an Activity that implements
 * ProfileCallbacks.
 */
package com.lantavia.smartbattery.logic;

import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lantavia.smartbattery.R;

import settings.KeyedStore;
import settings.PreferenceStore;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class ProfileListAdapter extends ArrayAdapter {
    private int layoutId;
    Context context;
    Estimation currentEstimate;
    String selectedName;
    /**
     * Replaced in the constructor; every row estimate goes through this instance.
     */
    private BatteryEstimator estimator = null;
    /**
     * Overwritten in the constructor by the "battery.level" preference, so 75 only applies before
     * that read.
     */
    private int batteryLevel = 75;

    boolean lowDensity = false;
    /**
     * The adapter's own list holding the same elements as the list passed in; getCount and every
     * position lookup use it.
     */
    ArrayList profiles;

    public ProfileListAdapter(Context context, int layoutId, List profiles, String profileName) {
        super(context, layoutId, profiles);
        this.layoutId = layoutId;
        this.context = context;
        DisplayMetrics metrics = this.context.getResources().getDisplayMetrics();
        if (metrics.densityDpi == DisplayMetrics.DENSITY_LOW) {
            this.lowDensity = true;
        }
        this.estimator = new BatteryEstimator();
        this.batteryLevel = new PreferenceStore(context).getInt("battery.level");
        // The starting reference estimate that getView colors rows against, until selectProfile
        // replaces it.
        this.currentEstimate = ProfileBatteryHelper.loadProfile(this.context, this.batteryLevel);
        this.profiles = new ArrayList();
        Iterator it = profiles.iterator();
        while (it.hasNext()) {
            this.profiles.add(it.next());
        }
        // Stays empty until a row is clicked, selected, or a closed profile is bound in getView.
        this.selectedName = "";
    }

    @Override
    public int getCount() {
        return this.profiles.size();
    }

    // Marks the row at the given position as selected and recolors the estimations of all visible rows.
    void selectProfile(ViewGroup parent, ProfileViewHolder holder, int position) {
        // Computed once for the chosen row and compared with each visible row's estimate below.
        Estimation selectedEstimation = estimateAt(position);
        for (int i = 0; i < parent.getChildCount(); i++) {
            ProfileViewHolder tholder = (ProfileViewHolder) parent.getChildAt(i).getTag();
            applyRowStyle(tholder, R.color.profile_list_unselected, R.drawable.radio_off);
            // Child i of the parent shows adapter position firstVisible + i, e.g. with the first
            // visible position at 3, child 2 is profile 5; the parent must be an AdapterView for
            // this cast.
            Estimation csEstimation = estimateAt(((AdapterView) parent).getFirstVisiblePosition() + i);
            if (this.estimator.compare(selectedEstimation, csEstimation) == 1) {
                tholder.estimationView.setTextColor(this.context.getResources().getColor(R.color.mainView_battery_29));
            } else {
                tholder.estimationView.setTextColor(this.context.getResources().getColor(R.color.mainView_battery_100));
            }
        }
        // Clears the mark on every profile, visible or not, so after the mark is set again below
        // exactly one profile stays closed.
        for (int i = 0; i < getCount(); i++) {
            ((KeyedStore) this.profiles.get(i)).setClosed(false);
        }
        // Applied after the loop so the chosen row's selected style overrides the unselected style
        // the loop gave it.
        applyRowStyle(holder, R.color.profile_list_selected, R.drawable.radio_on);
        holder.estimationView.setTextColor(this.context.getResources().getColor(R.color.profile_list_unselected));
        this.selectedName = ((KeyedStore) this.profiles.get(position)).getLabel().toString();
        // Later getView binds color rows against the newly chosen estimate.
        this.currentEstimate = selectedEstimation;
        ((KeyedStore) this.profiles.get(position)).setClosed(true);
        ((ProfileCallbacks) this.context).onProfileSelected(this.selectedName);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ProfileViewHolder holder;
        View view = convertView;
        // A fresh view gets a new holder stored as its tag; a recycled view reuses the holder
        // already in its tag.
        if (view == null) {
            view = ((Activity) this.context).getLayoutInflater().inflate(this.layoutId, parent, false);
            holder = new ProfileViewHolder();
            holder.nameView = (TextView) view.findViewById(R.id.id_bsMain_lst_profileName);
            holder.estimationView = (TextView) view.findViewById(R.id.id_bsMain_EstimationDays);
            holder.timeContainer = (LinearLayout) view.findViewById(R.id.id_bsMain_ContainerRemainingTime);
            holder.detailsView = view.findViewById(R.id.id_bsMain_lst_ButtonDetailsProfile);
            holder.detailsContainer = view.findViewById(R.id.id_profileListRow_details_Container);
            // Looks up the same id as detailsView, so both fields point at one view.
            holder.detailsImage = (ImageButton) view.findViewById(R.id.id_bsMain_lst_ButtonDetailsProfile);
            holder.lockButton = (ImageButton) view.findViewById(R.id.id_bsMain_list_lock);
            holder.smartDetailsButton = (Button) view.findViewById(R.id.id_bsMain_SmartDetails);
            holder.rowContainer = (LinearLayout) view;
            view.setTag(holder);
        } else {
            holder = (ProfileViewHolder) view.getTag();
        }
        KeyedStore profile = (KeyedStore) this.profiles.get(position);
        holder.nameView.setText(ProfileBatteryHelper.getProfileDisplayName(this.context, profile.getLabel()));
        setEllipsizeEnd(holder.nameView);
        // Reset first because a recycled view may still carry another row's selected look.
        applyRowStyle(holder, R.color.profile_list_unselected, R.drawable.radio_off);
        Estimation est = this.estimator.estimate(this.batteryLevel, profile);
        // Text is days, hours and minutes, each followed by its unit string and separated by
        // spaces.
        holder.estimationView.setText(String.valueOf(est.getDays()) + this.context.getString(R.string.str_mainView_EstimationDays) + " " + String.valueOf(est.getHours()) + this.context.getString(R.string.str_mainView_EstimationHours) + " " + String.valueOf(est.getMinutes()) + this.context.getString(R.string.str_mainView_EstimationMinutes));
        holder.timeContainer.setVisibility(View.VISIBLE);
        holder.estimationView.setTextColor(this.context.getResources().getColor(R.color.mainView_battery_100));
        // A closed profile is drawn as selected and also becomes the selected name during the
        // bind.
        if (profile.isClosed()) {
            applyRowStyle(holder, R.color.profile_list_selected, R.drawable.radio_on);
            this.selectedName = profile.getLabel();
            holder.estimationView.setTextColor(this.context.getResources().getColor(R.color.profile_list_unselected));
        } else {
            Estimation e = this.estimator.estimate(this.batteryLevel, profile);
            if (this.estimator.compare(this.currentEstimate, e) == 1) {
                holder.estimationView.setTextColor(this.context.getResources().getColor(R.color.mainView_battery_29));
            } else {
                holder.estimationView.setTextColor(this.context.getResources().getColor(R.color.mainView_battery_100));
            }
        }
        // INVISIBLE rather than GONE keeps the button's space, so unlocked and locked rows keep
        // the same layout.
        if (!profile.isLocked()) {
            holder.lockButton.setVisibility(View.INVISIBLE);
        } else {
            holder.lockButton.setVisibility(View.VISIBLE);
        }
        // Listeners are created again at every bind so they capture this row's current position
        // and holder.
        holder.lockButton.setOnClickListener(new LockClickListener(this));
        holder.detailsContainer.setOnClickListener(new RowClickListener(this, parent, holder, position));
        holder.detailsView.setOnClickListener(new DetailsClickListener(this, parent, holder, position));
        view.setOnClickListener(new NameClickListener(this, position));
        view.setOnTouchListener(new RowTouchListener(this, holder));
        return view;
    }

    public void setEllipsizeEnd(TextView nameView) {
        nameView.setEllipsize(TextUtils.TruncateAt.END);
    }

    /**
     * Sets the name's text color and swaps the radio image shown on the details button.
     */
    public void applyRowStyle(ProfileViewHolder row, int color, int resource) {
        row.nameView.setTextColor(this.context.getResources().getColor(color));
        row.detailsImage.setImageResource(resource);
    }

    private Estimation estimateAt(int pos) {
        return this.estimator.estimate(this.batteryLevel, (KeyedStore) this.profiles.get(pos));
    }

    public String getSelectedName() {
        return this.selectedName;
    }
}
