package com.jalvenex.gamelibrary;

import android.support.v4.app.FragmentActivity;

/**
 * The QR scanner screen; GameMapActivity only keeps a reference of this type, and no scanner is
 * part of the library yet.
 */
public class QrFragmentActivity extends FragmentActivity
{
}
