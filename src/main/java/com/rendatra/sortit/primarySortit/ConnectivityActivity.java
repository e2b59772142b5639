/*
 * Shows a failed-connection screen that lets the operator retry reaching the configured server by
 * tapping the connection image. Each tap starts a background task that opens a connection to
 * SplashScreenActivity.serverURL with a 3-second connect timeout. On success it opens
 * ScanActivity; otherwise it shows the failure text in red with a cross icon. Back presses are
 * ignored, and pausing pushes the task back to the front.
 */
package com.rendatra.sortit.primarySortit;

import android.app.ActivityManager;
import android.content.Intent;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import java.net.URL;
import java.net.URLConnection;

public class ConnectivityActivity extends AppCompatActivity {
    /**
     * Written by the background task with the latest check outcome, either "Server is Connected"
     * or "Server not Connected".
     */
    private String res;
    Button buttonOperatorLogin;
    TextView textViewServerStatus;
    ImageView imageViewServerConnection;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_connectivity);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);

        textViewServerStatus = findViewById(R.id.textViewServerStatus);
        imageViewServerConnection = findViewById(R.id.imageViewServerConnection);


        imageViewServerConnection.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // A fresh task is built on every tap because an AsyncTask instance can be executed
                // only once.
                Serverconn checkConnection = new Serverconn();
                checkConnection.execute();
            }
        });
    }

    public void onResume(){
        super.onResume();
    }

    @Override
    public void onBackPressed() {
        // Returning without calling super swallows the back press, so the activity stays open.
        return;
    }

    protected void onPause() {
        super.onPause();

        // keep the app in front (kiosk mode)
        ActivityManager am = (ActivityManager) getApplicationContext().getSystemService(getApplicationContext().ACTIVITY_SERVICE);
        // Runs after super.onPause, so each time the screen loses focus its task is reordered to
        // the front again.
        am.moveTaskToFront(getTaskId(), 0);

    }


    private class Serverconn extends AsyncTask<String, Void, String> {



        @Override
        protected String doInBackground(String... params) {
            // Preset to the failure text so that every exception path returns it.
            res = "Server not Connected";
            try {
                Log.d("SortIT", "doInBackground started");
                URL myUrl = new URL(SplashScreenActivity.serverURL);
                Log.d("SortIT", myUrl.toString());
                URLConnection connection = myUrl.openConnection();
                Log.d("SortIT", "1");
                connection.setConnectTimeout(3000);
                Log.d("SortIT", "1");
                // Success means only that connect() returned without throwing. No response is
                // read, so the server's HTTP status is never examined.
                connection.connect();
                res = "Server is Connected";
                Log.d("SortIT", "Try Executed");
                        /* Server connected */
            } catch (Exception e) {
                res = "Server not Connected";
                e.printStackTrace();
            }
            Log.d("SortIT", res);
            Log.d("SortIT", "doInBackground done");
            return res;
        }

        @Override
        protected void onPostExecute(String result) {
            Log.d("SortIT", "onPostExecute");
            // Only the exact success string from doInBackground opens the scan screen; every other
            // result goes to the else branch.
            if(result.equalsIgnoreCase("Server is Connected"))
            {
                Intent intent = new Intent(ConnectivityActivity.this,ScanActivity.class);
                startActivity(intent);
            }
            else
            {
                textViewServerStatus.setText(result);
                textViewServerStatus.setTextColor(Color.RED);
                imageViewServerConnection.setImageResource(R.drawable.cross);
            }
        }


        @Override
        protected void onPreExecute() {
            Toast.makeText(getApplicationContext(),"Checking server connection:"+SplashScreenActivity.serverURL,Toast.LENGTH_SHORT).show();
        }
    }
}
