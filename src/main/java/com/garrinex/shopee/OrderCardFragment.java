/*
 * Shows an order as a full-screen dialog card with its products, sub lines (Discount objects),
 * totals and notes, and saves it when confirmed. onCreate reads the bundle built by create and
 * splits the subs into negativeSubs and positiveSubs. The sub listener classes edit those two
 * lists, then call recalculateTotals, notify their adapter and call updateTotals to refresh the
 * text. The confirm button goes through PaymentDialog to confirmOrder, which writes the order
 * info, product rows, stock changes and sub rows through MainActivity's database, then may print a
 * receipt and post a low-stock notification.
 */
package com.garrinex.shopee;

import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.ContentValues;
import android.content.Context;
import android.os.Bundle;
import android.support.design.widget.TextInputEditText;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;

/**
 * Must be hosted by MainActivity, because onCreate and confirmOrder cast getActivity() to it for
 * the database and the dialogs. Build instances with create so that onCreate finds its arguments.
 */
public final class OrderCardFragment extends android.support.v4.app.DialogFragment {

    /**
     * Tag for the Log.d calls in confirmOrder.
     */
    private final String appName="Shopee";
    /**
     * Created in onCreate from MainActivity's database; the sub listeners read it directly.
     */
    ShopRepository repository=null;

    /**
     * Rebuilds allSubs and grandTotal from the two sign lists. Negative subs are computed against
     * the subtotal, and positive subs against the subtotal plus the negative sum. For example,
     * with subTotal 100 and negative subs summing to -10, each positive sub's computeAmount
     * receives 90. allSubs is cleared and refilled in place, so adapters already bound to it stay
     * attached to the same list.
     */
    final void recalculateTotals(){
        allSubs.clear();
        double total=salesInfo.subTotal;

        double negativeSubsTotal=0;
        for(Discount sub:negativeSubs)
            negativeSubsTotal+= sub.computeAmount(total);
        total+=negativeSubsTotal;

        double positiveSubsTotal=0;
        for(Discount sub:positiveSubs)
            positiveSubsTotal+= sub.computeAmount(total);
        total+=positiveSubsTotal;

        salesInfo.grandTotal=total;

        // Order matters: negatives come first, and list positions in SubsAdapter and the click
        // listeners index this combined list.
        allSubs.addAll(negativeSubs);
        allSubs.addAll(positiveSubs);
    }

    private View rootView;

    /**
     * Shared with SubsAdapter for its amount text.
     */
    MoneyFormatter formatter=new MoneyFormatter();
    private ArrayAdapter<CartObj> productAdapter;

    /**
     * Table names used by confirmOrder for its inserts, updates and stock changes.
     */
    private String salesTable="sales";
    private String subsTable="sales_sub";
    private String salesInfoTable="sales_info";
    private String productsTable="products";

    /**
     * Products shown in the card and written as rows of salesTable on confirm.
     */
    private ArrayList<CartObj> products=new ArrayList<>();
    // 0 = client, 1 = supplier
    private int partyType=0;
    /**
     * Header of the order, replaced in onCreate by the one passed to create. Its infos, party
     * fields and grandTotal are updated while the card is open.
     */
    SalesInfos salesInfo = new SalesInfos();
    /**
     * Combined view of negativeSubs then positiveSubs. It is kept in sync only by
     * recalculateTotals, so edit the sign lists and then call it.
     */
    ArrayList<Discount> allSubs =new ArrayList<>();
    private ArrayList<Discount> pendingSubs =new ArrayList<>();
    /**
     * Subs split by the sign of value, with zero counting as positive; these are the lists the
     * listeners edit.
     */
    ArrayList<Discount> negativeSubs=new ArrayList<>();ArrayList<Discount> positiveSubs=new ArrayList<>();
    private Party party=new Party();
    /**
     * When set, confirmOrder stores its uid and name on the order.
     */
    private User sellerInfo =null;
    /**
     * Taken from the isEditable argument. It controls focus of the notes field, visibility of the
     * confirm and sub buttons, the sub click handlers and cancelability.
     */
    private boolean editable=true;

    /**
     * Receives the sub chosen in the picker opened by SubsAddClickListener.
     */
    interface SubSelectCallback{
        void onSubSelected(Discount sub);
    }

    /**
     * Sums the stored computedAmount of each sub in allSubs rather than recomputing, sets
     * grandTotal to the subtotal plus that sum, and writes the three totals to the card. rootView
     * must exist, so call this only after onCreateView. Example: subtotal 200 and computed amounts
     * -20 and 5 show 200, -15 and 185.
     */
    public final void updateTotals(){

        double subTotal=salesInfo.subTotal;


        //sum the computed subs
        double subsTotal=0.0;
        for(Discount sub:allSubs)
            subsTotal+=sub.computedAmount;


        double grandTotal=subTotal;
        grandTotal+=subsTotal;


        salesInfo.grandTotal=grandTotal;

        //update ui
        ((TextView)rootView.findViewById(R.id.c_subTotalTxt)).setText(formatter.formatGrouped(salesInfo.subTotal));
        ((TextView)rootView.findViewById(R.id.c_subsTxt)).setText(formatter.formatGrouped(subsTotal));
        ((TextView)rootView.findViewById(R.id.c_grandTotalTxt)).setText(formatter.formatGrouped(salesInfo.grandTotal));

    }

    /**
     * Lets the host follow edits to the subs and learn when the order has been saved.
     */
    public interface OrderChangeListener{
        void onSubsChanged(ArrayList<Discount> subs);
        void onConfirmed();
    }

    /**
     * Optional; every site that notifies it checks for null first.
     */
    OrderChangeListener listener=null;

    public OrderCardFragment(){
        // Required empty public constructor
    }


    /**
     * Packs everything the card needs into its argument bundle. editable is an int where 1 means
     * editable and any other value means read-only.
     */
    public static OrderCardFragment create(SalesInfos salesInfo, ArrayList<CartObj> products, ArrayList<Discount> subs,Party party,User seller, int editable) {
        OrderCardFragment fragment = new OrderCardFragment();
        Bundle args = new Bundle();
        args.putParcelableArrayList("products",products);
        args.putParcelableArrayList("subs", subs);
        args.putParcelable("salesInfos", salesInfo);
        args.putParcelable("party",party );
        args.putParcelable("seller", seller);
        args.putInt("isEditable", editable);
        fragment.setArguments(args);
        return fragment;
    }


    /**
     * Inflates the card, fills the header and notes field, wires the close, subs and confirm
     * buttons, and ends with updateTotals so the totals reflect the current subs. The timestamp is
     * multiplied by 1000, so it is read as seconds.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container) {
        // Inflate the layout for this fragment
        rootView = inflater.inflate(R.layout.fragment_order_card, container, false);

        ((TextView) rootView.findViewById(R.id.c_dateTxt)).setText(new SimpleDateFormat("dd/MM/yy - HH:mm:ss").format(salesInfo.timestamp *1000));
        ((TextView) rootView.findViewById(R.id.c_orderNumTxt)).setText(salesInfo.orderNum);
        ((TextView) rootView.findViewById(R.id.c_partyTxt)).setText(ShopRepository.capitalize(party.name));
        ((TextView) rootView.findViewById(R.id.c_grandTotalTxt)).setText(formatter.formatGrouped(salesInfo.grandTotal));

        String[] payMethods = getResources().getStringArray(R.array.payMethods);
        // An out-of-range payMethod leaves the label unchanged instead of throwing.
        if(salesInfo.payMethod>=0 && salesInfo.payMethod<payMethods.length)
            ((TextView) rootView.findViewById(R.id.payMethodTxt)).setText(payMethods[salesInfo.payMethod]);

        // Defaults to the client label, so any partyType other than 0 or 1 shows as a client.
        String partyTypeLabel=getString(R.string.client);
        switch(partyType){
            case 0:
                partyTypeLabel=getString(R.string.client);
                break;
            case 1:
                partyTypeLabel=getString(R.string.supplier);
                break;
        }

        ((TextView) rootView.findViewById(R.id.partyTypeTxt)).setText(partyTypeLabel);

        // Closing is always possible here, even when setCancelable(false) blocks back presses and
        // outside taps.
        ImageView closeBtn = (ImageView) rootView.findViewById(R.id.closeBtn);
        closeBtn.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                dismiss();

            }
        });

        final ListView listView = (ListView) rootView.findViewById(R.id.c_productList);
        listView.setAdapter(productAdapter);

        final TextInputEditText infosText = (TextInputEditText) rootView.findViewById(R.id.c_infosTxt);

        if(!editable) {
            infosText.setFocusable(false);
            infosText.setClickable(false);
        }else {
            infosText.setFocusable(true);
            infosText.setClickable(true);
        }

        infosText.setText(salesInfo.infos);
        // Each keystroke is written into salesInfo.infos, so confirmOrder saves the notes without
        // reading the view.
        infosText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

                salesInfo.infos=s.toString();
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });


        Button subsBtn = (Button) rootView.findViewById(R.id.c_subsBtn);
        subsBtn.setOnClickListener(new View.OnClickListener() {
            public void onClick(final View v) {

                ViewDialogFragment dialog = new ViewDialogFragment();
                View cardView=LayoutInflater.from(v.getContext()).inflate(R.layout.subs_card,null);

                final ListView subsListView = (ListView) cardView.findViewById(R.id.subsList);

                // The dialog's list is bound to allSubs itself. Every handler below receives this
                // adapter so it can refresh the dialog after changing the subs.
                final ArrayAdapter adapter= new SubsAdapter(OrderCardFragment.this,getContext(), allSubs);
                subsListView.setAdapter(adapter);
                updateTotals();

                // Read-only cards show the subs but get no click handlers.
                if(editable) {
                    subsListView.setOnItemLongClickListener(new SubsLongClickListener(OrderCardFragment.this,adapter));
                    subsListView.setOnItemClickListener(new SubsClickListener(OrderCardFragment.this,adapter));
                }

                ImageButton addBtn = (ImageButton) cardView.findViewById(R.id.addBtn);
                // Hidden buttons keep their listeners, but invisible views take no clicks.
                if(!editable) addBtn.setVisibility(View.INVISIBLE);
                addBtn.setOnClickListener(new SubsAddClickListener(OrderCardFragment.this,adapter, cardView));

                ImageButton newSubBtn = (ImageButton) cardView.findViewById(R.id.newBtn);
                if(!editable) newSubBtn.setVisibility(View.INVISIBLE);
                newSubBtn.setOnClickListener(new NewSubClickListener(OrderCardFragment.this,adapter));

                ImageButton clearSubBtn = (ImageButton) cardView.findViewById(R.id.clearBtn);
                if(!editable) clearSubBtn.setVisibility(View.INVISIBLE);
                clearSubBtn.setOnClickListener(new ClearSubsClickListener(OrderCardFragment.this,adapter));

                dialog.contentView=cardView;
                dialog.show(getFragmentManager(), "");

            }
        });


        Button confirmBtn = (Button) rootView.findViewById(R.id.confirmBtn);

        if(!editable) confirmBtn.setVisibility(View.INVISIBLE);
        else confirmBtn.setVisibility(View.VISIBLE);

        confirmBtn.setOnClickListener(new View.OnClickListener() {
            public void onClick(final View v) {

                //show payment dialog, with the party the order is for
                salesInfo.clientName=party.name;
                PaymentDialog paymentDialog=PaymentDialog.newInstance(salesInfo);
                paymentDialog.listener=new PaymentDialog.Listener(){
                    @Override
                    public void onPay(int payMethod) {
                        // The card closes only when saving succeeded; on failure it stays open
                        // with the error dialog shown by confirmOrder. Paying passes true for
                        // isPaid and saving passes false.
                        if(confirmOrder(true, payMethod)) dismiss();
                    }

                    @Override
                    public void onSave(int payMethod) {
                        if(confirmOrder(false, payMethod)) dismiss();
                    }
                };

                paymentDialog.show(getFragmentManager(),"op");
            }
        });

        updateTotals();


        return rootView;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        repository = new ShopRepository(((MainActivity)getActivity()).database);

        // Without arguments, the defaults from the field initializers stay in place.
        if(getArguments() != null) {
            party = (Party) getArguments().get("party");
            sellerInfo = (User) getArguments().get("seller");

            products = getArguments().getParcelableArrayList("products");
            if(products==null) products=new ArrayList<>();
            salesInfo = (SalesInfos) getArguments().getParcelable("salesInfos");

            replaceSubs(getArguments().getParcelableArrayList("subs"));
            editable=(getArguments().getInt("isEditable")==1);
        }

        // Read after the arguments so that it reflects the order passed to create.
        partyType=salesInfo.type;

        // Editable cards cannot be cancelled by back or an outside tap; read-only ones can.
        setCancelable(!editable);

        // Resource id 0 is passed because getView always inflates order_card_item itself.
        productAdapter = new ArrayAdapter<CartObj>(getActivity(), 0, products) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {

                // Get the data item for this position
                CartObj item = products.get(position);
                // Check if an existing view is being reused, otherwise inflate the view
                if (convertView == null) {
                    convertView = LayoutInflater.from(getContext()).inflate(R.layout.order_card_item, parent, false);
                }
                // Lookup view for data population
                TextView codeTxt = (TextView) convertView.findViewById(R.id.codeTxt);
                TextView nameTxt = (TextView) convertView.findViewById(R.id.nameTxt);
                ImageView isDiscountedIc = (ImageView) convertView.findViewById(R.id.isDiscountedIc);


                isDiscountedIc.setVisibility((item.isDiscounted) ? View.VISIBLE : View.GONE);
                codeTxt.setText(item.code);
                nameTxt.setText(ShopRepository.capitalize(item.name));

                TextView qtyTxt = (TextView) convertView.findViewById(R.id.qtyTxt);
                qtyTxt.setText(formatter.formatGrouped(item.quantity));

                TextView totalTxt = (TextView) convertView.findViewById(R.id.totalTxt);
                // Client orders show each item's final total; other types show its purchase total.
                totalTxt.setText(formatter.formatGrouped((partyType==0)?item.getFinalTotal():item.getPurchaseTotal()));

                // Return the completed view to render on screen
                return convertView;
            }
        };
    }




    /**
     * Saves the order and returns true only if every write succeeded; when it returns false, an
     * error dialog has been shown. The steps run in order: copy party and payment into salesInfo,
     * check the number, insert or update the info row, write product rows with stock changes, then
     * write sub rows, stopping at the first failed write.
     */
    public boolean confirmOrder(boolean isPaid, int payMethod) {

        // A missing party is replaced by an empty one so the copies below do not dereference null.
        if(party==null) party=new Party();
        salesInfo.isPaid=isPaid;
        salesInfo.clientId=party.code;
        salesInfo.clientName=party.name;
        salesInfo.clientType=party.type;
        salesInfo.clientPhone=party.phone;
        salesInfo.clientAdr=party.address;
        salesInfo.payMethod=payMethod;

        boolean success = true;

        // the order number must not be taken by an order of the other type
        if (partyType == 0) success = !repository.salesInfoExists(salesInfo.orderNum, 1);
        // Example: a client order (partyType 0) with the number of an existing supplier order
        // fails here. For any other partyType value, no check runs and success stays true.
        if (partyType == 1 && success)
            success = !repository.salesInfoExists(salesInfo.orderNum, 0);

        if (!success) {
            ((MainActivity) getActivity()).showMessageDialog(getString(R.string.error), getString((partyType == 0) ? R.string.purchase_num_exists : R.string.sale_num_exists));
            return false;
        } else {

            //save seller
            if(sellerInfo!=null){
                salesInfo.userId=""+sellerInfo.uid;
                salesInfo.userName=sellerInfo.name;
            }

            //insert or update
            if (repository.salesInfoExists(salesInfo.orderNum, partyType)) { //is update
                //cancel if you can
                boolean localSuccess = repository.cancelOrder(salesInfo.orderNum, false);
                // If cancelling the existing order fails, nothing else is written.
                if (!localSuccess) {
                    ((MainActivity) getActivity()).showMessageDialog(getString(R.string.error), getString(R.string.edit_error));
                    return false;
                }else {//update order infos
                    // Single quotes in orderNum are doubled for the SQL literal, so O'12 becomes
                    // 'O''12'.
                    success = ((MainActivity) getActivity()).database.updateWhere(salesInfoTable, salesInfo.toValuesWithoutId(), "orderNum = '" + String.valueOf(salesInfo.orderNum).replace("'", "''") + "'");
                    if (!success) Log.d(appName, "confirm_order: error updating infos");
                }
            } else {    //insert order infos
                 // A new order number gets a fresh info row.
                 success = ((MainActivity) getActivity()).database.saveData(salesInfoTable, salesInfo.toValuesWithoutId());
                if (!success) Log.d(appName, "confirm_order: error insering infos");
            }


            //insert products
            String alertBody = "";
            // Products are written only after the info row succeeded. Each row carries the order
            // number and timestamp, and code, name, cname and oname go through encodeBase64.
            if (success) for (CartObj prod : products) {
                ContentValues values = new ContentValues();
                values.put("type", prod.type);
                values.put("code", ShopRepository.encodeBase64(prod.code));
                values.put("name", ShopRepository.encodeBase64(prod.name));
                values.put("pic", prod.pic);
                values.put("color", prod.color);
                values.put("cid", prod.cid);
                values.put("cname", ShopRepository.encodeBase64(prod.cname));
                values.put("oname", ShopRepository.encodeBase64(prod.oname));
                values.put("oval", prod.oval);
                values.put("tval", prod.tval);
                values.put("incTax", prod.incTax);
                values.put("barcode", prod.barcode);
                values.put("barcodeFormat", prod.barcodeFormat);
                values.put("pp", prod.pp);
                values.put("sp", prod.sp);
                values.put("fp", prod.finalPrice);
                values.put("discount", prod.discount);
                values.put("fdiscount", prod.fdiscount);
                values.put("isDiscounted", prod.isDiscounted);
                values.put("stock", prod.stock);
                values.put("quantity", prod.quantity);
                values.put("orderNum", salesInfo.orderNum);
                values.put("timestamp", salesInfo.timestamp);

                success = ((MainActivity) getActivity()).database.saveData(salesTable, values);
                if (!success) {
                    Log.d(appName, "confirm_order: error insering items");
                    // Stops at the first failed insert; success is then false, which skips the
                    // subs and shows the error.
                    break;
                }
                else {//update stock
                    // Only products with stockable set and a positive id change stock. Sales
                    // always decrement it, while purchases increment it only when paid.
                    if(prod.stockable && prod.id>0){
                        if (salesInfo.type == 0) {
                            // Uses the stock value held in the item, not a fresh read. Example:
                            // stock 5, quantity 3 and minStock 4 give newStock 2, which adds
                            // "Name (2.0) < 4" to the alert.
                            double newStock = prod.stock - prod.quantity;
                            success = ((MainActivity) getActivity()).database.decrementValue(productsTable, prod.id, "stock", prod.quantity);

                            // Alert lines use " = " when the new stock is zero or below. For
                            // example, stock 3 and quantity 3 give newStock 0.0, written as "Name
                            // (0.0) = " followed by minStock.
                            if (success && newStock < prod.minStock)
                                alertBody += ShopRepository.capitalize(prod.name) + " (" + newStock + ")" + ((newStock > 0) ? " < " : " = ") + prod.minStock + "\n";

                        } else if (isPaid) {
                            success = ((MainActivity) getActivity()).database.incrementValue(productsTable, prod.id, "stock", prod.quantity);
                        }

                        if(!success){
                            Log.d(appName,"confirm_order: error insering stock");
                            break;
                        }
                    }
                }
            }

            // Each sub is stamped with the order's number and timestamp before its row is written.
            // The total column stores computedAmount as last set, not a fresh computation.
            if (success) for (Discount sub : allSubs) {

                sub.orderNum = salesInfo.orderNum;
                sub.time = salesInfo.timestamp;

                //insert subs
                ContentValues values = new ContentValues();
                values.put("name", ShopRepository.encodeBase64(sub.name));
                values.put("value", sub.value);
                values.put("type", sub.type);
                values.put("isTax", sub.isTax);
                values.put("isTaxable", sub.isTaxable);
                values.put("total", sub.computedAmount);
                values.put("timestamp", sub.time);
                values.put("orderNum", sub.orderNum);

                success = ((MainActivity) getActivity()).database.saveData(subsTable, values);
                if (!success) {
                    Log.d(appName, "confirm_order: error insering sub ");
                    break;
                }
            }


            if (!success) {
                ((MainActivity) getActivity()).showMessageDialog(getString(R.string.error), getString(R.string.order_confirm_error));
                return false;
            } else {
                ((MainActivity) getActivity()).showSuccessAlert(getString(R.string.order_saved), "");

                // printReceipt gets a separate list holding the same products.
                ArrayList<CartObj> productsCopy=new ArrayList<>();
                productsCopy.addAll(products);

                SettingsManager settings = new SettingsManager(getActivity());

                // Only paid client orders print, to the default device from SettingsManager.
                if(isPaid) if(partyType==0) repository.printReceipt(settings.getDefaultDevice(), getActivity(), productsCopy,salesInfo,allSubs);

                if (listener != null)
                    listener.onConfirmed();

                // A notification is posted only when some stock fell below its minimum.
                if (alertBody.length() > 0) {

                    MainActivity activity= (MainActivity) getActivity();

                    String title=getString(R.string.stock_alert_title);

                    String CHANNEL_ID = "shopee_01";

                    android.support.v4.app.NotificationCompat.Builder notificationBuilder = new android.support.v4.app.NotificationCompat.Builder(activity.getApplicationContext(), CHANNEL_ID);
                    android.support.v4.app.NotificationCompat.BigTextStyle bigTextStyle = new android.support.v4.app.NotificationCompat.BigTextStyle();
                    bigTextStyle.setBigContentTitle(title);
                    bigTextStyle.setSummaryText(alertBody);
                    bigTextStyle.bigText(alertBody);

                    notificationBuilder.mNotification.icon = R.mipmap.ic_shopee;
                    notificationBuilder.setContentTitle(title);
                    notificationBuilder.setContentText(alertBody);
                    notificationBuilder.mPriority = Notification.PRIORITY_HIGH;

                    NotificationManager notificationManager = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);


                    // From VERSION_CODES.O on, notifications need a channel. Re-creating a channel
                    // with the same id does not duplicate it, so this runs on every alert.
                    if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
                        int importance = NotificationManager.IMPORTANCE_HIGH;
                        NotificationChannel channel = new NotificationChannel(CHANNEL_ID, title, importance);
                        notificationManager.createNotificationChannel(channel);

                        notificationBuilder.mChannelId = CHANNEL_ID;
                    }


                    // cancelAll removes this app's earlier notifications and id 0 is reused, so
                    // only the latest stock alert stays visible.
                    notificationManager.cancelAll();

                    notificationManager.notify(0, new android.support.v4.app.NotificationCompatBuilder(notificationBuilder).build());
                }

                return true;
            }

        }

    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    @Override
    public void onStart() {
        super.onStart();
        Dialog dialog = getDialog();
        // let the dialog fill the screen
        if (dialog != null) {
            dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        }
    }

    /**
     * Splits subs by sign into the two lists, with zero going to positiveSubs, then recalculates.
     * It replaces the previous contents, so an empty list clears every sub.
     */
    void replaceSubs(ArrayList<Discount> subs) {
        negativeSubs.clear();positiveSubs.clear();
        for(Discount sub:subs){
            if(sub.value<0) negativeSubs.add(sub);
            else positiveSubs.add(sub);
        }
        recalculateTotals();
    }

}
