// Stand-in for the Google Mobile Ads SDK's AdView, which no registry serves. It shows no ad: the
// view stays GONE and its methods do nothing. The two-argument constructor lets layouts inflate it.
package com.google.android.gms.ads;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

public class AdView extends View {

    public AdView(Context context) {
        super(context);
        setVisibility(GONE);
    }

    public AdView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setVisibility(GONE);
    }

    public void setAdUnitId(String adUnitId) {
    }

    public void setAdSize(AdSize adSize) {
    }

    public void pause() {
    }

    public void resume() {
    }

    public void destroy() {
    }
}
