/*
 * Lets an implementing class supply its BaseActivityImpl screen.
 */
package app.debugconfig;

import com.mivilin.ignition.android.ui.screen.BaseActivityImpl;

public interface ScreenProvider
{

    BaseActivityImpl getScreen();

}
