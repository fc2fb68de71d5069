/*
 * Runs logcat in dump mode filtered to one tag, reads its output line by line into a list and
 * shows that list in a ListView through a simple ArrayAdapter.
 */
package com.garbenia.metalk;

import android.os.Bundle;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import androidx.appcompat.app.AppCompatActivity;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

/**
 * Shows the first 101 lines of the logcat dump for the my_send tag in a list.
 */
public class ReadLog extends AppCompatActivity {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.readlog);

        ListView lv = findViewById(R.id.listView2);

        try {
            // -d prints the current log buffer and exits, and -s silences every tag not named, so
            // readLine reaches the end once the dump is done.
            Process process = Runtime.getRuntime().exec("logcat -d -s my_send");
            BufferedReader bufferedReader = new BufferedReader(
                    new InputStreamReader(process.getInputStream()));

            int i=0;
            String line = "";
            List<String> log = new ArrayList<>();
            try {
                while ((line = bufferedReader.readLine()) != null) {
                    if (i++ > 100) break;
                    log.add(line);
                }
            } finally {
                // The process and reader are released even if reading fails; an IOException then
                // lands in the empty catch below and the list never gets an adapter.
                process.destroy();
                bufferedReader.close();
            }
            lv.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, log));

        } catch (IOException e) {
        }
    }
}
