/*
 * Lets the user build time-and-date windows and lists the ones already stored. Tapping one of four
 * fields opens a time or date picker. The picker callbacks format the choice, write it to shared
 * preferences under TIME_FROM, TIME_TO, DATE_FROM or DATE_TO, and show it in that field. Once all
 * four have been picked during this instance, the stored values are added as a row through
 * DBHandler, and the activity restarts itself to reload the list. Tapping a list item asks for
 * confirmation, deletes that row by id and restarts the same way.
 */
package com.melsavik.caller.name.announcer;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Html;
import android.util.Log;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;
import android.widget.Toast;

import com.github.fafaldo.fabtoolbar.widget.FABToolbarLayout;
import com.melsavik.caller.name.announcer.adapter.DateTimeListAdapter;
import com.melsavik.caller.name.announcer.database.DBHandler;
import com.melsavik.caller.name.announcer.model.DateTimeModel;
import com.wdullaer.materialdatetimepicker.date.DatePickerDialog;
import com.wdullaer.materialdatetimepicker.time.RadialPickerLayout;
import com.wdullaer.materialdatetimepicker.time.TimePickerDialog;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

@SuppressLint("NewApi")
public class TimeActivity extends AppCompatActivity implements TimePickerDialog.OnTimeSetListener, DatePickerDialog.OnDateSetListener, View.OnClickListener {
    SharedPreferences sharedPreferences;
    SharedPreferences.Editor prefEditor;
    /**
     * Each of these four flags turns true when its picker returns a value. A row is saved only
     * when all four are true, after which they are all cleared. They live only in this instance,
     * so a restart starts over even though the preference values remain.
     */
    private boolean timeFromSet = false;
    private boolean timeToSet = false;
    private boolean dateFromSet = false;
    private boolean dateToSet = false;
    /**
     * Set by onClick before a picker opens. True means the shared callback fills the From field,
     * false the To field.
     */
    private boolean fromTooTime;
    private boolean fromTooDate;
    private String timeFromString;
    private String timeToString;
    private String dateFromString;
    private String dateToString;
    private TextView fromTime, tooTime, dateFrom, dateTo;
    /**
     * Counts back presses since the toolbar was last opened by the button; onBackPressed reads it.
     */
    int backPressed = 0;
    private DBHandler dbHandler;
    /**
     * Rows read in onCreate. They are only used to look up the database id of the item tapped for
     * deletion.
     */
    private List<DateTimeModel> listDeleteItem;
    /**
     * Display copies of the rows, filled by showListTimeDate and handed to the adapter.
     */
    private ArrayList<DateTimeModel> arrayList;
    private RecyclerView recyclerView;
    private SwipeRefreshLayout swipeRefreshLayout;
    DateTimeListAdapter dateTimeListAdapter;
    LinearLayoutManager linearLayoutManager;
    private FABToolbarLayout layoutFab;
    private View fab;
    private WebView mWebview;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.time_setting_layout);
        // Picker results are staged in this preferences file. The row saved later reads them back
        // from here rather than from the string fields.
        sharedPreferences = getSharedPreferences("FlashOnCall", Context.MODE_PRIVATE);
        prefEditor = sharedPreferences.edit();

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            // getSupportActionBar returns null when the theme has no action bar. The exception is
            // swallowed so the screen still opens.
            try {
                getSupportActionBar().setBackgroundDrawable(new ColorDrawable(Color.parseColor("#B7BA85")));
            } catch (NullPointerException e) {
            }
        }
        fromTooTime = false;
        fromTooDate = false;

        dbHandler = new DBHandler(this);
        listDeleteItem = dbHandler.getAllRows();
        // Must exist before showListTimeDate runs, since that method appends to it.
        arrayList = new ArrayList<>();


        // creating recyclerview and setting it with new linear layout manager
        recyclerView = findViewById(R.id.cardList);
        swipeRefreshLayout = findViewById(R.id.swipe_refresh);
        // Setting recycler view
        recyclerView.setHasFixedSize(true);
        linearLayoutManager = new LinearLayoutManager(this);
        linearLayoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        recyclerView.setLayoutManager(linearLayoutManager);

        // A failure while reading rows leaves the list empty or partly filled instead of stopping
        // the screen.
        try {
            showListTimeDate();
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Built after the list is filled, so the first layout already shows every copied row.
        dateTimeListAdapter = new DateTimeListAdapter(this, arrayList);


        // Setting the Adapter with the recyclerview and adding the click listener
        recyclerView.setAdapter(dateTimeListAdapter);
        dateTimeListAdapter.setOnItemClickListener(onItemClickListener);
        layoutFab = this.findViewById(R.id.fabtoolbar);
        fab = this.findViewById(R.id.fabtoolbar_fab);
        fromTime = findViewById(R.id.time_from_setter);
        tooTime = findViewById(R.id.time_to_setter);
        dateFrom = findViewById(R.id.date_from_setter);
        dateTo = findViewById(R.id.date_to_setter);
        // Opening the toolbar resets the back counter, so the next back press hides it again
        // instead of leaving.
        fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                backPressed = 0;
                layoutFab.show();
            }
        });

        fromTime.setOnClickListener(this);
        tooTime.setOnClickListener(this);
        dateFrom.setOnClickListener(this);
        dateTo.setOnClickListener(this);

        // Refreshing waits 2500 ms, then restarts the activity from its own intent, which rebuilds
        // the list from the database. The spinner is switched off on the old instance.
        swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        finish();
                        startActivity(getIntent());
                        swipeRefreshLayout.setRefreshing(false);
                    }
                }, 2500);
            }
        });
    }

    // Show list of time and date already entered by user in DB
    private void showListTimeDate() {
        // Each row's four strings are copied into a new model without its id, which is why
        // deletion takes ids from listDeleteItem instead.
        List<DateTimeModel> listTimeDate = dbHandler.getAllRows();
        DateTimeModel model;
        for (DateTimeModel dateTimeModel : listTimeDate) {
            String timeFrom, timeTo, dateFrom, dateTo;
            timeFrom = dateTimeModel.getTimeFrom();
            timeTo = dateTimeModel.getTimeTo();
            dateFrom = dateTimeModel.getDateFrom();
            dateTo = dateTimeModel.getDateTo();
            model = new DateTimeModel();
            model.setTimeFrom(timeFrom);
            model.setTimeTo(timeTo);
            model.setDateFrom(dateFrom);
            model.setDateTo(dateTo);
            arrayList.add(model);
        }
    }

    /**
     * Shows a confirmation dialog for the tapped row; NO just closes it.
     */
    DateTimeListAdapter.OnItemClickListener onItemClickListener = new DateTimeListAdapter.OnItemClickListener() {

        @Override
        public void onItemClick(View view, final int position) {

            AlertDialog.Builder alert = new AlertDialog.Builder(TimeActivity.this, R.style.AppCompatAlertDialogStyle);
            alert.setIcon(android.R.drawable.ic_delete)
                    .setTitle(getString(R.string.delete_item_list_dialog_heading)).setMessage(
                    getString(R.string.delete_item_list_dialog_msg)).setCancelable(true)
                    .setPositiveButton(getString(R.string.delete), new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int which) {

                            // The adapter position indexes listDeleteItem, the row list fetched in
                            // onCreate. Only the id is needed to build the model passed to
                            // deleteSingleRow.
                            int id = listDeleteItem.get(position).getId();
                            DateTimeModel dateTimeModel = new DateTimeModel(id);
                            dbHandler.deleteSingleRow(dateTimeModel);

                            // Starting a copy of this activity and finishing this one reloads the
                            // list without the deleted row.
                            startActivity(new Intent(getIntent()));
                            finish();

                        }
                    }).setNegativeButton("NO", null).show();


        }
    };


    @Override
    public void onClick(View view) {
        // Each field sets its from/to flag before opening its picker, because the shared callbacks
        // onTimeSet and onDateSet read that flag to pick the field and preference key. Other view
        // ids are ignored.
        switch (view.getId()) {
            case R.id.time_from_setter:
                fromTooTime = true;
                setTimePicker();
                break;
            case R.id.time_to_setter:
                fromTooTime = false;
                setTimePicker();
                break;
            case R.id.date_from_setter:
                fromTooDate = true;
                setDatePicker();
                break;
            case R.id.date_to_setter:
                fromTooDate = false;
                setDatePicker();
                break;
        }
    }

    private void setTimePicker() {
        Calendar now = Calendar.getInstance();
        // Opens at the current hour and minute in 12-hour mode, with this activity as the listener
        // for the result.
        TimePickerDialog tpd = TimePickerDialog.newInstance(
                TimeActivity.this,
                now.get(Calendar.HOUR_OF_DAY),
                now.get(Calendar.MINUTE),
                false
        );
        tpd.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialogInterface) {
                Log.d("TimePicker", "Dialog was cancelled");
            }
        });
        tpd.setThemeDark(true);

        if (fromTooTime)
            tpd.setTitle(getString(R.string.time_from));
        else
            tpd.setTitle(getString(R.string.time_to));
        tpd.setTimeInterval(1, 1, 5);
        tpd.setOkText(R.string.set_time);
        // The tag must match the one looked up in onResume so the listener can be reattached.
        tpd.show(getFragmentManager(), "Timepickerdialog");

    }

    private void setDatePicker() {
        Calendar now = Calendar.getInstance();
        DatePickerDialog dpd = DatePickerDialog.newInstance(
                TimeActivity.this,
                now.get(Calendar.YEAR),
                now.get(Calendar.MONTH),
                now.get(Calendar.DAY_OF_MONTH)
        );
        // Days before today cannot be picked.
        dpd.setMinDate(now);
        dpd.setThemeDark(true);
        if (fromTooDate)
            dpd.setTitle(getString(R.string.date_from));
        else
            dpd.setTitle(getString(R.string.date_to));
        dpd.setOkText(R.string.set_date);
        dpd.show(getFragmentManager(), "Datepickerdialog");

    }


    @Override
    protected void onResume() {
        super.onResume();
        try {
            // Picker dialogs are fragments and can outlive a recreated activity. Finding them by
            // their show tags and resetting the listener makes their results reach this instance.
            // Any error here is ignored.
            TimePickerDialog tpd = (TimePickerDialog) getFragmentManager().findFragmentByTag("Timepickerdialog");
            DatePickerDialog dpd = (DatePickerDialog) getFragmentManager().findFragmentByTag("Datepickerdialog");
            if (tpd != null)
                tpd.setOnTimeSetListener(this);
            if (dpd != null)
                dpd.setOnDateSetListener(this);
        } catch (Exception e) {
            // do nothing;
        }
    }

    @Override
    public void onTimeSet(RadialPickerLayout view, int hourOfDay, int minute, int second) {
        String paddedMinute;
        // Converts the 24-hour value to 12-hour text. Hour 13 and minute 5 give "1:05 PM", hour 0
        // and minute 30 give "12:30 AM", and hour 12 stays "12" with PM.
        if (fromTooTime) {
            // Minutes below 10 get a leading zero; hours are not padded.
            paddedMinute = (minute < 10 ? "0" : "") + minute;
            if (hourOfDay >= 12) {
                timeFromString = "" + (hourOfDay == 12 ? 12 : hourOfDay - 12) + ":" + paddedMinute + " PM";
                prefEditor = sharedPreferences.edit();
                prefEditor.putString("TIME_FROM", timeFromString);
                // commit writes synchronously, so the value is already in preferences when the
                // save check below reads it back.
                prefEditor.commit();
            } else {
                timeFromString = "" + (hourOfDay == 0 ? 12 : hourOfDay) + ":" + paddedMinute + " AM";
                prefEditor = sharedPreferences.edit();
                prefEditor.putString("TIME_FROM", timeFromString);
                prefEditor.commit();
            }
            timeFromSet = true;
            fromTime.setSingleLine(false);
            // Html.fromHtml renders the label and the chosen value on two lines, with the value in
            // the main_light_dark colour.
            fromTime.setText(Html.fromHtml("Time From" + "<br>" + "<font color='" + getResources().getColor(R.color.main_light_dark) + "'>" + timeFromString + "</font>"));
            // All four pickers must have returned during this instance. The row is then built from
            // the four preference values, and the flags are cleared before the restart reloads the
            // list.
            if (timeFromSet && timeToSet && dateFromSet && dateToSet) {
                dbHandler.addTimeDate(new DateTimeModel(sharedPreferences.getString("TIME_FROM", ""), sharedPreferences.getString("TIME_TO", ""), sharedPreferences.getString("DATE_FROM", ""), sharedPreferences.getString("DATE_TO", "")));
                dateTimeListAdapter.notifyDataSetChanged();
                timeFromSet = false;
                timeToSet = false;
                dateFromSet = false;
                dateToSet = false;
                finish();
                startActivity(getIntent());
            }
        }
        // Same formatting as above, but stored under TIME_TO and shown in the To field.
        if (!fromTooTime) {
            paddedMinute = (minute < 10 ? "0" : "") + minute;
            if (hourOfDay >= 12) {
                timeToString = "" + (hourOfDay == 12 ? 12 : hourOfDay - 12) + ":" + paddedMinute + " PM";
                prefEditor = sharedPreferences.edit();
                prefEditor.putString("TIME_TO", timeToString);
                prefEditor.commit();
            } else {
                timeToString = "" + (hourOfDay == 0 ? 12 : hourOfDay) + ":" + paddedMinute + " AM";
                prefEditor = sharedPreferences.edit();
                prefEditor.putString("TIME_TO", timeToString);
                prefEditor.commit();
            }
            timeToSet = true;
            tooTime.setSingleLine(false);
            tooTime.setText(Html.fromHtml("Time TO" + "<br>" + "<font color='" + getResources().getColor(R.color.main_light_dark) + "'>" + timeToString + "</font>"));
            if (timeFromSet && timeToSet && dateFromSet && dateToSet) {
                dbHandler.addTimeDate(new DateTimeModel(sharedPreferences.getString("TIME_FROM", ""), sharedPreferences.getString("TIME_TO", ""), sharedPreferences.getString("DATE_FROM", ""), sharedPreferences.getString("DATE_TO", "")));
                dateTimeListAdapter.notifyDataSetChanged();

                timeFromSet = false;
                timeToSet = false;
                dateFromSet = false;
                dateToSet = false;

                finish();
                startActivity(getIntent());

            }
        }
    }

    @Override
    public void onDateSet(DatePickerDialog view, int year, int monthOfYear, int dayOfMonth) {

        // The picker gives a zero-based month, so month 0 becomes 1. Neither month nor day is
        // zero-padded, so month index 2 and day 7 produce the text year-3-7.
        monthOfYear = monthOfYear + 1;
        if (fromTooDate) {
            dateFromString = "" + year + "-" + monthOfYear + "-" + dayOfMonth;
            prefEditor = sharedPreferences.edit();
            prefEditor.putString("DATE_FROM", dateFromString);
            prefEditor.commit();
            dateFromSet = true;
            dateFrom.setSingleLine(false);
            dateFrom.setText(Html.fromHtml("Date From" + "<br>" + "<font color='" + getResources().getColor(R.color.main_light_dark) + "'>" + dateFromString + "</font>"));
            // Same completion check as in onTimeSet, so whichever of the four pickers returns last
            // triggers the save.
            if (timeFromSet && timeToSet && dateFromSet && dateToSet) {
                dbHandler.addTimeDate(new DateTimeModel(sharedPreferences.getString("TIME_FROM", ""), sharedPreferences.getString("TIME_TO", ""), sharedPreferences.getString("DATE_FROM", ""), sharedPreferences.getString("DATE_TO", "")));
                dateTimeListAdapter.notifyDataSetChanged();

                timeFromSet = false;
                timeToSet = false;
                dateFromSet = false;
                dateToSet = false;

                finish();
                startActivity(getIntent());
            }
        }
        // Same handling for the To date, stored under DATE_TO.
        if (!fromTooDate) {
            dateToString = "" + year + "-" + (monthOfYear) + "-" + dayOfMonth;
            prefEditor = sharedPreferences.edit();
            prefEditor.putString("DATE_TO", dateToString);
            prefEditor.commit();
            dateToSet = true;
            dateTo.setSingleLine(false);
            dateTo.setText(Html.fromHtml("Date TO" + "<br>" + "<font color='" + getResources().getColor(R.color.main_light_dark) + "'>" + dateToString + "</font>"));
            if (timeFromSet && timeToSet && dateFromSet && dateToSet) {
                dbHandler.addTimeDate(new DateTimeModel(sharedPreferences.getString("TIME_FROM", ""), sharedPreferences.getString("TIME_TO", ""), sharedPreferences.getString("DATE_FROM", ""), sharedPreferences.getString("DATE_TO", "")));
                dateTimeListAdapter.notifyDataSetChanged();

                timeFromSet = false;
                timeToSet = false;
                dateFromSet = false;
                dateToSet = false;

                finish();
                startActivity(getIntent());

            }
        }
    }

    // First press hides the toolbar, second press leaves
    @Override
    public void onBackPressed() {
        // The counter only returns to 0 when the toolbar button is tapped. After one hiding press,
        // the next back press leaves however much later it comes.
        backPressed += 1;
        if (backPressed < 2) {
            layoutFab.hide();
            Toast.makeText(TimeActivity.this, R.string.press_again_back, Toast.LENGTH_SHORT).show();
        } else {
            super.onBackPressed();
        }
    }

    private void webviewDialoug() {

        mWebview = new WebView(this);
        mWebview.clearCache(true);
        mWebview.getSettings().setJavaScriptEnabled(true);

        final Activity activity = this;

        mWebview.setWebViewClient(new WebViewClient() {
            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                Toast.makeText(activity, description, Toast.LENGTH_SHORT).show();
            }
        });
        mWebview.loadUrl("http://app.example/privacy_policy.html");

        final AlertDialog dialog = new AlertDialog.Builder(this).create();
        dialog.setCancelable(true);
        dialog.setView(mWebview);
        dialog.setButton(AlertDialog.BUTTON_POSITIVE, "Close", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                dialog.dismiss();
            }
        });
        dialog.show();


    }
}
