/*
 * Application class for this package, taking all of its behaviour from the base class.
 */
package jp.oblenex.gomanetsu;

import com.fenmero.app.Application;

public final class MyApplication extends Application {
}
