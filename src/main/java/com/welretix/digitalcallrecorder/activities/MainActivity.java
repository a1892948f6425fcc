/*
 * Main screen of the recorder: a drawer switches one container between four recording-list
 * fragments and a search fragment, and the toolbar title and checked drawer item follow the
 * choice. onCreate wires the views, the drawer menu, a header switch that stores the recording
 * preference, and a BillingManager whose PurchaseListener handles verified purchases. onResume
 * asks for purchases again once billing has reported OK. The upgradePending flag is set when the
 * pro purchase flow starts and is cleared by showAlert, so the thank-you dialog shows at most once
 * per launched flow. A static initializer loads a native library when the class initializes,
 * before either native method can run.
 */
package com.welretix.digitalcallrecorder.activities;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.design.widget.NavigationView;
import android.support.v4.app.Fragment;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.AppCompatEditText;
import android.support.v7.widget.SwitchCompat;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.widget.CompoundButton;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.Purchase;
import com.welretix.digitalcallrecorder.App;
import com.welretix.digitalcallrecorder.R;
import com.welretix.digitalcallrecorder.Utils.DsUtils;
import com.welretix.digitalcallrecorder.fragments.SwipeRefreshListFragmentFragment;
import com.google.android.gms.ads.AdView;

import java.util.List;

import unnamed.BillingManager;
import unnamed.LanguageUtils;
import unnamed.RecorderPrefs;

public class MainActivity extends AppCompatActivity {

    /**
     * Simple class name, reported as the screen name each time onStart runs.
     */
    private static final String TAG = MainActivity.class.getSimpleName();
    Toolbar toolbar;
    DrawerLayout drawerLayout;
    NavigationView navigationView;
    public AdView adView;
    BillingManager billingManager;
    /**
     * Built once in onCreate with modes 0 to 3 and reused, so switching back to a list puts the
     * same fragment object into the container again.
     */
    Fragment allFragment, lockedFragment, incomingFragment, outgoingFragment;
    PurchaseListener purchaseListener;
    /**
     * True from the moment the pro purchase flow is launched until showAlert has shown its dialog.
     */
    boolean upgradePending;
    /**
     * The pro entry of the drawer's more submenu, looked up in onCreate.
     */
    public MenuItem menuItem2;
    private ActionBarDrawerToggle drawerToggle;

    @Override
    public void onBackPressed() {
        // Back closes an open drawer first; the activity's normal back handling runs only when the
        // drawer is already closed.
        if (drawerLayout.isDrawerOpen(navigationView)) {
            drawerLayout.closeDrawers();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);


        // The locale is applied before setContentView, so any change it makes is in place when the
        // layout and its strings are inflated.
        LanguageUtils.applyLocale();

        if (RecorderPrefs.isOldVersion()) {
            DsUtils.showOldVersionDialog(this);
        }
        setContentView(R.layout.activity_main);
        adView = findViewById(R.id.adView);
        purchaseListener = new PurchaseListener();
        // Purchases that billing later verifies are delivered to
        // purchaseListener.onPurchasesVerified.
        billingManager = new BillingManager(MainActivity.this, purchaseListener);
        toolbar = findViewById(R.id.toolbar);
        navigationView = findViewById(R.id.navigationView);
        drawerLayout = findViewById(R.id.drawer_layout);
        setSupportActionBar(toolbar);
        Menu menu2 = navigationView.getMenu();
        MenuItem menuItem1 = menu2.findItem(R.id.navigation_subheader_more);
        final SubMenu moreMenu = menuItem1.getSubMenu();
        menuItem2 = moreMenu.findItem(R.id.navigation_pro);
        // All is checked at start to match allFragment, which is put into the container near the
        // end of onCreate.
        navigationView.getMenu().findItem(R.id.navigation_all).setChecked(true);
        navigationView.setNavigationItemSelectedListener(
                new NavigationView.OnNavigationItemSelectedListener() {
                    // This method will trigger on item Click of navigation menu
                    @Override
                    public boolean onNavigationItemSelected(MenuItem menuItem) {
                        // The four list cases replace the container, set the title and check their
                        // item; every case except search then reaches the shared drawer close and
                        // returns true.
                        switch (menuItem.getItemId()) {

                            case R.id.navigation_all:
                                getSupportFragmentManager().beginTransaction().replace(R.id.container, allFragment).commit();
                                toolbar.setTitle(R.string.app_name);
                                menuItem.setChecked(true);
                                break;
                            case R.id.navigation_incoming:
                                getSupportFragmentManager().beginTransaction().replace(R.id.container, incomingFragment).commit();
                                toolbar.setTitle(R.string.incoming);
                                menuItem.setChecked(true);
                                break;
                            case R.id.navigation_outgoing:
                                getSupportFragmentManager().beginTransaction().replace(R.id.container, outgoingFragment).commit();
                                toolbar.setTitle(R.string.outgoing);
                                menuItem.setChecked(true);
                                break;

                            case R.id.navigation_locked:
                                getSupportFragmentManager().beginTransaction().replace(R.id.container, lockedFragment).commit();
                                toolbar.setTitle(R.string.locked);
                                menuItem.setChecked(true);
                                break;
                            case R.id.navigation_rate:
                                // The store app's market scheme is tried first; if no activity can
                                // handle it, the catch opens the web store page for the same
                                // package name instead.
                                Uri uri = Uri.parse("market://details?id=" + getPackageName());
                                Intent goToMarket = new Intent(Intent.ACTION_VIEW, uri);
                                try {
                                    startActivity(goToMarket);
                                } catch (ActivityNotFoundException e) {
                                    startActivity(new Intent(Intent.ACTION_VIEW,
                                            Uri.parse("https://play.google.com/store/apps/details?id=" + getPackageName())));

                                }

                                break;
                            case R.id.navigation_help:
                                DsUtils.openFaq();
                                break;
                            case R.id.navigation_pro:
                                // Set before the flow starts, so a later call to showAlert knows
                                // an upgrade was attempted.
                                upgradePending = true;
                                // The product id is produced by DsUtils.D3 from the same argument
                                // that onPurchasesVerified compares against, so both sides refer
                                // to the same SKU.
                                billingManager.launchPurchaseFlow(DsUtils.D3("JiY2LgABWikUOR8="), BillingClient.SkuType.INAPP);
                                break;
                            case R.id.navigation_settings:
                                Intent settingsIntent = new Intent(MainActivity.this, SettingsActivity.class);
                                startActivity(settingsIntent);
                                break;

                            case R.id.navigation_search:

                                AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this);
                                builder.setTitle(R.string.search);
                                builder.setMessage(R.string.search_contact_phonenumber_comment);
                                builder.setIcon(R.drawable.ic_search_black_24dp);


                                final AppCompatEditText editText = new AppCompatEditText(MainActivity.this);
                                builder.setView(editText);
                                builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        Editable text = editText.getText();
                                        // Mode 4 creates a new search fragment for each query; the
                                        // text is lowercased, so "Anna" is searched as "anna", and
                                        // missing text gives a null query.
                                        Fragment searchFragment = SwipeRefreshListFragmentFragment.newInstance(4,
                                                text != null ? text.toString().toLowerCase() : null);

                                        getSupportFragmentManager().beginTransaction().replace(R.id.container, searchFragment).commit();
                                        toolbar.setTitle(R.string.search);
                                        // menuItem is the search item captured from the enclosing
                                        // call; it is checked only after OK is pressed.
                                        menuItem.setChecked(true);
                                    }
                                });

                                builder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                    }
                                });
                                builder.show();
                                // Title and check follow OK alone; false keeps the drawer from
                                // checking the item itself.
                                drawerLayout.closeDrawers();
                                return false;
                            default:
                                break;
                        }
                        drawerLayout.closeDrawers();

                        return true;
                    }
                });


        // The switch layout is inflated with no parent and attached as a drawer header, because it
        // is not a menu item.
        final View switchView= LayoutInflater.from(MainActivity.this).inflate(R.layout.switch_layout, null);
        navigationView.addHeaderView(switchView);
        SwitchCompat switchCompat=switchView.findViewById(R.id.switch1);

        // The switch starts from the stored preference; each change is written back and then
        // applied through sendRefreshBroadcast.
        switchCompat.setChecked(RecorderPrefs.isRecording());
        switchCompat.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // The preference is written before the broadcast is sent, so anything reacting to
                // the broadcast reads the new value.
                RecorderPrefs.saveBoolean(getString(R.string.PREF_RECORDING), isChecked);
                DsUtils.sendRefreshBroadcast();
            }
        });

        // The toggle links the toolbar icon to the drawer; every open or close invalidates the
        // options menu so it is rebuilt for the new drawer state.
        drawerToggle = new ActionBarDrawerToggle(this, drawerLayout, toolbar, R.string.navigation_drawer_open, R.string.navigation_drawer_close) {

            @Override
            public void onDrawerOpened(View drawerView) {
                super.onDrawerOpened(drawerView);
                invalidateOptionsMenu();
            }

            @Override
            public void onDrawerClosed(View drawerView) {
                super.onDrawerClosed(drawerView);
                invalidateOptionsMenu();
            }
        };
        // Posted to the drawer's message queue, so syncState runs after the view has been laid out
        // and the icon matches the drawer's actual state.
        drawerLayout.post(new Runnable()
        {
            @Override
            public void run()
            {
                drawerToggle.syncState();
            }
        });
        drawerLayout.setDrawerListener(drawerToggle);

        // Modes 0 to 3 are all, incoming, outgoing and locked with no search text; mode 4 is used
        // only by the search dialog.
        allFragment = SwipeRefreshListFragmentFragment.newInstance(0, "");
        incomingFragment = SwipeRefreshListFragmentFragment.newInstance(1, "");
        outgoingFragment = SwipeRefreshListFragmentFragment.newInstance(2, "");
        lockedFragment = SwipeRefreshListFragmentFragment.newInstance(3, "");

        getSupportFragmentManager().beginTransaction().replace(R.id.container, allFragment).commit();
        // The native call comes last, after the initial fragment transaction has been committed.
        LA1(this);

    }

    @Override
    public void onDestroy() {
        // The null checks cover a destroy that happens before onCreate has assigned these fields.
        if (adView != null) {
            adView.destroy();
        }
        if (billingManager != null) {
            billingManager.dispose();
        }

        super.onDestroy();
    }

    @Override
    public void onPause() {
        if (adView != null) {
            adView.pause();
        }
        super.onPause();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Every permission result triggers a refresh broadcast, whatever its request code or
        // grants; the arrays are not read.
        DsUtils.sendRefreshBroadcast();
    }

    @Override
    public void onResume() {
        super.onResume();
        if (adView != null) {
            adView.resume();
        }
        // Purchases are queried again on each resume, but only once the billing connection has
        // reported OK, so purchases made while the app was away are picked up.
        if (billingManager != null && billingManager.responseCode == BillingClient.BillingResponse.OK) {
            billingManager.queryPurchases();
        }


    }

    @Override
    public void onStart() {
        super.onStart();
        App.sdkHelper.sendScreenView(TAG);
    }

    /**
     * Native entry point called at the end of onCreate; its body lives in the library loaded by
     * the static block.
     */
    public static native void LA1(Activity activity);

    /**
     * Native entry point called from onPurchasesVerified for each matching purchase.
     */
    public static native void EP1(Context context, Activity activity);

    /**
     * Shows the thank-you dialog only while upgradePending is true and then clears the flag, so
     * repeated calls after one purchase show it once.
     */
    public void showAlert() {
        if (upgradePending) {
            android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);
            builder.setMessage(getString(R.string.thank_you_for_upgrading_to_pro));
            builder.setNeutralButton(android.R.string.ok, null);
            builder.create().show();
            upgradePending = false;
        }
    }


    /**
     * onConnected does nothing; onPurchasesVerified checks every verified purchase and calls EP1
     * once per purchase whose SKU matches the pro id, so two matching purchases mean two calls.
     */
    final class PurchaseListener implements BillingManager.BillingListener {
        PurchaseListener() {
        }

        @Override
        public void onConnected() {
        }

        @Override
        public void onPurchasesVerified(List<Purchase> purchases) {
            for (Purchase purchase : purchases) {
                if (purchase.getSku().equals(DsUtils.D3("JiY2LgABWikUOR8="))) {
                    EP1(getApplicationContext(), MainActivity.this);
                }
            }
        }
    }
    static {
        // Runs when the class is initialized, which happens before any native method of this class
        // can be called.
        System.loadLibrary("audio-lib");
    }
}
