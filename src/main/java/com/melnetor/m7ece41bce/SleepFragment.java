/*
 * Lets the user choose hours and minutes for a sleep timer, hands the total to ConfigSingleton's
 * timer and shows a local countdown while it runs. When the view is built, a timer already held by
 * ConfigSingleton puts the screen in countdown mode, seeded from its remaining time; otherwise the
 * pickers are shown. One button switches between the two modes, and showPickers and hidePickers
 * set its "Start"/"Stop" label.
 */
package com.melnetor.m7ece41bce;

import android.content.DialogInterface;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.NumberPicker;
import android.widget.TextView;

import java.util.concurrent.TimeUnit;

public class SleepFragment extends Fragment{
    View v;
    NumberPicker hours;
    NumberPicker minutes;
    TextView hourText;
    TextView minuteText;
    TextView sleepTimer;
    Button timerBtn;
    ConfigSingleton config;
    /**
     * This countdown only updates the display and belongs to the current view. The timer that
     * matters is kept by ConfigSingleton, so the display one is cancelled and rebuilt with each
     * view.
     */
    CountDownTimer countDownTimer;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        v = inflater.inflate(R.layout.sleep, container, false);

        hours = v.findViewById(R.id.hourPicker);
        minutes = v.findViewById(R.id.minutePicker);
        hourText = v.findViewById(R.id.hourText);
        minuteText = v.findViewById(R.id.minuteText);

        // The ranges allow 0:00 up to 23:59. Wrapping is off, so scrolling stops at each end
        // instead of jumping from 23 to 0.
        hours.setMinValue(0);
        hours.setMaxValue(23);
        hours.setWrapSelectorWheel(false);


        minutes.setMinValue(0);
        minutes.setMaxValue(59);
        minutes.setWrapSelectorWheel(false);

        sleepTimer = v.findViewById(R.id.sleepTimerView);
        timerBtn = v.findViewById(R.id.sleepTimerBtn);
        config = ConfigSingleton.getInstance();

        if(config.getCountDownTimer() != null){
            hidePickers();
            startTimer(config.getCountDownRemains());
        }else{
            showPickers();
        }

        timerBtn.setOnClickListener(new View.OnClickListener(){
           @Override
           public void onClick(View v) {
               if(timerBtn.getText() == "Stop"){
                   showPickers();

                   config.cancelCountDownTimer();
                   countDownTimer.cancel();
               }else{
                   hidePickers();
                   showMsg();

                   // The total is in milliseconds; for example, 1 h 30 min gives 3,600,000 +
                   // 1,800,000 = 5,400,000. The stored timer and the display get the same value.
                   // With 0 h 0 min, CountDownTimer finishes at once and onFinish brings the
                   // pickers back.
                   config.setCountDownTimer(TimeUnit.HOURS.toMillis(hours.getValue()) + TimeUnit.MINUTES.toMillis(minutes.getValue()), getContext());

                   startTimer(TimeUnit.HOURS.toMillis(hours.getValue()) + TimeUnit.MINUTES.toMillis(minutes.getValue()));
               }
           }
        });

        return v;
    }

    @Override
    public void onDestroyView() {
        // A new view starts its own countdown from what the timer in ConfigSingleton has left.
        if (countDownTimer != null) {
            countDownTimer.cancel();
        }
        super.onDestroyView();
    }

    private void startTimer(long time){
        countDownTimer = new CountDownTimer(time, 1000){
            public void onTick(long millis){
                // Each field is found by subtracting the larger units. For example, 5,399,000 ms
                // gives 1 h, 89 − 60 = 29 min and 5399 − 89 × 60 = 59 s, shown as "01:29:59".
                String hms = String.format("%02d:%02d:%02d", TimeUnit.MILLISECONDS.toHours(millis), TimeUnit.MILLISECONDS.toMinutes(millis) - TimeUnit.HOURS.toMinutes(TimeUnit.MILLISECONDS.toHours(millis)), TimeUnit.MILLISECONDS.toSeconds(millis) - TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes(millis)));

                sleepTimer.setText(hms);
            }

            public void onFinish(){
                // The field is cleared when the countdown ends, so onDestroyView has nothing to
                // cancel, and the screen returns to picker mode.
                countDownTimer = null;
                showPickers();
            }

        }.start();
    }

    private void hidePickers(){
        timerBtn.setText("Stop");

        hours.setVisibility(View.INVISIBLE);
        minutes.setVisibility(View.INVISIBLE);
        sleepTimer.setVisibility(View.VISIBLE);
        hourText.setVisibility(View.INVISIBLE);
        minuteText.setVisibility(View.INVISIBLE);
    }

    private void showPickers(){
        timerBtn.setText("Start");

        hours.setVisibility(View.VISIBLE);
        minutes.setVisibility(View.VISIBLE);
        sleepTimer.setVisibility(View.INVISIBLE);
        hourText.setVisibility(View.VISIBLE);
        minuteText.setVisibility(View.VISIBLE);
    }

    public void showMsg() {
        AlertDialog.Builder dlgAlert  = new AlertDialog.Builder(getContext());
        dlgAlert.setTitle("Sleep Timer Set");
        dlgAlert.setMessage("Your sleep timer has been set.");
        dlgAlert.setPositiveButton("OK",
                new DialogInterface.OnClickListener() {
                    // The OK button only closes the dialog.
                    public void onClick(DialogInterface dialog, int whichButton){}
                });

        dlgAlert.create().show();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }
}
