// Stand-in for the wearable UI library's DelayedConfirmationView (not served by Maven Central): a round button that
// counts down for the set time, drawing the elapsed part as an arc, then tells its listener; a tap tells it at once.
// Leaving the window stops the countdown.
package android.support.wearable.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;

public class DelayedConfirmationView extends ImageView {

    public interface DelayedConfirmationListener {
        void onTimerFinished(View view);

        void onTimerSelected(View view);
    }

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private DelayedConfirmationListener listener;
    private long totalTimeMs;
    private long startTime;
    private boolean running;

    private final Runnable finish = new Runnable() {
        @Override
        public void run() {
            running = false;
            invalidate();
            if (listener != null) {
                listener.onTimerFinished(DelayedConfirmationView.this);
            }
        }
    };

    public DelayedConfirmationView(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(6);
        // Colour and stroke width are fixed in this stub, while the library's view reads its
        // circle colours and sizes from layout attributes.
        paint.setColor(Color.rgb(0x21, 0x96, 0xF3));
        setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    listener.onTimerSelected(DelayedConfirmationView.this);
                }
            }
        });
    }

    public void setListener(DelayedConfirmationListener listener) {
        this.listener = listener;
    }

    public void setTotalTimeMs(long totalTimeMs) {
        this.totalTimeMs = totalTimeMs;
    }

    public void start() {
        startTime = SystemClock.uptimeMillis();
        running = true;
        removeCallbacks(finish);
        postDelayed(finish, totalTimeMs);
        invalidate();
    }

    @Override
    protected void onDetachedFromWindow() {
        removeCallbacks(finish);
        super.onDetachedFromWindow();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float done = running ? Math.min(1f, (SystemClock.uptimeMillis() - startTime) / (float) totalTimeMs) : 1f;
        canvas.drawArc(3, 3, getWidth() - 3, getHeight() - 3, -90, 360 * done, false, paint);
        if (running) {
            postInvalidateDelayed(100);
        }
    }
}
