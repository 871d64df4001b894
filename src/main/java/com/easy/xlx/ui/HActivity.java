/*
 * An empty AppCompatActivity subclass that adds no behaviour of its own.
 */
package com.easy.xlx.ui;

import android.support.v7.app.AppCompatActivity;

public class HActivity extends AppCompatActivity {
}
