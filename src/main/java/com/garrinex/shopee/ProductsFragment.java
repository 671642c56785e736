/*
 * Lists the shop's products and hosts the dialogs that view, add, edit, duplicate and delete them.
 * In onCreate the fragment takes its rows and categories from the hosting MainActivity and builds
 * the adapter on those rows, so it depends on that activity and shares those lists with it. The
 * details card and the editor are new ViewDialogFragments on each open, and their listeners write
 * through the activity's database. After a successful change they call refreshList, which reloads
 * the rows and reapplies the current search filter. The editor turns the form into a Product and
 * rejects a duplicate code, name or barcode before saving it as a row.
 */
package com.garrinex.shopee;

import android.content.Context;
import android.content.DialogInterface;
import android.database.Cursor;
import android.os.Bundle;
import android.support.design.widget.TextInputEditText;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;

import com.google.zxing.MultiFormatWriter;
import com.google.zxing.common.BitMatrix;
import com.journeyapps.barcodescanner.BarcodeEncoder;

import java.util.ArrayList;

public final class ProductsFragment extends android.support.v4.app.Fragment {

    /**
     * Table used by the delete, update and save calls here and in the card listeners.
     */
    String tableName = "products";
    private String appName = "Shopee";

    /**
     * Replaced in onCreate by the activity's rows list, which the adapter is then built on.
     */
    private ArrayList<ProductPicker.PickerItem> productItems = new ArrayList<>();
    private ProductPicker.ProductAdapter adapter;

    /**
     * Replaced in onCreate by the activity's list; it supplies category names on cards and the
     * entries of the editor's category spinner.
     */
    ArrayList<Category> categories = new ArrayList<>();

    /**
     * Created in onCreate around the activity's database and used for the duplicate query and
     * barcode lookups; it is null before onCreate.
     */
    ShopRepository productDb = null;
    MoneyFormatter priceFormatter = new MoneyFormatter();

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // getActivity must be a MainActivity, since this cast and the ones throughout the fragment
        // throw ClassCastException otherwise.
        productDb = new ShopRepository(((MainActivity) getActivity()).database);
        // The list reference itself is kept, so the adapter shows whatever the activity holds in
        // that list.
        productItems = ((MainActivity) getActivity()).rows;
        categories = ((MainActivity) getActivity()).categories;
        adapter = new ProductPicker.ProductAdapter(getContext(), productItems);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container) {

        // attachToRoot is false because the fragment framework adds the returned view to the
        // container itself.
        View v = inflater.inflate(R.layout.fragment_product_manager, container, false);

        ListView pickerList = (ListView) v.findViewById(R.id.productList);
        pickerList.setAdapter(adapter);
        adapter.selectionListener = new ProductPicker.PickerListener() {};

        pickerList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                ProductPicker.PickerItem item = adapter.getItem(position);
                final Product product = item.getProduct();
                // Rows that carry no product do nothing on tap.
                if (product == null) return;
                showProductDetails(view, product, position);
            }
        });

        pickerList.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> adapterView, View view, int position, long id) {
                ProductPicker.PickerItem item = adapter.getItem(position);
                final Product product = item.getProduct();
                // A row without a product passes null here and so opens an empty editor, as for a
                // new product. Returning true consumes the long press, so the tap handler does not
                // also run.
                showProductEditor(view, product);
                return true;
            }
        });

        final ImageButton addBtn = (ImageButton) v.findViewById(R.id.addBtn);
        addBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // A null product puts the editor in add mode with empty fields.
                showProductEditor(view, null);
            }
        });

        final ImageButton clearBtn = (ImageButton) v.findViewById(R.id.clearBtn);
        clearBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View view) {
                // The selection and its id list are captured when the button is pressed, before
                // the dialog opens. For example, selected ids 3 and 7 give "3,7" and the condition
                // id IN (3,7).
                final boolean anySelected = adapter.selectedIds.size() > 0;
                final String ids = TextUtils.join(",", adapter.selectedIds);
                String message = anySelected ? getString(R.string.perm_clear_selection) : getString(R.string.perm_clear_list);
                android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(view.getContext());
                final android.support.v7.app.AlertDialog dialog = builder.create();
                dialog.setTitle(getString(R.string.warning));
                dialog.setMessage(message);

                dialog.setButton(DialogInterface.BUTTON_POSITIVE, getString(R.string.ok_btn), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int which) {

                        // With nothing selected, the whole table is cleared by passing an empty
                        // condition.
                        if(!anySelected) {
                            ((MainActivity)getActivity()).database.deleteRows(tableName, "");
                        }
                        else {
                            ((MainActivity)getActivity()).database.deleteRows(tableName, "id IN ("+ids+")");
                        }
                        // The selection is reset here and on cancel, so no ids stay selected after
                        // the dialog closes.
                        adapter.clearSelection();
                        refreshList(true);
                        dialog.cancel();
                    }
                });

                dialog.setButton(DialogInterface.BUTTON_NEGATIVE, getString(R.string.cancel_btn), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int which) {
                        adapter.clearSelection();
                        dialog.cancel();
                    }
                });
                dialog.show();
            }
        });

        final ImageButton dataBtn = (ImageButton) v.findViewById(R.id.dataBtn);
        dataBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                DataManagerFragment dataFragment = DataManagerFragment.newInstance("products");
                dataFragment.callback = new DataManagerFragment.DataCallback() {
                    @Override
                    public void onResult(boolean refresh) {
                        // The refresh flag is ignored, and every result triggers a full requery.
                        refreshList(true);
                    }
                    @Override
                    public void onDone() {}
                };
                dataFragment.show(getFragmentManager(), "");
            }
        });

        final TextInputEditText searchTxt = (TextInputEditText) v.findViewById(R.id.searchTxt);
        searchTxt.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {}
            @Override
            public void onTextChanged(CharSequence charSequence, int start, int before, int count) {
                // Each text change filters the adapter. refreshList later reapplies
                // adapter.filterText, so the search stays in effect after reloads.
                adapter.getFilter().filter(charSequence.toString());
            }
            @Override
            public void afterTextChanged(Editable editable) {}
        });
        searchTxt.clearFocus();
        // Shows the rows already held by the activity without requerying.
        refreshList(false);
        return v;
    }

    // Shows the product card with its discount, visibility, delete and duplicate actions
    private void showProductDetails(View view, final Product product, final int position) {
        // A missing product shows an error dialog and opens no card.
        if (product == null) {
            ((MainActivity)getActivity()).showMessageDialog(getString(R.string.error), getString(R.string.product_incorrect));
            return;
        }

        final ViewDialogFragment detailsDialog = new ViewDialogFragment();

        LayoutInflater inflater = LayoutInflater.from(view.getContext());
        View detailsView = inflater.inflate(R.layout.product_card, null);

        // These values are read once, when the card opens; discountedPrice is also handed to
        // DiscountCheckListener for its label.
        final int productId = product.productId;
        final boolean stockable = product.stockable;
        final double stock = product.stock;
        final double discount = product.discount;
        final double discountedPrice = product.getDiscountedPrice();
        final double profit = product.getProfit();

        ((TextView) detailsView.findViewById(R.id.codeTxt)).setText(product.productCode);
        ((TextView) detailsView.findViewById(R.id.nameTxt)).setText(product.productName);
        ((TextView) detailsView.findViewById(R.id.descTxt)).setText(product.description);
        // When the id is 0 or less, or matches no loaded category, the blank default Category
        // stays, and its name is shown.
        Category category = new Category();
        int catId = product.categoryId;
        if(catId > 0) {
            for (Category c : categories) {
                if (c.categoryId == catId) {
                    category = c;
                    break;
                }
            }
        }
        ((TextView) detailsView.findViewById(R.id.categoryTxt)).setText(category.name);
        ((TextView) detailsView.findViewById(R.id.ppTxt)).setText(priceFormatter.formatGrouped(product.purchasePrice));
        ((TextView) detailsView.findViewById(R.id.spTxt)).setText(priceFormatter.formatGrouped(product.sellingPrice));
        ((TextView) detailsView.findViewById(R.id.stockTxt)).setText(stockable ? priceFormatter.formatGrouped(stock) : "-");
        ((TextView) detailsView.findViewById(R.id.visibleLbl)).setText(getString(R.string.visibility) + "\n");

        // The sign of discount encodes its kind. A negative value is a fixed amount shown as
        // stored, so -5 appears in parentheses. A positive value is a fraction shown as a
        // percentage, so 0.15 appears as 15 with a percent sign. Zero hides the discount row.
        if(discount < 0) {
            ((TextView) detailsView.findViewById(R.id.discountLbl)).append("\n(" + priceFormatter.formatGrouped(discount) + ")");
        }
        else if(discount == 0.0) {
            // INVISIBLE keeps the row's space in the layout, unlike GONE.
            TextView discountLbl = ((TextView) detailsView.findViewById(R.id.discountLbl));
            ((View) discountLbl.getParent()).setVisibility(View.INVISIBLE);
        }
        else {
            ((TextView) detailsView.findViewById(R.id.discountLbl)).append("\n(" + priceFormatter.formatGrouped(discount * 100.0) + "%)");
        }

        ((TextView) detailsView.findViewById(R.id.discountTxt)).setText(product.discounted ? priceFormatter.formatGrouped(discountedPrice) : "-");
        ((TextView) detailsView.findViewById(R.id.margeTxt)).setText(priceFormatter.formatGrouped(profit));
        ((TextView) detailsView.findViewById(R.id.totalMargeTxt)).setText(stockable ? priceFormatter.formatGrouped(profit * stock) : "-");

        // Barcode
        if(product.barcode.length() > 0) {
            // This branch runs only when a barcode string exists; otherwise the whole barcode box
            // is hidden.
            MultiFormatWriter multiFormatWriter = new MultiFormatWriter();
            LinearLayout barcodeBox = (LinearLayout) detailsView.findViewById(R.id.barcodeBox);
            barcodeBox.setVisibility(View.VISIBLE);
            ImageView barcodeImage = (ImageView) detailsView.findViewById(R.id.barcodeImg);
            barcodeImage.setVisibility(View.VISIBLE);
            // Any exception, from a format name or content the encoder cannot use, hides the image
            // and shows the invalid-barcode text instead.
            try {
                // Fixed bitmap size
                BitMatrix bitMatrix = multiFormatWriter.encode(product.barcode, BarcodeScanner.formatFromName(product.barcodeFormat), 200, 150, null);
                barcodeImage.setImageBitmap(new BarcodeEncoder().createBitmap(bitMatrix));
                ((TextView) detailsView.findViewById(R.id.barcodeFormatTxt)).setText("(" + product.barcodeFormat + ")");
                ((TextView) detailsView.findViewById(R.id.barcodeTxt)).setText(product.barcode);
            } catch (Exception e) {
                barcodeImage.setVisibility(View.GONE);
                ((TextView) detailsView.findViewById(R.id.barcodeTxt)).setText(getString(R.string.barcode_invalid));
            }
        }
        else {
            LinearLayout barcodeBox = (LinearLayout) detailsView.findViewById(R.id.barcodeBox);
            barcodeBox.setVisibility(View.GONE);
        }

        // Discount
        Switch discountedChk = (Switch) detailsView.findViewById(R.id.isDiscountedChk);
        // The stored state is set before the listener is attached, so filling the card triggers no
        // database write.
        discountedChk.setChecked(product.discounted);
        discountedChk.setOnCheckedChangeListener(new DiscountCheckListener(this, productId, product,
                discountedChk, detailsView, discountedPrice, position));

        // Visibility
        Switch visibleChk = (Switch) detailsView.findViewById(R.id.isVisibleChk);
        // Set before its listener for the same reason as the discount switch.
        visibleChk.setChecked(product.visible);
        visibleChk.setOnCheckedChangeListener(new VisibleCheckListener(this, productId, visibleChk, product, position));

        // Delete button
        Button productDeleteBtn = (Button) detailsView.findViewById(R.id.deleteBtn);
        // The details dialog is passed so that a successful delete can close it.
        productDeleteBtn.setOnClickListener(new DeleteClickListener(this, productId, position, detailsDialog));

        // Duplicate button
        Button productDuplicateBtn = (Button) detailsView.findViewById(R.id.duplicateBtn);
        productDuplicateBtn.setOnClickListener(new DuplicateClickListener(this, product));

        detailsDialog.contentView = detailsView;
        detailsDialog.show(getFragmentManager(), "");
    }

    public void showProductEditor(View view, final Product product) {

        // Each call builds a new dialog and a new view, so nothing carries over between openings.
        final ViewDialogFragment editorDialog = new ViewDialogFragment();

        LayoutInflater inflater = LayoutInflater.from(view.getContext());
        final View editorView = inflater.inflate(R.layout.fragment_product_editor, null);

        // Categories spinner data
        ArrayList<Category> catList = new ArrayList<>();
        // Index 0 is a blank Category, so category i of the list sits at spinner index i + 1.
        Category defaultCategory = new Category();
        catList.add(defaultCategory);
        catList.addAll(categories);
        final Spinner catSpinner = (Spinner) editorView.findViewById(R.id.catList);
        ArrayAdapter<Category> catAdapter = new ArrayAdapter<>(getContext(),
                android.R.layout.simple_spinner_dropdown_item, catList);
        catSpinner.setAdapter(catAdapter);

        // Barcode spinner data
        final ArrayList<String> barcodeList = new ArrayList<>();
        // Index 0 is the empty format, and saving a non-empty barcode is refused while that entry
        // is selected.
        barcodeList.add("");
        barcodeList.addAll(BarcodeScanner.formatNames());
        final Spinner barcodeSpinner = (Spinner) editorView.findViewById(R.id.barcodeFormatList);
        ArrayAdapter<String> barcodeAdapter = new ArrayAdapter<>(getContext(),
                android.R.layout.simple_spinner_dropdown_item, barcodeList);
        barcodeSpinner.setAdapter(barcodeAdapter);

        // Barcode: we set the format spinner to blank if barcode string is empty
        final TextInputEditText barcodeTxt = ((TextInputEditText) editorView.findViewById(R.id.barcodeTxt));
        barcodeTxt.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {}
            @Override
            public void onTextChanged(CharSequence charSequence, int start, int before, int count) {
                // Clearing the barcode text also resets the format to the blank entry.
                if(charSequence.length() <= 0)
                    barcodeSpinner.setSelection(0);
            }
            @Override
            public void afterTextChanged(Editable editable) {}
        });

        // Barcode scanner button
        ImageButton barcodeBtn = (ImageButton) editorView.findViewById(R.id.barcodeBtn);
        barcodeBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                BarcodeScanner barcodeScanner = new BarcodeScanner();
                barcodeScanner.listener = new BarcodeScanner.Listener() {
                    @Override
                    public void onBarcodeScanned(com.journeyapps.barcodescanner.BarcodeResult barcodeResult) {
                        // A new product uses -1, so any product that already holds the barcode
                        // counts as taken. isBarcodeTaken then shows its own message and leaves
                        // the field unchanged.
                        int currentId = product == null ? -1 : product.productId;
                        if(!isBarcodeTaken(barcodeResult.getText(), currentId)) {
                            barcodeTxt.setText(barcodeResult.getText());
                            // Selects the spinner entry whose name equals the scanned format.
                            int position = barcodeList.indexOf(barcodeResult.getBarcodeFormat().toString());
                            barcodeSpinner.setSelection(position);
                        }
                    }
                    @Override
                    public void onBarcodeEntered(String text) {
                        int currentId = product == null ? -1 : product.productId;
                        if(!isBarcodeTaken(text, currentId)) {
                            barcodeTxt.setText(text);
                            // A typed code carries no format, so the blank entry is chosen and
                            // saving is refused until a format is picked.
                            barcodeSpinner.setSelection(0);
                        }
                    }
                };
                barcodeScanner.show(getFragmentManager(), "");
            }
        });

        // Stock
        final Switch isStockableChk = (Switch) editorView.findViewById(R.id.isStockableChk);
        // This listener is attached before the defaults below. Setting the stored stockable value
        // then enables or disables the stock fields whenever it changes the switch.
        isStockableChk.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                ((TextInputEditText) editorView.findViewById(R.id.stockTxt)).setEnabled(isChecked);
                ((TextInputEditText) editorView.findViewById(R.id.minStockTxt)).setEnabled(isChecked);
            }
        });

        // Default values...
        if (product != null) {
            ((TextInputEditText) editorView.findViewById(R.id.codeTxt)).setText(product.productCode);
            ((TextInputEditText) editorView.findViewById(R.id.nameTxt)).setText(product.productName);
            ((TextInputEditText) editorView.findViewById(R.id.descTxt)).setText(product.description);
            ((TextInputEditText) editorView.findViewById(R.id.ppTxt)).setText(priceFormatter.formatPlain(product.purchasePrice));
            ((TextInputEditText) editorView.findViewById(R.id.spTxt)).setText(priceFormatter.formatPlain(product.sellingPrice));

            // Reverses the stored encoding for editing. A fixed amount of -5 shows 5 with the
            // percent switch off, and a fraction of 0.15 shows 15 with the switch on.
            double discount = product.discount < 0 ? product.discount * -1.0 : product.discount * 100.0;
            ((TextInputEditText) editorView.findViewById(R.id.discountTxt)).setText(priceFormatter.formatPlain(discount));

            ((Switch) editorView.findViewById(R.id.isDiscountedChk)).setChecked(product.discounted);
            ((Switch) editorView.findViewById(R.id.isPercChk)).setChecked(product.discount < 0 ? false : true);
            ((Switch) editorView.findViewById(R.id.isStockableChk)).setChecked(product.stockable);
            ((Switch) editorView.findViewById(R.id.isEditableChk)).setChecked(product.editable);

            ((TextInputEditText) editorView.findViewById(R.id.stockTxt)).setText("" + product.stock);
            ((TextInputEditText) editorView.findViewById(R.id.minStockTxt)).setText("" + product.minStock);

            ((TextInputEditText) editorView.findViewById(R.id.barcodeTxt)).setText(product.barcode);

            // Selects the entry named like the stored format; an empty format matches the blank
            // entry at index 0.
            int position = barcodeList.indexOf(product.barcodeFormat);
            barcodeSpinner.setSelection(position);

            int catId = product.categoryId;
            if(catId > 0) {
                // Starts at 1 to skip the blank first entry.
                int i = 1;
                for (Category c : categories) {
                    if (c.categoryId == catId) {
                        catSpinner.setSelection(i);
                        break;
                    }
                    i++;
                }
            }
        }

        // Add or edit product
        Button validateBtn = (Button) editorView.findViewById(R.id.validateBtn);
        validateBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Both a missing product and an id of -1 (as set on a duplicate) give -1, which
                // means a new row. Any other id edits that product.
                final int productId = product == null ?
                        -1 : product.productId == -1 ?
                        -1 : product.productId;

                final String code = ((TextInputEditText) editorView.findViewById(R.id.codeTxt))
                        .getText().toString().trim();
                final String name = ((TextInputEditText) editorView.findViewById(R.id.nameTxt))
                        .getText().toString().trim();
                final String desc = ((TextInputEditText) editorView.findViewById(R.id.descTxt))
                        .getText().toString().trim();
                final int categoryId = ((Category) catSpinner.getSelectedItem()).categoryId;
                final String barcode = ((TextInputEditText) editorView.findViewById(R.id.barcodeTxt))
                        .getText().toString().trim();
                final String barcodeFormat = barcodeSpinner.getSelectedItem().toString();

                // parseNumber gives 0 for empty fields and NaN for text it cannot parse.
                final double purchasePrice = parseNumber(((TextInputEditText) editorView.findViewById(R.id.ppTxt))
                        .getText().toString());
                final double sellingPrice = parseNumber(((TextInputEditText) editorView.findViewById(R.id.spTxt))
                        .getText().toString());
                final double discountInput = parseNumber(((TextInputEditText) editorView.findViewById(R.id.discountTxt))
                        .getText().toString());
                final double stock = parseNumber(((TextInputEditText) editorView.findViewById(R.id.stockTxt))
                        .getText().toString());
                final double minStock = parseNumber(((TextInputEditText) editorView.findViewById(R.id.minStockTxt))
                        .getText().toString());

                final boolean isPercent = ((Switch) editorView.findViewById(R.id.isPercChk)).isChecked();
                final boolean isDiscounted = ((Switch) editorView.findViewById(R.id.isDiscountedChk)).isChecked();
                final boolean isStockable = ((Switch) editorView.findViewById(R.id.isStockableChk)).isChecked();
                final boolean isEditable = ((Switch) editorView.findViewById(R.id.isEditableChk)).isChecked();

                // Name must not be empty
                if (name.length() > 0) {

                    // Create the product object/model: an edit starts from the product, so what the
                    // editor does not show (visibility, favourite, picture, colour, tax) is kept
                    Product prod = new Product();
                    try { if (product != null) prod = (Product) product.clone(); } catch (CloneNotSupportedException e) {}
                    // The clone carries the source product's id, so it is overwritten with the id
                    // chosen above.
                    prod.productId = productId;
                    prod.setProductCode(code);
                    prod.setProductName(name);
                    prod.setDescription(desc);
                    prod.setBarcode(barcode);
                    prod.setBarcodeFormat(barcodeFormat);
                    // Any category id of 0 or less is stored as -1.
                    prod.categoryId = categoryId <= 0 ? -1 : categoryId;
                    prod.purchasePrice = purchasePrice;
                    prod.setSellingPrice(sellingPrice);
                    // The kind of discount is encoded in its sign. An input of 15 as a percentage
                    // becomes 0.15, while 5 as a fixed amount becomes -5.
                    prod.setDiscount(isPercent ? discountInput / 100.0 : discountInput * -1.0);
                    prod.setDiscounted(isDiscounted);
                    prod.stockable = isStockable;
                    prod.stock = stock;
                    prod.minStock = minStock;
                    prod.editable = isEditable;

                    // Another product with the same code or name (excluding the edited one)
                    ShopRepository repository = productDb;
                    Cursor cursor = null;
                    // cursor is assigned inside the condition so it can be closed below whether or
                    // not a row matched. Code and name are compared in their encodeBase64 form,
                    // and the length checks stop empty ones from matching. An existing product's
                    // own row is excluded by id, but a new one with id -1 is checked against every
                    // row.
                    boolean exists = repository.database != null
                            && (cursor = repository.database.selectWhere(repository.productsTable,
                                    "WHERE ((code = '" + ShopRepository.encodeBase64(prod.productCode)
                                    + "' AND length(code) > 0 ) OR (name = '" + ShopRepository.encodeBase64(prod.productName)
                                    + "' AND length(name) > 0)) "
                                    + (prod.productId > 0 ? " AND id <> '" + prod.productId + "'" : ""))) != null
                            && cursor.getCount() > 0;
                    // Closed before any return below, so the cursor is released on every path.
                    if (cursor != null) cursor.close();
                    if(exists) {
                        ((MainActivity)getActivity()).showMessageDialog(
                                getString(R.string.product),
                                getString(R.string.name_or_code_exists)
                        );
                        return;
                    }

                    // A barcode needs a chosen format, while an empty barcode may keep the blank
                    // one.
                    if(barcode.length() > 0 && barcodeFormat.length() <= 0) {
                        ((MainActivity)getActivity()).showMessageDialog(
                                getString(R.string.product),
                                getString(R.string.barcode_format_empty)
                        );
                        return;
                    }

                    // Verify if barcode already exists
                    if(isBarcodeTaken(barcode, productId))
                        return;

                    // Save to database and show message on success or error; a number that does
                    // not parse (NaN) is an error, and nothing is stored.
                    if (!Double.isNaN(purchasePrice + sellingPrice + discountInput + stock + minStock)
                            && ((MainActivity)getActivity()).database.saveData(tableName, prod.toContentValues())) {
                        // The -1 id chooses between the add and edit success messages.
                        String message = productId == -1 ? getString(R.string.add_success) : getString(R.string.edit_success);
                        ((MainActivity)getActivity()).showSnackbar(message, -1, 1);
                        editorDialog.dismiss();
                        // The dialog is dismissed only on success, so after an error the form
                        // keeps its input for another try.
                        refreshList(true);
                    }
                    else {
                        ((MainActivity)getActivity()).showMessageDialog(
                                getString(R.string.product),
                                getString(R.string.add_or_edit_error)
                        );
                    }
                }
                else {
                    ((MainActivity)getActivity()).showMessageDialog(
                            getString(R.string.error),
                            getString(R.string.name_empty_error)
                    );
                }
            }
        });
        editorDialog.contentView = editorView;
        editorDialog.show(getFragmentManager(), "");
    }

    /**
     * With requery true, the activity is asked to load the rows again. In both cases the adapter
     * is notified and the last filter text is applied again, so an active search survives reloads.
     */
    public void refreshList(boolean requery) {
        if(requery)
            ((MainActivity) getActivity()).loadRows();
        adapter.notifyDataSetChanged();
        adapter.getFilter().filter(adapter.filterText);
    }

    /**
     * Returns true, after showing a message, when another product already has this barcode, so
     * callers only need to stop. An empty barcode is never taken. The product being edited may
     * keep its own barcode, because a holder with the same id is not counted.
     */
    public boolean isBarcodeTaken(String barcode, int productId) {
        if(barcode.length() <= 0) return false;
        Product holder = productDb.findProductByBarcode(barcode);
        if(holder != null && productId != holder.productId) {
            ((MainActivity) getActivity()).showMessageDialog(
                    getString(R.string.product),
                    getString(R.string.barecode_exists));
            return true;
        }
        return false;
    }

    /**
     * Same as refreshList(true), and called by the card listeners after a change.
     */
    public void reloadList() {
        refreshList(true);
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    /**
     * Empty or null input gives 0 and unparsable input gives NaN. For example, "12.5" gives 12.5,
     * while "abc" and "12,5" both give NaN.
     */
    private static double parseNumber(String numericString) {
        if(numericString == null || numericString.length() <= 0)
            return 0;
        try {
            return Double.parseDouble(numericString);
        } catch (Exception e) {
            return Double.NaN;
        }
    }
}
