/*
 * Declares an abstract activity base that extends AndromoActivity and receives list item clicks.
 */
package com.jalterix.meditasimusikaudio;

import android.widget.AdapterView;

public abstract class ActionBarListActivity extends AndromoActivity implements AdapterView.OnItemClickListener {
}
