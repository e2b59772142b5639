/*
 * Runs the launch screen, which loads the shared configuration and picks the first working screen.
 * onCreate creates the storage directory and reads the server URL and feedlane from text files
 * there, writing defaults when a file is missing. It then starts Serverconn, which tries to
 * connect to serverURL. 2.5 seconds after the result, it opens ScanActivity if the connection
 * succeeded or ConnectivityActivity otherwise, and finishes itself. The public static feedlane,
 * serverURL and filePath fields are read and written by the other screens.
 */
package com.rendatra.sortit.primarySortit;

import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLConnection;

public class SplashScreenActivity extends AppCompatActivity {

    /**
     * Set by Serverconn.doInBackground and read by changeActivity after the delay.
     */
    private String res;
    private ImageView logo;
    /**
     * Assigned in onCreate before the task runs; getAppContext returns null until then.
     */
    private static Context context;

    /**
     * Replaced by the first line of feedlane.txt, or by "ERR" if reading fails.
     */
    public static String feedlane = "1"; // default
    /**
     * Kept when the URL file is missing or empty, and written into a newly created file. It must
     * end with "/" because ScanActivity appends the script name directly.
     */
    public static String serverURL = "http://203.0.113.10:81/BagSorter/"; //get from config
    public static String filePath = Environment.getExternalStorageDirectory()+"/Falcon";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splash_screen);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);

        logo = findViewById(R.id.imageView);
        Animation anim = AnimationUtils.loadAnimation(this, R.anim.animation);
        logo.setAnimation(anim);

        /* Function Calls */
        createDirectory(filePath);
        setServerURL();
        setFeedlane();

        Serverconn conn = new Serverconn();
        context = getApplicationContext();
        conn.execute();

    }

    @Override
    public void onBackPressed() {
        return;
    }

    protected void onPause() {
        super.onPause();

        // keep the app in front (kiosk mode)
        ActivityManager am = (ActivityManager) getApplicationContext().getSystemService(getApplicationContext().ACTIVITY_SERVICE);
        am.moveTaskToFront(getTaskId(), 0);

    }

    /**
     * Decides from the field res, which holds the same string the task returned. Any text
     * containing "not" in any case, such as "Server not Connected", leads to ConnectivityActivity;
     * "Server is Connected" leads to ScanActivity.
     */
    void changeActivity(String status){
        if (res.toLowerCase().contains("not")) {
            Intent intent = new Intent(SplashScreenActivity.this, ConnectivityActivity.class);
            startActivity(intent);
        } else {

            Intent intent = new Intent(SplashScreenActivity.this, ScanActivity.class);
            startActivity(intent);
        }
    }

    public void setServerURL() {
        File url = new File(filePath, "/BagSortITURL.txt");
        try {
            FileInputStream fIn = new FileInputStream(url);
            BufferedReader myReader = new BufferedReader(
                    new InputStreamReader(fIn));
            // Only the first line is used; anything after it in the file is ignored.
            String line = myReader.readLine();
            myReader.close();
            // an empty file keeps the default URL
            if (line != null) {
                serverURL = line;
            }
        } catch (FileNotFoundException e) {
            try {
                Toast.makeText(getApplicationContext(), "FileNotFound: Please provide permission", Toast.LENGTH_LONG).show();

                File myExternalFile = new File(filePath, "/BagSortITURL.txt");
                FileOutputStream fos = new FileOutputStream(myExternalFile);
                fos.write(serverURL.getBytes());
                fos.close();
            } catch (IOException ioe) {
                ioe.printStackTrace();
            }
        } catch (IOException e) {
            // "ERR" makes new URL throw in Serverconn, so startup falls through to
            // ConnectivityActivity.
            serverURL = "ERR";
        }
    }

    public static void createDirectory(String path){
        File dir = new File(path);
        try{
            // mkdir creates only the last path element and returns false when the directory
            // already exists, so "not created" is the usual outcome on later launches.
            if(dir.mkdir()) {
                System.out.println("Directory created");
            } else {
                System.out.println("Directory is not created");
            }

        }catch(Exception ex){
            ex.printStackTrace();
        }
    }

    /**
     * Mirrors setServerURL for feedlane.txt. When the file is missing it writes "1", matching the
     * in-memory default, which is left unchanged.
     */
    public static void setFeedlane(){
        File feedlaneFile = new File(filePath, "/feedlane.txt");
        try
        {
            FileInputStream fIn = new FileInputStream(feedlaneFile);
            BufferedReader myReader = new BufferedReader(
                    new InputStreamReader(fIn));
            String line = myReader.readLine();
            myReader.close();
            // an empty file keeps the default feedlane
            if (line != null) {
                feedlane = line;
            }
        }
        catch (FileNotFoundException e) {
            try {
                File myExternalFile = new File(filePath, "/feedlane.txt");
                FileOutputStream fos = new FileOutputStream(myExternalFile);
                fos.write("1".getBytes());
                fos.close();
            } catch (IOException ioe) {
                ioe.printStackTrace();
            }
        }
        catch (IOException e) {
            // The "ERR" value then appears in the scan screen label and in lookup URLs.
            feedlane = "ERR";
        }
    }

    public static Context getAppContext() {
        return SplashScreenActivity.context;
    }

    private class Serverconn extends AsyncTask<String, Void, String> {



        @Override
        protected String doInBackground(String... params) {
            // Preset to the failure text so that every exception path returns it.
            res = "Server not Connected";
            try {
                Log.d("SortIT", "doInBackground started");
                URL myUrl = new URL(serverURL);
                Log.d("SortIT", "1");
                URLConnection connection = myUrl.openConnection();
                Log.d("SortIT", "1");
                // A connect attempt is limited to 3 seconds; success is only that connect()
                // returns, with no response read.
                connection.setConnectTimeout(3000);
                Log.d("SortIT", "1");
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
            // The Handler is created on the UI thread here, so run executes on the main thread
            // 2500 ms later and keeps the splash visible that long after the check.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    changeActivity(res);
                    // Finishing removes the splash from the back stack once the next screen has
                    // been started.
                    finish();
                }
            }, 2500);
            Log.d("SortIt", "delay done");
        }


        @Override
        protected void onPreExecute() {

        }
    }
}
