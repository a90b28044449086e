/*
 * Draws a slowly drifting, tilted pattern of a repeated drawable behind other content, then washes
 * it out toward the centre with a radial gradient of the same colour it starts from. An animator
 * created on attach moves a shared phase from 0 to 1 every 30 seconds and requests a redraw on
 * each tick, and onDraw turns that phase into vertical offsets for each column. When system
 * animations are disabled no animator is created, so the pattern stays still at phase 0.
 */
package ru.alvitor.tspuchecker;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RadialGradient;
import android.graphics.Shader;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.animation.LinearInterpolator;

final class MatrixBackground extends View {
    final Paint paint=new Paint(Paint.ANTI_ALIAS_FLAG);
    final Drawable tile;
    final float density=getResources().getDisplayMetrics().density;
    ValueAnimator flow;
    float phase;
    MatrixBackground(Context c){
        super(c);
        tile=c.getDrawable(R.drawable.network_matrix).mutate();
        setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_NO);
    }
    @Override protected void onAttachedToWindow(){super.onAttachedToWindow();
        if(!ValueAnimator.areAnimatorsEnabled())return;
        flow=ValueAnimator.ofFloat(0,1);flow.setDuration(30000);flow.setRepeatCount(ValueAnimator.INFINITE);
        flow.setInterpolator(new LinearInterpolator());
        flow.addUpdateListener(a->{phase=(float)a.getAnimatedValue();invalidate();});
        flow.start();
    }
    @Override protected void onDetachedFromWindow(){if(flow!=null){flow.cancel();flow=null;}super.onDetachedFromWindow();}
    @Override protected void onDraw(Canvas c){super.onDraw(c);
        c.drawColor(0xFFFFFAF4);
        c.save();c.rotate(-24,getWidth()/2f,getHeight()/2f);
        int h=(int)(512*density),w=(int)(36*density);tile.setBounds(0,0,w,h);
        float span=Math.max(getWidth(),getHeight()),col=68*density;
        // Columns of the tile drift in alternating directions
        int i=0;
        for(float x=-span;x<getWidth()+span;x+=col,i++){
            // Each column's start is staggered by (i*137 mod 512) dp, e.g. column 1 starts 137 dp
            // down and column 4 at 548 mod 512 = 36 dp. Over one cycle a column moves exactly one
            // tile height, so phase 1 looks like phase 0 and the loop has no visible jump.
            float y0=(i*137%512)*density+(i%2==0?phase:-phase)*h;
            tile.setAlpha(i%2==0?32:23);
            for(float y=-h*2+y0;y<getHeight()+h;y+=h){c.save();c.translate(x,y);tile.draw(c);c.restore();}
        }
        c.restore();
        paint.setShader(new RadialGradient(getWidth()/2f,getHeight()/2f,.48f*Math.max(getWidth(),getHeight()),
            new int[]{0xFFFFFAF4,0xEEFFFAF4,0x00FFFAF4},new float[]{0,.4f,1},Shader.TileMode.CLAMP));
        c.drawRect(0,0,getWidth(),getHeight(),paint);paint.setShader(null);
    }
}
