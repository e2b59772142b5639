/*
 * Runs the main scanning screen, where a text field fed by a barcode scanner is watched and each
 * non-empty entry is handled in one of two ways. Codes starting with "FL" select a feedlane: a
 * number below 5 updates SplashScreenActivity.feedlane, the on-screen label and feedlane.txt. Any
 * other code is stored in barcodeRead and looked up by DecodeData, which requests
 * getHHTResponse.php with the barcode and feedlane and shows the reply colour-coded.
 * scanInProgress is raised while a lookup is pending, so further scans are rejected with a toast
 * until onPostExecute clears it.
 */
package com.rendatra.sortit.primarySortit;

import android.app.ActivityManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;

public class ScanActivity extends AppCompatActivity {

    /* Barcode data */
    String responseFromServer = "", barcodeRead = "";
    EditText ScannedBarcode;
    /**
     * 0 means idle. DecodeData.onPreExecute sets it to 3, every branch of onPostExecute resets it
     * to 0, and the watcher accepts a scan only at 0.
     */
    int scanInProgress = 0;

    TextView textViewZone, textViewPostBarcodeScan;
    TextView textViewBarcodeScanned, textViewResponseFromServer;
    Button buttonScanBarcode;
    boolean isScanReady = true, checkFeedlaneStatus = true;
    ProgressBar progressBar;
    ImageButton settings, refresh;
    /**
     * Holds the last "Server not Connected" result from DecodeData.
     */
    String ServerConnectionString = "";

    private Button yes = null;
    private Button no = null;
    private EditText password = null;

    private Toast toastOnButtonPress;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_scan);
        // Stays null until the first lookup finishes; barcodeRead starts with a placeholder
        // instead of an empty string.
        responseFromServer = null;
        barcodeRead = "DEFAULT_NOBARCODEREAD";
        toastOnButtonPress = Toast.makeText(getApplicationContext(), "", Toast.LENGTH_SHORT);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);

        textViewZone = findViewById(R.id.textview_Feedlane);
        textViewBarcodeScanned = findViewById(R.id.textViewBarcodeScanned);
        textViewPostBarcodeScan = findViewById(R.id.textViewPostScan);
        textViewResponseFromServer = findViewById(R.id.textViewResponse);
        ScannedBarcode = findViewById(R.id.editTextBarcodeScan);
        progressBar = findViewById(R.id.progressBar);
        progressBar.setVisibility(View.INVISIBLE);

        // Registers the watcher; from here on every edit to the field runs the scan handling.
        getBarcode();

        // Uses the feedlane loaded by SplashScreenActivity, e.g. "1" gives "FL1".
        textViewZone.setText("FL"+SplashScreenActivity.feedlane); // always set fl value
        textViewPostBarcodeScan.setText(""); // always clear the barcode as soon as activity launches

    }

    public void onResume(){
        super.onResume();
    }

    protected void onPause() {
        super.onPause();

        // keep the app in front (kiosk mode)
        ActivityManager am = (ActivityManager) getApplicationContext().getSystemService(getApplicationContext().ACTIVITY_SERVICE);
        am.moveTaskToFront(getTaskId(), 0);

    }


    public void getBarcode() {
        ScannedBarcode.addTextChangedListener(new TextWatcher() {

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                Log.d("Barcode",ScannedBarcode.getText().toString());

                // Clearing the field after each scan fires this watcher again with empty text;
                // this check turns that second call into a no-op.
                if(!ScannedBarcode.getText().toString().equals("")){

                    if(scanInProgress == 0){
                        // a scanned "FL<n>" code selects the feedlane
                        if(ScannedBarcode.getText().toString().startsWith("FL")) {
                            try {
                                // Removes every "FL" occurrence, e.g. "FL3" gives "3". "FLX" makes
                                // parseInt throw, which lands in the catch below. The check is
                                // only an upper bound, so values such as 0 also pass.
                                String zonenumber = ScannedBarcode.getText().toString().replace("FL", "");
                                if(Integer.parseInt(zonenumber) < 5){
                                    textViewResponseFromServer.setText("Feedlane Updated");
                                    SplashScreenActivity.feedlane = zonenumber;
                                    textViewResponseFromServer.setBackgroundColor(ContextCompat.getColor(getBaseContext(), R.color.colorGreenText));
                                    // The label is built as "FL0" plus the number, e.g. feedlane
                                    // "3" shows "FL03".
                                    textViewZone.setText("FL0"+SplashScreenActivity.feedlane);
                                    // Persists the choice so the next launch's
                                    // SplashScreenActivity.setFeedlane reads it back.
                                    setFeedlane(zonenumber);
                                }
                                else{
                                    textViewResponseFromServer.setText("Feedlane not Updated");
                                    textViewResponseFromServer.setBackgroundColor(ContextCompat.getColor(getBaseContext(), R.color.colorRedText));
                                }
                            } catch(Exception e){
                                textViewResponseFromServer.setText("Feedlane not Updated");
                                textViewResponseFromServer.setBackgroundColor(ContextCompat.getColor(getBaseContext(), R.color.colorRedText));
                            }
                        }
                        else {
                            // Captured before the field is cleared, because DecodeData reads this
                            // field rather than a task parameter.
                            barcodeRead = ScannedBarcode.getText().toString();
                            textViewBarcodeScanned.setText(barcodeRead);
                            progressBar.setVisibility(View.VISIBLE);

                            DecodeData con = new DecodeData();
                            // Runs without parameters; doInBackground ignores params and uses
                            // barcodeRead and the static feedlane.
                            con.execute();
                        }
                        // Emptying the field re-triggers afterTextChanged, which the empty-text
                        // check above absorbs.
                        ScannedBarcode.setText("");
                    }
                    else{
                        // The rejected scan is not queued; it is dropped when the field is
                        // cleared.
                        Toast.makeText(getApplicationContext(), "Waiting for Server Response", Toast.LENGTH_SHORT).show();
                        ScannedBarcode.setText("");
                    }
                }

            }
        });
    }

    /**
     * Overwrites feedlane.txt under filePath with the given string as its whole content. On
     * FileNotFoundException, for example when the directory is missing, it creates the directory
     * and retries once. Any other IOException sets the shared feedlane to "ERR". Being static, it
     * touches only SplashScreenActivity's static state.
     */
    public static void setFeedlane(String feedlane){
        try
        {

            File myExternalFile = new File(SplashScreenActivity.filePath,"/feedlane.txt");
            FileOutputStream fos = new FileOutputStream(myExternalFile);
            fos.write(feedlane.getBytes());
            fos.close();
        }
        catch (FileNotFoundException e) {
            try {
                SplashScreenActivity.createDirectory(SplashScreenActivity.filePath);
                File myExternalFile = new File(SplashScreenActivity.filePath, "/feedlane.txt");
                FileOutputStream fos = new FileOutputStream(myExternalFile);
                fos.write(feedlane.getBytes());
                fos.close();
            } catch (IOException ioe) {
                ioe.printStackTrace();
            }
        }
        catch (IOException e) {
            SplashScreenActivity.feedlane = "ERR";
        }
    }

    public void onBackPressed() {
        finish();
        super.onBackPressed();
    }

    private class DecodeData extends AsyncTask<String, Void, String> {

        @Override
        protected String doInBackground(String... params) {
            responseFromServer = "Server not Connected";
            try {
                Log.d("SortIT","doInBackground started");
                // serverURL must end with "/" for this concatenation. Only the barcode is
                // URL-encoded, so barcode "AB 12" with feedlane "2" yields
                // "...getHHTResponse.php?awb=AB+12;2".
                URL myUrl = new URL(SplashScreenActivity.serverURL+"getHHTResponse.php?awb="+URLEncoder.encode(barcodeRead, "UTF-8")+";"+SplashScreenActivity.feedlane);
                Log.d("SortIT",myUrl.toString());
                URLConnection connection = myUrl.openConnection();
                Log.d("SortIT","1");
                connection.setConnectTimeout(5000);
                Log.d("SortIT","1");
                connection.connect();
                InputStreamReader isReader = new InputStreamReader(connection.getInputStream());
                //Creating a BufferedReader object
                BufferedReader reader = new BufferedReader(isReader);
                StringBuilder sb = new StringBuilder();
                String str;
                try {
                    // Lines are appended without separators, so a reply of "A" and "B" on two
                    // lines becomes "AB".
                    while((str = reader.readLine())!= null){
                        sb.append(str);
                    }
                } finally {
                    // Closing in finally releases the stream even when reading throws; the
                    // exception still reaches the outer catch.
                    reader.close();
                    isReader.close();
                }

                responseFromServer = sb.toString();
                Log.d("SortIT","Try Executed");

            } catch (Exception e) {
                // Any failure ends here, including a malformed URL, a timeout, or an HTTP error
                // status that makes getInputStream throw.
                responseFromServer = "Server not Connected";
                e.printStackTrace();
            }
            Log.d("SortIT",responseFromServer);
            Log.d("SortIT","doInBackground done");
            return responseFromServer;
        }

        @Override
        protected void onPostExecute(String result) {
            Log.d("SortIT","onPostExecute");
            progressBar.setVisibility(View.INVISIBLE);
            // Moves the looked-up barcode to the post-scan label and restores the scan prompt.
            textViewPostBarcodeScan.setText(barcodeRead);
            textViewBarcodeScanned.setText("Scan Barcode");
            // Server-side errors may arrive as either "Server Error" or "ServerError"; both are
            // shown as "No response".
            if (result.startsWith("Server Error") || result.startsWith("ServerError"))
            {
                scanInProgress = 0;
                textViewResponseFromServer.setText("No response");
                textViewResponseFromServer.setBackgroundColor(ContextCompat.getColor(getBaseContext(), R.color.colorRedText));
            }
            else if (result.startsWith("Server not Connected")) {
                ServerConnectionString = result;
                scanInProgress = 0;
                textViewResponseFromServer.setText(result);
                textViewResponseFromServer.setBackgroundColor(ContextCompat.getColor(getBaseContext(), R.color.colorRedText));
            }
            else {
                scanInProgress = 0;
                // Only the exact replies "LGM" and "DNF" are shown on red; any other reply,
                // including an empty one, is shown on green.
                if (result.equals("LGM") || result.equals("DNF")) {
                    textViewResponseFromServer.setText(result);
                    textViewResponseFromServer.setBackgroundColor(ContextCompat.getColor(getBaseContext(), R.color.colorRedText));
                } else {
                    // set background color and text
                    textViewResponseFromServer.setText(result);
                    textViewResponseFromServer.setBackgroundColor(ContextCompat.getColor(getBaseContext(), R.color.colorGreenText));
                }
            }
        }

        @Override
        protected void onPreExecute() {
            // Set on the UI thread before the background work starts, so a scan arriving during
            // the lookup is rejected.
            scanInProgress = 3;
            textViewResponseFromServer.setText("Waiting for Server");
            textViewResponseFromServer.setBackgroundColor(ContextCompat.getColor(getBaseContext(), R.color.colorGreenText));
        }

    }
}
