/*
 * Image view that plays a frame animation as its background from the moment it is built; each of
 * the three constructors ends in setupAnimation.
 */
package com.jalrono.cabslib.search.view;

import android.content.Context;
import android.graphics.drawable.AnimationDrawable;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.jalrono.cabslib.R;

public class CabSearchView extends ImageView
{
    public CabSearchView(Context context, AttributeSet attrs, int defStyleAttr)
    {
        super(context, attrs, defStyleAttr);
        setupAnimation();
    }

    public CabSearchView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        setupAnimation();
    }

    public CabSearchView(Context context)
    {
        super(context);
        setupAnimation();
    }

    private void setupAnimation()
    {
        setBackgroundResource(R.drawable.cab_drawable_search_animation);
        // The cast assumes the resource is an animation drawable; any other drawable type throws
        // ClassCastException here.
        final AnimationDrawable animation = (AnimationDrawable) getBackground();

        // Starting is posted to the view's message queue, so it runs on the UI thread after
        // construction returns rather than inside the constructor.
        this.post(new Runnable()
        {
            @Override
            public void run()
            {
                animation.start();
            }
        });
    }

}
