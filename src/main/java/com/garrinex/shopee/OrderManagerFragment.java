/*
 * Lists orders from the sales info table and lets the user filter, open, pay, print, delete and
 * select them. onCreate sets the default filter, the repository and the adapter, so it must run
 * before onCreateView, which wires the list and buttons and ends with applyFilter. applyFilter
 * turns filterValues into a WHERE clause and loadOrders fills allOrders and filteredOrders from
 * it. The adapter shows filteredOrders, and its text filter narrows that list by order number
 * without querying the database. The filter dialog edits a copy of filterValues through the
 * listener classes, and only its confirm and clear buttons change the active filter.
 */
package com.garrinex.shopee;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.database.Cursor;
import android.graphics.Color;
import android.os.Bundle;
import android.support.design.widget.TextInputEditText;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.Filter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

public final class OrderManagerFragment extends android.support.v4.app.Fragment
{
    private String salesInfoKey = "sales_info";
    private String appTag = "Shopee";

    /**
     * Every order from the last loadOrders call; the text filter searches this list, so it keeps
     * the full result while the shown list is narrowed.
     */
    private ArrayList<SalesInfos> allOrders = new ArrayList<>();
    /**
     * The adapter's own backing list; getView and the click handlers index it by row position, so
     * it must match what the list shows.
     */
    private ArrayList<SalesInfos> filteredOrders = new ArrayList<>();
    private ArrayAdapter<SalesInfos> adapter;

    /**
     * Active filter with the keys from, to, status, transaction, clientName and supplierName;
     * applyFilter unboxes status and transaction, so resetFilter must fill them before it runs.
     */
    private ContentValues filterValues = new ContentValues();

    /**
     * Package-private so that DeleteAllChoiceListener can clear tables through it.
     */
    ShopRepository orderRepo = null;
    private SettingsManager settings = null;

    private MoneyFormatter priceFormatter = new MoneyFormatter();

    /**
     * Order numbers ticked in the list, kept free of duplicates; when it is not empty, the clear
     * button deletes these orders instead of whole tables.
     */
    private ArrayList<String> selectedOrderNums = new ArrayList<>();

    public OrderManagerFragment() {}

    /**
     * Default filter: from yesterday's date to today's date, any payment status and any
     * transaction type (2 adds no condition in applyFilter), and no party name. Only the day part
     * reaches the strings, so the times chosen by getDayEnd and getToday are dropped.
     */
    void resetFilter() {
        SimpleDateFormat formatter = new SimpleDateFormat("dd/MM/yyyy");
        filterValues.put("from", formatter.format(getDayEnd(-1)));
        filterValues.put("to", formatter.format(getToday()));
        filterValues.put("status", 2);
        filterValues.put("transaction", 2);
        filterValues.put("clientName", "");
        filterValues.put("supplierName", "");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container) {
        final View rootView = inflater.inflate(R.layout.fragment_order_manager, container, false);
        final ListView salesInfosList = (ListView)rootView.findViewById(R.id.orderList);
        // The adapter is built in onCreate, which runs earlier in the fragment lifecycle.
        salesInfosList.setAdapter(adapter);

        salesInfosList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, final int position, long id) {
                // Positions refer to filteredOrders, since that is the list the adapter shows.
                final SalesInfos infos = filteredOrders.get(position);
                // The card gets the order's lines and subs, fetched again by order number, a Party
                // built from the order's client fields, and the activity's current user.
                OrderCardFragment orderCard = OrderCardFragment.create(
                    infos,
                    orderRepo.listSalesByOrder(infos.orderNum),
                    orderRepo.listOrderSubs(infos.orderNum),
                    new Party(infos.clientId, infos.clientName, "", "", "", infos.clientPhone, infos.type),
                    ((MainActivity) getActivity()).currentUser,
                    0
                );
                // The order's infos text is copied onto the card's own sales info after it has
                // been created.
                orderCard.salesInfo.infos = infos.infos;
                orderCard.show(getFragmentManager(), "order_card");
            }
        });

        salesInfosList.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> adapterView, final View view, final int position, long id) {
                // The order is captured here so that the dialog callbacks act on this row even if
                // the list changes while the dialogs are open.
                final SalesInfos infos = filteredOrders.get(position);

                AlertDialogFragment.OnButtonClickListener listener = new AlertDialogFragment.OnButtonClickListener() {
                    @Override
                    public void onButtonClick(String item) {
                        // The dialog returns the chosen label, so the comparison uses the same
                        // strings that built the menu below.
                        if (item.equals(getString(R.string.pay))) {
                            PaymentDialog paymentDialog = PaymentDialog.newInstance(infos);
                            // The payment dialog is shown without its save action; only onPay does
                            // work here.
                            paymentDialog.showSave = false;
                            paymentDialog.listener = new PaymentDialog.Listener() {
                                @Override
                                public void onPay(int payMethod) {
                                    // Purchases put their quantities back into the stock of stockable products.
                                    if (infos.type != 0) {
                                        // The join keeps only lines of this order whose header is
                                        // an unpaid purchase and whose product, matched by code
                                        // and name, is stockable. Each row gives product id,
                                        // current stock and line quantity. This must run before
                                        // isPaid is set below, because the join requires isPaid
                                        // '0' and would return no rows afterwards.
                                        Cursor cursor = orderRepo.database.executeRawQuery("SELECT " + orderRepo.productsTable + ".id, "
                                                + orderRepo.productsTable + ".stock, " + orderRepo.salesTable + ".quantity FROM "
                                                + orderRepo.salesTable + " INNER JOIN " + orderRepo.productsTable + " ON "
                                                + orderRepo.productsTable + ".code = " + orderRepo.salesTable + ".code AND "
                                                + orderRepo.productsTable + ".name = " + orderRepo.salesTable + ".name INNER JOIN "
                                                + orderRepo.salesInfoTable + " ON " + orderRepo.salesInfoTable + ".orderNum = "
                                                + orderRepo.salesTable + ".orderNum AND " + orderRepo.salesInfoTable
                                                + ".isPaid = '0' AND " + orderRepo.salesInfoTable + ".type = '1'WHERE "
                                                + orderRepo.salesTable + ".orderNum = '" + infos.orderNum + "' AND "
                                                + orderRepo.salesTable + ".type = '1' AND " + orderRepo.productsTable
                                                + ".isStockable = '1'");
                                        if (cursor != null && cursor.getCount() > 0) {
                                            cursor.moveToFirst();
                                            ContentValues stockValues = new ContentValues();
                                            while (!cursor.isAfterLast()) {
                                                stockValues.clear();
                                                // The new stock is the old stock plus the line
                                                // quantity: stock 5 with quantity 3 writes 8.
                                                stockValues.put("stock", cursor.getDouble(1) + cursor.getDouble(2));
                                                orderRepo.database.updateById(orderRepo.productsTable, stockValues, cursor.getInt(0));
                                                cursor.moveToNext();
                                            }
                                        }
                                        if (cursor != null) cursor.close();
                                    }

                                    // The paid flag and the pay method are written as two separate
                                    // updates, each selecting the row by order number.
                                    if (orderRepo.database != null) {
                                        ContentValues paidValues = new ContentValues();
                                        paidValues.put("isPaid", 1);
                                        orderRepo.database.updateWhere(orderRepo.salesInfoTable, paidValues, "orderNum = '" + infos.orderNum + "'");
                                    }

                                    if (orderRepo.database != null) {
                                        ContentValues payValues = new ContentValues();
                                        payValues.put("payMethod", payMethod);
                                        // payInfos is reset to an empty string along with the new
                                        // pay method.
                                        payValues.put("payInfos", "");
                                        orderRepo.database.updateWhere(orderRepo.salesInfoTable, payValues, "orderNum = '" + infos.orderNum + "'");
                                    }

                                    // The in-memory order is updated too, so the row shows as paid
                                    // before any reload.
                                    infos.isPaid = true;
                                    infos.payMethod = payMethod;

                                    adapter.notifyDataSetChanged();

                                    // Only purchases call the activity's loadRows, after their
                                    // stock has changed.
                                    if (infos.type != 0) {
                                        ((MainActivity) getActivity()).loadRows();
                                    }

                                    // The list reloads from the database with the current filter,
                                    // so a newly paid order drops out when the filter shows unpaid
                                    // orders only.
                                    applyFilter();
                                }

                                @Override
                                public void onSave(int payMethod) {}
                            };

                            paymentDialog.show(getFragmentManager(), "");
                        } else if (item.equals(getString(R.string.delete))) {
                            // Deleting asks for confirmation first; only the positive button
                            // cancels the order.
                            final android.support.v7.app.AlertDialog deleteConfirmDialog = new android.support.v7.app.AlertDialog.Builder(view.getContext()).create();
                            deleteConfirmDialog.setTitle(getString(R.string.warning));
                            deleteConfirmDialog.setMessage(getString(R.string.perm_del));

                            deleteConfirmDialog.setButton(DialogInterface.BUTTON_POSITIVE, getString(R.string.ok_btn), new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    String messageTitle = getString(R.string.delete);
                                    String messageText;
                                    // On success the same object is removed from both lists by
                                    // reference, so the row disappears without a reload.
                                    if (orderRepo.cancelOrder(infos.orderNum, true)) {
                                        allOrders.remove(infos);
                                        filteredOrders.remove(infos);

                                        adapter.notifyDataSetChanged();

                                        messageText = getString(R.string.del_success);
                                    } else {
                                        messageText = getString(R.string.del_error);
                                    }

                                    ((MainActivity) getActivity()).showMessageDialog(messageTitle, messageText);
                                    // The result message is shown and loadRows runs on failure as
                                    // well as on success.
                                    deleteConfirmDialog.cancel();

                                    ((MainActivity) getActivity()).loadRows();
                                }
                            });

                            deleteConfirmDialog.setButton(DialogInterface.BUTTON_NEGATIVE, getString(R.string.cancel_btn), new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    deleteConfirmDialog.cancel();
                                }
                            });

                            deleteConfirmDialog.show();
                        } else if (item.equals(getString(R.string.print))) {
                            // Printing uses the default device from settings and fetches the
                            // order's lines and subs again by order number.
                            orderRepo.printReceipt(
                                settings.getDefaultDevice(),
                                getActivity(),
                                orderRepo.listSalesByOrder(filteredOrders.get(position).orderNum),
                                filteredOrders.get(position),
                                orderRepo.listOrderSubs(filteredOrders.get(position).orderNum)
                            );
                        }
                    }
                };

                ArrayList<String> items;
                String title;
                // Unpaid orders get Pay between Delete and Print; paid orders offer only Delete
                // and Print.
                if (! infos.isPaid) {
                    title = getString(R.string.what_to_do);
                    items = new ArrayList<>(Arrays.asList(getString(R.string.delete), getString(R.string.pay), getString(R.string.print)));
                } else {
                    title = getString(R.string.what_to_do);
                    items = new ArrayList<>(Arrays.asList(getString(R.string.delete), getString(R.string.print)));
                }

                AlertDialogFragment choiceDialog = AlertDialogFragment.newInstance("", title, items, 1);
                choiceDialog.listener = listener;
                choiceDialog.show(getFragmentManager(), "");

                // Returning true consumes the long press, so the item click handler above does not
                // also open the order card.
                return true;
            }
        });

        ImageButton btnStatToggle = (ImageButton)rootView.findViewById(R.id.statsToggleBtn);
        btnStatToggle.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                final LinearLayout filterBox = (LinearLayout)rootView.findViewById(R.id.searchBox);
                ViewGroup.LayoutParams params = filterBox.getLayoutParams();
                // Measuring with the exact width and an unspecified height gives the height the
                // box needs for all its content, even while it is collapsed to 0.
                filterBox.measure(View.MeasureSpec.makeMeasureSpec(filterBox.getWidth(), View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
                int initialHeight;
                int finalHeight;

                // The view tag holds the state as "collapsed" or "expanded"; the layout must give
                // the box a tag, because getTag().toString() throws on null.
                if (filterBox.getTag().toString().compareTo("collapsed") == 0) {
                    filterBox.setTag("expanded");

                    initialHeight = 0;
                    finalHeight = filterBox.getMeasuredHeight();
                } else {
                    filterBox.setTag("collapsed");

                    initialHeight = filterBox.getMeasuredHeight();
                    finalHeight = 0;
                }

                // The height runs from 0 to the measured height when expanding, or back to 0 when
                // collapsing, over 250 ms.
                ValueAnimator valueAnimator = ValueAnimator.ofInt(initialHeight, finalHeight);
                valueAnimator.setInterpolator(new AccelerateDecelerateInterpolator());
                valueAnimator.setDuration(250);
                valueAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener()
                {
                    public void onAnimationUpdate(ValueAnimator animator)
                    {
                        ViewGroup.LayoutParams layoutParams = filterBox.getLayoutParams();
                        // Each frame writes the animated height back into the layout params so
                        // that the box resizes.
                        layoutParams.height = (int)animator.getAnimatedValue();
                        filterBox.setLayoutParams(layoutParams);
                    }
                });

                valueAnimator.addListener(new AnimatorListenerAdapter()
                {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        ViewGroup.LayoutParams layoutParams = filterBox.getLayoutParams();
                        // After an expansion the height becomes WRAP_CONTENT, so the box is not
                        // left at the pixel height measured before the animation; a collapse stays
                        // at 0.
                        if (filterBox.getTag().toString().compareTo("expanded") == 0) {
                            layoutParams.height = ViewGroup.LayoutParams.WRAP_CONTENT;
                        }
                    }
                });

                valueAnimator.start();

            }
        });

        ((TextView)rootView.findViewById(R.id.fromTxt)).setText(filterValues.getAsString("from"));
        ((TextView)rootView.findViewById(R.id.toTxt)).setText(filterValues.getAsString("to"));

        // Quick filter field: it narrows the shown list by order number only and does not touch
        // filterValues or the database.
        final TextInputEditText txtOrderFilter = (TextInputEditText)rootView.findViewById(R.id.orderFilterTxt);
        txtOrderFilter.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start,int before, int count) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count)
            {
                // Each change runs the adapter's filter with the whole current text.
                adapter.getFilter().filter(s.toString());
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });

        final ImageButton btnClearFilter = (ImageButton)rootView.findViewById(R.id.clearBtn);
        btnClearFilter.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Whether the selection is deleted is decided when the dialog opens, not when OK
                // is pressed.
                final boolean clearSelection = selectedOrderNums.size() > 0;
                String dialogMessage = getString(clearSelection ? R.string.perm_clear_selection : R.string.perm_clear_list);
                final android.support.v7.app.AlertDialog dialogConfirm = new android.support.v7.app.AlertDialog.Builder(view.getContext()).create();

                dialogConfirm.setTitle(getString(R.string.warning));
                dialogConfirm.setMessage(dialogMessage);

                dialogConfirm.setButton(DialogInterface.BUTTON_POSITIVE, getString(R.string.ok_btn), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (clearSelection) {
                            String failedDeletion = "";
                            // The loop stops at the first order that fails to cancel; orders
                            // cancelled before it stay cancelled, and on failure the list,
                            // selection and rows are not refreshed.
                            for (String orderNum : selectedOrderNums) {
                                if (!orderRepo.cancelOrder(orderNum, true)) {
                                    failedDeletion = orderNum;
                                    break;
                                }
                            }
                            if (failedDeletion.length() > 0) {
                                ((MainActivity)getActivity()).showMessageDialog(getString(R.string.error), getString(R.string.item_delete_error)+ " " +failedDeletion);
                            } else {
                                // On full success the list reloads with no where clause, so it
                                // shows all orders rather than the current filter.
                                loadOrders("");
                                clearSelection();

                                // Emptying the quick filter text keeps the reloaded list from
                                // being narrowed by old text.
                                txtOrderFilter.setText("");
                                ((MainActivity)getActivity()).loadRows();
                            }
                        } else {
                            // With nothing selected, the user chooses which group of orders to
                            // delete, and DeleteAllChoiceListener carries out the choice.
                            AlertDialogFragment deleteChoiceDialog = AlertDialogFragment
                                .newInstance(
                                    "",
                                    getString(R.string.what_to_delete),
                                    new ArrayList<>(Arrays.asList(getString(R.string.sales), getString(R.string.purchases), getString(R.string.all))),
                                    1
                                );
                            deleteChoiceDialog.listener = new DeleteAllChoiceListener(OrderManagerFragment.this);
                            deleteChoiceDialog.show(getFragmentManager(), "");
                        }

                        // The confirmation closes in both branches, whether or not deletion
                        // succeeded.
                        dialogConfirm.cancel();
                    }
                });

                dialogConfirm.setButton(DialogInterface.BUTTON_NEGATIVE, getString(R.string.cancel_btn), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int which) {
                        // Cancelling also drops the current selection.
                        clearSelection();

                        dialogConfirm.cancel();
                    }
                });

                dialogConfirm.show();
            }
        });

        ImageButton btnSearch = (ImageButton)rootView.findViewById(R.id.searchBtn);
        btnSearch.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Emptying the quick filter triggers its watcher, so the list shows all of
                // allOrders again before the dialog opens.
                txtOrderFilter.setText("");

                final ContentValues filters = filterValues;
                final ViewDialogFragment viewDialogFragment = new ViewDialogFragment();
                View dialogView = LayoutInflater.from(rootView.getContext()).inflate(R.layout.order_filter, null);

                // Working copy of the filter: the pick, clear and check listeners write here, and
                // only FilterConfirmListener copies it into filterValues, so closing the dialog
                // any other way leaves the active filter as it was.
                final ContentValues tmpFilters = new ContentValues();
                tmpFilters.putAll(filters);

                final TextInputEditText txtFromDate = (TextInputEditText) dialogView.findViewById(R.id.fromDateTxt);
                txtFromDate.setText(filters.getAsString("from"));
                txtFromDate.setOnClickListener(new FromDateClickListener(OrderManagerFragment.this, txtFromDate));

                final TextInputEditText txtToDate = (TextInputEditText) dialogView.findViewById(R.id.toDateTxt);
                txtToDate.setText(filters.getAsString("to"));
                txtToDate.setOnClickListener(new ToDateClickListener(OrderManagerFragment.this, txtToDate));

                ImageButton btnDateClear = (ImageButton) dialogView.findViewById(R.id.dateClearBtn);
                btnDateClear.setOnClickListener(new DateClearListener(OrderManagerFragment.this, txtFromDate, txtToDate));

                RadioGroup chkStatus = (RadioGroup) dialogView.findViewById(R.id.statusChk);
                // The stored status is used as the index of the radio button to check, so the
                // group needs a child for each value 0, 1 and 2.
                chkStatus.check(chkStatus.getChildAt(filters.getAsInteger("status")).getId());
                // Attaching the listener after the initial check means that check cannot write to
                // tmpFilters, which already holds the same status.
                chkStatus.setOnCheckedChangeListener(new StatusCheckListener(OrderManagerFragment.this, tmpFilters));

                final TextView txtClient = (TextView) dialogView.findViewById(R.id.partyTxt);
                txtClient.setText(filters.getAsString("clientName"));

                ImageButton btnClient = (ImageButton) dialogView.findViewById(R.id.clientBtn);
                btnClient.setOnClickListener(new ClientPickListener(OrderManagerFragment.this, txtClient, tmpFilters));

                ImageButton btnClientClear = (ImageButton) dialogView.findViewById(R.id.clientClearBtn);
                btnClientClear.setOnClickListener(new ClientClearListener(OrderManagerFragment.this, txtClient, tmpFilters));

                final TextView txtSupplier = (TextView) dialogView.findViewById(R.id.supplierTxt);
                txtSupplier.setText(filters.getAsString("supplierName"));

                ImageButton btnSupplier = (ImageButton) dialogView.findViewById(R.id.supplierBtn);
                btnSupplier.setOnClickListener(new SupplierPickListener(OrderManagerFragment.this, txtSupplier, tmpFilters));

                ImageButton btnSupplierClear = (ImageButton) dialogView.findViewById(R.id.supplierClearBtn);
                btnSupplierClear.setOnClickListener(new SupplierClearListener(OrderManagerFragment.this, txtSupplier, tmpFilters));

                final RelativeLayout clientBox = (RelativeLayout) dialogView.findViewById(R.id.clientBox);
                final RelativeLayout supplierBox = (RelativeLayout) dialogView.findViewById(R.id.supplierBox);

                final RadioGroup chkTransactionType = (RadioGroup) dialogView.findViewById(R.id.transactionChk);
                // This listener is attached before the initial check so that the check can run it,
                // which sets which party box is visible and empties the party name that does not
                // match the type in tmpFilters.
                chkTransactionType.setOnCheckedChangeListener(new TransactionCheckListener(OrderManagerFragment.this, clientBox, supplierBox, tmpFilters));
                chkTransactionType.check(chkTransactionType.getChildAt(filters.getAsInteger("transaction")).getId());

                // These labels are on the main screen, not in the dialog; confirm and clear both
                // rewrite them.
                final TextView orderFromDateTxt = (TextView)rootView.findViewById(R.id.fromTxt);
                final TextView orderToDateTxt = (TextView)rootView.findViewById(R.id.toTxt);

                Button btnConfirm = (Button) dialogView.findViewById(R.id.confirmBtn);
                btnConfirm.setOnClickListener(new FilterConfirmListener(OrderManagerFragment.this, tmpFilters, txtFromDate, txtToDate, filters, orderFromDateTxt, orderToDateTxt,viewDialogFragment));

                Button btnClear = (Button) dialogView.findViewById(R.id.clearBtn);
                // Clear resets filterValues directly; tmpFilters and the dialog fields are simply
                // discarded when the dialog closes.
                btnClear.setOnClickListener(new FilterClearListener(OrderManagerFragment.this, orderFromDateTxt, filters, orderToDateTxt, viewDialogFragment));

                viewDialogFragment.contentView = dialogView;
                viewDialogFragment.show(getFragmentManager(), "");
            }
        });

        // The first load uses the default filter from onCreate, so each new view starts with a
        // database query.
        applyFilter();

        return rootView;
    }

    /**
     * Builds one condition per active filter field, joins them with AND and hands the clause to
     * loadOrders. For example, with no dates, status 1 and transaction 0, the clause is "WHERE
     * isPaid=0 AND type=0".
     */
    void applyFilter() {
        List<String> whereParts = new ArrayList<>();

        String dateFromString = filterValues.getAsString("from");
        String dateToString = filterValues.getAsString("to");
        int status = filterValues.getAsInteger("status");
        int type = filterValues.getAsInteger("transaction");
        // Party names are compared in their Base64 form, so the filter text must be encoded before
        // it goes into the clause.
        String clientName = ShopRepository.encodeBase64(filterValues.getAsString("clientName"));
        String supplierName = ShopRepository.encodeBase64(filterValues.getAsString("supplierName"));

        // Timestamps are in seconds. An empty from leaves the lower bound at 0, and an empty to
        // uses the current time; a given to ends at 23:59:59 of that day.
        if (dateFromString.length() > 0 || dateToString.length() > 0) {
            long fromDate = 0;
            // The default upper bound is the current time, in seconds.
            long toDate = Calendar.getInstance().getTimeInMillis() / 1000;

            SimpleDateFormat formatter = new SimpleDateFormat("dd/MM/yyyy");
            try {
                // A from date without a time parses to the start of that day in the local time
                // zone.
                fromDate = dateFromString.length() > 0 ? formatter.parse(dateFromString).getTime() / 1000 : fromDate;
                toDate = dateToString.length() > 0 ? new SimpleDateFormat("dd/MM/yyyy HH:mm:ss").parse(dateToString + " 23:59:59").getTime() / 1000 : toDate;
                // Both bounds are inclusive; if either date fails to parse, the whole range
                // condition is left out.
                whereParts.add("timestamp >= " + fromDate + " AND timestamp <= " + toDate);
            } catch (ParseException e) {
                // An unparsable date leaves the date range out of the filter.
            }
        }

        // Status 0 keeps paid orders, 1 keeps unpaid ones, and 2 adds no condition.
        if (status != 2) {
            whereParts.add( status == 0 ? "isPaid=1" : "isPaid=0" );
        }

        // Type 0 is shown in the list as a client order and type 1 as a supplier order; 2 keeps
        // both.
        if (type != 2) {
            whereParts.add( type == 0 ? "type=0" : "type=1" );
        }

        if (clientName.length() > 0) {
            whereParts.add("clientName='"+clientName+"'");
        }

        if (supplierName.length() > 0) {
            // The supplier name is matched against the same clientName column that the list shows
            // as the party name for both order types.
            whereParts.add("clientName='"+supplierName+"'");
        }

        // With no conditions an empty string is passed, so loadOrders selects every row.
        loadOrders( whereParts.size() > 0 ? "WHERE " + TextUtils.join(" AND ", whereParts) : "" );
    }

    /**
     * Returns 23:59:59 of the day that is offset days from today; an offset of -1 gives yesterday.
     */
    private static Date getDayEnd(int offset) {
        Calendar calendar = Calendar.getInstance();
        calendar.add(Calendar.DATE, offset);
        // set changes the date and the hours, minutes and seconds but keeps the current
        // milliseconds.
        calendar.set(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH), 23, 59, 59);

        return calendar.getTime();
    }

    /**
     * Returns today at 00:01:00, keeping the current milliseconds.
     */
    private static Date getToday() {
        Calendar calendar = Calendar.getInstance();
        calendar.set(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH), 0, 1, 0);

        return calendar.getTime();
    }

    /**
     * Takes a full clause that starts with WHERE, or an empty string for all rows. Both lists are
     * cleared first, so a null database or an empty result leaves the list empty.
     */
    void loadOrders(String where) {
        this.allOrders.clear();
        this.filteredOrders.clear();

        ArrayList<SalesInfos> listSalesInfos = new ArrayList<>();
        if (this.orderRepo.database != null) {
            Cursor cursor = this.orderRepo.database.selectWhere(this.orderRepo.salesInfoTable, where);
            if (cursor != null && cursor.getCount() > 0) {
                cursor.moveToFirst();
                while (!cursor.isAfterLast()) {
                    SalesInfos infos = new SalesInfos();
                    infos.loadFromCursor(cursor);
                    listSalesInfos.add(infos);
                    cursor.moveToNext();
                }
            }
            if (cursor != null) cursor.close();
        }

        for(SalesInfos infos: listSalesInfos) {
            this.allOrders.add(infos);
        }

        // The shown list starts as the full result; text already in the quick filter is not
        // applied again until it changes.
        this.filteredOrders.addAll(this.allOrders);
        this.adapter.notifyDataSetChanged();
    }

    /**
     * The redraw lets getView untick every checkbox, because it reads the ticks from
     * selectedOrderNums.
     */
    public void clearSelection() {
        this.selectedOrderNums.clear();
        adapter.notifyDataSetChanged();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // resetFilter runs first so that filterValues has every key before applyFilter reads it.
        resetFilter();

        // Both helpers cast the activity to MainActivity, so this fragment only works inside that
        // activity.
        orderRepo = new ShopRepository(((MainActivity) getActivity()).database);
        settings = new SettingsManager( (MainActivity) getActivity() );

        // Layout resource 0 is passed because getView inflates order_item itself; the adapter's
        // list is filteredOrders itself, not a copy.
        adapter = new ArrayAdapter<SalesInfos>(getActivity(), 0, filteredOrders)
        {
            // One filter for the list, so each keystroke cancels the requests still waiting.
            private Filter nameFilter;

            @Override
            public Filter getFilter() {
                if (nameFilter != null) return nameFilter;
                nameFilter = new Filter()
                {
                    @Override
                    protected Filter.FilterResults performFiltering(CharSequence constraint) {
                        // The constraint is lowercased so the match ignores case; an empty
                        // constraint shows every order.
                        String filterString = constraint.toString().toLowerCase();
                        Filter.FilterResults filterResults = new Filter.FilterResults();

                        if ( filterString == null || filterString.toString().length() <= 0 ) {
                            synchronized (this) {
                                // An empty constraint returns allOrders itself rather than a copy.
                                filterResults.values = allOrders;
                                filterResults.count = allOrders.size();
                            }
                        } else {
                            ArrayList<SalesInfos> filteredList = new ArrayList<>();
                            for (int i = 0, l = allOrders.size(); i < l; i++) {
                                SalesInfos item = allOrders.get(i);
                                // Substring match on the order number: "12" matches both "A120"
                                // and "312".
                                if (item.orderNum.toLowerCase().contains(filterString)) {
                                    filteredList.add(item);
                                }
                            }

                            filterResults.count = filteredList.size();
                            filterResults.values = filteredList;
                        }

                        return filterResults;
                    }

                    @Override
                    protected void publishResults(CharSequence constraint, FilterResults results) {
                        // The results replace the adapter's contents; since its backing list is
                        // filteredOrders, clear and add rewrite filteredOrders too, which keeps
                        // row positions in step for the click handlers.
                        ArrayList<SalesInfos> items = (ArrayList<SalesInfos>)results.values;
                        adapter.notifyDataSetChanged();
                        adapter.clear();

                        for(int i = 0, l = items.size(); i < l; i++) {
                            adapter.add(items.get(i));
                        }

                        adapter.notifyDataSetInvalidated();
                    }
                };

                return nameFilter;
            }

            @Override
            public View getView(int position, View view, ViewGroup parent) {
                // A recycled row is reused as it is, so every field below is set again for each
                // position.
                if (view == null) {
                    view = LayoutInflater.from(getContext()).inflate(R.layout.order_item, parent, false);
                }

                final SalesInfos infos = filteredOrders.get(position);
                TextView salesDateTxt = (TextView) view.findViewById(R.id.orderDateTxt);
                // Timestamps are stored in seconds and multiplied by 1000 as a long to give
                // milliseconds for the formatter.
                salesDateTxt.setText( new SimpleDateFormat("dd/MM/yy - HH:mm:ss").format( infos.timestamp*1000L ) );

                TextView salesNumTxt = (TextView) view.findViewById(R.id.orderNumTxt);
                salesNumTxt.setText(infos.orderNum);

                TextView partyNameTxt = (TextView) view.findViewById(R.id.partyNameTxt);
                partyNameTxt.setText(ShopRepository.capitalize(infos.clientName));

                TextView grandTotalTxt = (TextView) view.findViewById(R.id.orderGrandTotalTxt);
                grandTotalTxt.setText(priceFormatter.formatGrouped(infos.grandTotal));

                TextView partyTypeTxt = (TextView) view.findViewById(R.id.partyTypeTxt);
                partyTypeTxt.setText(getString(infos.type == 0 ? R.string.client : R.string.supplier));

                TextView paidStatusTxt = (TextView) view.findViewById(R.id.isPaidTxt);
                paidStatusTxt.setText(getString(infos.isPaid ? R.string.paid : R.string.unpaid));
                // Paid orders show their status in green and unpaid ones in red.
                paidStatusTxt.setTextColor(Color.parseColor(infos.isPaid ? "#0cad3a" : "#ffcc0000"));

                ImageButton editBtn = (ImageButton)view.findViewById(R.id.editBtn);
                // Only unpaid orders can be edited; the button opens a cart for the order's number
                // and type, with a fragment tag chosen by type.
                if (infos.isPaid == false) {
                    editBtn.setVisibility(View.VISIBLE);
                    editBtn.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            final MainActivity mainActivity = (MainActivity) getActivity();
                            mainActivity.cartFragment = CartFragment.newInstance(infos.orderNum, infos.type);
                            mainActivity.openFragment(mainActivity.cartFragment, infos.type == 0 ? "Caisse" : "Achats");
                        }
                    });
                } else {
                    // INVISIBLE rather than GONE keeps the button's space, so paid and unpaid rows
                    // line up.
                    editBtn.setVisibility(View.INVISIBLE);
                }

                final String orderNum = infos.orderNum;
                final CheckBox checkBox = (CheckBox) view.findViewById(R.id.selectChk);
                // The tick comes from selectedOrderNums, not from the recycled view, so a reused
                // row does not keep another order's tick.
                checkBox.setChecked(selectedOrderNums.indexOf(orderNum) >= 0);
                // A click listener is used rather than a checked-change listener, so the
                // setChecked call above does not change the selection.
                checkBox.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        if (checkBox.isChecked()) {
                            // The order number is added only if it is not already present, which
                            // keeps the list free of duplicates.
                            if (selectedOrderNums.indexOf(orderNum) < 0) {
                                selectedOrderNums.add(orderNum);
                            }
                        } else {
                            int index = selectedOrderNums.indexOf(orderNum);
                            if (index >= 0) {
                                selectedOrderNums.remove(index);
                            }
                        }
                    }
                });

                ImageView transactionTypeIc = (ImageView) view.findViewById(R.id.transactionIc);
                // The arrow direction shows the type: right for type 0 and left for any other
                // type.
                transactionTypeIc.setImageResource(infos.type == 0 ? R.drawable.ic_right_arrow : R.drawable.ic_left_arrow);

                return view;
            }
        };
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }
}
