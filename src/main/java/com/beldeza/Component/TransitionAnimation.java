package com.beldeza.Component;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.View;

public class TransitionAnimation extends View {
    
    private Handler handler;
    /**
     * The thread this view's play() started last; stop() interrupts it, and a loop that is no
     * longer this thread ends.
     */
    private Thread thread;
    private boolean isStarted = false;
    
    private int waitInterval = 50;
    
    private Integer firstFrame = 0;
    private int[] animationFrames;
    private int curIdx = 0;

    /**
     * Basic constructor.
     * 
     * @param context
     */
    public TransitionAnimation(Context context) {
        super(context);
        init();
    }

    /**
     * Constructor with pre-defines frames and interval.
     * @param context
     * @param frames
     * @param wait
     */
    public TransitionAnimation(Context context, int firstFrameId, int[] frames, int wait) {
        super(context);
        this.firstFrame = firstFrameId;
        this.animationFrames = frames;
        this.waitInterval = wait;
        init();
    }

    /**
     * Basic view inflation.
     * 
     * @param context
     * @param attrs
     */
    public TransitionAnimation(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    /**
     * Inflation with pre-defines frames and interval.
     * @param context
     * @param attrs
     * @param frames
     * @param wait
     */
    public TransitionAnimation(Context context, AttributeSet attrs, int firstFrameId, int[] frames, int wait) {
        super(context, attrs);
        this.firstFrame = firstFrameId;
        this.animationFrames = frames;
        this.waitInterval = wait;
        init();
    }
    
    /**
     * Initiates.
     */
    private void init() {
        this.isStarted = false;
        // Bound to the constructing thread's looper, so posted invalidates run on that thread.
        handler = new Handler();
        curIdx = 0;
    }


    /**
     * Sets first frame.
     * @param resId Frame resource id.
     */
    public void setFirstFrame(Integer resId) {
        this.firstFrame = resId;
        curIdx = 0;
    }

    /**
     * Gets first frame id.
     * @return First frame resource id.
     */
    public Integer getFirstFrame() {
        return this.firstFrame;
    }

    /**
     * Set a set of frames (sequence) and update interval.
     * @param frames
     * @param wait Interval (millisec).
     */
    public void setFramesAndWait(int[] frames, int wait) {
        this.animationFrames = frames;
        this.waitInterval = wait;
        curIdx = 0;
    }

    /**
     * Get a set of frames.
     */
    public int[] getFrames() {
        return this.animationFrames;
    }

    /**
     * Get update interval.
     * @return Interval (millisec).
     */
    public int getWaitInterval() {
        return this.waitInterval;
    }
    
    /**
     * Play the animation.
     */
    public void play() {
        if (!this.isStarted) {
            this.isStarted = true;
            thread = new Thread() {
                @Override
                public void run() {
                    // Each pass posts one redraw and sleeps waitInterval ms; 50 ms gives about 20
                    // frames per second. The frame index advances in onDraw, not here.
                    while (isStarted && thread == this) {
                        synchronized (this) {
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    invalidate();
                                }
                            });
                            try {
                                Thread.sleep(waitInterval);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    }
                }
            };
            try {
                thread.start();
            } catch (Exception e) {
            }
        }
    }

    /**
     * Stop the animation.
     */
    public void stop() {
        // The flag is cleared before the interrupt, so the loop exits once sleep throws and the
        // flag is checked.
        this.isStarted = false;
        try {
            if (thread != null) {
                thread.interrupt();
            }
        } catch (Exception e) {
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        
        canvas.drawColor(Color.BLACK);

        // Animating needs at least two frames and a running thread; otherwise the first frame is
        // shown, and a resource id of 0 shows only black.
        if (this.animationFrames != null && this.animationFrames.length > 1 && this.isStarted) {
            if (curIdx > this.animationFrames.length-1) {
                curIdx = 0;
            }
            
            try {
                // The bitmap is decoded from resources on every draw. The index advances also
                // after a decode that threw, so a bad frame is skipped.
                Bitmap bitmap = BitmapFactory.decodeResource(getResources(), animationFrames[curIdx]);
                if (bitmap != null) {
                    canvas.drawBitmap(bitmap, 0, 0, null);
                }
                curIdx++;
	        } catch (Exception e) {
	            curIdx++;
	        }
        } else if (this.firstFrame != 0) {
            Bitmap bitmap = BitmapFactory.decodeResource(getResources(), firstFrame);
            if (bitmap != null) {
                canvas.drawBitmap(bitmap, 0, 0, null);
            }
        }
    }
    
    /**
     * Force the update.
     */
    public void refresh() {
        invalidate();
    }
}
