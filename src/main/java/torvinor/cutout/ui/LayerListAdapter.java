/*
 * Feeds a list view with the layers held by an OverlayManager, in reverse order, so list position
 * 0 shows the manager's last item. Each row shows a thumbnail marked with selection and label
 * flags, plus show and lock icons. A tap on either icon is routed to the list's own item click
 * with the icon as the clicked view, so one item click handler serves both rows and icons and
 * tells them apart by that view.
 */
package torvinor.cutout.ui;

import android.app.Activity;
import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import torvinor.cutout.Overlay;
import torvinor.cutout.OverlayManager;
import torvinor.cutout.R;

public class LayerListAdapter extends BaseAdapter {
    private LayoutInflater inflater;
    private OverlayManager layers;

    public LayerListAdapter(OverlayManager list) {
        layers = list;
    }

    @Override
    public int getCount() {
        return layers == null ? 0 : layers.itemCount();
    }

    @Override
    public Object getItem(int position) {
        if(layers == null) {
            return null;
        }
        int count = layers.itemCount();
        if(position < 0 || position >= count) {
            return null;
        }
        // List positions run opposite to manager indices: with 3 layers, position 0 reads
        // itemAt(2) and position 2 reads itemAt(0).
        return layers.itemAt(count-position-1);
    }

    @Override
    public long getItemId(int position) {
        Overlay layer = (Overlay) getItem(position);
        // A null manager or an out-of-range position gives -1 instead of a layer id.
        return layer == null ? -1 : layer.id;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // The parent's context is cast to Activity, so this list must sit in an activity; the same
        // activity is passed on to build the thumbnail.
        Activity act = (Activity) parent.getContext();
        if(inflater == null) {
            inflater = (LayoutInflater) act.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }
        if(convertView == null) {
            convertView = inflater.inflate(R.layout.layer_item, null);
        }
        Overlay layer = (Overlay) getItem(position);
        if(layer == null) {
            Log.d("LayerListAdapter", "getItem at "+position+" returns null.");
            // The row is returned without binding, so a recycled row keeps whatever it showed
            // before.
            return convertView;
        }
        OverlayThumbnailView viewLayer = (OverlayThumbnailView) convertView.findViewById(R.id.overlay_thumbnail_view);
        int flags = 0;
        // bit 1: selected layer, bit 2: labeled layer
        if(layers.selected == layer) {
            // For example, a layer that is both selected and labeled gets flags 3.
            flags |= 1;
        }
        if(layers.isLabeled(layer.id)) {
            flags |= 2;
        }
        viewLayer.setThumbnail(layer.getThumbnail(act), flags);
        ImageView viewShow = (ImageView) convertView.findViewById(R.id.layer_item_show);
        // A visible layer shows the show icon. A locked layer shows the lock icon.
        viewShow.setImageResource(layer.visible ? R.drawable.ic_show_layer_tiny : R.drawable.ic_hide_layer_tiny);
        ImageView viewLock = (ImageView) convertView.findViewById(R.id.layer_item_lock);
        viewLock.setImageResource(layer.locked ? R.drawable.ic_lock_layer_tiny : R.drawable.ic_unlock_layer_tiny);
        // A tap on either icon reaches the list's item click with the icon as the clicked view.
        final AdapterView<?> list = (AdapterView<?>) parent;
        final int itemPosition = position;
        View.OnClickListener iconClick = new View.OnClickListener() {
            // getItemId is called when the tap happens, so the id is that of the layer at this
            // position at that time.
            public void onClick(View v) { list.performItemClick(v, itemPosition, getItemId(itemPosition)); }
        };
        viewShow.setOnClickListener(iconClick);
        viewLock.setOnClickListener(iconClick);
        return convertView;
    }
}
