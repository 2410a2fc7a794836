/*
 * Runs a floating desktop-pet overlay: one small window whose image is moved around the screen by
 * a state machine held in the integer state field. Each action method sets state, loads that
 * state's image or frame animation from a per-pet folder under the app's external files directory,
 * and then either starts a ValueAnimator that moves the window through moveTo or posts a delayed
 * runnable. When that finishes, decideNextAction picks the next action from the state left behind.
 * Every callback first checks that state still holds its own value, so a newer action or a touch
 * voids older ones. start runs show and the whole loop on a dedicated looper thread.
 */
package com.lansarex.chongwu.animation;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.PixelFormat;
import android.graphics.Point;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.LinearInterpolator;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.lansarex.chongwu.MyApp;
import com.lansarex.chongwu.util.DensityUtils;
import com.lansarex.chongwu.util.PetConfig;
import com.lansarex.chongwu.util.PetConstants;
import com.lansarex.chongwu.widget.AspectRatioImageView;
import com.lansarex.chongwu.widget.PetOperateView;
import com.lansarex.chongwu.widget.PetSetView;

import java.io.File;
import java.util.Random;

/**
 * The constructor is private, so instances come only from getInstance.
 */
public class PetWindow {

    /**
     * Null until show runs; show and hide check it before removing the container.
     */
    private WindowManager windowManager;
    private FrameLayout container;
    private ImageView petImage;
    /**
     * Width and height are always assigned together with the same value, so the code uses them
     * interchangeably, e.g. walkRight's end position and jumpAcross's bottom position.
     */
    private int petWidth;
    private int petHeight;

    private WindowManager.LayoutParams layoutParams;
    /**
     * Minimum length of every random walk, and the margin from an edge at which a walk turns
     * around instead; computed once from MyApp.context when the class loads.
     */
    public static final int SNAP_DISTANCE = DensityUtils.dip2px(MyApp.context, 50);
    /**
     * Horizontal length of hops and jumps, and how far their curve's control point is lifted above
     * the path.
     */
    public static final int JUMP_OFFSET = DensityUtils.dip2px(MyApp.context, 120);
    /**
     * Only the most recently started movement; each action overwrites it, and cancelAnimator acts
     * on this one alone.
     */
    private ValueAnimator animator;
    /**
     * True from show until hide; moveTo and decideNextAction do nothing while it is false, which
     * ends the loop after hide.
     */
    private boolean attached = false;
    private float alpha;

    private Context context;

    /**
     * Codes set by the actions: 0 playIdle, 1 fallDown, 2 walkLeft, 3 dockLeft, 4 showPose, 6
     * walkAlongTop, 7 touch, 8 walkRight, 11 arcToEdge, 12 dockRight, 13 jumpAcross;
     * loadStateDrawable also maps 10.
     */
    private int state;
    /**
     * Null until LooperThread creates it on its own looper.
     */
    private Handler handler;

    private static PetWindow instance;

    private PetWindow() {
        context = MyApp.context;

        // Starting size only; show calls refreshSize, which replaces it with the configured size.
        petWidth = petHeight = DensityUtils.dip2px(context, 55);
        // Field initializers run before the constructor body, so gestureListener is already
        // assigned here.
        gestureDetector = new GestureDetector(gestureListener);
    }

    /**
     * Counts consecutively numbered entries pose1, pose2, … and stops at the first gap. Example:
     * pose1 to pose3 present, pose4 absent gives idx 4 and returns 3; pose1 and pose3 alone
     * returns 1.
     */
    private int countPoseFrames(File dir) {
        int idx = 1;
        while (new File(dir, "pose" + idx).exists()) {
            idx++;
        }
        return idx - 1;
    }

    /**
     * Returns how long to wait before moving on: the sum of all frame durations plus 100 ms, or
     * 1000 ms for a still image or null. Example: 4 frames of 300 ms give 1300 ms.
     */
    private long getAnimationDuration(Drawable drawable) {
        if (drawable instanceof AnimationDrawable) {
            AnimationDrawable
                    animationDrawable = (AnimationDrawable) drawable;
            // Side effect: the animation stops after one pass instead of looping, so it ends about
            // when the returned delay runs out.
            animationDrawable.setOneShot(true);
            long duration = 0;
            for (int i = 0; i < animationDrawable.getNumberOfFrames(); i++) {
                duration += animationDrawable.getDuration(i);
            }
            return duration + 100L;
        } else {
            return 1000L;
        }
    }

    /**
     * Returns null when decoding throws anything, including an Error, so one bad file does not
     * stop the loop.
     */
    private Drawable loadDrawable(String path) {
        Drawable drawable = null;
        try {
            Bitmap bitmap = BitmapFactory.decodeFile(path);
            drawable = new BitmapDrawable(bitmap);
        } catch (Throwable e) {
            e.printStackTrace();
        }
        return drawable;
    }

    /**
     * Coordinates are truncated to whole pixels and pushed with the same layoutParams object, so
     * size and alpha changes made by refreshSize also take effect here.
     */
    private void moveTo(float x, float y) {
        if (!attached) return;
        layoutParams.x = (int) x;
        layoutParams.y = (int) y;
        windowManager.updateViewLayout(container, layoutParams);
    }

    /**
     * Holds the pet still for a random pause, then re-runs decideNextAction with the same state so
     * its random choice is rolled again.
     */
    private void scheduleAction(final int newState) {
        state = newState;
        // Stopping the frame animation leaves the pet on its current frame during the pause.
        if (petImage.getDrawable() instanceof AnimationDrawable) {
            ((AnimationDrawable) petImage.getDrawable()).stop();
        }

        // The delay is 200 to 2199 ms; the runnable is void if a touch or another action changed
        // state meanwhile.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (state != newState) {
                    return;
                }
                decideNextAction();
            }
        }, new Random().nextInt(2000) + 200);
    }

    /**
     * Finger offset inside the window at press time, and the last pointer position on screen.
     */
    private float downX;
    private float downY;
    private float rawX;
    private float rawY;
    GestureDetector.OnGestureListener gestureListener = new GestureDetector.SimpleOnGestureListener() {
        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
            // GestureDetector reports a fling while processing ACTION_UP, before handleTouch's
            // release branch runs; handleTouch clears both values after every release.
            flingVelocityX = velocityX;
            flingVelocityY = velocityY;
            return super.onFling(e1, e2, velocityX, velocityY);
        }

        @Override
        public boolean onDoubleTap(MotionEvent e) {
            // A double tap opens the full-screen action menu overlay.
            showActionMenu();
            return super.onDoubleTap(e);
        }
    };
    private GestureDetector gestureDetector;

    private float flingVelocityX;
    private float flingVelocityY;

    /**
     * Forwards every event on the pet window to handleTouch.
     */
    View.OnTouchListener touchListener = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            handleTouch(event);
            return false;
        }
    };

    private void handleTouch(MotionEvent event) {
        // Fed first so that fling and double-tap callbacks for this event have already run before
        // the release logic below.
        gestureDetector.onTouchEvent(event);
        rawX = event.getRawX();
        rawY = event.getRawY();
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                // Pressing stops the current movement without triggering its end listener; state 7
                // also voids pending runnables and matches no case in decideNextAction, so the
                // loop pauses until release.
                cancelAnimator();
                downX = event.getX();
                downY = event.getY();
                state = 7;
                showTouchPose();
                break;
            case MotionEvent.ACTION_MOVE:
                // Keeps the grabbed point under the finger. Example: pressed 20,30 inside the
                // window with the finger at 400,800 puts the window at 380,770.
                moveTo(rawX - downX, rawY - downY);
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                // On release, within 10 px of the left edge docks left, within 10 px of the right
                // edge docks right, near the top walks along it, otherwise falls. Example: screen
                // 1080 px wide and pet 165 px docks right when x is at least 905.
                if (layoutParams.x <= 10) {
                    dockLeft();
                } else if (layoutParams.x >= DensityUtils.getScreenWidth(context) - petWidth - 10) {
                    dockRight();
                } else if (layoutParams.y <= 30){
                    walkAlongTop();
                } else {
                    if (flingVelocityX == 0 && flingVelocityY > 0) {
                    }
                    fallDown();
                }
                flingVelocityY = flingVelocityX = 0;
                break;
        }
    }

    /**
     * Listeners are removed before cancel because cancel also fires onAnimationEnd, which would
     * otherwise call decideNextAction and start another action.
     */
    private void cancelAnimator() {
        if (animator != null) {
            animator.removeAllUpdateListeners();
            animator.removeListener(animatorListener);
            animator.cancel();
        }
    }

    /**
     * Picks the folder for the current state and returns null when no pet name is set or the
     * folder cannot be listed.
     */
    private Drawable loadStateDrawable() {
        String petName = PetConfig.getInstance(context).getPetName();
        if (TextUtils.isEmpty(petName)) return null;
        File dir = new File(context.getExternalFilesDir(PetConstants.PET_DIR), petName);

        File file = null;
        switch (state) {
            case 0:
                file = new File(dir, "default");
                break;
            case 1:
            case 11:
            case 13:
                file = new File(dir, "drop");
                break;
            case 2:
            case 8:
                file = new File(dir, "goleft");
                break;
            case 3:
            case 12:
                file = new File(dir, "left");
                break;
            case 4:
                // Chooses one of pose1 … poseN at random; with none present the pose shows no
                // image.
                int poseFrameCount = countPoseFrames(dir);
                if (poseFrameCount > 0) {
                    int poseIdx = new Random().nextInt(poseFrameCount) + 1;
                    file = new File(dir, "pose" + poseIdx);
                } else {
                    return null;
                }
                break;
            case 6:
            case 10:
                file = new File(dir, "topleft");
                break;
            case 7:
                file = new File(dir, "touch");
                break;
            default:
                file = new File(dir, "");
                break;
        }

        // listFiles returns null when the path is not a readable directory.
        File[] files = file.listFiles();
        if (files == null) return null;

        // One file shows as a still image; several become a frame animation at 300 ms per frame,
        // started at once, e.g. 4 files give a 1.2 s cycle.
        if (files.length == 1) {
            return loadDrawable(files[0].getAbsolutePath());
        } else {
            AnimationDrawable animDrawable = new AnimationDrawable();
            for (File f: files) {
                animDrawable.addFrame(loadDrawable(f.getAbsolutePath()), 300);
            }
            animDrawable.start();
            return animDrawable;
        }
    }

    /**
     * Synchronized so concurrent first calls cannot create two instances.
     */
    public synchronized static PetWindow getInstance() {
        if (instance == null) {
            instance = new PetWindow();
        }
        return instance;
    }

    /**
     * Plays a pose once, then moves on after getAnimationDuration of the drawable just set.
     */
    private void showPose() {
        state = 4;//show pose
        petImage.setRotationY(0);
        petImage.setImageDrawable(loadStateDrawable());
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (state != 4) {
                    return;
                }
                decideNextAction();
            }
        }, getAnimationDuration(petImage.getDrawable()));
    }

    /**
     * Drops the window straight down to the bottom edge with accelerating speed.
     */
    private void fallDown() {
        state = 1;//fall down
        petImage.setRotationY(0);
        petImage.setImageDrawable(loadStateDrawable());
        int endY = DensityUtils.getScreenHeight(context, windowManager) - petHeight;
        // A window already lower than the bottom position stays put, so the fall never moves
        // upward and its duration becomes 0.
        if (layoutParams.y > endY) {
            endY = layoutParams.y;
        }
        animator = ValueAnimator.ofFloat(layoutParams.y, endY);
        // About 1.2 px per ms: falling 1200 px takes 1000 ms.
        final int duration = (int) ((endY - layoutParams.y) / 1.2f);

        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                if (state != 1) {
                    return;
                }
                moveTo(layoutParams.x, (float) animation.getAnimatedValue());
            }
        });
        animator.addListener(animatorListener);
        animator.setInterpolator(new AccelerateInterpolator());
        animator.setDuration(duration);
        animator.start();
    }

    /**
     * Jumps off a side edge: inward by JUMP_OFFSET and down to the bottom of the screen, along a
     * curve whose control point is the midpoint raised by JUMP_OFFSET.
     */
    private void jumpAcross() {
        final Point src = new Point(layoutParams.x, layoutParams.y);
        // Reads the docked state before it is replaced: 3 (left edge) jumps right, anything else
        // jumps left.
        final Point dst = new Point(layoutParams.x + (state == 3 ? JUMP_OFFSET : -JUMP_OFFSET), DensityUtils.getScreenHeight(context, windowManager) - petWidth);
        Point ctl = new Point((src.x + dst.x) / 2, (src.y + dst.y) / 2 - JUMP_OFFSET);

        animator = ValueAnimator.ofObject(new BezierPointEvaluator(ctl), src, dst);
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                if (state != 13) {
                    return;
                }
                Point p = (Point) animation.getAnimatedValue();
                moveTo(p.x, p.y);
            }
        });
        // Facing is also chosen from the old state, so this must stay before state is set to 13.
        petImage.setRotationY(state == 3 ? 180 : 0);
        state = 13;
        petImage.setImageDrawable(loadStateDrawable());
        animator.setInterpolator(new AccelerateInterpolator());
        animator.addListener(animatorListener);
        animator.setDuration(1000);
        animator.start();
    }

    /**
     * Walks left a random distance along the current row; state and image are set before the check
     * so walkRight's own setup replaces them when it turns around.
     */
    private void walkLeft() {
        state = 2;//walk left
        petImage.setRotationY(0);
        petImage.setImageDrawable(loadStateDrawable());
        // Too close to the left edge to walk SNAP_DISTANCE, so turns around.
        if (layoutParams.x <= SNAP_DISTANCE) {
            walkRight();
            return;
        }
        // Random distance below x, raised to at least SNAP_DISTANCE; since x exceeds SNAP_DISTANCE
        // here the end position stays above 0.
        int walkSize = new Random().nextInt(layoutParams.x);
        if (walkSize < SNAP_DISTANCE) {
            walkSize = SNAP_DISTANCE;
        }

        animator = ValueAnimator.ofFloat(layoutParams.x, Math.abs((layoutParams.x - walkSize)));
        // 5 ms per pixel: a 150 px walk takes 750 ms.
        final int duration = (int) (walkSize / 0.2f);

        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                if (state != 2) {
                    return;
                }
                moveTo((float) animation.getAnimatedValue(), layoutParams.y);
            }
        });
        animator.addListener(animatorListener);
        animator.setInterpolator(new LinearInterpolator());
        animator.setDuration(duration);
        animator.start();
    }

    /**
     * Mirrors the left-walking frames with a 180° Y rotation, since state 8 loads the same folder
     * as state 2.
     */
    private void walkRight() {
        state = 8; // walk right
        petImage.setRotationY(180);
        petImage.setImageDrawable(loadStateDrawable());
        // Rightmost x that keeps the pet fully on screen; with less than SNAP_DISTANCE of room the
        // pet turns around.
        int endX = DensityUtils.getScreenWidth(context) - petHeight;
        if (endX - layoutParams.x < SNAP_DISTANCE) {
            walkLeft();
            return;
        }
        int walkSize = new Random().nextInt(endX - layoutParams.x);
        if (walkSize < SNAP_DISTANCE) {
            walkSize = SNAP_DISTANCE;
        }

        animator = ValueAnimator.ofFloat(layoutParams.x, layoutParams.x + walkSize);
        final int duration = (int) (walkSize / 0.2f);

        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                if (state != 8) {
                    return;
                }
                moveTo((float) animation.getAnimatedValue(), layoutParams.y);
            }
        });
        animator.addListener(animatorListener);
        animator.setInterpolator(new LinearInterpolator());
        animator.setDuration(duration);
        animator.start();
    }

    /**
     * Hops JUMP_OFFSET in the walking direction along an arc rising JUMP_OFFSET above the current
     * row; state 2 hops left, any other state right.
     */
    private void arcToEdge() {
        petImage.setRotationY(state == 2 ? 0 : 180);
        final Point src = new Point(layoutParams.x, layoutParams.y);
        final Point dst = new Point(layoutParams.x + (state == 2 ? -JUMP_OFFSET : JUMP_OFFSET), layoutParams.y);
        Point ctl = new Point((src.x + dst.x) / 2, layoutParams.y - JUMP_OFFSET);

        animator = ValueAnimator.ofObject(new BezierPointEvaluator(ctl), src, dst);
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                if (state != 11) {
                    return;
                }
                Point p = (Point) animation.getAnimatedValue();
                moveTo(p.x, p.y);
                // Reaching within 6 px of either side ends the hop early and docks the pet on that
                // side.
                if (p.x >= DensityUtils.getScreenWidth(context) - petWidth - 6) {
                    cancelAnimator();
                    dockRight();
                } else if (p.x <= 6) {
                    cancelAnimator();
                    dockLeft();
                }
            }
        });
        state = 11;
        petImage.setImageDrawable(loadStateDrawable());
        animator.addListener(animatorListener);
        animator.setDuration(1000);
        animator.start();
    }

    /**
     * Snaps to the left edge, aligns the image to the left inside its window and starts climbing
     * along the edge.
     */
    private void dockLeft() {
        moveTo(0, layoutParams.y);
        state = 3;
        petImage.setRotationY(0);
        petImage.setImageDrawable(loadStateDrawable());
        // Image gravity decides which side of the window the image sits against.
        FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) petImage.getLayoutParams();
        lp.gravity = Gravity.LEFT;
        petImage.setLayoutParams(lp);
        walkAlongEdge();
    }

    /**
     * Walks a random distance up or down the docked edge; dockLeft and dockRight both use it, so
     * the update check accepts states 3 and 12.
     */
    private void walkAlongEdge() {
        int walkSize;
        int endY;
        // Near the top it walks down, toward at most the bottom position; otherwise it walks up by
        // a random amount below y. Example: y 600 gives a walk of SNAP_DISTANCE to 599 px upward.
        if (layoutParams.y <= SNAP_DISTANCE) {
            walkSize = new Random().nextInt(DensityUtils.getScreenHeight(context, windowManager) - petWidth - layoutParams.y);
            if (walkSize < SNAP_DISTANCE) walkSize = SNAP_DISTANCE;
            endY = layoutParams.y + walkSize;
        } else {
            walkSize = new Random().nextInt(layoutParams.y);
            if (walkSize < SNAP_DISTANCE) walkSize = SNAP_DISTANCE;
            endY = layoutParams.y - walkSize;
        }

        animator = ValueAnimator.ofFloat(layoutParams.y, endY);
        final int duration = (int) (walkSize / 0.2f);

        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                if (state != 12 && state != 3) {
                    return;
                }
                moveTo(layoutParams.x, (float) animation.getAnimatedValue());
            }
        });
        animator.addListener(animatorListener);
        animator.setInterpolator(new LinearInterpolator());
        animator.setDuration(duration);
        animator.start();
    }

    /**
     * Central step of the loop, reached from animator end, handler runnables and scheduleAction;
     * chooses the next action from the state the last one left.
     */
    private void decideNextAction() {
        // Clears the finished animator's listeners so it cannot call back into the loop again.
        cancelAnimator();
        if (!attached) return;
        if (tryRandomMove()) return;
        // States without a case, such as 7 during a touch, start nothing, so the pet waits for the
        // next touch release.
        switch (state) {
            case 1:
            case 11:
            case 13:
                playIdle();
                break;
            case 0:
            case 4:
            case 8:
                walkLeft();
                break;
            case 2:
                walkRight();
                break;
            case 6:
                // On the top edge: 1 in 4 falls, 1 in 4 pauses and rerolls, 2 in 4 walks along the
                // top again.
                int r1 = new Random().nextInt(4);
                if (r1 == 0) {
                    fallDown();
                } else if (r1 == 1) {
                    scheduleAction(state);
                } else {
                    walkAlongTop();
                }
                break;
            case 3:
            case 12:
                // On a side edge: 1 in 4 jumps off, 1 in 4 pauses and rerolls, 2 in 4 docks again
                // on the same side, which starts another walk along it.
                int r2 = new Random().nextInt(4);
                if (r2 == 0) {
                    jumpAcross();
                } else if (r2 == 1) {
                    scheduleAction(state);
                } else {
                    if (state == 3) {
                        dockLeft();
                    } else {
                        dockRight();
                    }
                }
                break;
        }
    }

    /**
     * After a walk (states 2 or 8) there is a 3 in 6 chance of idling, posing or hopping instead
     * of the usual walk in the other direction; returns true when one of them was started.
     */
    private boolean tryRandomMove() {
        if (state == 2 || state == 8) {
            int r = new Random().nextInt(6);
            cancelAnimator();
            if (r == 0) {
                playIdle();
                return true;
            } else if (r == 1) {
                showPose();
                return true;
            } else if (r == 2) {
                arcToEdge();
                return true;
            }
        }
        return false;
    }

    /**
     * Mirror of dockLeft for the right edge, with the image aligned right and flipped.
     */
    private void dockRight() {
        moveTo(DensityUtils.getScreenWidth(context) - petWidth, layoutParams.y);
        state = 12;
        FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) petImage.getLayoutParams();
        lp.gravity = Gravity.RIGHT;
        petImage.setLayoutParams(lp);
        petImage.setRotationY(180);
        petImage.setImageDrawable(loadStateDrawable());
        walkAlongEdge();
    }

    /**
     * Snaps to the top edge and walks toward the wider side: left when past the middle, right
     * otherwise, at least SNAP_DISTANCE.
     */
    private void walkAlongTop() {
        moveTo(layoutParams.x, 0);
        state = 6;
        petImage.setImageDrawable(loadStateDrawable());
        int walkSize;
        int endX;
        // Example: on a 1080 px screen, x 700 walks left a random 50 dp to 699 px.
        if (layoutParams.x > DensityUtils.getScreenWidth(context) / 2) {
            petImage.setRotationY(0);

            walkSize = new Random().nextInt(layoutParams.x);
            if (walkSize < SNAP_DISTANCE) {
                walkSize = SNAP_DISTANCE;
            }
            endX = layoutParams.x - walkSize;
        } else {
            petImage.setRotationY(180);
            walkSize = new Random().nextInt(DensityUtils.getScreenWidth(context) - petWidth - layoutParams.x);
            if (walkSize < SNAP_DISTANCE) {
                walkSize = SNAP_DISTANCE;
            }
            endX = layoutParams.x + walkSize;
        }

        animator = ValueAnimator.ofFloat(layoutParams.x, endX);
        final int duration = (int) (walkSize / 0.2f);

        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                if (state != 6) {
                    return;
                }
                moveTo((float) animation.getAnimatedValue(), layoutParams.y);
            }
        });
        animator.addListener(animatorListener);
        animator.setInterpolator(new LinearInterpolator());
        animator.setDuration(duration);
        animator.start();
    }

    /**
     * Shared end listener for every movement animator; cancelAnimator detaches it before
     * cancelling so only natural ends continue the loop.
     */
    private AnimatorListenerAdapter animatorListener = new AnimatorListenerAdapter() {
        @Override
        public void onAnimationEnd(Animator animation) {
            super.onAnimationEnd(animation);
            decideNextAction();
        }
    };

    private void showTouchPose() {
        state = 7;
        petImage.setImageDrawable(loadStateDrawable());
    }

    /**
     * Shows the idle image once, then moves on after getAnimationDuration of it.
     */
    private void playIdle() {
        state = 0;
        petImage.setRotationY(0);
        petImage.setImageDrawable(loadStateDrawable());
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (state != 0) {
                    return;
                }
                decideNextAction();
            }
        }, getAnimationDuration(petImage.getDrawable()));
    }

    /**
     * Adds a full-screen translucent menu window; the settings choice swaps it for the settings
     * dialog and dismiss just removes it.
     */
    private void showActionMenu() {
        PetOperateView operateView = new PetOperateView(context);
        WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
        lp.type = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ? WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY : WindowManager.LayoutParams.TYPE_PHONE;
        lp.format = PixelFormat.TRANSLUCENT;
        lp.flags = WindowManager.LayoutParams.FLAG_FULLSCREEN | WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN | WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE;
        lp.gravity = Gravity.CENTER_HORIZONTAL | Gravity.BOTTOM;
        lp.width = WindowManager.LayoutParams.MATCH_PARENT;
        lp.height = WindowManager.LayoutParams.MATCH_PARENT;

        operateView.setOperateListener(new PetOperateView.PetOperateListener() {
            @Override
            public void onSettings() {
                windowManager.removeView(operateView);
                showDialog();
            }

            @Override
            public void onDismiss() {
                windowManager.removeView(operateView);
            }
        });
        windowManager.addView(operateView, lp);
    }

    /**
     * Adds a centred settings window 4/5 of the screen wide over a half-dimmed background.
     */
    private void showDialog() {
        PetSetView setView = new PetSetView(context);
        WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
        lp.type = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ? WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY : WindowManager.LayoutParams.TYPE_PHONE;
        lp.format = PixelFormat.TRANSLUCENT;
        // FLAG_WATCH_OUTSIDE_TOUCH makes taps outside the window arrive as ACTION_OUTSIDE, which
        // the listener below uses to close it.
        lp.flags = WindowManager.LayoutParams.FLAG_FULLSCREEN
                | WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN
                | WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
                | WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH
                | WindowManager.LayoutParams.FLAG_DIM_BEHIND;
        lp.gravity = Gravity.CENTER;
        lp.width = DensityUtils.getScreenWidth(context) * 4 / 5;
        lp.height = ViewGroup.LayoutParams.WRAP_CONTENT;
        lp.dimAmount = 0.5f;

        setView.setOperateListener(new PetSetView.PetSetListener() {
            @Override
            public void onConfirm() {
                windowManager.removeView(setView);
                // New size and alpha reach the pet window the next time moveTo pushes
                // layoutParams.
                refreshSize();
            }

            @Override
            public void close() {
                windowManager.removeView(setView);
            }
        });
        windowManager.addView(setView, lp);
        setView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_OUTSIDE) {
                    windowManager.removeView(setView);
                    return true;
                }
                return false;
            }
        });
    }

    /**
     * Builds or rebuilds the pet window: removes an existing one, creates fresh views and layout
     * params, and starts the loop with a fall.
     */
    private synchronized void show() {
        // Runs first so petWidth, petHeight and alpha already hold the configured values when the
        // new layout params are filled in.
        refreshSize();
        if (windowManager != null && container != null && container.getParent() != null) {
            windowManager.removeView(container);
        }
        attached = true;
        cancelAnimator();
        windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);

        petImage = new AspectRatioImageView(context);
        petImage.setScaleType(ImageView.ScaleType.CENTER_CROP);

        layoutParams = new WindowManager.LayoutParams();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            layoutParams.type = WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY;
        } else {
            layoutParams.type = WindowManager.LayoutParams.TYPE_PHONE;
        }
        layoutParams.format = PixelFormat.TRANSLUCENT;
        layoutParams.flags = WindowManager.LayoutParams.FLAG_FULLSCREEN | WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN | WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE;
        // Top-left gravity makes x and y plain offsets from the screen's top-left corner, which
        // every movement assumes.
        layoutParams.gravity = Gravity.TOP | Gravity.LEFT;
        layoutParams.width = petWidth;
        layoutParams.height = petHeight;
        layoutParams.alpha = alpha;
        // Starts horizontally centred on the top edge, e.g. (1080 − 165) / 2 = 457.
        layoutParams.x = (DensityUtils.getScreenWidth(context) - petWidth) / 2;
        layoutParams.y = 0;

        container = new FrameLayout(context);
        FrameLayout.LayoutParams flp = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.MATCH_PARENT);
        container.addView(petImage, flp);

        windowManager.addView(container, layoutParams);

        container.setOnTouchListener(touchListener);
        // Every session begins by dropping from the top to the bottom.
        fallDown();
    }

    public void hide() {
        // Cleared before removal so any pending runnable or animator callback finds the pet
        // detached and stops.
        attached = false;
        if (windowManager != null && container != null && container.getParent() != null) {
            windowManager.removeView(container);
        }
        cancelAnimator();
    }

    public boolean isShowing() {
        return attached;
    }

    /**
     * Reloads size and alpha from configuration and copies them into the existing layout params
     * without pushing them to the window.
     */
    public void refreshSize() {
        petWidth = petHeight = PetConstants.getPetSize(context);
        alpha = PetConstants.getPetAlpha(context);
        if (this.layoutParams != null) {
            this.layoutParams.width = petWidth;
            this.layoutParams.height = petHeight;
            this.layoutParams.alpha = alpha;
        }
    }

    /**
     * The first call only starts a LooperThread. That thread creates the handler on its own looper
     * and then calls start again, which takes the else branch and posts show(). As a result
     * show() and the behaviour loop run on that thread.
     */
    public void start() {
        if (this.handler == null) {
            LooperThread lt = new LooperThread();
            lt.start();
        } else {
            // A later call lands here and re-runs show, which removes the current window and
            // starts a fresh one from the top centre.
            this.handler.post(new Runnable() {
                @Override
                public void run() {
                    show();
                }
            });
        }
    }

    /**
     * The handler must be created after Looper.prepare() so it is bound to this thread. start
     * must run before Looper.loop(), because loop() does not return while the looper is running.
     */
    class LooperThread extends Thread {
        @Override
        public void run() {
            super.run();
            Looper.prepare();
            handler = new Handler();
            PetWindow.this.start();
            Looper.loop();
        }
    }
}
