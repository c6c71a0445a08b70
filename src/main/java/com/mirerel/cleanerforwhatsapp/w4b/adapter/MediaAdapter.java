/*
 * Shows a grid of CleanItem files in a RecyclerView and lets the user either open one file or pick
 * several. Each bind picks a thumbnail from the path text, the title's extension or the file
 * itself, then draws the size, the duplicate badge and the selection marks. The holders' tap and
 * long-press handlers flip the selected flag stored on each CleanItem in the shared items list.
 * Those handlers and selectAll keep the public selectionMode flag, the host activity's toolbars
 * and its selectAllBox label in step. The activity passed in must be a GalleryActivity, because
 * its fields are reached through casts.
 */
package com.mirerel.cleanerforwhatsapp.w4b.adapter;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.constraint.ConstraintLayout;
import android.support.v4.content.FileProvider;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.a.a.ThumbnailLoader;
import com.google.android.gms.ads.AdRequest;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.mirerel.cleanerforwhatsapp.w4b.GalleryActivity;
import com.mirerel.cleanerforwhatsapp.w4b.R;
import com.mirerel.cleanerforwhatsapp.w4b.model.CleanItem;
import com.mirerel.cleanerforwhatsapp.media.shared.FileUtils;

import java.io.File;
import java.text.DecimalFormat;
import java.util.ArrayList;

public class MediaAdapter extends RecyclerView.Adapter<MediaAdapter.MediaViewHolder> {

    /**
     * Shared with the caller, and the selection state is stored on these items, so passing a new
     * list to setItems also brings in that list's selection. A null list gives a count of zero.
     */
    public ArrayList<CleanItem> items;
    /**
     * True while the grid is picking items: binds then show check icons, and taps toggle selection
     * instead of opening the file. A long press turns it on, and it goes off when a tap leaves
     * nothing selected.
     */
    public boolean selectionMode = false;

    private Activity activity;

    @Override
    public int getItemCount() {return items == null ? 0 : items.size();}

    public MediaAdapter(ArrayList<CleanItem> items, Activity activity) {
        this.items = items;
        this.activity = activity;
    }

    /**
     * Only swaps the reference, so the caller must call a notify method for the grid to redraw.
     */
    public void setItems(ArrayList<CleanItem> items){this.items = items;}

    @NonNull
    @Override
    public MediaViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.img_grid_item, parent, false);
        return new MediaViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull MediaViewHolder holder, int position) {

        // Outside selection mode, clear any leftover selections
        if(selectionMode == false && getSelectedItems().size() > 0){
            // Runs on the bind of any position and walks the whole list, so one bind after leaving
            // selection mode unmarks every item, including items not yet redrawn.
            for (int i = 0; i < items.size(); i++){
                if(items.get(i).isSelected()) {
                    items.get(i).setSelected(false);
                }
            }

        }

        // getCount is a string here, and any value other than "0" shows a badge of the extra paths
        // plus the item itself; for example, two extra paths show 3.
        if(!items.get(position).getCount().equals("0")){
            holder.countText.setVisibility(View.VISIBLE);
            holder.countText.setText(""+(items.get(position).getPaths().size() + 1));
        }
        else holder.countText.setVisibility(View.INVISIBLE);

        // The branches test the path text in order, so a path containing both Audio and Voice gets
        // the audio icon. Audio, voice and document items get a centred drawable on a gray
        // background rather than a preview of the file.
        if(items.get(position).getPath().contains("Audio")){
            holder.thumbnail.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
            holder.thumbnail.setBackgroundColor(activity.getResources().getColor(R.color.Gray3));
            ThumbnailLoader.with(activity)
                    .load(R.drawable.ic_audio_file)
                    .into(holder.thumbnail);
        }
        else if (items.get(position).getPath().contains("Voice")) {
            holder.thumbnail.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
            holder.thumbnail.setBackgroundColor(activity.getResources().getColor(R.color.Gray3));
            ThumbnailLoader.with(activity)
                    .load(R.drawable.ic_voice_file)
                    .into(holder.thumbnail);
        }
        else if (items.get(position).getPath().contains("Document")) {
            holder.thumbnail.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
            holder.thumbnail.setBackgroundColor(activity.getResources().getColor(R.color.Gray3));
            String title = items.get(position).getTitle();
            // The extension keeps its dot and is matched case-sensitively: "report.final.pdf"
            // gives ".pdf", while "REPORT.PDF" or a title with no dot falls to the unknown icon.
            int dot = title.lastIndexOf(".");
            String ext = dot >= 0 ? title.substring(dot) : "";

            int resID;

            switch(ext)
            {
                case ".pptx":
                    resID = R.drawable.pptx;
                    break;
                case ".ppt":
                    resID = R.drawable.ppt;
                    break;
                case ".docx":
                    resID = R.drawable.docx;
                    break;
                case ".doc":
                    resID = R.drawable.doc;
                    break;
                case ".pdf":
                    resID = R.drawable.pdf;
                    break;
                case ".xlsx":
                    resID = R.drawable.xlsx;
                    break;
                case ".xls":
                    resID = R.drawable.xls;
                    break;
                case ".txt":
                    resID = R.drawable.txt;
                    break;
                default:
                    resID = R.drawable.unkown;
                    break;
            }

            ThumbnailLoader.with(activity)
                    .load(resID)
                    .into(holder.thumbnail);
        }
        else {
            // Any other path is passed to the loader as the image source and stretched to fill the
            // cell.
            holder.thumbnail.setScaleType(ImageView.ScaleType.FIT_XY);
            ThumbnailLoader.with(activity)
                    .load(items.get(position).getPath())
                    .into(holder.thumbnail);
        }

        holder.sizeText.setText(formatSize(items.get(position).getSize()));
        // The overlay and the check icon are set on every bind because holders are recycled and
        // would otherwise keep another item's marks.
        holder.overlay.setVisibility(items.get(position).isSelected() ? View.VISIBLE : View.INVISIBLE);
        holder.checkIcon.setVisibility(selectionMode ? View.VISIBLE : View.INVISIBLE);
        holder.checkIcon.setBackgroundResource(items.get(position).isSelected() ? R.drawable.centered_checkbox : R.drawable.centered_unchecked);
    }

    /**
     * Holds one grid cell's views and handles its taps; as an inner class it reads the adapter's
     * items and selectionMode directly.
     */
    public class MediaViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnLongClickListener{
        ConstraintLayout itemLayout;
        LinearLayout parentLayout;
        ImageView thumbnail;
        LinearLayout overlay;
        LinearLayout checkIcon;
        TextView sizeText;
        TextView countText;

        public MediaViewHolder(View itemView){
            super(itemView);
            itemLayout = (ConstraintLayout) itemView.findViewById(R.id.llActItem);
            itemLayout.setOnClickListener(this);
            itemLayout.setOnLongClickListener(this);
            parentLayout = (LinearLayout) itemView.findViewById(R.id.parentItem);
            sizeText = (TextView) itemView.findViewById(R.id.sizeInfos);
            countText = (TextView) itemView.findViewById(R.id.doublonIcon);
            thumbnail = (ImageView) itemView.findViewById(R.id.imgFile);
            overlay = (LinearLayout) itemView.findViewById(R.id.selected_overlay);
            checkIcon = (LinearLayout) itemView.findViewById(R.id.select_icon);
        }

        @Override
        public void onClick(View v) {
            int i = getAdapterPosition();

            // Taps are ignored while the item has no position.
            if(i != RecyclerView.NO_POSITION){
                if(selectionMode) {
                    // The icon and the overlay are drawn from the state before the flip, and then
                    // the flag is toggled, so the cell updates without a rebind.
                    if (!items.get(i).isSelected()){
                        checkIcon.setBackgroundResource(R.drawable.centered_checkbox);
                    }
                    else checkIcon.setBackgroundResource(R.drawable.centered_unchecked);

                    overlay.setVisibility(items.get(i).isSelected() ? View.INVISIBLE : View.VISIBLE);
                    items.get(i).setSelected(!items.get(i).isSelected());
                }
                else {
                    try {
                        // Outside selection mode the file opens in another app: "%20" in the
                        // stored path becomes a space again, the file is wrapped in a content URI
                        // from the app's FileProvider authority, and read permission is granted
                        // with that URI.
                        String mimeType = FileUtils.getMimeType(items.get(i).getPath());

                        Intent intent = new Intent();
                        intent.setAction(Intent.ACTION_VIEW);
                        Uri path = FileProvider.getUriForFile(activity, "com.mirerel.cleanerforwhatsapp.w4b.provider",
                                new File(items.get(i).getPath().replace("%20" , " ")));

                        intent.setDataAndType(path, mimeType);
                        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                        activity.startActivity(intent);
                    }
                    catch (Exception ex){
                        // Any failure, including no app able to handle the type, is logged to
                        // analytics and reported with a toast instead of crashing.
                        FirebaseAnalytics mFirebaseAnalytics = FirebaseAnalytics.getInstance(activity);

                        Bundle bundle = new Bundle();
                        bundle.putString(FirebaseAnalytics.Param.ITEM_NAME, "Erreur >> " + ex.getMessage());

                        mFirebaseAnalytics.logEvent(FirebaseAnalytics.Event.SELECT_CONTENT, bundle);

                        Toast.makeText(activity, R.string.proper_app, Toast.LENGTH_LONG).show();
                    }
                }

                // When a tap clears the last selection, selection mode ends and every cell is
                // rebound, so check icons hide and any leftover flags are cleared.
                if(getSelectedItems().size() == 0 && selectionMode){
                    selectionMode = false;
                    notifyDataSetChanged();
                    toggleActionBar(selectionMode);
                }

                // The label format depends on this cell's badge. Without a duplicate badge it
                // shows the selected count and their total size; with one it shows only the count.
                if(countText.getVisibility() == View.INVISIBLE) {
                    ((GalleryActivity) activity).selectAllBox
                            .setText(String.format(activity.getResources().getString(
                                    R.string.nb_selection_infos), getSelectedItems().size(),
                                    formatSize(sumSizes(getSelectedItems()))));
                }
                else ((GalleryActivity) activity).selectAllBox
                        .setText(String.format(activity.getResources().getString(
                                R.string.nb_selection_infos_duplicate), getSelectedItems().size()));

            }
        }

        @Override
        public boolean onLongClick(View v) {
            int i = getAdapterPosition();
            // Like taps, long taps are ignored while the item has no position.
            if (i == RecyclerView.NO_POSITION) return true;
            // A long press only ever selects, so selectionMode becomes true, and rebinding every
            // cell then shows all check icons.
            overlay.setVisibility(View.VISIBLE);
            items.get(i).setSelected(true);

            selectionMode = getSelectedItems().size() > 0;
            notifyDataSetChanged();
            toggleActionBar(selectionMode);

            if(countText.getVisibility() == View.INVISIBLE) {
                ((GalleryActivity) activity).selectAllBox.setText(String.format(activity.getResources().getString(R.string.nb_selection_infos), getSelectedItems().size(), formatSize(sumSizes(getSelectedItems()))));
            }
            else ((GalleryActivity) activity).selectAllBox.setText(String.format(activity.getResources().getString(R.string.nb_selection_infos_duplicate), getSelectedItems().size()));

            // Returning true consumes the long press so that no tap follows it.
            return true;
        }
    }

    /**
     * Entering selection mode requests an interstitial ad, makes the selection toolbar the action
     * bar with an empty title, and unchecks the select-all box. Leaving it restores the main
     * toolbar with its up arrow.
     */
    private void toggleActionBar(boolean selectionMode){
        if(selectionMode){
            ((GalleryActivity)activity).interstitialAd.loadAd(new AdRequest.Builder().build());
            ((GalleryActivity)activity).toolbar.setVisibility(View.GONE);
            ((GalleryActivity)activity).selectionToolbar.setVisibility(View.VISIBLE);
            ((GalleryActivity)activity).selectionToolbar.setTitle("");
            ((GalleryActivity)activity).setSupportActionBar(((GalleryActivity)activity).selectionToolbar);
            ((GalleryActivity)activity).selectAllBox.setChecked(false);
        }
        else {
            ((GalleryActivity)activity).toolbar.setVisibility(View.VISIBLE);
            ((GalleryActivity)activity).selectionToolbar.setVisibility(View.GONE);
            ((GalleryActivity)activity).setSupportActionBar(((GalleryActivity)activity).toolbar);
            ((GalleryActivity)activity).getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }
    }

    /**
     * Picks the unit from the base-1024 log. For 1536 bytes the log is about 1.06, which truncates
     * to 1, and 1536/1024 = 1.5, giving "1.5 kB". Zero or negative sizes give "0" with no unit.
     */
    private static String formatSize(long size) {
        if (size <= 0) return "0";
        final String[] units = new String[] { "B", "kB", "MB", "GB", "TB" };
        int digitGroups = (int) (Math.log10(size)/Math.log10(1024));
        return new DecimalFormat("#,##0.#").format(size/Math.pow(1024, digitGroups)) + " " + units[digitGroups];
    }

    /**
     * Builds a fresh list on each call by scanning every item, so each of the several calls in one
     * handler is a full pass.
     */
    public ArrayList<CleanItem> getSelectedItems(){

        ArrayList<CleanItem> selectedFiles = new ArrayList<>();

        for(int i = 0; i < items.size(); i++){
            if(items.get(i).isSelected()) selectedFiles.add(items.get(i));
        }

        return selectedFiles;
    }

    /**
     * Adds raw byte sizes; an empty list gives 0, which formatSize shows as "0".
     */
    private long sumSizes(ArrayList<CleanItem> list){
        long sum = 0;

        for(int i = 0; i < list.size(); i++){
            sum += list.get(i).getSize();
        }

        return sum;
    }

    /**
     * Sets every item's flag to the same value, refreshes the selection label with the new count
     * and size, then rebinds the grid. selectionMode itself is left unchanged.
     */
    public void selectAll(boolean isSelectAll){
        for(int i = 0; i < items.size(); i++){
            items.get(i).setSelected(isSelectAll);
        }
        ((GalleryActivity)activity).selectAllBox.setText(String.format(activity.getResources().getString(R.string.nb_selection_infos), getSelectedItems().size(),
                formatSize(sumSizes(getSelectedItems()))));
        notifyDataSetChanged();
    }

}
