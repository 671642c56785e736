/*
 * Statistics screen driven by a date range. loadStats runs StatsLoadTask, which fills the
 * dashboard cards and the row lists kept here for products, clients, sellers and unpaid sales.
 * Card taps open ranked lists through showBestList. Row taps and the details and margin buttons
 * open the details dialog through openDetails and DetailsLoadTask. Every row and detail query
 * restricts the sales info table to type = 0 and uses dateRangeClause to turn dd/MM/yyyy strings
 * into a timestamp condition. salesDb must be set in onCreate and rootView in onCreateView before
 * any of this runs.
 */
package com.garrinex.shopee;

import android.app.DatePickerDialog;
import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.design.widget.TextInputEditText;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

public final class StatisticsFragment extends android.support.v4.app.Fragment {
    private String salesInfoTable = "sales_info";

    /**
     * Created in onCreate; every query helper reads its table names and database from it.
     */
    ShopRepository salesDb = null;
    SettingsManager settingsManager = null;
    private String appName = "Shopee";
    private ArrayList<ContentValues> pendingRows = new ArrayList<>();

    /**
     * Each load method clears and refills its list on StatsLoadTask's background thread. Click
     * listeners later read the lists on the main thread, so they reflect the most recent load.
     */
    ArrayList<ContentValues> productRows = new ArrayList<>();
    ArrayList<ContentValues> clientRows = new ArrayList<>();
    ArrayList<ContentValues> sellerRows = new ArrayList<>();
    ArrayList<ContentValues> unpaidRows = new ArrayList<>();
    ArrayList<ContentValues> extraRows = new ArrayList<>();

    MoneyFormatter formatter = new MoneyFormatter();
    /**
     * Every from/to string on this screen uses this day/month/year pattern, the same one the date
     * pickers write.
     */
    SimpleDateFormat dateFormat = new SimpleDateFormat("dd/MM/yyyy");

    /**
     * Set in onCreateView; the dialogs and StatsLoadTask look up views and inflaters through it.
     */
    View rootView;

    /**
     * Returns a copy of the first row, so callers can change it without touching the list. A null
     * or empty list gives null. StatsLoadTask uses this on productRows, which are sorted by
     * revenue descending, to pick the best product.
     */
    public static ContentValues firstRow(ArrayList<ContentValues> list) {
        ContentValues row = new ContentValues();

        if (list != null && list.size() > 0) {
            if (list.size() > 0) {
                row.putAll(list.get(0));
                return row;
            }
        }

        return null;
    }

    /**
     * With an empty value, returns the first row whose key is non-empty, or the first row when all
     * are empty, so an unnamed entry only wins when no named one exists; for keys ["", "b"] it
     * returns the "b" row. With a value, it returns the first case-insensitive match, or null when
     * none matches. An empty list gives null.
     */
    public static ContentValues findRow(ArrayList<ContentValues> list, String key, String value) {
        if (list.size() <= 0) {
            return null;
        }

        ContentValues first = null;

        if (value.length() <= 0) {
            for (ContentValues row : list) {
                if (row.getAsString(key).length() > 0) {
                    first = row;
                    break;
                }
            }

            if (first == null) {
                first = list.get(0);
            }

            return first;
        }

        for (ContentValues row : list) {
            if (value.toLowerCase().compareTo(row.getAsString(key).toLowerCase()) == 0) {
                first = row;
                break;
            }
        }

        return first;
    }

    /**
     * Opens the commission calculator for one seller; a zero total returns without showing
     * anything. PercentWatcher updates calculatedTxt as a percentage is typed, and
     * CloseClickListener dismisses the dialog.
     */
    void showCommission (String sellerName, double grandTotal) {
        if (grandTotal == 0) {
            return;
        }

        ViewDialogFragment dialogFragment = new ViewDialogFragment();
        LayoutInflater inflater = LayoutInflater.from(rootView.getContext());
        View dialogLayout = inflater.inflate(R.layout.commission_calculator, null);

        ((TextView) dialogLayout.findViewById(R.id.sellerTxt)).setText(sellerName);
        ((TextView) dialogLayout.findViewById(R.id.grandTotalTxt)).setText(formatter.formatGrouped(grandTotal));

        final TextView calculatedTxt = (TextView) dialogLayout.findViewById(R.id.calculatedTxt);
        TextInputEditText percentageTxt = (TextInputEditText) dialogLayout.findViewById(R.id.percentageTxt);
        percentageTxt.addTextChangedListener(new PercentWatcher(this, calculatedTxt, grandTotal));

        ImageView closeBtn = (ImageView) dialogLayout.findViewById(R.id.closeBtn);
        closeBtn.setOnClickListener(new CloseClickListener(this, dialogFragment));

        dialogFragment.contentView = dialogLayout;
        dialogFragment.show(getFragmentManager(), "");
    }

    /**
     * Groups unpaid sales (isPaid = 0) by client within the period, largest grandTotal first, and
     * replaces unpaidRows with the result. With no database open, unpaidRows ends up empty.
     */
    void loadUnpaidRows(String from, String to) {
        unpaidRows.clear();
        String salesInfoTable = salesDb.salesInfoTable;
        String clause = dateRangeClause(from, to);
        ArrayList<ContentValues> list = new ArrayList<>();

        if (salesDb.database != null) {
            String statement = "SELECT clientName, SUM(subTotal), SUM(grandTotal) FROM " + salesInfoTable + " ";

            ArrayList<String> wheres = new ArrayList<>();
            wheres.add(salesInfoTable + ".type = 0 ");
            wheres.add(salesInfoTable + ".isPaid = 0 ");

            if (clause.length() > 0) {
                // dateRangeClause names a bare timestamp column; it is qualified with the table
                // name here.
                wheres.add(" " + clause.replace("timestamp", salesInfoTable + ".timestamp"));
            }

            if (wheres.size() > 0) {
                statement += "WHERE " + TextUtils.join(" AND ", wheres);
            }

            statement += " GROUP BY clientName ORDER BY SUM(grandTotal) DESC; ";

            // Result columns are looked up by their literal expression names, such as
            // "SUM(grandTotal)", so the select list and these lookups must change together.
            Cursor cursor = salesDb.database.executeRawQuery(statement);
            if (cursor != null && cursor.getCount() > 0) {
                cursor.moveToFirst();

                while ( ! cursor.isAfterLast()) {
                    ContentValues row = new ContentValues();

                    // Names are stored encoded and decoded with decodeBase64 here, so the lists
                    // and screens hold readable text.
                    row.put("clientName", ShopRepository.decodeBase64(cursor.getString(cursor.getColumnIndex("clientName"))));
                    row.put("subTotal", cursor.getDouble(cursor.getColumnIndex("SUM(subTotal)")));
                    row.put("grandTotal", cursor.getDouble(cursor.getColumnIndex("SUM(grandTotal)")));
                    list.add(row);
                    cursor.moveToNext();
                }
            }
            if (cursor != null) cursor.close();
        }

        unpaidRows.addAll(list);
    }

    /**
     * Sums quantity × final price per product name within the period, highest revenue first.
     * paymentMode 1 keeps paid orders, 0 unpaid ones, and any other value both; the result
     * replaces productRows.
     */
    void loadProductRows(String from, String to, int paymentMode) {
        productRows.clear();
        String salesInfoTable = salesDb.salesInfoTable;
        String salesTable = salesDb.salesTable;
        String clause = dateRangeClause(from, to);
        ArrayList<ContentValues> list = new ArrayList<>();

        if (salesDb.database != null) {
            String statement = "SELECT name, SUM(quantity*fp), SUM(quantity) FROM " + salesTable + "  INNER JOIN " + salesInfoTable + " ON " + salesTable + ".orderNum = " + salesInfoTable + ".orderNum  AND " + salesInfoTable + ".type = 0 ";

            if (paymentMode == 1) {
                statement += " AND " + salesInfoTable + ".isPaid = 1 ";
            } else if (paymentMode == 0) {
                statement += " AND " + salesInfoTable + ".isPaid = 0 ";
            }

            // The paid condition sits in the join's ON clause while the date condition goes into
            // WHERE; for an inner join both filter rows the same way.
            statement += clause.length() > 0 ? " WHERE " + clause.replace("timestamp", salesInfoTable + ".timestamp") + " " : "";
            statement += " GROUP BY name ORDER BY SUM(quantity*fp) DESC; ";

            Cursor cursor = salesDb.database.executeRawQuery(statement);
            if (cursor != null && cursor.getCount() > 0) {
                cursor.moveToFirst();

                while ( ! cursor.isAfterLast()) {
                    ContentValues row = new ContentValues();

                    row.put("name", ShopRepository.decodeBase64(cursor.getString(cursor.getColumnIndex("name"))));
                    row.put("total", cursor.getDouble(cursor.getColumnIndex("SUM(quantity*fp)")));
                    row.put("quantity", cursor.getDouble(cursor.getColumnIndex("SUM(quantity)")));
                    list.add(row);
                    cursor.moveToNext();
                }
            }
            if (cursor != null) cursor.close();
        }

        productRows.addAll(list);
    }

    /**
     * Same grouping as loadUnpaidRows but for all clients, with the paid condition chosen by
     * paymentMode (1 paid, 0 unpaid, other values none). The result replaces clientRows.
     */
    void loadClientRows(String from, String to, int paymentMode) {
        clientRows.clear();
        String salesInfoTable = salesDb.salesInfoTable;
        String clause = dateRangeClause(from, to);
        ArrayList<ContentValues> list = new ArrayList<>();

        if (salesDb.database != null) {
            String statement = "SELECT clientName, SUM(subTotal), SUM(grandTotal) FROM " + salesInfoTable + " ";

            ArrayList<String> wheres = new ArrayList<>();
            wheres.add(salesInfoTable + ".type = 0 ");

            if (paymentMode == 1) {
                wheres.add(salesInfoTable + ".isPaid = 1 ");
            } else if (paymentMode == 0) {
                wheres.add(salesInfoTable + ".isPaid = 0 ");
            }

            if (clause.length() > 0) {
                wheres.add(" " + clause.replace("timestamp", salesInfoTable + ".timestamp"));
            }

            if (wheres.size() > 0) {
                statement += "WHERE " + TextUtils.join(" AND ", wheres);
            }

            statement += " GROUP BY clientName ORDER BY SUM(grandTotal) DESC; ";

            Cursor cursor = salesDb.database.executeRawQuery(statement);
            if (cursor != null && cursor.getCount() > 0) {
                cursor.moveToFirst();

                while ( ! cursor.isAfterLast()) {
                    ContentValues row = new ContentValues();

                    row.put("clientName", ShopRepository.decodeBase64(cursor.getString(cursor.getColumnIndex("clientName"))));
                    row.put("subTotal", cursor.getDouble(cursor.getColumnIndex("SUM(subTotal)")));
                    row.put("grandTotal", cursor.getDouble(cursor.getColumnIndex("SUM(grandTotal)")));
                    list.add(row);
                    cursor.moveToNext();
                }
            }
            if (cursor != null) cursor.close();
        }

        clientRows.addAll(list);
    }

    /**
     * Per-seller totals grouped by userName, largest grandTotal first, with the same paymentMode
     * rule as loadClientRows. The result replaces sellerRows.
     */
    void loadSellerRows(String from, String to, int paymentMode) {
        sellerRows.clear();
        String salesInfoTable = salesDb.salesInfoTable;
        String clause = dateRangeClause(from, to);
        ArrayList<ContentValues> list = new ArrayList<>();

        if (salesDb.database != null) {
            String statement = "SELECT userName, SUM(subTotal), SUM(grandTotal) FROM " + salesInfoTable + " ";

            ArrayList<String> wheres = new ArrayList<>();
            wheres.add(salesInfoTable + ".type = 0 ");

            if (paymentMode == 1) {
                wheres.add(salesInfoTable + ".isPaid = 1 ");
            } else if (paymentMode == 0) {
                wheres.add(salesInfoTable + ".isPaid = 0 ");
            }

            if (clause.length() > 0) {
                wheres.add(" " + clause.replace("timestamp", salesInfoTable + ".timestamp"));
            }

            if (wheres.size() > 0) {
                statement += "WHERE " + TextUtils.join(" AND ", wheres);
            }

            statement += " GROUP BY userName ORDER BY SUM(grandTotal) DESC; ";

            Cursor cursor = salesDb.database.executeRawQuery(statement);
            if (cursor != null && cursor.getCount() > 0) {
                cursor.moveToFirst();

                while ( ! cursor.isAfterLast()) {
                    ContentValues row = new ContentValues();

                    row.put("userName", ShopRepository.decodeBase64(cursor.getString(cursor.getColumnIndex("userName"))));
                    row.put("subTotal", cursor.getDouble(cursor.getColumnIndex("SUM(subTotal)")));
                    row.put("grandTotal", cursor.getDouble(cursor.getColumnIndex("SUM(grandTotal)")));
                    list.add(row);
                    cursor.moveToNext();
                }
            }
            if (cursor != null) cursor.close();
        }

        sellerRows.addAll(list);
    }

    /**
     * Tax, discount and other totals for the period, delegated to getSalesGrandTotal with a raw
     * condition. Discounts are negative non-tax lines and others are positive ones, so a zero
     * non-tax line counts in neither.
     */
    double taxTotal(String from, String to) {
        return salesDb.getSalesGrandTotal(dateRangeClause(from, to), "isTax = 1");
    }

    double remiseTotal(String from, String to) {
        return salesDb.getSalesGrandTotal(dateRangeClause(from, to), "isTax != 1 AND total < 0");
    }

    double otherTotal(String from, String to) {
        return salesDb.getSalesGrandTotal(dateRangeClause(from, to), "isTax != 1 AND total > 0");
    }

    /**
     * Flips the sheet between two placements, using its tag as the state. From "collapsed" it gets
     * a 40 px top margin and loses its BELOW anchor (an anchor of 0 clears the rule); otherwise it
     * gets 5 px and is placed below R.id.main. The tag must already be set before the first call
     * because its string form is compared.
     */
    static void toggleStatsSheet(View fragmentView) {
        final RelativeLayout statsSheet = (RelativeLayout) fragmentView.findViewById(R.id.statsSheet);
        RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) statsSheet.getLayoutParams();

        String state = "collapsed";
        if (statsSheet.getTag().toString().compareTo("collapsed") == 0) {
            layoutParams.setMargins(layoutParams.leftMargin, 40, layoutParams.rightMargin, layoutParams.bottomMargin);
            layoutParams.addRule(RelativeLayout.BELOW, 0);
            state = "expanded";
        } else {
            layoutParams.setMargins(layoutParams.leftMargin, 5, layoutParams.rightMargin, layoutParams.bottomMargin);
            layoutParams.addRule(RelativeLayout.BELOW, R.id.main);
            state = "collapsed";
        }

        statsSheet.setTag(state);
        statsSheet.setLayoutParams(layoutParams);
    }

    /**
     * Discount, tax and other sub-lines grouped by name and value for the details dialog.
     * filter is appended verbatim as an extra SQL condition, such as the column='value' filter
     * built by ItemClickListener. An empty string adds no condition.
     */
    ArrayList queryDiscountDetails (String from, String to, int paymentMode, String filter) {
        String salesInfoTable = salesDb.salesInfoTable;
        String salesSubTable = salesDb.salesSubTable;
        ArrayList list = new ArrayList();
        String statement;
        String clause = dateRangeClause(from, to);
        // Without an open database the list is returned empty and no query runs.
        if (salesDb.database == null) { return list; }

        // Columns are read back by index 0–4 below, so their order here must stay in step with the
        // reads.
        statement = "SELECT trim(" + salesSubTable + ".name), " + salesSubTable + ".value, " + salesSubTable + ".type, " + salesSubTable + ".isTax, TOTAL(" + salesSubTable + ".total) FROM " + salesSubTable + " ";

        ArrayList<String> wheres = new ArrayList<>();

        statement += "INNER JOIN " + salesInfoTable + " ON " + salesInfoTable + ".orderNum = " + salesSubTable + ".orderNum  AND " + salesInfoTable + ".type = 0 ";


        if (paymentMode == 1) {
            statement += "AND " + salesInfoTable + ".isPaid = 1 ";
        } else if (paymentMode == 0) {
            statement += "AND " + salesInfoTable + ".isPaid = 0 ";
        }

        if (clause.length() > 0) {
            clause = clause.replace("timestamp", salesInfoTable + ".timestamp");
            statement += " WHERE " + clause;
        }

        if (filter.length() > 0) {
            // Whether WHERE already appears decides if the filter is joined with AND or starts the
            // WHERE clause.
            if (statement.contains("WHERE")) {
                statement += " AND ";
            } else {
                statement += "WHERE ";
            }

            statement += filter;
        }

        // Lines with the same name (ignoring case and surrounding spaces) and the same value are
        // merged, with TOTAL summing their totals. Non-tax lines come first (isTax 0), each group
        // ordered from the most negative total up.
        statement += " GROUP BY LOWER(TRIM(name)), value ORDER BY isTax ASC, TOTAL(total) ASC";

        Cursor cursor = salesDb.database.executeRawQuery(statement);
        if (cursor != null && cursor.getCount() > 0) {
            if (cursor.moveToFirst()) {
                ContentValues row;

                while ( ! cursor.isAfterLast()) {
                    row = new ContentValues();

                    row.put("name", ShopRepository.decodeBase64(cursor.getString(0)));
                    // value stays numeric here; DetailsLoadTask later replaces it with percent
                    // text.
                    row.put("value", cursor.getDouble(1));
                    row.put("type", cursor.getInt(2));
                    row.put("isTax", cursor.getInt(3) == 1);
                    row.put("total", cursor.getDouble(4));
                    list.add(row);
                    cursor.moveToNext();
                }
            }
        }
        if (cursor != null) cursor.close();

        return list;
    }

    /**
     * Parses a dd/MM/yyyy string and sets the time to 00:00:00 local time. An unparsable string
     * yields the current moment instead of throwing.
     */
    Date startOfDay(String dateString) {
        Calendar calendar = Calendar.getInstance();
        Date date;
        try { date = dateFormat.parse(dateString); } catch (ParseException e) {
            return new Date();
        }
        calendar.setTime(date);
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        date = calendar.getTime();
        return date;
    }

    /**
     * Same parse as startOfDay but moved to 23:59:59, so a whole-second timestamp anywhere in that
     * day compares as inside the range. An unparsable string yields the current moment.
     */
    Date endOfDay(String dateString) {
        Calendar calendar = Calendar.getInstance();
        Date date;
        try { date = dateFormat.parse(dateString); } catch (ParseException e) {
            return new Date();
        }
        calendar.setTime(date);
        calendar.set(Calendar.HOUR_OF_DAY, 23);
        calendar.set(Calendar.MINUTE, 59);
        calendar.set(Calendar.SECOND, 59);
        date = calendar.getTime();
        return date;
    }

    /**
     * Whole days between two dd/MM/yyyy strings, rounded, so a daylight-saving change between them
     * (a 23 or 25 hour day) does not drop one. Day 1 to day 10 of one month gives 9, the same day
     * gives 0, and an unparsable string gives 0.
     */
    long daysBetween(String dateStart, String dateEnd) {
        long endInMs;
        long startInMs;

        try {
            Date endDate = dateFormat.parse(dateEnd);
            Date startDate = dateFormat.parse(dateStart);
            startInMs = startDate.getTime();
            endInMs= endDate.getTime();
        } catch (ParseException e) {
            return 0;
        }

        // Dividing as double keeps the fraction, so Math.round rather than truncation decides the
        // count.
        return Math.round((endInMs - startInMs) / 1000D / 60L / 60L / 24L);
    }

    /**
     * Product lines for the details dialog, with purchase (pp) and final (fp) price totals.
     * filter is an extra raw SQL condition, as in queryDiscountDetails.
     */
    ArrayList queryProductDetails(String from, String to, int paymentMode, String filter) {
        String salesInfoTable = salesDb.salesInfoTable;
        String salesTable = salesDb.salesTable;
        ArrayList list = new ArrayList();
        String statement;
        String clause = dateRangeClause(from, to);
        if (salesDb.database == null) { return list; }

        // Columns are read by index 0–7 below. pp and fp are the group's own prices, while the
        // three TOTAL columns sum quantity, purchase cost and sales.
        statement = "SELECT code, trim(name), pp, fp, TOTAL(quantity), TOTAL(quantity*pp), TOTAL(quantity*fp), isDiscounted FROM " + salesTable + " ";

        ArrayList<String> wheres = new ArrayList<>();

        statement += "INNER JOIN " + salesInfoTable + " ON " + salesInfoTable + ".orderNum = " + salesTable + ".orderNum AND " + salesInfoTable + ".type = 0 ";


        if (paymentMode == 1) {
            statement += "AND " + salesInfoTable + ".isPaid = 1 ";
        } else if (paymentMode == 0) {
            statement += "AND " + salesInfoTable + ".isPaid = 0 ";
        }

        if (clause.length() > 0) {
            clause = clause.replace("timestamp", salesInfoTable + ".timestamp");
            statement += " WHERE " + clause;
        }

        if (filter.length() > 0) {
            if (statement.contains("WHERE")) {
                statement += " AND ";
            } else {
                statement += "WHERE ";
            }

            statement += filter;
        }


        // Grouping by name (ignoring case and spaces), final price and discount flag means the
        // same product sold at two prices appears as two lines. Lines are ordered by quantity,
        // smallest first.
        statement += " GROUP BY LOWER(TRIM(name)), fp, isDiscounted ORDER BY TOTAL(quantity) ASC";

        Cursor cursor = salesDb.database.executeRawQuery(statement);
        if (cursor != null && cursor.getCount() > 0) {
            if (cursor.moveToFirst()) {
                ContentValues row;

                while ( ! cursor.isAfterLast()) {
                    row = new ContentValues();

                    row.put("code", ShopRepository.decodeBase64(cursor.getString(0)));
                    row.put("name", ShopRepository.decodeBase64(cursor.getString(1)));
                    row.put("pp", cursor.getDouble(2));
                    row.put("fp", cursor.getDouble(3));
                    row.put("quantity", cursor.getDouble(4));
                    row.put("totalP", cursor.getDouble(5));
                    row.put("total", cursor.getDouble(6));
                    row.put("isDiscounted", cursor.getInt(7) == 1);
                    list.add(row);
                    cursor.moveToNext();
                }
            }
        }
        if (cursor != null) cursor.close();

        return list;
    }

    /**
     * One details load: product lines, discount/tax/other sub-lines and the totals row.
     * DetailsLoadTask fills it in the background, and the export and print listeners reuse it.
     */
    public final class SalesData {
        public ArrayList<ContentValues> products = new ArrayList();
        public ArrayList<ContentValues> discounts = new ArrayList();
        public ContentValues summary = new ContentValues();
    }

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The cast requires getActivity() to return a MainActivity.
        salesDb = new ShopRepository(((MainActivity) getActivity()).database);
        // Built from the host activity and read by PrintClickListener to find the default printer.
        settingsManager = new SettingsManager(getActivity());
    }

    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container) {
        // Inflate the layout for this fragment
        rootView =  inflater.inflate(R.layout.fragment_statistics, container, false);
        // Opens a date picker seeded with the field's current date, or today when the field is
        // empty or unparsable. The choice is written back as zero-padded dd/MM/yyyy; DatePicker
        // months are 0-based, hence month + 1.
        final TextInputEditText fromDateTxt = (TextInputEditText) rootView.findViewById(R.id.fromDateTxt);
        fromDateTxt.setOnClickListener(new View.OnClickListener() { @Override public void onClick(View v) {
            Calendar calendar = Calendar.getInstance();
            try {
                String oldDateString = fromDateTxt.getText().toString();
                if (oldDateString.length() > 0) {
                    Date oldDate = dateFormat.parse(oldDateString);
                    calendar.setTime(oldDate);
                }
            } catch (ParseException e) {
                e.printStackTrace();
            }

            DatePickerDialog datePickerDialog = new DatePickerDialog(
                    StatisticsFragment.this.getContext(), new DatePickerDialog.OnDateSetListener() {
                        @Override
                        public void onDateSet(DatePicker view, int year, int month, int dayOfMonth) {
                            fromDateTxt.setText(
                                    ((dayOfMonth < 10) ? "0" + dayOfMonth : dayOfMonth) + "/" +
                                            ((month + 1) < 10 ? "0" + (month + 1) : (month + 1)) + "/" +
                                            year
                            );
                            fromDateTxt.clearFocus();
                        }
                    },
                    calendar.get(Calendar.YEAR),
                    calendar.get(Calendar.MONTH),
                    calendar.get(Calendar.DATE)
            );
            datePickerDialog.show();
        } });



        // Same picker behaviour for the end date field.
        final TextInputEditText toDateTxt = (TextInputEditText) rootView.findViewById(R.id.toDateTxt);
        toDateTxt.setOnClickListener(new View.OnClickListener() { @Override public void onClick(View v) {
            Calendar calendar = Calendar.getInstance();
            try {
                String oldDateString = toDateTxt.getText().toString();
                if (oldDateString.length() > 0) {
                    Date oldDate = dateFormat.parse(oldDateString);
                    calendar.setTime(oldDate);
                }
            } catch (ParseException e) {
                e.printStackTrace();
            }

            DatePickerDialog datePickerDialog = new DatePickerDialog(
                    StatisticsFragment.this.getContext(), new DatePickerDialog.OnDateSetListener() {
                        @Override
                        public void onDateSet(DatePicker view, int year, int month, int dayOfMonth) {
                            toDateTxt.setText(
                                    ((dayOfMonth < 10) ? "0" + dayOfMonth : dayOfMonth) + "/" +
                                            ((month + 1) < 10 ? "0" + (month + 1) : (month + 1)) + "/" +
                                            year
                            );
                            toDateTxt.clearFocus();
                        }
                    },
                    calendar.get(Calendar.YEAR),
                    calendar.get(Calendar.MONTH),
                    calendar.get(Calendar.DATE)
            );
            datePickerDialog.show();
        } });

        ImageButton dateSearchBtn = (ImageButton) rootView.findViewById(R.id.dateSrchBtn);
        dateSearchBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Reloads the dashboard with whatever text the two fields hold; empty fields mean
                // an open start or an end of now in dateRangeClause.
                loadStats(fromDateTxt.getText().toString(), toDateTxt.getText().toString());
            }
        });

        String defaultDateFrom = "";
        java.util.Calendar calendar = java.util.Calendar.getInstance();
        // Default start is the first day of the current month; only the date survives formatting,
        // so the set time does not matter.
        calendar.set(calendar.get(Calendar.YEAR),calendar.get(Calendar.MONTH),1,0,1,0);
        defaultDateFrom = dateFormat.format(calendar.getTime());


        String defaultDateTo = "";
        calendar = java.util.Calendar.getInstance();
        calendar.add(Calendar.DATE, 0);
        // Default end is today.
        calendar.set(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DATE), 23, 59, 59);
        defaultDateTo = dateFormat.format(calendar.getTime());

        final String finalDateFrom = defaultDateFrom;
        final String finalDateTo = defaultDateTo;

        ImageButton dateClearBtn = (ImageButton) rootView.findViewById(R.id.dateClearBtn);
        dateClearBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Resets both fields to the defaults computed when the view was created and
                // reloads with them.
                fromDateTxt.setText(finalDateFrom);
                toDateTxt.setText(finalDateTo);
                loadStats(finalDateFrom, finalDateTo);
            }
        });

        Button margeBtn = (Button) rootView.findViewById(R.id.margeBtn);
        margeBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Margin details for paid orders (mode 1) with no filter: isMargin is true and the
                // export and print actions are hidden.
                openDetails(fromDateTxt.getText().toString(), toDateTxt.getText().toString(), getString(R.string.client), getString(R.string.client_noname), 1, "", true, getString(R.string.marges), false);
            }
        });

        Button detailsBtn = (Button) rootView.findViewById(R.id.detailsBtn);
        detailsBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Sales details for paid orders with no filter, with export and print actions
                // shown.
                openDetails(fromDateTxt.getText().toString(), toDateTxt.getText().toString(), getString(R.string.client), getString(R.string.client_noname), 1, "", false, getString(R.string.total_sales), true);
            }
        });

        ImageButton statsToggleBtn = (ImageButton) rootView.findViewById(R.id.statsToggleBtn);
        statsToggleBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                toggleStatsSheet(rootView);
            }
        });

        fromDateTxt.setText(defaultDateFrom);
        toDateTxt.setText(defaultDateTo);
        // The first load runs as soon as the view is built, using the default period.
        loadStats(defaultDateFrom, defaultDateTo);

        return rootView;
    }

    @Override
    public final void onAttach(Context context) {
        super.onAttach(context);
    }

    @Override
    public final void onDetach() {
        super.onDetach();
    }

    /**
     * Shows a blocking spinner and starts StatsLoadTask. The third parameter "1" is the payment
     * mode, so the row lists and best-of cards count paid sales only, while the unpaid card runs
     * its own unpaid query.
     */
    public void loadStats(String from, String to) {
        ProgressDialog progress = new ProgressDialog(getContext());
        progress.setTitle("");
        progress.setMessage(getString(R.string.processing));
        progress.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        progress.setCancelable(false);
        progress.setProgress(0);
        progress.show();

        AsyncTask task = new StatsLoadTask(this, from, to, progress);

        // From Honeycomb on, plain execute runs tasks one at a time, so the thread pool executor
        // lets this load run alongside other tasks.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB) {
            task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new String[]{from, to, "1"});
        } else {
            task.execute(new String[]{from, to, "1"});
        }
    }

    /**
     * Builds the details dialog view up front and hands it to DetailsLoadTask, which fills it and
     * shows viewDialog only when product lines exist. The spinner stays up meanwhile. The task
     * reads from and to from its fields, not from the execute parameters, so both branches load
     * the same period.
     */
    void openDetails(String from, String to, String partyType, String partyName, int mode, String filter, boolean isMargin, String title, boolean showActions) {
        ProgressDialog progress = new ProgressDialog(getContext());
        progress.setTitle("");
        progress.setMessage(getString(R.string.processing));
        progress.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        progress.setCancelable(false);
        progress.setProgress(0);

        ViewDialogFragment viewDialog = new ViewDialogFragment();
        LayoutInflater inflater = LayoutInflater.from(rootView.getContext());
        View contentView = inflater.inflate(R.layout.detailed_statistics, null);
        viewDialog.contentView = contentView;
        progress.show();

        AsyncTask task = new DetailsLoadTask(this, from, to, mode, filter, progress, contentView, showActions,
                partyType, partyName, inflater, isMargin, title, viewDialog);

        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB) {
            task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new String[]{from, to});
        } else {
            task.execute(new String[0]);
        }
    }

    /**
     * Shows a ranked list dialog for rowList; an empty list shows nothing. grandTotal sums
     * valueField across all rows, so rows of 600 and 400 show 60% and 40%. The same list serves as
     * adapter items, adapter row source and tap lookup, which keeps positions aligned.
     */
    void showBestList(ArrayList rowList, String title, String nameField, String valueField, String column, String from, String to, String columnText, int paymentMode, String detailsListTitle, boolean showCommission) {
        if (rowList.size() == 0) {
            return;
        }
        ViewDialogFragment dialogFragment = new ViewDialogFragment();
        LayoutInflater inflater = LayoutInflater.from(rootView.getContext());
        View dialogLayout = inflater.inflate(R.layout.detailed_best, null);

        double grandTotal = 0;

        for (ContentValues row : (ArrayList<ContentValues>) rowList) {
            grandTotal += row.getAsDouble(valueField);
        }

        ListView list = (ListView) dialogLayout.findViewById(R.id.list);
        list.setOnItemClickListener(new ItemClickListener(this, rowList, nameField, column, from, to, columnText, paymentMode, detailsListTitle));

        ((TextView) dialogLayout.findViewById(R.id.titleTxt)).setText(title);

        BestAdapter adapter = new BestAdapter(this, getContext(), (List<ContentValues>) rowList, rowList, nameField, valueField, grandTotal, showCommission);

        list.setAdapter(adapter);
        adapter.notifyDataSetChanged();

        dialogFragment.contentView = dialogLayout;
        dialogFragment.show(getFragmentManager(), "");
    }

    // Range of the same length that ends where the selected range starts.
    String getPreviousRangeClause(String from, String to) {
        String output = "";


        // Example: the same day for from and to gives ts1 = that midnight and ts2 = 23:59:59, so
        // diff = 86399. The previous range therefore runs from ts1 − 86399 to ts1 inclusive. An
        // empty from leaves ts1 at 0, so no clause is built, and a from later than to gives a
        // negative diff and no clause.
        if (from.length() > 0 || to.length() > 0) {
            long now = System.currentTimeMillis() / 1000;
            long ts1 = 0;
            long ts2 = now;
            if (from.length() > 0) {
                ts1 = startOfDay(from).getTime() / 1000;
            }
            if (to.length() > 0) {
                ts2 = endOfDay(to).getTime() / 1000;
            }
            if (ts1 != 0 && ts2 != 0) {
                long diff = ts2 - ts1;

                if (diff >= 0) {
                    long previousStart = ts1 - diff;
                    // A range reaching back before the epoch is clamped to start at 0.
                    if (previousStart < 0) {
                        previousStart = 0;
                    }
                    output = "timestamp >= " + previousStart + " AND timestamp <= " + ts1;
                }
            }
        }

        return output;
    }

    /**
     * Turns the two date strings into an inclusive Unix-seconds condition on a bare timestamp
     * column, which callers qualify by replacing "timestamp". An empty from means 0 and an empty
     * to means now. When both are empty the result is "", which the query builders treat as no
     * date condition.
     */
    String dateRangeClause(String from, String to) {
        String output = "";

        if (from.length() > 0 || to.length() > 0) {
            long now = System.currentTimeMillis() / 1000;
            long ts1 = 0;
            long ts2 = now;
            if (from.length() > 0) {
                ts1 = startOfDay(from).getTime() / 1000;
            }
            if (to.length() > 0) {
                ts2 = endOfDay(to).getTime() / 1000;
            }
            output = "timestamp >= " + ts1 + " AND timestamp <= " + ts2;
        }

        return output;
    }
}
