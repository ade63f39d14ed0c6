/*
 * Ordered list of the screens that apply, with a cursor over it. add keeps only screens whose
 * shouldBeDisplayed accepts the shared config. next and back move the cursor within bounds and
 * return the screen it now points at.
 */
package com.MeltaRa.intro;

import java.util.ArrayList;
import java.util.List;

public class IntroViewGroup<E extends IntroViewWrapper>
{
    private final String LOG_TAG = "IntroViewGroup";

    private int currentIndex = 0;
    private List<E> list = new ArrayList<E>();
    private IntroConfigValues config;

    public IntroViewGroup( IntroConfigValues config )
    {
        this.config = config;
    }

    public int getCurrentIndex()
    {
        return currentIndex;
    }

    public void setCurrentIndex( int currentIndex )
    {
        // The index is stored without any bounds check.
        this.currentIndex = currentIndex;
    }

    public IntroViewWrapper next()
    {
        // On the last screen the index stays put and the same screen is returned; for example,
        // with size 2 and index 1, 1 < 1 is false.
        if( currentIndex < ( list.size() - 1 ) )
        {
            currentIndex++;
        }
        return getCurrentView();
    }

    public IntroViewWrapper back()
    {
        if( currentIndex > 0 )
        {
            currentIndex--;
        }
        return getCurrentView();
    }

    public IntroViewWrapper getCurrentView()
    {
        // An empty list gives null, since 0 <= -1 is false.
        return ( currentIndex <= list.size() - 1 ) ? list.get( currentIndex ) : null;
    }

    public boolean isOnLastScreen()
    {
        // An empty list counts as being on the last screen, since 0 >= -1.
        return currentIndex >= ( list.size() - 1 );
    }

    public int size()
    {
        return list.size();
    }

    public boolean add( E introViewWrapper )
    {
        return introViewWrapper.shouldBeDisplayed( config ) ? list.add( introViewWrapper ) : false;
    }
}
