package weiget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;

public class WebviewLayout extends FrameLayout {

    private int[] mLocation;
    private int wb_minX;
    private int wb_minY;

    public WebviewLayout(Context context) {
        this(context,null);
    }

    public WebviewLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public WebviewLayout(Context context,
                         AttributeSet attrs,
                         int defStyleAttr)
    {
        this(context,attrs);
    }

    // srcloc holds four values per child (x, y, width, height); even indices are scaled
    // horizontally and odd ones vertically, each shifted by the given minimum offset.
    public void setLocation(int[] srcloc,float mWidth , float mHeight, int min_x,int min_y){
        this.wb_minX=min_x;
        this.wb_minY=min_y;
        mLocation=new int[srcloc.length];
        for(int i=0;i<srcloc.length;i++) {
            if(i%2==0)
                mLocation[i]=(int)(srcloc[i]*mWidth+min_x);
        }
        for(int i=1;i<srcloc.length;i++) {
            if(i%2==1)
                mLocation[i]=(int)(srcloc[i]*mHeight+min_y);
        }
    }


    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        final int count = getChildCount();
        for (int i = 0; i < count; i++) {
            final View child = getChildAt(i);
            // setLocation must run before the first layout, and mLocation must hold four entries
            // per child, in child order; otherwise this throws.
            int cur_left = mLocation[i * 4 + 0];
            int cur_top = mLocation[i * 4 + 1];
            int cur_right = mLocation[i * 4 + 2];
            int cur_bottom = mLocation[i * 4 + 3];
            // width and height were shifted by the minimum offset too, so remove it again
            child.layout(cur_left, cur_top, cur_left + cur_right-this.wb_minX, cur_top + cur_bottom-this.wb_minY);
        }
    }

}
