/*
 * Draws a small looping network picture: a faint disc, two expanding rings, a triangle of three
 * nodes joined by lines, and dots travelling along each edge. One phase value running from 0 to 1
 * every 2.6 seconds drives all the motion. start does nothing while an animator already exists,
 * while the view is detached or when animations are disabled, and detaching always stops it. The
 * design is laid out in a 240 by 200 box around the view centre and scaled uniformly to fit.
 */
package ru.alvitor.tspuchecker;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.view.View;
import android.view.animation.LinearInterpolator;

final class NetworkAnimation extends View {
    private final Paint paint=new Paint(Paint.ANTI_ALIAS_FLAG);
    private final int background,accent=Color.rgb(244,129,32),yellow=Color.rgb(251,191,82);
    private ValueAnimator animation;private float phase;
    NetworkAnimation(Context c,int bg){super(c);background=bg;setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_NO);}
    void start(){if(animation!=null||!isAttachedToWindow()||!ValueAnimator.areAnimatorsEnabled())return;
        animation=ValueAnimator.ofFloat(0,1);animation.setDuration(2600);animation.setRepeatCount(ValueAnimator.INFINITE);
        animation.setInterpolator(new LinearInterpolator());animation.addUpdateListener(a->{phase=(float)a.getAnimatedValue();invalidate();});animation.start();}
    void stop(){if(animation!=null){animation.cancel();animation=null;}}
    @Override protected void onAttachedToWindow(){super.onAttachedToWindow();start();}
    @Override protected void onDetachedFromWindow(){stop();super.onDetachedFromWindow();}
    @Override protected void onDraw(Canvas c){super.onDraw(c);c.save();c.translate(getWidth()/2f,getHeight()/2f);float s=Math.min(getWidth()/240f,getHeight()/200f);c.scale(s,s);
        paint.setStyle(Paint.Style.FILL);paint.setColor(accent);paint.setAlpha(15);c.drawCircle(0,0,78,paint);
        paint.setStyle(Paint.Style.STROKE);paint.setStrokeWidth(1.5f);
        // The two rings are half a cycle apart; each grows from radius 50 to 95 while its alpha
        // falls from 65 to 0, e.g. at t=0.5 the radius is 72.5 and the alpha 32.
        for(int i=0;i<2;i++){float t=(phase+i*.5f)%1;paint.setColor(accent);paint.setAlpha((int)(65*(1-t)));c.drawCircle(0,0,50+45*t,paint);}
        float[] x={-62,0,62},y={35,-53,35};paint.setAlpha(75);paint.setStrokeWidth(2);
        for(int i=0;i<3;i++){int j=(i+1)%3;c.drawLine(x[i],y[i],x[j],y[j],paint);}paint.setStyle(Paint.Style.FILL);
        // Dots are a third of a cycle apart and move linearly from node i to the next node; the
        // middle node and its dot use the second colour.
        for(int i=0;i<3;i++){int j=(i+1)%3;float t=(phase+i/3f)%1;paint.setColor(i==1?yellow:accent);paint.setAlpha(255);
            c.drawCircle(x[i]+(x[j]-x[i])*t,y[i]+(y[j]-y[i])*t,4,paint);}
        // The background-coloured discs are drawn after all dots and lines, so they hide them
        // under the node rings.
        for(int i=0;i<3;i++){paint.setColor(background);c.drawCircle(x[i],y[i],12,paint);
            paint.setColor(i==1?yellow:accent);c.drawCircle(x[i],y[i],7,paint);}c.restore();}
}
