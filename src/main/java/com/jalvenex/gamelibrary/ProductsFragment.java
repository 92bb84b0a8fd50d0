/*
 * Lists the billing SKUs that BuyScreenActivity reports, one row each. The fragment registers as
 * the activity's inventory listener once the activity exists. Each onInventoryChanged call
 * rebuilds the adapter's rows from the SKU list and keeps the new inventory. getView reads that
 * inventory to choose, per row, between the purchased text and a buy button. The buy button passes
 * that row's SkuDetails back to the activity.
 */
package com.jalvenex.gamelibrary;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.jalvenex.gamelibrary.connection.model.Product;
import com.jalvenex.gamelibrary.util.billing.Inventory;
import com.jalvenex.gamelibrary.util.billing.SkuDetails;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;

/**
 * The shop's paid products: one row per product that billing knows, with its title, description
 * and price and a buy button, or the purchased text when the player owns it.
 */
public class ProductsFragment extends Fragment implements BuyScreenActivity.InventoryChangeListener {

	private ListView productsListView;
	/**
	 * Created with the fragment, so it already exists when onCreateView binds it to the list and
	 * when an inventory callback arrives.
	 */
	private ProductsAdapter productsAdapter = new ProductsAdapter();

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_products, container, false);
		productsListView = (ListView) view.findViewById(R.id.products_list);
		productsListView.setAdapter(productsAdapter);
		return view;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// A fragment restored after rotation registers itself again.
		((BuyScreenActivity) getActivity()).setInventoryListener(this);
	}

	@Override
	public void onInventoryChanged(Inventory inventory, List<String> moreSkus, HashMap<String, Product> productDetails) {
		// Clearing first means each inventory replaces the rows rather than adding to those of an
		// earlier call.
		productsAdapter.details.clear();
		productsAdapter.inventory = inventory;
		for (String sku : moreSkus) {
			SkuDetails details = inventory.getSkuDetails(sku);
			// Rows follow the order of moreSkus, skipping SKUs this inventory has no details for
			// and details equal to one already listed; for example moreSkus [a, b, a] with details
			// for both gives rows a, b.
			if (details != null && !productsAdapter.details.contains(details)) {
				productsAdapter.details.add(details);
			}
		}
		productsAdapter.notifyDataSetChanged();
	}

	private class ProductsAdapter extends BaseAdapter {
		private LinkedList<SkuDetails> details = new LinkedList<SkuDetails>();
		/**
		 * Stays null until the first onInventoryChanged; until then details is empty, so getCount
		 * is 0 and getView is not asked for rows.
		 */
		private Inventory inventory;

		@Override
		public int getCount() {
			return details.size();
		}

		@Override
		public Object getItem(int position) {
			return details.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// A recycled row may still show another product, so every view in it is set again
			// below.
			View row = convertView;
			if (row == null) {
				row = getActivity().getLayoutInflater().inflate(R.layout.custom_products_list, parent, false);
			}
			final SkuDetails item = details.get(position);
			((TextView) row.findViewById(R.id.productTitleTextView)).setText(item.getTitle() + " " + item.getPrice());
			TextView description = (TextView) row.findViewById(R.id.productDescriptionText);
			Button buy = (Button) row.findViewById(R.id.productBuyButton);
			if (inventory.hasPurchase(item.getSku())) {
				description.setText(R.string.products_text_purchased);
				buy.setVisibility(View.GONE);
			} else {
				description.setText(item.getDescription());
				// Made visible again because a recycled row may come from a purchased product
				// whose button was hidden.
				buy.setVisibility(View.VISIBLE);
				// The listener is replaced on each bind and captures this position's item, so a
				// recycled button buys the product it now shows.
				buy.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						((BuyScreenActivity) getActivity()).onBuyCodeButtonClicked(item);
					}
				});
			}
			return row;
		}
	}
}
