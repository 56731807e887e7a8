/*
 * Builds an About screen from string resources and shows each piece only when its resource is
 * non-empty. The texts fill name, title and HTML description views. The link strings give optional
 * icon buttons, and a click hands the captured URL to openUrl. The lifecycle and menu overrides
 * only call through to MivorioActivity. The remaining overrides feed the base class fixed flags,
 * the parent class names and a reachability answer from a checker held in a static field and
 * shared by every instance.
 */
package com.mivorio.dev603083.app646781;

import android.content.ActivityNotFoundException;
import android.os.Bundle;
import android.text.Html;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

public class About56099 extends MivorioActivity {

    /**
     * Static, so one checker serves every instance of this screen; isParentReachable is its only
     * use here.
     */
    private static MivorioActivity.ReachabilityChecker parentChecker = new MivorioActivity.ReachabilityChecker();

    /**
     * -1 means the index is not yet resolved, and onCreate resolves it only in that case, so a
     * value set earlier is kept.
     */
    int activityIndex = -1;
    private int savedIndex = -1;

    /**
     * Web URLs go to UrlOpener.openWebUrl, whose false result shows a toast with the URL in the
     * message; any other scheme goes to openExternal, where an ActivityNotFoundException shows a
     * toast with a generic message instead of crashing.
     */
    public final void openUrl(final String url) {
        if (UrlOpener.isWebUrl(url)) {
            if (!UrlOpener.openWebUrl(this, url)) {
                Toast.makeText(this, getString(R.string.failed_to_open_url, url), Toast.LENGTH_SHORT).show();
            }
        } else {
            try {
                UrlOpener.openExternal(this, url);
            } catch (ActivityNotFoundException e) {
                Toast.makeText(this, R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
            }
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    protected void setContentView() {
        // Supplies about_us_main as the layout; every view found in onCreate is null-checked, so
        // an id missing from this layout only hides that piece.
        setContentView(R.layout.about_us_main);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        TextureSize.apply(this);

        if (activityIndex == -1) {
            activityIndex = ActivityIdResolver.resolve(this);
        }

        setToolbarTitle(R.string.About56099_activity_title);

        // For each text view, an empty resource string leaves the view with the visibility the
        // layout gave it; only non-empty text sets it to VISIBLE.
        TextView name = findViewById(R.id.name);
        if (name != null) {
            final String nameText = getString(R.string.About56099_name);
            if (!nameText.equals("")) {
                name.setText(nameText);
                name.setVisibility(View.VISIBLE);
            }
        }

        TextView title = findViewById(R.id.title);
        if (title != null) {
            final String titleText = getString(R.string.About56099_title);
            if (!titleText.equals("")) {
                title.setText(titleText);
                title.setVisibility(View.VISIBLE);
            }
        }

        TextView description = findViewById(R.id.description);
        if (description != null) {
            final String descriptionText = getString(R.string.About56099_description);
            if (!descriptionText.equals("")) {
                // Html.fromHtml renders markup in the resource, so the description string may
                // contain HTML tags.
                description.setText(Html.fromHtml(descriptionText));
                description.setVisibility(View.VISIBLE);
            }
        }

        // If the button container is missing, none of the link icons below are wired, even when
        // their views exist.
        final RelativeLayout buttonLayout = findViewById(R.id.buttonLayout);
        if (buttonLayout != null) {
            ImageView facebook = findViewById(R.id.aboutUsFacebook);
            if (facebook != null) {
                // Captured as final so the click listener can open it later; an empty string
                // leaves the icon and container as the layout set them.
                final String facebookUrl = getString(R.string.About56099_facebook);
                if (!facebookUrl.equals("")) {
                    // Any one non-empty link makes the container visible, so the container shows
                    // if at least one icon does.
                    buttonLayout.setVisibility(View.VISIBLE);
                    facebook.setVisibility(View.VISIBLE);
                    facebook.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(final View v) {
                            openUrl(facebookUrl);
                        }
                    });
                }
            }

            ImageView twitter = findViewById(R.id.aboutUsTwitter);
            if (twitter != null) {
                final String twitterUrl = getString(R.string.About56099_twitter);
                if (!twitterUrl.equals("")) {
                    buttonLayout.setVisibility(View.VISIBLE);
                    twitter.setVisibility(View.VISIBLE);
                    twitter.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(final View v) {
                            openUrl(twitterUrl);
                        }
                    });
                }
            }

            ImageView linkedin = findViewById(R.id.aboutUsLinkedIn);
            if (linkedin != null) {
                final String linkedInUrl = getString(R.string.About56099_linkedin);
                if (!linkedInUrl.equals("")) {
                    buttonLayout.setVisibility(View.VISIBLE);
                    linkedin.setVisibility(View.VISIBLE);
                    linkedin.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(final View v) {
                            openUrl(linkedInUrl);
                        }
                    });
                }
            }

            ImageView googleplus = findViewById(R.id.aboutUsGooglePlus);
            if (googleplus != null) {
                final String googlePlusUrl = getString(R.string.About56099_googleplus);
                if (!googlePlusUrl.equals("")) {
                    buttonLayout.setVisibility(View.VISIBLE);
                    googleplus.setVisibility(View.VISIBLE);
                    googleplus.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(final View v) {
                            openUrl(googlePlusUrl);
                        }
                    });
                }
            }

            ImageView website = findViewById(R.id.aboutUsWebsite);
            if (website != null) {
                final String websiteUrl = getString(R.string.About56099_website);
                if (!websiteUrl.equals("")) {
                    buttonLayout.setVisibility(View.VISIBLE);
                    website.setVisibility(View.VISIBLE);
                    website.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(final View v) {
                            openUrl(websiteUrl);
                        }
                    });
                }
            }
        }

        // The view with this id must be a LinearLayout or null, or the cast throws
        // ClassCastException.
        AdLoader.load(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        return super.onOptionsItemSelected(item);
    }

    @Override
    public String[] getParentClassNamesArray() {
        // Parent activity class names come from the activity_000_classes array resource.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        // Fixed label reported to analytics for this screen type.
        return "About";
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        // Asks the shared static checker with the fixed key "material".
        return parentChecker.isReachable(this, "material");
    }
}
