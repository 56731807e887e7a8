package com.mivorio.dev603083.app646781;

import android.widget.AdapterView;

/**
 * Abstract base that adds list item click handling to MivorioActivity.
 */
public abstract class ActionBarListActivity extends MivorioActivity implements AdapterView.OnItemClickListener {
}
