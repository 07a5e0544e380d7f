/*
 * Turns each string in the list into a row: "__banner" and "__tacs" inflate fixed layouts, and any
 * other string is treated as a product id. Product rows take their name and description from the
 * static price, description and purchase-flag fields on PurchaseManager. A new view is inflated on
 * every call.
 */
package com.valrenia.outfrontfree.view.upgrade;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.valrenia.outfrontfree.OutFrontApp;
import com.valrenia.outfrontfree.R;
import com.valrenia.outfrontfree.model.purchasemanager.PurchaseManager;
import com.valrenia.outfrontfree.view.component.FillWidthImageView;

import java.util.ArrayList;

public class UpgradeAdapter extends ArrayAdapter<String> {

    /**
     * The owning screen, used for the inflater, resources and application.
     */
    Upgrade activity;

    public UpgradeAdapter(Upgrade activity, int resource, ArrayList<String> objects) {
        super(activity, resource, objects);

        this.activity = activity;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        activity.getSharedPreferences(activity.getPackageName() + "_preferences", Context.MODE_MULTI_PROCESS);
        String item = getItem(position);
        LayoutInflater inflater = activity.getLayoutInflater();

        // convertView is never reused, because the three row kinds use different layouts and a
        // recycled view could be the wrong kind.
        if (item.equals("__banner")) {
            convertView = inflater.inflate(R.layout.settings_list_item_banner, parent, false);
            FillWidthImageView image = (FillWidthImageView) convertView.findViewById(R.id.image);
            image.setImageDrawable(activity.getResources().getDrawable(R.drawable.promo_upgrade));
        } else if (item.equals("__tacs")) {
            convertView = inflater.inflate(R.layout.upgrade_list_tac_item, parent, false);
        } else {
            convertView = inflater.inflate(R.layout.upgrade_list_item, parent, false);
            // The tag carries the product id on the row view.
            convertView.setTag(item);
            TextView name = (TextView)convertView.findViewById(R.id.name);
            TextView description = (TextView)convertView.findViewById(R.id.description);

            if (item.equals("com.valrenia.outfrontfree.monthly_plus_subscription")) {
                OutFrontApp app = (OutFrontApp) activity.getApplication();
                // A null price becomes an empty string, so the title ends in a space rather than
                // the text "null".
                String price = PurchaseManager.monthly_price != null ? PurchaseManager.monthly_price : "";

                // Once owned, the title shows the plan name plus price; before that, a trial title
                // is shown instead.
                if (PurchaseManager.monthly_subscription_purchased)
                    name.setText(activity.getResources().getString(R.string.monthly_subscription) + " " + price);
                else
                    name.setText(getContext().getResources().getString(R.string.try_plus));

                String d = PurchaseManager.monthly_description + " " +
                        activity.getResources().getString(R.string.cancel_any_time);
                // Before purchase, every "|PRICE|" in the begin text is replaced with the price;
                // for example, a price of "2.99" turns "then |PRICE|" into "then 2.99".
                if (!PurchaseManager.monthly_subscription_purchased) {
                    d = d + " " + activity.getResources().getString(R.string.subscription_will_begin).replace("|PRICE|", price);
                }

                description.setText(d);
            }

            if (item.equals("com.valrenia.outfrontfree.year_plus_subscription")) {

                // The yearly row ignores purchase state and always shows the plan name with its
                // price, followed by a fixed English cancellation sentence.
                String price = PurchaseManager.yearly_price != null ? PurchaseManager.yearly_price : "";
                name.setText(activity.getResources().getString(R.string.yearly_subscription) + " " + price);
                description.setText(PurchaseManager.yearly_description + " Cancel your subscription at any time.");
            }
        }

        // Product ids matching neither branch keep the default text from upgrade_list_item.
        return convertView;
    }
}
