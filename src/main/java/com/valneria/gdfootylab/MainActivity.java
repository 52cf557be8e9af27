package com.valneria.gdfootylab;

import androidx.appcompat.app.AppCompatActivity;

// The screen that the splash hands off to.
public class MainActivity extends AppCompatActivity {
}
