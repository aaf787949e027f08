/*
 * Holds a FragmentManager and a map of saved Bundles keyed by string, so callers can keep fragment
 * state together.
 */
package app.debugconfig;

import android.os.Bundle;

import androidx.fragment.app.FragmentManager;

import java.util.HashMap;

public class FragmentStateHolder
{

    private FragmentManager fragmentManager;
    /**
     * getSavedBundles returns this map itself, so callers read and change it directly.
     */
    protected HashMap<String, Bundle> savedBundles = new HashMap<String, Bundle>();

    public FragmentStateHolder( FragmentManager manager )
    {
        setFragmentManager( manager );
    }

    public FragmentManager getFragmentManager()
    {
        return fragmentManager;
    }

    public HashMap<String, Bundle> getSavedBundles()
    {
        return savedBundles;
    }

    public void setFragmentManager( FragmentManager fragmentManager )
    {
        this.fragmentManager = fragmentManager;
    }

}
