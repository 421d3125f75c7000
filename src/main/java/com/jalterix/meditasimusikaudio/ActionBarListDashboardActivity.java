/*
 * Declares an abstract base on DashboardActivity whose subclasses must handle list item clicks.
 */
package com.jalterix.meditasimusikaudio;

import android.widget.AdapterView;

public abstract class ActionBarListDashboardActivity extends DashboardActivity implements AdapterView.OnItemClickListener {
}
