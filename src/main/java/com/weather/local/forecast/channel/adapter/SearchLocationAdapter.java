/*
 * Backs a list of address search results, one item_search_location row per Address showing its
 * formatted address; a tap reports the row position to the ItemClickListener. getView inflates a
 * row only when no recycled view is offered, and keeps its looked-up views in the view's tag.
 */
package com.weather.local.forecast.channel.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ibendev.weather.forecast.local.accurateweather.widget.R;
import com.weather.local.forecast.channel.models.Location.Address;
import com.weather.local.forecast.channel.weather.listener.ItemClickListener;

import java.util.ArrayList;

public class SearchLocationAdapter extends BaseAdapter {
    private ArrayList<Address> addresses;
    private Context context;
    private ItemClickListener itemClickListener;

    public SearchLocationAdapter(Context context, ArrayList<Address> addresses, ItemClickListener itemClickListener) {
        this.context = context;
        this.addresses = addresses;
        this.itemClickListener = itemClickListener;
    }

    @Override
    public int getCount() {
        return this.addresses.size();
    }

    @Override
    public Object getItem(int position) {
        return this.addresses.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The position doubles as the item id, so ids do not follow an address when the list
        // changes.
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        SearchLocationViewHolder viewHolder;
        if (convertView == null) {
            viewHolder = new SearchLocationViewHolder();
            // The string is the layout inflater service name. Inflating with a null parent means
            // the root layout attributes in the row XML are not applied.
            convertView = ((LayoutInflater) this.context.getSystemService("layout_inflater")).inflate(R.layout.item_search_location, null);
            viewHolder.searchText = convertView.findViewById(R.id.tv_info_location_search);
            viewHolder.itemLayout = convertView.findViewById(R.id.ll_item_search);
            convertView.setTag(viewHolder);
        } else {
            viewHolder = (SearchLocationViewHolder) convertView.getTag();
        }
        viewHolder.searchText.setText(this.addresses.get(position).getFormatted_address());
        // The handler is replaced on every call because a recycled row may have shown another
        // position; the listener must not be null.
        viewHolder.itemLayout.setOnClickListener(view -> SearchLocationAdapter.this.itemClickListener.onItemClick(view, position, false));
        return convertView;
    }

    public class SearchLocationViewHolder {
        LinearLayout itemLayout;
        TextView searchText;
    }
}
