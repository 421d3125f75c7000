package com.jalterix.meditasimusikaudio;

import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.Html;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

public class AndromoAboutActivity extends AppCompatActivity {

    protected Toolbar toolbar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.about_layout);
        // The toolbar is optional; without it, getSupportActionBar returns whatever action bar the
        // theme supplies, possibly null.
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        if (toolbar != null) {
            setSupportActionBar(toolbar);
        }

        final ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayShowTitleEnabled(true);
            actionBar.setDisplayUseLogoEnabled(false);
            actionBar.setDisplayShowHomeEnabled(true);
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setHomeButtonEnabled(true);
            // The title format string takes the app name as its single argument.
            actionBar.setTitle(getString(R.string.about_dialog_title, getString(R.string.app_name)));
        }

        TextView txtAppVersion = (TextView) findViewById(R.id.app_version);
        if (txtAppVersion != null) {
            // The version name is read at runtime through AppInfo. The formatted text goes through
            // Html.fromHtml, so markup in the format string renders as styling rather than literal
            // tags.
            txtAppVersion.setText(Html.fromHtml(getString(R.string.about_dialog_app_version, AppInfo.getVersionName(this))));
        }

        TextView txtAppDevelopedBy = (TextView) findViewById(R.id.app_developer);
        if (txtAppDevelopedBy != null) {
            // The bold tags around the developer name only take effect because the string passes
            // through Html.fromHtml.
            txtAppDevelopedBy.setText(Html.fromHtml(getString(R.string.about_dialog_developed_by, "<b>Sample Studio</b>")));
            txtAppDevelopedBy.setVisibility(TextView.VISIBLE);
        }

        TextView txtBuildVersion = (TextView) findViewById(R.id.build_version);
        if (txtBuildVersion != null) {
            txtBuildVersion.setText(getString(R.string.about_dialog_build_version, "5.0.8/428"));
        }

        TextView txtCopyright = (TextView) findViewById(R.id.copyright);
        if (txtCopyright != null) {
            txtCopyright.setText(getString(R.string.about_dialog_copyright, "2017"));
        }

        // The analytics notice, the three branding views and the custom text are hidden, and only
        // the separator is forced visible, whatever the layout declares.
        View viewAnalyticsNotice = findViewById(R.id.analytics_notice);
        if (viewAnalyticsNotice != null) {
            viewAnalyticsNotice.setVisibility(View.GONE);
        }

        View aboutSeparator = findViewById(R.id.about_separator);
        if (aboutSeparator != null) {
            aboutSeparator.setVisibility(View.VISIBLE);
        }

        View viewAboutAndromo = findViewById(R.id.about_andromo);
        if (viewAboutAndromo != null) {
            viewAboutAndromo.setVisibility(View.GONE);
        }

        View viewAndromoLogo = findViewById(R.id.andromo_logo);
        if (viewAndromoLogo != null) {
            viewAndromoLogo.setVisibility(View.GONE);
        }

        View viewAndromoBanner = findViewById(R.id.andromo_banner);
        if (viewAndromoBanner != null) {
            viewAndromoBanner.setVisibility(View.GONE);
        }

        TextView txtCustomText = (TextView) findViewById(R.id.custom_text);
        if (txtCustomText != null) {
            txtCustomText.setVisibility(View.GONE);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // Up finishes this activity instead of navigating to a parent. The break still falls
        // through to super, whose result is returned for every item.
        switch (item.getItemId()) {
            // Respond to the action bar's Up/Home button
            case android.R.id.home:

                finish();

                break;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onStart() {
        // onStart and onStop only delegate to the superclass.
        super.onStart();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }
}
