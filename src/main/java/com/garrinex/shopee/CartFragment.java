/*
 * Shows and edits one order's cart, either for selling (type 0) or, when the type is 1, for buying
 * from a supplier. Catalog products are kept in cartProducts and every other line (services,
 * custom lines, non-product lines of a saved order) in customItems. rebuildCart flattens both,
 * products first, into cartItems, which backs the list adapter, and then recomputes
 * order.subTotal. Pickers, the barcode scanner and the line editors change the two source lists
 * and then call rebuildCart or updateTotal. onCreate must run before onCreateView because it
 * builds the repository, the counter settings and the adapter, and reads the order type.
 * Confirming hands the order to an OrderCardFragment; on success a new order advances the counter,
 * and a fresh cart is started.
 */
package com.garrinex.shopee;

import android.content.Context;
import android.content.DialogInterface;
import android.database.Cursor;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;

public final class CartFragment extends android.support.v4.app.Fragment {
    /**
     * Built in onCreate from the activity's database and used for every order, party, product and
     * discount lookup, so no lookup may run before onCreate.
     */
    private ShopRepository repository = null;
    /**
     * Gives the next order number for each type through formatNumber, and stores the advanced
     * counter after a new order is confirmed.
     */
    private SettingsManager orderCounter = null;
    MoneyFormatter formatter = new MoneyFormatter();
    View rootView = null;
    final private String tag = "Shopee";
    /**
     * Lines shown in the list, and the adapter's backing list. rebuildCart puts product lines
     * first and custom lines after them, so a position below cartProducts.size() is a product.
     */
    ArrayList<CartObj> cartItems = new ArrayList<>();
    ArrayAdapter<CartObj> cartAdapter;

    /**
     * Catalog products in the cart. Each product's fields are the source for its line, because
     * rebuildCart recreates product lines from these objects.
     */
    Collection<Product> cartProducts = new ArrayList<>();
    /**
     * Non-product lines. rebuildCart puts these same objects into cartItems, so a change made to a
     * shown custom line is kept through a rebuild.
     */
    ArrayList<CartObj> customItems = new ArrayList<>();
    private ArrayList<Category> pendingEntries = new ArrayList<>();
    /**
     * Discounts for the order: the defaults from repository.listSubs(true) for a new order, or a
     * saved order's own discounts merged with those defaults. The order card receives a copy.
     */
    private ArrayList<Discount> promotions = new ArrayList<>();

    /**
     * True while the cart shows a reopened saved order. It stops onConfirmed from advancing the
     * order counter, because that order already has its number.
     */
    private boolean orderSaved = false;
    /**
     * The client or supplier shown in the header. It is replaced by loadOrder and setParty and
     * passed to the party picker and the order card.
     */
    private Party party = new Party();
    /**
     * The order header being edited: its number, timestamp and type, plus the subTotal that
     * updateTotal writes.
     */
    private SalesInfos order = new SalesInfos();

    /**
     * 0 means selling: the product picker's sales mode, the client label, final prices and stock
     * limits. 1 shows the supplier label and purchase prices. The value is read from the arguments
     * in onCreate.
     */
    private int orderType = 0;

    public CartFragment() {
    }

    /**
     * Stores the order number to reopen (empty for a new order) and the order type. onCreate reads
     * the type, and onCreateView reads the number.
     */
    public static CartFragment newInstance(String orderNum, int type) {
        CartFragment fragment = new CartFragment();
        Bundle args = new Bundle();
        args.putString("orderNum", orderNum);
        args.putInt("type", type);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Builds promotions from a saved order's discounts in their own order. Each discount that
     * matches a default one by isSameAs is replaced with the default object, and unmatched ones
     * are kept as they are. Defaults that the order lacks are not added. Example: order [A, X]
     * with defaults [A', B], where A matches A', gives [A', X].
     */
    private void mergePromotions(ArrayList<Discount> subs) {
        ArrayList<Discount> defaults = repository.listSubs(true);
        promotions.clear();
        for (Discount discount : subs) {
            boolean matched = false;
            for (Discount defDis : defaults) {
                if (discount.isSameAs(defDis)) {
                    promotions.add(defDis);
                    matched = true;
                    break;
                }
            }
            if (!matched) promotions.add(discount);
        }
    }

    /**
     * Sets order and party for the given number. An empty number gives a blank order of the
     * current type with the next number from the counter. A known number loads the stored order
     * and its party by client name; when no party row exists, a Party is built from the name,
     * phone and type saved on the order. An unknown number falls back to a blank order with a
     * fresh number.
     */
    private void loadOrder(String orderNum) {
        order = new SalesInfos();
        order.type = orderType;
        party = new Party();
        if (orderNum.length() > 0) {
            order = repository.findSalesInfo(orderNum);
            if (order != null) {
                party = repository.findPartyByName(order.clientName);
                if (party == null) {
                    party = new Party();
                    party.setName(order.clientName);
                    party.setPhone(order.clientPhone);
                    party.type = order.clientType;
                }
            } else {
                order = new SalesInfos();
                order.type = orderType;
                order.orderNum = orderCounter.formatNumber(orderType);
            }

        } else
            order.orderNum = orderCounter.formatNumber(orderType);
    }

    /**
     * Sums the lines into order.subTotal. An order of type 0 uses each line's final total, and any
     * other type uses the purchase total. The type is read from order.type, which a reloaded order
     * takes from storage, not from orderType. The label is updated only when the layout has it.
     */
    public void updateTotal() {
        double grandTotal = 0.0;
        for (CartObj item : cartItems) {
            if (order.type == 0)
                grandTotal += item.getFinalTotal();
            else
                grandTotal += item.getPurchaseTotal();
        }
        order.subTotal = grandTotal;

        TextView totalTxt = rootView.findViewById(R.id.grandTotalTxt);
        if (totalTxt != null)
            totalTxt.setText(formatter.formatGrouped(order.subTotal));
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container) {
        rootView = inflater.inflate(R.layout.fragment_cart, container, false);

        // Starts a blank order with a fresh number and shows its header before any listener is
        // attached. A saved order named in the arguments replaces it further down.
        refresh(false, true);

        ListView cartList = rootView.findViewById(R.id.productList);
        // The adapter was built in onCreate over cartItems, so changes to that list appear after
        // notifyDataSetChanged.
        cartList.setAdapter(cartAdapter);
        cartList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, final int index, long id) {
                // The clicked position indexes cartItems directly, because the adapter shows that
                // list in order.
                final CartObj item = cartItems.get(index);
                final int itemId = cartItems.get(index).id;
                // The minimum is 1. The stock caps the quantity only for stockable items in selling
                // mode; otherwise the cap is 999999.
                NumberPickerDialog dialog = NumberPickerDialog.newInstance(getString(R.string.quantity), 1, (item.stockable && (orderType == 0)) ? item.stock : 999999, item.quantity);
                dialog.listener = new NumberPickerDialog.ValueListener() {
                    @Override
                    public void onValueSelected(double newQuantity) {
                        // For a custom line this item is the same object held in customItems, so
                        // setting its quantity is enough. Product lines are recreated from
                        // cartProducts by rebuildCart, so the Product must change too, or the next
                        // rebuild would restore the old quantity.
                        item.quantity = newQuantity;
                        for (Product product : cartProducts) {
                            // Only product lines: a service can share its id with a product.
                            if (item.type == 1 && product.productId == itemId) {
                                product.quantity = newQuantity;
                                break;
                            }
                        }
                        // The list and total are refreshed without a rebuild, so the edited item
                        // object stays in cartItems.
                        cartAdapter.notifyDataSetChanged();
                        updateTotal();
                    }
                };
                dialog.show(getFragmentManager(), "numberPicker");
            }
        });
        cartList.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> adapterView, View view, final int index, long id) {
                final CartObj item = cartItems.get(index);
                // A line that is not editable still uses up the long click, so no editor opens.
                if (!item.editable) return true;
                final CartObjEditFragment cartObjEditFragment = CartObjEditFragment.newInstance(item, orderType);
                cartObjEditFragment.listener = new CartObjEditFragment.OnConfirmListener() {
                    @Override
                    public void onConfirm(CartObj editedItem) {
                        // The edited item's id is matched to the product, and the edited final
                        // price is the one kept. Other lines are kept in customItems, after the
                        // products; the editor hands back a copy, so it is put there.
                        int editedId = editedItem.id;
                        // Custom lines follow the products, so the customItems index is the
                        // position minus the product count. Example: with 3 products and 2 custom
                        // lines, position 4 is customItems index 1.
                        if (editedItem.type != 1) customItems.set(index - cartProducts.size(), editedItem);
                        else for (Product product : cartProducts) {
                            if (product.productId == editedId) {
                                product.discountValue = editedItem.fdiscount;
                                product.finalPrice = product.calculatePrice();
                                product.setDiscounted(editedItem.isDiscounted);
                                product.finalPrice = editedItem.finalPrice;
                                product.purchasePrice = editedItem.pp;
                                break;
                            }
                        }
                        // The edited copy replaces the shown line, so the list shows the edit
                        // before any rebuild.
                        cartItems.set(index, editedItem);
                        cartAdapter.notifyDataSetChanged();
                        updateTotal();
                    }
                };
                cartObjEditFragment.show(getFragmentManager(), "");
                return true;
            }
        });

        ImageButton clientClearBtn = rootView.findViewById(R.id.clientClearBtn);
        clientClearBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Clearing the party goes through setParty with a new Party of type 0, which also
                // updates the header name.
                Party emptyParty = new Party();
                emptyParty.type = 0;
                setParty(emptyParty);
            }
        });

        ImageButton clientBtn = rootView.findViewById(R.id.clientBtn);
        clientBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The picker receives the order type and the current party, and the chosen party
                // comes back through setParty.
                PartyPickerFragment partyPickerFragment = PartyPickerFragment.newInstance(orderType, party);
                partyPickerFragment.listener = new PartyPickerFragment.OnPartySelectedListener() {
                    @Override
                    public void onPartySelected(Party selectedParty) {
                        setParty(selectedParty);
                    }
                };
                partyPickerFragment.show(getFragmentManager(), "client_picker");
            }
        });

        ImageButton addServiceBtn = rootView.findViewById(R.id.addServiceBtn);
        addServiceBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ServicePickerDialog servicePickerDialog = ServicePickerDialog.newInstance(orderType);
                servicePickerDialog.listener = new ServicePickerDialog.Listener() {
                    @Override
                    public void onServicesSelected(Collection<Service> selectedItems) {
                        for (Service service : selectedItems) {
                            // Each picked service becomes its own custom line with no duplicate
                            // check, so picking a service twice adds two lines.
                            CartObj cartObj = CartObj.fromSaleItem(service);
                            customItems.add(cartObj);
                        }
                        rebuildCart();
                    }
                };
                servicePickerDialog.show(getFragmentManager(), "service_picker");
            }
        });

        ImageButton addBtn = rootView.findViewById(R.id.addBtn);
        addBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Keys are product ids as strings and values are cart quantities, so product 12
                // with 3 units becomes "12" mapped to 3.0, and the picker opens with the cart's
                // current choices.
                Bundle selectedProds = new Bundle();
                for (Product product : cartProducts)
                    selectedProds.putDouble(product.productId + "", product.quantity);

                final ProductPickerDialog productPickerDialog = ProductPickerDialog.newInstance(selectedProds, orderType);
                // Sales mode is on only for type 0 orders.
                productPickerDialog.salesMode = (orderType == 0);
                productPickerDialog.listener = new ProductPickerDialog.Listener() {
                    @Override
                    public void onProductsSelected(Collection<Product> selectedItems) {
                        for (Product pickedProduct : selectedItems) {
                            // The picker starts from the cart's quantities, so a product already
                            // in the cart takes the picked quantity instead of a second line.
                            boolean inCart = false;
                            // The loop does not stop at the first match, so every cart product
                            // with that id takes the picked quantity.
                            for (Product cartProduct : cartProducts)
                                if (cartProduct.productId == pickedProduct.productId) { cartProduct.quantity = pickedProduct.quantity; inCart = true; }
                            if (inCart) continue;
                            try {
                                // A product not yet in the cart is added as the result of its
                                // clone(), not as the picker's object. When clone fails, the trace
                                // is printed and that product is skipped.
                                Product productClone = (Product) pickedProduct.clone();
                                cartProducts.add(productClone);
                            } catch (CloneNotSupportedException e) {
                                e.printStackTrace();
                            }
                        }
                        rebuildCart();
                    }
                };
                productPickerDialog.show(getFragmentManager(), "product_picker");
            }
        });

        ImageButton clearBtn = rootView.findViewById(R.id.clearBtn);
        final CartFragment fragment = this;
        clearBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The view shown when the button was pressed gives the Context for the
                // confirmation dialog built later in the callback.
                final View shownRootView = rootView;
                AlertDialogFragment dialogFragment = AlertDialogFragment.newInstance("",
                        getString(R.string.what_to_do), new ArrayList<String>(Arrays.asList(getString(R.string.empty), getString(R.string.raz))), 0);
                dialogFragment.listener = new AlertDialogFragment.OnButtonClickListener() {
                    @Override
                    public void onButtonClick(String title) {
                        // "raz" resets everything: refresh(true, true) starts a new order with a
                        // fresh number and the default discounts, and empties the cart. Any other
                        // button leads to a confirmation before only the lines are removed.
                        if (title.equals(getString(R.string.raz))) {
                            fragment.refresh(true, true);
                        } else {
                            final android.support.v7.app.AlertDialog alertDialog = new android.support.v7.app.AlertDialog.Builder(shownRootView.getContext()).create();
                            alertDialog.setTitle(getString(R.string.warning));
                            alertDialog.setMessage(getString(R.string.empty_list));
                            alertDialog.setButton(DialogInterface.BUTTON_POSITIVE, getString(R.string.ok_btn),
                                    new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            // Emptying removes all three lists but keeps the order
                                            // number, party and discounts, unlike the reset above.
                                            cartItems.clear();
                                            customItems.clear();
                                            cartProducts.clear();
                                            cartAdapter.notifyDataSetChanged();
                                            updateTotal();
                                            alertDialog.cancel();
                                        }
                                    });
                            alertDialog.setButton(DialogInterface.BUTTON_NEGATIVE, getString(R.string.cancel_btn),
                                    new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            alertDialog.cancel();
                                        }
                                    });
                            alertDialog.show();
                        }
                    }
                };
                dialogFragment.show(fragment.getFragmentManager(), "");
            }
        });

        ImageButton newBtn = rootView.findViewById(R.id.newBtn);
        newBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                CustomOrderEditorFragment customOrderEditorFragment = CustomOrderEditorFragment.newInstance(orderType);
                customOrderEditorFragment.listener = new CustomOrderEditorFragment.Listener() {
                    @Override
                    public void onItemAdded(CartObj item) {
                        // A line made in the custom editor is appended after the existing custom
                        // lines and shown through a rebuild.
                        customItems.add(item);
                        rebuildCart();
                    }
                };
                customOrderEditorFragment.show(getFragmentManager(), "new_item");
            }
        });

        ImageButton barcodeBtn = rootView.findViewById(R.id.barcodeBtn);
        barcodeBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final BarcodeScanner barcodeScanner = new BarcodeScanner();
                barcodeScanner.listener = new BarcodeScanner.Listener() {
                    @Override
                    public void onBarcodeScanned(com.journeyapps.barcodescanner.BarcodeResult result) {
                        // findProduct returns a cart product with this barcode, or looks the
                        // product up in the catalog and may add it to the cart with quantity 1.
                        final Product product = findProduct(result.getText(), orderType == 0);
                        if (product == null) {
                            // An unknown code shows an error when the scanner asks for alerts.
                            // Otherwise scanning resumes at once; in both cases nothing else
                            // happens.
                            if (barcodeScanner.alertOnInvalid)
                                ((MainActivity) getActivity()).showMessageDialog(getString(R.string.error),
                                        getString(R.string.barcode_invalid));
                            else
                                barcodeScanner.resumeScanning();
                            return;
                        } else {
                            double currentQuantity = product.quantity;
                            // In selling mode findProduct returns a stockable catalog product
                            // without stock but does not add it, so this check refuses it. The
                            // scanner pauses behind the message.
                            if (product.stockable && product.stock < 1 && orderType == 0) {
                                ((MainActivity) getActivity()).showMessageDialog(getString(R.string.stock),
                                        getString(R.string.stock_insuff));
                                barcodeScanner.pauseScanning();
                                return;
                            }
                            // The picker is capped by stock only for stockable products in selling
                            // mode. It starts from the product's quantity, which findProduct set
                            // to 1 for a newly added product, or from 1 when the quantity is 0 or
                            // less.
                            NumberPickerDialog numberPickerDialog = NumberPickerDialog.newInstance(getString(R.string.quantity), 1,
                                    (product.stockable && (orderType == 0)) ? product.stock : 999999, currentQuantity > 0 ? currentQuantity : 1);
                            numberPickerDialog.listener = new NumberPickerDialog.ValueListener() {
                                @Override
                                public void onValueSelected(double newValue) {
                                    // Reaching this point means the product is in cartProducts,
                                    // either found there or just added by findProduct, so changing
                                    // its quantity and rebuilding updates its line.
                                    product.quantity = newValue;
                                    rebuildCart();
                                }
                            };
                            numberPickerDialog.show(getFragmentManager(), "");
                        }
                        // Scanning pauses while the quantity picker is open.
                        barcodeScanner.pauseScanning();
                    }

                    @Override
                    public void onBarcodeEntered(String content) {
                        final Product product = findProduct(content, orderType == 0);
                        if (product == null) {
                            if (barcodeScanner.alertOnInvalid)
                                ((MainActivity) getActivity()).showMessageDialog(getString(R.string.error),
                                        getString(R.string.barcode_invalid));
                            else
                                barcodeScanner.resumeScanning();
                            return;
                        } else {
                            double currentQuantity = product.quantity;
                            if (product.stockable && product.stock < 1 && orderType == 0) {
                                ((MainActivity) getActivity()).showMessageDialog(getString(R.string.stock),
                                        getString(R.string.stock_insuff));
                                barcodeScanner.pauseScanning();
                                return;
                            }
                            NumberPickerDialog numberPickerDialog = NumberPickerDialog.newInstance(getString(R.string.quantity), 1,
                                    (product.stockable && (orderType == 0)) ? product.stock : 999999, currentQuantity > 0 ? currentQuantity : 1);
                            numberPickerDialog.listener = new NumberPickerDialog.ValueListener() {
                                @Override
                                public void onValueSelected(double newValue) {
                                    product.quantity = newValue;
                                    rebuildCart();
                                }
                            };
                            numberPickerDialog.show(getFragmentManager(), "");
                        }
                        barcodeScanner.pauseScanning();
                    }
                };
                barcodeScanner.show(getFragmentManager(), "");
            }
        });

        final Button confirmBtn = rootView.findViewById(R.id.confirmBtn);
        confirmBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // An empty cart cannot be confirmed, so only a warning is shown.
                if (cartItems.size() <= 0) {
                    ((MainActivity) getActivity()).showMessageDialog(getString(R.string.warning),
                            getString(R.string.empty_cart_error));
                    return;
                }

                // The discounts are passed as a shallow copy, so the card can add or remove
                // entries without changing promotions. Changes come back only through
                // onSubsChanged. The final 1 is passed to the card as it stands.
                OrderCardFragment dialog = OrderCardFragment.create(order, cartItems, (ArrayList<Discount>) promotions.clone(), party, ((MainActivity) getActivity()).currentUser, 1);
                dialog.listener = new OrderCardFragment.OrderChangeListener() {
                    @Override
                    public void onConfirmed() {
                        if (!orderSaved) {
                            // Only a new order advances its type's counter from the stored value.
                            // For example, a stored orderNum of 41 becomes 42 for a sale, and
                            // purchases use purchaseNum. Other types set the counter to 2.
                            switch (orderType) {
                                case 0:
                                    orderCounter.setCounter(orderCounter.getIntPref("orderNum", 1) + 1, orderType);
                                    break;
                                case 1:
                                    orderCounter.setCounter(orderCounter.getIntPref("purchaseNum", 1) + 1, orderType);
                                    break;
                                default:
                                    orderCounter.setCounter(2, orderType);
                                    break;
                            }
                        }
                        MainActivity activity = (MainActivity) getActivity();
                        // Has the activity reload its rows so the confirmed order appears there.
                        activity.loadRows();
                        // A saved reopened order leaves the arguments, so a rebuilt view starts
                        // a new order instead of reloading it.
                        if (orderSaved) getArguments().putString("orderNum", "");
                        // Starts the next order: a fresh number from the counter, default
                        // discounts and an empty cart.
                        refresh(true, true);
                        orderSaved = false;
                    }

                    @Override
                    public void onSubsChanged(ArrayList<Discount> newPromotions) {
                        // Keeps a copy of the card's list rather than the list itself.
                        promotions.clear();
                        promotions.addAll((ArrayList<Discount>) newPromotions.clone());
                    }
                };
                dialog.show(getFragmentManager(), "orderCard");
            }
        });

        // Fills the list and total from the current, usually empty, source lists so the view is
        // consistent before any saved order loads.
        rebuildCart();
        Bundle bundle = getArguments();
        if (bundle != null) {
            String orderNum = bundle.getString("orderNum");
            // Replaces the blank order from the earlier refresh with the one named in the
            // arguments; an empty name gives another fresh order.
            loadOrder(orderNum);
            // Shows the loaded order's header without reloading a blank one. This also resets
            // promotions to the defaults, and mergePromotions later replaces them for a saved
            // order.
            refresh(false, false);

            if (orderNum.length() > 0) {
                // Lines from any earlier state are dropped so that only the stored lines are
                // shown.
                cartProducts.clear();
                customItems.clear();

                Collection<CartObj> loadedItems = repository.listSalesByOrder(orderNum);
                for (CartObj item : loadedItems) {
                    // Type 1 lines are catalog products. The catalog row found by name is used
                    // only as a base. The stored sale values then overwrite it (its id and stock
                    // tracking stay, so a re-save takes the stock again), so the cart
                    // shows the order as it was saved, not the current catalog. If there is no
                    // database or no row, an empty Product is used.
                    if (item.type == 1) {
                        // Look up the catalog product with the same name
                        Product product;
                        if (repository.database == null) {
                            product = new Product();
                        } else {
                            // The line's name is passed through ShopRepository.encodeBase64 before
                            // matching, so the query finds rows whose name column holds that
                            // encoded form. Only the first matching row is used, and the cursor is
                            // closed either way.
                            Cursor cursor = repository.database.selectWhere(repository.productsTable,
                                    "WHERE name ='" + ShopRepository.encodeBase64(item.name) + "'");
                            if (cursor != null && cursor.getCount() > 0) {
                                cursor.moveToFirst();
                                product = new Product();
                                product.loadFromCursor(cursor);
                            } else {
                                product = null;
                            }
                            if (cursor != null) cursor.close();
                        }
                        if (product == null)
                            product = new Product();
                        // Text fields are trimmed as they are copied from the stored line.
                        product.productCode = item.code.trim();
                        product.productName = item.name.trim();
                        product.picture = item.pic.trim();
                        product.color = item.color.trim();
                        product.categoryId = item.cid;

                        product.barcode = item.barcode.trim();
                        product.barcodeFormat = item.barcodeFormat.trim();

                        product.taxId = item.id;
                        product.includesTax = item.incTax;

                        product.purchasePrice = item.pp;
                        product.sellingPrice = item.sp;
                        product.finalPrice = item.finalPrice;
                        product.discount = item.discount;
                        product.discountValue = item.fdiscount;
                        product.discounted = item.isDiscounted;
                        product.allowDiscount = item.allowDiscount;

                        product.stock = item.stock;

                        product.quantity = item.quantity;

                        // The cart keeps the result of clone(). When clone fails, only the trace
                        // is printed and this line is left out of the cart.
                        try {
                            Product productClone = (Product) product.clone();
                            cartProducts.add(productClone);
                        } catch (CloneNotSupportedException e) {
                            e.printStackTrace();
                        }
                    } else {
                        // Lines that are not type 1 go to customItems unchanged, after every
                        // product in display order.
                        customItems.add(item);
                    }
                }

                // Must follow the item loop and the earlier refresh, which reset promotions to the
                // defaults that this merge uses.
                mergePromotions(repository.listOrderSubs(orderNum));

                rebuildCart();
                // Set after the lines are loaded, so that confirming this order does not advance
                // the counter.
                orderSaved = true;
            }
        } else {
            // Without arguments there is no order to reload, so promotions return to the defaults.
            promotions.clear();
            promotions.addAll(repository.listSubs(true));
        }

        return rootView;
    }

    /**
     * A barcode already in the cart returns that cart product unchanged, by exact string match.
     * Otherwise a catalog product is added with quantity 1 unless selling forbids it, and the cart
     * is rebuilt. The result is null only when the catalog has no such barcode.
     */
    public Product findProduct(String barcode, boolean selling) {
        for (Product product : cartProducts) {
            if (product.barcode.compareTo(barcode) == 0)
                return product;
        }

        Product product = repository.findProductByBarcode(barcode);
        if (product != null) {
            // Added unless this is a sale of a stockable product whose stock is not above 0.
            // Example: when selling, stock 0 is refused and stock 5 is added.
            if (!selling
                    || (selling && !product.stockable)
                    || (selling && product.stockable && product.stock > 0)) {
                product.quantity = 1;
                cartProducts.add(product);
                rebuildCart();
            }
        }
        // A refused product is still returned, so callers must check stock themselves, as the
        // scanner handlers do.
        return product;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The repository and counter need the hosting MainActivity, so they are created here and
        // not in the constructor.
        repository = new ShopRepository(((MainActivity) getActivity()).database);
        orderCounter = new SettingsManager((MainActivity) getActivity());

        // Resource 0 is passed because getView inflates its own row layout. The adapter is backed
        // by cartItems.
        cartAdapter = new ArrayAdapter<CartObj>(getActivity(), 0, cartItems) {
            @Override
            public View getView(final int position, View convertView, ViewGroup parent) {
                View view = convertView;
                // A recycled row view is reused and only inflated when none is given.
                if (view == null)
                    view = LayoutInflater.from(getContext()).inflate(R.layout.product_cart_item, parent, false);

                final CartObj item = cartItems.get(position);
                TextView codeTxt = view.findViewById(R.id.codeTxt);
                TextView nameTxt = view.findViewById(R.id.nameTxt);
                double total = 0.0;

                double quantity = item.quantity;
                double price;
                // Selling rows show the final price and the discount icon. Other types show the
                // purchase price with its label, and the line total uses that same price.
                if (orderType == 0) {
                    price = item.finalPrice;
                    TextView priceTxt = view.findViewById(R.id.spTxt);
                    priceTxt.setText(formatter.formatGrouped(price));
                    ImageView discountedIc = view.findViewById(R.id.isDiscountedIc);
                    discountedIc.setVisibility(item.isDiscounted ? View.VISIBLE : View.GONE);
                } else {
                    price = item.pp;
                    TextView priceDesc = view.findViewById(R.id.pricetTypeTxt);
                    priceDesc.setText(getString(R.string.purchase_price));
                    TextView priceTxt = view.findViewById(R.id.spTxt);
                    priceTxt.setText(formatter.formatGrouped(price));
                }

                codeTxt.setText(item.code);
                nameTxt.setText(item.name);

                TextView qtyTxt = view.findViewById(R.id.qtyTxt);
                qtyTxt.setText(formatter.formatGrouped(quantity));
                TextView totalTxt = view.findViewById(R.id.totalTxt);
                // The row total is quantity times the shown price, for example 3 × 250 = 750.
                total = quantity * price;
                totalTxt.setText(formatter.formatGrouped(total));

                ImageButton delBtn = view.findViewById(R.id.delBtn);
                delBtn.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        AlertDialogFragment dialogFragment = AlertDialogFragment.newInstance(getString(R.string.warning),
                                getString(R.string.product_delete), new ArrayList<String>(Arrays.asList(getString(R.string.ok_btn), getString(R.string.cancel_btn))), 0);
                        dialogFragment.listener = new AlertDialogFragment.OnButtonClickListener() {
                            @Override
                            public void onButtonClick(String title) {
                                if (title.equals(getString(R.string.ok_btn))) {
                                    int id = item.id;

                                    // Product lines are removed by id, at the first match in
                                    // cartProducts. Other lines are removed by position minus the
                                    // product count, so position 5 with 4 products removes
                                    // customItems index 1.
                                    if (item.type == 1) {
                                        for (Product product : cartProducts) {
                                            if (product.productId == id) {
                                                cartProducts.remove(product);
                                                break;
                                            }
                                        }
                                    } else {
                                        // Custom items are listed after the products
                                        customItems.remove(position - cartProducts.size());
                                    }

                                    // Rebuilding renumbers positions, so the captured position is
                                    // used only once.
                                    rebuildCart();
                                }
                            }
                        };
                        dialogFragment.show(getFragmentManager(), "");
                    }
                });
                return view;
            }
        };

        Bundle bundle = getArguments();
        // The type is read before onCreateView so that the adapter and the first refresh use it.
        if (bundle != null)
            orderType = bundle.getInt("type");
    }

    /**
     * Keeps the result of newParty.clone() rather than the caller's object, then shows the given
     * party's name capitalized. The name is read from newParty even when the clone fails.
     */
    public void setParty(Party newParty) {
        try {
            this.party = (Party) newParty.clone();
        } catch (CloneNotSupportedException e) {
        }
        TextView partyTxt = rootView.findViewById(R.id.partyTxt);
        partyTxt.setText(ShopRepository.capitalize(newParty.name));
    }

    /**
     * partial loads a fresh blank order first. all also empties both source lists and rebuilds.
     * The header is redrawn and the promotions are reset to the defaults in every case.
     */
    public void refresh(boolean all, boolean partial) {
        if (partial) loadOrder("");
        TextView dateTxt = rootView.findViewById(R.id.dateTxt);
        SimpleDateFormat dateFormat = new SimpleDateFormat("dd/MM/yy - HH:mm:ss");
        // The timestamp is multiplied by 1000 because Date takes milliseconds, so it is treated as
        // seconds.
        String dateStr = dateFormat.format(new Date(order.timestamp * 1000));
        dateTxt.setText(dateStr);
        TextView orderNumTxt = rootView.findViewById(R.id.orderNumTxt);
        orderNumTxt.setText(order.orderNum);
        TextView partyTxt = rootView.findViewById(R.id.partyTxt);
        partyTxt.setText(party.name);
        TextView partyTypeTxt = rootView.findViewById(R.id.partyTypeTxt);
        // Type 1 shows the supplier label; every other type shows the client label.
        switch (orderType) {
            case 0:
                partyTypeTxt.setText(getString(R.string.client));
                break;
            case 1:
                partyTypeTxt.setText(getString(R.string.supplier));
                break;
            default:
                partyTypeTxt.setText(getString(R.string.client));
                break;
        }

        // Discounts always return to the defaults here, so callers that reopen a saved order merge
        // its own discounts afterwards.
        promotions.clear();
        promotions.addAll(repository.listSubs(true));

        if (all) {
            cartProducts.clear();
            customItems.clear();
            rebuildCart();
        }
        // Any refresh marks the shown order as not saved, so the next confirm advances the
        // counter.
        orderSaved = false;
    }

    /**
     * Rebuilds the shown list, product lines first and then custom lines. The index arithmetic in
     * the edit and delete handlers depends on this order. The total is recomputed before the list
     * is redrawn.
     */
    public void rebuildCart() {
        cartItems.clear();
        cartAdapter.clear();
        for (Product product : cartProducts)
            cartItems.add(CartObj.fromCatalogItem(product));
        for (CartObj customItem : customItems) {
            cartItems.add(customItem);
        }
        updateTotal();
        cartAdapter.notifyDataSetChanged();
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    /**
     * Setting the current type again does nothing. A new type empties the cart and, through
     * refresh(true, true), starts an order numbered for that type.
     */
    public void setOrderType(int newType) {
        if (orderType == newType) return;
        orderType = newType;
        cartItems.clear();
        customItems.clear();
        cartProducts.clear();
        cartAdapter.notifyDataSetChanged();
        updateTotal();
        refresh(true, true);
    }
}
