/*
 * Fills a RecyclerView with ImageWeb thumbnails, loading each URL through Volley's
 * NetworkImageView and the shared ImageLoader. Each item's ImageWeb is stored as its view tag, so
 * the one click listener given to the constructor can tell which item was tapped.
 */
package com.pelmelix.fotomontaje.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.android.volley.toolbox.NetworkImageView;
import com.pelmelix.fotomontaje.R;
import com.pelmelix.fotomontaje.model.ImageWeb;
import com.pelmelix.fotomontaje.util.VolleySingleton;

import java.util.List;

public class AdapImageWeb extends RecyclerView.Adapter<AdapImageWeb.ImageWebViewHolder> {

    /**
     * Null until the first update; getItemCount then reports 0.
     */
    private List<ImageWeb> urls;

    private Context context;
    private View.OnClickListener onClickListener;

    public AdapImageWeb(Context context,View.OnClickListener onClickListener) {
        this.context=context;
        this.onClickListener=onClickListener;
    }

    /**
     * Replaces the whole list and redraws; passing null empties the grid.
     */
    public void update(List<ImageWeb> urls) {
        this.urls=urls;
        notifyDataSetChanged();
    }

    @Override
    public ImageWebViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {

        View v= LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.item_image_web, viewGroup, false);
        // The listener does not depend on position, so it is attached once when the view is
        // created.
        v.setOnClickListener(onClickListener);
        return new ImageWebViewHolder(v);
    }

    @Override
    public void onBindViewHolder(ImageWebViewHolder viewHolder, int i) {
        viewHolder.image.setImageUrl(urls.get(i).getThumb(),VolleySingleton.getInstance(context).getImageLoader());

        // The same placeholder serves both while loading and when the load fails.
        viewHolder.image.setDefaultImageResId(R.mipmap.load);
        viewHolder.image.setErrorImageResId(R.mipmap.load);

        // Reset on every bind because holders are recycled across positions.
        viewHolder.image.setTag(urls.get(i));
    }

    @Override
    public int getItemCount() {
        return urls!=null? urls.size():0;
    }

    public static class ImageWebViewHolder extends RecyclerView.ViewHolder {

        public NetworkImageView image;

        public ImageWebViewHolder(View v) {
            super(v);
            image=v.findViewById(R.id.image);
        }
    }
}
