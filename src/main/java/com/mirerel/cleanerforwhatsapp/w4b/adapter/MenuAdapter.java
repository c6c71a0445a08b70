/*
 * Lists cleaning categories as CleanOption rows, each with a name, a count-and-size line, a type
 * icon and a checkbox. Checking a box sets that option's enabled flag. The set of enabled options
 * drives the host's clear button: it slides in when any option is enabled and slides out when none
 * is. Its confirm dialog passes the enabled options to startCleanup. Tapping a row opens
 * GalleryActivity for that category, except for type 9, whose row tap toggles its checkbox
 * instead. The activity must be a MainActivity, since clearButton and startCleanup are reached by
 * cast.
 */
package com.mirerel.cleanerforwhatsapp.w4b.adapter;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.mirerel.cleanerforwhatsapp.w4b.GalleryActivity;
import com.mirerel.cleanerforwhatsapp.w4b.MainActivity;
import com.mirerel.cleanerforwhatsapp.w4b.R;
import com.mirerel.cleanerforwhatsapp.w4b.model.CleanOption;
import com.mirerel.cleanerforwhatsapp.media.shared.FileUtils;

import java.util.ArrayList;

public class MenuAdapter extends RecyclerView.Adapter<MenuAdapter.MenuViewHolder>{

    /**
     * The enabled flags live on these options, so checkbox state survives recycling and
     * getSelectedItems reads it back.
     */
    private ArrayList<CleanOption> menuItems;
    private Activity activity;

    @Override
    public int getItemCount() {return menuItems == null ? 0 : menuItems.size();}

    public MenuAdapter(ArrayList<CleanOption> menuItems, Activity activity) {
        this.menuItems = menuItems;
        this.activity = activity;
    }

    @NonNull
    @Override
    public MenuViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.menu_list_item, parent, false);
        return new MenuViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull final MenuViewHolder holder, int position) {
        int i = holder.getAdapterPosition();

        holder.nameText.setText(menuItems.get(i).getLabel());

        // A count of -1 marks an option still being measured. A count of 1 uses the singular
        // string and anything higher uses the plural, both with the formatted size.
        if(menuItems.get(i).getCount() == -1)
            holder.infoText.setText(R.string.calculating);
        else if(menuItems.get(i).getCount() == 0)
            holder.infoText.setText(R.string.empty);
        else if(menuItems.get(i).getCount() == 1)
        holder.infoText.setText(activity.getString(R.string.menuitem_infos, menuItems.get(i).getCount(), FileUtils.formatSize(menuItems.get(i).getSize())));
        else holder.infoText.setText(activity.getString(R.string.menuitem_infos2, menuItems.get(i).getCount(), FileUtils.formatSize(menuItems.get(i).getSize())));

        // Types 1 to 9 each map to an icon; any other type sets none, so the view keeps whatever
        // image it had.
        if(menuItems.get(i).getType() == 1) holder.iconView.setImageResource(R.drawable.ic_image);
        else if(menuItems.get(i).getType() == 2) holder.iconView.setImageResource(R.drawable.ic_video);
        else if(menuItems.get(i).getType() == 3) holder.iconView.setImageResource(R.drawable.ic_audio);
        else if(menuItems.get(i).getType() == 4) holder.iconView.setImageResource(R.drawable.ic_voice);
        else if(menuItems.get(i).getType() == 5) holder.iconView.setImageResource(R.drawable.ic_doc);
        else if(menuItems.get(i).getType() == 6) holder.iconView.setImageResource(R.drawable.ic_gif);
        else if(menuItems.get(i).getType() == 7) holder.iconView.setImageResource(R.drawable.ic_wp);
        else if(menuItems.get(i).getType() == 8) holder.iconView.setImageResource(R.drawable.ic_profile);
        else if(menuItems.get(i).getType() == 9) holder.iconView.setImageResource(R.drawable.ic_db);

        // Each bind drops the old listener first, then shows the option's own state, so a
        // recycled box changes no other option.
        holder.checkBox.setOnCheckedChangeListener(null);
        holder.checkBox.setChecked(menuItems.get(i).isEnabled());
        holder.checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // The position is read when the box changes rather than captured at bind time, so
                // a moved row updates the right option.
                menuItems.get(holder.getAdapterPosition()).setEnabled(isChecked);
                // After each change the clear button follows whether any option is enabled. It
                // slides in only if it is hidden, but the slide-down animation runs even when the
                // button is already hidden.
                if(getSelectedItems().size() > 0){
                    Animation animation = AnimationUtils.loadAnimation(activity.getApplicationContext(), R.anim.slide_up);
                    if(((MainActivity)activity).clearButton.getVisibility() == View.INVISIBLE) {
                        ((MainActivity)activity).clearButton.startAnimation(animation);
                        ((MainActivity)activity).clearButton.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    Animation animation = AnimationUtils.loadAnimation(activity.getApplicationContext(), R.anim.slide_down);
                    ((MainActivity)activity).clearButton.startAnimation(animation);
                    ((MainActivity)activity).clearButton.setVisibility(View.INVISIBLE);
                }
            }
        });

        ((MainActivity)activity).clearButton.setOnClickListener(new View.OnClickListener() {
            // Each bind replaces the clear button's listener, but every version reads the enabled
            // options only when pressed, so whichever was set last behaves the same.
            @Override
            public void onClick(View v) {
                try {
                    final Dialog dialog = new Dialog(activity);
                    dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                    // Reuses the move_to dialog layout with a delete prompt, hiding its move
                    // button and showing its delete button.
                    dialog.setContentView(R.layout.move_to);
                    TextView text = (TextView) dialog.findViewById(R.id.msgTxt);
                    text.setText(R.string.sure_delete);

                    Button moveButton = (Button) dialog.findViewById(R.id.move_yes);
                    Button deleteButton = (Button) dialog.findViewById(R.id.delete_yes);

                    deleteButton.setVisibility(View.VISIBLE);
                    moveButton.setVisibility(View.GONE);
                    // Confirming passes the options enabled at that moment to startCleanup and
                    // then closes the dialog; the no button only closes it.
                    deleteButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            ((MainActivity)activity).startCleanup(getSelectedItems());

                            dialog.dismiss();
                        }
                    });
                    Button noButton = (Button) dialog.findViewById(R.id.move_no);
                    noButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            dialog.dismiss();
                        }
                    });

                    dialog.show();
                }
                catch (Exception ex){
                    // A failure while building the dialog is only logged to analytics, and no
                    // dialog appears.
                    FirebaseAnalytics mFirebaseAnalytics = FirebaseAnalytics.getInstance(activity);

                    Bundle bundle = new Bundle();
                    bundle.putString(FirebaseAnalytics.Param.ITEM_NAME, "Erreur 2 MenuItemAdapter >> " + ex.getMessage());

                    mFirebaseAnalytics.logEvent(FirebaseAnalytics.Event.SELECT_CONTENT, bundle);
                }
            }
        });

    }

    /**
     * Taps anywhere on the row layout go to onClick, while the checkbox gets its listener in
     * onBindViewHolder.
     */
    public class MenuViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener{

        LinearLayout itemLayout;
        TextView nameText;
        TextView infoText;
        CheckBox checkBox;
        ImageView iconView;

        public MenuViewHolder(View itemView){
            super(itemView);
            itemLayout = (LinearLayout) itemView.findViewById(R.id.llActItem);
            nameText = (TextView) itemView.findViewById(R.id.menuName);
            infoText = (TextView) itemView.findViewById(R.id.sizeInfos);
            checkBox = (CheckBox) itemView.findViewById(R.id.checkFolder);
            iconView = (ImageView) itemView.findViewById(R.id.menuIcon);

            itemLayout.setOnClickListener(this);

        }

        @Override
        public void onClick(View v) {
            int i = getAdapterPosition();

            if(i != RecyclerView.NO_POSITION){
                try {
                    // Type 9 has no gallery; a click toggles its checkbox instead
                    if(menuItems.get(i).getType() != 9) {
                        // The gallery receives the category as its type number and label in the
                        // extras.
                        Intent intent = new Intent(activity, GalleryActivity.class);
                        intent.putExtra("type", menuItems.get(i).getType());
                        intent.putExtra("name", menuItems.get(i).getLabel());
                        activity.startActivity(intent);
                    }
                    else {
                        // Setting the box fires the listener attached at bind, which stores the
                        // flag and updates the clear button.
                        checkBox.setChecked(!menuItems.get(i).isEnabled());
                    }
                }
                catch (Exception ex){
                    // Failures while opening the gallery are only logged to analytics.
                    FirebaseAnalytics mFirebaseAnalytics = FirebaseAnalytics.getInstance(activity);

                    Bundle bundle = new Bundle();
                    bundle.putString(FirebaseAnalytics.Param.ITEM_NAME, "Erreur 1 MenuItemAdapter >> " + ex.getMessage());

                    mFirebaseAnalytics.logEvent(FirebaseAnalytics.Event.SELECT_CONTENT, bundle);
                }

            }
        }
    }

    /**
     * Returns a new list of enabled options, in list order, on each call; if nothing is checked
     * the list is empty.
     */
    public ArrayList<CleanOption> getSelectedItems(){

        ArrayList<CleanOption> selectedOptions = new ArrayList<>();

        for(int i = 0; i < menuItems.size(); i++){
            if(menuItems.get(i).isEnabled()) selectedOptions.add(menuItems.get(i));
        }

        return selectedOptions;
    }

}
