/*
 * Abstract dashboard activity base that also receives list item clicks.
 */
package com.mivorio.dev603083.app646781;

import android.widget.AdapterView;

public abstract class ActionBarListDashboardActivity extends DashboardActivity implements AdapterView.OnItemClickListener {
}
