/*
 * Supplies a RecyclerView colour picker with one header row, one swatch row for each FormColor, a
 * wallpaper row, and one footer row. Item positions are shifted down by one for the header, so row
 * i maps to palette index i and index _colors.length stands for the wallpaper choice, the same
 * numbering WidgetClock reads from PREF_COLOR_INDEX. All swatch frames share the click listener
 * passed in, and the row whose index equals the stored preference shows a selection mark.
 */
package fr.pelrovik.clockdaydream.adapters;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.PorterDuff;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import fr.pelrovik.clockdaydream.R;
import fr.pelrovik.clockdaydream.model.FormColor;
import fr.pelrovik.clockdaydream.utils.PrefUtils;
import fr.pelrovik.clockdaydream.utils.Utils;

public class ColorsAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    @Override
    public int getItemCount() {
        // Palette entries plus header, wallpaper row and footer; for example, 20 colours give 23
        // rows: 0 header, 1 to 20 colours, 21 wallpaper, 22 footer.
        return _colors.length + 3;
    }

    public ColorsAdapter(FormColor[] colors, LayoutInflater inflater, View.OnClickListener onClickListener,
                         Bitmap wallpaperBtmp, Context c) {
        _colors = colors;
        _inflater = inflater;
        _listener = onClickListener;

        // Scales the wallpaper to a 44 dp square and rounds it once here, so every bind of the
        // wallpaper row reuses the same bitmap.
        _bWallpaper = Utils.getRoundedCornerBitmap(c, Bitmap.createScaledBitmap(wallpaperBtmp,
                Utils.convertDpToPixel(44f), Utils.convertDpToPixel(44f), true),
                22f, 22f,
                22f, 22f,
                44, 44);
    }

    Bitmap _bWallpaper;
    FormColor[] _colors;
    LayoutInflater _inflater;
    View.OnClickListener _listener;

    private static final int TYPE_HEADER = 0;
    private static final int TYPE_ITEM = 1;
    private static final int TYPE_FOOTER = 2;

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        if (holder instanceof VHItem) {
            // Skip the header
            position = position - 1;
            VHItem hVHItem = (VHItem) holder;
            // The wallpaper row shows the thumbnail, and colour rows hide it again, because
            // holders are recycled between the two kinds of row.
            if (position == _colors.length) {
                hVHItem.ivrWallpaper.setImageBitmap(_bWallpaper);
                hVHItem.ivrWallpaper.setVisibility(View.VISIBLE);
            }
            else {
                hVHItem.flColor.getBackground()
                        .setColorFilter(_colors[position].displayColor, PorterDuff.Mode.SRC_ATOP);
                hVHItem.ivrWallpaper.setVisibility(View.GONE);
            }
            // Compares the stored index with the header-adjusted position, so the selection mark
            // uses the same numbering as the widget service.
            if (PrefUtils.GetInt(PrefUtils.PREF_COLOR_INDEX, hVHItem.flColor.getContext(), 0) ==
                    position) {
                hVHItem.ivSelected.setVisibility(View.VISIBLE);
            } else {
                hVHItem.ivSelected.setVisibility(View.GONE);
            }
        }
    }

    @Override
    public int getItemViewType(int position) {
        // Position 0 is the header and the last position is the footer; every row between them,
        // including the wallpaper row, is TYPE_ITEM.
        if (position == 0) {
            return TYPE_HEADER;
        }
        else if (position == getItemCount() - 1) {
            return TYPE_FOOTER;
        }
        else {
            return TYPE_ITEM;
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        RecyclerView.ViewHolder vHolder = null;
        if (viewType == TYPE_HEADER) {
            vHolder = new VHHeader(_inflater.inflate(R.layout.adapter_colors_header, parent, false));
        } else if (viewType == TYPE_ITEM) {
            // Only item rows get the shared listener, and it is attached to the swatch frame
            // rather than to the whole row.
            vHolder = new VHItem(_inflater.inflate(R.layout.adapter_colors_item, parent, false));
            ((VHItem) vHolder).flColor.setOnClickListener(_listener);
        } else if (viewType == TYPE_FOOTER) {
            vHolder = new VHFooter(_inflater.inflate(R.layout.adapter_colors_footer, parent, false));
        }
        return vHolder;
    }

    /**
     * Caches the swatch frame, the selection mark and the wallpaper thumbnail so that binding does
     * no view lookups.
     */
    class VHItem extends RecyclerView.ViewHolder {
        FrameLayout flColor;
        ImageView ivSelected;
        ImageView ivrWallpaper;
        public VHItem(View itemView) {
            super(itemView);
            flColor = itemView.findViewById(R.id.fl_color);
            ivSelected = itemView.findViewById(R.id.iv_color_selected);
            ivrWallpaper = itemView.findViewById(R.id.ivr_wallpaper);
        }
    }

    class VHHeader extends RecyclerView.ViewHolder {
        public VHHeader(View itemView) {
            super(itemView);
        }
    }
    class VHFooter extends RecyclerView.ViewHolder {
        public VHFooter(View itemView) {
            super(itemView);
        }
    }
}
