/*
 * Shows a details dialog for one MapItem. createView fills a ListView through DetailAdapter with
 * the item's labelled fields, then command rows, then function rows, and adds a row of icon
 * buttons for functions that have an icon. When the item has a location and the "location_db"
 * entitlement is held, two AsyncTasks look up a nearby place name and a street address in the
 * background, write them into the model and refresh the list. Dismissing the dialog cancels those
 * tasks, saves the model and clears dialog and rootView; the task callbacks and refreshes rely on
 * that null check. The class also serves as the MapActivity.ActionListener handed to the model, so
 * contact-pick results and action callbacks come back here and refresh the list.
 */
package app.areas;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.location.Address;
import android.location.Geocoder;
import android.net.Uri;
import android.os.AsyncTask;
import android.provider.ContactsContract;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.account.MapActivity;
import app.account.PurchaseManager;
import com.evbelor.jahtikartta.MapViewActivity;
import com.evbelor.jahtikarttalibrary.AppUtils;
import com.evbelor.jahtikarttalibrary.TrackerCommand;
import com.evbelor.jahtikarttalibrary.TrackerLog;
import com.evbelor.main.MapApp;
import com.evbelor.util.RequestParams;
import com.jorma.jahtikartta.R;
import org.osmdroid.util.GeoPoint;
import validation.Assert;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Passed to the model as its action listener when an editable row gains focus, so model-started
 * actions report back through onAction and onActivityResult.
 */
public class NavigableObjectDialog implements MapItem.MenuListener, MapActivity.ActionListener {

    /**
     * Null until createView runs and again after dismissal; the background task callbacks check it
     * before touching any view.
     */
    private View rootView;
    /**
     * Set only by show(); stays null when the view is created directly with createView, which
     * changes how dismiss() behaves.
     */
    private AlertDialog dialog;
    private final MapItem model;
    /**
     * The two lookup tasks are kept so the dismiss listener can cancel them.
     */
    private GeocodeTask geocodeTask;
    private LocationNameTask nameTask;
    public static final String TAG = "d";

    /**
     * initView runs here, so the model is prepared before createView or show builds any rows.
     */
    NavigableObjectDialog(Context context, MapItem data) {
        this.model = data;
        model.initView(context);
    }

    @Override
    public void onAction() {
        // Redraws every row after the model changed through an action started from a row's focus.
        ListView lv = rootView.findViewById(R.id.detaillistview);
        DetailAdapter da = (DetailAdapter) lv.getAdapter();
        da.notifyDataSetChanged();
    }
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The request code is 2000 plus the item's index, so each item's contact pick comes back
        // under its own code; index 3 gives 2003. Only Activity.RESULT_OK counts, so cancelled
        // picks are ignored.
        if (resultCode == Activity.RESULT_OK && requestCode == (model.getIndex() + 2000)) {
            // The picked contact's URI; its last path segment is used as the phone-table _ID in
            // the query below.
            Uri contactUri = data.getData();
            String lastPathSegment = contactUri.getLastPathSegment();
            // Column order matters: index 0 is read as the number and index 1 as the display name.
            String[] colArray = { ContactsContract.CommonDataKinds.Phone.NUMBER, ContactsContract.PhoneLookup.DISPLAY_NAME };
            Cursor cursor = rootView.getContext().getContentResolver().query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
                    colArray,
                    ContactsContract.CommonDataKinds.Phone._ID + " = ?", new String[] { lastPathSegment }, null );
            // Only the first matching phone row is used; with no match nothing is changed, but the
            // cursor is still closed.
            if (cursor.moveToNext()) {
                String displayName = cursor.getString(cursor.getColumnIndex(colArray[1]));
                TrackerLog.info(TAG, "Set contact " + displayName);
                String number = cursor.getString(cursor.getColumnIndex(colArray[0]));
                // The number becomes the field value through the model, then the list is redrawn
                // so the row shows it.
                model.onTextChanged(number);
                DetailAdapter da = (DetailAdapter) ((ListView) rootView.findViewById(R.id.detaillistview)).getAdapter();
                da.notifyDataSetChanged();
            }
            cursor.close();
        }
    }
    /**
     * createView is passed a null container, so the inflated view has no parent until the builder
     * attaches it.
     */
    public void show(Context context) {
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        createView(inflater, null);
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setView(rootView);
        dialog = builder.show();
        dialog.setCanceledOnTouchOutside(true);
        // AlertDialog windows with no focusable view at creation carry these flags; clearing them
        // lets the EditText rows in the list open the soft keyboard.
        dialog.getWindow().clearFlags(
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE |
                        WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);
        // Closing the dialog in any way, whether cancel, touch outside or dismiss(), ends here, so
        // this is the single place the model is saved.
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialogInterface) {
                // cancel(false) does not interrupt a running lookup, but a cancelled AsyncTask
                // skips onPostExecute, so its result is never applied.
                if (geocodeTask != null)
                    geocodeTask.cancel(false);
                if (nameTask != null)
                    nameTask.cancel(false);
                geocodeTask = null;
                nameTask = null;
                model.save();
                dialog = null;
                // Clearing rootView also makes applyName and applyAddress return early if a result
                // still arrives.
                rootView = null;
            }
        });
        dialog.getWindow().setBackgroundDrawableResource(R.drawable.dialog_rounded_background);

    }
    /**
     * Inflates the layout, starts the optional lookups, builds the icon buttons and attaches
     * DetailAdapter. The same view can be hosted outside a dialog, and dismiss() handles that
     * case.
     */
    public View createView(LayoutInflater inflater, ViewGroup container) {
        Assert.notNull(model);
        TrackerLog.info(TAG, "createView");

        rootView = inflater.inflate(R.layout.navigable_object_detail_dialog, container, false);
        Assert.notNull(rootView);
        // The lookups run only for items with a location and only when the entitlement is held;
        // otherwise the subtitle and colour name keep their model values.
        if (model.getLocation() != null) {
            if (PurchaseManager.getInstance().hasEntitlement("location_db")) {
                nameTask = new LocationNameTask();
                nameTask.execute(model.getLocation());
                geocodeTask = new GeocodeTask();
                geocodeTask.execute(model.getLocation());
            }
        }
        // add function buttons
        ListView lv = rootView.findViewById(R.id.detaillistview);
        ViewGroup buttonContainer = rootView.findViewById(R.id.buttons);
        // Functions with iconRes 0 get no button. The list rows are still built for every
        // function, because getCount includes all of them.
        for (int i = 0; i < model.getFunctionCount(); i++) {
            final MapItem.MenuFunction f = model.getFunction(i);
            if (f.iconRes == 0)
                continue;
            ImageButton button = new ImageButton(rootView.getContext());
            // mutate() gives this button its own drawable state, so the blue tint does not spread
            // to other users of the same icon resource.
            Drawable icon = ContextCompat.getDrawable(rootView.getContext(), f.iconRes).mutate();
            icon.setColorFilter(ContextCompat.getColor(rootView.getContext(), R.color.blue_700), PorterDuff.Mode.SRC_ATOP);
            button.setImageDrawable(icon);
            ViewGroup.LayoutParams rlp = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            final float scale = rootView.getResources().getDisplayMetrics().density;
            // A 10 dp right margin converted to pixels and rounded; at density 2.0 that is
            // 10*2+0.5 = 20.5, stored as 20.
            button.setPadding(0, 0, (int) (10 * scale + 0.5f), 0);
            button.setLayoutParams(rlp);
            button.setBackgroundColor(Color.TRANSPARENT);
            // The tag holds the loop index, but nothing in this class reads it back.
            button.setTag(i);
            // The click handler passes view.getId(), so onMenuClick receives f.labelRes and not the
            // loop index held in the tag.
            button.setId(f.labelRes);
            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    model.onMenuClick(view, view.getId());
                }
            });
            buttonContainer.addView(button);
        }

        if (model == null)
            return rootView;
        // The adapter keeps its own reference to the same model, so edits made through rows and
        // through the dialog reach one object.
        DetailAdapter adapter = new DetailAdapter(model);
        lv.setAdapter(adapter);
        lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // For tracker items, the command rows (the first getCommandCount() rows after the
                // labels) open the command dialog instead. holder.position holds the index
                // relative to the first non-label row for command and function rows.
                if (model instanceof TrackerItem) {
                    DetailAdapter.DetailRowHolder holder = (DetailAdapter.DetailRowHolder) view.getTag();
                    // Tracker command rows open a command dialog instead of a menu action. The
                    // position check skips label rows, and holder.position must fall inside the
                    // command count.
                    if (model.getCommandCount() > 0 && position >= model.getLabelIds().length && holder.position < model.getCommandCount()) {
                        TrackerCommand tc = (TrackerCommand) model.getCommand(holder.position);
                        final CommandDialogHelper cdh = new CommandDialogHelper();
                        // The helper is held on the row holder while its dialog is open and
                        // cleared on either answer.
                        holder.pendingCommand = cdh;
                        // Prefills the command with the current label text for that command before
                        // the dialog shows it.
                        tc.setValue(model.getCommandLabel(holder.position));
                        cdh.showCommandDialog(view.getContext(), (TrackerItem) model, tc, new AppUtils.DialogListener() {
                            @Override
                            public void onPositive() {
                                holder.pendingCommand = null;
                            }

                            @Override
                            public void onNegative() {
                                holder.pendingCommand = null;
                            }
                        });
                        return;
                    }
                }
                // getItemId returns 0 for label and command rows, so only function rows reach
                // onMenuClick; label rows are edited through their focus listener.
                if (id == 0)
                    return;
                // Function rows report their function's labelRes as the id, the same value the
                // icon buttons pass.
                model.onMenuClick(view, (int) id);
            }
        });
        return rootView;
    }

    /**
     * In dialog mode this closes the dialog and fires the dismiss listener. In embedded mode, with
     * no dialog and a live view, the hosting MapViewActivity is switched to tab 0 instead.
     */
    void dismiss() {
        if (dialog != null) {
            dialog.dismiss();
            dialog = null;
        } else if (rootView == null) {
            TrackerLog.debug(TAG, "View is null");
        } else {
            ((MapViewActivity) rootView.getContext()).selectTab(0);
        }
    }

    /**
     * Needs rootView to be non-null. The null checks cover a layout without the list or a list
     * with no adapter yet.
     */
    public void refreshList() {
        ListView lv = rootView.findViewById(R.id.detaillistview);
        if (lv == null)
            return;
        DetailAdapter ia = (DetailAdapter) lv.getAdapter();
        if (ia == null)
            return;
        ia.notifyDataSetChanged();
    }


    /**
     * Finds the nearest known place to the item's location in the background and puts its name
     * into the model's subtitle.
     */
    private class LocationNameTask extends AsyncTask<GeoPoint, Void, String> {
        protected String lookupName(GeoPoint... reqs)
        {
            String result = null;
            GeoPoint point = reqs[0];
            Assert.notNull(rootView);
            MapApp mainApp = MapApp.getInstance();

            // Only the first entry of findNearest's result is used; an empty or null result yields
            // null, which applyName ignores.
            List<RequestParams> items = mainApp.findNearest(point);
            if (items != null && items.size() > 0) {
                result = items.get(0).getName();
            } else
                return null;
            return result;
        }

        /**
         * Runs on the UI thread after the lookup. Each guard covers a case where there is nothing
         * to show or nowhere to show it, such as a dialog closed while the lookup ran.
         */
        protected void applyName(String result)
        {
            if (rootView==null)
                return;
            if (result == null)
                return;
            if (model==null)
                return;
            model.setSubtitle(result);
            ListView lv = rootView.findViewById(R.id.detaillistview);
            DetailAdapter da = (DetailAdapter) lv.getAdapter();
            da.notifyDataSetChanged();
        }

        @Override
        protected String doInBackground(GeoPoint... reqs) {
            return lookupName(reqs);
        }
        @Override
        protected void onPostExecute(String result) {
            applyName(result);
        }

    }
    /**
     * Reverse-geocodes the item's location with the platform Geocoder and stores the address text
     * through setColorName.
     */
    private class GeocodeTask extends AsyncTask<GeoPoint, Void, String> {
        protected String lookupAddress(GeoPoint... reqs)
        {
            String result = null;
            GeoPoint point = reqs[0];
            Assert.notNull(rootView);
            // rootView may be nulled on the UI thread meanwhile, so the application is the context.
            Geocoder geocoder = new Geocoder(MapApp.getInstance(), Locale.getDefault());

            try {
                // GeoPoint's E6 fields are micro-degrees, so 60123456 becomes 60.123456 degrees;
                // only one result is requested.
                List<Address> addresses = geocoder.getFromLocation(point.getLatitudeE6()/1000000.0, point.getLongitudeE6()/1000000.0, 1);
                if (addresses.size() > 0) {
                    result = addresses.get(0).getAddressLine(0);
                    if (addresses.get(0).getMaxAddressLineIndex() > 1)
                        result += ","+addresses.get(0).getAddressLine(1);
                    TrackerLog.info("geocode", result);
                } else
                    return null;
            } catch (IOException e) {
                 return null;
            }
            return result;
        }

        protected void applyAddress(String result)
        {
            if (rootView==null)
                return;
            if (result == null)
                return;
            if (model==null)
                return;
            model.setColorName(result);
            ListView lv = rootView.findViewById(R.id.detaillistview);
            DetailAdapter da = (DetailAdapter) lv.getAdapter();
            da.notifyDataSetChanged();
        }

        @Override
        protected String doInBackground(GeoPoint... reqs) {
            return lookupAddress(reqs);
        }
        @Override
        protected void onPostExecute(String result) {
            applyAddress(result);
        }

    }

    /**
     * Reports a position in the icon list, which is also an index into the model's options array
     * and is passed straight to setIcon.
     */
    public interface IconSelectListener {
        void onIconSelected(int position);
    }
    /**
     * Rows are ordered as L label rows, then C command rows, then F function rows, with counts
     * from the model. Label rows pick a layout by their label resource id, and every row at or
     * past L is drawn as a function row.
     */
    public class DetailAdapter extends BaseAdapter {
        MapItem model;
        /**
         * Remembers the first parent ViewGroup passed to any get*View call; nothing in this class
         * reads it back.
         */
        ViewGroup parent;

        public DetailAdapter(MapItem model) {
            this.model = model;
        }

        /**
         * Used only for the key_show_as_area row and casts the model to Route, so that label may
         * appear only on Route items.
         */
        public View getCheckboxView(int position, View convertView, ViewGroup viewGroup) {
            if (parent == null)
                parent = viewGroup;
            DetailRowHolder holder;

            LayoutInflater inflater = (LayoutInflater) viewGroup.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.row_checkbox, null);
                holder = new DetailRowHolder();
                convertView.setTag(holder);
                holder.checkBox = convertView.findViewById(R.id.checkBox);
                holder.nameText = convertView.findViewById(R.id.NAME);
            } else {
                holder = (DetailRowHolder) convertView.getTag();
            }

            Route route = (Route) model;
            holder.checkBox.setChecked(route.showAsArea);
            // A new listener is set on every bind so a recycled checkbox always writes to this
            // adapter's model.
            holder.checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                    ((Route) model).setShowAsArea(isChecked);
                }
            });
            holder.nameText.setText(model.getLabelText(viewGroup.getContext(), position));
            return convertView;
        }
        /**
         * Receives the row index minus L, so command and function rows both come here with
         * positions counted from the first non-label row; that index is what onItemClick compares
         * with the command count.
         */
        public View getFunctionView(int position, View convertView, ViewGroup viewGroup) {
            if (parent == null)
                parent = viewGroup;
            DetailRowHolder holder;

            LayoutInflater inflater = (LayoutInflater) viewGroup.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.row_function, null);
                holder = new DetailRowHolder();
                convertView.setTag(holder);
                holder.nameText = convertView.findViewById(R.id.NAME);
            } else {
                holder = (DetailRowHolder) convertView.getTag();
            }

            holder.nameText.setText(model.getFunctionLabel(viewGroup.getContext(), position));
            holder.position = position;
            return convertView;
        }
        /**
         * Shows the coordinate-hint field's text read-only in the same row_function layout that
         * function rows use; both share view type 0, so recycled views of that type fit either.
         */
        public View getChoiceView(int position, View convertView, ViewGroup viewGroup) {
            if (parent == null)
                parent = viewGroup;
            DetailRowHolder holder;

            LayoutInflater inflater = (LayoutInflater) viewGroup.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.row_function, null);
                holder = new DetailRowHolder();
                convertView.setTag(holder);
                holder.nameText = convertView.findViewById(R.id.NAME);
            } else {
                holder = (DetailRowHolder) convertView.getTag();
            }


            int labelIndex = model.getLabelIds()[position];
            holder.nameText.setText(model.getFieldText(labelIndex));
            holder.position = position;
            return convertView;
       }
        /**
         * Builds the icon picker row again on every bind, loading one bitmap per model option into
         * a horizontal RecyclerView.
         */
        public View getIconView(int position, View convertView, ViewGroup viewGroup) {
            if (parent == null)
                parent = viewGroup;
            DetailRowHolder holder;

            LayoutInflater inflater = (LayoutInflater) viewGroup.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.row_gallery, null);
                holder = new DetailRowHolder();
                convertView.setTag(holder);
                holder.nameText = convertView.findViewById(R.id.NAME);
            } else {
                holder = (DetailRowHolder) convertView.getTag();
            }

            holder.nameText.setText(viewGroup.getContext().getString(R.string.key_icon));
            RecyclerView iconList = convertView.findViewById(R.id.rvIcons);
            RecyclerView.LayoutManager layoutManager = new LinearLayoutManager(viewGroup.getContext(), LinearLayoutManager.HORIZONTAL, false);
            iconList.setLayoutManager(layoutManager);
            String[] options = model.getOptions();
            List<Bitmap> icons = new ArrayList<Bitmap>();
            for (String icon: options) {
                Bitmap iconBitmap = MapItem.loadIconBitmap(viewGroup.getContext(), icon);
                icons.add(iconBitmap);
            }
            IconAdapter ia = new IconAdapter(icons);
            iconList.setAdapter(ia);
            final ImageView selected = convertView.findViewById(R.id.ivSelected);
            // model.getIcon() is used as an index into the options list, so it must lie within 0
            // and options.length - 1.
            selected.setImageBitmap(icons.get(model.getIcon()));
            selected.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Tapping the current icon swaps it for the full list; picking an icon in
                    // onIconSelected swaps them back and stores the choice.
                    selected.setVisibility(View.GONE);
                    iconList.setVisibility(View.VISIBLE);
                }
            });
            ia.setListener(new IconSelectListener() {
                @Override
                public void onIconSelected(int position) {
                    model.setIcon(position);
                    Bitmap icon = icons.get(position);
                    selected.setImageBitmap(icon);
                    selected.setVisibility(View.VISIBLE);
                    iconList.setVisibility(View.GONE);
                }
            });
            return convertView;
        }

        /**
         * Example: 5 labels, 2 commands and 3 functions give 10 rows, with commands at 5 and 6 and
         * functions at 7 to 9.
         */
        @Override
        public int getCount() {
            int optsLen = model.getLabelIds().length;
            return optsLen + model.getFunctionCount() + model.getCommandCount();
        }

        /**
         * Label rows yield their label resource id; every later row is mapped to the function at
         * index i minus L minus C.
         */
        @Override
        public Object getItem(int i) {
            int optsLen = model.getLabelIds().length;
            if (i < model.getLabelIds().length)
                return model.getLabelIds()[i];

            return model.getFunction(i - optsLen - model.getCommandCount());
        }

        /**
         * Returns 0 for label and command rows and the function's labelRes otherwise; onItemClick
         * treats 0 as "no menu action".
         */
        @Override
        public long getItemId(int i) {
            int optsLen = model.getLabelIds().length;
            if (i < model.getLabelIds().length)
                return 0;
            if (i < model.getLabelIds().length + model.getCommandCount())
                return 0;

            return model.getFunction(i - optsLen - model.getCommandCount()).labelRes;
        }

        /**
         * Type 1 is the plain property row, 2 the icon picker, 3 the show-as-area checkbox, and 0
         * covers the coordinate-hint row plus all command and function rows. Each type maps to one
         * layout, so the ListView hands back a compatible recycled view.
         */
        @Override
        public int getItemViewType(int pos) {
            int ret = 0;

            if (model == null)
                return 1;
            if (pos < model.getLabelIds().length) {
                int labelIndex = model.getLabelIds()[pos];
                if (labelIndex == R.string.key_icon)
                    ret = 2;
                else if (labelIndex == R.string.key_show_as_area)
                    ret = 3;
                else if (labelIndex != R.string.key_coordinate_hint)
                    ret = 1;
            }
            return ret;
        }
        @Override
        public int getViewTypeCount() {
            return 4;
        }
        /**
         * Dispatches by row index and label id to the specialised builders; only ordinary property
         * rows are built inline below.
         */
        @Override
        public View getView(int i, View row, ViewGroup viewGroup) {
            DetailRowHolder holder;

            if (i >= model.getLabelIds().length)
                return getFunctionView(i - model.getLabelIds().length, row, viewGroup);
            int labelIndex = model.getLabelIds()[i];
            if (labelIndex == R.string.key_icon)
                return getIconView(i, row, viewGroup);
            if (labelIndex == R.string.key_show_as_area)
                return getCheckboxView(i, row, viewGroup);
            if (labelIndex == R.string.key_coordinate_hint)
                return getChoiceView(i, row, viewGroup);
            if (row == null) {
                LayoutInflater inflater = (LayoutInflater) viewGroup.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                row = inflater.inflate(R.layout.row_property, null);
                holder = new DetailRowHolder();
                row.setTag(holder);
                holder.nameText = row.findViewById(R.id.NAME);
                holder.valueText = row.findViewById(R.id.VALUE);
                holder.editText = row.findViewById(R.id.EDIT_VALUE);
                holder.position = i;
            } else {
                holder = (DetailRowHolder) row.getTag();
                // A recycled row may have held a latitude or longitude field, so its coordinate
                // filters are removed before the row is rebound to a different field.
                holder.editText.removeTextChangedListener(holder.latWatcher);
                holder.editText.removeTextChangedListener(holder.lonWatcher);
            }
            final DetailRowHolder theHolder = holder;
            // Gaining focus hands the label to the model together with this dialog as the
            // listener. Losing focus commits the typed text through applyKeyValue. The label is
            // looked up through theHolder.position when the event fires, so it follows the row's
            // current binding.
            holder.editText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                @Override
                public void onFocusChange(View view, boolean hasFocus) {
                    if (hasFocus) {
                        int labelIdx = model.getLabelIds()[theHolder.position];
                        TrackerLog.info(TAG, view.getContext().getString(labelIdx));
                        model.onMenuAction(view, labelIdx, NavigableObjectDialog.this);
                    } else {
                        model.applyKeyValue(viewGroup.getContext(), model.getLabelIds()[theHolder.position], theHolder.editText.getText().toString());
                    }
                }

            });
            holder.position = i;
            // Latitude and longitude get a numeric keyboard plus a CoordinateWatcher that rejects
            // text not matching the coordinate pattern; a fresh watcher is attached on each bind.
            if (labelIndex == R.string.key_latitude) {
                holder.editText.setRawInputType(InputType.TYPE_CLASS_NUMBER);
                holder.latWatcher = new CoordinateWatcher();
                holder.editText.addTextChangedListener(holder.latWatcher);
            } else if (labelIndex == R.string.key_longitude) {
                    holder.editText.setRawInputType(InputType.TYPE_CLASS_NUMBER);
                    holder.lonWatcher = new CoordinateWatcher();
                    holder.editText.addTextChangedListener(holder.lonWatcher);
            } else if (labelIndex == R.string.key_imei) {
                holder.editText.setInputType(InputType.TYPE_CLASS_NUMBER);
            } else {
                holder.editText.setInputType(InputType.TYPE_CLASS_TEXT);
            }
            holder.nameText.setText(model.getLabelText(viewGroup.getContext(), i));
            // Editable fields show the EditText and hide the plain text view, and read-only fields
            // do the reverse; both read the value from getFieldText.
            if (model.isFieldEditable(labelIndex)) {
                holder.valueText.setVisibility(View.GONE);
                holder.editText.setVisibility(View.VISIBLE);
                holder.editText.setText(model.getFieldText(labelIndex));
            } else {
                holder.valueText.setVisibility(View.VISIBLE);
                holder.editText.setVisibility(View.GONE);
                holder.valueText.setText(model.getFieldText(labelIndex));
            }
            return row;
        }
        /**
         * Keeps the last text that matched MapItem.coordinatePattern and puts it back whenever an
         * edit makes the field stop matching. Because lastValid starts empty, an invalid first
         * edit clears the field.
         */
        private class CoordinateWatcher implements TextWatcher {
            private String lastValid = "";
            @Override
            public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable editable) {
                if (MapItem.coordinatePattern.matcher(editable).matches()) {
                    lastValid = editable.toString();
                } else {
                    // The replacement is itself a text change, so afterTextChanged runs again on
                    // the restored text.
                    editable.replace(0, editable.length(), lastValid);
                }
            }
        }
        /**
         * One holder type for every row layout. Only the fields found in the inflated layout are
         * set, for example checkBox only in checkbox rows and editText only in property rows.
         */
        class DetailRowHolder {
            TextView nameText;
            TextView valueText;
            EditText editText;
            CheckBox checkBox;
            /**
             * The row index the holder is bound to. Property and choice rows store the full list
             * index, while function rows store the index counted from the first non-label row.
             */
            int position;
            CommandDialogHelper pendingCommand;
            CoordinateWatcher latWatcher;
            CoordinateWatcher lonWatcher;
        }
    }
    /**
     * Shows the option bitmaps in a horizontal list and reports taps to the IconSelectListener set
     * by getIconView.
     */
    private class IconAdapter extends RecyclerView.Adapter {
        private List icons;
        IconSelectListener listener;
        public IconAdapter(List<Bitmap> icons) {

            this.icons = icons;
        }

        /**
         * The click reads getAdapterPosition at tap time instead of capturing i, so the reported
         * index matches the holder's current position.
         */
        public void bindIcon(IconHolder holder, int i) {
            holder.iconView.setOnClickListener(new  View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (listener != null) {
                        int pos = holder.getAdapterPosition();
                        listener.onIconSelected(pos);
                    }
                }
            });
            holder.iconView.setImageBitmap((Bitmap) icons.get(i));
        }

        @Override
        public IconHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
            LayoutInflater inflater = LayoutInflater.from(viewGroup.getContext());
            View convertView = inflater.inflate(R.layout.item_image_adapter, viewGroup, false);
            IconHolder holder = new IconHolder(convertView);
            convertView.setTag(holder);
            return holder;
        }

        public void setListener(IconSelectListener listener) {
            this.listener = listener;
        }

        @Override
        public int getItemCount() {
            return icons.size();
        }

        @Override
        public void onBindViewHolder(@NonNull RecyclerView.ViewHolder iconHolder, int i) {
            bindIcon((IconHolder) iconHolder, i);
        }

        /**
         * Holds the single ImageView of one icon cell so it is looked up once per created view.
         */
        public class IconHolder extends RecyclerView.ViewHolder {

            private ImageView iconView;

            public IconHolder(View view) {
                super(view);
                iconView = view.findViewById(R.id.imageView);
            }
        }
    }
}
