/*
 * Supplies contact suggestions to an autocomplete field by querying the contacts provider for
 * phone or email rows that match the typed text, then showing each row's name and value. When
 * filtering runs, runQueryOnBackgroundThread builds the query, unless a FilterQueryProvider has
 * been set. bindView fills each suggestion row, and convertToString builds the text inserted when
 * a suggestion is picked. The type given at construction picks phone data (0 or 2) or email data
 * (1) and sets the trailing separator, while sdk, read once in the constructor, picks the column
 * names.
 */
package com.allenex.memoplus.ui.adapter;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ResourceCursorAdapter;
import android.widget.TextView;

import com.allenex.memoplus.R;
import com.allenex.memoplus.entity.data.ContactEntity;

import java.math.BigInteger;

public class AutoCompleteAdapter extends ResourceCursorAdapter {

    public final static String NAME = "NAME";
    public final static String NUMBER = "NUMBER";
    public final static String EMAIL = "EMAIL";

    /**
     * The projections put display_name at position 1 and data1 at position 2, so NAME_INDEX and
     * NUMBER_INDEX read those columns.
     */
    public final static int NAME_INDEX = 1;
    public final static int NUMBER_INDEX = 2;
    public final static int CONTACT_ID_INDEX = 3;
    public final static int TYPE_INDEX = 4;
    public final static int LABEL_INDEX = 5;

    /**
     * 0 and 2 query phone numbers and 1 queries emails; only 2 drops the trailing comma in
     * convertToString.
     */
    private int type = 0;

    /**
     * The "_id" column comes first because CursorAdapter needs a column of that name.
     */
    private static final String[] PROJECTION_PHONE = new String[] { "_id",
            "display_name", "data1" };

    private static final String[] PROJECTION_EMAIL = new String[] { "_id",
            "display_name", "data1" };

    private Uri emailUri = Uri.parse("content://com.android.contacts/data/emails");

    private ContentResolver contentResolver;

    /**
     * Values above 4 select the data1 column for matching; otherwise the columns "number" and
     * "data" are used.
     */
    private int sdk = 0;

    public AutoCompleteAdapter(Context context, int type) {
        super(context, R.layout.autocomplete_item, null);
        contentResolver = context.getContentResolver();
        this.type = type;
        try {
            // Build.VERSION.SDK is a string; if parsing fails, the fallback 6 still counts as
            // above 4, so the newer column names apply.
            sdk = Integer.parseInt(Build.VERSION.SDK);
        } catch (Exception e) {
            sdk = 6;
        }

    }

    @Override
    public void bindView(View view, Context context, Cursor cursor) {

        TextView name = (TextView) view.findViewById(R.id.name);
        // Reads by fixed index, so any cursor handed to this adapter, including one from a
        // FilterQueryProvider, must keep name at 1 and value at 2.
        name.setText(cursor.getString(NAME_INDEX));// name
        TextView number = (TextView) view.findViewById(R.id.number);
        number.setText(cursor.getString(NUMBER_INDEX));// number
    }

    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {
        return super.newView(context, cursor, parent);
    }

    @Override
    public Cursor runQueryOnBackgroundThread(CharSequence constraint) {
        Cursor cursor = null;
        // A provider set with setFilterQueryProvider replaces the whole query, so the type and sdk
        // branches below are skipped.
        if (getFilterQueryProvider() != null) {
            cursor = getFilterQueryProvider().runQuery(constraint);

        } else {
            String[] selectionArgs = null;
            StringBuilder selection = null;


            // With a null constraint, selection and selectionArgs stay null, so the query returns
            // every phone or email row unfiltered.
            if (null != constraint) {
                selection = new StringBuilder();
                if(type==0||type==2){
                    if (sdk > 4) {
                        try{
                            // A constraint of digits is matched as a digit substring, leading
                            // zeros kept. Text falls through to the name match.
                            String num=constraint.toString().trim();
                            // The BigInteger parse serves only as a digit test: "0138" parses and
                            // becomes LIKE "%0138%", keeping the zero, a leading sign also parses,
                            // while "Ann" or a blank string throws and falls to the name match.
                            new BigInteger(num);
                            selection.append("data1 LIKE ?");
                            selectionArgs = new String[]{"%"+num+"%"};
                        }catch(NumberFormatException e){
                            // SQLite GLOB is case-sensitive, so both sides are upper-cased: "ann"
                            // becomes the pattern *ANN*; unlike the number branch, the text here
                            // is not trimmed.
                            selection.append("UPPER(").append("display_name").append(") GLOB ?");
                            selectionArgs = new String[] { "*"+constraint.toString().toUpperCase() + "*" };
                        }
                    }else{
                        try{
                            String num=constraint.toString().trim();
                            new BigInteger(num);
                            selection.append("number LIKE ?");
                            selectionArgs=new String[]{"%"+num+"%"};
                        }catch(NumberFormatException e){
                            selection.append("UPPER(").append("display_name").append(") GLOB ?");
                            selectionArgs = new String[] { "*"+constraint.toString().toUpperCase() + "*" };
                        }
                    }
                }else if(type==1){
                    if(sdk>4){
                        // Emails get no digit test; the address column is always matched with the
                        // same upper-cased GLOB substring pattern.
                        selection.append("UPPER(").append("data1").append(") GLOB ?");
                        selectionArgs = new String[] { "*"+constraint.toString().toUpperCase() + "*" };
                    }else{
                        selection.append("UPPER(").append("data").append(") GLOB ?");
                        selectionArgs = new String[] { "*"+constraint.toString().toUpperCase() + "*" };
                    }
                }


            }
            // No sort order is passed, so rows come back in the provider's default order.
            cursor = contentResolver.query((type==0||type==2) ? Uri.parse("content://com.android.contacts/data/phones") : emailUri,
                    (type == 0||type==2)?PROJECTION_PHONE:PROJECTION_EMAIL,
                    selection==null ? null : selection.toString(), selectionArgs, null);

        }
        return cursor;
    }

    @Override
    public CharSequence convertToString(Cursor cursor) {

        // Example: name "Ann" and number "555" give "Ann<555>," for types 0 and 1 but "Ann<555>"
        // for type 2; a null name becomes "null" through String.valueOf.
        String name = cursor.getString(NAME_INDEX);
        String number = cursor.getString(NUMBER_INDEX);

        final ContactEntity contact = new ContactEntity();
        contact.setName(name);
        contact.setNumber(number);

        return new StringBuilder(String.valueOf(name)).append("<").append(number)
                .append(">").append((type==2) ? "" : ",").toString();
    }

}
