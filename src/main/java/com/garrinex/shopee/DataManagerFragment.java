/*
 * Runs CSV export and import for one record type, and also holds the zip and file helpers that
 * BackupTask and RestoreTask use. newInstance stores the type in the arguments, and onCreate reads
 * it and builds the repository and settings from the host, which must be MainActivity. The export
 * button writes one table to a semicolon-separated file in a background task. The import button
 * opens a document picker whose result returns to onActivityResult, where the request code picks
 * an importer. Importers read records through splitRow, look for a matching stored record and save
 * through the host database; every finished task dismisses the fragment.
 */
package com.garrinex.shopee;

import android.Manifest;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.util.ArrayList;
import java.util.Date;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

public final class DataManagerFragment extends android.support.v4.app.DialogFragment {
    /**
     * Log tag, also read by ZipHelper when it logs stream errors and by RestoreTask when it logs
     * the settings import.
     */
    String tag = "Shopee";
    /**
     * Filled from the "type" argument in onCreate and read by both click handlers and
     * onCreateView. "undefined" hides the view; any value outside the six record types leaves both
     * buttons doing nothing.
     */
    private String dataType = "";
    /**
     * Both are built in onCreate and stay null before it, so export, import and BackupTask, which
     * reads prefs, must not run before the fragment is created.
     */
    ShopRepository repository = null;
    SettingsManager prefs = null;
    /**
     * Never assigned in this class; while it stays null, onStart and the import completion skip
     * their notices.
     */
    DataCallback callback = null;

    /**
     * The type goes into the arguments under "type", the key onCreate reads, so a fragment
     * recreated from its arguments gets the same type back.
     */
    public static DataManagerFragment newInstance(String dataType) {
        DataManagerFragment fragment = new DataManagerFragment();
        Bundle args = new Bundle();
        args.putString("type", dataType);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The host must be MainActivity: the repository wraps its database, and every import later
        // saves through that same database.
        repository = new ShopRepository(((MainActivity) getActivity()).database);
        prefs = new SettingsManager(getActivity());

        if (getArguments() != null) {
            dataType = getArguments().getString("type");
            // A missing or empty type shows an error and dismisses, but onCreate still continues
            // to the permission checks below.
            if (dataType == null || dataType.length() <= 0) {
                ((MainActivity) getActivity()).showMessageDialog(
                        getString(R.string.error),
                        getString(R.string.data_type_error)
                );
                dismiss();
            }
        }

        MainActivity activity = (MainActivity) getActivity();
        // check for external storage permission
        if (android.support.v4.content.ContextCompat.checkSelfPermission(activity, Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            android.support.v4.app.ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, 1);
        }
        if (android.support.v4.content.ContextCompat.checkSelfPermission(activity, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            android.support.v4.app.ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 1);
        }

    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    @Override
    public void onStart() {
        super.onStart();
        // Widens the dialog to the full screen width on every start; with no dialog the layout
        // step is skipped.
        if (getDialog() != null) {
            getDialog().getWindow().setLayout(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT
            );
        }
        // onDone runs on every start, not only the first, so the host is told again each time the
        // fragment is restarted.
        if (callback != null) {
            callback.onDone();
        }
    }

    // Called with false once the backup or restore is done, before its result is shown. The
    // hidden host has no progress view, so ending the loading state closes it.
    void setLoading(boolean loading) {
        if (!loading) dismiss();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container) {
        View root = inflater.inflate(R.layout.fragment_data_manager, container, false);

        // For "undefined" the view and its root are hidden and returned before any button is
        // wired, so this instance shows and does nothing.
        if ("undefined".equals(dataType)) {
            root.getRootView().setVisibility(View.GONE);
            root.setVisibility(View.GONE);
            return root;
        }

        Button importBtn = (Button) root.findViewById(R.id.importBtn);
        importBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Maps the type to request codes 0 to 5, the numbers onActivityResult switches on;
                // any other type keeps -1 and no picker opens.
                int requestCode = -1;
                switch (dataType) {
                    case "products":
                        requestCode = 0;
                        break;
                    case "categories":
                        requestCode = 1;
                        break;
                    case "services":
                        requestCode = 2;
                        break;
                    case "clients":
                        requestCode = 3;
                        break;
                    case "suppliers":
                        requestCode = 4;
                        break;
                    case "partners":
                        requestCode = 5;
                        break;
                }

                if (requestCode == -1)
                    return;

                // Any openable text document can be picked; the csv name check happens only after
                // it comes back.
                Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
                intent.addCategory(Intent.CATEGORY_OPENABLE);
                intent.setType("text/*");
                Intent chooser = Intent.createChooser(intent, getString(R.string.data_import));
                // Starting through the host with this fragment routes the picker result back to
                // this fragment's onActivityResult with the same request code. A detached fragment
                // throws instead.
                if (mHost == null) {
                    throw new IllegalStateException("Fragment " + DataManagerFragment.this + " not attached to Activity");
                }
                mHost.startActivityFromFragment(DataManagerFragment.this, chooser, requestCode);
            }
        });

        Button exportBtn = (Button) root.findViewById(R.id.exportBtn);
        exportBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Every branch follows the same pattern: a modal horizontal progress dialog, a
                // background task that writes the file and returns its path or an error marker,
                // then a message, closing the dialog and dismissing the fragment. Only the file
                // label, header resource, list source and row format differ.
                switch (dataType) {
                    case "products": {
                        final ProgressDialog progressDialog = new ProgressDialog(getContext());
                        progressDialog.setTitle(getString(R.string.data_export));
                        progressDialog.setMessage(getString(R.string.processing));
                        progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
                        progressDialog.setCancelable(false);
                        progressDialog.setProgress(0);
                        progressDialog.show();

                        // Dismisses the fragment after the result message; export never notifies
                        // the DataCallback, unlike import.
                        final DoneCallback doneCallback = new DoneCallback() {
                            @Override
                            public void onDone() {
                                dismiss();
                            }
                        };

                        // execute asynchronously
                        new AsyncTask() {
                            private String exportProducts() {
                                // Creates the folder when needed; if it is missing and cannot be
                                // made, ERR_DIR comes back before any file is touched.
                                File dir = new File(Environment.getExternalStorageDirectory(), "Shopee");
                                File file;
                                if ((!dir.exists()) && (!dir.mkdirs())) {
                                    return "ERR_DIR";
                                } else {
                                    // The name is shopee_, the lower-cased localised label, an
                                    // underscore and the time in whole seconds. With a label of
                                    // Products and a clock of 12345678 ms, the file is
                                    // shopee_products_12345.csv.
                                    file = new File(dir, "shopee_" + getString(R.string.products).toLowerCase() + "_" + (new Date().getTime() / 1000) + ".csv");
                                    try {
                                        // If a file of that name already exists, createNewFile
                                        // leaves it, and the stream opened next overwrites it from
                                        // the start.
                                        file.createNewFile();
                                        FileOutputStream fOut = new FileOutputStream(file);
                                        OutputStreamWriter myOutWriter = new OutputStreamWriter(fOut);

                                        // The whole table is loaded at once, and its size sets the
                                        // scale for the percentage.
                                        ArrayList<Product> products = repository.listProducts();
                                        // The header comes from a string resource. The importer
                                        // counts its semicolon-separated parts to decide how many
                                        // fields a row needs, so the header and the row format
                                        // must change together.
                                        myOutWriter.write(getString(R.string.product_header) + "\n");
                                        int counter = 0, total = products.size();
                                        for (Product p : products) {
                                            // Fifteen fields in the order the product importer
                                            // reads them: code, name, description, category id,
                                            // barcode, barcode format, purchase price, selling
                                            // price, discount, discounted flag, visible flag,
                                            // stock, minimum stock, stockable flag and editable
                                            // flag. Text passes through csv() so separators
                                            // survive, and flags are written as 1 or 0.
                                            myOutWriter.write(csv(p.productCode) + ";" + csv(p.productName) + ";" + csv(p.description) + ";" + p.categoryId + ";" +
                                                    csv(p.barcode) + ";" + csv(p.barcodeFormat) + ";" + p.purchasePrice + ";" + p.sellingPrice + ";" + p.discount + ";" +
                                                    (p.discounted ? 1 : 0) + ";" + (p.visible ? 1 : 0) + ";" + p.stock + ";" + p.minStock + ";" +
                                                    (p.stockable ? 1 : 0) + ";" + (p.editable ? 1 : 0) + "\n");
                                            // The percentage uses the count before the increment.
                                            // With 4 products it publishes 0, 25, 50 and 75. An
                                            // empty list never enters the loop, so total is never
                                            // a zero divisor.
                                            publishProgress(new Integer[]{counter++ * 100 / total});
                                        }
                                        // Closing the writer pushes its buffered text into the
                                        // stream; any IOException in the block returns ERR_FILE
                                        // instead of a path.
                                        myOutWriter.close();

                                        fOut.flush();
                                        fOut.close();
                                    } catch (IOException e) {
                                        return "ERR_FILE";
                                    }
                                }
                                // The path returned here is what the success message shows after
                                // the success text.
                                return file.getPath();
                            }

                            @Override
                            protected Object doInBackground(Object[] params) {
                                return exportProducts();
                            }

                            @Override
                            protected void onProgressUpdate(Object[] progress) {
                                Integer[] values = (Integer[]) progress;
                                progressDialog.setProgress(values[0]);
                            }

                            @Override
                            protected void onPostExecute(Object message) {
                                String msg = (String) message;
                                // Both error markers show the same directory error text. The
                                // progress dialog is closed before doneCallback dismisses the
                                // fragment.
                                switch (msg) {
                                    case "ERR_DIR":
                                    case "ERR_FILE":
                                        ((MainActivity) getActivity()).showMessageDialog(getString(R.string.error), getString(R.string.data_dir_error));
                                        break;
                                    default:
                                        if (msg.length() > 0)
                                            ((MainActivity) getActivity()).showMessageDialog(getString(R.string.data_export), getString(R.string.data_export_success) + "\n" + msg);
                                        break;
                                }
                                progressDialog.dismiss();
                                if (doneCallback != null)
                                    doneCallback.onDone();
                            }
                        }.execute();
                        break;
                    }
                    case "categories": {
                        final ProgressDialog progressDialog = new ProgressDialog(getContext());
                        progressDialog.setTitle(getString(R.string.data_export));
                        progressDialog.setMessage(getString(R.string.processing));
                        progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
                        progressDialog.setCancelable(false);
                        progressDialog.setProgress(0);
                        progressDialog.show();

                        final DoneCallback doneCallback = new DoneCallback() {
                            @Override
                            public void onDone() {
                                dismiss();
                            }
                        };

                        // execute asynchronously
                        new AsyncTask() {
                            // Same flow as the product export, over the category table and its
                            // header.
                            private String exportCategories() {
                                File dir = new File(Environment.getExternalStorageDirectory(), "Shopee");
                                File file;
                                if ((!dir.exists()) && (!dir.mkdirs())) {
                                    return "ERR_DIR";
                                } else {
                                    // With a label of Categories and a clock of 12345678 ms, this
                                    // gives shopee_categories_12345.csv.
                                    file = new File(dir, "shopee_" + getString(R.string.categories).toLowerCase() + "_" + (new Date().getTime() / 1000) + ".csv");
                                    try {
                                        file.createNewFile();
                                        FileOutputStream fOut = new FileOutputStream(file);
                                        OutputStreamWriter myOutWriter = new OutputStreamWriter(fOut);

                                        ArrayList<Category> categories = repository.listCategories();
                                        myOutWriter.write(getString(R.string.category_header) + "\n");
                                        String buffer = "";
                                        int counter = 0, total = categories.size();
                                        for (Category c : categories) {
                                            // Five fields: id, code, name, description and visible
                                            // flag. The id leads the row, but the category
                                            // importer skips it and matches on code and name, so
                                            // ids are not restored from the file.
                                            buffer = c.categoryId + ";" + csv(c.code) + ";" + csv(c.name) + ";" + csv(c.description) + ";" + (c.visible ? 1 : 0);
                                            myOutWriter.write(buffer + "\n");
                                            // Integer division drops the remainder: 3 categories
                                            // publish 0, 33 and 66.
                                            publishProgress(new Integer[]{counter++ * 100 / total});
                                        }
                                        myOutWriter.close();

                                        fOut.flush();
                                        fOut.close();
                                    } catch (IOException e) {
                                        return "ERR_FILE";
                                    }
                                }
                                return file.getPath();
                            }

                            @Override
                            protected Object doInBackground(Object[] params) {
                                return exportCategories();
                            }

                            @Override
                            protected void onProgressUpdate(Object[] progress) {
                                Integer[] values = (Integer[]) progress;
                                progressDialog.setProgress(values[0]);
                            }

                            @Override
                            protected void onPostExecute(Object message) {
                                String msg = (String) message;
                                // Any result that is not a marker is the written path, shown after
                                // the success text.
                                switch (msg) {
                                    case "ERR_DIR":
                                    case "ERR_FILE":
                                        ((MainActivity) getActivity()).showMessageDialog(getString(R.string.error), getString(R.string.data_dir_error));
                                        break;
                                    default:
                                        if (msg.length() > 0)
                                            ((MainActivity) getActivity()).showMessageDialog(getString(R.string.data_export), getString(R.string.data_export_success) + "\n" + msg);
                                        break;
                                }
                                progressDialog.dismiss();
                                if (doneCallback != null)
                                    doneCallback.onDone();
                            }
                        }.execute();
                        break;
                    }
                    case "services": {
                        final ProgressDialog progressDialog = new ProgressDialog(getContext());
                        progressDialog.setTitle(getString(R.string.data_export));
                        progressDialog.setMessage(getString(R.string.processing));
                        progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
                        progressDialog.setCancelable(false);
                        progressDialog.setProgress(0);
                        progressDialog.show();

                        final DoneCallback doneCallback = new DoneCallback() {
                            @Override
                            public void onDone() {
                                dismiss();
                            }
                        };

                        // execute asynchronously
                        new AsyncTask() {
                            // Same flow again, over the service table.
                            private String exportServices() {
                                File dir = new File(Environment.getExternalStorageDirectory(), "Shopee");
                                File file;
                                if ((!dir.exists()) && (!dir.mkdirs())) {
                                    return "ERR_DIR";
                                } else {
                                    // The label comes from the services string resource,
                                    // lower-cased, followed by the time in seconds.
                                    file = new File(dir, "shopee_" + getString(R.string.services).toLowerCase() + "_" + (new Date().getTime() / 1000) + ".csv");
                                    try {
                                        file.createNewFile();
                                        FileOutputStream fOut = new FileOutputStream(file);
                                        OutputStreamWriter myOutWriter = new OutputStreamWriter(fOut);

                                        ArrayList<Service> services = repository.listServices();
                                        myOutWriter.write(getString(R.string.service_header) + "\n");
                                        String buffer = "";
                                        int counter = 0, total = services.size();
                                        for (Service s : services) {
                                            // Five fields: code, name, pp, sp and the visible
                                            // flag. The service importer puts the third field into
                                            // pp and passes the fourth through setSellPrice.
                                            buffer = csv(s.code) + ";" + csv(s.name) + ";" + s.pp + ";" + s.sp + ";" + (s.isVisible ? 1 : 0);
                                            myOutWriter.write(buffer + "\n");
                                            // With 8 services the dialog steps through 0, 12, 25,
                                            // 37, 50, 62, 75 and 87.
                                            publishProgress(new Integer[]{counter++ * 100 / total});
                                        }
                                        myOutWriter.close();

                                        fOut.flush();
                                        fOut.close();
                                    } catch (IOException e) {
                                        return "ERR_FILE";
                                    }
                                }
                                return file.getPath();
                            }

                            @Override
                            protected Object doInBackground(Object[] params) {
                                return exportServices();
                            }

                            @Override
                            protected void onProgressUpdate(Object[] progress) {
                                Integer[] values = (Integer[]) progress;
                                progressDialog.setProgress(values[0]);
                            }

                            @Override
                            protected void onPostExecute(Object message) {
                                String msg = (String) message;
                                switch (msg) {
                                    case "ERR_DIR":
                                    case "ERR_FILE":
                                        ((MainActivity) getActivity()).showMessageDialog(getString(R.string.error), getString(R.string.data_dir_error));
                                        break;
                                    default:
                                        if (msg.length() > 0)
                                            ((MainActivity) getActivity()).showMessageDialog(getString(R.string.data_export), getString(R.string.data_export_success) + "\n" + msg);
                                        break;
                                }
                                // Closing the progress dialog comes first, then the fragment is
                                // dismissed through doneCallback.
                                progressDialog.dismiss();
                                if (doneCallback != null)
                                    doneCallback.onDone();
                            }
                        }.execute();
                        break;
                    }
                    case "clients": {
                        final ProgressDialog progressDialog = new ProgressDialog(getContext());
                        progressDialog.setTitle(getString(R.string.data_export));
                        progressDialog.setMessage(getString(R.string.processing));
                        progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
                        progressDialog.setCancelable(false);
                        progressDialog.setProgress(0);
                        progressDialog.show();

                        final DoneCallback doneCallback = new DoneCallback() {
                            @Override
                            public void onDone() {
                                dismiss();
                            }
                        };

                        // 0 selects clients for both the file label and the listing. The supplier
                        // and partner branches differ only in this value, which is 1 or 2.
                        final int partyType = 0;

                        // execute asynchronously
                        new AsyncTask() {
                            private String exportParties() {
                                File dir = new File(Environment.getExternalStorageDirectory(), "Shopee");
                                File file;
                                if ((!dir.exists()) && (!dir.mkdirs())) {
                                    return "ERR_DIR";
                                } else {
                                    String type;
                                    // Maps the party type to its localised label. A type outside 0
                                    // to 2 returns the ERR_TYPE marker before any file is created.
                                    switch (partyType) {
                                        case 0:
                                            type = getString(R.string.clients);
                                            break;
                                        case 1:
                                            type = getString(R.string.suppliers);
                                            break;
                                        case 2:
                                            type = getString(R.string.partners);
                                            break;
                                        default:
                                            type = "ERR_TYPE";
                                    }
                                    if (type.equals("ERR_TYPE")) {
                                        return type;
                                    } else {
                                        type = type.toLowerCase();
                                    }
                                    // With a label of Clients and a clock of 12345678 ms, the file
                                    // is shopee_clients_12345.csv.
                                    file = new File(dir, "shopee_" + type + "_" + (new Date().getTime() / 1000) + ".csv");
                                    try {
                                        file.createNewFile();
                                        FileOutputStream fOut = new FileOutputStream(file);
                                        OutputStreamWriter myOutWriter = new OutputStreamWriter(fOut);

                                        // Only parties of this type are listed, so each file holds
                                        // one type.
                                        ArrayList<Party> parties = repository.listParties(false, partyType);
                                        myOutWriter.write(getString(R.string.party_header) + "\n");
                                        String buffer = "";
                                        int counter = 0, total = parties.size();
                                        for (Party party : parties) {
                                            // Seven fields: code, name, contact, email, phone,
                                            // address and visible flag. importCsv reads this order
                                            // back for every party type.
                                            buffer = csv(party.code) + ";" + csv(party.name) + ";" + csv(party.contact) + ";" + csv(party.email) + ";" + csv(party.phone) + ";" +
                                                    csv(party.address) + ";" + (party.isVisible ? 1 : 0);
                                            myOutWriter.write(buffer + "\n");
                                            // One percentage per party, from 0 up to one step
                                            // below 100.
                                            publishProgress(new Integer[]{counter++ * 100 / total});
                                        }
                                        myOutWriter.close();

                                        fOut.flush();
                                        fOut.close();
                                    } catch (IOException e) {
                                        return "ERR_FILE";
                                    }
                                }
                                return file.getPath();
                            }

                            @Override
                            protected Object doInBackground(Object[] params) {
                                return exportParties();
                            }

                            @Override
                            protected void onProgressUpdate(Object[] progress) {
                                Integer[] values = (Integer[]) progress;
                                progressDialog.setProgress(values[0]);
                            }

                            @Override
                            protected void onPostExecute(Object message) {
                                String msg = (String) message;
                                // Errors and success are shown as in the other export branches,
                                // and then the fragment closes.
                                switch (msg) {
                                    case "ERR_DIR":
                                    case "ERR_FILE":
                                        ((MainActivity) getActivity()).showMessageDialog(getString(R.string.error), getString(R.string.data_dir_error));
                                        break;
                                    default:
                                        if (msg.length() > 0)
                                            ((MainActivity) getActivity()).showMessageDialog(getString(R.string.data_export), getString(R.string.data_export_success) + "\n" + msg);
                                        break;
                                }
                                progressDialog.dismiss();
                                if (doneCallback != null)
                                    doneCallback.onDone();
                            }
                        }.execute();
                        break;
                    }
                    case "suppliers": {
                        final ProgressDialog progressDialog = new ProgressDialog(getContext());
                        progressDialog.setTitle(getString(R.string.data_export));
                        progressDialog.setMessage(getString(R.string.processing));
                        progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
                        progressDialog.setCancelable(false);
                        progressDialog.setProgress(0);
                        progressDialog.show();

                        final DoneCallback doneCallback = new DoneCallback() {
                            @Override
                            public void onDone() {
                                dismiss();
                            }
                        };

                        // 1 selects suppliers, for the label and for the listing.
                        final int partyType = 1;

                        // execute asynchronously
                        new AsyncTask() {
                            private String exportParties() {
                                File dir = new File(Environment.getExternalStorageDirectory(), "Shopee");
                                File file;
                                if ((!dir.exists()) && (!dir.mkdirs())) {
                                    return "ERR_DIR";
                                } else {
                                    String type;
                                    // Only case 1 can match here, because partyType is fixed to 1
                                    // above.
                                    switch (partyType) {
                                        case 0:
                                            type = getString(R.string.clients);
                                            break;
                                        case 1:
                                            type = getString(R.string.suppliers);
                                            break;
                                        case 2:
                                            type = getString(R.string.partners);
                                            break;
                                        default:
                                            type = "ERR_TYPE";
                                    }
                                    if (type.equals("ERR_TYPE")) {
                                        return type;
                                    } else {
                                        type = type.toLowerCase();
                                    }
                                    // With a label of Suppliers, the file name follows the same
                                    // shopee_label_seconds.csv pattern.
                                    file = new File(dir, "shopee_" + type + "_" + (new Date().getTime() / 1000) + ".csv");
                                    try {
                                        file.createNewFile();
                                        FileOutputStream fOut = new FileOutputStream(file);
                                        OutputStreamWriter myOutWriter = new OutputStreamWriter(fOut);

                                        // Suppliers only; the header is the same party header the
                                        // clients export writes.
                                        ArrayList<Party> parties = repository.listParties(false, partyType);
                                        myOutWriter.write(getString(R.string.party_header) + "\n");
                                        String buffer = "";
                                        int counter = 0, total = parties.size();
                                        for (Party party : parties) {
                                            buffer = csv(party.code) + ";" + csv(party.name) + ";" + csv(party.contact) + ";" + csv(party.email) + ";" + csv(party.phone) + ";" +
                                                    csv(party.address) + ";" + (party.isVisible ? 1 : 0);
                                            myOutWriter.write(buffer + "\n");
                                            // Progress follows the same formula, for example 0 and
                                            // 50 for two suppliers.
                                            publishProgress(new Integer[]{counter++ * 100 / total});
                                        }
                                        myOutWriter.close();

                                        fOut.flush();
                                        fOut.close();
                                    } catch (IOException e) {
                                        return "ERR_FILE";
                                    }
                                }
                                return file.getPath();
                            }

                            @Override
                            protected Object doInBackground(Object[] params) {
                                return exportParties();
                            }

                            @Override
                            protected void onProgressUpdate(Object[] progress) {
                                Integer[] values = (Integer[]) progress;
                                progressDialog.setProgress(values[0]);
                            }

                            @Override
                            protected void onPostExecute(Object message) {
                                String msg = (String) message;
                                // Same result handling as the client branch: a message, the dialog
                                // closed, the fragment dismissed.
                                switch (msg) {
                                    case "ERR_DIR":
                                    case "ERR_FILE":
                                        ((MainActivity) getActivity()).showMessageDialog(getString(R.string.error), getString(R.string.data_dir_error));
                                        break;
                                    default:
                                        if (msg.length() > 0)
                                            ((MainActivity) getActivity()).showMessageDialog(getString(R.string.data_export), getString(R.string.data_export_success) + "\n" + msg);
                                        break;
                                }
                                progressDialog.dismiss();
                                if (doneCallback != null)
                                    doneCallback.onDone();
                            }
                        }.execute();
                        break;
                    }
                    case "partners": {
                        final ProgressDialog progressDialog = new ProgressDialog(getContext());
                        progressDialog.setTitle(getString(R.string.data_export));
                        progressDialog.setMessage(getString(R.string.processing));
                        progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
                        progressDialog.setCancelable(false);
                        progressDialog.setProgress(0);
                        progressDialog.show();

                        final DoneCallback doneCallback = new DoneCallback() {
                            @Override
                            public void onDone() {
                                dismiss();
                            }
                        };

                        // 2 selects partners, for the label and for the listing.
                        final int partyType = 2;

                        // execute asynchronously
                        new AsyncTask() {
                            private String exportParties() {
                                File dir = new File(Environment.getExternalStorageDirectory(), "Shopee");
                                File file;
                                if ((!dir.exists()) && (!dir.mkdirs())) {
                                    return "ERR_DIR";
                                } else {
                                    String type;
                                    // Only case 2 applies here; the other cases are kept because
                                    // the task body is the same as in the branches above.
                                    switch (partyType) {
                                        case 0:
                                            type = getString(R.string.clients);
                                            break;
                                        case 1:
                                            type = getString(R.string.suppliers);
                                            break;
                                        case 2:
                                            type = getString(R.string.partners);
                                            break;
                                        default:
                                            type = "ERR_TYPE";
                                    }
                                    if (type.equals("ERR_TYPE")) {
                                        return type;
                                    } else {
                                        type = type.toLowerCase();
                                    }
                                    // Partners get their own file label, so exports of different
                                    // party types do not share a name.
                                    file = new File(dir, "shopee_" + type + "_" + (new Date().getTime() / 1000) + ".csv");
                                    try {
                                        file.createNewFile();
                                        FileOutputStream fOut = new FileOutputStream(file);
                                        OutputStreamWriter myOutWriter = new OutputStreamWriter(fOut);

                                        // Only parties of type 2 are written; the row format
                                        // matches the other party exports.
                                        ArrayList<Party> parties = repository.listParties(false, partyType);
                                        myOutWriter.write(getString(R.string.party_header) + "\n");
                                        String buffer = "";
                                        int counter = 0, total = parties.size();
                                        for (Party party : parties) {
                                            buffer = csv(party.code) + ";" + csv(party.name) + ";" + csv(party.contact) + ";" + csv(party.email) + ";" + csv(party.phone) + ";" +
                                                    csv(party.address) + ";" + (party.isVisible ? 1 : 0);
                                            myOutWriter.write(buffer + "\n");
                                            // With 5 partners the dialog shows 0, 20, 40, 60 and
                                            // 80.
                                            publishProgress(new Integer[]{counter++ * 100 / total});
                                        }
                                        myOutWriter.close();

                                        fOut.flush();
                                        fOut.close();
                                    } catch (IOException e) {
                                        return "ERR_FILE";
                                    }
                                }
                                return file.getPath();
                            }

                            @Override
                            protected Object doInBackground(Object[] params) {
                                return exportParties();
                            }

                            @Override
                            protected void onProgressUpdate(Object[] progress) {
                                Integer[] values = (Integer[]) progress;
                                progressDialog.setProgress(values[0]);
                            }

                            @Override
                            protected void onPostExecute(Object message) {
                                String msg = (String) message;
                                // The partner export ends like the others: a message, then both
                                // the dialog and the fragment close.
                                switch (msg) {
                                    case "ERR_DIR":
                                    case "ERR_FILE":
                                        ((MainActivity) getActivity()).showMessageDialog(getString(R.string.error), getString(R.string.data_dir_error));
                                        break;
                                    default:
                                        if (msg.length() > 0)
                                            ((MainActivity) getActivity()).showMessageDialog(getString(R.string.data_export), getString(R.string.data_export_success) + "\n" + msg);
                                        break;
                                }
                                progressDialog.dismiss();
                                if (doneCallback != null)
                                    doneCallback.onDone();
                            }
                        }.execute();
                        break;
                    }
                }
            }
        });

        return root;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent returnedData) {
        // A cancelled picker, or any result other than OK, returns without touching data or
        // dismissing the fragment.
        if (resultCode != Activity.RESULT_OK)
            return;

        // Codes 0 to 2 have their importers written inline here. Codes 3 to 5 share importCsv,
        // with party types 0, 1 and 2.
        switch (requestCode) {
            case 0: { // import products
                final Uri data = returnedData.getData();
                // Only the last path segment is tested, ignoring case, and it must end in csv:
                // data.CSV passes, while data.txt shows the csv error. The fragment stays open
                // after that error.
                String dataFileName = data.getLastPathSegment();
                if (!dataFileName.toLowerCase().endsWith("csv")) {
                    ((MainActivity) getActivity()).showMessageDialog(
                            getString(R.string.error),
                            getString(R.string.data_csv_error)
                    );
                    return;
                }
                // Spinner style shows no bar value, so progress appears as a count in the message
                // instead.
                final ProgressDialog progressDialog = new ProgressDialog(getContext());
                progressDialog.setTitle(getString(R.string.data_import));
                progressDialog.setMessage(getString(R.string.processing));
                progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                progressDialog.setCancelable(false);
                progressDialog.setProgress(0);

                // The callback is read once here, so a later change to the field does not reach
                // this import.
                final DataCallback dataCallback = this.callback;
                // Runs after the result message. It always reports true, even when the task
                // returned ERR_FILE or saved no row, and then dismisses the fragment.
                final DoneCallback doneCallback = new DoneCallback() {
                    @Override
                    public void onDone() {
                        if (dataCallback != null)
                            dataCallback.onResult(true);
                        dismiss();
                    }
                };

                progressDialog.show();
                new AsyncTask() {
                    private String importProducts() {
                        File file = new File(data.getPath());
                        int success, counter;
                        try {
                            // The picked Uri is opened through the content resolver rather than as
                            // a file path, and the text is decoded with the default charset.
                            BufferedReader reader = new BufferedReader(
                                    new InputStreamReader(getContext().getContentResolver().openInputStream(data))
                            );
                            // skip header
                            reader.readLine();
                            // load categories
                            ArrayList<Integer> categories = new ArrayList<>();
                            // Valid category ids are collected once, so each row's category can be
                            // checked without a query per row.
                            for (Category c : repository.listCategories()) {
                                categories.add(c.categoryId);
                            }
                            String row = "";
                            // A row needs at least as many fields as the header resource has;
                            // extra fields are ignored.
                            int columnCount = getString(R.string.product_header).split(";").length;
                            success = 0;
                            counter = 0;
                            while ((row = reader.readLine()) != null) {
                                // splitRow can read more lines for a quoted field that contains
                                // line breaks. One pass of this loop therefore handles one record,
                                // and counter counts records, not physical lines.
                                String[] fields = splitRow(reader, row);
                                counter++;
                                // A row that is too short or has an empty name is counted, but it
                                // is neither saved nor reported in progress.
                                if (fields.length >= columnCount && fields[1].length() > 0) {
                                    ShopRepository repo = repository;
                                    // Stored code and name are compared in their encodeBase64
                                    // form. A row matches a stored product with the same code and
                                    // name, with the same name, or with the same non-empty code.
                                    // The first row the cursor returns is used.
                                    String where = "(code = '" + ShopRepository.encodeBase64(fields[0]) +
                                            "' AND name = '" + ShopRepository.encodeBase64(fields[1]) + "') OR " + "(name = '" + ShopRepository.encodeBase64(fields[1]) +
                                            "') OR (code = '" + ShopRepository.encodeBase64(fields[0]) + "' AND code <> '')";
                                    Product product;
                                    // Without a database, no lookup is made and the row becomes a
                                    // new product.
                                    if (repo.database == null) {
                                        product = new Product();
                                    } else if (where.length() >= 0) {
                                        Cursor cursor = repo.database.selectWhere(repo.productsTable, "WHERE " + where);
                                        // On a match, the stored product is loaded and then
                                        // overwritten field by field below, so the save starts
                                        // from the stored product rather than a blank one.
                                        if (cursor != null && cursor.getCount() > 0) {
                                            cursor.moveToFirst();
                                            product = new Product();
                                            product.loadFromCursor(cursor);
                                        } else {
                                            product = null;
                                        }
                                        // The cursor is closed on both paths before the next row
                                        // is read.
                                        if (cursor != null) cursor.close();
                                    } else {
                                        product = null;
                                    }
                                    if (product == null)
                                        product = new Product();

                                    // parseInt gives -1 for empty or unparsable text. An id of
                                    // zero or less, or one not among the loaded categories, is
                                    // stored as -1. With categories 3 and 7, a 7 stays 7 and a 9
                                    // becomes -1.
                                    int categoryId = parseInt(fields[3]);
                                    if (categoryId <= 0 || categories.indexOf(categoryId) < 0)
                                        categoryId = -1;
                                    product.setProductCode(fields[0]);
                                    product.setProductName(fields[1]);
                                    product.setDescription(fields[2]);
                                    product.categoryId = categoryId;
                                    product.setBarcode(fields[4]);
                                    product.setBarcodeFormat(fields[5]);
                                    // parseDouble turns an empty or unparsable price into -1, so a
                                    // blank purchase price is saved as -1.
                                    product.purchasePrice = parseDouble(fields[6]);
                                    product.setSellingPrice(parseDouble(fields[7]));
                                    product.setDiscount(parseDouble(fields[8]));
                                    // Flags follow parseBoolean: only a whole number above zero is
                                    // true, so 1 or 2 is true, and 0, true or yes is false.
                                    product.setDiscounted(parseBoolean(fields[9]));
                                    product.visible = parseBoolean(fields[10]);
                                    product.stock = parseDouble(fields[11]);
                                    product.minStock = parseDouble(fields[12]);
                                    product.stockable = parseBoolean(fields[13]);
                                    product.editable = parseBoolean(fields[14]);
                                    // The save goes straight through the host's database, not the
                                    // repository. A failed save is counted in counter but not in
                                    // success.
                                    if (((MainActivity) getActivity()).database.saveData("products", product.toContentValues()))
                                        success++;
                                    // Publishes the running success count, which onProgressUpdate
                                    // shows in the message, rather than a percentage.
                                    publishProgress(new Integer[]{success});
                                }
                            }
                            reader.close();
                        } catch (IOException e) {
                            // An IOException anywhere, including while opening the Uri, ends the
                            // import with ERR_FILE; rows saved before it stay saved.
                            return "ERR_FILE";
                        }
                        // For example, 10 records where 2 are too short and 1 save fails give
                        // 7/10, which the success message shows.
                        return success + "/" + counter;
                    }

                    @Override
                    protected Object doInBackground(Object[] params) {
                        return importProducts();
                    }

                    @Override
                    protected void onProgressUpdate(Object[] progress) {
                        Integer[] values = (Integer[]) progress;
                        progressDialog.setMessage(getString(R.string.processing) + ": " + values[0]);
                    }

                    @Override
                    protected void onPostExecute(Object message) {
                        String msg = (String) message;
                        // Importers never return ERR_DIR; it shares the error branch with
                        // ERR_FILE.
                        switch (msg) {
                            case "ERR_DIR":
                            case "ERR_FILE":
                                ((MainActivity) getActivity()).showMessageDialog(getString(R.string.error), getString(R.string.data_dir_error));
                                break;
                            default:
                                if (msg.length() > 0)
                                    ((MainActivity) getActivity()).showMessageDialog(getString(R.string.data_import), getString(R.string.data_import_success) + "\n" + msg);
                                break;
                        }
                        progressDialog.dismiss();
                        if (doneCallback != null)
                            doneCallback.onDone();
                    }
                }.execute();
                break;
            }
            case 1: { // import categories
                final Uri data = returnedData.getData();
                String dataFileName = data.getLastPathSegment();
                if (!dataFileName.toLowerCase().endsWith("csv")) {
                    ((MainActivity) getActivity()).showMessageDialog(getString(R.string.error), getString(R.string.data_csv_error));
                    return;
                }
                final ProgressDialog progressDialog = new ProgressDialog(getContext());
                progressDialog.setTitle(getString(R.string.data_import));
                progressDialog.setMessage(getString(R.string.processing));
                progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                progressDialog.setCancelable(false);
                progressDialog.setProgress(0);

                final DataCallback dataCallback = this.callback;
                final DoneCallback doneCallback = new DoneCallback() {
                    @Override
                    public void onDone() {
                        if (dataCallback != null)
                            dataCallback.onResult(true);
                        dismiss();
                    }
                };

                progressDialog.show();
                new AsyncTask() {
                    // Same flow as the product import, without the category id check.
                    private String importCategories() {
                        File file = new File(data.getPath());
                        int success, counter;
                        try {
                            BufferedReader reader = new BufferedReader(
                                    new InputStreamReader(getContext().getContentResolver().openInputStream(data))
                            );
                            // skip header
                            reader.readLine();

                            String row = "";
                            // The category header counts the leading id column, so a row needs the
                            // id field even though it is not read.
                            int columnCount = getString(R.string.category_header).split(";").length;
                            success = 0;
                            counter = 0;
                            while ((row = reader.readLine()) != null) {
                                String[] fields = splitRow(reader, row);
                                counter++;
                                // The name is at index 2, because index 0 holds the exported id
                                // and is ignored.
                                if (fields.length >= columnCount && fields[2].length() > 0) {
                                    ShopRepository repo = repository;
                                    // Matching works as for products, with the code at index 1 and
                                    // the name at index 2.
                                    String where = "(code = '" + ShopRepository.encodeBase64(fields[1]) +
                                            "' AND name = '" + ShopRepository.encodeBase64(fields[2]) + "') OR " + "(name = '" + ShopRepository.encodeBase64(fields[2]) +
                                            "') OR (code = '" + ShopRepository.encodeBase64(fields[1]) + "' AND code <> '')";
                                    Category category;
                                    if (repo.database == null) {
                                        category = new Category();
                                    } else if (where.length() >= 0) {
                                        Cursor cursor = repo.database.selectWhere(repo.categoriesTable, "WHERE " + where);
                                        if (cursor != null && cursor.getCount() > 0) {
                                            cursor.moveToFirst();
                                            category = new Category();
                                            category.loadFromCursor(cursor);
                                        } else {
                                            category = null;
                                        }
                                        if (cursor != null) cursor.close();
                                    } else {
                                        category = null;
                                    }
                                    if (category == null)
                                        category = new Category();

                                    // Only code, name, description and visible flag are taken from
                                    // the row; a matched category keeps every other stored field.
                                    category.setCode(fields[1]);
                                    category.setName(fields[2]);
                                    category.setDescription(fields[3]);
                                    category.visible = parseBoolean(fields[4]);
                                    // The save goes through the host database under the categories
                                    // table name; success counts only the saves that return true.
                                    if (((MainActivity) getActivity()).database.saveData("categories", category.toContentValues()))
                                        success++;
                                    publishProgress(new Integer[]{success});
                                }
                            }
                            reader.close();
                        } catch (IOException e) {
                            return "ERR_FILE";
                        }
                        // The result is success/counter, so rows skipped for being short or
                        // unnamed lower only the first number.
                        return success + "/" + counter;
                    }

                    @Override
                    protected Object doInBackground(Object[] params) {
                        return importCategories();
                    }

                    @Override
                    protected void onProgressUpdate(Object[] progress) {
                        Integer[] values = (Integer[]) progress;
                        progressDialog.setMessage(getString(R.string.processing) + ": " + values[0]);
                    }

                    @Override
                    protected void onPostExecute(Object message) {
                        String msg = (String) message;
                        switch (msg) {
                            case "ERR_DIR":
                            case "ERR_FILE":
                                ((MainActivity) getActivity()).showMessageDialog(getString(R.string.error), getString(R.string.data_dir_error));
                                break;
                            default:
                                if (msg.length() > 0)
                                    ((MainActivity) getActivity()).showMessageDialog(getString(R.string.data_import), getString(R.string.data_import_success) + "\n" + msg);
                                break;
                        }
                        progressDialog.dismiss();
                        if (doneCallback != null)
                            doneCallback.onDone();
                    }
                }.execute();
                break;
            }
            case 2: { // import services
                final Uri data = returnedData.getData();
                String dataFileName = data.getLastPathSegment();
                if (!dataFileName.toLowerCase().endsWith("csv")) {
                    ((MainActivity) getActivity()).showMessageDialog(getString(R.string.error), getString(R.string.data_csv_error));
                    return;
                }
                final ProgressDialog progressDialog = new ProgressDialog(getContext());
                progressDialog.setTitle(getString(R.string.data_import));
                progressDialog.setMessage(getString(R.string.processing));
                progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                progressDialog.setCancelable(false);
                progressDialog.setProgress(0);

                final DataCallback dataCallback = this.callback;
                final DoneCallback doneCallback = new DoneCallback() {
                    @Override
                    public void onDone() {
                        if (dataCallback != null)
                            dataCallback.onResult(true);
                        dismiss();
                    }
                };

                progressDialog.show();
                new AsyncTask() {
                    // Same flow as the product import, over services.
                    private String importServices() {
                        File file = new File(data.getPath());
                        int success, counter;
                        try {
                            BufferedReader reader = new BufferedReader(
                                    new InputStreamReader(getContext().getContentResolver().openInputStream(data))
                            );
                            // skip header
                            reader.readLine();

                            String row = "";
                            int columnCount = getString(R.string.service_header).split(";").length;
                            success = 0;
                            counter = 0;
                            while ((row = reader.readLine()) != null) {
                                String[] fields = splitRow(reader, row);
                                counter++;
                                // Code is at index 0 and name at index 1, and the row is skipped
                                // when the name is empty.
                                if (fields.length >= columnCount && fields[1].length() > 0) {
                                    ShopRepository repo = repository;
                                    // A row matches a stored service by code and name, by name
                                    // alone, or by a non-empty code, all compared in encoded form.
                                    String where = "(code = '" + ShopRepository.encodeBase64(fields[0]) +
                                            "' AND name = '" + ShopRepository.encodeBase64(fields[1]) + "') OR " + "(name = '" + ShopRepository.encodeBase64(fields[1]) +
                                            "') OR (code = '" + ShopRepository.encodeBase64(fields[0]) + "' AND code <> '')";
                                    Service service;
                                    if (repo.database == null) {
                                        service = new Service();
                                    } else if (where.length() >= 0) {
                                        Cursor cursor = repo.database.selectWhere(repo.servicesTable, "WHERE " + where);
                                        if (cursor != null && cursor.getCount() > 0) {
                                            cursor.moveToFirst();
                                            service = new Service();
                                            service.loadFromCursor(cursor);
                                        } else {
                                            service = null;
                                        }
                                        if (cursor != null) cursor.close();
                                    } else {
                                        service = null;
                                    }
                                    if (service == null)
                                        service = new Service();

                                    service.setCode(fields[0]);
                                    service.setName(fields[1]);
                                    // pp takes the third field straight from parseDouble, so a
                                    // blank value becomes -1; the fourth field goes through
                                    // setSellPrice.
                                    service.pp = parseDouble(fields[2]);
                                    service.setSellPrice(parseDouble(fields[3]));
                                    service.isVisible = parseBoolean(fields[4]);
                                    // A matched service is updated from its loaded state, and an
                                    // unmatched one is saved as a new Service.
                                    if (((MainActivity) getActivity()).database.saveData("services", service.toContentValues()))
                                        success++;
                                    publishProgress(new Integer[]{success});
                                }
                            }
                            reader.close();
                        } catch (IOException e) {
                            return "ERR_FILE";
                        }
                        // For example, 4 records with 4 successful saves give 4/4.
                        return success + "/" + counter;
                    }

                    @Override
                    protected Object doInBackground(Object[] params) {
                        return importServices();
                    }

                    @Override
                    protected void onProgressUpdate(Object[] progress) {
                        Integer[] values = (Integer[]) progress;
                        progressDialog.setMessage(getString(R.string.processing) + ": " + values[0]);
                    }

                    @Override
                    protected void onPostExecute(Object message) {
                        String msg = (String) message;
                        switch (msg) {
                            case "ERR_DIR":
                            case "ERR_FILE":
                                ((MainActivity) getActivity()).showMessageDialog(getString(R.string.error), getString(R.string.data_dir_error));
                                break;
                            default:
                                if (msg.length() > 0)
                                    ((MainActivity) getActivity()).showMessageDialog(getString(R.string.data_import), getString(R.string.data_import_success) + "\n" + msg);
                                break;
                        }
                        progressDialog.dismiss();
                        if (doneCallback != null)
                            doneCallback.onDone();
                    }
                }.execute();
                break;
            }
            case 3: // import clients
                importCsv(returnedData, 0);
                break;
            case 4: // import suppliers
                importCsv(returnedData, 1);
                break;
            case 5: // import partners
                importCsv(returnedData, 2);
                break;
        }
    }

    /**
     * Imports parties of one type from the picked file. Unlike the inline importers, it trims
     * every field, looks matches up through repository.findPartyWhere, and always builds a new
     * Party that takes a stored id only when a match is found.
     */
    private void importCsv(Intent returnedData, final int partyType) {
        final Uri data = returnedData.getData();
        String dataFileName = data.getLastPathSegment();
        if (!dataFileName.toLowerCase().endsWith("csv")) {
            ((MainActivity) getActivity()).showMessageDialog(
                    getString(R.string.error),
                    getString(R.string.data_csv_error)
            );
            return;
        }
        final ProgressDialog progressDialog = new ProgressDialog(getContext());
        progressDialog.setTitle(getString(R.string.data_import));
        progressDialog.setMessage(getString(R.string.processing));
        // Horizontal style, but only the message is updated, with the success count.
        progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        progressDialog.setCancelable(false);
        progressDialog.setProgress(0);

        // Captured before the task starts, as in the inline importers, so the host learns of the
        // finished import even if the field changes later.
        final DataCallback dataCallback = this.callback;
        final DoneCallback doneCallback = new DoneCallback() {
            @Override
            public void onDone() {
                if (dataCallback != null)
                    dataCallback.onResult(true);
                dismiss();
            }
        };

        progressDialog.show();
        new AsyncTask() {
            private String importParties() {
                File file = new File(data.getPath());
                int success, counter;
                try {
                    BufferedReader reader = new BufferedReader(
                            new InputStreamReader(getContext().getContentResolver().openInputStream(data))
                    );
                    // skip header
                    reader.readLine();
                    // load categories
                    ArrayList<Integer> categories = new ArrayList<>();
                    for (Category c : repository.listCategories()) {
                        categories.add(c.categoryId);
                    }
                    String row = "";
                    // The party header sets the minimum field count, which is seven in the order
                    // the party exports write.
                    int columnCount = getString(R.string.party_header).split(";").length;
                    success = 0;
                    counter = 0;
                    while ((row = reader.readLine()) != null) {
                        String[] fields = splitRow(reader, row);
                        counter++;
                        // The name must be non-blank after trimming. Every field is then trimmed,
                        // so spaces around separators do not reach the stored values.
                        if (fields.length >= columnCount && fields[1].trim().length() > 0) {
                            for (int i = 0; i < fields.length; i++) {
                                fields[i] = fields[i].trim();
                            }
                            Party party = new Party();
                            party.setCode(fields[0]);
                            party.setName(fields[1]);
                            party.setContact(fields[2]);
                            party.setEmail(fields[3]);
                            party.setPhone(fields[4]);
                            party.setAddress(fields[5]);
                            // The type comes from the request code, not from the file, so one file
                            // can be imported as clients, suppliers or partners.
                            party.type = partyType;
                            party.isVisible = parseBoolean(fields[6]);

                            // The first lookup searches for a stored party of the same type with
                            // this non-empty name. Taking its id makes the save target that party.
                            Party match = repository.findPartyWhere("name = '" + ShopRepository.encodeBase64(fields[1]) +
                                    "' AND name <> '' AND type ='" + partyType + "'");
                            if (match != null) {
                                party.id = match.id;
                                // the stored code stays when another party of this type holds the new one
                                party.setCode(match.code);
                                // For example, the row gives code C2 to name X, and stored X holds
                                // C1. If party Y of the same type holds C2, this query finds Y and
                                // X keeps C1; otherwise X takes C2.
                                match = repository.findPartyWhere("code = '" + ShopRepository.encodeBase64(fields[0]) +
                                        "' AND name <> '" + ShopRepository.encodeBase64(fields[1]) + "' AND type ='" + partyType + "'");
                                if (match == null)
                                    party.setCode(fields[0]);
                            } else {
                                // When no name matches, a stored party of this type with the same
                                // non-empty code is taken over by its id, so the row's name
                                // replaces the stored one.
                                match = repository.findPartyWhere("code = '" + ShopRepository.encodeBase64(fields[0]) +
                                        "' AND code <> '' AND type ='" + partyType + "'");
                                if (match != null) {
                                    party.id = match.id;
                                    match = repository.findPartyWhere("name = '" + ShopRepository.encodeBase64(fields[1]) +
                                            "' AND code <> '" + ShopRepository.encodeBase64(fields[0]) + "'");
                                    if (match == null)
                                        party.setName(fields[1]);
                                }
                            }
                            // With neither match, the party keeps the id a new Party starts with.
                            // Success counts only the saves that return true.
                            if (((MainActivity) getActivity()).database.saveData("parties", party.toContentValues()))
                                success++;
                            publishProgress(new Integer[]{success});
                        }
                    }
                    reader.close();
                } catch (IOException e) {
                    return "ERR_FILE";
                }
                // The count string shows saved records against all records read after the header.
                return success + "/" + counter;
            }

            @Override
            protected Object doInBackground(Object[] params) {
                return importParties();
            }

            @Override
            protected void onProgressUpdate(Object[] progress) {
                Integer[] values = (Integer[]) progress;
                progressDialog.setMessage(getString(R.string.processing) + ": " + values[0]);
            }

            @Override
            protected void onPostExecute(Object message) {
                String msg = (String) message;
                switch (msg) {
                    case "ERR_DIR":
                    case "ERR_FILE":
                        ((MainActivity) getActivity()).showMessageDialog(getString(R.string.error), getString(R.string.data_dir_error));
                        break;
                    default:
                        if (msg.length() > 0)
                            ((MainActivity) getActivity()).showMessageDialog(getString(R.string.data_import), getString(R.string.data_import_success) + "\n" + msg);
                        break;
                }
                progressDialog.dismiss();
                if (doneCallback != null)
                    doneCallback.onDone();
            }
        }.execute();
    }

    // A text field holding the separator, a double quote or a line break is written in double
    // quotes, its own quotes doubled, as splitRow reads it back.
    private static String csv(String value) {
        // a;b is written as "a;b", He said "hi" as "He said ""hi""", and plain text stays
        // unquoted.
        return value != null && value.matches("(?s).*[;\"\r\n].*") ? "\"" + value.replace("\"", "\"\"") + "\"" : value;
    }

    // Splits a row at the semicolons outside double quotes. A field that opens with a quote ends at
    // the next single quote, so it may hold semicolons, doubled quotes and line breaks: the next
    // lines are read while it is open.
    private static String[] splitRow(BufferedReader reader, String row) throws IOException {
        ArrayList<String> fields = new ArrayList<>();
        StringBuilder field = new StringBuilder();
        boolean quoted = false;
        // The loop runs one step past the end, and that step reads a line break to mark the end of
        // the physical line.
        for (int i = 0; i <= row.length(); i++) {
            char ch = i < row.length() ? row.charAt(i) : '\n';
            // While a quoted field is open, the next physical line is read and a line break is
            // kept in the field. i is reset to -1 so that i++ restarts the scan at the new line's
            // first character. At end of input, the open field is closed as it stands.
            if (ch == '\n' && quoted && (row = reader.readLine()) != null) {
                field.append(ch);
                i = -1;
            } else if (ch == '\n') {
                break;
            } else if (quoted && ch == '"' && row.startsWith("\"", i + 1)) {
                field.append(ch);
                i++;
            } else if (ch == '"' && (quoted || field.length() == 0)) {
                quoted = !quoted;
            } else if (ch == ';' && !quoted) {
                fields.add(field.toString());
                field.setLength(0);
            } else {
                field.append(ch);
            }
        }
        // The last field is always added, so a;b; gives three fields with an empty last one, and
        // an empty row gives one empty field. Example: 1;"x;y";"say ""hi""" gives 1, x;y and say
        // "hi".
        fields.add(field.toString());
        return fields.toArray(new String[0]);
    }

    /**
     * Returns -1 for null, empty or unparsable text: 12 gives 12, while 1.5 and 12a give -1.
     */
    private static int parseInt(String intString) {
        int result = -1;
        if (intString != null && intString.length() > 0) {
            try {
                result = Integer.parseInt(intString);
            } catch (Exception e) {
            }
        }
        return result;
    }

    /**
     * Returns -1 for null, empty or unparsable text. 2.50 gives 2.5, while 2,50 gives -1 because a
     * comma is not read as a decimal point.
     */
    private static double parseDouble(String doubleString) {
        double result = -1;
        if (doubleString != null && doubleString.length() > 0) {
            try {
                result = Double.parseDouble(doubleString);
            } catch (Exception e) {
            }
        }
        return result;
    }

    /**
     * Reads the text as an integer and is true only above zero: 1 and 5 give true, while 0, -1,
     * true and an empty string give false.
     */
    private static boolean parseBoolean(String intString) {
        boolean result = false;
        if (intString != null && intString.length() > 0) {
            try {
                result = Integer.parseInt(intString) > 0;
            } catch (Exception e) {
            }
        }
        return result;
    }

    /**
     * Copies byte for byte in 1 KiB chunks. The target is created or truncated when opened, and
     * any exception returns false. BackupTask uses it to put the archive under the fixed backup
     * name.
     */
    public static boolean copyFile(String from, String to) {
        try {
            InputStream in = new FileInputStream(from);
            OutputStream out = new FileOutputStream(to);
            byte[] buf = new byte[1024];
            int len;
            // read returns -1 at the end of the file, which ends the loop.
            while ((len = in.read(buf)) > 0) {
                out.write(buf, 0, len);
            }
            out.close();
            in.close();
        } catch (Exception e) {
            return false;
        }

        return true;
    }

    /**
     * Checks the fixed name that BackupTask copies to and RestoreTask reads. A missing Shopee
     * folder answers false without looking further.
     */
    public static boolean hasBackupFile() {
        File dir = new File(Environment.getExternalStorageDirectory(), "Shopee");
        if (!dir.exists())
            return false;

        File file = new File(dir.getAbsolutePath() + "/shopee_backup.shb");
        return file.exists();
    }

    /**
     * Internal completion hook, which every export and import task calls after its result message.
     */
    interface DoneCallback {
        void onDone();
    }

    /**
     * Receives the outcome of BackupTask and RestoreTask: true for an archive path, false for an
     * error marker.
     */
    interface ResultCallback {
        void onResult(boolean result);
    }

    /**
     * Host-facing hook: onDone comes from onStart on every start, and onResult(true) comes at the
     * end of every import, whatever its result.
     */
    public interface DataCallback {
        void onDone();

        void onResult(boolean result);
    }

    /**
     * An inner class, so each instance belongs to a fragment, which is why the tasks build it
     * through fragment.new, and it logs under the fragment's tag. Call openForWrite, then addFile
     * or addText, then close to write; call openForRead, then extractEntry or readEntry, then
     * close to read.
     */
    public final class ZipHelper {
        String path = "";
        ZipOutputStream zipOut;
        /**
         * Only one of the two streams is set, by whichever open method runs; close handles either.
         */
        ZipInputStream zipIn;
        /**
         * One 2048-byte buffer is shared by every copy loop in the helper and is created by the
         * open methods, so a copy without an open call first fails.
         */
        byte[] buffer;

        public ZipHelper(String path) {
            this.path = path;
        }

        public boolean openForRead() {
            FileInputStream in = null;
            try {
                in = new FileInputStream(path);
            } catch (FileNotFoundException e) {
                e.printStackTrace();
                return false;
            }
            // Only the stream is opened here. Entries can be taken only forward, in archive order:
            // RestoreTask extracts shopee.db before reading prefs because BackupTask wrote them in
            // that order.
            zipIn = new ZipInputStream(new BufferedInputStream(in));
            buffer = new byte[2048];
            return true;
        }

        public boolean openForWrite() {
            FileOutputStream out = null;
            try {
                // Creates or truncates the archive file; a missing folder or a denied write throws
                // FileNotFoundException, which gives false.
                out = new FileOutputStream(path);
            } catch (FileNotFoundException e) {
                e.printStackTrace();
                return false;
            }
            // Wrapping in a buffered stream lets the zip writes go out in blocks rather than one
            // by one.
            zipOut = new ZipOutputStream(new BufferedOutputStream(out));
            buffer = new byte[2048];

            return true;
        }

        public boolean addFile(String filePath) {
            // The entry takes the part after the last slash, so a/b/shopee.db becomes shopee.db.
            String filename = filePath.contains("/") ? filePath.substring(filePath.lastIndexOf("/") + 1) : filePath;
            FileInputStream in = null;
            try {
                in = new FileInputStream(filePath);
            } catch (FileNotFoundException e) {
                e.printStackTrace();
                return false;
            }
            BufferedInputStream origin = new BufferedInputStream(in, 2048);
            ZipEntry entry = new ZipEntry(filename);
            try {
                // putNextEntry closes any entry still open, so entries added one after another do
                // not need an explicit close.
                zipOut.putNextEntry(entry);
            } catch (IOException e) {
                e.printStackTrace();
                return false;
            }
            int count = 0;
            try {
                // Copies the file into the current entry in 2048-byte reads until read returns -1.
                while ((count = origin.read(buffer, 0, 2048)) != -1) {
                    zipOut.write(buffer, 0, count);
                }
            } catch (IOException e) {
                e.printStackTrace();
                return false;
            }
            try {
                // The source file is closed only when the copy succeeds.
                origin.close();
            } catch (IOException e) {
                e.printStackTrace();
                return false;
            }

            return true;
        }

        /**
         * Adds text as an entry, named by the same last-segment rule as addFile. RestoreTask later
         * reads the text back with readEntry.
         */
        public boolean addText(String file, String data) {
            String filename = file.contains("/") ? file.substring(file.lastIndexOf("/") + 1) : file;
            ZipEntry entry = new ZipEntry(filename);
            try {
                zipOut.putNextEntry(entry);
            } catch (IOException e) {
                e.printStackTrace();
                return false;
            }
            try {
                // getBytes uses the platform's default charset, and readEntry decodes the entry as
                // UTF-8.
                zipOut.write(data.getBytes());
            } catch (IOException e) {
                e.printStackTrace();
                return false;
            }
            return true;
        }

        /**
         * Returns the text of the first entry named source, read from the stream's current
         * position.
         */
        public String readEntry(String source) {
            try {
                String result = "";
                boolean found = false;
                ZipEntry entry;

                // getNextEntry skips the rest of the current entry, so entries before the wanted
                // one are passed over unread.
                while ((entry = zipIn.getNextEntry()) != null) {
                    if (!entry.getName().equals(source))
                        continue;
                    int count;
                    while ((count = zipIn.read(buffer)) != -1) {
                        // read returns -1 at the end of the current entry, not at the end of the
                        // archive, so only this entry is collected.
                        result += new String(buffer, 0, count, "UTF-8");
                    }
                    found = true;
                    break;
                }
                // A missing entry, an empty one and an IOException all give an empty string;
                // RestoreTask passes the result on regardless.
                return found ? result : "";
            } catch (IOException e) {
                Log.d(tag, "copyZipFile: " + e.getMessage());
                return "";
            }
        }

        /**
         * Writes the first entry named source to target. Returns false when it is absent or
         * reading fails.
         */
        public boolean extractEntry(String source, String target) {
            FileOutputStream out = null;
            try {
                // The target is opened, and so emptied, before the archive is searched. When no
                // entry matches, false comes back with the target left empty.
                out = new FileOutputStream(target);
            } catch (FileNotFoundException e) {
                e.printStackTrace();
                return false;
            }
            BufferedOutputStream bufferedOut = new BufferedOutputStream(out, 2048);
            int count;
            try {
                ZipEntry entry;
                // Searches from the stream's current position, as readEntry does; entries already
                // passed cannot be reached.
                while ((entry = zipIn.getNextEntry()) != null) {
                    if (!entry.getName().equals(source))
                        continue;
                    while ((count = zipIn.read(buffer)) != -1) {
                        bufferedOut.write(buffer, 0, count);
                    }
                    break;
                }
                bufferedOut.close();
                // A null entry means the loop ran out of entries without a match.
                if (entry == null)
                    return false;
            } catch (IOException e) {
                Log.d(tag, "copyZipFile: " + e.getMessage());
                try { bufferedOut.close(); } catch (IOException ignored) { }
                return false;
            }
            return true;
        }

        /**
         * Closes whichever stream was opened. For writing, closing is what finishes the archive,
         * which is why BackupTask treats a failed close as ERR_FILE.
         */
        public boolean close() {
            try {
                if (zipOut != null)
                    zipOut.close();
                if (zipIn != null)
                    zipIn.close();
            } catch (IOException e) {
                e.printStackTrace();
                Log.d(tag, "addZipFile: " + e.getMessage());
                return false;
            }
            return true;
        }
    }
}
