/*
 * Shows the user's subscription status and active purchases in a two-group expandable list, and
 * lets them start a subscription or restore earlier purchases. onViewCreated builds the adapter
 * first, then registers this fragment as the PurchaseManager listener and asks for products, so
 * the callbacks that push CustomerInfo and product lists into the adapter always find it in place.
 * Group 0 reads the subscription state straight from PurchaseManager on every redraw, while group
 * 1 lists the entitlements held in the adapter's cached CustomerInfo. showLoading switches between
 * a progress text and the list while a fetch or restore is running.
 */
package app.account;

import android.content.Context;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import com.evbelor.jahtikartta.MapViewActivity;
import com.evbelor.jahtikarttalibrary.TrackerLog;
import com.evbelor.util.Cancellable;
import com.evbelor.util.CustomActionBar;
import com.jorma.jahtikartta.R;
import com.revenuecat.purchases.CustomerInfo;
import com.revenuecat.purchases.EntitlementInfo;
import com.revenuecat.purchases.PurchasesError;
import com.revenuecat.purchases.interfaces.PurchaseCallback;
import com.revenuecat.purchases.interfaces.ReceiveCustomerInfoCallback;
import com.revenuecat.purchases.models.StoreProduct;
import com.revenuecat.purchases.models.StoreTransaction;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

public class PurchaseFragment extends Fragment implements Cancellable, PurchaseManager.PurchaseListener
{
    /**
     * Log tag passed to TrackerLog from setupNavBar.
     */
    final static String TAG =  "o";

    /**
     * Row views cached on each inflated child row with setTag, so recycled rows skip the
     * findViewById lookups.
     */
    class ViewHolder
    {
        TextView titleView;
        TextView descriptionView;
        ImageView iconView;
    };


    /**
     * Created in onViewCreated; every listener callback and onResume dereference it, so they rely
     * on the view having been created first.
     */
    private PurchaseListAdapter adapter;
    /**
     * Time in milliseconds compared against the current list click; zero is treated as no earlier
     * click.
     */
    private long lastItemClickTime;
    /**
     * Counts list item clicks that come less than a second apart, and is set back to zero after a
     * gap of one second or more.
     */
    private int clickCount;

    /**
     * Restores purchases through PurchaseManager; both outcomes clear the loading state that the
     * Restore button turned on, and on success the restored CustomerInfo replaces the adapter's
     * data and the list is redrawn.
     */
    void restorePurchases2()
    {
        PurchaseManager.getInstance().restorePurchases3(new ReceiveCustomerInfoCallback() {
            @Override
            public void onError(@NonNull PurchasesError error) {
                showLoading(false);
                PurchaseManager.getInstance().showError(getActivity(), error);
            }

            @Override
            public void onReceived(@NonNull CustomerInfo customerInfo) {
                showLoading( false );
                adapter.setCustomerInfo( customerInfo );
                adapter.notifyDataSetChanged();
            }
        });
    }


    /**
     * Attaches an empty argument Bundle; the fragment reads no arguments.
     */
    public static PurchaseFragment newInstance()
    {
        Bundle args = new Bundle();

        PurchaseFragment fragment = new PurchaseFragment();
        fragment.setArguments(args);
        return fragment;
    }

    public PurchaseFragment()
    {
    }

    /**
     * Listener callback with fresh customer data; it also ends the loading state that
     * onViewCreated shows when nothing was cached.
     */
    @Override
    public void onCustomerInfo(CustomerInfo customerInfo) {
        adapter.setCustomerInfo( customerInfo );
        adapter.notifyDataSetChanged();
        showLoading(false);
    }

    /**
     * Listener callback with the store products; the child click handler picks from this list by
     * child position.
     */
    @Override
    public void onProductsLoaded(List products) {
        adapter.setProducts( products );
        adapter.notifyDataSetChanged();
    }

    /**
     * Always returns true, after switching the host activity back to tab 0; the cast needs the
     * host to be a MapViewActivity.
     */
    @Override
    public boolean isCancelled() {
        ((MapViewActivity)getActivity()).selectTab( 0 );
        return true;
    }


    /**
     * Group 0 always has exactly one child, the subscription status line. Group 1 has one child
     * per active entitlement in the cached CustomerInfo, and none until that info arrives.
     */
    public class PurchaseListAdapter extends BaseExpandableListAdapter
    {
        private Context context;
        private CustomerInfo customerInfo;
        /**
         * Raw list of StoreProduct objects; it stays null until onProductsLoaded runs.
         */
        private List products;

        public PurchaseListAdapter(Context context)
        {
            this.context = context;
        }

        public void setCustomerInfo( CustomerInfo customerInfo ) {
            this.customerInfo = customerInfo;
        }

        public void setProducts( List products )
        {
            this.products = products;
        }

        /**
         * Returns a String for every position, and getChildView casts it that way.
         */
        public Object getChild(int groupPosition, int childPosition)
        {
            if( groupPosition == 0 ) {
                boolean subscribed = PurchaseManager.getInstance().hasActivePro();
                if( subscribed ) {
                    Date expirationDate = PurchaseManager.getInstance().getProExpirationDate();
                    // The expiry date is formatted as day.month.two-digit-year; with no date the
                    // text just ends after the label.
                    String tmp = expirationDate != null ? new SimpleDateFormat("dd.MM.yy").format(expirationDate) : "";
                    String title = String.format("%s %s.", getString(R.string.subscription_active_expires), tmp);
                    return title;
                }
                else {
                    return getString(R.string.subscription_inactive );
                }
            }

            if( customerInfo == null )
                return "";

            // Active entitlements are taken in the order their map's values() gives, and
            // getChildView indexes the same array, so a title and its icon stay paired as long as
            // the map is unchanged between the two calls.
            EntitlementInfo entitlement = (EntitlementInfo) customerInfo.getEntitlements().getActive().values().toArray()[ childPosition ];
            return PurchaseManager.getInstance().describeEntitlement(getContext(), entitlement );
        }

        /**
         * Ids are plain child positions, which is why hasStableIds reports false.
         */
        public long getChildId(int groupPosition, int childPosition) {
            return childPosition;
        }


        /**
         * The same row layout serves both groups; only the icon choice differs.
         */
        public View getChildView(int groupPosition, int childPosition, boolean lastChild, View convertView, ViewGroup parent) {
            String title = (String) getChild(groupPosition, childPosition);
            ViewHolder holder;

            // Inflates a new row only when there is no recycled view; a recycled row already
            // carries its ViewHolder in the tag.
            if (convertView == null) {
                LayoutInflater infalInflater = (LayoutInflater) getContext()
                        .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                convertView = infalInflater.inflate(R.layout.row_purchase, null);
                holder = new ViewHolder();

                holder.titleView = convertView.findViewById(R.id.title);
                holder.descriptionView = convertView.findViewById(R.id.description);
                holder.iconView = convertView.findViewById(R.id.icon);

                convertView.setTag(holder);
            }
            else
                holder = (ViewHolder) convertView.getTag();

            // Both the status line and the entitlement descriptions go into the description view.
            holder.descriptionView.setText( title );

            if( groupPosition == 0 ) {
                holder.iconView.setImageDrawable( ContextCompat.getDrawable(getActivity(), R.drawable.jahtikartta) );
            }
            else if( customerInfo != null ) {

                EntitlementInfo entitlement = (EntitlementInfo) customerInfo.getEntitlements().getActive().values().toArray()[ childPosition ];
                // Only the entitlement whose product identifier is "location_db" gets the database
                // icon; every other entitlement uses the app icon.
                if( entitlement.getProductIdentifier().equals("location_db") ) {
                    holder.iconView.setImageDrawable(ContextCompat.getDrawable(getActivity(), R.drawable.ic_database));
                }
                else  {
                    holder.iconView.setImageDrawable(ContextCompat.getDrawable(getActivity(), R.drawable.jahtikartta));
                }
            }
            return convertView;

        }

        /**
         * Example: with two active entitlements the list shows one status row plus two purchase
         * rows.
         */
        public int getChildrenCount(int groupPosition) {
            if( groupPosition == 0 ) {
                return 1;
            }

            if( customerInfo == null )
                return 0;

            return customerInfo.getEntitlements().getActive().size();
        }

        /**
         * The four leading spaces indent the bold header text.
         */
        public Object getGroup(int groupPosition) {
            if( groupPosition == 0 )
                return "    " + PurchaseFragment.this.getContext().getString(R.string.subscription_status);
            else
                return "    " + PurchaseFragment.this.getContext().getString(R.string.purchases);
        }

        public int getGroupCount() {
            return 2;
        }

        public long getGroupId(int groupPosition) {
            return groupPosition;
        }

        /**
         * Group headers use the platform's single-line list item, shown in bold.
         */
        public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
            String text = (String) getGroup(groupPosition);

            if (convertView == null) {
                LayoutInflater infalInflater = (LayoutInflater) getContext()
                        .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                convertView = infalInflater.inflate(android.R.layout.simple_list_item_1, null);
            }

            TextView tv = convertView.findViewById(android.R.id.text1);
            tv.setTypeface(null, Typeface.BOLD);
            tv.setText(text);
            return convertView;
        }

        /**
         * False because the ids are positions and shift whenever the entitlement set changes.
         */
        public boolean hasStableIds() {
            return false;
        }

        public boolean isChildSelectable(int groupPosition, int childPosition) {
            return true;
        }
    };


    @Override
    public void onAttach(Context context)
    {
        super.onAttach(context);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        return inflater.inflate(R.layout.billing_activity, container, false);
    }


    /**
     * Either the progress text or the list is visible, never both.
     */
    void showLoading( boolean show )
    {
        // Purchase callbacks can arrive when the fragment has no view, so there is nothing to
        // toggle.
        if( getView() == null )
            return;

        if( !show ) {
            ((TextView) getView().findViewById(R.id.txtInProgress)) .setVisibility( View.GONE);
            ((ListView) getView().findViewById(R.id.purchase_list)) .setVisibility( View.VISIBLE);
        }
        else {
            ((TextView) getView().findViewById(R.id.txtInProgress)) .setVisibility( View.VISIBLE);
            ((ListView) getView().findViewById(R.id.purchase_list)) .setVisibility( View.GONE);
        }
    }

    /**
     * Listener error path: it clears the loading state so the list is not left hidden behind the
     * progress text.
     */
    @Override
    public void onError(PurchasesError error)
    {
        showLoading(false);
        PurchaseManager.getInstance().showError(getContext(), error );
    }


    @Override
    public void onResume() {
        super.onResume();
        MapViewActivity act = (MapViewActivity)getActivity();
        // Redraws so the status row picks up the current subscription state from PurchaseManager,
        // which may have changed while the fragment was paused.
        adapter.notifyDataSetChanged();
    }

    /**
     * The order here matters: the adapter must exist before setListener and fetchProducts, because
     * their callbacks write straight into it.
     */
    @Override
    public void onViewCreated( final View view, @Nullable Bundle savedInstanceState)
    {
        // setupNavBar reads the root through getView(), which already returns the view passed in
        // here.
        setupNavBar();
        ExpandableListView listView = view.findViewById(R.id.purchase_list);

        listView.setAdapter(adapter = new PurchaseListAdapter(getContext()));
        // Both groups start expanded so status and purchases are visible without tapping.
        listView.expandGroup(0);
        listView.expandGroup(1);

        TextView textViewInstructions = new TextView(getContext());
        textViewInstructions.setText( getString(R.string.pro_version_description) );
        // The description text sits above the groups as a list header.
        listView.addHeaderView(textViewInstructions);

        PurchaseManager.getInstance().setListener( this );
        // Cached customer info fills the list at once; without it the progress text stays until
        // onCustomerInfo or onError ends it.
        CustomerInfo cachedInfo = PurchaseManager.getInstance().getCustomerInfo2();
        if( cachedInfo != null ) {
            adapter.setCustomerInfo( cachedInfo );
            adapter.notifyDataSetChanged();
            showLoading(false);
        }
        else {
            showLoading(true);
        }

        PurchaseManager.getInstance().fetchProducts( this );

        // Only the status row in group 0 starts a purchase; clicks in group 1 and clicks before
        // products load are consumed with no action.
        listView.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {
            @Override
            public boolean onChildClick(ExpandableListView expandableListView, View view, int groupPosition, int childPosition, long l)
            {
                if( groupPosition == 1 )
                    return true;

                if( adapter.products == null)
                    return true;

                // Group 0 has a single child, so this always reads the first product.
                StoreProduct product = (StoreProduct) adapter.products.get( childPosition);
                PurchaseManager.getInstance().showPurchaseDialog( getActivity(), getString(R.string.subscribe), new PurchaseCallback() {
                    @Override
                    public void onCompleted(@NonNull StoreTransaction purchase, @NonNull CustomerInfo customerInfo) {
                        // Redrawing is enough, because the status row asks PurchaseManager for the
                        // subscription state rather than using the adapter's cached info.
                        adapter.notifyDataSetChanged();
                    }
                    @Override
                    public void onError(@NonNull PurchasesError error, boolean userCancelled) {
                        // A purchase the user cancels is silently ignored; any other failure is
                        // shown.
                        if( userCancelled )
                            return;
                        PurchaseManager.getInstance().showError( PurchaseFragment.this.getActivity(), error );
                    }
                });
                // Returning false leaves the click for the list's default handling.
                return false;
            }
        });

        listView.setOnItemClickListener( new AdapterView.OnItemClickListener(){
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                long currentTime = System.currentTimeMillis();
                // A click within a second of the recorded time adds to the count, and a gap of a
                // second or more resets it.
                if ( (lastItemClickTime != 0) && (currentTime - lastItemClickTime >= 1000) ) {
                    // Reset the click count to zero if the time since the last item click is greater than one second
                    clickCount = 0;
                } else {
                    // Increment the click count if the time since the last item click is less than one second
                    clickCount++;
                }
                if( clickCount > 5 ) {
                }
            }
        });
    }


    /**
     * Configures the shared action bar: titled Purchases, with an inert, empty left button and a
     * right button that restores purchases.
     */
    public void setupNavBar()
    {
        CustomActionBar view = getView().findViewById(R.id.navigable_action_bar);
        TrackerLog.info(PurchaseFragment.TAG, "setupNavBar");

        view.setTitle( getString(R.string.purchases) );
        view.getButtonLeft().setText("");
        view.getButtonLeft().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
            }
        });

        view.getButtonRight().setText( getString(R.string.restore) );
        view.getButtonRight().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The loading state shown here is cleared by either callback of restorePurchases2.
                showLoading(true);
                restorePurchases2();
            }
        });
    }
}
