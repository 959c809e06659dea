/*
 * Main activity class, taking all of its behaviour from BaseAppActivity.
 */
package jp.oblenex.gomanetsu;

import com.fenmero.app.ui.activities.BaseAppActivity;

public final class MainActivity extends BaseAppActivity {
}
