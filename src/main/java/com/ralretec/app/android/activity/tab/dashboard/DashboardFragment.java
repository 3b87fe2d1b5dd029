/*
 * Shows live ride figures and the weather at the current position on a dashboard tab. Ride figures
 * arrive through a broadcast receiver that reads a Cycling extra and writes speed, average speed,
 * scaled distance and elapsed time into the bound text views on the UI thread. Weather comes from
 * initLocation, which takes the last known location from the first enabled provider that has one,
 * asks the weather service over the shared HTTP client, and posts the resulting Weather back to
 * the UI thread. onResume reads the "screen.lock" preference on every resume to set or clear
 * keep-screen-on, and the options menu opens the dashboard settings screen.
 */
package com.ralretec.app.android.activity.tab.dashboard;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.ActivityOptions;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import com.ralretec.app.android.CommonConst;
import com.ralretec.app.android.R;
import com.ralretec.app.android.activity.common.CommonFragment;
import com.ralretec.app.android.domain.Cycling;
import com.ralretec.app.android.domain.Weather;
import com.ralretec.app.android.handler.SharedPreferenceHelper;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Request;
import okhttp3.Response;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.EFragment;
import org.androidannotations.annotations.Receiver;
import org.androidannotations.annotations.UiThread;
import org.androidannotations.annotations.ViewById;

/*
* 주행 속도, 평균 속도, 거리, 시간과 현재 위치의 날씨를 보여주는 화면
*/
@EFragment(R.layout.fragment_tab_dashboard)
public class DashboardFragment
        extends CommonFragment {

    /**
     * Bound by id once the layout exists and null before that, which is why both asynchronous
     * paths check a view for null before writing.
     */
    @ViewById
    TextView                                 speedTextView;
    @ViewById
    TextView                                 aveSpeedTextView;
    @ViewById
    TextView                                 distanceTextView;
    @ViewById
    TextView                                 timeTextView;
    @ViewById
    TextView                                 weatherNameTextView;
    @ViewById
    TextView                                 weatherRainTextView;
    @ViewById
    TextView                                 weatherTempTextView;
    @ViewById
    ImageView                                weatherIconImageView;

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {

        // Clearing first drops items already inflated by the host activity or another fragment, so
        // this tab shows only its own menu.
        menu.clear();
        inflater.inflate(R.menu.tab_dashboard, menu);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        switch (item.getItemId()) {
            case R.id.action_dashboard:
                // Opens the settings screen with a scene transition; returning true marks the item
                // handled so it never reaches super.
                Intent intent = new Intent(getActivity(), DashboardConfigActivity_.class);
                ActivityOptions options = ActivityOptions.makeSceneTransitionAnimation(getActivity());
                ActivityCompat.startActivity(getActivity(), intent, options.toBundle());

                return true;
            default:
                break;
        }

        // Any other item goes to the default handling.
        return super.onOptionsItemSelected(item);
    }

    @AfterViews
    @Override
    protected void init() {

        super.init();

        // Without this flag onCreateOptionsMenu is never called for this fragment and the settings
        // item never appears.
        setHasOptionsMenu(true);
    }

    // screen-off mode (dashboard settings): the main screen keeps the phone's screen on while riding
    @Override
    public void onResume() {

        super.onResume();

        // Read on every resume, so a change made in the settings screen applies as soon as the
        // user returns; the flag is set on the host activity's window, not the fragment, so it
        // stays in force until a later resume clears it.
        if (SharedPreferenceHelper.getBoolValue(getContext(), "screen.lock")) {
            getActivity().getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        } else {
            getActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }
    }

    // 현재 위치의 날씨 조회
    @SuppressLint("MissingPermission")
    void initLocation() {

        // Without fine location permission the weather is simply not loaded; no permission request
        // is made here.
        if (ContextCompat.checkSelfPermission(getContext(), Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            return;
        }

        LocationManager locationManager = (LocationManager) getContext().getSystemService(Context.LOCATION_SERVICE);

        Location location = null;
        // Providers are tried in the order getProviders returns them, and the first cached fix
        // that is not null wins; no fresh fix is requested, so with no cached location no weather
        // is shown.
        for (String provider : locationManager.getProviders(true)) {
            location = locationManager.getLastKnownLocation(provider);
            if (location != null) {
                break;
            }
        }

        if (location == null) {
            return;
        }

        // %s formats each double through its string form, e.g. latitude 37.5 and longitude 127.0
        // give lat=37.5&lon=127.0.
        String apiUrl = "https://api.vendor.example" + String.format("/weather?lat=%s&lon=%s", location.getLatitude(), location.getLongitude());
        Request request = new Request.Builder().get().url(apiUrl).build();

        // enqueue runs both callbacks on an OkHttp background thread, so views may only be touched
        // through runOnUiThread.
        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                alertMessage(e.getMessage());
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                // A non-success status, or a fragment no longer attached to an activity, ends the
                // callback without touching anything.
                if (!response.isSuccessful() || getActivity() == null) {
                    return;
                }

                // The body is read into a string on the background thread and handed to the
                // Weather constructor; the final local lets the UI runnable use it.
                final Weather weather = new Weather(response.body().string());
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // If the views are not bound by the time the runnable runs, the result is
                        // dropped.
                        if (weatherNameTextView == null) {
                            return;
                        }

                        weatherNameTextView.setText(weather.getName());
                        // %.0f rounds to a whole percent, e.g. 75.4 shows "75%" and 75.5 shows
                        // "76%".
                        weatherRainTextView.setText(String.format("%.0f%%", weather.getClouds()));
                        // One decimal place in the default locale, e.g. 21.37 shows "21.4°C".
                        weatherTempTextView.setText(String.format("%.1f°C", weather.getTemp()));
                        weatherIconImageView.setImageResource(weatherIcon(weather.getIcon()));
                    }
                });
            }
        });
    }

    // "10d" 같은 아이콘 코드 -> 이미지
    int weatherIcon(String icon) {

        // Only the first two characters pick the image, so "10d" and "10n" both map to rain; the
        // code must have at least two characters or substring throws, a null code throws
        // NullPointerException, and any prefix not listed falls to the clouds image.
        switch (icon.substring(0, 2)) {
            case "01":
                return R.drawable.ico_weather_clear;
            case "09":
            case "10":
            case "11":
                return R.drawable.ico_weather_rain;
            case "13":
                return R.drawable.ico_weather_snow;
            default:
                return R.drawable.ico_weather_clouds;
        }
    }

    // receive trip (cycling) information
    @UiThread
    @Receiver(actions = CommonConst.TRIP_DRIVING_BROAD_CAST)
    void initReceiver(@Receiver.Extra("cycling") Cycling cycling) {

        // Runs on the UI thread; broadcasts without a cycling extra, or arriving while the views
        // are unbound, are ignored.
        if (cycling == null || speedTextView == null) {
            return;
        }

        // Whole part, a dot, then the decimal part exactly as given with no padding, e.g. 23 and 4
        // show "23.4"; average speed uses the same pattern.
        speedTextView.setText(String.format("%d.%d", cycling.getSpeed(), cycling.getDecimalSpeed()));
        aveSpeedTextView.setText(String.format("%d.%d", cycling.getAveSpeed(), cycling.getAveDecimalSpeed()));
        // Divided by 1000.0 and shown with two decimals, e.g. 12340 shows "12.34".
        distanceTextView.setText(String.format("%.2f", cycling.getDistance() / 1000.0));
        // Each part is zero-padded to two digits, e.g. 1, 5 and 9 show "01:05:09"; an hour of 100
        // or more simply prints wider.
        timeTextView.setText(String.format("%02d:%02d:%02d", cycling.getHour(), cycling.getMin(), cycling.getSec()));
    }
}
