/*
 * Lists saved Address entries in item_location rows and runs two modes that share one tap handler.
 * In normal mode each row shows a delete icon, and a row tap reports its position to the
 * ItemClickListener. There, a confirmed delete removes that one address from the list and from
 * Preference storage. In multi-select mode the delete icon is hidden, and taps toggle the row's
 * formatted address in the selection and highlight it. A confirmed delete then removes every
 * selected address from storage. Each deletion ends with onLocationsChanged.
 */
package com.weather.local.forecast.channel.adapter;

import android.app.AlertDialog;
import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.ibendev.weather.forecast.local.accurateweather.widget.R;
import com.weather.local.forecast.channel.database.Preference;
import com.weather.local.forecast.channel.models.Location.Address;
import com.weather.local.forecast.channel.weather.listener.ItemClickListener;

import java.util.ArrayList;
import java.util.List;

public class LocationAdapter extends RecyclerView.Adapter<LocationAdapter.LocationViewHolder> {
    private Context context;
    private boolean multiSelect = false;
    private ArrayList<Address> addresses = new ArrayList<>();
    /**
     * Keyed by formatted address text, not position, so two rows with the same text are selected
     * or cleared together.
     */
    private List<String> selectedAddresses = new ArrayList<>();
    private ItemClickListener itemClickListener;
    private LocationChangeListener changeListener;

    public LocationAdapter(Context context, ArrayList<Address> addresses, boolean multiSelect, ItemClickListener itemClickListener, LocationChangeListener changeListener) {
        this.context = context;
        this.addresses = addresses;
        this.multiSelect = multiSelect;
        this.itemClickListener = itemClickListener;
        this.changeListener = changeListener;
    }

    public List<String> getSelectedAddresses() {
        return this.selectedAddresses;
    }

    /**
     * Stores the given list itself; toggling and clearing later modify it, so it must be mutable.
     */
    public void setSelectedAddresses(List<String> selectedAddresses) {
        this.selectedAddresses = selectedAddresses;
    }

    /**
     * Clears the selection and rebinds every row so highlights and delete icons match the new
     * mode.
     */
    public void setMultiSelect(boolean multiSelect) {
        this.multiSelect = multiSelect;
        this.selectedAddresses.clear();
        notifyDataSetChanged();
    }

    public boolean isSelectionEmpty() {
        return this.selectedAddresses.isEmpty();
    }

    @Override
    public LocationViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        return new LocationViewHolder(inflater.inflate(R.layout.item_location, parent, false));
    }

    @Override
    public void onBindViewHolder(LocationViewHolder holder, final int position) {
        // Reset to transparent first, because a recycled holder may still carry the highlight of a
        // previously selected row.
        holder.itemLayout.setBackgroundColor(Color.parseColor("#00000000"));
        if (this.multiSelect) {
            holder.deleteIcon.setVisibility(View.GONE);
            if (this.selectedAddresses.contains(this.addresses.get(position).getFormatted_address())) {
                holder.itemLayout.setBackgroundColor(Color.parseColor("#81BEF7"));
            }
        } else {
            holder.deleteIcon.setVisibility(View.VISIBLE);
        }
        holder.addressText.setText(this.addresses.get(position).getFormatted_address());
        holder.deleteIcon.setOnClickListener(view -> LocationAdapter.this.confirmDelete(position));
        holder.itemLayout.setOnClickListener(view -> {
            // The mode is read when the row is tapped, not when it was bound. In normal mode a
            // non-null ItemClickListener is required, since it is called without a check.
            if (multiSelect) {
                LocationAdapter.this.toggleSelection(LocationAdapter.this.addresses.get(position).getFormatted_address());
            } else {
                LocationAdapter.this.itemClickListener.onItemClick(view, position, false);
            }
        });
    }

    private void toggleSelection(String address) {
        if (this.selectedAddresses.contains(address)) {
            this.selectedAddresses.remove(address);
        } else {
            this.selectedAddresses.add(address);
        }
        // Every row is rebound, not just the toggled one, so all highlights follow the selection.
        notifyDataSetChanged();
    }

    /**
     * The position is used only in normal mode; in multi-select mode the whole selection is
     * deleted. The mode is read when the delete button is pressed.
     */
    public void confirmDelete(final int position) {
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this.context);
        alertDialogBuilder.setTitle(R.string.dialog_delete_address);
        alertDialogBuilder.setMessage(R.string.dialog_msg_delete_address);
        alertDialogBuilder.setPositiveButton(R.string.dialog_button_delete, (dialog, which) -> {
            if (multiSelect) {
                LocationAdapter.this.deleteSelected();
            } else {
                LocationAdapter.this.removeLocation(position);
            }
        });
        alertDialogBuilder.setNegativeButton(R.string.dialog_button_cancel, (dialog, which) -> {

        });
        alertDialogBuilder.show();
    }

    /**
     * Removes from storage by formatted address, then clears the selection. Neither the addresses
     * list nor the rows change here before onLocationsChanged is called.
     */
    private void deleteSelected() {
        for (int i = 0; i < this.selectedAddresses.size(); i++) {
            Preference.removeAddressInDB(this.context, this.selectedAddresses.get(i));
        }
        this.selectedAddresses.clear();
        this.changeListener.onLocationsChanged();
    }

    /**
     * Removes the entry from the list and from storage by the same index, then rebinds the
     * following rows so their click handlers capture the shifted positions. For example, removing
     * index 1 of 4 leaves 3 items and rebinds from index 1.
     */
    private void removeLocation(int position) {
        try {
            this.addresses.remove(position);
            Preference.removeDataBase(this.context, position);
            notifyItemRemoved(position);
            notifyItemRangeChanged(position, this.addresses.size());
            this.changeListener.onLocationsChanged();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public int getItemCount() {
        return this.addresses.size();
    }

    public interface LocationChangeListener {
        void onLocationsChanged();
    }

    public static class LocationViewHolder extends RecyclerView.ViewHolder {
        private TextView addressText;
        private ImageView deleteIcon;
        private LinearLayout itemLayout;

        public LocationViewHolder(View itemView) {
            super(itemView);
            this.addressText = itemView.findViewById(R.id.tvInfoLocation);
            this.deleteIcon = itemView.findViewById(R.id.ivDelete);
            this.itemLayout = itemView.findViewById(R.id.ll_my_location);
        }
    }
}
